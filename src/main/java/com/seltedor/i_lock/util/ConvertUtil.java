/*
 * Converts bytes into text forms used for logging and parsing.
 */
package com.seltedor.i_lock.util;

public class ConvertUtil {

    /**
     * 將byte array 轉成 HexString
     * @param bytes
     * @return
     */
    public static String ByteArrayToHexString(byte[] bytes) {

        StringBuilder s = new StringBuilder();
        int i;
        // Each byte becomes two lowercase hex digits plus a space, so {0x0A,(byte)0xFF} gives "0a
        // ff " with a trailing space.
        for (byte b : bytes) {
            i = b & 0xFF;
            if (i < 0x10)
                s.append("0");
            s.append(Integer.toHexString(i)).append(" ");
        }
        return s.toString();
    }

    public static byte[] StringToByteArray(String s) {
        return s.getBytes();
    }

    public static int byteToInt(byte b){
        return b & 0xFF;
    }

}

/*
 * Encrypts and decrypts byte arrays with AES/ECB under a caller-given key. The cipher is set to
 * NoPadding, so padding is added and trimmed by hand. Any exception is printed and an empty array
 * is returned.
 */
package com.seltedor.i_lock.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    /**
     * AES 加密
     * @param rd
     * @param key
     * @return
     */
    public static byte[] encrypt(byte[] rd,byte[] key) {
        //需要填充的字节
        int addByte = 16 - rd.length % 16;
        // Padding always adds 1 to 16 bytes, each holding the pad count: 13 bytes gain three 0x03,
        // and 16 bytes gain sixteen 0x10.
        byte b = (byte)addByte;
        for(int i = 0; i < addByte; i++){

            rd = ArrayUtil.concat(rd,new byte[]{b});
        }
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            //Cipher.getInstance  哪一种加密算法，填充类型
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,secretKeySpec);
            return cipher.doFinal(rd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[]{};
    }



    public static byte[] decrypt(byte[] rd,byte[] key){
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            //Cipher.getInstance  哪一种加密算法，填充类型
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,secretKeySpec);
            // The output is trimmed to 5 plus the unsigned value of byte 4, so 0x0A keeps 15
            // bytes. A plaintext shorter than five bytes fails into the catch.
            rd = cipher.doFinal(rd);
            //X “指令总长度-剔除填充”
            rd = ArrayUtil.noPadding(rd, 2 + ConvertUtil.byteToInt(rd[4]) + 3);
            return rd;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[]{};
    }

}

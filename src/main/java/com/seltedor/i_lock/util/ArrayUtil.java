/*
 * Byte-array helpers that join two arrays, or cut a buffer down to a given length or, when no
 * length is given, to its last nonzero byte.
 */
package com.seltedor.i_lock.util;

public class ArrayUtil {
    /**
     * Concat array b to the end of array a
     *
     * @param a input array
     * @param b to be concatenated array
     * @return concatenated array
     */
    public static byte[] concat(byte[] a, byte[] b) {
        // If either argument is null, the result is null rather than a partial copy.
        if (a == null || b == null) {
            return null;
        }
        else {
            byte[] c = new byte[a.length + b.length];
            System.arraycopy(a, 0, c, 0, a.length);
            System.arraycopy(b, 0, c, a.length, b.length);
            return c;
        }
    }

    /**
     * 去除填充的字符串
     * @param src
     * @param length
     * @return
     */
    public static byte[] noPadding(byte[] src, int length) {
        if (src == null)
            return null;
        byte[] retData = null;
        // A positive length truncates the array. When src is not longer than that length, src
        // itself is returned, not a copy.
        if (length > 0) {
            if (src.length > length) {
                retData = new byte[length];
                System.arraycopy(src, 0, retData, 0, retData.length);
            }
            else {
                retData = src;
            }
        }
        else {
            // Trailing zeros are dropped, so {1,2,0,0} becomes {1,2}. An empty or all-zero array
            // leaves retData null.
            length = paddingIndex(src);
            if (length > 0) {
                retData = new byte[length];
                System.arraycopy(src, 0, retData, 0, retData.length);
            }
        }
        return retData;
    }

    private static int paddingIndex(byte[] paddingData) {
        int ret = -1;
        // Scans backward, so the result is one past the last nonzero byte, or -1 if there is none.
        for (int i = paddingData.length - 1; i >= 0; --i) {
            if (paddingData[i] != 0x00) {
                ret = i + 1;
                break;
            }
        }
        return ret;
    }
}

package com.seltedor.i_lock.util;

public class StringTrimmerUtil {
    //Get string between a and b

    /**
     * @param returnParam
     * @param a
     * @param b
     * @return 找a b中間的字串
     */
    public static String between(String returnParam, String a, String b) {
        final int posA = returnParam.indexOf(a);
        if (posA == -1) {
            return "";
        }
        final int posB = returnParam.indexOf(b);
        if (posB == -1) {
            return "";
        }
        final int adjustedPosA = posA + a.length();
        if (adjustedPosA >= posB) {
            return "";
        }
        return returnParam.substring(adjustedPosA, posB);
    }

    // Get string before a

    /**
     * @param s
     * @param a
     * @return 找a之前的字串
     */
    public static String before(String s, String a) {
        int posA = s.indexOf(a);
        if (posA == -1) {
            return "";
        }
        return posA == 0 ? "" : s.substring(0, posA);
    }

    // Get string after a

    /**
     * @param s
     * @param a
     * @return 找a之後的字串
     */
    public static String after(String s, String a) {
        int posA = s.lastIndexOf(a);
        if (posA == -1) {
            return "";
        }
        int adjustedPosA = posA + a.length();
        return adjustedPosA >= s.length() ? "" : s.substring(adjustedPosA);
    }
}

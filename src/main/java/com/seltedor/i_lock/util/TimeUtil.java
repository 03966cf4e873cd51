package com.seltedor.i_lock.util;

/**
 * 月份轉英文名稱
 */
public class TimeUtil {
    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};

    /**
     * @param month 1-12
     */
    public static String toEnglishMonth(int month) {
        return MONTHS[month - 1];
    }

    public static String toEnglishMonth(String month) {
        return toEnglishMonth(Integer.parseInt(month.trim()));
    }
}

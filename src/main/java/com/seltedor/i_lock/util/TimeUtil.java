/*
 * Maps month numbers to English names through DateFormatSymbols: 3 reads index 2, "March". The
 * String overload trims and parses, so " 07" gives "July". 0 throws
 * ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
 */
package com.seltedor.i_lock.util;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * 月份轉英文名稱
 */
public class TimeUtil {

    /**
     * @param month 1-12
     */
    public static String toEnglishMonth(int month) {
        return DateFormatSymbols.getInstance(Locale.ENGLISH).getMonths()[month - 1];
    }

    public static String toEnglishMonth(String month) {
        return toEnglishMonth(Integer.parseInt(month.trim()));
    }
}

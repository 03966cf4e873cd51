/*
 * Orders Records newest first by comparing year, month, day, hour, minute and second in turn, each
 * parsed from its decimal string. It stops at the first field that differs, and fully equal times
 * give 0.
 */
package com.seltedor.i_lock.util;

import com.seltedor.i_lock.data.object.Record;

import java.util.Comparator;

public class TimeComparator implements Comparator {

    //依時間由新到舊排序
    @Override
    public int compare(Object o1, Object o2) {

        // The raw Comparator accepts any Object, but anything other than a Record throws
        // ClassCastException here.
        Record p1 = (Record) o1;
        Record p2 = (Record) o2;

        // A larger value returns -1 so it sorts earlier; year 2023 against 2022 gives -1. An empty
        // or non-numeric field throws NumberFormatException.
        if (Integer.parseInt(p1.getYear()) > Integer.parseInt(p2.getYear())) {
            return -1;
        } else if (Integer.parseInt(p1.getYear()) < Integer.parseInt(p2.getYear())) {
            return 1;
        } else {
            if (Integer.parseInt(p1.getMonth()) > Integer.parseInt(p2.getMonth())) {
                return -1;
            } else if (Integer.parseInt(p1.getMonth()) < Integer.parseInt(p2.getMonth())) {
                return 1;
            } else {
                if (Integer.parseInt(p1.getDay()) > Integer.parseInt(p2.getDay())) {
                    return -1;
                } else if (Integer.parseInt(p1.getDay()) < Integer.parseInt(p2.getDay())) {
                    return 1;
                } else {
                    if (Integer.parseInt(p1.getHour()) > Integer.parseInt(p2.getHour())) {
                        return -1;
                    } else if (Integer.parseInt(p1.getHour()) < Integer.parseInt(p2.getHour())) {
                        return 1;
                    } else {
                        if (Integer.parseInt(p1.getMinute()) > Integer.parseInt(p2.getMinute())) {
                            return -1;
                        } else if (Integer.parseInt(p1.getMinute()) < Integer.parseInt(p2.getMinute())) {
                            return 1;
                        } else {
                            // The arguments to Integer.compare are swapped so the later second
                            // sorts first, matching the other fields.
                            return Integer.compare(Integer.parseInt(p2.getSecond()), Integer.parseInt(p1.getSecond()));
                        }
                    }
                }
            }
        }
    }
}

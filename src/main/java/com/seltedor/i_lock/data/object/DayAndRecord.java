package com.seltedor.i_lock.data.object;

import java.util.List;

/**
 * The records of one day. The list is kept by reference, so adding to getRecordList() adds to this day.
 */
public class DayAndRecord {

    private String year;
    private String month;
    private String day;
    private List<Record> recordList;

    public DayAndRecord(String year, String month, String day, List<Record> recordList) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.recordList = recordList;
    }

    public String getYear() {
        return year;
    }

    public String getMonth() {
        return month;
    }

    public String getDay() {
        return day;
    }

    public List<Record> getRecordList() {
        return recordList;
    }
}

/*
 * One log entry holding the user, the secret type, and the date and time split into six text
 * fields. Nothing here parses or checks them, so callers compare or format the strings just as
 * they arrive. The constructor takes the time parts in year-to-second order, so swapping two of
 * those arguments still compiles but mislabels the time.
 */
package com.seltedor.i_lock.data.object;

/**
 * One opening from the lock's log: how it was opened, by whom, and when (each field as text).
 */
public class Record {

    private User user;
    private String secretType;
    private String year;
    private String month;
    private String day;
    private String hour;
    private String minute;
    private String second;

    public Record(User user, String secretType, String year, String month, String day, String hour, String minute, String second) {
        this.user = user;
        this.secretType = secretType;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public User getUser() {
        return user;
    }

    public String getSecretType() {
        return secretType;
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

    public String getHour() {
        return hour;
    }

    public String getMinute() {
        return minute;
    }

    public String getSecond() {
        return second;
    }
}

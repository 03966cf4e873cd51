/*
 * Carries one PeriodicPassword with a nav string, an expiry flag, three display strings for start,
 * end and repeat, and an int position, all set in the constructor and replaceable through setters.
 * The flag and the strings come from the caller, not from the password's startTime, endTime or
 * repeatArray, so they stay as passed even if the password object changes later.
 */
package com.seltedor.i_lock.data.eventbus;

import com.seltedor.i_lock.data.object.PeriodicPassword;

public class PeriodicPasswordEvent {
    private String nav;
    private PeriodicPassword periodicPassword;
    /**
     * The field is named isExpired, but its accessors drop the prefix: isExpired() and
     * setExpired(boolean).
     */
    private boolean isExpired;
    private String tv_StartTime_ListviewPeriodicPassword;
    private String tv_EndTime_ListviewPeriodicPassword;
    /**
     * Holds whatever text the caller built; the repeatArray itself stays on the PeriodicPassword.
     */
    private String tv_Repeat_ListviewPeriodicPassword;
    /**
     * Plain int with no range check, named pos as in OneTimePasswordEvent.
     */
    private int pos;

    public PeriodicPasswordEvent(String nav, PeriodicPassword periodicPassword, boolean isExpired, String tv_StartTime_ListviewPeriodicPassword, String tv_EndTime_ListviewPeriodicPassword, String tv_Repeat_ListviewPeriodicPassword, int pos) {
        this.nav = nav;
        this.periodicPassword = periodicPassword;
        this.isExpired = isExpired;
        this.tv_StartTime_ListviewPeriodicPassword = tv_StartTime_ListviewPeriodicPassword;
        this.tv_EndTime_ListviewPeriodicPassword = tv_EndTime_ListviewPeriodicPassword;
        this.tv_Repeat_ListviewPeriodicPassword = tv_Repeat_ListviewPeriodicPassword;
        this.pos = pos;
    }

    public String getNav() {
        return nav;
    }

    public void setNav(String nav) {
        this.nav = nav;
    }

    public PeriodicPassword getPeriodicPassword() {
        return periodicPassword;
    }

    public void setPeriodicPassword(PeriodicPassword periodicPassword) {
        this.periodicPassword = periodicPassword;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public void setExpired(boolean expired) {
        isExpired = expired;
    }

    public String getTv_StartTime_ListviewPeriodicPassword() {
        return tv_StartTime_ListviewPeriodicPassword;
    }

    public void setTv_StartTime_ListviewPeriodicPassword(String tv_StartTime_ListviewPeriodicPassword) {
        this.tv_StartTime_ListviewPeriodicPassword = tv_StartTime_ListviewPeriodicPassword;
    }

    public String getTv_EndTime_ListviewPeriodicPassword() {
        return tv_EndTime_ListviewPeriodicPassword;
    }

    public void setTv_EndTime_ListviewPeriodicPassword(String tv_EndTime_ListviewPeriodicPassword) {
        this.tv_EndTime_ListviewPeriodicPassword = tv_EndTime_ListviewPeriodicPassword;
    }

    public String getTv_Repeat_ListviewPeriodicPassword() {
        return tv_Repeat_ListviewPeriodicPassword;
    }

    public void setTv_Repeat_ListviewPeriodicPassword(String tv_Repeat_ListviewPeriodicPassword) {
        this.tv_Repeat_ListviewPeriodicPassword = tv_Repeat_ListviewPeriodicPassword;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }
}

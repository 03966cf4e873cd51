/*
 * Carries one OneTimePassword with a nav string, an expiry flag, two display strings and an int
 * position, all set in the constructor and replaceable through setters. Nothing here computes the
 * flag or the strings from the password; whoever builds the event supplies them, so they can
 * disagree with the OneTimePassword if it changes later.
 */
package com.seltedor.i_lock.data.eventbus;

import com.seltedor.i_lock.data.object.OneTimePassword;

public class OneTimePasswordEvent {
    private String nav;
    private OneTimePassword oneTimePassword;
    /**
     * Stored as given; isExpired() reads it and setExpired() writes it.
     */
    private boolean isExpired;
    /**
     * Text kept as passed in, not formatted or checked here.
     */
    private String tv_StartTime_ListviewOneTimePassword;
    private String tv_ContinuePeriod_ListviewOneTimePassword;
    /**
     * Named pos here but position in LockSecretEvent; no range check is made.
     */
    private int pos;

    public OneTimePasswordEvent(String nav, OneTimePassword oneTimePassword, boolean isExpired, String tv_StartTime_ListviewOneTimePassword, String tv_ContinuePeriod_ListviewOneTimePassword, int pos) {
        this.nav = nav;
        this.oneTimePassword = oneTimePassword;
        this.isExpired = isExpired;
        this.tv_StartTime_ListviewOneTimePassword = tv_StartTime_ListviewOneTimePassword;
        this.tv_ContinuePeriod_ListviewOneTimePassword = tv_ContinuePeriod_ListviewOneTimePassword;
        this.pos = pos;
    }

    public String getNav() {
        return nav;
    }

    public void setNav(String nav) {
        this.nav = nav;
    }

    public OneTimePassword getOneTimePassword() {
        return oneTimePassword;
    }

    public void setOneTimePassword(OneTimePassword oneTimePassword) {
        this.oneTimePassword = oneTimePassword;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public void setExpired(boolean expired) {
        isExpired = expired;
    }

    public String getTv_StartTime_ListviewOneTimePassword() {
        return tv_StartTime_ListviewOneTimePassword;
    }

    public void setTv_StartTime_ListviewOneTimePassword(String tv_StartTime_ListviewOneTimePassword) {
        this.tv_StartTime_ListviewOneTimePassword = tv_StartTime_ListviewOneTimePassword;
    }

    public String getTv_ContinuePeriod_ListviewOneTimePassword() {
        return tv_ContinuePeriod_ListviewOneTimePassword;
    }

    public void setTv_ContinuePeriod_ListviewOneTimePassword(String tv_ContinuePeriod_ListviewOneTimePassword) {
        this.tv_ContinuePeriod_ListviewOneTimePassword = tv_ContinuePeriod_ListviewOneTimePassword;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }
}

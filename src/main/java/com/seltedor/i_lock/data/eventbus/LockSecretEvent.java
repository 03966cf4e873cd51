/*
 * Carries a nav string, one LockSecret and an int position together as one mutable event object.
 * The position is stored as given, with no range check, and the LockSecret is held by reference,
 * so later changes to it show through the event.
 */
package com.seltedor.i_lock.data.eventbus;

import com.seltedor.i_lock.data.object.LockSecret;

public class LockSecretEvent {
    private String nav;
    private LockSecret lockSecret;
    private int position;

    public LockSecretEvent(String nav, LockSecret lockSecret, int position) {
        this.nav = nav;
        this.lockSecret = lockSecret;
        this.position = position;
    }

    public String getNav() {
        return nav;
    }

    public void setNav(String nav) {
        this.nav = nav;
    }

    public LockSecret getLockSecret() {
        return lockSecret;
    }

    public void setLockSecret(LockSecret lockSecret) {
        this.lockSecret = lockSecret;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}

/*
 * Carries a UserAndLockSecret with a nav string, three separate counts and an int position as one
 * mutable event object. The counts are plain ints given by the caller; nothing here recounts them
 * from the lockSecretList inside userAndLockSecret, so they can differ from it if either side
 * changes after construction.
 */
package com.seltedor.i_lock.data.eventbus;

import com.seltedor.i_lock.data.object.UserAndLockSecret;

public class UserAndLockSecretEvent {

    private String nav;
    private UserAndLockSecret userAndLockSecret;
    private int UserPasswordQuantity;
    private int UserFingerprintQuantity;
    private int UserICCardQuantity;
    /**
     * Stored as given, with no range check.
     */
    private int position;

    public UserAndLockSecretEvent(String nav, UserAndLockSecret userAndLockSecret, int userPasswordQuantity, int userFingerprintQuantity, int userICCardQuantity, int position) {
        this.nav = nav;
        this.userAndLockSecret = userAndLockSecret;
        // Works without "this." only because the field name starts with a capital letter and the
        // parameter does not; if the field were renamed to match the parameter, this line would
        // assign the parameter to itself and leave the field at 0.
        UserPasswordQuantity = userPasswordQuantity;
        UserFingerprintQuantity = userFingerprintQuantity;
        UserICCardQuantity = userICCardQuantity;
        this.position = position;
    }

    public String getNav() {
        return nav;
    }

    public void setNav(String nav) {
        this.nav = nav;
    }

    public UserAndLockSecret getUserAndLockSecret() {
        return userAndLockSecret;
    }

    public void setUserAndLockSecret(UserAndLockSecret userAndLockSecret) {
        this.userAndLockSecret = userAndLockSecret;
    }

    public int getUserPasswordQuantity() {
        return UserPasswordQuantity;
    }

    public void setUserPasswordQuantity(int userPasswordQuantity) {
        UserPasswordQuantity = userPasswordQuantity;
    }

    public int getUserFingerprintQuantity() {
        return UserFingerprintQuantity;
    }

    public void setUserFingerprintQuantity(int userFingerprintQuantity) {
        UserFingerprintQuantity = userFingerprintQuantity;
    }

    public int getUserICCardQuantity() {
        return UserICCardQuantity;
    }

    public void setUserICCardQuantity(int userICCardQuantity) {
        UserICCardQuantity = userICCardQuantity;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}

/*
 * Static holding area for the lock secret being edited, filled by one of three setters according
 * to the secret's kind. setLockSecretEditingDB copies the common fields including targetUser and
 * secretType. The one-time and periodic setters copy the other common fields, skip targetUser and
 * secretType, add their own time fields and store the caller's expiry flag. Any field a setter
 * does not write keeps the value an earlier setter left.
 */
package com.seltedor.i_lock.data.value;

import com.seltedor.i_lock.data.object.Device;
import com.seltedor.i_lock.data.object.LockSecret;
import com.seltedor.i_lock.data.object.OneTimePassword;
import com.seltedor.i_lock.data.object.PeriodicPassword;
import com.seltedor.i_lock.data.object.User;

//編輯中LockSecret的暫存資料。

public class LockSecretEditingDB {

    public static String name = "";
    public static String secretId = "";
    public static User targetUser;
    public static Device targetDevice;
    public static String secretType = "";
    public static long timestamp;
    public static String password = "";
    public static long startTime; //週期秘密, 單次秘密
    public static long endTime; //週期秘密, 單次秘密
    public static long times; //單次秘密
    public static boolean[] repeatArray; //週期秘密
    /**
     * Starts true and changes only through the one-time and periodic setters.
     */
    public static boolean isExpired = true;

    public static void setLockSecretEditingDB(LockSecret lockSecret) {
        name = lockSecret.getName();
        secretId = lockSecret.getSecretId();
        targetUser = lockSecret.getTargetUser();
        targetDevice = lockSecret.getTargetDevice();
        secretType = lockSecret.getSecretType();
        timestamp = lockSecret.getTimestamp();
        password = lockSecret.getPassword();
    }

    /**
     * Writes times but not repeatArray, so repeatArray still holds whatever an earlier periodic
     * edit stored.
     */
    public static void setOneTimePasswordEditingDB(OneTimePassword oneTimePassword, boolean is_expired) {
        name = oneTimePassword.getName();
        secretId = oneTimePassword.getSecretId();
        targetDevice = oneTimePassword.getTargetDevice();
        timestamp = oneTimePassword.getTimestamp();
        password = oneTimePassword.getPassword();
        startTime = oneTimePassword.getStartTime();
        endTime = oneTimePassword.getEndTime();
        times = oneTimePassword.getTimes();
        isExpired = is_expired;
    }

    /**
     * Writes repeatArray but not times, so times keeps the value from an earlier one-time edit.
     */
    public static void setPeriodicPasswordEditingDB(PeriodicPassword periodicPassword, boolean is_expired) {
        name = periodicPassword.getName();
        secretId = periodicPassword.getSecretId();
        targetDevice = periodicPassword.getTargetDevice();
        timestamp = periodicPassword.getTimestamp();
        password = periodicPassword.getPassword();
        startTime = periodicPassword.getStartTime();
        endTime = periodicPassword.getEndTime();
        repeatArray = periodicPassword.getRepeatArray();
        isExpired = is_expired;
    }

    /**
     * Resets only the seven common fields; startTime, endTime, times, repeatArray and isExpired
     * keep their last values.
     */
    public static void clearLockSecretEditingDB() {
        name = "";
        secretId = "";
        targetUser = null;
        targetDevice = null;
        secretType = "";
        timestamp = 0;
        password = "";
    }
}

/*
 * Static snapshot of the user being edited: name, device and timestamp come from the User, and the
 * three credential counts are passed in separately by the caller. clearUserEditingDB resets all
 * six fields to empty, null or zero.
 */
package com.seltedor.i_lock.data.value;

import com.seltedor.i_lock.data.object.Device;
import com.seltedor.i_lock.data.object.User;

//編輯中User的暫存資料。
public class UserEditingDB {
    public static String name = "";
    public static Device targetDevice;
    public static long timestamp;

    public static int passwordQuantity;
    public static int fingerprintQuantity;
    public static int userICCardQuantity;

    /**
     * The three ints are stored in order as the password, fingerprint and IC card counts, so
     * swapped arguments at a call site store the wrong counts.
     */
    public static void setUserEditingDB(User user,int password,int finger, int userICCard) {
        name = user.getName();
        targetDevice = user.getTargetDevice();
        timestamp = user.getTimestamp();
        passwordQuantity = password;
        fingerprintQuantity= finger;
        userICCardQuantity= userICCard;
    }

    public static void clearUserEditingDB() {
        name = "";
        targetDevice = null;
        timestamp = 0;
        passwordQuantity = 0;
        fingerprintQuantity= 0;
        userICCardQuantity= 0;
    }
}

/*
 * Static snapshot of the chosen Home's name, location and timestamp; DeviceFragment fills it
 * before opening the add-device screen, and clearHomeDb restores empty strings and zero.
 */
package com.seltedor.i_lock.data.value;

import com.seltedor.i_lock.data.object.Home;

//  目標Home的暫存資料。
public class HomeDb {
    public static String name = "";
    public static String location = "";
    public static long timestamp;

    public static void setHomeDb(Home home) {
        name = home.getName(); //設定Home暫存資料
        location = home.getLocation(); //設定Home暫存資料
        timestamp = home.getTimestamp(); //設定Home暫存資料
    }

    public static void clearHomeDb() {
        name = "";
        location = "";
        timestamp = 0;

    }

}

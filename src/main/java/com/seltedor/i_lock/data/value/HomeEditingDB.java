/*
 * Same static snapshot as HomeDb, but in separate fields for the Home being edited, so filling one
 * leaves the other's values unchanged. clearHomeEditingDB restores empty strings and zero.
 */
package com.seltedor.i_lock.data.value;

import com.seltedor.i_lock.data.object.Home;

//  編輯中Home的暫存資料。
public class HomeEditingDB {
    public static String name = "";
    public static String location = "";
    public static long timestamp;

    public static void setHomeEditingDB(Home home) { //設定value
        name = home.getName(); //設定Home暫存資料
        location = home.getLocation(); //設定Home暫存資料
        timestamp = home.getTimestamp(); //設定Home暫存資料
    }

    public static void clearHomeEditingDB() { //清空value
        name = "";
        location = "";
        timestamp = 0;

    }

}

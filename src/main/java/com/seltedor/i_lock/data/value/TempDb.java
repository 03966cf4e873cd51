/*
 * App-wide static scratch values; FamilyFragment refreshes homeCount after each home load, and
 * fingerID starts at -1.
 */
package com.seltedor.i_lock.data.value;

//放App層級App暫存資料,
public class TempDb {
    public static String jsonDeviceInfo = ""; // 裝置資訊(JSON)

    public static boolean isTakingPicture = false; //是否拍照中

    public static int fingerID = -1; // 指紋ID

    public static int homeCount; //使用者的Home數量

    public static long deviceTimestamp; //裝置的timestamp
}

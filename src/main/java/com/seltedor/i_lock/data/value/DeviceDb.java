/*
 * Holds the selected lock device in process-wide static fields, so every screen reads the same
 * values. setDeviceDb copies a Device's name, MAC, home and timestamp, and callers set
 * targetDevice separately, as DeviceFragment does. clearDeviceDb resets those plus targetDevice
 * and lastRecord, while password, battery, volume and mDevice keep their values.
 */
package com.seltedor.i_lock.data.value;

import android.bluetooth.BluetoothDevice;

import com.seltedor.i_lock.data.object.Device;
import com.seltedor.i_lock.data.object.Home;
import com.seltedor.i_lock.data.object.Record;

//設定與目標Home綁定的Device。

public class DeviceDb {
    public static String name = "";
    public static String macAddress = "";
    public static Home targetHome;
    public static long timestamp;
    public static Device targetDevice;

    public static Record lastRecord; //最後一筆紀錄

    public static int batteryCapStatus; //電池電量狀況

    public static String password = "000000"; //密碼

    public static int audioVolume; //音量

    public static BluetoothDevice mDevice;

    public static void setDeviceDb(Device device) {
        name = device.getName(); //設定暫存資料
        macAddress = device.getMacAddress(); //設定暫存資料
        targetHome = device.getTargetHome(); //設定暫存資料
        timestamp = device.getTimestamp(); //設定暫存資料
    }

    public static void clearDeviceDb() {
        name = "";
        macAddress = "";
        targetHome = null;
        timestamp = 0;
        targetDevice = null;
        lastRecord = null;
    }
}

/*
 * Holds app-wide static state and helpers for talking to the lock over Bluetooth LE: preference
 * key names, the GATT UUIDs, the current target MAC, scanner and service handles, OTA transfer
 * buffers and fixed test identifiers. The static fields are mutable, so every reader of Constants
 * sees whatever was last assigned. The time helpers encode the current second in three byte forms:
 * 4-byte big-endian epoch seconds, the last 8 decimal digits of those seconds as ASCII, and 6
 * calendar bytes. The one-argument timestampByteArray derives its digits from a timestamp4bytes
 * result, so both forms can describe the same second.
 */
package com.seltedor.i_lock.API;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import com.seltedor.i_lock.service.BleDeviceService;
import com.seltedor.i_lock.util.ConvertUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class Constants {
    public static final String SHARED_PREFERENCES_NAME = "YUNTIAN_LOCK_SHARED_PREFERENCES";
    public static final String SHARED_PREFERENCES_DEVICE_LIST = "DEVICE_LIST";
    public static final String SHARED_PREFERENCES_NICK_NAME = "SHARED_PREFERENCES_NICK_NAME";
    public static final String SHARED_PREFERENCES_GENDER = "SHARED_PREFERENCES_GENDER";
    public static final String SHARED_PREFERENCES_PHOTO = "SHARED_PREFERENCES_PHOTO";
    public static final String SHARED_PREFERENCES_VERIFIED = "SHARED_PREFERENCES_VERIFIED";


    /**
     * All four UUIDs use the Bluetooth base UUID, so only their 16-bit short values differ.
     */
    public final static UUID MY_SERVICE_UUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public final static UUID MY_CHARA_UUID = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, which the Bluetooth
     * spec uses to switch notifications or indications on for a characteristic.
     */
    public final static UUID MY_DESCRIPTION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final static UUID MY_WRITE_UUID = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");

    public static String API_CWB = "YOUR_CWB_API_KEY";
    public static String API_AQI = "YOUR_AQI_API_KEY";

    /**
     * Delay in milliseconds.
     */
    public static long CALL_API_DELAY_TIME = 1000;

    // Constants.MAC 目前掃描到的 MAC 作為連接使用
    public static String MAC = "";

    /* For OTA */
    public static byte[] otaVerKey;
    public static byte[] otaPartialRaw;
    public static byte[] otaFileLength;
    public static byte[] otaCRC;
    /**
     * Read position within the OTA image; starts at the image's first byte.
     */
    public static int otaRawOffset = 0x0;
    public static short otaRawLength;
    public static short otaRawCount;
    public static byte[] otaRawData;

    /**
     * Scanner, scan settings and device service are held statically so that any code holding
     * Constants reaches the same instances.
     */
    public static ScanSettings mSettings;
    public static BluetoothLeScanner mScanner;
    public static BleDeviceService mBleDeviceService;
    public static byte[] SERIAL_NUMBER = new byte[] {100, 108, 122, 104, 48, 49, 48, 50, 49, 57, 49, 48, 48, 49, 48, 48, 48, 48, 48, 49};
    public static byte[] SN_XORKEY = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static final byte[] uuidForTest = {
            (byte) 0x42, (byte) 0x30, (byte) 0x42, (byte) 0x33,
            (byte) 0x35, (byte) 0x43, (byte) 0x37, (byte) 0x36,
            (byte) 0x39, (byte) 0x30, (byte) 0x39, (byte) 0x43,
            (byte) 0x42, (byte) 0x33, (byte) 0x43, (byte) 0x31
    };

    public static final byte[] masterKeyForTest = {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };

    /**
     * Bytes 8 to 15 of uuidForTest, the last 8 of its 16.
     */
    public static final byte[] ls8 = Arrays.copyOfRange(uuidForTest, uuidForTest.length - 8, uuidForTest.length);

    public static String latestRecord;

    /**
     * output the last 8 digits of the timestamp as 8 ASCII bytes
     *
     * @return timeStamp
     */
    public static byte[] timestampByteArray(){
        Calendar c = Calendar.getInstance();
        String timeZoneString = "GMT";
        c.setTimeZone(TimeZone.getTimeZone(timeZoneString));

        // getTimeInMillis counts from the epoch whatever zone is set, so the GMT zone affects only
        // the logged zone, not the seconds value.
        String timeStamp = String.valueOf((int)(c.getTimeInMillis()/1000));
        ByteBuffer b = ByteBuffer.allocate(8);

        // Takes the last 8 characters of the decimal seconds, for example 1712345678 gives the
        // ASCII bytes of "12345678"; the string needs at least 8 digits, or the start index is
        // negative.
        for (int i = timeStamp.length() - 8; i < timeStamp.length(); i++) {
            b.put((byte)timeStamp.charAt(i));
        }
        Log.e("TAG", "timestamp: " + timeStamp + " toByte: "
                + ConvertUtil.ByteArrayToHexString(b.array()));
        Log.e("TAG", "timezone: " + c.getTimeZone());
        return b.array();
    }

    /**
     * The last 8 digits of the second that timestamp4bytes() gave, as 8 ASCII bytes: a packet's
     * key and its header then carry the same second, also when the clock ticks between the two.
     */
    public static byte[] timestampByteArray(byte[] timestamp4) {
        // The 4 bytes are read big-endian, as timestamp4bytes wrote them, and then trimmed to the
        // last 8 decimal digits exactly as the no-argument form does.
        String timeStamp = String.valueOf(ByteBuffer.wrap(timestamp4).getInt());
        return timeStamp.substring(timeStamp.length() - 8).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * output 4 byte variable
     *
     * @return timeStamp
     */
    public static byte[] timestamp4bytes(){

        // get Unix time
        Calendar c = Calendar.getInstance();
        String timeZoneString = "GMT";
        c.setTimeZone(TimeZone.getTimeZone(timeZoneString));
        // Whole seconds since the epoch, truncated to an int.
        int timeStamp = (int)(c.getTimeInMillis()/1000);

        Log.e("TAG", "Timestamp 4 bytes: " + timeStamp);
        ByteBuffer b = ByteBuffer.allocate(4);
        // putInt writes big-endian, most significant byte first.
        b.putInt(timeStamp);
        return b.array();
    }

    /**
     * Returns 6 bytes: year, month, day, hour, minute and second, each as one byte, taken in the
     * Asia/Taipei zone despite the method name.
     */
    public static byte[] UTC_Time(){
        ByteBuffer b = ByteBuffer.allocate(6);
        // get current time
        Date d = new Date();
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        c.setTime(d);

        // Year offset from 2000 so it fits a single byte.
        int curYear = c.get(Calendar.YEAR) - 2000;
        // Calendar.MONTH counts from 0, so 1 is added to give months 1 to 12.
        int curMonth = c.get(Calendar.MONTH) + 1;
        int curDay = c.get(Calendar.DAY_OF_MONTH);
        int curHour = c.get(Calendar.HOUR_OF_DAY);
        int curMin = c.get(Calendar.MINUTE);
        int curSec = c.get(Calendar.SECOND);
        b.put((byte) curYear);
        b.put((byte) curMonth);
        b.put((byte) curDay);
        b.put((byte) curHour);
        b.put((byte) curMin);
        b.put((byte) curSec);
        Log.e("TAG", "UTC時間：" + ConvertUtil.ByteArrayToHexString(b.array()));
        Log.e("TAG", "人看的時間：" + d.toString());
        Log.e("TAG", "Timestamp: " + c.getTimeInMillis()/1000);
        Log.e("TAG", "timezone: " + c.getTimeZone());
        return b.array();
    }
}

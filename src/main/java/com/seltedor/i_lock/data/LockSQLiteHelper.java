/*
 * Opens or creates the app's SQLite database file and defines six tables through the Android
 * SQLiteOpenHelper lifecycle. Each table stores copies of its owners' fields (home, device, user)
 * as plain columns rather than foreign keys, which is the layout DBGetAndSet reads and writes.
 * SQLiteOpenHelper calls onCreate when the file does not exist yet, and onUpgrade when VERSION is
 * higher than the version recorded in the file. Both happen on the first getReadableDatabase or
 * getWritableDatabase call.
 */
package com.seltedor.i_lock.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LockSQLiteHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing file is
     * opened.
     */
    final static private int VERSION=1;
    final private static String DB_NAME="i_lock.db";

    /**
     * Tables that onUpgrade drops before it calls onCreate again.
     */
    final private String[] tableName={
            "Home"
    };

    public LockSQLiteHelper(Context context) {
        super(context,DB_NAME,null,VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // timestamp alone is the key, so a second home with a timestamp already stored violates
        // the primary key.
        db.execSQL("CREATE TABLE IF NOT EXISTS Home ( "
                        +"name TEXT NOT NULL, "
                        +"location TEXT NOT NULL, "
                        +"timestamp BIGINT NOT NULL, "
                        +" PRIMARY KEY (timestamp))" );
        db.execSQL("CREATE TABLE IF NOT EXISTS Device ( "
                        +"name TEXT NOT NULL, "
                        +"macAddress TEXT NOT NULL, "
                        +"targetHomeName TEXT NOT NULL, "
                        +"targetHomeLocation TEXT NOT NULL, "
                        +"targetHomeTimestamp BIGINT NOT NULL, "
                        +"timestamp BIGINT NOT NULL, "
                        +" PRIMARY KEY (timestamp))");
        // The target-device columns are nullable to match setUser leaving them out for a user
        // without a device. The key pairs the user's timestamp with targetDeviceTimestamp, so one
        // user timestamp can appear once per device.
        db.execSQL("CREATE TABLE IF NOT EXISTS User ( "
                        +"name TEXT NOT NULL, "
                        +"targetDeviceName TEXT, "
                        +"targetDeviceMacAddress TEXT, "
                        +"targetDeviceHomeName TEXT, "
                        +"targetDeviceHomeLocation TEXT, "
                        +"targetDeviceHomeTimestamp BIGINT, "
                        +"targetDeviceTimestamp BIGINT, "
                        +"timestamp BIGINT NOT NULL, "
                        +" PRIMARY KEY (timestamp, targetDeviceTimestamp))" );
        // password is the only nullable column here, because the fingerprint and card setters omit
        // it.
        db.execSQL("CREATE TABLE IF NOT EXISTS LockSecret ( "
                +"name TEXT NOT NULL, "
                +"secretId TEXT NOT NULL, "
                +"targetUserName TEXT NOT NULL, "
                +"targetUserTimestamp BIGINT NOT NULL, "
                +"targetDeviceName TEXT NOT NULL, "
                +"targetDeviceMacAddress TEXT NOT NULL, "
                +"targetDeviceHomeName TEXT NOT NULL, "
                +"targetDeviceHomeLocation TEXT NOT NULL, "
                +"targetDeviceHomeTimestamp BIGINT NOT NULL, "
                +"targetDeviceTimestamp BIGINT NOT NULL, "
                +"secretType TEXT NOT NULL, "
                +"timestamp BIGINT NOT NULL, "
                +"password TEXT, "
                +" PRIMARY KEY (timestamp))");
        db.execSQL("CREATE TABLE IF NOT EXISTS OneTimePassword ( "
                +"name TEXT NOT NULL, "
                +"secretId TEXT NOT NULL, "
                +"targetDeviceName TEXT NOT NULL, "
                +"targetDeviceMacAddress TEXT NOT NULL, "
                +"targetDeviceHomeName TEXT NOT NULL, "
                +"targetDeviceHomeLocation TEXT NOT NULL, "
                +"targetDeviceHomeTimestamp BIGINT NOT NULL, "
                +"targetDeviceTimestamp BIGINT NOT NULL, "
                +"timestamp BIGINT NOT NULL, "
                +"password TEXT NOT NULL, "
                +"startTime BIGINT NOT NULL, "
                +"endTime BIGINT NOT NULL, "
                +"times INT NOT NULL, "
                +" PRIMARY KEY (timestamp))");
        // Each weekday column holds 1 for a repeat day and 0 otherwise, as written by
        // setLockSecret_PeriodicPassword.
        db.execSQL("CREATE TABLE IF NOT EXISTS PeriodicPassword ( "
                +"name TEXT NOT NULL, "
                +"secretId TEXT NOT NULL, "
                +"targetDeviceName TEXT NOT NULL, "
                +"targetDeviceMacAddress TEXT NOT NULL, "
                +"targetDeviceHomeName TEXT NOT NULL, "
                +"targetDeviceHomeLocation TEXT NOT NULL, "
                +"targetDeviceHomeTimestamp BIGINT NOT NULL, "
                +"targetDeviceTimestamp BIGINT NOT NULL, "
                +"timestamp BIGINT NOT NULL, "
                +"password TEXT NOT NULL, "
                +"startTime BIGINT NOT NULL, "
                +"endTime BIGINT NOT NULL, "
                +"monday INT NOT NULL, "
                +"tuesday INT NOT NULL, "
                +"wednesday INT NOT NULL, "
                +"thursday INT NOT NULL, "
                +"friday INT NOT NULL, "
                +"saturday INT NOT NULL, "
                +"sunday INT NOT NULL, "
                +" PRIMARY KEY (timestamp))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for(String tableName:tableName)
            db.execSQL("DROP TABLE "+tableName);
        // onCreate uses CREATE TABLE IF NOT EXISTS, so a table that was not dropped keeps its
        // existing rows and column layout.
        onCreate(db);
    }
}

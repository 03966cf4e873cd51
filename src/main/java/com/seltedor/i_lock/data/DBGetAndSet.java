/*
 * Translates between the lock app's model objects and rows of the SQLite tables that
 * LockSQLiteHelper creates. The set methods flatten an object together with its chain of owners (a
 * device's home, a user's device and that device's home) into ContentValues whose keys are the
 * column names, ready for a caller to insert or update. The get methods run a caller-supplied
 * query, walk its cursor row by row and build new objects, recreating each owner from the copied
 * columns rather than looking it up. Both directions depend on the same column names and on the
 * tables storing copies of owner fields instead of references.
 */
package com.seltedor.i_lock.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seltedor.i_lock.data.object.Device;
import com.seltedor.i_lock.data.object.Home;
import com.seltedor.i_lock.data.object.LockSecret;
import com.seltedor.i_lock.data.object.OneTimePassword;
import com.seltedor.i_lock.data.object.PeriodicPassword;
import com.seltedor.i_lock.data.object.User;

import java.util.ArrayList;
import java.util.List;

/**
 * There are no fields and every method is static, so nothing is shared between calls except the
 * database handle a caller passes in.
 */
public class DBGetAndSet {
    /**
     * Builds the three values of a Home row, with no null check, so a null home throws
     * NullPointerException. The timestamp is the Home table's primary key, so it acts as the
     * home's identity, and other rows copy it as targetHomeTimestamp or targetDeviceHomeTimestamp.
     */
    public static ContentValues setHome(Home home)
    {
        ContentValues contentValues=new ContentValues();

        contentValues.put("name",home.getName());
        contentValues.put("location",home.getLocation());
        contentValues.put("timestamp",home.getTimestamp());

        return contentValues;
    }

    /**
     * Requires a device whose target home is non-null, or the chained getters throw. The home's
     * name, location and timestamp are copied by value, so a device row keeps the home values it
     * was built with, and a later change to the Home row does not reach device rows written
     * earlier.
     */
    public static ContentValues setDevice(Device device)
    {
        ContentValues contentValues=new ContentValues();

        contentValues.put("name",device.getName());
        contentValues.put("macAddress",device.getMacAddress());
        contentValues.put("targetHomeName",device.getTargetHome().getName());
        contentValues.put("targetHomeLocation",device.getTargetHome().getLocation());
        contentValues.put("targetHomeTimestamp",device.getTargetHome().getTimestamp());
        contentValues.put("timestamp",device.getTimestamp());

        return contentValues;
    }

    /**
     * The target device is optional. When it is null, the six targetDevice keys are left out, so
     * an insert stores NULL in those columns, which the User table allows. When a device is
     * present, its home must be non-null or the chained getters throw.
     */
    public static ContentValues setUser(User user)
    {
        ContentValues contentValues=new ContentValues();

        contentValues.put("name",user.getName());
        if(user.getTargetDevice() != null)
        {
            contentValues.put("targetDeviceName",user.getTargetDevice().getName());
            contentValues.put("targetDeviceMacAddress",user.getTargetDevice().getMacAddress());
            contentValues.put("targetDeviceHomeName",user.getTargetDevice().getTargetHome().getName());
            contentValues.put("targetDeviceHomeLocation",user.getTargetDevice().getTargetHome().getLocation());
            contentValues.put("targetDeviceHomeTimestamp",user.getTargetDevice().getTargetHome().getTimestamp());
            contentValues.put("targetDeviceTimestamp",user.getTargetDevice().getTimestamp());
        }
        contentValues.put("timestamp",user.getTimestamp());

        return contentValues;
    }

    /**
     * Needs a non-null target user and a target device that has a home. Only the user's name and
     * timestamp are written, not the user's own device. getLockSecretList later gives the rebuilt
     * user the secret's device instead. Unlike the fingerprint and card variants, this one also
     * writes the password key.
     */
    public static ContentValues setLockSecret_Password(LockSecret lockSecret)
    {
        ContentValues contentValues=new ContentValues();

        contentValues.put("name",lockSecret.getName());
        contentValues.put("secretId",lockSecret.getSecretId());
        contentValues.put("targetUserName",lockSecret.getTargetUser().getName());
        contentValues.put("targetUserTimestamp",lockSecret.getTargetUser().getTimestamp());
        contentValues.put("targetDeviceName",lockSecret.getTargetDevice().getName());
        contentValues.put("targetDeviceMacAddress",lockSecret.getTargetDevice().getMacAddress());
        contentValues.put("targetDeviceHomeName",lockSecret.getTargetDevice().getTargetHome().getName());
        contentValues.put("targetDeviceHomeLocation",lockSecret.getTargetDevice().getTargetHome().getLocation());
        contentValues.put("targetDeviceHomeTimestamp",lockSecret.getTargetDevice().getTargetHome().getTimestamp());
        contentValues.put("targetDeviceTimestamp",lockSecret.getTargetDevice().getTimestamp());
        contentValues.put("secretType",lockSecret.getSecretType());
        contentValues.put("timestamp",lockSecret.getTimestamp());
        contentValues.put("password",lockSecret.getPassword());

        return contentValues;
    }

    /**
     * Uses the same keys as setLockSecret_Password without password. An insert therefore leaves
     * the nullable password column NULL. An update with these values leaves any stored password as
     * it was, because update only sets the keys present.
     */
    public static ContentValues setLockSecret_FingerPrint(LockSecret lockSecret)
    {
        ContentValues contentValues=new ContentValues();

        contentValues.put("name",lockSecret.getName());
        contentValues.put("secretId",lockSecret.getSecretId());
        contentValues.put("targetUserName",lockSecret.getTargetUser().getName());
        contentValues.put("targetUserTimestamp",lockSecret.getTargetUser().getTimestamp());
        contentValues.put("targetDeviceName",lockSecret.getTargetDevice().getName());
        contentValues.put("targetDeviceMacAddress",lockSecret.getTargetDevice().getMacAddress());
        contentValues.put("targetDeviceHomeName",lockSecret.getTargetDevice().getTargetHome().getName());
        contentValues.put("targetDeviceHomeLocation",lockSecret.getTargetDevice().getTargetHome().getLocation());
        contentValues.put("targetDeviceHomeTimestamp",lockSecret.getTargetDevice().getTargetHome().getTimestamp());
        contentValues.put("targetDeviceTimestamp",lockSecret.getTargetDevice().getTimestamp());
        contentValues.put("secretType",lockSecret.getSecretType());
        contentValues.put("timestamp",lockSecret.getTimestamp());

        return contentValues;
    }

    /**
     * The body is identical to setLockSecret_FingerPrint, so rows of the two kinds differ only by
     * whatever getSecretType returns.
     */
    public static ContentValues setLockSecret_ICCard(LockSecret lockSecret)
    {
        ContentValues contentValues=new ContentValues();

        contentValues.put("name",lockSecret.getName());
        contentValues.put("secretId",lockSecret.getSecretId());
        contentValues.put("targetUserName",lockSecret.getTargetUser().getName());
        contentValues.put("targetUserTimestamp",lockSecret.getTargetUser().getTimestamp());
        contentValues.put("targetDeviceName",lockSecret.getTargetDevice().getName());
        contentValues.put("targetDeviceMacAddress",lockSecret.getTargetDevice().getMacAddress());
        contentValues.put("targetDeviceHomeName",lockSecret.getTargetDevice().getTargetHome().getName());
        contentValues.put("targetDeviceHomeLocation",lockSecret.getTargetDevice().getTargetHome().getLocation());
        contentValues.put("targetDeviceHomeTimestamp",lockSecret.getTargetDevice().getTargetHome().getTimestamp());
        contentValues.put("targetDeviceTimestamp",lockSecret.getTargetDevice().getTimestamp());
        contentValues.put("secretType",lockSecret.getSecretType());
        contentValues.put("timestamp",lockSecret.getTimestamp());

        return contentValues;
    }

    /**
     * One-time passwords have no target user, so only device and home fields are copied, plus
     * password, start time, end time and times. All of these are NOT NULL columns in the
     * OneTimePassword table, so a null password makes the insert fail.
     */
    public static ContentValues setLockSecret_OneTimePassword(OneTimePassword oneTimePassword)
    {
        ContentValues contentValues=new ContentValues();

        contentValues.put("name",oneTimePassword.getName());
        contentValues.put("secretId",oneTimePassword.getSecretId());
        contentValues.put("targetDeviceName",oneTimePassword.getTargetDevice().getName());
        contentValues.put("targetDeviceMacAddress",oneTimePassword.getTargetDevice().getMacAddress());
        contentValues.put("targetDeviceHomeName",oneTimePassword.getTargetDevice().getTargetHome().getName());
        contentValues.put("targetDeviceHomeLocation",oneTimePassword.getTargetDevice().getTargetHome().getLocation());
        contentValues.put("targetDeviceHomeTimestamp",oneTimePassword.getTargetDevice().getTargetHome().getTimestamp());
        contentValues.put("targetDeviceTimestamp",oneTimePassword.getTargetDevice().getTimestamp());
        contentValues.put("timestamp",oneTimePassword.getTimestamp());
        contentValues.put("password",oneTimePassword.getPassword());
        contentValues.put("startTime",oneTimePassword.getStartTime());
        contentValues.put("endTime",oneTimePassword.getEndTime());
        contentValues.put("times",oneTimePassword.getTimes());

        return contentValues;
    }

    /**
     * Each weekday flag is stored as 1 or 0 from the repeat array, with Monday at index 0 through
     * Sunday at index 6. The array must hold at least seven entries, or an
     * ArrayIndexOutOfBoundsException is thrown. For example,
     * {true,false,false,false,false,true,true} gives monday=1, saturday=1, sunday=1 and 0 for the
     * other four days.
     */
    public static ContentValues setLockSecret_PeriodicPassword(PeriodicPassword periodicPassword)
    {
        ContentValues contentValues=new ContentValues();

        contentValues.put("name",periodicPassword.getName());
        contentValues.put("secretId",periodicPassword.getSecretId());
        contentValues.put("targetDeviceName",periodicPassword.getTargetDevice().getName());
        contentValues.put("targetDeviceMacAddress",periodicPassword.getTargetDevice().getMacAddress());
        contentValues.put("targetDeviceHomeName",periodicPassword.getTargetDevice().getTargetHome().getName());
        contentValues.put("targetDeviceHomeLocation",periodicPassword.getTargetDevice().getTargetHome().getLocation());
        contentValues.put("targetDeviceHomeTimestamp",periodicPassword.getTargetDevice().getTargetHome().getTimestamp());
        contentValues.put("targetDeviceTimestamp",periodicPassword.getTargetDevice().getTimestamp());
        contentValues.put("timestamp",periodicPassword.getTimestamp());
        contentValues.put("password",periodicPassword.getPassword());
        contentValues.put("startTime",periodicPassword.getStartTime());
        contentValues.put("endTime",periodicPassword.getEndTime());
        contentValues.put("monday",periodicPassword.getRepeatArray()[0]?1:0);
        contentValues.put("tuesday",periodicPassword.getRepeatArray()[1]?1:0);
        contentValues.put("wednesday",periodicPassword.getRepeatArray()[2]?1:0);
        contentValues.put("thursday",periodicPassword.getRepeatArray()[3]?1:0);
        contentValues.put("friday",periodicPassword.getRepeatArray()[4]?1:0);
        contentValues.put("saturday",periodicPassword.getRepeatArray()[5]?1:0);
        contentValues.put("sunday",periodicPassword.getRepeatArray()[6]?1:0);

        return contentValues;
    }

    /**
     * Runs sql with no bind arguments and returns one Home per result row. It returns an empty
     * list, never null, when nothing matches. The query must select name, location and timestamp:
     * getColumnIndex returns -1 for an absent column, and reading index -1 throws.
     */
    public static List<Home> getHomeList(SQLiteDatabase db,String sql)
    {
        List<Home> homes=new ArrayList<>();

        // try-with-resources closes the cursor even when a read throws, so no cursor is left open
        // on the database.
        try(Cursor cursor=db.rawQuery(sql,null))
        {
            // A fresh cursor sits before the first row, so moveToNext both advances and tests for
            // more rows, and each row is visited once.
            while (cursor.moveToNext())
            {
                String homeName=cursor.getString(cursor.getColumnIndex("name"));
                String homeLocation=cursor.getString(cursor.getColumnIndex("location"));
                long timestamp=cursor.getLong(cursor.getColumnIndex("timestamp"));

                homes.add(new Home(homeName,homeLocation,timestamp));
            }
        }

        return homes;
    }

    /**
     * Each row gets its own new Home built from the copied columns. Two devices in one home
     * therefore yield two distinct Home objects with equal values, not a shared instance.
     */
    public static List<Device> getDeviceList(SQLiteDatabase db,String sql)
    {
        List<Device> devices=new ArrayList<>();

        try(Cursor cursor=db.rawQuery(sql,null))
        {
            while (cursor.moveToNext())
            {
                String deviceName=cursor.getString(cursor.getColumnIndex("name"));
                String deviceMacAddress=cursor.getString(cursor.getColumnIndex("macAddress"));
                String targetHomeName=cursor.getString(cursor.getColumnIndex("targetHomeName"));
                String targetHomeLocation=cursor.getString(cursor.getColumnIndex("targetHomeLocation"));
                long targetHomeTimestamp=cursor.getLong(cursor.getColumnIndex("targetHomeTimestamp"));
                long timestamp=cursor.getLong(cursor.getColumnIndex("timestamp"));

                devices.add(new Device(deviceName,deviceMacAddress,
                        new Home(targetHomeName,targetHomeLocation,targetHomeTimestamp),
                        timestamp));
            }
        }

        return devices;
    }

    /**
     * Always builds a Device, even for users stored without one, because the target-device columns
     * are not checked for NULL. Such a user comes back with a Device built from whatever the
     * cursor returns for those NULL columns, not with a null device.
     */
    public static List<User> getUserList(SQLiteDatabase db,String sql)
    {
        List<User> users=new ArrayList<>();

        try(Cursor cursor=db.rawQuery(sql,null))
        {
            while(cursor.moveToNext())
            {
                String userName=cursor.getString(cursor.getColumnIndex("name"));
                String targetDeviceName=cursor.getString(cursor.getColumnIndex("targetDeviceName"));
                String targetDeviceMacAddress=cursor.getString(cursor.getColumnIndex("targetDeviceMacAddress"));
                String targetDeviceHomeName=cursor.getString(cursor.getColumnIndex("targetDeviceHomeName"));
                String targetDeviceHomeLocation=cursor.getString(cursor.getColumnIndex("targetDeviceHomeLocation"));
                long targetDeviceHomeTimestamp=cursor.getLong(cursor.getColumnIndex("targetDeviceHomeTimestamp"));
                long targetDeviceTimestamp=cursor.getLong(cursor.getColumnIndex("targetDeviceTimestamp"));
                long timestamp=cursor.getLong(cursor.getColumnIndex("timestamp"));

                users.add(new User(userName,
                        new Device(targetDeviceName,targetDeviceMacAddress,
                                new Home(targetDeviceHomeName,targetDeviceHomeLocation,targetDeviceHomeTimestamp),
                                targetDeviceTimestamp),
                        timestamp));
            }
        }

        return users;
    }

    /**
     * Each row's device columns are read once but turned into two separate Device objects, one as
     * the user's device and one as the secret's target device. The two are equal in value but not
     * the same instance. The user is built from targetUserName and targetUserTimestamp. password
     * may be NULL for rows written by the fingerprint or card setters, and it is passed on as
     * read.
     */
    public static List<LockSecret> getLockSecretList(SQLiteDatabase db, String sql)
    {
        List<LockSecret> lockSecrets=new ArrayList<>();

        try(Cursor cursor=db.rawQuery(sql,null))
        {
            while (cursor.moveToNext())
            {
                String secretName=cursor.getString(cursor.getColumnIndex("name"));
                String secretId=cursor.getString(cursor.getColumnIndex("secretId"));
                String targetUserName=cursor.getString(cursor.getColumnIndex("targetUserName"));
                long targetUserTimestamp=cursor.getLong(cursor.getColumnIndex("targetUserTimestamp"));
                String targetDeviceName=cursor.getString(cursor.getColumnIndex("targetDeviceName"));
                String targetDeviceMacAddress=cursor.getString(cursor.getColumnIndex("targetDeviceMacAddress"));
                String targetDeviceHomeName=cursor.getString(cursor.getColumnIndex("targetDeviceHomeName"));
                String targetDeviceHomeLocation=cursor.getString(cursor.getColumnIndex("targetDeviceHomeLocation"));
                long targetDeviceHomeTimestamp=cursor.getLong(cursor.getColumnIndex("targetDeviceHomeTimestamp"));
                long targetDeviceTimestamp=cursor.getLong(cursor.getColumnIndex("targetDeviceTimestamp"));
                String secretType=cursor.getString(cursor.getColumnIndex("secretType"));
                String password=cursor.getString(cursor.getColumnIndex("password"));
                long timestamp=cursor.getLong(cursor.getColumnIndex("timestamp"));

                lockSecrets.add(new LockSecret(secretName,secretId,new User(targetUserName,
                        new Device(targetDeviceName,targetDeviceMacAddress,
                                new Home(targetDeviceHomeName,targetDeviceHomeLocation,targetDeviceHomeTimestamp),
                                targetDeviceTimestamp),
                        targetUserTimestamp),
                        new Device(targetDeviceName,targetDeviceMacAddress,
                                new Home(targetDeviceHomeName,targetDeviceHomeLocation,targetDeviceHomeTimestamp),
                                targetDeviceTimestamp),
                        secretType,timestamp,password));
            }
        }

        return lockSecrets;
    }

    /**
     * Mirrors setLockSecret_OneTimePassword key for key, so the query must return every column
     * named here, including startTime, endTime and times.
     */
    public static List<OneTimePassword> getOneTimePasswordList(SQLiteDatabase db, String sql)
    {
        List<OneTimePassword> oneTimePasswords=new ArrayList<>();

        try(Cursor cursor=db.rawQuery(sql,null))
        {
            while (cursor.moveToNext())
            {
                String secretName=cursor.getString(cursor.getColumnIndex("name"));
                String secretId=cursor.getString(cursor.getColumnIndex("secretId"));
                String targetDeviceName=cursor.getString(cursor.getColumnIndex("targetDeviceName"));
                String targetDeviceMacAddress=cursor.getString(cursor.getColumnIndex("targetDeviceMacAddress"));
                String targetDeviceHomeName=cursor.getString(cursor.getColumnIndex("targetDeviceHomeName"));
                String targetDeviceHomeLocation=cursor.getString(cursor.getColumnIndex("targetDeviceHomeLocation"));
                long targetDeviceHomeTimestamp=cursor.getLong(cursor.getColumnIndex("targetDeviceHomeTimestamp"));
                long targetDeviceTimestamp=cursor.getLong(cursor.getColumnIndex("targetDeviceTimestamp"));
                long timestamp=cursor.getLong(cursor.getColumnIndex("timestamp"));
                String password=cursor.getString(cursor.getColumnIndex("password"));
                long startTime=cursor.getLong(cursor.getColumnIndex("startTime"));
                long endTime=cursor.getLong(cursor.getColumnIndex("endTime"));
                int times=cursor.getInt(cursor.getColumnIndex("times"));

                oneTimePasswords.add(new OneTimePassword(secretName,secretId,
                        new Device(targetDeviceName,targetDeviceMacAddress,
                                new Home(targetDeviceHomeName,targetDeviceHomeLocation,targetDeviceHomeTimestamp),
                                targetDeviceTimestamp),
                        timestamp,password,startTime,endTime,times));
            }
        }

        return oneTimePasswords;
    }

    /**
     * A weekday counts as set only when its column holds exactly 1, so 0 or any other number reads
     * as false.
     */
    public static List<PeriodicPassword> getPeriodicPasswordList(SQLiteDatabase db, String sql)
    {
        List<PeriodicPassword> periodicPasswords=new ArrayList<>();

        try(Cursor cursor=db.rawQuery(sql,null))
        {
            while (cursor.moveToNext())
            {
                String secretName=cursor.getString(cursor.getColumnIndex("name"));
                String secretId=cursor.getString(cursor.getColumnIndex("secretId"));
                String targetDeviceName=cursor.getString(cursor.getColumnIndex("targetDeviceName"));
                String targetDeviceMacAddress=cursor.getString(cursor.getColumnIndex("targetDeviceMacAddress"));
                String targetDeviceHomeName=cursor.getString(cursor.getColumnIndex("targetDeviceHomeName"));
                String targetDeviceHomeLocation=cursor.getString(cursor.getColumnIndex("targetDeviceHomeLocation"));
                long targetDeviceHomeTimestamp=cursor.getLong(cursor.getColumnIndex("targetDeviceHomeTimestamp"));
                long targetDeviceTimestamp=cursor.getLong(cursor.getColumnIndex("targetDeviceTimestamp"));
                long timestamp=cursor.getLong(cursor.getColumnIndex("timestamp"));
                String password=cursor.getString(cursor.getColumnIndex("password"));
                long startTime=cursor.getLong(cursor.getColumnIndex("startTime"));
                long endTime=cursor.getLong(cursor.getColumnIndex("endTime"));
                boolean monday=cursor.getInt(cursor.getColumnIndex("monday"))==1;
                boolean tuesday=cursor.getInt(cursor.getColumnIndex("tuesday"))==1;
                boolean wednesday=cursor.getInt(cursor.getColumnIndex("wednesday"))==1;
                boolean thursday=cursor.getInt(cursor.getColumnIndex("thursday"))==1;
                boolean friday=cursor.getInt(cursor.getColumnIndex("friday"))==1;
                boolean saturday=cursor.getInt(cursor.getColumnIndex("saturday"))==1;
                boolean sunday=cursor.getInt(cursor.getColumnIndex("sunday"))==1;
                // Built Monday first to Sunday last, the same order setLockSecret_PeriodicPassword
                // reads the array in. A row saved with monday=1 and sunday=1 comes back as
                // {true,false,false,false,false,false,true}.
                boolean[] repeatArray=new boolean[]{monday,tuesday,wednesday,thursday,friday,saturday,sunday};

                periodicPasswords.add(new PeriodicPassword(secretName,secretId,
                        new Device(targetDeviceName,targetDeviceMacAddress,
                                new Home(targetDeviceHomeName,targetDeviceHomeLocation,targetDeviceHomeTimestamp),
                                targetDeviceTimestamp),
                        timestamp,password,startTime,endTime,
                        repeatArray));
            }
        }

        return periodicPasswords;
    }
}

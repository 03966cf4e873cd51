/*
 * Keeps the app's user settings in the private SharedPreferences file "setting", behind static
 * getters and setters that all go through the one shared spUserSet. getInstance must run once with
 * a non-null Context before any of them, because only the private constructor fills the static
 * context and spUserSet fields. Each setter writes one key with apply(), and each getter returns a
 * fixed default when its key is absent.
 */
package com.seltedor.i_lock.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.seltedor.i_lock.R;

/**
 * SavedData，儲存資料的物件
 */
public class SavedData {

    /**
     * Kept so that getAdminName can read its default text from the app resources.
     */
    private static Context context;

    private static SharedPreferences spUserSet;//儲存使用者設置的SharedPreferences

    private static SavedData self;

    private SavedData(Context context) {
        // With a null context, only an error is logged and both static fields stay unset.
        if(context != null){
            this.context = context;
            spUserSet = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        }else {
            Log.e("SavedData","沒有context導致載入SavedData失敗");
        }
    }

    //初始化 SavedData
    public static SavedData getInstance(Context context) {
        // Only the first call builds the instance; later calls return it and ignore their context
        // argument.
        if (self == null) {
            self = new SavedData(context);
        }
        return self;
    }


    //儲存使用者是否有使用驗證
    public static void setOpenAuth(boolean openAuth) {
        SharedPreferences.Editor editor = spUserSet.edit();
        editor.putBoolean("auth", openAuth);
        // apply() updates the in-memory values at once and writes them to disk in the background,
        // returning no result.
        editor.apply();
    }

    public static boolean getOpenAuth() {
        return spUserSet.getBoolean("auth", false);
    }

    //儲存使用者手機是否有開啟螢幕
    public static void setOpenScreen(boolean openScreen) {
        SharedPreferences.Editor editor = spUserSet.edit();
        editor.putBoolean("lock", openScreen);
        editor.apply();
    }

    public static boolean getOpenScreen() {
        // Defaults to true when never stored, unlike "auth", which defaults to false.
        return spUserSet.getBoolean("lock", true);
    }

    //儲存使用者目前選擇的家庭模式
    public static void setSelectedHome(long selectedHome) {
        SharedPreferences.Editor editor = spUserSet.edit();
        editor.putLong("selected_home", selectedHome);
        editor.apply();
    }

    public static long getSelectedHome() {
        return spUserSet.getLong("selected_home", 0);
    }


    //儲存使用者管理者名稱
    public static void setAdminName(String username) {
        SharedPreferences.Editor editor = spUserSet.edit();
        editor.putString("admin_name", username);
        editor.apply();
    }

    public static String getAdminName() {
        // Falls back to the string resource text_view_admin, so context must already have been set
        // by getInstance.
        return spUserSet.getString("admin_name", context.getString(R.string.text_view_admin));
    }

    //儲存使用者位置資訊
    public static void setLocation(String location) {
        SharedPreferences.Editor editor = spUserSet.edit();
        editor.putString("location", location);
        editor.apply();
    }

    public static String getLocation() {
        return spUserSet.getString("location", "");
    }

    //依據macAddress寫入deviceName，依據macAddress取出deviceName
    public static void setDeviceInfo(String macAddress, String deviceName) {
        SharedPreferences.Editor editor = spUserSet.edit();
        // The MAC string itself is the key, in the same file as the fixed keys above; a MAC that
        // was never stored reads back as "".
        editor.putString(macAddress, deviceName);
        editor.apply();
    }

    public static String  getDeviceInfo(String macAddress) {
        return spUserSet.getString(macAddress, "");
    }
}

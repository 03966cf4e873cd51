/*
 * Puts the app behind a biometric or device-credential check whenever the user returns after
 * leaving it, if the option is on. Start and stop callbacks for every activity keep a count of
 * visible activities. When the count drops to zero, or WelcomeActivity starts, the app is marked
 * locked in SavedData and InBackground. The next start of another activity then launches
 * AuthActivity if the device has a secure lock screen. If it has none, the option is switched off
 * instead.
 */
package com.seltedor.i_lock.ui;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.value.TempDb;

/**
 * 處理界面跳轉，並判斷是否需要驗證
 */
public class LockApplication extends Application {
    /**
     * Counts started activities that have not stopped yet. A new activity starts before the old
     * one stops, so A→B goes 1→2→1 and only leaving the app reaches 0.
     */
    private int activityCount = 0;
    /**
     * Set when the app locks, and cleared at the next start of an activity other than AuthActivity
     * or WelcomeActivity.
     */
    private boolean InBackground = false;
    private boolean isLog = false;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                //獲取保存的數據Instance
                SavedData.getInstance(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                if(isLog)
                    Log.e("LockApplication", activity.getClass().getSimpleName() + " onActivityStarted");
                activityCount++;
                if(isLog)
                    Log.e("activity層數", String.valueOf(activityCount));

                // AuthActivity is counted but skips the check, so launching it from here does not
                // trigger another launch.
                if (activity.getClass().getSimpleName().equals("AuthActivity")) {
                    return;
                }

                // Starting WelcomeActivity locks the app when the option is on. The check then
                // runs when the next activity starts.
                if(activity.getClass().getSimpleName().equals("WelcomeActivity")){
                    //生物識別設定為開啟時就上鎖
                    if(SavedData.getOpenAuth()) {
                        SavedData.setOpenScreen(false);
                        InBackground = true;
                        if(isLog)
                            Log.e("門鎖驗證","生物識別已上鎖");
                    }
                } else if(InBackground){
                    // 判斷手機設定(裝置是否具有鎖定機制)
                    KeyguardManager keyguardManager=(KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE);
                    if(SavedData.getOpenAuth() && (!SavedData.getOpenScreen()) && InBackground){
                        // True only when a PIN, pattern or password is set on the device.
                        if (keyguardManager.isKeyguardSecure()) {
                            if(isLog)
                                Log.e("門鎖驗證","啟動生物識別驗證");
                            //啟動生物識別的驗證
                            activity.startActivity(new Intent(activity, AuthActivity.class));
                        } else {
                            Log.e("錯誤","生物辨識功能無法啟動 手機未開啟此功能");
                            //關閉設定
                            SavedData.setOpenAuth(false);
                            SavedData.setOpenScreen(true);
                            Toast.makeText(activity, getString(R.string.toast_auth_not_find),Toast.LENGTH_LONG).show();
                        }
                    }
                    // Cleared on either branch, so each locked period causes at most one launch of
                    // AuthActivity.
                    InBackground =false;
                }


            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                if(isLog)
                    Log.e("LockApplication", activity.getClass().getSimpleName() + " onActivityStopped");
                activityCount--;
                if(isLog)
                    Log.e("activity層數",String.valueOf(activityCount));

                // These two screens still lower the count, but their stop never locks the app.
                if (activity.getClass().getSimpleName().equals("WelcomeActivity") ||
                        activity.getClass().getSimpleName().equals("AuthActivity")) {
                    return;
                }

                if(isLog)
                    Log.e("isTakingPicture", String.valueOf(TempDb.isTakingPicture));
                // 如果正在拍照，則不處理
                if (TempDb.isTakingPicture) {
                    return;
                }

                // Locks only when the last visible activity has stopped.
                if(SavedData.getOpenAuth() && activityCount==0){
                    SavedData.setOpenScreen(false);
                    InBackground = true;
                    if(isLog)
                        Log.e("門鎖驗證","生物識別已上鎖");
                }

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });

    }


}

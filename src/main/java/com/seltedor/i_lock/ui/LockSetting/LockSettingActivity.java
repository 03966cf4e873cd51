package com.seltedor.i_lock.ui.LockSetting;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.seltedor.i_lock.R;

/**
 * 門鎖設定. Hosts the lock_setting_fragment NavHost. It binds no service and registers no receiver:
 * LockControlActivity stays beneath, bound to BleDeviceService, and its receiver forwards the
 * lock's broadcasts as EventBus events.
 */
public class LockSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_setting);
    }
}

package com.seltedor.i_lock.ui.Record;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.seltedor.i_lock.R;

/**
 * 開鎖紀錄. Hosts RecordFragment. It binds no service and registers no receiver: LockControlActivity
 * stays beneath, bound to BleDeviceService, and its receiver forwards the lock's broadcasts as
 * EventBus events.
 */
public class RecordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
    }
}

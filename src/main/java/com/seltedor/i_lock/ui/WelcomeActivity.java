/*
 * Starts MainActivity and finishes at once, so this screen leaves the back stack and Back from the
 * main screen does not return to it.
 */
package com.seltedor.i_lock.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 啟動頁：進入首頁後結束（LockApplication 在此時上鎖）
 */
public class WelcomeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}

package com.seltedor.i_lock.ui.UserManagement;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.seltedor.i_lock.R;

/**
 * 用戶管理.
 * Hosts the user management screens. LockControlActivity stays beneath it, bound to the service
 * and forwarding the lock's broadcasts, so this activity binds, registers and disconnects nothing.
 */
public class UserManagementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_management);
    }
}

/*
 * Gates the app behind the device's screen-lock confirmation: on creation it opens the system
 * credential prompt and records the outcome in SavedData. A confirmed result sets the open-screen
 * flag to true and closes the activity. A cancelled or failed one sets it to false and leaves the
 * activity open, where tapping the retry text shows the prompt again. If the device has no secure
 * lock, the auth setting is turned off, a toast is shown and the activity closes. The back key is
 * consumed, so back does not dismiss this screen.
 */
package com.seltedor.i_lock.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.SavedData;

public class AuthActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * onActivityResult matches this code to pick out the credential prompt's result from any other
     * result.
     */
    private final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 1000;  //  startActivityForResult 確認 靠 requestCode

    private TextView tv_Auth_AuthActivity;  // 生物辨識失敗 再次進入生物辨識

    private KeyguardManager keyguardManager; //  生物辨識驗證管理者

    @Override
    protected void onCreate(Bundle savedInstanceState) { //  create
        super.onCreate(savedInstanceState);

        SavedData.getInstance(this);  //建立並連接SharedPreferences

        setContentView(R.layout.activity_auth); // layout:activity_auth

        tv_Auth_AuthActivity = findViewById(R.id.tv_Auth_AuthActivity);   // 生物辨識失敗 再次進入生物辨識
        tv_Auth_AuthActivity.setOnClickListener(this);  //  onClick 將該元件註冊進監聽器

        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE); //  初始化生物辨識管理者

        showAuthenticationScreen();  // 執行生物辨識

    }

    private void showAuthenticationScreen() { // 執行生物辨識功能
        // isKeyguardSecure is true when a PIN, pattern or password lock is set;
        // createConfirmDeviceCredentialIntent can still return null, which is handled below by
        // closing without changing any setting.
        if (keyguardManager.isKeyguardSecure()) {  //  有開啟生物辨識功能
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.toast_auth_title), getString(R.string.toast_auth_message));  //  生物辨識畫面，內含 Title與Message
            if (intent != null) {  // 順利生成intent
                startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);  //  執行生物辨識動作，會爬到onActivityResult。回傳requestCode指定參數
            } else {  //  異常：intent = null
                Log.e("錯誤", "生物辨識功能無法啟動 intent = null");
                finish();
            }
        } else {  //  手機未開啟生物辨識功能
            Log.e("錯誤", "生物辨識功能無法啟動 手機未開啟此功能");
            // With no secure lock there is nothing to confirm against, so the auth option is
            // stored as off before the activity closes.
            SavedData.setOpenAuth(false);  //  生物辨識設為關閉
            Toast.makeText(this, getString(R.string.toast_auth_not_find), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {  //  事件分類
            case R.id.tv_Auth_AuthActivity:
                // 進入生物辨識
                showAuthenticationScreen();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { // 執行startActivityForResult生物辨識功能後回傳結果至此。
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) { // 是否為生物辨識功能的回傳結果
            if (resultCode == Activity.RESULT_OK) { //  resultCode == Activity.RESULT_OK：是啟動生物辨識功能成功的結果（比對成功才會回傳 OK）
                Log.e("生物辨識驗證", "成功");
                SavedData.setOpenScreen(true); // 生物辨識驗證 是否成功
                finish();
            } else { //  生物辨識功能 應該是放棄輸入指紋
                Log.e("生物辨識驗證", "失敗");
                SavedData.setOpenScreen(false); // 生物辨識驗證 是否失敗
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {  //  Back key ,KEYCODE = 4
            // Other keys return false without calling super.onKeyDown, so the activity's default
            // key handling does not run for them either.
            return true; //  禁止使用返回鍵
        }
        return false; // 其他按鍵
    }
}

/*
 * Shows one periodic lock password and lets the user reveal its six digits, rename it or delete
 * it. The password's name, password, id, timestamp and expired flag come from static fields of
 * LockSecretEditingDB, while the start, end and repeat texts come from the fragment arguments.
 * Renaming and deleting change the PeriodicPassword SQLite table on a worker thread, then update
 * the UI on the main thread. A delete that is not expired first sends a BLE delete command to the
 * lock, and the result comes back as EventBus events, which are received only between onStart and
 * onStop. The fields isConnected and callAPI carry the connection state and a pending delete from
 * the dialog to the event handler, and a progress dialog with a ten-second timer covers each wait.
 */
package com.seltedor.i_lock.ui.LockSetting.TemporaryPassword.PeriodicPassword;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.seltedor.i_lock.API.Constants;
import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.eventbus.ReceiverMessageEvent;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.data.value.LockSecretEditingDB;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditPeriodicPasswordFragment extends Fragment implements View.OnClickListener {

    private ImageView iv_Back_EditPeriodicPassword;
    private ImageView iv_PasswordVisible_EditPeriodicPassword;
    private ImageView iv_PasswordName_EditPeriodicPassword;
    private TextView tv_Expired_EditPeriodicPassword;
    private TextView tv_Number1_EditPeriodicPassword;
    private TextView tv_Number2_EditPeriodicPassword;
    private TextView tv_Number3_EditPeriodicPassword;
    private TextView tv_Number4_EditPeriodicPassword;
    private TextView tv_Number5_EditPeriodicPassword;
    private TextView tv_Number6_EditPeriodicPassword;
    private TextView tv_PasswordName_EditPeriodicPassword;
    private TextView tv_StartTime_EditPeriodicPassword;
    private TextView tv_EndTime_EditPeriodicPassword;
    private TextView tv_Repeat_EditPeriodicPassword;
    private Button bt_Delete_EditPeriodicPassword;
    private LinearLayout ll_PasswordName_EditPeriodicPassword;
    private RelativeLayout rv_PasswordCard_EditPeriodicPassword;

    /**
     * Built the first time showProgressDialog runs and reused after that; closeProgressDialog
     * dismisses it without clearing the field.
     */
    private AlertDialog progressDialog;
    /**
     * Ten-second timeout that closes the progress dialog if no BLE event closes it first; created
     * once and restarted by each showProgressDialog call.
     */
    private CountDownTimer cdt;
    /**
     * Empty when nothing is pending. The delete dialog sets it to the delete marker when the lock
     * is not connected, so the next connection event knows to send the delete; both connection
     * outcomes clear it.
     */
    private String callAPI ="";
    /**
     * Changed only by connection events received while registered; it starts false, so the first
     * delete on a new screen goes through connect.
     */
    private boolean isConnected = false;

    /**
     * Starts false, so the first tap on the card reveals the digits and the next tap masks them
     * again.
     */
    private boolean passwordVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The returned instance is not kept; only the call's own effect on the singleton matters
        // here.
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_periodic_password, container, false);

        iv_Back_EditPeriodicPassword = view.findViewById(R.id.iv_Back_EditPeriodicPassword);                               //返回
        iv_PasswordVisible_EditPeriodicPassword = view.findViewById(R.id.iv_PasswordVisible_EditPeriodicPassword);         //密碼可視
        iv_PasswordName_EditPeriodicPassword = view.findViewById(R.id.iv_PasswordName_EditPeriodicPassword);               //編輯密碼名稱圖片
        tv_Expired_EditPeriodicPassword = view.findViewById(R.id.tv_Expired_EditPeriodicPassword);                         //密碼已過期文字
        tv_Number1_EditPeriodicPassword = view.findViewById(R.id.tv_Number1_EditPeriodicPassword);                         //密碼第1碼
        tv_Number2_EditPeriodicPassword = view.findViewById(R.id.tv_Number2_EditPeriodicPassword);                         //密碼第2碼
        tv_Number3_EditPeriodicPassword = view.findViewById(R.id.tv_Number3_EditPeriodicPassword);                         //密碼第3碼
        tv_Number4_EditPeriodicPassword = view.findViewById(R.id.tv_Number4_EditPeriodicPassword);                         //密碼第4碼
        tv_Number5_EditPeriodicPassword = view.findViewById(R.id.tv_Number5_EditPeriodicPassword);                         //密碼第5碼
        tv_Number6_EditPeriodicPassword = view.findViewById(R.id.tv_Number6_EditPeriodicPassword);                         //密碼第6碼
        tv_PasswordName_EditPeriodicPassword = view.findViewById(R.id.tv_PasswordName_EditPeriodicPassword);               //密碼名稱
        tv_StartTime_EditPeriodicPassword = view.findViewById(R.id.tv_StartTime_EditPeriodicPassword);                     //開始時間
        tv_EndTime_EditPeriodicPassword = view.findViewById(R.id.tv_EndTime_EditPeriodicPassword);                         //結束時間
        tv_Repeat_EditPeriodicPassword = view.findViewById(R.id.tv_Repeat_EditPeriodicPassword);                           //密碼重複
        bt_Delete_EditPeriodicPassword = view.findViewById(R.id.bt_Delete_EditPeriodicPassword);                           //刪除按鈕
        ll_PasswordName_EditPeriodicPassword = view.findViewById(R.id.ll_PasswordName_EditPeriodicPassword);               //密碼名稱按鈕
        rv_PasswordCard_EditPeriodicPassword = view.findViewById(R.id.rv_PasswordCard_EditPeriodicPassword);               //密碼卡片

        // All four clickable views share this fragment as listener, and onClick tells them apart
        // by view id.
        iv_Back_EditPeriodicPassword.setOnClickListener(this);
        ll_PasswordName_EditPeriodicPassword.setOnClickListener(this);
        bt_Delete_EditPeriodicPassword.setOnClickListener(this);
        rv_PasswordCard_EditPeriodicPassword.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // LockSecretEditingDB must already be filled by the screen that opened this one; without
        // arguments the three time and repeat texts keep their layout values.
        tv_PasswordName_EditPeriodicPassword.setText(LockSecretEditingDB.name);
        if (getArguments() != null) {
            tv_StartTime_EditPeriodicPassword.setText(getArguments().getString("tv_StartTime_EditPeriodicPassword"));
            tv_EndTime_EditPeriodicPassword.setText(getArguments().getString("tv_EndTime_EditPeriodicPassword"));
            tv_Repeat_EditPeriodicPassword.setText(getArguments().getString("tv_Repeat_EditPeriodicPassword"));
        }

        // An expired password cannot be renamed: the row is disabled, its edit icon is hidden and
        // the expired label is shown. The same flag also makes delete skip the lock.
        if (LockSecretEditingDB.isExpired) {
            ll_PasswordName_EditPeriodicPassword.setEnabled(false);
            iv_PasswordName_EditPeriodicPassword.setVisibility(View.GONE);
            tv_Expired_EditPeriodicPassword.setVisibility(View.VISIBLE);
        } else {
            ll_PasswordName_EditPeriodicPassword.setEnabled(true);
            iv_PasswordName_EditPeriodicPassword.setVisibility(View.VISIBLE);
            tv_Expired_EditPeriodicPassword.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_Back_EditPeriodicPassword:

                // Pops the back stack of the navigation host lock_setting_fragment; the delete
                // paths below use the same call to leave the screen.
                Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).popBackStack();

                break;
            case R.id.ll_PasswordName_EditPeriodicPassword:

                showPasswordNameEditDialog();

                break;
            case R.id.bt_Delete_EditPeriodicPassword:

                showPasswordDeleteDialog();

                break;

            case R.id.rv_PasswordCard_EditPeriodicPassword:

                // Masking writes an asterisk into all six boxes, and revealing writes one
                // character of the password into each box.
                if (passwordVisible) {
                    passwordVisible = false;
                    iv_PasswordVisible_EditPeriodicPassword.setImageResource(R.drawable.usually_icon_eyeclosed);
                    tv_Number1_EditPeriodicPassword.setText("*");
                    tv_Number2_EditPeriodicPassword.setText("*");
                    tv_Number3_EditPeriodicPassword.setText("*");
                    tv_Number4_EditPeriodicPassword.setText("*");
                    tv_Number5_EditPeriodicPassword.setText("*");
                    tv_Number6_EditPeriodicPassword.setText("*");
                } else {
                    // A null password is replaced by a fixed six-character default and written
                    // back to the static field, so later reveals reuse it. The password needs at
                    // least six characters, or charAt throws StringIndexOutOfBoundsException; only
                    // the first six are shown, so "12345678" shows 1 through 6.
                    if (LockSecretEditingDB.password == null) {
                        LockSecretEditingDB.password = "000000";
                    }
                    passwordVisible = true;
                    iv_PasswordVisible_EditPeriodicPassword.setImageResource(R.drawable.usually_icon_eyeopen);
                    tv_Number1_EditPeriodicPassword.setText(String.valueOf(LockSecretEditingDB.password.charAt(0)));
                    tv_Number2_EditPeriodicPassword.setText(String.valueOf(LockSecretEditingDB.password.charAt(1)));
                    tv_Number3_EditPeriodicPassword.setText(String.valueOf(LockSecretEditingDB.password.charAt(2)));
                    tv_Number4_EditPeriodicPassword.setText(String.valueOf(LockSecretEditingDB.password.charAt(3)));
                    tv_Number5_EditPeriodicPassword.setText(String.valueOf(LockSecretEditingDB.password.charAt(4)));
                    tv_Number6_EditPeriodicPassword.setText(String.valueOf(LockSecretEditingDB.password.charAt(5)));
                }

                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means BLE results are handled only
        // while the screen is started; a result posted while stopped is not delivered to this
        // fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode lets the handler show toasts, dialogs and navigation directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiverMessageEvent event) {
        switch (event.getAction()) {
            case "com.example.bluetooth.le.ACTION_CONNECTION":
                // Every connection event closes the progress dialog and its timer, whether or not
                // a delete is pending.
                closeProgressDialog();
                if (event.getMessage().equals("connected")) {
                    isConnected = true;

                    // Resumes a delete that was waiting for the connection. The marker is cleared
                    // first so that a later reconnect does not send the command again, and the
                    // command is posted after Constants.CALL_API_DELAY_TIME milliseconds. secretId
                    // must parse as an int, or parseInt throws NumberFormatException.
                    if (callAPI.equals("刪除週期性密碼")) {
                        callAPI = "";

                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_connect), Toast.LENGTH_SHORT).show();
                        showProgressDialog();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Constants.mBleDeviceService.deleteMngPwd(Integer.parseInt(LockSecretEditingDB.secretId));
                            }
                        }, Constants.CALL_API_DELAY_TIME);
                    }
                } else if (event.getMessage().equals("unconnected")) {
                    isConnected = false;

                    // A disconnect while a delete is pending drops the request and tells the user;
                    // nothing is retried.
                    if (callAPI.equals("刪除週期性密碼")) {
                        callAPI = "";

                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_disconnect), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Result of the lock-side delete. Any message containing the error text shows a
            // failure toast and leaves the screen without touching the database; any other message
            // goes on to remove the local row.
            case "com.example.bluetooth.le.ACTION_DELETE_MNGPWD":
                closeProgressDialog();
                if (event.getMessage().contains("錯誤")) {
                    Toast.makeText(getActivity(), getString(R.string.toast_delete_failed), Toast.LENGTH_SHORT).show();
                    Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).popBackStack();
                } else {
                    deletePeriodicPassword();
                }
                break;
        }
    }

    /**
     * Removes the local row on a new thread because SQLite writes must not block the main thread.
     * The success toast and navigation are posted back to the UI thread once the database is
     * closed.
     */
    private void deletePeriodicPassword() {
        new Thread(new Runnable() {
            public void run() {
                LockSQLiteHelper lockSQLiteHelper = new LockSQLiteHelper(getActivity());
                SQLiteDatabase db_Write = lockSQLiteHelper.getWritableDatabase();

                // The timestamp is joined into the WHERE text rather than bound, so every row with
                // that timestamp is removed. The count of deleted rows is not checked, so success
                // is reported even when no row matched.
                db_Write.delete("PeriodicPassword", "timestamp = " + LockSecretEditingDB.timestamp, null);

                db_Write.close();

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.toast_delete_success), Toast.LENGTH_SHORT).show();
                        Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).popBackStack();
                    }
                });
            }
        }).start();
    }

    /**
     * Rename dialog built from the dialog_enter layout. The hint shows the current name, and Enter
     * is enabled only while the trimmed input is non-empty.
     */
    private void showPasswordNameEditDialog() {
        AlertDialog.Builder alertDialog_Builder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") View dialog_View = getLayoutInflater().inflate(R.layout.dialog_enter, null);
        alertDialog_Builder.setView(dialog_View);

        AlertDialog alertDialog = alertDialog_Builder.create();                                                 //設定AlertDialog
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));    //去除AlertDialog圓角
        alertDialog.show();
        // Back and outside taps cannot close the dialog, so only Enter after a successful save, or
        // Cancel, closes it.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        TextView tv_Title_DialogEnter = dialog_View.findViewById(R.id.tv_Title_DialogEnter);                       //標題
        TextView tv_Message_DialogEnter = dialog_View.findViewById(R.id.tv_Message_DialogEnter);                   //訊息
        EditText et_Input_DialogEnter = dialog_View.findViewById(R.id.et_Input_DialogEnter);                       //輸入
        TextView tv_Cancel_DialogEnter = dialog_View.findViewById(R.id.tv_Cancel_DialogEnter);                     //取消
        TextView tv_Enter_DialogEnter = dialog_View.findViewById(R.id.tv_Enter_DialogEnter);                       //確定

        tv_Title_DialogEnter.setText(getString(R.string.dialog_text_view_enter_password_name_title));
        tv_Message_DialogEnter.setText(getString(R.string.dialog_text_view_enter_password_name_message));
        et_Input_DialogEnter.setHint(LockSecretEditingDB.name);
        et_Input_DialogEnter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Input made only of whitespace counts as empty: "  " disables Enter, and " a "
                // enables it.
                if (s.toString().trim().equals("")) {
                    tv_Enter_DialogEnter.setEnabled(false);
                    tv_Enter_DialogEnter.setTextColor(getActivity().getColor(R.color.light_gray));
                } else {
                    tv_Enter_DialogEnter.setEnabled(true);
                    tv_Enter_DialogEnter.setTextColor(getActivity().getColor(R.color.dark_blue));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tv_Enter_DialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again on click because the watcher only runs after the text changes, so
                // Enter's state before any typing comes from the layout.
                if (!et_Input_DialogEnter.getText().toString().trim().equals("")) {

                    new Thread(new Runnable() {
                        public void run() {
                            LockSQLiteHelper lockSQLiteHelper = new LockSQLiteHelper(getActivity());
                            SQLiteDatabase db_Write = lockSQLiteHelper.getWritableDatabase();

                            // Bound parameters keep the typed name out of the SQL text. The
                            // timestamp is bound as a string, and every row with that timestamp
                            // gets the trimmed name.
                            db_Write.execSQL("UPDATE PeriodicPassword SET name=? WHERE timestamp=?",
                                    new Object[]{et_Input_DialogEnter.getText().toString().trim(), String.valueOf(LockSecretEditingDB.timestamp)});

                            db_Write.close();

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // The static name is updated only after the database write, so
                                    // the delete dialog and later screens show the saved name. The
                                    // input still holds the same text because the dialog stays
                                    // open until the dismiss below.
                                    LockSecretEditingDB.name = et_Input_DialogEnter.getText().toString().trim();

                                    Toast.makeText(getActivity(), getString(R.string.toast_replace_success), Toast.LENGTH_SHORT).show();
                                    tv_PasswordName_EditPeriodicPassword.setText(et_Input_DialogEnter.getText().toString().trim());

                                    alertDialog.dismiss();
                                }
                            });
                        }
                    }).start();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.toast_password_name_empty), Toast.LENGTH_SHORT).show();
                }
            }
        });
        tv_Cancel_DialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Delete confirmation whose message is formatted with the current name, so a rename made on
     * this screen shows up here.
     */
    private void showPasswordDeleteDialog() {
        AlertDialog.Builder alertDialog_Builder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") View dialog_View = getLayoutInflater().inflate(R.layout.dialog_delete, null);
        alertDialog_Builder.setView(dialog_View);

        AlertDialog alertDialog = alertDialog_Builder.create();                                                 //設定AlertDialog
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));    //去除AlertDialog圓角
        alertDialog.show();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        TextView tv_Message_DialogDelete = dialog_View.findViewById(R.id.tv_Message_DialogDelete);                 //訊息
        TextView tv_Delete_DialogDelete = dialog_View.findViewById(R.id.tv_Delete_DialogDelete);                   //刪除
        TextView tv_Cancel_DialogDelete = dialog_View.findViewById(R.id.tv_Cancel_DialogDelete);                   //取消

        tv_Message_DialogDelete.setText(String.format(getString(R.string.dialog_text_view_delete_message_password), LockSecretEditingDB.name));
        tv_Delete_DialogDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation is dismissed first so that the progress dialog shown next is
                // the only dialog left on screen.
                alertDialog.dismiss();

                // An expired password is removed only from the local table; any other password
                // must be deleted on the lock first, and the local row goes only after the lock's
                // delete event arrives.
                if (LockSecretEditingDB.isExpired) {
                    deletePeriodicPassword();
                } else {
                    showProgressDialog();
                    // If connected, the command is sent at once. If not, the pending marker is set
                    // and a connection is started, and the connection event handler sends the
                    // command once it reports connected.
                    if (isConnected) {
                        Constants.mBleDeviceService.deleteMngPwd(Integer.parseInt(LockSecretEditingDB.secretId));
                    } else {
                        callAPI = "刪除週期性密碼";
                        Constants.mBleDeviceService.connect(DeviceDb.macAddress, null);
                    }
                }
            }
        });
        tv_Cancel_DialogDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    private void showProgressDialog() {
        // A new layout is built on every call, but it is used only when the dialog is first
        // created; later calls show the existing dialog and discard this layout.
        LinearLayout ll_ProgressBar = new LinearLayout(getActivity());
        ll_ProgressBar.setMinimumHeight(300);
        ll_ProgressBar.setGravity(Gravity.CENTER);
        ll_ProgressBar.setOrientation(LinearLayout.VERTICAL);
        ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
        // MULTIPLY tints the spinner's indeterminate drawable toward the light gray color.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);
        ll_ProgressBar.addView(progressBar);

        if (progressDialog == null) {
            progressDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setView(ll_ProgressBar)
                    .create();                                                                                          //設定AlertDialog
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  //去除AlertDialog圓角
        }
        progressDialog.show();

        if (cdt == null) {
            // 10000 ms in total with a tick every 1000 ms; each tick logs the whole seconds left,
            // about 9 on the first tick. Calling start again restarts the full ten seconds.
            cdt = new CountDownTimer(10000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.w("秒數", String.valueOf(millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    // The timeout only hides the wait. A BLE event that arrives afterwards is
                    // still handled by the event method.
                    closeProgressDialog();
                    cdt.cancel();
                }
            };
        }
        cdt.start();
    }

    /**
     * Safe to call before anything has been shown because both fields are null-checked, and the
     * connection handler calls it on every event.
     */
    private void closeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (cdt != null) {
            cdt.cancel();
        }
    }
}

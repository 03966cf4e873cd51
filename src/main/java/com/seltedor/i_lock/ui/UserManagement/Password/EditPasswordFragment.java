/*
 * Shows one stored lock password chosen on the list screen and held in the static
 * LockSecretEditingDB, and lets the user reveal its six digits, rename it in the local SQLite
 * LockSecret table, or delete it. Deletion goes through Constants.mBleDeviceService. When a
 * connection is known, deleteMngPwd is sent at once; otherwise callAPI records the pending delete
 * and a connect is requested, and the ACTION_CONNECTION event sends the delete after
 * CALL_API_DELAY_TIME. The lock's reply comes back as an ACTION_DELETE_MNGPWD EventBus event, and
 * only a successful reply removes the local row. A progress dialog with a 10-second countdown
 * covers each wait.
 */
package com.seltedor.i_lock.ui.UserManagement.Password;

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

public class EditPasswordFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls SavedData.getInstance with the host activity and discards the returned instance.
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_password, container, false);

        // Each of the six number views holds one digit of the password, from index 0 to index 5.
        tv_Number1_EditPassword = view.findViewById(R.id.tv_Number1_EditPassword);
        tv_Number2_EditPassword = view.findViewById(R.id.tv_Number2_EditPassword);
        tv_Number3_EditPassword = view.findViewById(R.id.tv_Number3_EditPassword);
        tv_Number4_EditPassword = view.findViewById(R.id.tv_Number4_EditPassword);
        tv_Number5_EditPassword = view.findViewById(R.id.tv_Number5_EditPassword);
        tv_Number6_EditPassword = view.findViewById(R.id.tv_Number6_EditPassword);
        iv_Back_EditPassword = view.findViewById(R.id.iv_Back_EditPassword);
        iv_PasswordVisible_EditPassword = view.findViewById(R.id.iv_PasswordVisible_EditPassword);
        tv_PasswordName_EditPassword = view.findViewById(R.id.tv_PasswordName_EditPassword);
        ll_PasswordName_EditPassword = view.findViewById(R.id.ll_PasswordName_EditPassword);
        bt_Delete_EditPassword = view.findViewById(R.id.bt_Delete_EditPassword);
        rv_PasswordCard_EditPassword = view.findViewById(R.id.rv_PasswordCard_EditPassword);

        // The back icon, name row, delete button and password card all go to this fragment's
        // onClick, which tells them apart by view id.
        iv_Back_EditPassword.setOnClickListener(this);
        ll_PasswordName_EditPassword.setOnClickListener(this);
        bt_Delete_EditPassword.setOnClickListener(this);
        rv_PasswordCard_EditPassword.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // LockSecretEditingDB is filled by the list screen just before it navigates here, so the
        // name label reflects the tapped entry.
        tv_PasswordName_EditPassword.setText(LockSecretEditingDB.name);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.iv_Back_EditPassword:
                Navigation.findNavController(getActivity(), R.id.user_management_fragment).popBackStack();
                break;
            case R.id.ll_PasswordName_EditPassword:
                showPasswordNameEditDialog();
                break;
            case R.id.bt_Delete_EditPassword:

                // A secret whose secretId is "0" is refused with a toast. Any other id opens the
                // confirmation dialog.
                if (LockSecretEditingDB.secretId.equals("0"))
                    Toast.makeText(getActivity(), getString(R.string.toast_delete_admin_password), Toast.LENGTH_SHORT).show();
                else
                    showPasswordDeleteDialog();

                break;
            case R.id.rv_PasswordCard_EditPassword:
                // passwordVisible holds the current state and each card tap flips it. Hiding
                // writes "*" into all six boxes.
                if (passwordVisible) {
                    passwordVisible = false;
                    iv_PasswordVisible_EditPassword.setImageResource(R.drawable.usually_icon_eyeclosed);
                    tv_Number1_EditPassword.setText("*");
                    tv_Number2_EditPassword.setText("*");
                    tv_Number3_EditPassword.setText("*");
                    tv_Number4_EditPassword.setText("*");
                    tv_Number5_EditPassword.setText("*");
                    tv_Number6_EditPassword.setText("*");
                } else {
                    // A null password is replaced in the shared static with "000000" before
                    // reading, so the six charAt calls have characters at indices 0 to 5. For
                    // example, "123456" puts 1 through 6 in the boxes.
                    if(LockSecretEditingDB.password == null)
                        LockSecretEditingDB.password = "000000";
                    passwordVisible = true;
                    iv_PasswordVisible_EditPassword.setImageResource(R.drawable.usually_icon_eyeopen);
                    tv_Number1_EditPassword.setText(String.valueOf(LockSecretEditingDB.password.charAt(0)));
                    tv_Number2_EditPassword.setText(String.valueOf(LockSecretEditingDB.password.charAt(1)));
                    tv_Number3_EditPassword.setText(String.valueOf(LockSecretEditingDB.password.charAt(2)));
                    tv_Number4_EditPassword.setText(String.valueOf(LockSecretEditingDB.password.charAt(3)));
                    tv_Number5_EditPassword.setText(String.valueOf(LockSecretEditingDB.password.charAt(4)));
                    tv_Number6_EditPassword.setText(String.valueOf(LockSecretEditingDB.password.charAt(5)));
                }
                break;
        }
    }

    /**
     * 將更改密碼名稱視窗顯示在螢幕上
     */
    private void showPasswordNameEditDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_enter, null);
        builder.setView(view);
        // Listeners are attached to views in the inflated dialog_enter layout after the dialog is
        // shown, and every one closes over this dialog instance.
        final AlertDialog dialog = builder.create();
        // 設定透明背景
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCancelable(false); //不能用【返回鍵】和【非dialog區域】關閉dialog
        dialog.setCanceledOnTouchOutside(false);

        TextView tv_Title_DialogEnter = view.findViewById(R.id.tv_Title_DialogEnter);
        TextView tv_Message_DialogEnter = view.findViewById(R.id.tv_Message_DialogEnter);
        EditText et_Input_DialogEnter = view.findViewById(R.id.et_Input_DialogEnter);
        TextView tv_Cancel_DialogEnter = view.findViewById(R.id.tv_Cancel_DialogEnter);
        TextView tv_Enter_DialogEnter = view.findViewById(R.id.tv_Enter_DialogEnter);

        tv_Title_DialogEnter.setText(getString(R.string.dialog_text_view_enter_password_name_title));
        tv_Message_DialogEnter.setText(getString(R.string.dialog_text_view_enter_password_name_message));
        // The current name appears only as a hint, so the input starts empty.
        et_Input_DialogEnter.setHint(LockSecretEditingDB.name);


        et_Input_DialogEnter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Enter is enabled and turned dark blue only when the trimmed text is non-empty.
                // Whitespace-only input disables it and turns it gray.
                String name = s.toString().trim();

                if (name.equals("")) {
                    tv_Enter_DialogEnter.setEnabled(false);
                    tv_Enter_DialogEnter.setTextColor(getActivity().getColor(R.color.light_gray));
                } else {
                    tv_Enter_DialogEnter.setEnabled(true);
                    tv_Enter_DialogEnter.setTextColor(getActivity().getColor(R.color.dark_blue));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        tv_Enter_DialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The trimmed text is checked again on click. Empty input shows a toast and leaves
                // the dialog open.
                if (!et_Input_DialogEnter.getText().toString().trim().equals("")) {
                    // The database write runs off the main thread, and the label, static name and
                    // dialog are updated afterwards through runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LockSQLiteHelper helper = new LockSQLiteHelper(getActivity());
                            SQLiteDatabase db = helper.getWritableDatabase();

                            // The row is matched by the secret's timestamp, not its secretId. The
                            // new name is passed as a bound argument.
                            db.execSQL("UPDATE LockSecret SET name=? WHERE timestamp=?",
                                    new Object[]{et_Input_DialogEnter.getText().toString().trim(), String.valueOf(LockSecretEditingDB.timestamp)});
                            db.close();

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The static name and the on-screen label get the same trimmed
                                    // text. The dialog is dismissed only after the write has
                                    // finished.
                                    LockSecretEditingDB.name = et_Input_DialogEnter.getText().toString().trim();
                                    Toast.makeText(getActivity(), getString(R.string.toast_replace_success), Toast.LENGTH_SHORT).show();
                                    tv_PasswordName_EditPassword.setText(et_Input_DialogEnter.getText().toString().trim());
                                    dialog.dismiss();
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
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * 顯示刪除密碼警告彈窗
     */
    private void showPasswordDeleteDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_delete, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // 設定透明背景
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCancelable(false); //不能用【返回鍵】和【非dialog區域】關閉dialog
        dialog.setCanceledOnTouchOutside(false);

        TextView tv_Message_DialogDelete = view.findViewById(R.id.tv_Message_DialogDelete);
        TextView tv_Delete_DialogDelete = view.findViewById(R.id.tv_Delete_DialogDelete);
        TextView tv_Cancel_DialogDelete = view.findViewById(R.id.tv_Cancel_DialogDelete);

        // The secret's name fills the placeholder in the delete message resource.
        tv_Message_DialogDelete.setText(String.format(getString(R.string.dialog_text_view_delete_message_password), LockSecretEditingDB.name));

        tv_Delete_DialogDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation closes first, and then the progress dialog covers the wait for
                // the lock's reply.
                dialog.dismiss();

                showProgressDialog();
                // isConnected starts false and is changed only by ACTION_CONNECTION events
                // received while this fragment is registered, so the first delete on a new
                // instance always goes through connect. secretId must parse as a decimal int.
                if (isConnected) {
                    Constants.mBleDeviceService.deleteMngPwd(Integer.parseInt(LockSecretEditingDB.secretId));
                } else {
                    // This marker tells the connection handler that a delete is waiting to be sent
                    // once the link is up.
                    callAPI = "刪除密碼";
                    Constants.mBleDeviceService.connect(DeviceDb.macAddress, null);
                }
            }
        });

        tv_Cancel_DialogDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        // Events are received only between onStart and onStop, so a reply that arrives while the
        // fragment is stopped is not handled here.
        super.onStart();
        // 註冊事件
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // 解除註冊
        EventBus.getDefault().unregister(this);
    }

    // 加上註釋，才能接收事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiverMessageEvent event) {
        switch (event.getAction()) {
            case "com.example.bluetooth.le.ACTION_DELETE_MNGPWD":

                // The progress dialog and its countdown close before either outcome is handled.
                closeProgressDialog();

                // A reply message containing 錯誤 counts as failure. The local row is kept, a toast
                // is shown, and the screen goes back.
                if(event.getMessage().contains("錯誤")){
                    Toast.makeText(getActivity(), getString(R.string.toast_delete_failed), Toast.LENGTH_SHORT).show();
                    Navigation.findNavController(getActivity(), R.id.user_management_fragment).popBackStack();
                }else{

                    // On success the local row is deleted off the main thread, matched by
                    // timestamp. A toast and back navigation follow on the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LockSQLiteHelper helper = new LockSQLiteHelper(getActivity());
                            SQLiteDatabase db = helper.getWritableDatabase();
                            db.delete("LockSecret", "timestamp = " + LockSecretEditingDB.timestamp, null);
                            db.close();

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), getString(R.string.toast_delete_success), Toast.LENGTH_SHORT).show();
                                    Navigation.findNavController(getActivity(), R.id.user_management_fragment).popBackStack();
                                }
                            });
                        }
                    }).start();

                }
                break;
            case "com.example.bluetooth.le.ACTION_CONNECTION":
                // Every connection event closes the progress dialog, whether it reports connected
                // or unconnected.
                closeProgressDialog();
                if (event.getMessage().equals("connected")) {
                    isConnected = true;

                    // The delete is resumed only if one is pending. callAPI is cleared first so
                    // that a later "connected" event does not send it again.
                    if (callAPI.equals("刪除密碼")) {
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_connect), Toast.LENGTH_SHORT).show();

                        showProgressDialog();
                        // The delete is sent CALL_API_DELAY_TIME ms after connecting. The progress
                        // dialog and its countdown are shown again for the lock's reply.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Constants.mBleDeviceService.deleteMngPwd(Integer.parseInt(LockSecretEditingDB.secretId));
                            }
                        }, Constants.CALL_API_DELAY_TIME);
                    }
                } else if (event.getMessage().equals("unconnected")) {
                    isConnected = false;

                    // A disconnect while a delete is pending drops the request and shows a toast.
                    // The progress dialog was already closed above.
                    if (callAPI.equals("刪除密碼")) {
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_disconnect), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * 顯示目前進度的對話視窗
     */
    private void showProgressDialog() {

        // A new layout and spinner are built on every call, but they are used only when
        // progressDialog is still null. After the first call the same dialog is shown again.
        LinearLayout ll = new LinearLayout(getActivity());

        ll.setMinimumHeight(300);
        ll.setGravity(Gravity.CENTER);
        ll.setOrientation(LinearLayout.VERTICAL);

        ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
        // The spinner drawable is tinted light gray with MULTIPLY.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);

        ll.addView(progressBar);

        if (progressDialog == null) {
            // Because the dialog is not cancelable, back cannot close it. Only closeProgressDialog
            // or the countdown ends it.
            progressDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setView(ll)
                    .create();
            // 設定透明背景
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        progressDialog.show();

        if (cdt == null) {
            // The countdown runs 10000 ms with 1000 ms ticks and logs the whole seconds left, for
            // example 9 after the first tick. onFinish closes the dialog if no event has arrived
            // by then.
            cdt = new CountDownTimer(10000, 1000) {
                public void onTick(long millisUntilFinished) {
                    Log.w("秒數", String.valueOf(millisUntilFinished / 1000));
                }

                public void onFinish() {
                    closeProgressDialog();
                    cdt.cancel();
                }
            };
        }

        // The timer is created once and reused, and cdt.start() begins the 10-second countdown for
        // this wait.
        cdt.start();

    }

    /**
     * 關閉目前進度的對話視窗
     */
    private void closeProgressDialog() {
        // Both fields are null-checked because events can call this before any progress dialog or
        // timer exists.
        if (progressDialog != null)
            progressDialog.dismiss();
        if (cdt != null)
            cdt.cancel();
    }

    private TextView tv_Number1_EditPassword, tv_Number2_EditPassword, tv_Number3_EditPassword, tv_Number4_EditPassword, tv_Number5_EditPassword, tv_Number6_EditPassword, tv_PasswordName_EditPassword;
    private ImageView iv_Back_EditPassword, iv_PasswordVisible_EditPassword;
    private LinearLayout ll_PasswordName_EditPassword;
    private Button bt_Delete_EditPassword;
    private RelativeLayout rv_PasswordCard_EditPassword;

    /**
     * callAPI is empty when nothing is pending and holds the delete marker between a connect
     * request and its connection event.
     */
    private String callAPI = "";

    /**
     * passwordVisible false means the next card tap reveals the digits. isConnected mirrors the
     * last connection event seen.
     */
    private boolean isConnected = false, passwordVisible = false;
    /**
     * The dialog and the timer are created lazily on the first showProgressDialog and then reused.
     */
    private AlertDialog progressDialog;
    private CountDownTimer cdt;
}

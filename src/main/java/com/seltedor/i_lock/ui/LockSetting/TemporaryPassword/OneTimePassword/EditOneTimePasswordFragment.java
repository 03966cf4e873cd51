/*
 * Shows one stored one-time password and lets the user reveal its six digits, rename it and delete
 * it. The selected password comes from the static fields of LockSecretEditingDB, which this
 * fragment reads and, on rename, writes back. The start time and the period come from the fragment
 * arguments. Renaming updates the OneTimePassword table on a worker thread. An expired password is
 * deleted only from the local table; otherwise the fragment asks the lock through
 * Constants.mBleDeviceService, connecting first if needed, and removes the local row only after
 * the EventBus reply reports no error, while a progress dialog with a ten-second timer covers each
 * wait.
 */
package com.seltedor.i_lock.ui.LockSetting.TemporaryPassword.OneTimePassword;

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

/**
 * Acts as its own click listener; onClick tells the four clickable views apart by their ids.
 */
public class EditOneTimePasswordFragment extends Fragment implements View.OnClickListener {

    //region 控制項

    //fragment_edit_one_time_password.xml 的元件
    private ImageView iv_Back_EditOneTimePassword;                      //返回給按鈕
    /**
     * Has no click listener of its own; its icon switches between open and closed eye when the
     * card is tapped.
     */
    private ImageView iv_PasswordVisible_EditOneTimePassword;           //密碼顯示按鈕(眼睛按鈕)
    /**
     * Hidden for expired passwords, together with disabling the name area.
     */
    private ImageView iv_PasswordName_EditOneTimePassword;              //名稱編輯按鈕(筆按鈕)
    /**
     * Shown only when LockSecretEditingDB.isExpired is true.
     */
    private TextView tv_Expired_EditOneTimePassword;                    //過期提示
    /**
     * Each of the six digit views shows either an asterisk or one character of
     * LockSecretEditingDB.password, depending on passwordVisible.
     */
    private TextView tv_Number1_EditOneTimePassword;                    //密碼第1位數
    private TextView tv_Number2_EditOneTimePassword;                    //密碼第2位數
    private TextView tv_Number3_EditOneTimePassword;                    //密碼第3位數
    private TextView tv_Number4_EditOneTimePassword;                    //密碼第4位數
    private TextView tv_Number5_EditOneTimePassword;                    //密碼第5位數
    private TextView tv_Number6_EditOneTimePassword;                    //密碼第6位數
    private TextView tv_PasswordName_EditOneTimePassword;               //密碼名稱
    private TextView tv_StartTime_EditOneTimePassword;                     //開始時間
    /**
     * Filled from the fragment argument with this same key name; it keeps the layout's default
     * text when no arguments are passed.
     */
    private TextView tv_ContinuePeriod_EditOneTimePassword;             //有效期限/累積時間
    /**
     * Shows LockSecretEditingDB.times converted to text.
     */
    private TextView tv_TimeOfUse_EditOneTimePassword;                  //可使用次數
    private Button bt_Delete_EditOneTimePassword;                       //刪除密碼按鈕
    private LinearLayout ll_PasswordName_EditOneTimePassword;           //密碼名稱編輯區
    /**
     * Tapping anywhere on the card toggles whether the digits are shown.
     */
    private RelativeLayout rv_PasswordCard_EditOneTimePassword;         //密碼卡

    //自定義的元件
    private AlertDialog progressDialog;                                         //ProgressDialog
    /**
     * Created on the first showProgressDialog call and reused after that; it dismisses
     * progressDialog after ten seconds unless closeProgressDialog cancels it first.
     */
    private CountDownTimer cdt;                                                 //ProgressDialogCDT

    //endregion

    //region 變數

    private String callAPI = "";                                        //呼叫的API
    /**
     * Starts false in each new instance and changes only through ACTION_CONNECTION events received
     * while registered, so the first delete on a fresh screen always goes through connect. The
     * callAPI field above holds a marker for the operation waiting on that connection, and is
     * empty when none is waiting.
     */
    private boolean isConnected = false;                                //是否為連線狀態
    /**
     * False at start, so the digit views show the layout's initial text until the first card tap.
     */
    private boolean passwordVisible = false;                            //判斷密碼是否顯示

    //endregion

    public EditOneTimePasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialises the SavedData singleton with the host activity; nothing else in this class
        // calls SavedData.
        super.onCreate(savedInstanceState);
        //初始化持久化資料存取檔
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_edit_one_time_password, container, false);

        //fragment_edit_one_time_password.xml 的元件
        iv_Back_EditOneTimePassword = root.findViewById(R.id.iv_Back_EditOneTimePassword);
        iv_PasswordVisible_EditOneTimePassword = root.findViewById(R.id.iv_PasswordVisible_EditOneTimePassword);
        iv_PasswordName_EditOneTimePassword = root.findViewById(R.id.iv_PasswordName_EditOneTimePassword);
        tv_Expired_EditOneTimePassword = root.findViewById(R.id.tv_Expired_EditOneTimePassword);
        tv_Number1_EditOneTimePassword = root.findViewById(R.id.tv_Number1_EditOneTimePassword);
        tv_Number2_EditOneTimePassword = root.findViewById(R.id.tv_Number2_EditOneTimePassword);
        tv_Number3_EditOneTimePassword = root.findViewById(R.id.tv_Number3_EditOneTimePassword);
        tv_Number4_EditOneTimePassword = root.findViewById(R.id.tv_Number4_EditOneTimePassword);
        tv_Number5_EditOneTimePassword = root.findViewById(R.id.tv_Number5_EditOneTimePassword);
        tv_Number6_EditOneTimePassword = root.findViewById(R.id.tv_Number6_EditOneTimePassword);
        tv_PasswordName_EditOneTimePassword = root.findViewById(R.id.tv_PasswordName_EditOneTimePassword);
        tv_StartTime_EditOneTimePassword = root.findViewById(R.id.tv_StartTime_EditOneTimePassword);
        tv_ContinuePeriod_EditOneTimePassword = root.findViewById(R.id.tv_ContinuePeriod_EditOneTimePassword);
        tv_TimeOfUse_EditOneTimePassword = root.findViewById(R.id.tv_TimeOfUse_EditOneTimePassword);
        bt_Delete_EditOneTimePassword = root.findViewById(R.id.bt_Delete_EditOneTimePassword);
        ll_PasswordName_EditOneTimePassword = root.findViewById(R.id.ll_PasswordName_EditOneTimePassword);
        rv_PasswordCard_EditOneTimePassword = root.findViewById(R.id.rv_PasswordCard_EditOneTimePassword);

        // The eye and pencil icons get no listener; only these four views route into onClick.
        iv_Back_EditOneTimePassword.setOnClickListener(this);
        ll_PasswordName_EditOneTimePassword.setOnClickListener(this);
        bt_Delete_EditOneTimePassword.setOnClickListener(this);
        rv_PasswordCard_EditOneTimePassword.setOnClickListener(this);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The name and the use count are read from the shared static LockSecretEditingDB rather
        // than from the arguments.
        tv_PasswordName_EditOneTimePassword.setText(LockSecretEditingDB.name);

        // 获取传递的数据
        if (getArguments() != null) {
            // Both argument strings are passed through exactly as received, with no parsing or
            // formatting.
            tv_StartTime_EditOneTimePassword.setText(getArguments()
                    .getString("tv_StartTime_EditOneTimePassword"));
            tv_ContinuePeriod_EditOneTimePassword.setText(getArguments()
                    .getString("tv_ContinuePeriod_EditOneTimePassword"));
        }
        tv_TimeOfUse_EditOneTimePassword.setText(String.valueOf(LockSecretEditingDB.times));

        //密碼是否過期
        if(LockSecretEditingDB.isExpired) {
            // An expired password cannot be renamed: the name area is disabled and the pencil is
            // hidden. Deleting is still allowed, and in that case showPasswordDeleteDialog skips
            // the lock entirely.
            ll_PasswordName_EditOneTimePassword.setEnabled(false);
            iv_PasswordName_EditOneTimePassword.setVisibility(View.GONE);
            tv_Expired_EditOneTimePassword.setVisibility(View.VISIBLE);
        }else {
            ll_PasswordName_EditOneTimePassword.setEnabled(true);
            iv_PasswordName_EditOneTimePassword.setVisibility(View.VISIBLE);
            tv_Expired_EditOneTimePassword.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_Back_EditOneTimePassword:                      //返回給按鈕
                // Pops the back stack of the activity's lock_setting_fragment navigation host, not
                // a controller found from this fragment's own view.
                Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).popBackStack();
                break;
            case R.id.rv_PasswordCard_EditOneTimePassword:              //密碼卡
                if (passwordVisible) {                                          //原本為顯示
                    passwordVisible = false;
                    iv_PasswordVisible_EditOneTimePassword.setImageResource(R.drawable.usually_icon_eyeclosed);
                    // Masking replaces every digit with an asterisk; the eye icon is set to closed
                    // just above.
                    tv_Number1_EditOneTimePassword.setText("*");
                    tv_Number2_EditOneTimePassword.setText("*");
                    tv_Number3_EditOneTimePassword.setText("*");
                    tv_Number4_EditOneTimePassword.setText("*");
                    tv_Number5_EditOneTimePassword.setText("*");
                    tv_Number6_EditOneTimePassword.setText("*");
                } else {                                                        //原本為不顯示
                    // A null password is replaced with six zeros and written back into the shared
                    // field, so later taps also show zeros. The password must hold at least six
                    // characters because charAt(5) is read. Only the first six are shown; for
                    // example "1234567" shows 1, 2, 3, 4, 5 and 6.
                    if(LockSecretEditingDB.password==null)
                        LockSecretEditingDB.password="000000";
                    passwordVisible = true;
                    iv_PasswordVisible_EditOneTimePassword.setImageResource(R.drawable.usually_icon_eyeopen);
                    tv_Number1_EditOneTimePassword.setText(String.valueOf(LockSecretEditingDB.password.charAt(0)));
                    tv_Number2_EditOneTimePassword.setText(String.valueOf(LockSecretEditingDB.password.charAt(1)));
                    tv_Number3_EditOneTimePassword.setText(String.valueOf(LockSecretEditingDB.password.charAt(2)));
                    tv_Number4_EditOneTimePassword.setText(String.valueOf(LockSecretEditingDB.password.charAt(3)));
                    tv_Number5_EditOneTimePassword.setText(String.valueOf(LockSecretEditingDB.password.charAt(4)));
                    tv_Number6_EditOneTimePassword.setText(String.valueOf(LockSecretEditingDB.password.charAt(5)));
                }
                break;
            case R.id.ll_PasswordName_EditOneTimePassword:              //密碼名稱編輯區
                showPasswordNameEditDialog();
                break;
            case R.id.bt_Delete_EditOneTimePassword:                    //刪除按鈕
                showPasswordDeleteDialog();
                break;
        }
    }

    //註冊事件接收
    @Override
    public void onStart() {
        super.onStart();
        // Events reach this fragment only between onStart and onStop; replies posted while it is
        // stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    //事件主執行緒
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiverMessageEvent event) {
        // Actions are matched as exact strings; any other action falls through and is ignored.
        switch (event.getAction()) {
            case "com.example.bluetooth.le.ACTION_DELETE_MNGPWD":       //刪除密碼
                // Any delete reply ends the wait, whatever its outcome.
                closeProgressDialog();
                // Failure is detected by the message containing the text 錯誤. On failure the local
                // row is kept and the screen closes.
                if (event.getMessage().contains("錯誤")) {
                    Toast.makeText(getActivity(), getString(R.string.toast_delete_failed),
                            Toast.LENGTH_SHORT).show();
                    Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).popBackStack();
                } else {
                    // The local row is removed only after the lock's reply shows no error.
                    deleteOneTimePassword();                                //刪除一次性密碼TOTP
                }
                break;
            case "com.example.bluetooth.le.ACTION_CONNECTION":          //連線
                // The dialog is closed on every connection event, even when no delete is waiting.
                closeProgressDialog();
                if (event.getMessage().equals("connected")) {               //連線成功
                    isConnected = true;

                    // Clearing the marker before acting keeps a second connected event from
                    // sending the delete again.
                    if (callAPI.equals("刪除一次性密碼")) {
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_connect),
                                Toast.LENGTH_SHORT).show();
                        // A new wait starts with a fresh ten-second timer that covers both the
                        // delayed send and the reply.
                        showProgressDialog();
                        // The send runs Constants.CALL_API_DELAY_TIME after the connection; the
                        // no-argument Handler binds to the main looper because this subscriber
                        // runs on the main thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // secretId must be a decimal integer string, or parseInt throws
                                // NumberFormatException here.
                                Constants.mBleDeviceService
                                        .deleteMngPwd(Integer.parseInt(LockSecretEditingDB.secretId));
                            }
                        }, Constants.CALL_API_DELAY_TIME);
                    }
                } else if (event.getMessage().equals("unconnected")) {      //中斷連線
                    isConnected = false;

                    // A disconnect while a delete is waiting cancels that delete and tells the
                    // user; with nothing waiting, the disconnect only updates isConnected.
                    if (callAPI.equals("刪除一次性密碼")) {
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_disconnect),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    //刪除資料庫的一次性密碼TOTP
    private void deleteOneTimePassword() {
        // Runs the delete off the main thread, opening and closing a new helper database on each
        // call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //刪除資料
                SQLiteDatabase db = new LockSQLiteHelper(getActivity()).getWritableDatabase();
                // Removes every row whose timestamp equals LockSecretEditingDB.timestamp; if none
                // match, nothing is removed and the success toast still shows.
                db.delete("OneTimePassword",
                        "timestamp = " + LockSecretEditingDB.timestamp, null);
                db.close();

                // The toast and the pop-back run on the main thread once the database has been
                // closed.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.toast_delete_success),
                                Toast.LENGTH_SHORT).show();
                        Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).popBackStack();
                    }
                });
            }
        }).start();
    }

    /**
     * 更改密碼名稱的Dialog
     */
    private void showPasswordNameEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams")
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_enter, null);
        builder.setView(dialogLayout);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // setCancelable is applied after show; with both settings off, only the Cancel and Enter
        // buttons close the dialog.
        dialog.show();
        dialog.setCancelable(false);                //阻止按下返回鍵時Dialog消失
        dialog.setCanceledOnTouchOutside(false);    //阻止點擊非當前範圍時Dialog消失

        //dialog_enter.xml 的元件
        TextView tv_Title_DialogEnter = dialogLayout.findViewById(R.id.tv_Title_DialogEnter);
        TextView tv_Message_DialogEnter = dialogLayout.findViewById(R.id.tv_Message_DialogEnter);
        EditText et_Input_DialogEnter = dialogLayout.findViewById(R.id.et_Input_DialogEnter);
        TextView tv_Cancel_DialogEnter = dialogLayout.findViewById(R.id.tv_Cancel_DialogEnter);
        TextView tv_Enter_DialogEnter = dialogLayout.findViewById(R.id.tv_Enter_DialogEnter);

        tv_Title_DialogEnter
                .setText(getString(R.string.dialog_text_view_enter_password_name_title));
        tv_Message_DialogEnter
                .setText(getString(R.string.dialog_text_view_enter_password_name_message));
        // The current name appears only as a hint, so the input field starts empty.
        et_Input_DialogEnter.setHint(LockSecretEditingDB.name);

        et_Input_DialogEnter.addTextChangedListener(new TextWatcher() { //編輯文字監聽器
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Input that is only whitespace counts as empty, so "   " disables Enter. Before
                // the first edit, Enter keeps its layout state, which is why the click handler
                // checks again.
                if (charSequence.toString().trim().equals("")) {
                    //若為空，禁止使用確認按鈕
                    tv_Enter_DialogEnter.setEnabled(false);
                    tv_Enter_DialogEnter.setTextColor(getActivity().getColor(R.color.light_gray));
                } else {
                    //否則，允許使用確認按鈕
                    tv_Enter_DialogEnter.setEnabled(true);
                    tv_Enter_DialogEnter.setTextColor(getActivity().getColor(R.color.dark_blue));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        //確認按鈕 的監聽事件
        tv_Enter_DialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeats the empty check for when Enter was never disabled, for example when it
                // is tapped before any typing.
                if (!et_Input_DialogEnter.getText().toString().trim().equals("")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //更新資料
                            SQLiteDatabase db =
                                    new LockSQLiteHelper(getActivity()).getWritableDatabase();
                            // Both values are passed as bound arguments, the trimmed name and the
                            // timestamp in string form.
                            db.execSQL("UPDATE OneTimePassword SET name=? WHERE timestamp=?",
                                    new Object[]{et_Input_DialogEnter.getText().toString().trim(),
                                            String.valueOf(LockSecretEditingDB.timestamp)});
                            db.close();

                            // The shared name, the label and the dialog are updated on the main
                            // thread only after the write; the dialog stays open while the write
                            // runs.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Written back so the delete dialog message and the next
                                    // rename hint show the new name.
                                    LockSecretEditingDB.name = et_Input_DialogEnter
                                            .getText().toString().trim();
                                    Toast.makeText(getActivity(),
                                            getString(R.string.toast_replace_success),
                                            Toast.LENGTH_SHORT).show();
                                    tv_PasswordName_EditOneTimePassword.setText(
                                            et_Input_DialogEnter.getText().toString().trim());
                                    dialog.dismiss();
                                }
                            });
                        }
                    }).start();
                } else {
                    // Reached only when the text is empty or whitespace; the dialog stays open.
                    Toast.makeText(getActivity(),
                            getString(R.string.toast_password_name_empty), Toast.LENGTH_SHORT).show();
                }
            }
        });

        //取消按鈕 的監聽事件
        tv_Cancel_DialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without writing anything; the shared name and the label are unchanged.
                dialog.dismiss();
            }
        });
    }

    /**
     * 刪除密碼的Dialog
     */
    private void showPasswordDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams")
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_delete, null);
        builder.setView(dialogLayout);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCancelable(false);                //阻止按下返回鍵時Dialog消失
        dialog.setCanceledOnTouchOutside(false);    //阻止點擊非當前範圍時Dialog消失

        //dialog_delete.xml 的元件
        TextView tv_Message_DialogDelete = dialogLayout.findViewById(R.id.tv_Message_DialogDelete);
        TextView tv_Delete_DialogDelete = dialogLayout.findViewById(R.id.tv_Delete_DialogDelete);
        TextView tv_Cancel_DialogDelete = dialogLayout.findViewById(R.id.tv_Cancel_DialogDelete);

        // The format string takes the current shared name as its argument.
        tv_Message_DialogDelete
                .setText(String.format(getString(R.string.dialog_text_view_delete_message_password),
                        LockSecretEditingDB.name));

        //刪除按鈕 監聽事件
        tv_Delete_DialogDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm dialog closes before any work starts, so deleting again means
                // reopening it.
                dialog.dismiss();

                if(LockSecretEditingDB.isExpired) {                         //若密碼已過期
                    // An expired password is removed from the local table only, without contacting
                    // the lock and without a progress dialog.
                    deleteOneTimePassword();                                //刪除一次性密碼TOTP
                }else {                                                     //否則
                    // The progress dialog covers both the direct send and the connect-then-send
                    // path.
                    showProgressDialog();                                   //顯示ProgressDialog
                    if (isConnected) {                                      //連線
                        // Sent right away when the connected flag is set; the reply arrives later
                        // as ACTION_DELETE_MNGPWD.
                        Constants.mBleDeviceService
                                .deleteMngPwd(Integer.parseInt(LockSecretEditingDB.secretId));
                    } else {                                                //沒連線
                        // Marks the delete as waiting, so the ACTION_CONNECTION handler sends it
                        // once the link is up.
                        callAPI = "刪除一次性密碼";
                        // Connects to the address stored in DeviceDb.macAddress, passing null as
                        // the second argument.
                        Constants.mBleDeviceService.connect(DeviceDb.macAddress, null);
                    }
                }
            }
        });

        //取消按鈕 的監聽事件
        tv_Cancel_DialogDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 等待處理的畫面
     */
    private void showProgressDialog() {
        // A new layout is built on every call but is used only when progressDialog is first
        // created; later calls reshow the existing dialog with that first layout.
        LinearLayout loadingLayout = new LinearLayout(getActivity());
        loadingLayout.setMinimumHeight(300);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        ProgressBar progressBar = new ProgressBar(getActivity(),
                null, android.R.attr.progressBarStyleLarge);
        // Tints the spinner light gray by multiplying its drawable's colour.
        progressBar.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);

        loadingLayout.addView(progressBar);

        // 設定對話框
        if (progressDialog == null) {
            // Not cancelable, so only closeProgressDialog or the timer dismisses it.
            progressDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setView(loadingLayout)
                    .create();
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        //開始計時
        if (cdt == null) {
            // Runs ten seconds in total with a tick every second; each tick only logs the
            // remaining whole seconds, so 7500 ms left logs 7.
            cdt = new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.w("秒數", String.valueOf(millisUntilFinished / 1000));
                }

                //計時結束
                @Override
                public void onFinish() {
                    // On timeout the dialog closes without any message, and any waiting marker in
                    // callAPI is left as it is.
                    closeProgressDialog();
                    cdt.cancel();
                }
            };
        }
        // Calling start on the reused timer restarts the full ten seconds.
        cdt.start();
    }

    /**
     * 關閉等待處理的Dialog
     */
    private void closeProgressDialog() {
        // The null checks let this run before any dialog or timer exists, as happens on a
        // connection event that arrives first.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (cdt != null) {
            cdt.cancel();
        }
    }

}

/**
 * Function:
 *      1. 顯示密碼名稱
 *      2. 顯示密碼
 *      3. 顯示TOTP開始時間
 *      4. 顯示TOTP有效期限/累積時間
 *      5. 顯示密碼可使用次數
 *      6. 編輯密碼名稱
 *      7. 刪除一次性密碼TOTP
 */

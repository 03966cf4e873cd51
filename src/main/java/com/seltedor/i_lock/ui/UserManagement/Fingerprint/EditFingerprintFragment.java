/*
 * Shows one fingerprint credential taken from the static fields of LockSecretEditingDB, and lets
 * the user rename it or delete it. Renaming writes the trimmed new name to the LockSecret table on
 * a worker thread, then updates the static name and the label on the UI thread. Deleting shows a
 * progress spinner and sends deleteFingerPrint to the lock over BLE. If the fragment has not seen
 * a connection yet, it first stores a pending marker in callAPI and connects, and the EventBus
 * handler sends the command once the connected event arrives. When the lock reports success, the
 * row is removed by timestamp and the screen pops; isConnected and callAPI are the state shared
 * between the click handlers and that handler.
 */
package com.seltedor.i_lock.ui.UserManagement.Fingerprint;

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

public class EditFingerprintFragment extends Fragment implements View.OnClickListener{

    private ImageView iv_Back_EditFingerprint;

    private Button bt_Delete_EditFingerprint;

    private TextView tv_FingerprintName_EditFingerprint;
    private LinearLayout ll_FingerprintName_EditFingerprint;

    /**
     * Both are created lazily on the first showProgressDialog and then reused; closeProgressDialog
     * dismisses the dialog and cancels the timer together.
     */
    private AlertDialog progressDialog;
    private CountDownTimer cdt;

    /**
     * Pending-action marker, set only when delete is tapped while not connected; the connection
     * handler checks it and clears it, so one request sends at most one delete.
     */
    private String callAPI = "";
    /**
     * Changed only by connection events received while registered; it starts false, so the first
     * delete on a new instance always goes through connect().
     */
    private boolean isConnected = false;

    public EditFingerprintFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called for its side effect; the returned instance is not kept.
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_fingerprint, container, false);
        //初始換元件
        iv_Back_EditFingerprint = view.findViewById(R.id.iv_Back_EditFingerprint);

        bt_Delete_EditFingerprint = view.findViewById(R.id.bt_Delete_EditFingerprint);

        tv_FingerprintName_EditFingerprint = view.findViewById(R.id.tv_FingerprintName_EditFingerprint);
        ll_FingerprintName_EditFingerprint = view.findViewById(R.id.ll_FingerprintName_EditFingerprint);
        //設置監聽器(以onClick傳遞)
        bt_Delete_EditFingerprint.setOnClickListener(this);

        ll_FingerprintName_EditFingerprint.setOnClickListener(this);

        iv_Back_EditFingerprint.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //set資料到元件
        tv_FingerprintName_EditFingerprint.setText(LockSecretEditingDB.name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //所有View監聽事件放這裡
            case R.id.iv_Back_EditFingerprint:
                Navigation.findNavController(getActivity(), R.id.user_management_fragment).popBackStack();
                break;
            case R.id.ll_FingerprintName_EditFingerprint:
                showFingerprintNameEditDialog();
                break;
            case R.id.bt_Delete_EditFingerprint:
                showFingerprintDeleteDialog();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //註冊EventBus
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        //取消註冊EventBus
        EventBus.getDefault().unregister(this);
    }

    //EventBus若收到訊息會執行這
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiverMessageEvent event){
        switch (event.getAction()) {
            case "com.example.bluetooth.le.ACTION_CONNECTION":
                // Every connection event closes the spinner, connected or not, because the spinner
                // was shown before connect() was called.
                closeProgressDialog();
                if (event.getMessage().equals("connected")) {
                    isConnected = true;
                    // Acts only if a delete is pending; clearing the marker first keeps a second
                    // connected event from sending the delete again.
                    if (callAPI.equals("刪除指紋")) {
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_connect), Toast.LENGTH_SHORT).show();
                        showProgressDialog();
                        // A new spinner with a fresh 10 s timeout covers the wait; the command is
                        // sent CALL_API_DELAY_TIME ms after the connected event.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // secretId is stored as a string; Integer.parseInt throws
                                // NumberFormatException if it is not a decimal integer.
                                Constants.mBleDeviceService.deleteFingerPrint(Integer.parseInt(LockSecretEditingDB.secretId));
                            }
                        }, Constants.CALL_API_DELAY_TIME);
                    }
                } else if (event.getMessage().equals("unconnected")) {
                    isConnected = false;
                    // A disconnect while a delete is pending drops the request with a toast; the
                    // delete is not retried.
                    if (callAPI.equals("刪除指紋")) {
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_disconnect), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case "com.example.bluetooth.le.ACTION_DELETE_FINGERPRINT":
                closeProgressDialog();
                // Any result message containing the error marker text counts as failure; the local
                // row is kept and the screen still pops back.
                if (event.getMessage().contains("錯誤")) {
                    Toast.makeText(getActivity(), getString(R.string.toast_delete_failed), Toast.LENGTH_SHORT).show();
                    Navigation.findNavController(getActivity(), R.id.user_management_fragment).popBackStack();
                } else {
                    // On success, the database write runs off the main thread, and the toast and
                    // back navigation are posted back to the UI thread once the row is gone.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LockSQLiteHelper help = new LockSQLiteHelper(getActivity());
                            SQLiteDatabase db = help.getWritableDatabase();
                            // The row is matched by its timestamp alone.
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
        }
    }

    private void showFingerprintNameEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_enter, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // A transparent window background lets the shape drawn by dialog_enter show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Back and outside taps are ignored, so only the Cancel and Enter labels close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        //元件
        TextView tv_Title_DialogEnter = view.findViewById(R.id.tv_Title_DialogEnter);
        TextView tv_Message_DialogEnter = view.findViewById(R.id.tv_Message_DialogEnter);
        EditText et_Input_DialogEnter = view.findViewById(R.id.et_Input_DialogEnter);
        TextView tv_Cancel_DialogEnter = view.findViewById(R.id.tv_Cancel_DialogEnter);
        TextView tv_Enter_DialogEnter = view.findViewById(R.id.tv_Enter_DialogEnter);
        //設置元件內容
        tv_Title_DialogEnter.setText(getString(R.string.dialog_text_view_enter_fingerprint_name_title));
        tv_Message_DialogEnter.setText(getString(R.string.dialog_text_view_enter_fingerprint_name_message));
        // The current name is only a hint, so the field starts empty and a new name must be typed.
        et_Input_DialogEnter.setHint(LockSecretEditingDB.name);
        //監聽et編輯
        et_Input_DialogEnter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Enter is enabled and dark blue only while the trimmed text is non-empty; for
                // example, "  " keeps it disabled and light gray.
                if (charSequence.toString().trim().equals("")) {
                    //輸入欄為空
                    tv_Enter_DialogEnter.setEnabled(false);
                    tv_Enter_DialogEnter.setTextColor(getActivity().getColor(R.color.light_gray));
                } else {
                    //輸入欄有資料
                    tv_Enter_DialogEnter.setEnabled(true);
                    tv_Enter_DialogEnter.setTextColor(getActivity().getColor(R.color.dark_blue));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        //監聽確認
        tv_Enter_DialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click re-checks the trimmed text, because Enter's state changes only after
                // the first keystroke; an empty value shows the empty-name toast instead.
                if (!et_Input_DialogEnter.getText().toString().trim().equals("")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LockSQLiteHelper help = new LockSQLiteHelper(getActivity());
                            SQLiteDatabase db = help.getWritableDatabase();
                            // Bound arguments carry the name and the timestamp, which is passed as
                            // its string form.
                            db.execSQL("UPDATE LockSecret SET name=? WHERE timestamp=?",
                                    new Object[]{et_Input_DialogEnter.getText().toString().trim(), String.valueOf(LockSecretEditingDB.timestamp)});
                            db.close();
                            //更新UI
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Updating the static name keeps later uses in sync, such as
                                    // the delete dialog message and the hint in the next rename
                                    // dialog.
                                    LockSecretEditingDB.name = et_Input_DialogEnter.getText().toString().trim();
                                    Toast.makeText(getActivity(), getString(R.string.toast_replace_success), Toast.LENGTH_SHORT).show();
                                    //fragment的指紋名字
                                    tv_FingerprintName_EditFingerprint.setText(et_Input_DialogEnter.getText().toString().trim());
                                    //關閉dialog
                                    dialog.dismiss();
                                }
                            });
                        }
                    }).start();
                } else
                    Toast.makeText(getActivity(), getString(R.string.toast_fingerprint_name_empty), Toast.LENGTH_SHORT).show();
            }
        });
        //監聽取消
        tv_Cancel_DialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void showFingerprintDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_delete, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        //元件
        TextView tv_Message_DialogDelete = view.findViewById(R.id.tv_Message_DialogDelete);
        TextView tv_Delete_DialogDelete = view.findViewById(R.id.tv_Delete_DialogDelete);
        TextView tv_Cancel_DialogDelete = view.findViewById(R.id.tv_Cancel_DialogDelete);
        //設定元件內容
        tv_Message_DialogDelete.setText(String.format(getString(R.string.dialog_text_view_delete_message_fingerprint), LockSecretEditingDB.name));
        //監聽刪除點擊
        tv_Delete_DialogDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The spinner stays up until the next connection event, the delete result, or the
                // 10 s timeout.
                showProgressDialog();
                // When connected, the command goes out at once; otherwise the marker is stored and
                // connect() is called with DeviceDb.macAddress, and the delete resumes in
                // onEventMainThread.
                if (isConnected) {
                    Constants.mBleDeviceService.deleteFingerPrint(Integer.parseInt(LockSecretEditingDB.secretId));
                } else {
                    callAPI = "刪除指紋";
                    Constants.mBleDeviceService.connect(DeviceDb.macAddress, null);
                }
            }
        });
        //監聽取消點擊
        tv_Cancel_DialogDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void showProgressDialog() {
        // The layout is rebuilt on every call, but only the first one becomes the dialog's view,
        // because the dialog is created once and reused.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setMinimumHeight(300);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
        // MULTIPLY tints the large indeterminate spinner toward light gray.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);
        linearLayout.addView(progressBar);
        if (progressDialog == null) {
            progressDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setView(linearLayout).create();
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        if (cdt == null) {
            // Timeout of 10 000 ms with 1 000 ms ticks; each tick logs the whole seconds left (9,
            // 8, … 0), and onFinish closes the spinner.
            cdt = new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.w("秒數", String.valueOf(millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    closeProgressDialog();
                    cdt.cancel();
                }
            };
        }
        // start() restarts the countdown from the full 10 s each time the spinner is shown again.
        cdt.start();
    }

    private void closeProgressDialog() {
        // The null checks allow closing before any spinner was shown, e.g. when a connection event
        // arrives first.
        if (progressDialog != null)
            progressDialog.dismiss();
        if (cdt != null)
            cdt.cancel();
    }
}

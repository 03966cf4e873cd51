/*
 * Lets the user rename or delete one IC card, the one held in the static LockSecretEditingDB
 * fields. A rename only rewrites the local LockSecret row and the shared name, and sends nothing
 * to the lock. A delete first asks the lock over Bluetooth through Constants.mBleDeviceService. If
 * no link is up, it records a pending action in callAPI and connects, and the connection event
 * then sends the delete. The local row is removed only after the lock's delete event reports
 * success. One reused progress dialog with a 10 s countdown covers each wait, and every Bluetooth
 * event closes it.
 */
package com.seltedor.i_lock.ui.UserManagement.ICCard;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
 * 編輯門卡頁面
 */
public class EditICCardFragment extends Fragment implements View.OnClickListener {

    /**
     * view
     */
    private Button bt_Delete_EditICCard;
    private ImageView iv_Back_EditICCard;
    private LinearLayout ll_ICCardName_EditICCard;
    private TextView tv_ICCardName_EditICCard;
    /**
     * 自訂值
     */
    private AlertDialog progressDialog;
    /**
     * One timer shared by every wait, created on first use in showProgressDialog and restarted on
     * each later call.
     */
    private CountDownTimer cdt;
    /**
     * Pending-action marker: "刪除門卡" means a delete is waiting for the connection, and the
     * connection handler clears it before acting so a repeated event does not resend.
     */
    private String callAPI = "";
    /**
     * Starts false on each new instance and changes only through connection events received while
     * registered, so an existing link is not known until such an event arrives.
     */
    private boolean isConnected = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_ic_card, container, false);
        bt_Delete_EditICCard = view.findViewById(R.id.bt_Delete_EditICCard);
        iv_Back_EditICCard = view.findViewById(R.id.iv_Back_EditICCard);
        ll_ICCardName_EditICCard = view.findViewById(R.id.ll_ICCardName_EditICCard);
        tv_ICCardName_EditICCard = view.findViewById(R.id.tv_ICCardName_EditICCard);

        bt_Delete_EditICCard.setOnClickListener(this);
        iv_Back_EditICCard.setOnClickListener(this);
        ll_ICCardName_EditICCard.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list screen fills LockSecretEditingDB before navigating here, so the label shows the
        // selected card's stored name.
        tv_ICCardName_EditICCard.setText(LockSecretEditingDB.name);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_Delete_EditICCard) {
            showICCardDeleteDialog();
        }
        else if (id == R.id.iv_Back_EditICCard) {
            Navigation.findNavController(getActivity(), R.id.user_management_fragment).popBackStack();
        }
        else if (id == R.id.ll_ICCardName_EditICCard) {
            showICCardNameEditDialog();
        }
    }

    /**
     * EventBus
     */
    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so events posted while this screen is stopped
        // never reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiverMessageEvent event) {

        switch (event.getAction()) {

            case "com.example.bluetooth.le.ACTION_CONNECTION": {

                // Any connection event ends the current wait; if a delete is pending, a new
                // spinner is shown below for the delete itself.
                closeProgressDialog();

                if (event.getMessage().equals("connected")) {

                    isConnected = true;

                    // Only a connection that a delete was waiting for sends the command; a connect
                    // made for other reasons just updates isConnected.
                    if (callAPI.equals("刪除門卡")) {
                        callAPI = "";

                        Toast.makeText(getActivity(),getString(R.string.toast_bluetooth_connect), Toast.LENGTH_SHORT).show();

                        showProgressDialog();

                        // The delete is not sent straight from the event but after
                        // Constants.CALL_API_DELAY_TIME on the main thread's handler.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // secretId is stored as text and must hold a decimal integer, or
                                // parseInt throws NumberFormatException.
                                Constants.mBleDeviceService.deleteCard(Integer.parseInt(LockSecretEditingDB.secretId));
                            }
                        }, Constants.CALL_API_DELAY_TIME);
                    }
                }
                else if (event.getMessage().equals("unconnected")) {

                    // A lost link drops the pending delete, so the user has to press delete again.
                    isConnected = false;
                    if (callAPI.equals("刪除門卡")) {
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_disconnect), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case "com.example.bluetooth.le.ACTION_DELETE_MNGCARD": {

                closeProgressDialog();

                // Failure is recognised only by "錯誤" in the message, and every other message
                // counts as success; both outcomes leave this screen.
                if (event.getMessage().contains("錯誤")) {
                    Toast.makeText(getActivity(), getString(R.string.toast_delete_failed), Toast.LENGTH_SHORT).show();
                    Navigation.findNavController(getActivity(), R.id.user_management_fragment).popBackStack();
                }
                else {

                    // The database work runs on a worker thread, and the toast and navigation
                    // return to the UI thread through runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            LockSQLiteHelper helper = new LockSQLiteHelper(getActivity());
                            SQLiteDatabase db = helper.getWritableDatabase();
                            // The local row is found by its timestamp and removed only after the
                            // lock confirms, so a failed device delete keeps the record.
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
    }

    /**
     * 對話框：門卡名稱修改對話框
     */
    private void showICCardNameEditDialog() {

        // Builds the rename dialog from dialog_enter; saving updates the database row,
        // LockSecretEditingDB.name and the on-screen label together.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_enter, null);
        builder.setView(view);
        /** 實體化 AlertDialog */
        final AlertDialog dialog = builder.create();
        /** 對話框背景透明 */
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        /** 設置對話框 */
        dialog.show();
        // Back and outside touches are ignored, so only Cancel or a successful save closes the
        // dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        /** get view */
        TextView titleView = view.findViewById(R.id.tv_Title_DialogEnter);
        TextView messageView = view.findViewById(R.id.tv_Message_DialogEnter);
        final EditText et_Input_DialogEnter = view.findViewById(R.id.et_Input_DialogEnter);
        TextView cancelView = view.findViewById(R.id.tv_Cancel_DialogEnter);
        final TextView tv_Enter_DialogEnter = view.findViewById(R.id.tv_Enter_DialogEnter);

        /** 設定 view*/
        titleView.setText(getString(R.string.dialog_text_view_enter_ic_card_name_title));
        messageView.setText(getString(R.string.dialog_text_view_enter_ic_card_name_message));
        // The current name appears as a hint, not as text, so the field starts empty.
        et_Input_DialogEnter.setHint(LockSecretEditingDB.name);

        /** 當EditText有文字時，按鈕才能點擊 */
        et_Input_DialogEnter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming makes whitespace-only input count as empty, e.g. "  " greys out and
                // disables Enter.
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

        /** set click event */
        /** 確認修改門卡名稱 */
        tv_Enter_DialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checked again here because the watcher runs only after the text changes, so
                // Enter's first state comes from the layout.
                if (et_Input_DialogEnter.getText().toString().trim().equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.toast_ic_card_name_empty), Toast.LENGTH_SHORT).show();
                } else {

                    /** 儲存名稱到資料庫 */
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            LockSQLiteHelper helper = new LockSQLiteHelper(getActivity());
                            SQLiteDatabase db = helper.getWritableDatabase();
                            // The name and timestamp are bound as arguments, and the timestamp is
                            // passed as a string for the comparison.
                            db.execSQL("UPDATE LockSecret SET name=? WHERE timestamp=?",
                                    new Object[]{et_Input_DialogEnter.getText().toString().trim(), String.valueOf(LockSecretEditingDB.timestamp)});
                            db.close();

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Updating the shared name keeps the delete dialog's message
                                    // in step with the rename.
                                    LockSecretEditingDB.name = et_Input_DialogEnter.getText().toString().trim();
                                    Toast.makeText(getActivity(), getString(R.string.toast_replace_success), Toast.LENGTH_SHORT).show();
                                    tv_ICCardName_EditICCard.setText(et_Input_DialogEnter.getText().toString().trim());
                                    dialog.dismiss();
                                }
                            });
                        }
                    }).start();
                }
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 對話框：刪除對話框
     */
    private void showICCardDeleteDialog() {

        // Builds the delete confirmation from dialog_delete and starts the Bluetooth delete when
        // it is confirmed.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_delete, null);
        builder.setView(view);
        /** 實體化 AlertDialog */
        final AlertDialog dialog = builder.create();
        /** 對話框背景透明 */
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        /** 設置對話框 */
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        /** get view */
        TextView messageView = view.findViewById(R.id.tv_Message_DialogDelete);
        TextView deleteView = view.findViewById(R.id.tv_Delete_DialogDelete);
        TextView cancelView = view.findViewById(R.id.tv_Cancel_DialogDelete);

        /** 設定 view*/
        messageView.setText(String.format(getString(R.string.dialog_text_view_delete_message_ic_card), LockSecretEditingDB.name));

        /** set click event */
        /** 確認刪除 */
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                /** 跳出 progress dialog */
                showProgressDialog();

                /** 檢查是否已連接藍牙，沒有則連接，並執行API */
                if (isConnected) {
                    // With a live link the command goes out at once, and its result comes back as
                    // ACTION_DELETE_MNGCARD.
                    Constants.mBleDeviceService.deleteCard(Integer.parseInt(LockSecretEditingDB.secretId));
                }
                else {
                    // Without a link, the marker makes the "connected" handler send the delete
                    // once the connection succeeds.
                    callAPI = "刪除門卡";

                    /** 呼叫連接 */
                    Constants.mBleDeviceService.connect(DeviceDb.macAddress, null);
                }


            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 獨立設定 progressDialog 樣式
     */
    private void showProgressDialog() {

        // A new layout is built on every call, but only the first call's layout is used because
        // later calls reuse the dialog created then.
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setMinimumHeight(300);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);

        ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);
        layout.addView(progressBar);

        if (progressDialog == null) {
            progressDialog = new AlertDialog.Builder(getActivity()).setCancelable(false).setView(layout).create();
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        progressDialog.show();

        /** 定時器 10秒 */
        if (cdt == null)
            cdt = new CountDownTimer(10 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Logs the whole seconds left, e.g. 9000 ms remaining logs "9".
                    Log.w("秒數", String.valueOf(millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    // A timeout only hides the spinner and leaves callAPI unchanged, so a later
                    // "connected" event still sends a pending delete.
                    closeProgressDialog();
                    cdt.cancel();
                }
            };

        cdt.start();
    }

    /**
     * The null checks let event handlers call this before any progress dialog or timer exists.
     */
    private void closeProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
        if (cdt != null)
            cdt.cancel();
    }
}

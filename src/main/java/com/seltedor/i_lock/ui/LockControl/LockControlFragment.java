/*
 * Runs the control screen for one lock over Bluetooth. It shows the connection state, unlocks on
 * tap and opens the settings, user and record screens only while connected. connectDevice(true)
 * starts a one-second watchdog and asks BleDeviceService to connect. From there a chain of
 * EventBus events drives the handshake: service discovery, a time-sync challenge, syncTime, lock
 * status, history upload, and finally the log event that marks the connection finished and shows
 * the newest record. Every ReceiverMessageEvent resets the watchdog count, and 15 silent ticks
 * abort with a dialog. State is shared through the static DeviceDb fields and the flags below, and
 * events arrive only between onStart and onStop.
 */
package com.seltedor.i_lock.ui.LockControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.seltedor.i_lock.API.Constants;
import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.eventbus.ReceiverMessageEvent;
import com.seltedor.i_lock.data.eventbus.StringEvent;
import com.seltedor.i_lock.data.object.LockSecret;
import com.seltedor.i_lock.data.object.Record;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.service.BleDeviceService;
import com.seltedor.i_lock.ui.LockSetting.LockSettingActivity;
import com.seltedor.i_lock.ui.Record.RecordActivity;
import com.seltedor.i_lock.ui.UserManagement.UserManagementActivity;
import com.seltedor.i_lock.util.EncryptUtil;
import com.seltedor.i_lock.util.StringTrimmerUtil;
import com.seltedor.i_lock.util.TimeComparator;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LockControlFragment extends Fragment implements View.OnClickListener {

    //==========View==========
    private ImageView iv_Back_LockControl;
    private ImageView iv_Setting_LockControl;

    private ImageView iv_Connected_LockControl;
    private ImageView iv_Unconnected_LockControl;
    private LottieAnimationView giv_Connecting_LockControl;

    private TextView tv_LockNameTitle_LockControl;
    private TextView tv_LockStatusTitle_LockControl;
    private TextView tv_LockStatusMessage_LockControl;
    private TextView tv_UserQuantity_LockControl;
    private TextView tv_Record_LockControl;
    private TextView tv_Battery_LockControl;

    private RelativeLayout rv_Status_LockControl;
    private LinearLayout ll_UserManagement_LockControl;
    private LinearLayout ll_Record_LockControl;

    /**
     * Watchdog subscription, where null means no timer is running; startObservable and
     * endObservable rely on that to keep at most one timer alive.
     */
    private Disposable disposable;
    /**
     * Built on the first failure and reused afterwards, so later failures only call show() again.
     */
    private AlertDialog unableToConnectDialog;

    /**
     * Records decoded by parseRecordList are appended here, then sorted so the first element can
     * be shown.
     */
    private List<Record> recordList = new ArrayList<>();
    /**
     * Starts empty and is replaced whole by loadDataInDatabase's worker thread; parseRecordList
     * passes it to EncryptUtil.logAnalysis for each log entry.
     */
    private List<LockSecret> lockSecretList;
    /**
     * Set from BleDeviceService in onResume and from ACTION_CONNECTION events; it gates the
     * settings, user and record screens and decides whether a status tap unlocks or connects.
     */
    private boolean isConnected = false;
    /**
     * True from an unlock tap until three seconds after the open event, or until disconnection;
     * while true, further status taps are ignored.
     */
    private boolean isOpening = false;
    /**
     * True between onStop and onResume; the discovery and sync-time handlers check it before
     * scheduling the next handshake step.
     */
    private boolean isInBackground = false;
    /**
     * Set only when the log event ends the handshake, and cleared by a new connect or a
     * disconnection, so onResume can tell a finished handshake from an interrupted one.
     */
    private boolean isFinishConnecting = false;
    public static boolean isTakingPicture = false;
    /**
     * Ticks counted by the watchdog since the last connect or the last ReceiverMessageEvent;
     * reaching 15 aborts the attempt.
     */
    private int timeout = 0;

    public LockControlFragment() {
        // Gives parseRecordList a list to pass even if a log event arrives before the database
        // load has finished.
        lockSecretList = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called with the host activity before any view exists; the returned instance is not kept
        // here.
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.fragment_lock_control, container, false);
        iv_Back_LockControl = mView.findViewById(R.id.iv_Back_LockControl);
        iv_Setting_LockControl = mView.findViewById(R.id.iv_Setting_LockControl);

        iv_Connected_LockControl = mView.findViewById(R.id.iv_Connected_LockControl);
        iv_Unconnected_LockControl = mView.findViewById(R.id.iv_Unconnected_LockControl);
        giv_Connecting_LockControl = mView.findViewById(R.id.giv_Connecting_LockControl);

        tv_LockNameTitle_LockControl = mView.findViewById(R.id.tv_LockNameTitle_LockControl);
        tv_LockStatusTitle_LockControl = mView.findViewById(R.id.tv_LockStatusTitle_LockControl);
        tv_LockStatusMessage_LockControl = mView.findViewById(R.id.tv_LockStatusMessage_LockControl);
        tv_UserQuantity_LockControl = mView.findViewById(R.id.tv_UserQuantity_LockControl);
        tv_Record_LockControl = mView.findViewById(R.id.tv_Record_LockControl);
        tv_Battery_LockControl = mView.findViewById(R.id.tv_Battery_LockControl);

        rv_Status_LockControl = mView.findViewById(R.id.rv_Status_LockControl);
        ll_UserManagement_LockControl = mView.findViewById(R.id.ll_UserManagement_LockControl);
        ll_Record_LockControl = mView.findViewById(R.id.ll_Record_LockControl);

        // The status area, setting icon, back icon and both entry rows all share this fragment as
        // listener, and onClick tells them apart by view id.
        ll_Record_LockControl.setOnClickListener(this);
        ll_UserManagement_LockControl.setOnClickListener(this);
        rv_Status_LockControl.setOnClickListener(this);

        iv_Setting_LockControl.setOnClickListener(this);
        iv_Back_LockControl.setOnClickListener(this);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        // Redoes the state each time the screen returns, because EventBus is unregistered while
        // stopped and any connection events sent then were not received.
        super.onResume();
        Log.e("onResume", String.valueOf(isConnected));
        loadDataInDatabase();
        tv_LockNameTitle_LockControl.setText(DeviceDb.name);
        isInBackground = false;
        // Reads the service directly, since the local flag may be stale after the screen was
        // stopped.
        isConnected = BleDeviceService.getConnectionStatus();
        if (isConnected) {
            if (isFinishConnecting) {
                setStatusUI("已連線");
                isOpening = false;
            } else {
                // The handshake stops while the screen is stopped, and so does the watchdog, so
                // an unfinished one starts again.
                connectDevice(true);
            }
        } else {
            setStatusUI("未連線");
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("onStart", String.valueOf(isConnected));
        // Registration here is undone in onStop, so the @Subscribe handlers run only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        isInBackground = true;
        // Stops the watchdog so no timeout dialog fires while the screen is hidden.
        endObservable();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_Back_LockControl:
                getActivity().finish();
                break;
            case R.id.iv_Setting_LockControl:
                if (isConnected) {
                    Intent intent2Setting = new Intent(getActivity(), LockSettingActivity.class);
                    startActivityForResult(intent2Setting, 100);
                } else {
                    // performClick runs the rv_Status_LockControl case below, so a tap here while
                    // disconnected starts connectDevice(true).
                    rv_Status_LockControl.performClick();
                }
                break;
            case R.id.ll_UserManagement_LockControl:
                if (isConnected) {
                    Intent intent2Management = new Intent(getActivity(), UserManagementActivity.class);
                    startActivity(intent2Management);
                } else {
                    rv_Status_LockControl.performClick();
                }
                break;
            case R.id.ll_Record_LockControl:
                if (isConnected) {
                    Intent intent2Record = new Intent(getActivity(), RecordActivity.class);
                    startActivity(intent2Record);
                } else {
                    rv_Status_LockControl.performClick();
                }
                break;
            case R.id.rv_Status_LockControl:
                // Blocks repeated unlock requests until the ACTION_GET_LOCK_OPEN delay clears the
                // flag.
                if (isOpening) {
                    Log.e("錯誤", "正在觸發開鎖指令");
                    return;
                }
                if (isConnected) {
                    isOpening = true;
                    // The handler for ACTION_ASK_CODE sends the open command when the
                    // challenge-code message contains this same text, so the label picks the
                    // follow-up step.
                    Constants.mBleDeviceService.askChallengeCode("發送開鎖指令");
                } else {
                    connectDevice(true);
                }
                break;
        }
    }

    private void loadDataInDatabase() {
        // Captured on the main thread before the worker starts, so the worker does not call
        // getActivity() after the fragment may have detached.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both queries are filtered by the current device's timestamp, so only this lock's
                // users and secrets are loaded; the database is closed before the UI update is
                // posted.
                LockSQLiteHelper mLockSQLiteHelper = new LockSQLiteHelper(activity);
                SQLiteDatabase db = mLockSQLiteHelper.getReadableDatabase();
                final List userList = DBGetAndSet.getUserList(db,
                        "SELECT * FROM User Where targetDeviceTimestamp = '" + DeviceDb.timestamp + "'");
                lockSecretList = DBGetAndSet.getLockSecretList(db,
                        "SELECT * FROM LockSecret Where targetDeviceTimestamp = '" + DeviceDb.timestamp + "'");
                db.close();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // getString needs an attached fragment, so the update is dropped if the
                        // fragment left its activity while the query ran.
                        if (!isAdded()) return;
                        // With three users this shows "3 " followed by the text_view_piece string.
                        tv_UserQuantity_LockControl.setText(String.format("%s %s",
                                userList.size(), getString(R.string.text_view_piece)));
                    }
                });
            }
        }).start();
    }

    /**
     * Maps one of three exact status strings to the whole visible state; any other string leaves
     * the views unchanged.
     */
    private void setStatusUI(String status) {
        switch (status) {
            case "連線中":
                iv_Connected_LockControl.setVisibility(View.GONE);
                iv_Unconnected_LockControl.setVisibility(View.GONE);
                giv_Connecting_LockControl.setVisibility(View.VISIBLE);
                iv_Setting_LockControl.setImageResource(R.drawable.usually_tab_setting_default);
                ll_UserManagement_LockControl.setBackgroundColor(getActivity().getColor(R.color.light_gray));
                ll_Record_LockControl.setBackgroundColor(getActivity().getColor(R.color.light_gray));
                iv_Setting_LockControl.setEnabled(false);
                ll_UserManagement_LockControl.setEnabled(false);
                ll_Record_LockControl.setEnabled(false);
                // The status area is disabled too while connecting, so no tap can start a second
                // connection or an unlock during the handshake.
                rv_Status_LockControl.setEnabled(false);
                tv_LockStatusTitle_LockControl.setText(R.string.text_view_status_connecting);
                tv_LockStatusMessage_LockControl.setText("");
                tv_Battery_LockControl.setText("--");
                tv_Battery_LockControl.setTextColor(getActivity().getColor(R.color.black));
                tv_Record_LockControl.setText(getString(R.string.text_view_no_record));
                break;
            case "已連線":
                iv_Connected_LockControl.setVisibility(View.VISIBLE);
                iv_Unconnected_LockControl.setVisibility(View.GONE);
                giv_Connecting_LockControl.setVisibility(View.GONE);
                iv_Setting_LockControl.setImageResource(R.drawable.usually_tab_setting_actived);
                ll_UserManagement_LockControl.setBackgroundColor(getActivity().getColor(R.color.white));
                ll_Record_LockControl.setBackgroundColor(getActivity().getColor(R.color.white));
                iv_Setting_LockControl.setEnabled(true);
                ll_UserManagement_LockControl.setEnabled(true);
                ll_Record_LockControl.setEnabled(true);
                rv_Status_LockControl.setEnabled(true);
                tv_LockStatusTitle_LockControl.setText(R.string.text_view_status_lock);
                tv_LockStatusMessage_LockControl.setText("");
                // A battery value of 0 is treated as unknown and shown as "--". For example, 15
                // shows "15 %" in orange, while 20 shows "20 %" in black.
                tv_Battery_LockControl.setText((DeviceDb.batteryCapStatus != 0) ? DeviceDb.batteryCapStatus + " %" : "--");
                tv_Battery_LockControl
                        .setTextColor(getActivity().getColor((DeviceDb.batteryCapStatus < 20 && DeviceDb.batteryCapStatus > 0) ? R.color.orange : R.color.black));
                // lastRecord stays null until showRecord first runs, so a loading text is shown
                // until the log event arrives.
                if (DeviceDb.lastRecord == null) {
                    tv_Record_LockControl.setText(getString(R.string.text_view_loading_record));
                } else {
                    showRecord(DeviceDb.lastRecord);
                }
                break;
            case "未連線":
                iv_Connected_LockControl.setVisibility(View.GONE);
                iv_Unconnected_LockControl.setVisibility(View.VISIBLE);
                giv_Connecting_LockControl.setVisibility(View.GONE);
                iv_Setting_LockControl.setImageResource(R.drawable.usually_tab_setting_default);
                ll_UserManagement_LockControl.setBackgroundColor(getActivity().getColor(R.color.light_gray));
                ll_Record_LockControl.setBackgroundColor(getActivity().getColor(R.color.light_gray));
                // Controls stay enabled while disconnected so that onClick can turn any tap into a
                // reconnect attempt.
                iv_Setting_LockControl.setEnabled(true);
                ll_UserManagement_LockControl.setEnabled(true);
                ll_Record_LockControl.setEnabled(true);
                rv_Status_LockControl.setEnabled(true);
                tv_LockStatusTitle_LockControl.setText(R.string.text_view_status_not_found);
                tv_LockStatusMessage_LockControl.setText(R.string.text_view_click_to_refresh);
                tv_Battery_LockControl.setText("--");
                tv_Battery_LockControl.setTextColor(getActivity().getColor(R.color.black));
                tv_Record_LockControl.setText(getString(R.string.text_view_no_record));
                break;
        }
    }

    //==========EventBus==========
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StringEvent event) {
        // Both messages are compared exactly; any other text is ignored.
        if (event.getMessage().equals("門鎖連線")) {
            connectDevice(true);
        }
        if (event.getMessage().equals("門鎖斷線")) {
            connectDevice(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiverMessageEvent event) {
        // Any message from the service counts as progress, so the watchdog restarts its 15-tick
        // count.
        timeout = 0;
        switch (event.getAction()) {
            case "com.example.bluetooth.le.ACTION_SERVICE_DISCOVERED":
                if (!isInBackground) {
                    // Handler() without arguments binds to the current thread's looper, which is
                    // the main thread here because of ThreadMode.MAIN.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Constants.mBleDeviceService.askChallengeCode("發送同步時間戳指令");
                        }
                    }, Constants.CALL_API_DELAY_TIME);
                }
                break;
            case "com.example.bluetooth.le.ACTION_ASK_CODE":
                // Only challenge-code replies are acted on, and the label sent with
                // askChallengeCode decides whether time sync or unlock follows.
                if (event.getMessage().contains("挑戰碼")) {
                    if (event.getMessage().contains("發送同步時間戳指令")) {
                        // syncTime is run off the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Constants.mBleDeviceService.syncTime();
                            }
                        }).start();
                    }
                    if (event.getMessage().contains("發送開鎖指令")) {
                        Constants.mBleDeviceService.sendOpenLockCommand();
                    }
                }
                break;
            case "com.example.bluetooth.le.ACTION_SYNC_TIME":
                if (!isInBackground) {
                    // After sync, the lock-status request is delayed by CALL_API_DELAY_TIME and
                    // then sent from a worker thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Constants.mBleDeviceService.getLockStatusCmd();
                                }
                            }).start();
                        }
                    }, Constants.CALL_API_DELAY_TIME);
                }
                break;
            case "com.example.bluetooth.le.ACTION_GET_LOCK_OPEN":
                if (event.getMessage().equals("鎖已打開")) {
                    // The unlocked image and title stay for 3000 ms before reverting, and
                    // isOpening is cleared only then, which limits unlocks to one per window.
                    iv_Connected_LockControl.setImageResource(R.drawable.lockcontrol_opened);
                    tv_LockStatusTitle_LockControl.setText(getString(R.string.text_view_status_unlock));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isOpening = false;
                            iv_Connected_LockControl.setImageResource(R.drawable.lockcontrol_locked);
                            tv_LockStatusTitle_LockControl.setText(getString(R.string.text_view_status_lock));
                        }
                    }, 3000);
                }

                break;
            case "com.example.bluetooth.le.ACTION_GET_LOCK_STATUS":
                // The status reply stops the watchdog whatever its content, so the upload step
                // that follows runs without a timeout.
                endObservable();
                if (event.getMessage().contains("錯誤")) {
                    // showUnableToConnectDialog disconnects first, then shows the dialog; the
                    // toast adds the raw status message after the failure text.
                    showUnableToConnectDialog();
                    Toast.makeText(getActivity(), getString(R.string.toast_setting_failed) + ":" + event.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Constants.mBleDeviceService.uploadLockHistory();
                                }
                            }).start();
                        }
                    }, Constants.CALL_API_DELAY_TIME);
                }
                break;
            case "com.example.bluetooth.le.ACTION_GET_LOG":
                // The log event is the last handshake step, so the screen switches to connected
                // here rather than on the "connected" event.
                isFinishConnecting = true;
                setStatusUI("已連線");
                // setStatusUI may first show the cached DeviceDb.lastRecord, which is then
                // replaced by whichever parsed record TimeComparator puts first.
                parseRecordList(event.getMessage());
                if (recordList.size() != 0) {
                    recordList.sort(new TimeComparator());
                    showRecord(recordList.get(0));
                } else {
                    tv_Record_LockControl.setText(getString(R.string.text_view_no_record));
                }
                break;
            case "com.example.bluetooth.le.ACTION_CONNECTION":
                // "connected" only sets the flag, and the UI keeps its connecting look until the
                // log event arrives. "unconnected" resets every flag and the watchdog.
                if (event.getMessage().equals("connected")) isConnected = true;
                else if (event.getMessage().equals("unconnected")) {
                    endObservable();
                    isConnected = false;
                    isOpening = false;
                    isFinishConnecting = false;
                    setStatusUI("未連線");
                }
                break;
        }
    }

    private void showRecord(Record mRecord) {
        // Hour, minute and second are padded to two digits, so "7" becomes "07" and "12" stays as
        // it is. Integer.parseInt throws on non-numeric text.
        String name = mRecord.getUser().getName();
        String hour = Integer.parseInt(mRecord.getHour()) > 9 ? mRecord.getHour() : "0" + mRecord.getHour();
        String minute = Integer.parseInt(mRecord.getMinute()) > 9 ? mRecord.getMinute() : "0" + mRecord.getMinute();
        String second = Integer.parseInt(mRecord.getSecond()) > 9 ? mRecord.getSecond() : "0" + mRecord.getSecond();
        String secretType = "";
        // Secret types other than the four listed leave the label empty, giving text like
        // "07:05:30 name ".
        switch (mRecord.getSecretType()) {
            case "密碼開鎖":
                secretType = getString(R.string.database_password_unlock);
                break;
            case "指紋開鎖":
                secretType = getString(R.string.database_fingerprint_unlock);
                break;
            case "藍牙開鎖":
                secretType = getString(R.string.database_bluetooth_unlock);
                break;
            case "門卡開鎖":
                secretType = getString(R.string.database_ic_card_unlock);
                break;
        }
        tv_Record_LockControl.setText(String.format("%s:%s:%s %s %s", hour, minute, second, name,
                secretType));
        // Cached so that a later setStatusUI("已連線") can show this record without waiting for the
        // log.
        DeviceDb.lastRecord = mRecord;
    }

    /**
     * The parameter shadows the field: it only chooses between connect and disconnect, and the
     * field isConnected changes only when an ACTION_CONNECTION event arrives.
     */
    private void connectDevice(boolean isConnected) {
        if (DeviceDb.macAddress != null) {
            if (isConnected) {
                timeout = 0;
                // startObservable does nothing if a timer already runs, so resetting timeout above
                // restarts the count for this attempt.
                startObservable();
                // Cleared so that onResume reruns the handshake if this attempt is interrupted
                // before the log event.
                isFinishConnecting = false;
                setStatusUI("連線中");
                Constants.mBleDeviceService.connect(DeviceDb.macAddress, null);
            } else {
                // Stops the watchdog before disconnecting so it cannot fire a second abort.
                endObservable();
                setStatusUI("未連線");
                Constants.mBleDeviceService.disconnect();
            }
        } else {
            Log.e("錯誤", "macAddress遺失");
            // Without a MAC address there is nothing to connect to, so the host activity is
            // closed.
            getActivity().finish();
        }
    }

    private void startObservable() {
        if (disposable == null) {
            // One tick per second, delivered on the main thread, so timeout and the views are
            // touched only from that thread.
            Observable.interval(1L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Long>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            // onSubscribe runs during subscribe(), so disposable is set before any
                            // tick and the null check above prevents a second timer.
                            disposable = d;
                        }

                        @Override
                        public void onNext(Long aLong) {
                            timeout++;
                            // The check uses ==, so the abort fires only once per count, at
                            // roughly 15 seconds without any service event.
                            if (timeout == 15) {
                                Log.e("錯誤", "逾時找不到裝置");
                                connectDevice(false);
                                showUnableToConnectDialog();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    private void endObservable() {
        if (disposable != null) {
            // Reset to null so that the next startObservable creates a fresh timer.
            disposable.dispose();
            disposable = null;
        }
    }

    private void showUnableToConnectDialog() {
        // Disconnects before showing, so the dialog always appears over the not-connected state.
        connectDevice(false);
        if (unableToConnectDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getLayoutInflater().inflate(R.layout.dialog_unable_to_connect, null);
            builder.setView(view);
            unableToConnectDialog = builder.create();
            // ColorDrawable(0) is fully transparent, so only the inflated layout's own background
            // is visible.
            unableToConnectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            unableToConnectDialog.show();
            // Back and outside taps are disabled, so the dialog closes only through its two
            // buttons.
            unableToConnectDialog.setCancelable(false);
            unableToConnectDialog.setCanceledOnTouchOutside(false);
            TextView tv_SearchAgain = view.findViewById(R.id.tv_SearchAgain_UnableToConnect);
            TextView tv_DeleteLock = view.findViewById(R.id.tv_DeleteLock_UnableToConnect);
            tv_DeleteLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteFromDatabase();
                }
            });
            tv_SearchAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    unableToConnectDialog.dismiss();
                    // Reconnects only if no "connected" event has set the flag since the failure.
                    if (!isConnected) connectDevice(true);
                }
            });
        } else {
            unableToConnectDialog.show();
        }
    }

    /**
     * Deletes, on a worker thread, every row tied to this lock's timestamp across five tables,
     * then on the UI thread clears DeviceDb, confirms with a toast and closes the activity.
     */
    private void deleteFromDatabase() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LockSQLiteHelper mLockSQLiteHelper = new LockSQLiteHelper(getActivity());
                SQLiteDatabase db = mLockSQLiteHelper.getWritableDatabase();
                // The Device table is matched on its own timestamp column, while the four other
                // tables use targetDeviceTimestamp.
                db.delete("Device", "timestamp = " + DeviceDb.timestamp, null);
                db.delete("User", "targetDeviceTimestamp = " + DeviceDb.timestamp, null);
                db.delete("LockSecret", "targetDeviceTimestamp = " + DeviceDb.timestamp, null);
                db.delete("OneTimePassword", "targetDeviceTimestamp = " + DeviceDb.timestamp, null);
                db.delete("PeriodicPassword", "targetDeviceTimestamp = " + DeviceDb.timestamp, null);
                db.close();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // DeviceDb is cleared only after the deletes, because their where-clauses
                        // read DeviceDb.timestamp.
                        DeviceDb.clearDeviceDb();
                        Toast.makeText(getActivity(), getString(R.string.toast_delete_success), Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                });
            }
        }).start();
    }

    private void parseRecordList(String lockerStatus) {
        // The record count is the first two characters after the "540001" marker, read as base 16:
        // "0a" gives 10. Fewer than two characters counts as zero.
        String recordCount = StringTrimmerUtil.after(lockerStatus, "540001");
        int sum = recordCount.length() >= 2 ? Integer.parseInt(recordCount.substring(0, 2), 16) : 0;
        // The count only chooses between the no-record text and parsing; how many entries are
        // decoded depends on the length of the extracted text.
        if (sum <= 0) {
            tv_Record_LockControl.setText(getString(R.string.text_view_no_record));
        } else {
            // The entries are taken from after the "1b00" marker, with two more characters dropped
            // and the text cut at "5a0004".
            String tempString = StringTrimmerUtil.after(lockerStatus, "1b00");
            tempString = tempString.substring(2);
            tempString = StringTrimmerUtil.before(tempString, "5a0004");
            // Each log entry is 36 hex characters long
            for (int i = 0; i < tempString.length() / 36; i++) {
                String recordMessage = tempString.substring(36 * i, 36 * (i + 1));
                // Each entry is decoded against the lock secrets loaded from the database and the
                // current target device, then appended to recordList.
                recordList.add(EncryptUtil.logAnalysis(getActivity(), recordMessage, lockSecretList, DeviceDb.targetDevice));
            }
        }
    }
}

/*
 * Runs the lock control screen. It binds to BleDeviceService, stores the service, scanner and scan
 * settings in shared static fields of Constants, and listens for the service's lock broadcasts.
 * Each broadcast is forwarded over EventBus as a ReceiverMessageEvent carrying the action and its
 * data. The timeout text is instead sent as a StringEvent addressed to this activity, which
 * answers it with a timeout dialog. Binding and the receiver are set up in onCreate and released
 * in onDestroy, while EventBus registration spans only onStart to onStop. If the user declines to
 * enable Bluetooth, a dialog asks again until it is on.
 */
package com.seltedor.i_lock.ui.LockControl;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.seltedor.i_lock.API.Constants;
import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.eventbus.ReceiverMessageEvent;
import com.seltedor.i_lock.data.eventbus.StringEvent;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.service.BleDeviceService;
import com.seltedor.i_lock.util.DialogUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LockControlActivity extends AppCompatActivity {

    /**
     * Last connection state reported by ACTION_CONNECTION; only the receiver writes it.
     */
    private boolean isConnected = false;

    /**
     * Request code that ties the enable-Bluetooth prompt to its result in onActivityResult.
     */
    private static final int REQUEST_BLE = 101;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning screen with result code 100 closes this activity, whatever its request
        // code.
        if (resultCode == 100) {
            finish();
        }
        // Declining the system prompt leads to the dialog, whose button prompts again, so the user
        // loops until Bluetooth is enabled.
        if (requestCode == REQUEST_BLE && resultCode == RESULT_CANCELED) {
            // 提示說不開藍牙會不能動喔
            showNeedBluetoothDialog();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_control);
        // The receiver is registered before binding, so it is already listening when the
        // connection callback starts the lock connection.
        setFilter();
        Log.e("操作", "綁定伺服器");
        final Intent intent = new Intent(this, BleDeviceService.class);
        // The service arrives asynchronously in mServiceConnection; BIND_AUTO_CREATE starts the
        // service if it is not running.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so a timeout StringEvent posted while the activity is
        // stopped reaches no handler here and shows no dialog.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN mode puts the dialog on the UI thread even when the event is posted from another
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StringEvent event) {
        // Filters on target and then message: the "門鎖連線" StringEvent posted from
        // onServiceConnected also targets this activity but matches no branch here, so it is
        // ignored.
        if (event.getTarget().equals("LockControlActivity")) {
            if (event.getMessage().equals("門鎖已讀但未回應")) {
                // 表示連線超時
                DialogUtil.showTimeOutDialog(this);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("解綁", "綁定伺服器");
        // Disconnect runs before unbinding while the reference is still set; the null check covers
        // onServiceDisconnected having cleared it.
        if (Constants.mBleDeviceService != null) Constants.mBleDeviceService.disconnect();
        unbindService(mServiceConnection);
        // Pairs with the single registration in setFilter; the receiver is registered once per
        // onCreate and removed once here.
        unregisterReceiver(receiver);
        DeviceDb.clearDeviceDb();
    }

    private void setFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.EXTRA_DATA");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_CONNECTION");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_SERVICE_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GET_LOCK_STATUS");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GET_LOCK_OPEN");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GET_LOCK_VERSION");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_ADD_MNG_PASSWORD");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DELETE_MNGPWD");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GET_FINGERPRINT_RESULT");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DELETE_FINGERPRINT");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GET_CARD_RESULT");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DELETE_MNGCARD");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_BATCH_DELETE");
        intentFilter.addAction("com.example.bluetooth.le.SET_VOLUME");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GET_LOG");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_ASK_CODE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_SYNC_TIME");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_ADD_ONCE_PWD");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_ADD_PERIOD_PWD");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_UPLOAD_ONE_TIME_PASSWORD_LIST");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_UPLOAD_PERIODIC_PASSWORD_LIST");
        intentFilter.setPriority(Integer.MAX_VALUE);
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out; ContextCompat applies the flag
        // only where the platform supports it.
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.e("伺服器狀態", "onServiceConnected");
            // The LocalBinder cast only works for an in-process binding; the service is kept in
            // Constants so other code can reach it.
            Constants.mBleDeviceService = ((BleDeviceService.LocalBinder) service).getService();
            // If initialization fails the activity is asked to finish.
            if (!Constants.mBleDeviceService.initialize()) {
                Log.e("錯誤", "mBleDeviceService not initialize");
                finish();
            }
            // When Bluetooth is off, the scanner setup is deferred until the user enables it
            // through the prompt or the dialog.
            if (!Constants.mBleDeviceService.isBluetoothEnabled()) {
                Log.e("錯誤", "Bluetooth not Enabled");
                Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBT, REQUEST_BLE);
            } else {
                // 初始化掃描者及掃描設定
                Constants.mScanner = Constants.mBleDeviceService.getBluetoothLeScanner();
                // Low-latency mode scans most aggressively, trading battery for faster discovery
                // of the lock.
                Constants.mSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            }
            // A connection request is posted only when the service reports no connection; this
            // activity's own handler ignores that message.
            if (!BleDeviceService.getConnectionStatus()) {
                EventBus.getDefault().post(new StringEvent("門鎖連線", "LockControlActivity"));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("伺服器狀態", "onServiceDisconnected");
            // Clearing the reference makes onDestroy skip disconnect.
            Constants.mBleDeviceService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read before the action check; callers supply the extra under the same key used as an
            // action name.
            final String extraData = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
            if (intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "com.example.bluetooth.le.ACTION_CONNECTION":
                    Log.e("廣播頻道", "ACTION_CONNECTION: " + extraData);
                    // The "沒有result" value is dropped entirely: no state change and no event. For
                    // example, "connected" sets isConnected true and posts a ReceiverMessageEvent.
                    // The timeout text leaves the state unchanged but posts both a StringEvent and
                    // a ReceiverMessageEvent.
                    if (!extraData.equals("沒有result")) {
                        if (extraData.equals("connected")) {
                            isConnected = true;
                        } else if (extraData.equals("unconnected")) {
                            isConnected = false;
                        } else if (extraData.equals("門鎖已讀但未回應")) {
                            EventBus.getDefault().post(new StringEvent(extraData, "LockControlActivity"));
                        } else {
                            Log.e("錯誤", "message不是unconnected或connected");
                            isConnected = false;
                        }
                        EventBus.getDefault().post(new ReceiverMessageEvent("com.example.bluetooth.le.ACTION_CONNECTION", extraData));
                    }
                    break;
                case "com.example.bluetooth.le.ACTION_GET_LOCK_STATUS":
                case "com.example.bluetooth.le.ACTION_ADD_MNG_PASSWORD":
                case "com.example.bluetooth.le.ACTION_UPLOAD_PERIODIC_PASSWORD_LIST":
                case "com.example.bluetooth.le.ACTION_UPLOAD_ONE_TIME_PASSWORD_LIST":
                case "com.example.bluetooth.le.ACTION_ADD_PERIOD_PWD":
                case "com.example.bluetooth.le.ACTION_ADD_ONCE_PWD":
                case "com.example.bluetooth.le.ACTION_GET_LOCK_VERSION":
                case "com.example.bluetooth.le.ACTION_DELETE_MNGPWD":
                case "com.example.bluetooth.le.ACTION_DELETE_MNGCARD":
                case "com.example.bluetooth.le.ACTION_DELETE_FINGERPRINT":
                case "com.example.bluetooth.le.ACTION_BATCH_DELETE":
                case "com.example.bluetooth.le.SET_VOLUME":
                case "com.example.bluetooth.le.ACTION_ASK_CODE":
                case "com.example.bluetooth.le.ACTION_SYNC_TIME":
                case "com.example.bluetooth.le.ACTION_GET_LOCK_OPEN":
                case "com.example.bluetooth.le.ACTION_GET_LOG":
                    // The log drops the common prefix, so a log result appears as
                    // "ACTION_GET_LOG:<data>".
                    Log.e("廣播頻道", intent.getAction().replace("com.example.bluetooth.le.", "") + ":" + extraData);
                    // For these actions the timeout message goes only to the StringEvent handler,
                    // so ReceiverMessageEvent subscribers never see it (ACTION_ASK_CODE tags it in front).
                    if (extraData.endsWith("門鎖已讀但未回應")) {
                        // The fixed text is posted rather than extraData, so a prefixed value such
                        // as "<tag>門鎖已讀但未回應" still matches the equals check in onEventMainThread.
                        EventBus.getDefault().post(new StringEvent("門鎖已讀但未回應", "LockControlActivity"));
                    } else {
                        EventBus.getDefault().post(new ReceiverMessageEvent(intent.getAction(), extraData));
                    }
                    break;
                // Fingerprint and card results are forwarded as they are, with no timeout check,
                // so subscribers receive whatever text the service sent.
                case "com.example.bluetooth.le.ACTION_GET_FINGERPRINT_RESULT":
                case "com.example.bluetooth.le.ACTION_GET_CARD_RESULT":
                    Log.e("廣播頻道", intent.getAction().replace("com.example.bluetooth.le.", "") + ":" + extraData);
                    EventBus.getDefault().post(new ReceiverMessageEvent(intent.getAction(), extraData));
                    break;
                case "com.example.bluetooth.le.ACTION_SERVICE_DISCOVERED":
                    String status;
                    // A missing extra or the literal "null" becomes "沒有result", so subscribers
                    // always get a non-null string. Unlike ACTION_CONNECTION, that value is still
                    // forwarded here.
                    if (extraData == null || extraData.equals("null")) {
                        status = "沒有result";
                    } else {
                        status = extraData;
                    }
                    Log.e("廣播頻道", intent.getAction().replace("com.example.bluetooth.le.", "") + ":" + status);
                    if (status.equals("門鎖已讀但未回應")) {
                        EventBus.getDefault().post(new StringEvent(status, "LockControlActivity"));
                    } else {
                        EventBus.getDefault().post(new ReceiverMessageEvent(intent.getAction(), status));
                    }
                    break;
            }
        }
    };

    /**
     * The dialog has one button and cannot be cancelled, so the user must press it to continue.
     */
    private void showNeedBluetoothDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_text_view_need_bluetooth_title));
        builder.setMessage(getString(R.string.dialog_text_view_need_bluetooth_message));
        builder.setPositiveButton(getString(R.string.dialog_button_sure), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int whichButton){
                dialog.dismiss();
                // Bluetooth is checked again because the user may have enabled it elsewhere while
                // the dialog was open. If it is on, the scanner is set up as in
                // onServiceConnected.
                if (!Constants.mBleDeviceService.isBluetoothEnabled()) {
                    Log.e("錯誤", "Bluetooth not Enabled");
                    Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBT, REQUEST_BLE);
                } else {
                    // 初始化掃描者及掃描設定
                    Constants.mScanner = Constants.mBleDeviceService.getBluetoothLeScanner();
                    Constants.mSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Cancel behaviour can still be changed after show(), and it takes effect for the dialog
        // already on screen.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }
}

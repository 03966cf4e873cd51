/*
 * Binds BleDeviceService when this screen is created and stores the service, an LE scanner and
 * low-latency scan settings in the shared static fields of Constants. If Bluetooth is off, it asks
 * the user to enable it, and a non-cancelable dialog repeats the request if they refuse. Once
 * Bluetooth is on, the scanner and settings are filled in before the "搜尋裝置" event is posted on
 * EventBus, so its subscriber finds them set. A receiver registered only for this app's broadcasts
 * turns each listed broadcast into a ReceiverMessageEvent. onDestroy undoes both the binding and
 * the registration made in onCreate.
 */
package com.seltedor.i_lock.ui.AddDevice;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import com.seltedor.i_lock.service.BleDeviceService;

import org.greenrobot.eventbus.EventBus;

/**
 * 添加設備.
 */
public class AddDeviceActivity extends AppCompatActivity {
    /**
     * Used by both launches of the enable-Bluetooth request (on service connect and from the
     * dialog), so onActivityResult handles the two the same way.
     */
    private static final int REQUEST_BLE = 101;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CANCELED shows the dialog, whose button can ask again, so refusing leads back
        // into the same request. RESULT_OK only prepares the scanner and settings, and other
        // result codes are ignored.
        if (requestCode == REQUEST_BLE) {
            //使用者拒絕啟用藍牙則顯示提示
            if(resultCode == RESULT_CANCELED){
                // The dialog cannot be cancelled, so the user's only way out of it is the button,
                // which checks Bluetooth again.
                showNeedBluetoothDialog();
            } else if(resultCode == RESULT_OK){
                //註冊bluetooth掃描器
                Constants.mScanner = Constants.mBleDeviceService.getBluetoothLeScanner();
                //低延遲模式
                Constants.mSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        // The receiver is registered before binding, so broadcasts sent once the service connects
        // are already caught.
        setFilter();
        Log.e("操作","綁定伺服器");
        // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected is called
        // later on the main thread, not during this call.
        bindService(new Intent(this, BleDeviceService.class), serviceConnection, BIND_AUTO_CREATE);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("操作","綁定伺服器");
        // Unbind and unregister pair with bindService and setFilter in onCreate.
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered.
        // The link to the lock is dropped while the service is still bound, as LockControlActivity does.
        if (Constants.mBleDeviceService != null) Constants.mBleDeviceService.disconnect();
        unbindService(serviceConnection);
        unregisterReceiver(receiver);
    }

    //*--------------------------------------------------相關監聽------------------------------------------------*/
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.e("伺服器狀態","onServiceConnected");
            // We've bound to LocalService, cast the IBinder and get LocalService instance.
            BleDeviceService.LocalBinder binder = (BleDeviceService.LocalBinder) service;
            // Kept in a static field so code outside this activity reaches the same service. Only
            // onServiceDisconnected sets it back to null.
            Constants.mBleDeviceService = binder.getService();
            // finish() only asks for the activity to close, so execution still continues to the
            // Bluetooth check below.
            if (!Constants.mBleDeviceService.initialize()) {
                Log.e("錯誤","mBleDeviceService not initialize");
                finish();
            }
            if(!Constants.mBleDeviceService.isBluetoothEnabled()){
                Log.e("錯誤","Bluetooth not Enabled");
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer comes back to onActivityResult with REQUEST_BLE.
                startActivityForResult(enableBtIntent, REQUEST_BLE);
            }else{
                //註冊bluetooth掃描器
                Constants.mScanner = Constants.mBleDeviceService.getBluetoothLeScanner();
                //低延遲模式
                Constants.mSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                // The scanner and settings are assigned first because whoever handles this event
                // expects them to be set.
                EventBus.getDefault().post(new ReceiverMessageEvent("搜尋裝置","開始搜尋裝置"));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("伺服器狀態","onServiceDisconnected");
            // This is called when the connection with the service has been unexpectedly disconnected; that is, its process crashed.
            Constants.mBleDeviceService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is read before the action is checked. If the sender gave none it is null,
            // which is logged as "null" and forwarded as the message.
            String extra_data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
            if (intent.getAction() == null) return;
            String action = intent.getAction();
            // Each case forwards its action string unchanged as the event title, with the extra as
            // the message. Any action not listed is dropped silently.
            switch (action) {
                case "com.example.bluetooth.le.ACTION_CHANGE_PIC": {
                    Log.e("廣播頻道", "ACTION_CHANGE_PIC: " + extra_data);
                    EventBus.getDefault().post(new ReceiverMessageEvent("com.example.bluetooth.le.ACTION_CHANGE_PIC",extra_data));
                    break;
                }
                case BluetoothDevice.ACTION_FOUND: {
                    Log.e("廣播頻道", "ACTION_FOUND: " + extra_data);
                    EventBus.getDefault().post(new ReceiverMessageEvent(BluetoothDevice.ACTION_FOUND,extra_data));
                    break;
                }
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {
                    Log.e("廣播頻道", "ACTION_DISCOVERY_FINISHED: " + extra_data);
                    EventBus.getDefault().post(new ReceiverMessageEvent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED,extra_data));
                    break;
                }
                case "com.example.bluetooth.le.ACTION_CHECK_ADMIN_PASSWORD": {
                    Log.e("廣播頻道", "ACTION_CHECK_ADMIN_PASSWORD: " + extra_data);
                    EventBus.getDefault().post(new ReceiverMessageEvent("com.example.bluetooth.le.ACTION_CHECK_ADMIN_PASSWORD",extra_data));
                    break;
                }
                case "com.example.bluetooth.le.ACTION_SERVICE_DISCOVERED": {
                    Log.e("廣播頻道", "ACTION_SERVICE_DISCOVERED: " + extra_data);
                    EventBus.getDefault().post(new ReceiverMessageEvent("com.example.bluetooth.le.ACTION_SERVICE_DISCOVERED",extra_data));
                    break;
                }
                case "com.example.bluetooth.le.ACTION_CONNECTION": {
                    Log.e("廣播頻道", "ACTION_CONNECTION: " + extra_data);
                    EventBus.getDefault().post(new ReceiverMessageEvent("com.example.bluetooth.le.ACTION_CONNECTION",extra_data));
                    break;
                }
                case "com.example.bluetooth.le.ACTION_DATA_MESSAGE": {
                    Log.e("廣播頻道", "ACTION_DATA_MESSAGE: " + extra_data);
                    EventBus.getDefault().post(new ReceiverMessageEvent("com.example.bluetooth.le.ACTION_DATA_MESSAGE",extra_data));
                    break;
                }


            }
        }
    };


    //*-------------------------------------------功能函數----------------------------------------------------------*//

    /**
     * 註冊廣播接收器
     */
    private void setFilter() {
        IntentFilter filter = new IntentFilter();
        //添加廣播接收器
        filter.addAction(BluetoothDevice.ACTION_FOUND);//搜索對象
        filter.addAction("com.example.bluetooth.le.ACTION_CONNECTION");//是否還在連接中
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);//搜尋結束
        filter.addAction("com.example.bluetooth.le.ACTION_SERVICE_DISCOVERED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_MESSAGE");
        filter.addAction("com.example.bluetooth.le.ACTION_CHECK_ADMIN_PASSWORD");
        filter.addAction("com.example.bluetooth.le.ACTION_CHANGE_PIC");
        filter.addAction("com.example.bluetooth.le.EXTRA_DATA");
        // 设置优先级  数值越大，优先级越高
        filter.setPriority(Integer.MAX_VALUE);

        // RECEIVER_NOT_EXPORTED stops other apps from delivering these actions to this receiver.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    //顯示無藍芽的警告框
    private void showNeedBluetoothDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_text_view_need_bluetooth_title));
        builder.setMessage(getString(R.string.dialog_text_view_need_bluetooth_message));
        builder.setPositiveButton(getString(R.string.dialog_button_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //是否開啟藍芽
                if(!Constants.mBleDeviceService.isBluetoothEnabled()){
                    Log.e("錯誤","Bluetooth not Enabled");
                    final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_BLE);
                }else{
                    //註冊bluetooth掃描器
                    Constants.mScanner = Constants.mBleDeviceService.getBluetoothLeScanner();
                    //低延遲模式
                    Constants.mSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    // No onResume follows a tap in this dialog, so the search is started here.
                    EventBus.getDefault().post(new ReceiverMessageEvent("搜尋裝置","開始搜尋裝置"));
                }
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // Set after show() but still applied, so neither Back nor a touch outside the dialog
        // closes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

    }
}

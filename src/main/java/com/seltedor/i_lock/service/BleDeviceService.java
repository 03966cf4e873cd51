/*
 * Runs as a bound Android service that keeps one BLE GATT connection to a lock, writes command
 * frames to it and turns the lock's notification replies into broadcasts limited to this app.
 * Callers get the instance through LocalBinder, call initialize() and then connect(). After that
 * they call a command method; many of these wrap the write in a CommandSender, so that when the
 * link is down a reconnect is started and onServicesDiscovered sends the pending command once
 * notifications are enabled. Each command clears resultList and sets currentStep.
 * onCharacteristicChanged collects reply packets and, 600 ms after the last one, joins them, drops
 * everything up to a marker and decodes the rest through ResultAnalysis. nextCommand then either
 * advances the binding exchange by writing the next frame itself, or rebroadcasts the decoded text
 * under the ACTION_ constant matching currentStep. Between commands, a 15 s timer writes an 8-byte
 * empty frame, and the command methods stop that timer before writing.
 */
package com.seltedor.i_lock.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import cn.hutool.core.convert.Convert;

import com.seltedor.i_lock.API.Command;
import com.seltedor.i_lock.API.Constants;
import com.seltedor.i_lock.API.ResultAnalysis;
import com.seltedor.i_lock.R;
import com.seltedor.i_lock.util.CommandSpiltUtil;
import com.seltedor.i_lock.util.ConvertUtil;
import com.seltedor.i_lock.util.StringTrimmerUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Its state (connection objects, step marker, reply buffer) is shared between callers, the GATT
 * callback thread and the Timer threads that parse replies and send empty frames.
 */
public class BleDeviceService extends Service {

    /**
     * Broadcast action that carries the reply to setLockVolume; nextCommand sends it while
     * currentStep is STEP_SET_VOLUME.
     */
    public static final String ACTION_SET_VOLUME = "com.example.bluetooth.le.SET_VOLUME";
    public static final String STEP_SET_VOLUME = "STEP_SET_VOLUME";


    /**
     * Names the command whose reply is expected next; nextCommand reads it after each parsed
     * reply, and the command methods set it before or while writing.
     */
    private String currentStep;

    /**
     * Values for currentStep. STEP_SEND_AD_PASSWORD_STATUS and the steps through
     * STEP_FINISH_BINDING are chained by nextCommand itself; the rest only pick the broadcast
     * action for the reply. The switch compares string values only, so STEP_LOG's value differing
     * from its name changes nothing.
     */
    public static final String STEP_VERIFY_MNG_PWD = "STEP_VERIFY_MNG_PWD";
    public static final String STEP_START_BINDING = "STEP_START_BINDING";
    public static final String STEP_SEND_UUID_KEY = "STEP_SEND_UUID_KEY";
    public static final String STEP_SLAVE_KEY = "STEP_SLAVE_KEY";
    public static final String STEP_CHECK_ADMIN_PASSWORD = "STEP_CHECK_ADMIN_PASSWORD";
    public static final String STEP_FINISH_BINDING = "STEP_FINISH_BINDING";
    public static final String STEP_ADD_MNG_PASSWORD = "STEP_ADD_MNG_PASSWORD";
    public static final String STEP_ASK_CODE_AND_OPEN_LOCK = "STEP_ASK_CODE_AND_OPEN_LOCK";
    public static final String STEP_ASK_CODE_AND_SYNC_TIME = "STEP_ASK_CODE_AND_SYNC_TIME";
    public static final String STEP_SYNC_TIME = "STEP_SYNC_TIME";
    public static final String STEP_finishOTA = "STEP_finishOTA";
    public static final String STEP_cancelOTA = "STEP_cancelOTA";
    public static final String STEP_GET_LOCK_VERSION = "STEP_GET_LOCK_VERSION";
    public static final String STEP_UPLOAD_PASSWORD_LIST = "STEP_UPLOAD_PASSWORD_LIST";
    public static final String STEP_UPLOAD_ONE_TIME_PASSWORD_LIST = "STEP_UPLOAD_ONE_TIME_PASSWORD_LIST";
    public static final String STEP_UPLOAD_PERIODIC_PASSWORD_LIST = "STEP_UPLOAD_PERIODIC_PASSWORD_LIST";
    public static final String STEP_rawOTA = "STEP_rawOTA";
    public static final String STEP_updateOTA = "STEP_updateOTA";
    public static final String STEP_UNBIND = "STEP_UNBIND";

    public static final String STEP_DELETE_MNGCARD = "STEP_DELETE_MNGCARD";
    public static final String STEP_DELETE_FINGERPRINT = "STEP_DELETE_FINGERPRINT";
    public static final String STEP_DELETE_MNGPWD = "STEP_DELETE_MNGPWD";
    public static final String STEP_ADD_FINGERPRINT = "STEP_ADD_FINGERPRINT";
    public static final String STEP_LOG = "STEP_GET_LOG";
    public static final String STEP_ADD_CARD = "STEP_ADD_CARD";
    public static final String STEP_GET_LOCK_STATUS = "STEP_GET_LOCK_STATUS";
    public static final String STEP_GET_LOCK_OPEN = "STEP_GET_LOCK_OPEN";
    public static final String STEP_ADD_ONCE_PWD = "STEP_ADD_ONCE_PWD";
    public static final String STEP_ADD_PERIOD_PWD = "STEP_ADD_PERIOD_PWD";
    public static final String STEP_BATCH_DELETE = "STEP_BATCH_DELETE";
    public static final String STEP_SEND_AD_PASSWORD_STATUS = "STEP_SEND_AD_PASSWORD_STATUS";


    /**
     * Upper bound in milliseconds that writeCharacteristic waits for the GATT busy flag to clear
     * before it writes anyway.
     */
    private static final long CMD_TIMEOUT = 2000;
    private static final String TAG = BleDeviceService.class.getSimpleName();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattService mService;
    /**
     * Stored by begin2ConnectDevice; the command methods reconnect with
     * connect(mBluetoothDeviceAddress, null), so it must have been set by a first successful
     * connect call.
     */
    private String mBluetoothDeviceAddress;//設備地址
    /**
     * Static copy of isConnected, written at the end of each connection-state callback, so
     * getConnectionStatus can be read without a service instance.
     */
    private static boolean connectionStatus;//连接状态
    /**
     * Written by the connection callback; the command methods read it to decide whether to start a
     * reconnect.
     */
    private boolean isConnected;//连接状态
    /**
     * Handed to every binding client by onBind; getService returns this instance.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * These equal the Android BluetoothProfile state values passed as newState, which lets the
     * switch in onConnectionStateChange use them directly.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;


    /**
     * Broadcast actions. Each intent is limited to this app's package, and those sent by
     * broadcastUpdateMessage carry a string under EXTRA_DATA.
     */
    public static final String ACTION_DATA_MESSAGE = "com.example.bluetooth.le.ACTION_DATA_MESSAGE";
    public static final String ACTION_SERVICE_DISCOVERED = "com.example.bluetooth.le.ACTION_SERVICE_DISCOVERED";
    public static final String ACTION_CONNECTION = "com.example.bluetooth.le.ACTION_CONNECTION";
    public static final String ACTION_CHECK_ADMIN_PASSWORD = "com.example.bluetooth.le.ACTION_CHECK_ADMIN_PASSWORD";
    public static final String ACTION_CHANGE_PIC = "com.example.bluetooth.le.ACTION_CHANGE_PIC";

    public static final String ACTION_ADD_MNG_PASSWORD = "com.example.bluetooth.le.ACTION_ADD_MNG_PASSWORD";

    public static final String ACTION_ASK_CODE = "com.example.bluetooth.le.ACTION_ASK_CODE";
    public static final String ACTION_SYNC_TIME = "com.example.bluetooth.le.ACTION_SYNC_TIME";
    public static final String ACTION_UPLOAD_PASSWORD_LIST = "com.example.bluetooth.le.ACTION_UPLOAD_PASSWORD_LIST";
    public static final String ACTION_UPLOAD_ONE_TIME_PASSWORD_LIST = "com.example.bluetooth.le.ACTION_UPLOAD_ONE_TIME_PASSWORD_LIST";
    public static final String ACTION_UPLOAD_PERIODIC_PASSWORD_LIST = "com.example.bluetooth.le.ACTION_UPLOAD_PERIODIC_PASSWORD_LIST";
    public static final String ACTION_FINISH_OTA = "com.example.bluetooth.le.ACTION_FINISH_OTA";
    public static final String ACTION_CANCEL_OTA = "com.example.bluetooth.le.ACTION_CANCEL_OTA";
    public static final String ACTION_GET_LOCK_VERSION = "com.example.bluetooth.le.ACTION_GET_LOCK_VERSION";
    public static final String ACTION_SEND_RAW_OTA = "com.example.bluetooth.le.ACTION_SEND_RAW_OTA";
    public static final String ACTION_GET_updateOTA = "com.example.bluetooth.le.ACTION_GET_updateOTA";
    public static final String ACTION_UNBIND = "com.example.bluetooth.le.ACTION_UNBIND";
    public static final String ACTION_DELETE_MNGCARD = "com.example.bluetooth.le.ACTION_DELETE_MNGCARD";
    public static final String ACTION_DELETE_FINGERPRINT = "com.example.bluetooth.le.ACTION_DELETE_FINGERPRINT";
    public static final String ACTION_DELETE_MNGPWD = "com.example.bluetooth.le.ACTION_DELETE_MNGPWD";
    public static final String ACTION_GET_FINGERPRINT_RESULT = "com.example.bluetooth.le.ACTION_GET_FINGERPRINT_RESULT";
    public static final String ACTION_GET_LOG = "com.example.bluetooth.le.ACTION_GET_LOG";
    public static final String ACTION_GET_CARD_RESULT = "com.example.bluetooth.le.ACTION_GET_CARD_RESULT";
    public static final String ACTION_GET_LOCK_STATUS = "com.example.bluetooth.le.ACTION_GET_LOCK_STATUS";
    public static final String ACTION_GET_LOCK_OPEN = "com.example.bluetooth.le.ACTION_GET_LOCK_OPEN";
    public static final String ACTION_ADD_PERIOD_PWD = "com.example.bluetooth.le.ACTION_ADD_PERIOD_PWD";
    public static final String ACTION_ADD_ONCE_PWD = "com.example.bluetooth.le.ACTION_ADD_ONCE_PWD";
    public static final String ACTION_BATCH_DELETE = "com.example.bluetooth.le.ACTION_BATCH_DELETE";

    /**
     * 关键Key
     */
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    private final List<BluetoothGattService> bluetoothGattServices;
    /**
     * Hex of every notification since the last parse, in arrival order. It is cleared when a
     * command is sent and once each reply is joined.
     */
    private final List<String> resultList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Timer for the 600 ms parse delay; each notification cancels the previous one and makes a new
     * one, so only the task scheduled by the latest packet runs.
     */
    private Timer timer;
    /**
     * Non-null while the empty-frame timer is active; stopEmptyCommandTimer cancels it and sets it
     * back to null.
     */
    private Timer emptyCommandSender;
    /**
     * Counter written into byte 3 of each empty frame; only its low 8 bits reach the lock, so 256
     * goes out as 0x00.
     */
    private int emptyCommandIndex = 0;
    /**
     * Set from the password-status reply; at STEP_SLAVE_KEY it decides between asking the UI for
     * an admin password (false) and finishing binding at once (true).
     */
    private boolean mngPwd;//check is bonded to mng pwd
    /**
     * Command waiting for a connection. onServicesDiscovered sends it and then clears it. A new
     * request replaces it, so if two requests arrive before discovery, only the later one is sent.
     */
    private CommandSender currentCommandSender;

    /**
     * Android creates services through a public no-argument constructor, so this is the
     * constructor used when the service is bound.
     */
    public BleDeviceService() {
        bluetoothGattServices = null;
    }

    public BleDeviceService(List<BluetoothGattService> bluetoothGattServices) {
        this.bluetoothGattServices = bluetoothGattServices;
    }

    /**
     * Clients in this process cast the result to LocalBinder and call getService to reach the
     * instance directly.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public String getCurrentStep() {
        return currentStep;
    }

    /**
     * writeCharacteristic does not set a step, so a caller that writes through it sets the step
     * here to route the reply.
     */
    public void setCurrentStep(String currentStep) {
        this.currentStep = currentStep;
    }

    /**
     * 初始化蓝牙设备信息
     */
    public boolean initialize() {
        // The BluetoothManager is looked up once and the adapter is re-read on each call. connect
        // does nothing while mBluetoothAdapter is null, so this must return true first.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Gives bound clients the service object itself instead of an IPC proxy, which works because
     * client and service share a process.
     */
    public class LocalBinder extends Binder {
        public BleDeviceService getService() {
            return BleDeviceService.this;
        }
    }


    /**
     * 连接设备
     */
    public void connect(final String address, final BluetoothDevice mBluetoothDevice) {
        // With no adapter (initialize not run, or it failed) or a null address, only a warning is
        // logged and no connection is attempted.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
        } else {
            // A device object from a scan is used as given; otherwise one is built from the
            // address.
            final BluetoothDevice device = mBluetoothDevice == null ? mBluetoothAdapter.getRemoteDevice(address) : mBluetoothDevice;
            if (device == null) {
                mBluetoothAdapter.getRemoteDevice(address);
                Log.w(TAG, "Device not found.  Unable to connect.");
            } else {
                begin2ConnectDevice(address, device);
            }
        }
    }

    /**
     * 连接设备
     */
    private void begin2ConnectDevice(String address, BluetoothDevice device) {
        // The progress text reaches the UI as ACTION_DATA_MESSAGE before the connection attempt
        // starts.
        sendMessage(getString(R.string.text_view_message_binding_start_connect));
        // Any earlier client is disconnected and closed first, so the service holds one GATT
        // connection and the old client reports no more events.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // autoConnect false requests a direct connection, and all events go to mGattCallback. The
        // address is saved so that later command methods can reconnect to the same lock.
        mBluetoothGatt =
                device.connectGatt(this, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        mBluetoothDeviceAddress = address;
    }

    /**
     * 蓝牙连接回调
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // status is only logged; the branch taken depends on newState alone, and intermediate
        // states change nothing but the copy into connectionStatus.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e("gatt callback", String.valueOf(status));
            switch (newState) {
                // Connecting starts service discovery; frames cannot be written until
                // onServicesDiscovered has found mService and enabled notifications.
                case STATE_CONNECTED:
                    isConnected = true;
                    sendMessage(getString(R.string.text_view_status_get_service));
                    gatt.discoverServices();
                    broadcastUpdateMessage(ACTION_CONNECTION, "connected");
                    break;
                // Disconnecting stops the empty-frame timer and closes this client, so a later
                // command must go through connect, which builds a new client.
                case STATE_DISCONNECTED:
                    isConnected = false;
                    stopEmptyCommandTimer();
                    broadcastUpdateMessage(ACTION_CONNECTION, "unconnected");
                    gatt.close();
                    break;
            }
            connectionStatus = isConnected;
        }

        // Runs once discovery ends and sets up the channel the lock replies on before any command
        // is sent.
        @Override

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure the status code is broadcast as message text and the method returns; no
            // pending command is sent and the empty-frame timer is not started.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                printLog(String.valueOf(status));
                Log.e(TAG, "status: " + status);
                return;
            }
            // Notifications need two steps: the local flag set by setCharacteristicNotification,
            // and the client configuration descriptor written to the lock. Replies reach
            // onCharacteristicChanged only after both.
            mService = gatt.getService(Constants.MY_SERVICE_UUID);
            BluetoothGattCharacteristic chara = mService.getCharacteristic(Constants.MY_CHARA_UUID);
            boolean setCharacteristicNotification = gatt.setCharacteristicNotification(chara, true);
            Log.e(TAG, "setCharacteristicNotification: " + setCharacteristicNotification);
            BluetoothGattDescriptor descriptor = chara.getDescriptor(Constants.MY_DESCRIPTION_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean writeDescriptor = gatt.writeDescriptor(descriptor);
            Log.e(TAG, "writeDescriptor: " + writeDescriptor);
            broadcastUpdate(ACTION_SERVICE_DISCOVERED);

            // The 500 ms sleep on the callback thread gives the descriptor write, which completes
            // on its own in onDescriptorWrite, time to finish. Android runs one GATT operation at
            // a time and refuses a write issued while busy. The sender is cleared after sending so
            // a later discovery does not send it again; with no pending command, the empty-frame
            // timer starts instead.
            if (currentCommandSender != null && currentCommandSender.isWaiting()) {
                Log.e("TAG", "sleep here");
                SystemClock.sleep(500);
                currentCommandSender.sendCommand(mService, mBluetoothGatt);
                currentCommandSender = null;
            } else {
                startEmptyCommandTimer();
            }
        }

        // Only logs; nothing waits on this callback.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.e(TAG, "onDescriptorWrite:" + status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e(TAG, "onCharacteristicRead:" + status);
        }

        // Only logs. With WRITE_TYPE_NO_RESPONSE this reports the local write status, not any
        // answer from the lock.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.e(TAG, "write status: " + (status == BluetoothGatt.GATT_SUCCESS));
        }

        // Receives one notification packet. A reply can span several packets, so each packet is
        // buffered here and parsed later by the Timer task.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            super.onCharacteristicChanged(gatt, characteristic);
            byte[] value = characteristic.getValue();
            // Lower-case hex keeps the marker searches below ("9741", "00000000") independent of
            // the converter's letter case.
            String hexresult = Convert.toHex(value).toLowerCase();
            Log.e("TAG", "鎖端回覆: " + hexresult);
            Log.e("TAG", "resultList: " + resultList.toString());

            // resultList is synchronized because this callback appends to it while the Timer
            // thread reads and clears it.
            resultList.add(hexresult);//將所有封包結果儲存在一個list


            // Cancelling the earlier timer restarts the 600 ms window. For example, packets at 0,
            // 100 and 250 ms give one parse at 850 ms over all three, instead of three partial
            // parses.
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            timer = new Timer();
            // 收集分段封包，最後一包收到後600毫秒再一併解析
            timer.schedule(new TimerTask() {
                // Runs on the Timer's own thread. It joins all buffered packets in arrival order
                // into one hex string before decoding.
                @Override
                public void run() {
                    Log.e("TAG", "Analysis resultList: " + resultList.toString());
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < resultList.size(); i++) {
                        stringBuilder.append(resultList.get(i));
                    }
                    String str;
                    // When "9741" appears, everything up to and including the first "00000000" is
                    // cut off; for example, "9741aa00000000c0de" becomes "c0de". When only
                    // "00000000" appears, StringTrimmerUtil.after takes the text after it; with
                    // neither marker, the joined string is decoded whole.
                    if (stringBuilder.toString().contains("9741")) {
                        str = stringBuilder.substring(stringBuilder.indexOf("00000000") + 8);
                    } else if (stringBuilder.toString().contains("00000000")) {
                        str = StringTrimmerUtil.after(stringBuilder.toString(), "00000000");
                    } else {
                        str = stringBuilder.toString();
                    }
                    Log.e("TAG", "str: " + str);
                    // The list is emptied before nextCommand sends the next command, so the reply
                    // to that command starts from an empty list.
                    resultList.clear();
                    String result;
                    // An empty payload maps to a fixed message saying the lock read the command
                    // but did not answer, so nextCommand still runs and listeners still get a
                    // broadcast.
                    if (str.equals("")) {
                        result = "門鎖已讀但未回應";
                    } else {
                        result = ResultAnalysis.response(str);
                    }

                    // nextCommand may write the next binding frame from this Timer thread; an
                    // interruption there is only logged.
                    try {
                        nextCommand(result);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        }
    };

    /**
     * 每載空指令避免連線中斷
     */
    private void startEmptyCommandTimer() {
        // The first empty frame goes out 15 s after the timer starts, then one every 15 s until
        // stopEmptyCommandTimer or a disconnect cancels it.
        emptyCommandSender = new Timer();
        emptyCommandSender.schedule(new TimerTask() {
            @Override
            public void run() {
                sendEmptyCommand();
            }
        }, 15000, 15000);
    }

    private void stopEmptyCommandTimer() {
        // Does nothing when no timer is active. Nulling the field lets the next start build a
        // fresh Timer, because a cancelled java.util.Timer refuses new tasks.
        if (emptyCommandSender != null) {
            emptyCommandSender.cancel();
            emptyCommandSender.purge();
            emptyCommandSender = null;
        }
    }

    /**
     * Written every 15 s after discovery, until a command or a disconnect stops the timer.
     */
    private void sendEmptyCommand() {
        // The frame is fixed at 8 bytes and only byte 3 varies. The cast keeps the counter's low 8
        // bits, so 300 is sent as 0x2C.
        byte[] result = new byte[8];
        result[0] = (byte) 0xAB;
        result[1] = (byte) 0x48;
        result[2] = 0x00;
        result[3] = (byte) emptyCommandIndex;
        result[4] = 0x00;
        result[5] = 0x00;
        result[6] = 0x00;
        result[7] = 0x00;
        // Uses mService from discovery directly and does not wait on the busy flag, unlike
        // writeCharacteristic.
        BluetoothGattCharacteristic chara_write =
                mService.getCharacteristic(Constants.MY_WRITE_UUID);
        chara_write.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        chara_write.setValue(result);
        Log.e("TAG", "send empty command: " + Convert.toHex(result));
        // The counter advances before the write is issued, so a refused write still uses up an
        // index.
        emptyCommandIndex += 1;
        boolean status = mBluetoothGatt.writeCharacteristic(chara_write);
        Log.e("TAG", "onServicesDiscovered write結果： " + status);
    }

    /**
     * Receives the decoded reply text after each parse. In binding steps it writes the next frame
     * and moves currentStep; reply text that matches no branch leaves the step unchanged, so the
     * next reply is checked by the same case. The other steps rebroadcast the text and keep
     * currentStep, so a later reply parsed before a new step is set goes out under the same
     * action.
     */
    public void nextCommand(String result) throws InterruptedException {
        // A null step becomes "count", which matches no case, so the reply is dropped.
        switch (currentStep == null ? "count" : currentStep) {
            // First binding reply. If an admin password is registered, ACTION_CHANGE_PIC is
            // broadcast and the verify frame is written; if none is registered, binding starts
            // directly. Any other text keeps this step.
            case STEP_SEND_AD_PASSWORD_STATUS:
                Log.e("TAG", "STEP_SEND_AD_PASSWORD_STATUS - result: " + result);
                if (result.equals("已註冊管理員密碼")) {
                    mngPwd = true;
                    broadcastUpdate(ACTION_CHANGE_PIC);
                    writeCharacteristic(Command.verifyMngr);
                    currentStep = STEP_VERIFY_MNG_PWD;
                } else if (result.equals("未註冊管理員密碼")) {
                    mngPwd = false;
                    writeCharacteristic(Command.startBinding);
                    currentStep = STEP_START_BINDING;
                }
                break;
            // Only the "correct return" text moves on to start binding; any other reply keeps
            // waiting here.
            case STEP_VERIFY_MNG_PWD:
                if (result.equals("正確返回")) {
                    writeCharacteristic(Command.startBinding);
                    currentStep = STEP_START_BINDING;
                }
                break;

            // Whatever the start-binding reply says, the UUID key is sent next; the text is only
            // logged.
            case STEP_START_BINDING:
                Log.e("TAG", "STEP_START_BINDING - result: " + result);
                sendUUIDKeyCommand();
                currentStep = STEP_SEND_UUID_KEY;
                break;

            // The step is set after the write returns. The parse runs 600 ms after the reply
            // arrives, so the new step is in place before that reply is read.
            case STEP_SEND_UUID_KEY:
                Log.e("TAG", "STEP_SEND_UUID_KEY - result: " + result);
                if (result.equals("正確返回")) {
                    sendMessage(getString(R.string.text_view_message_binding_uuid_key_ok));
                    sendSlaveKeyCommand();
                    currentStep = STEP_SLAVE_KEY;
                }
                break;
            // After the slave key succeeds, mngPwd picks the path. Without a registered admin
            // password, the UI is asked through ACTION_CHECK_ADMIN_PASSWORD and binding pauses.
            // setMngPassword keeps currentStep, so its reply comes back into the case below.
            case STEP_SLAVE_KEY:
                Log.e("TAG", "STEP_SLAVE_KEY - result: " + result);
                if (result.equals("成功")) {
                    if (!mngPwd) {
                        broadcastUpdate(ACTION_CHECK_ADMIN_PASSWORD);
                        currentStep = STEP_CHECK_ADMIN_PASSWORD;
                    } else {
                        broadcastUpdate(ACTION_CHANGE_PIC);
                        sendFinishBindingCommand();
                        currentStep = STEP_FINISH_BINDING;
                    }
                }
                break;

            // Any reply except the general-error text finishes binding. A general error keeps this
            // step, so another password attempt is handled here too.
            case STEP_CHECK_ADMIN_PASSWORD:
                Log.e("TAG", "STEP_CHECK_ADMIN_PASSWORD - result: " + result);
                if (!result.equals("通用錯誤")) {
                    sendFinishBindingCommand();
                    currentStep = STEP_FINISH_BINDING;
                } else {
                    Log.e("TAG", result);
                }
                break;
            // Last binding step. currentStep stays here afterwards, so later replies only reach
            // this success check until a new step is set.
            case STEP_FINISH_BINDING:
                Log.e("TAG", "STEP_FINISH_BINDING - result: " + result);
                if (result.equals("成功")) {
                    sendMessage(getString(R.string.text_view_message_binding_ok));
                }
                break;


            // From here on, each step maps to one broadcast action, and listeners get the decoded
            // text under EXTRA_DATA.
            case STEP_DELETE_MNGCARD:
                broadcastUpdateMessage(ACTION_DELETE_MNGCARD, result);
                break;
            case STEP_DELETE_FINGERPRINT:
                broadcastUpdateMessage(ACTION_DELETE_FINGERPRINT, result);
                break;
            case STEP_DELETE_MNGPWD:
                broadcastUpdateMessage(ACTION_DELETE_MNGPWD, result);
                break;
            case STEP_ADD_FINGERPRINT:
                broadcastUpdateMessage(ACTION_GET_FINGERPRINT_RESULT, result);
                break;
            case STEP_LOG:
                broadcastUpdateMessage(ACTION_GET_LOG, result);
                break;
            case STEP_ADD_CARD:
                broadcastUpdateMessage(ACTION_GET_CARD_RESULT, result);
                break;
            case STEP_GET_LOCK_STATUS:
                broadcastUpdateMessage(ACTION_GET_LOCK_STATUS, result);
                break;
            case STEP_GET_LOCK_OPEN:
                broadcastUpdateMessage(ACTION_GET_LOCK_OPEN, result);
                break;
            case STEP_ADD_PERIOD_PWD:
                broadcastUpdateMessage(ACTION_ADD_PERIOD_PWD, result);
                break;
            case STEP_ADD_ONCE_PWD:
                broadcastUpdateMessage(ACTION_ADD_ONCE_PWD, result);
                break;
            case STEP_ADD_MNG_PASSWORD:
                broadcastUpdateMessage(ACTION_ADD_MNG_PASSWORD, result);
                break;
            case STEP_BATCH_DELETE:
                broadcastUpdateMessage(ACTION_BATCH_DELETE, result);
                break;
            case STEP_UPLOAD_PASSWORD_LIST:
                broadcastUpdateMessage(ACTION_UPLOAD_PASSWORD_LIST, result);
                break;
            case STEP_UPLOAD_ONE_TIME_PASSWORD_LIST:
                broadcastUpdateMessage(ACTION_UPLOAD_ONE_TIME_PASSWORD_LIST, result);
                break;
            case STEP_UPLOAD_PERIODIC_PASSWORD_LIST:
                broadcastUpdateMessage(ACTION_UPLOAD_PERIODIC_PASSWORD_LIST, result);
                break;
            case STEP_GET_LOCK_VERSION:
                broadcastUpdateMessage(ACTION_GET_LOCK_VERSION, result);
                break;
            case STEP_rawOTA:
                broadcastUpdateMessage(ACTION_SEND_RAW_OTA, result);
                break;
            case STEP_finishOTA:
                broadcastUpdateMessage(ACTION_FINISH_OTA, result);
                break;
            case STEP_updateOTA:
                broadcastUpdateMessage(ACTION_GET_updateOTA, result);
                break;
            case STEP_cancelOTA:
                broadcastUpdateMessage(ACTION_CANCEL_OTA, result);
                break;
            case STEP_UNBIND:
                broadcastUpdateMessage(ACTION_UNBIND, result);
                break;
            case STEP_SYNC_TIME:
                broadcastUpdateMessage(ACTION_SYNC_TIME, result);
                break;
            // Both challenge-code steps share ACTION_ASK_CODE; the prefix added to the text tells
            // the listener which request the reply belongs to.
            case STEP_ASK_CODE_AND_SYNC_TIME:
                broadcastUpdateMessage(ACTION_ASK_CODE, "發送同步時間戳指令:" + result);
                break;
            case STEP_ASK_CODE_AND_OPEN_LOCK:
                broadcastUpdateMessage(ACTION_ASK_CODE, "發送開鎖指令:" + result);
                break;
            case STEP_SET_VOLUME:
                broadcastUpdateMessage(ACTION_SET_VOLUME, result);
            default:
                break;
        }

    }


    /**
     * Starts the binding exchange. The lambda sets the step, clears the buffer, stops the
     * empty-frame timer and writes the query frame together, so these happen only when the frame
     * goes out; when disconnected, that is after onServicesDiscovered. The write goes straight to
     * the GATT without the busy wait.
     */
    public void sendAdPasswordStatusCommand() {
        currentCommandSender = new CommandSender(isConnected, (service, gatt) -> {
            currentStep = STEP_SEND_AD_PASSWORD_STATUS;
            resultList.clear();
            BluetoothGattCharacteristic chara_write = service.getCharacteristic(Constants.MY_WRITE_UUID);
            chara_write.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            Log.e("TAG", "set chara_write OK");
            byte[] bytes = Command.passwordStatus;
            chara_write.setValue(bytes);
            Log.e("TAG", "詢問初始密碼cmd: " + ConvertUtil.ByteArrayToHexString(bytes));
            stopEmptyCommandTimer();
            boolean status = gatt.writeCharacteristic(chara_write);
            Log.e("TAG", "onServicesDiscovered write結果： " + status);
        }, mService, mBluetoothGatt);

        // A reconnect is started only when disconnected, and onServicesDiscovered then picks up
        // the pending sender. The mService and mBluetoothGatt given to CommandSender are the
        // values at call time; onServicesDiscovered passes its own current values when it sends.
        if (!isConnected) connect(mBluetoothDeviceAddress, null);
    }

    /**
     * Called by nextCommand during binding. It writes through the current mService and
     * mBluetoothGatt, so services must already be discovered; nextCommand sets currentStep after
     * it returns.
     */
    public void sendSlaveKeyCommand() throws InterruptedException {
        resultList.clear();
        stopEmptyCommandTimer();
        new CommandSpiltUtil(Command.sendSlaveKey(), mService, mBluetoothGatt);
        Log.e("TAG", "發送slave key");

    }

    /**
     * Used at the end of binding from two places: STEP_SLAVE_KEY when an admin password exists,
     * and STEP_CHECK_ADMIN_PASSWORD otherwise. It needs a live connection, like
     * sendSlaveKeyCommand.
     */
    public void sendFinishBindingCommand() throws InterruptedException {
        resultList.clear();
        stopEmptyCommandTimer();
        new CommandSpiltUtil(Command.sendFinishBindingCommand(), mService, mBluetoothGatt);
        Log.e("TAG", "發送結束綁定指令");

    }


    /**
     * Sent for any start-binding reply. The hex of Constants.uuidForTest is logged alongside.
     */
    public void sendUUIDKeyCommand() {
        resultList.clear();
        stopEmptyCommandTimer();
        new CommandSpiltUtil(Command.cmdSendUUID(), mService, mBluetoothGatt);
        Log.e("TAG", "下發uuid, key command sent");
        Log.e("TAG", "BLE_DEVICE_UUID: " + ConvertUtil.ByteArrayToHexString(Constants.uuidForTest));
    }


    /**
     * Answers the ACTION_CHECK_ADMIN_PASSWORD request. It keeps currentStep, so the reply is
     * judged by the STEP_CHECK_ADMIN_PASSWORD case, and it needs an existing connection because it
     * bypasses CommandSender.
     */
    public void setMngPassword(byte[] password) throws InterruptedException {
        resultList.clear();
        stopEmptyCommandTimer();
        new CommandSpiltUtil(Command.setMngPwd(password), mService, mBluetoothGatt);
        Log.e("TAG", "設定管理員密碼");

    }

    public void sendOncePwdCommand(byte[] password, byte[] startTime, byte[] endTime, byte pinCode) {
        // Like the other CommandSender-based methods, setting the step, clearing the buffer and
        // stopping the timer all happen inside the lambda, right before the write. The reply is
        // broadcast as ACTION_ADD_ONCE_PWD.
        currentCommandSender = new CommandSender(isConnected, (service, gatt) -> {
            currentStep = STEP_ADD_ONCE_PWD;
            resultList.clear();
            stopEmptyCommandTimer();
            new CommandSpiltUtil(Command.sendOncePwdCommand(password, startTime, endTime, pinCode), service, gatt);
            Log.e("TAG", "發送一次性密碼");
        }, mService, mBluetoothGatt);

        if (!isConnected) connect(mBluetoothDeviceAddress, null);
    }


    public void sendPeriodicPwdCmd(byte[] password, byte[] startTime, byte[] endTime, byte[] cycle) {
        // The reply is broadcast as ACTION_ADD_PERIOD_PWD; the four byte arrays are passed to
        // Command.sendPeriodicPwdCmd as given.
        currentCommandSender = new CommandSender(isConnected, (service, gatt) -> {
            currentStep = STEP_ADD_PERIOD_PWD;
            resultList.clear();
            stopEmptyCommandTimer();
            new CommandSpiltUtil(Command.sendPeriodicPwdCmd(password, startTime, endTime, cycle), service, gatt);
            Log.e("TAG", "發送週期性密碼");
        }, mService, mBluetoothGatt);

        if (!isConnected) connect(mBluetoothDeviceAddress, null);
    }

    public void addCard() {
        // The reply is broadcast as ACTION_GET_CARD_RESULT, and so is every later reply until the
        // step changes.
        currentCommandSender = new CommandSender(isConnected, (service, gatt) -> {
            currentStep = STEP_ADD_CARD;
            resultList.clear();
            stopEmptyCommandTimer();
            new CommandSpiltUtil(Command.addCard(), service, gatt);
            Log.e("TAG", "add card command sent");
        }, mService, mBluetoothGatt);

        if (!isConnected) connect(mBluetoothDeviceAddress, null);
    }


    /**
     * 批次删除卡
     *
     * @param index_digits 共几组16进位的值
     * @param cardIndexes  欲删除的卡index
     */
    public void batchDelete(int index_digits, List<Short> cardIndexes) {
        // The reply is broadcast as ACTION_BATCH_DELETE; both arguments are passed on unchanged to
        // Command.batchDelete.
        currentCommandSender = new CommandSender(isConnected, (service, gatt) -> {
            currentStep = STEP_BATCH_DELETE;
            resultList.clear();
            stopEmptyCommandTimer();
            new CommandSpiltUtil(Command.batchDelete(index_digits, cardIndexes), service, gatt);
        }, mService, mBluetoothGatt);

        if (!isConnected) connect(mBluetoothDeviceAddress, null);
    }


    /**
     * 删除卡
     *
     * @param cardIndex 需删除的卡index
     */
    public void deleteCard(int cardIndex) {
        // The reply is broadcast as ACTION_DELETE_MNGCARD.
        currentCommandSender = new CommandSender(isConnected, (service, gatt) -> {
            currentStep = STEP_DELETE_MNGCARD;
            resultList.clear();
            stopEmptyCommandTimer();
            new CommandSpiltUtil(Command.deleteCard(cardIndex), service, gatt);
        }, mService, mBluetoothGatt);

        if (!isConnected) connect(mBluetoothDeviceAddress, null);
    }


    /**
     * 添加管理員密碼
     */
    public void addMngPassword(String passwordString) {
        // The empty-frame timer is stopped both now and again when the command is sent, so no
        // empty frames go out while a reconnect is pending. getBytes uses the platform default
        // charset, which is UTF-8 on Android.
        stopEmptyCommandTimer();
        currentCommandSender = new CommandSender(isConnected, (service, gatt) -> {
            currentStep = STEP_ADD_MNG_PASSWORD;
            resultList.clear();
            stopEmptyCommandTimer();
            new CommandSpiltUtil(Command.addMngPwd(passwordString.getBytes()), service, gatt);
        }, mService, mBluetoothGatt);

        if (!isConnected) connect(mBluetoothDeviceAddress, null);
    }

    public void deleteMngPwd(int pwdIndex) {
        // The reply is broadcast as ACTION_DELETE_MNGPWD.
        currentCommandSender = new CommandSender(isConnected, (service, gatt) -> {
            currentStep = STEP_DELETE_MNGPWD;
            resultList.clear();
            stopEmptyCommandTimer();
            new CommandSpiltUtil(Command.deleteMngPwd(pwdIndex), service, gatt);
            Log.e("TAG", "刪除密碼");
        }, mService, mBluetoothGatt);

        if (!isConnected) connect(mBluetoothDeviceAddress, null);
    }


    public void addFingerPrint() {
        // The reply is broadcast as ACTION_GET_FINGERPRINT_RESULT; the same step also routes any
        // later replies about the enrollment.
        currentCommandSender = new CommandSender(isConnected, (service, gatt) -> {
            currentStep = STEP_ADD_FINGERPRINT;
            resultList.clear();
            stopEmptyCommandTimer();
            new CommandSpiltUtil(Command.addFingerPrint(), service, gatt);
            Log.e("TAG", "add finger print command sent");
        }, mService, mBluetoothGatt);

        if (!isConnected) connect(mBluetoothDeviceAddress, null);
    }


    public void cancelAddFingerPrint() throws InterruptedException {
        // No step is set here. If currentStep is still STEP_ADD_FINGERPRINT, the cancel reply is
        // broadcast as ACTION_GET_FINGERPRINT_RESULT.
        resultList.clear();
        stopEmptyCommandTimer();
        new CommandSpiltUtil(Command.cancelAddFingerPrint(), mService, mBluetoothGatt);
        Log.e("TAG", "cancel finger print adding command sent");

    }


    public void deleteFingerPrint(int fingerPrintIndex) {
        // The reply is broadcast as ACTION_DELETE_FINGERPRINT.
        currentCommandSender = new CommandSender(isConnected, (service, gatt) -> {
            currentStep = STEP_DELETE_FINGERPRINT;
            resultList.clear();
            stopEmptyCommandTimer();
            new CommandSpiltUtil(Command.deleteFingerPrint(fingerPrintIndex), service, gatt);
            Log.e("TAG", "delete finger print command sent");
        }, mService, mBluetoothGatt);

        if (!isConnected) connect(mBluetoothDeviceAddress, null);
    }

    /**
     * @param callMessage 同步指令
     */
    public void askChallengeCode(String callMessage) {

        // Only the two exact texts set a step; any other text keeps the previous step, which then
        // routes the reply. It writes through mService directly, so services must already be
        // discovered.
        if (callMessage.equals("發送同步時間戳指令"))
            currentStep = STEP_ASK_CODE_AND_SYNC_TIME;
        if (callMessage.equals("發送開鎖指令"))
            currentStep = STEP_ASK_CODE_AND_OPEN_LOCK;
        resultList.clear();
        stopEmptyCommandTimer();
        BluetoothGattCharacteristic chara_write =
                mService.getCharacteristic(Constants.MY_WRITE_UUID);
        chara_write.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        byte[] bytes = Command.askChallengeCode;
        chara_write.setValue(bytes);
        Log.e("TAG", "請求挑戰碼cmd: " + ConvertUtil.ByteArrayToHexString(bytes));
        boolean status = mBluetoothGatt.writeCharacteristic(chara_write);
        Log.e("TAG", "onServicesDiscovered write結果： " + status);

    }

    public void sendOpenLockCommand() {
        // The step is set before the write, so the reply goes out as ACTION_GET_LOCK_OPEN. Like
        // askChallengeCode, it needs a live connection.
        resultList.clear();
        currentStep = STEP_GET_LOCK_OPEN;
        stopEmptyCommandTimer();
        new CommandSpiltUtil(Command.openLock(), mService, mBluetoothGatt);
    }

    public void sendUploadPwCommand() {
        // The three upload methods differ only in the command and the step, and each step has its
        // own broadcast action.
        currentCommandSender = new CommandSender(isConnected, (service, gatt) -> {
            currentStep = STEP_UPLOAD_PASSWORD_LIST;
            resultList.clear();
            stopEmptyCommandTimer();
            new CommandSpiltUtil(Command.uploadPassword(), service, gatt);
        }, mService, mBluetoothGatt);

        if (!isConnected) connect(mBluetoothDeviceAddress, null);
    }

    public void sendUploadOneTimePwCommand() {
        currentCommandSender = new CommandSender(isConnected, (service, gatt) -> {
            currentStep = STEP_UPLOAD_ONE_TIME_PASSWORD_LIST;
            resultList.clear();
            stopEmptyCommandTimer();
            new CommandSpiltUtil(Command.uploadOneTimePassword(), service, gatt);
        }, mService, mBluetoothGatt);

        if (!isConnected) connect(mBluetoothDeviceAddress, null);
    }

    public void sendUploadPeriodicPwCommand() {
        currentCommandSender = new CommandSender(isConnected, (service, gatt) -> {
            currentStep = STEP_UPLOAD_PERIODIC_PASSWORD_LIST;
            resultList.clear();
            stopEmptyCommandTimer();
            new CommandSpiltUtil(Command.uploadPeriodicPassword(), service, gatt);
        }, mService, mBluetoothGatt);

        if (!isConnected) connect(mBluetoothDeviceAddress, null);
    }

    public void sendUploadFpCommand() {
        // No step is set, so the reply goes out under whatever action the current step selects.
        resultList.clear();
        stopEmptyCommandTimer();
        new CommandSpiltUtil(Command.uploadFingerPrint(), mService, mBluetoothGatt);

    }


    public void getLockVersionCmd() {
        // In the version, status, volume and history methods, the buffer is cleared before the
        // step is set, still inside the lambda. The order does not matter, because parsing waits
        // 600 ms.
        currentCommandSender = new CommandSender(isConnected, (service, gatt) -> {
            resultList.clear();
            currentStep = STEP_GET_LOCK_VERSION;
            stopEmptyCommandTimer();
            new CommandSpiltUtil(Command.getLockVersion(), service, gatt);
        }, mService, mBluetoothGatt);

        if (!isConnected) connect(mBluetoothDeviceAddress, null);
    }

    public void getLockStatusCmd() {
        currentCommandSender = new CommandSender(isConnected, (service, gatt) -> {
            resultList.clear();
            currentStep = STEP_GET_LOCK_STATUS;
            stopEmptyCommandTimer();
            new CommandSpiltUtil(Command.getLockStatus(), service, gatt);
        }, mService, mBluetoothGatt);

        if (!isConnected) connect(mBluetoothDeviceAddress, null);
    }

    public void setLockVolume(byte volume) {
        currentCommandSender = new CommandSender(isConnected, (service, gatt) -> {
            resultList.clear();
            currentStep = STEP_SET_VOLUME;
            stopEmptyCommandTimer();
            new CommandSpiltUtil(Command.setLockVolume(volume), service, gatt);
        }, mService, mBluetoothGatt);

        if (!isConnected) connect(mBluetoothDeviceAddress, null);
    }

    public void uploadLockHistory() {

        // The reply, which may span many packets, is joined and broadcast as ACTION_GET_LOG.
        currentCommandSender = new CommandSender(isConnected, (service, gatt) -> {
            resultList.clear();
            currentStep = STEP_LOG;
            stopEmptyCommandTimer();
            new CommandSpiltUtil(Command.uploadLockHistory(), service, gatt);
        }, mService, mBluetoothGatt);

        if (!isConnected) connect(mBluetoothDeviceAddress, null);


    }

    public void updateOTA() {
        // The OTA methods write directly, without CommandSender, so the lock must already be
        // connected with services discovered. Each one sets its own step and broadcast action.
        resultList.clear();
        currentStep = STEP_updateOTA;
        stopEmptyCommandTimer();
        new CommandSpiltUtil(Command.updateOTA(), mService, mBluetoothGatt);
    }

    public void cancelOtaUpdate() {
        resultList.clear();
        currentStep = STEP_cancelOTA;
        stopEmptyCommandTimer();
        new CommandSpiltUtil(Command.cancelOtaUpdate(), mService, mBluetoothGatt);
    }

    public void sendOtaRawData() {
        resultList.clear();
        currentStep = STEP_rawOTA;
        stopEmptyCommandTimer();
        new CommandSpiltUtil(Command.sendOtaRawData(), mService, mBluetoothGatt);
    }

    public void otaUpdateFinish() {
        resultList.clear();
        currentStep = STEP_finishOTA;
        stopEmptyCommandTimer();
        new CommandSpiltUtil(Command.otaUpdateFinish(), mService, mBluetoothGatt);
    }

    public void syncTime() {
        // The reply is broadcast as ACTION_SYNC_TIME; STEP_ASK_CODE_AND_SYNC_TIME is a separate
        // step, used for the challenge-code request.
        currentCommandSender = new CommandSender(isConnected, (service, gatt) -> {
            resultList.clear();
            currentStep = STEP_SYNC_TIME;
            stopEmptyCommandTimer();
            new CommandSpiltUtil(Command.syncTime(), service, gatt);
        }, mService, mBluetoothGatt);

        if (!isConnected) connect(mBluetoothDeviceAddress, null);
    }

    /**
     * 判断蓝牙是否繁忙
     */
    private boolean isDeviceBusy() {
        // Reads the private mDeviceBusy field of BluetoothGatt by reflection. If the field is
        // missing or not accessible, the method returns false, so writeCharacteristic does not
        // wait. It is only called after writeCharacteristic's null check.
        boolean isDeviceBusy = false;
        try {
            isDeviceBusy = (boolean) readField(mBluetoothGatt, "mDeviceBusy");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return isDeviceBusy;
    }

    /**
     * 以反射讀取物件的欄位值
     */
    public Object readField(Object object, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        // getDeclaredField searches only the fields declared on the object's runtime class itself,
        // not on its superclasses.
        Field declaredField = object.getClass().getDeclaredField(fieldName);
        declaredField.setAccessible(true);
        return declaredField.get(object);
    }

    /**
     * 設定通知
     */
    public void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Uses the same two steps as onServicesDiscovered. The descriptor is written only for
        // MY_CHARA_UUID; other characteristics get only the local flag.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.e("TAG", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        Log.e("TAG", "chara" + String.valueOf((Constants.MY_CHARA_UUID.equals(characteristic.getUuid()))));
        if (Constants.MY_CHARA_UUID.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    Constants.MY_DESCRIPTION_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * 发送Characteristic
     */
    public void writeCharacteristic(byte[] str) {
        // Used by nextCommand for the verify and start-binding frames. It polls the busy flag
        // every 10 ms for up to CMD_TIMEOUT, then writes: busy for 30 ms means about three sleeps,
        // and busy throughout means a write after about 2000 ms. It neither clears resultList,
        // sets currentStep nor stops the empty-frame timer, and exceptions are only logged, so the
        // caller gets no result.
        if (mBluetoothGatt == null) {
            return;
        }
        mService = null;
        long current_time = System.currentTimeMillis();
        long ms = current_time;
        while (current_time - ms < CMD_TIMEOUT && isDeviceBusy()) {
            current_time = System.currentTimeMillis();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        //发送数据
        try {
            // mService is fetched again from the GATT after the wait, so this write uses the
            // service of the current connection.
            mService =
                    mBluetoothGatt.getService(Constants.MY_SERVICE_UUID);
            BluetoothGattCharacteristic chara_write =
                    mService.getCharacteristic(Constants.MY_WRITE_UUID);
            chara_write.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            chara_write.setValue(str);
            Log.e(TAG, "傳送cmd: " + ConvertUtil.ByteArrayToHexString(str));
            boolean status = mBluetoothGatt.writeCharacteristic(chara_write);
            Log.e(TAG, "status: " + status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void disconnect() {
        // Only requests the disconnect and stops the empty-frame timer. The client is closed
        // later, when onConnectionStateChange reports the disconnected state.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        stopEmptyCommandTimer();
        mBluetoothGatt.disconnect();
    }

    public void close() {
        // Releases the client at once and nulls the field, so begin2ConnectDevice does not close
        // it a second time.
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }


    /**
     * 蓝牙Log打印
     */

    public void sendMessage(String message) {
        // Status text for the UI goes out as ACTION_DATA_MESSAGE with the text under EXTRA_DATA.
        printLog(message);
    }

    private void printLog(String text) {
        broadcastUpdateMessage(ACTION_DATA_MESSAGE,text);
    }

    /**
     * 广播发动
     *
     * @param action
     * @param data
     */
    private void broadcastUpdateMessage(final String action, final String data) {
        // setPackage limits delivery to receivers in this app.
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        // Sends the same bare intent as broadcastUpdate(action); the characteristic is not added
        // to it.
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }


    public boolean isBluetoothEnabled() {
        // Returns false before initialize has set the adapter, and also while Bluetooth is off.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public BluetoothLeScanner getBluetoothLeScanner() {

        // Requires initialize to have set mBluetoothAdapter first.
        return mBluetoothAdapter.getBluetoothLeScanner();
    }

    public static boolean getConnectionStatus() {
        // Returns the value written by the last connection-state callback; it is false before any
        // callback has run.
        return connectionStatus;

    }
}

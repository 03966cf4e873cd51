/*
 * Drives the second step of adding a lock. It scans over Bluetooth LE for advertisements named
 * "HTT_LOCK" and connects when a candidate matches the MAC address held in DeviceDb. Each binding
 * stage appears as a row in a RecyclerView. Progress arrives as ReceiverMessageEvent posts on the
 * EventBus, handled on the main thread; each stage text passed to startProcess marks the previous
 * row complete and appends a new one. A six-digit dialog sends the admin password to the lock.
 * When the stage text equals the binding-ok string, the device, admin user and password secret are
 * stored in SQLite on a background thread, and navigation moves on to the rename step.
 */
package com.seltedor.i_lock.ui.AddDevice;

import android.app.AlertDialog;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.core.convert.Convert;

import com.seltedor.i_lock.API.Constants;
import com.seltedor.i_lock.API.LockPacket;
import com.seltedor.i_lock.R;
import com.seltedor.i_lock.adapter.BindDeviceProcessAdapter;
import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.eventbus.ReceiverMessageEvent;
import com.seltedor.i_lock.data.object.BindDeviceProcess;
import com.seltedor.i_lock.data.object.Device;
import com.seltedor.i_lock.data.object.Home;
import com.seltedor.i_lock.data.object.LockSecret;
import com.seltedor.i_lock.data.object.User;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.data.value.HomeDb;
import com.seltedor.i_lock.data.value.TempDb;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Step2_BindDeviceFragment extends Fragment implements View.OnClickListener {
    // View
    private ImageView iv_Back_Step2BindDevice;
    private Button bt_TryAgain_Step2BindDevice;
    private RecyclerView rv_DeviceStatus_Step2BindDevice;

    private CardView cv_PictureStep1_Step2BindDevice;
    private CardView cv_PictureStep2_Step2BindDevice;
    private CardView cv_PictureStep3_Step2BindDevice;

    /**
     * Wraps the same bindDeviceProcessList instance, so rows added to the list appear once
     * notifyDataSetChanged is called.
     */
    private BindDeviceProcessAdapter bindDeviceProcessAdapter;

    // bluetooth
    private boolean isScanning = false;

    /**
     * Ordered stage rows. Only the last row can still be incomplete; completeLastStep flags it
     * before goToNextStep appends the next one.
     */
    private List<BindDeviceProcess> bindDeviceProcessList = new ArrayList<>();

    // dialog
    private AlertDialog checkPasswordDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned instance is discarded. The call runs before the static SavedData methods
        // used in saveDataInDatabase.
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step2_bind_device, container, false);
        findView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Back finishes the whole host activity instead of returning to the previous step. The
        // callback is tied to the view lifecycle, so it is removed together with the view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                getActivity().finish();
            }
        });
        setupAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering in onStart and unregistering in onStop means events are delivered only while
        // the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scanning only starts or stops when the service exists and Bluetooth is on, because
        // scan() reads Constants.mBleDeviceService directly.
        if (Constants.mBleDeviceService != null && Constants.mBleDeviceService.isBluetoothEnabled()) {
            scan(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Constants.mBleDeviceService != null && Constants.mBleDeviceService.isBluetoothEnabled()) {
            scan(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any scan that is still running when the fragment is destroyed.
        scan(false);
    }

    private void findView(View view) {

        iv_Back_Step2BindDevice = view.findViewById(R.id.iv_Back_Step2BindDevice);
        bt_TryAgain_Step2BindDevice = view.findViewById(R.id.bt_TryAgain_Step2BindDevice);
        rv_DeviceStatus_Step2BindDevice = view.findViewById(R.id.rv_DeviceStatus_Step2BindDevice);
        // The layout manager is set here, and setupAdapter attaches the adapter later from
        // onViewCreated.
        rv_DeviceStatus_Step2BindDevice.setLayoutManager(new LinearLayoutManager(getActivity()));

        cv_PictureStep1_Step2BindDevice = view.findViewById(R.id.cv_PictureStep1_Step2BindDevice);
        cv_PictureStep2_Step2BindDevice = view.findViewById(R.id.cv_PictureStep2_Step2BindDevice);
        cv_PictureStep3_Step2BindDevice = view.findViewById(R.id.cv_PictureStep3_Step2BindDevice);

        bt_TryAgain_Step2BindDevice.setOnClickListener(this);
        iv_Back_Step2BindDevice.setOnClickListener(this);
    }

    private void setupAdapter() {
        // Runs after findView, because onViewCreated follows onCreateView, so the RecyclerView
        // already exists.
        bindDeviceProcessAdapter = new BindDeviceProcessAdapter(getActivity(), bindDeviceProcessList);
        rv_DeviceStatus_Step2BindDevice.setAdapter(bindDeviceProcessAdapter);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_Back_Step2BindDevice) {
            getActivity().finish();
        }
    }

    // EventBus message
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiverMessageEvent event) {
        // Dispatches on the action string. Actions that match no case are ignored.
        switch (event.getAction()) {
            // Lets other code start or stop scanning with one of the two message texts. Any other
            // message does nothing.
            case "搜尋裝置":
                if (event.getMessage().equals("開始搜尋裝置")) {
                    scan(true);
                } else if (event.getMessage().equals("停止搜尋裝置")) {
                    scan(false);
                }
                break;
            // Switches the instruction pictures: the first two are hidden and the third is shown.
            case "com.example.bluetooth.le.ACTION_CHANGE_PIC":
                cv_PictureStep1_Step2BindDevice.setVisibility(View.GONE);
                cv_PictureStep2_Step2BindDevice.setVisibility(View.GONE);
                cv_PictureStep3_Step2BindDevice.setVisibility(View.VISIBLE);
                break;
            case "com.example.bluetooth.le.ACTION_CONNECTION":
                if (event.getMessage().equals("connected")) { // connected app
                    // Trace for "connected": the start-binding row is added at once. One second
                    // later, if the fragment is still attached, the verify-original-password row
                    // is added, which completes the start row, and the password status command
                    // goes to the lock.
                    startProcess(getString(R.string.text_view_message_binding_start_binding));
                    // The next step follows a second later, without holding up the main thread.
                    rv_DeviceStatus_Step2BindDevice.postDelayed(() -> {
                        // The delayed runnable can run after the fragment is detached, and
                        // getString would then throw IllegalStateException.
                        if (!isAdded()) return;
                        startProcess(getString(R.string.text_view_message_binding_verify_original_pwd));
                        Constants.mBleDeviceService.sendAdPasswordStatusCommand();
                    }, 1000);
                } else if (event.getMessage().equals("unconnected")) { // unconnected app
                    // Closes a password dialog left open for the lost connection, and clears the
                    // reference so it is not dismissed a second time.
                    if (checkPasswordDialog != null) {
                        checkPasswordDialog.dismiss();
                        checkPasswordDialog = null;
                    }
                    cv_PictureStep1_Step2BindDevice.setVisibility(View.VISIBLE);
                    cv_PictureStep2_Step2BindDevice.setVisibility(View.VISIBLE);
                    cv_PictureStep3_Step2BindDevice.setVisibility(View.GONE);
                    // After one second, a retry row is added and scanning restarts so the lock can
                    // be found again.
                    rv_DeviceStatus_Step2BindDevice.postDelayed(() -> {
                        if (!isAdded()) return;
                        startProcess(getString(R.string.text_view_message_binding_retry_b5));
                        scan(true);
                    }, 1000);
                }
                break;
            case "com.example.bluetooth.le.ACTION_CHECK_ADMIN_PASSWORD":
                // Each admin-password event builds a fresh dialog.
                showCheckAdminPasswordDialog();
                break;
            case "com.example.bluetooth.le.ACTION_DATA_MESSAGE":
                // Free-text stage messages become rows. The "沒有result" text is dropped later in
                // startProcess.
                if (event.getMessage() != null) {
                    startProcess(event.getMessage());
                }
                break;
        }
    }


    // 掃描裝置
    private final ScanCallback scanCallback = new ScanCallback() {
        // Counts every scan result for the callback's whole lifetime and is never reset. With
        // count % 10 == 1, results 1, 11, 21 and so on add a start-scan row, so the list does not
        // grow with every advertisement.
        int count = 0;

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            count += 1;
            if (count % 10 == 1)
                startProcess(getString(R.string.text_view_message_binding_start_scan));
            byte[] scanRecord = result.getScanRecord().getBytes();
            // Convert.toHex gives lowercase hex, which matches the lowercase pattern below.
            String data = Convert.toHex(scanRecord);
            // Only advertisements whose raw scan record holds two adjacent 0xD9 bytes ("d9d9" at
            // an even place in its hex form) are candidates. The device is then matched by
            // comparing its string form, the colon-separated MAC address, with
            // DeviceDb.macAddress, so both must use the same format and case.
            if (data.matches("(..)*d9d9.*")) {
                if (String.valueOf(result.getDevice()).equals(DeviceDb.macAddress)) {
                    // Scanning stops before connecting, so further results do not call connect
                    // again.
                    scan(false);
                    // Connects with both the stored address and DeviceDb.mDevice.
                    Constants.mBleDeviceService.connect(DeviceDb.macAddress, DeviceDb.mDevice);
                } else {
                    scan(true);
                }
            } else {
                scan(true);
            }

            try {
                // Logs every raw scan record. LockPacket.getHexString declares
                // UnsupportedEncodingException, which is only printed here.
                Log.e("藍芽搜尋結果", LockPacket.getHexString(scanRecord));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results get no handling beyond the superclass.
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan adds no stage row and schedules no retry.
            super.onScanFailed(errorCode);
        }
    };

    private void scan(boolean enable) {
        if (enable) {
            isScanning = true;
            List<ScanFilter> filters = new ArrayList<>();
            // The name filter means onScanResult only sees devices advertising "HTT_LOCK". The
            // d9d9 and MAC checks then narrow the results further.
            ScanFilter filter = new ScanFilter.Builder().setDeviceName("HTT_LOCK").build();
            filters.add(filter);

            // Constants.mScanner and Constants.mSettings must already be set, since this method
            // does no null check.
            // The scanner throws while Bluetooth is off.
            if (Constants.mBleDeviceService.isBluetoothEnabled()) Constants.mScanner.startScan(filters, Constants.mSettings, scanCallback);
        } else {
            isScanning = false;
            // Stopping is guarded by the same Bluetooth check as starting.
            if (Constants.mBleDeviceService.isBluetoothEnabled()) Constants.mScanner.stopScan(scanCallback);
        }
    }

    private void saveDataInDatabase() {
        // Stores the device info JSON under the MAC address before the database rows are written.
        SavedData.setDeviceInfo(DeviceDb.macAddress, TempDb.jsonDeviceInfo);
        // The new device gets the name "---" and the home built from HomeDb. Its creation time
        // becomes TempDb.deviceTimestamp unless the thread below finds the MAC already stored.
        Device device = new Device("---", DeviceDb.macAddress, new Home(HomeDb.name, HomeDb.location, HomeDb.timestamp), System.currentTimeMillis());
        TempDb.deviceTimestamp = device.getTimestamp();
        // Admin user with 0 as its last argument. The LockSecret below is built with a second User
        // made from the same values and holds DeviceDb.password, which the dialog sets.
        User user = new User(SavedData.getAdminName(), device, 0);
        LockSecret lockSecret = new LockSecret(getString(R.string.dialog_text_view_enter_admin_password_title), "0", new User(SavedData.getAdminName(), device, 0),
                device, "密碼開鎖", System.currentTimeMillis(), DeviceDb.password);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Opens a new helper and writable database for this save; the database is closed
                // at the end of the run.
                SQLiteDatabase db = new LockSQLiteHelper(getActivity()).getWritableDatabase();

                // 判斷是否和資料庫重複儲存裝置
                boolean isDuplicate = false;
                // Every stored device is compared by MAC address. Example: if the MAC is already
                // stored with timestamp T, TempDb.deviceTimestamp becomes T and no row is
                // inserted.
                List<Device> deviceListCheckMac = DBGetAndSet.getDeviceList(db, "SELECT * FROM Device");
                for (Device device1 : deviceListCheckMac) {
                    if (device1.getMacAddress().equals(device.getMacAddress())) {
                        isDuplicate = true;
                        TempDb.deviceTimestamp = device1.getTimestamp();
                    }
                }

                if (!isDuplicate) {
                    // device
                    db.insert("Device", null, DBGetAndSet.setDevice(device));
                    // user
                    db.insert("User", null, DBGetAndSet.setUser(user));
                    // secret
                    db.insert("LockSecret", null, DBGetAndSet.setLockSecret_Password(lockSecret));

                }
                db.close();
            }
        }).start();

    }


    private void startProcess(String process) {
        // The "沒有result" text adds no row and advances nothing.
        if (!process.equals("沒有result")) {
            Log.e("TAG", "startProcess: " + process);
            goToNextStep(process);
            // goToNextStep has already appended the ok row. completeLastStep then flags that row
            // too, so every row shows complete before saving and navigating to the rename step.
            if (process.equals(getString(R.string.text_view_message_binding_ok))) {
                completeLastStep();
                // go to third fragment
                saveDataInDatabase();
                Navigation.findNavController(getActivity(), R.id.add_device_fragment).navigate(R.id.action_step2_BindDeviceFragment_to_step3_RenameDeviceFragment);
            }
        }
    }

    private void goToNextStep(String process) {
        // The first row has no earlier row to complete.
        if (bindDeviceProcessList.isEmpty()) { // 如果是第一步
            addNewStep(process);           // 直接增加一階，不做flag完成
        } else {                             // 其他部分
            // The delayed scroll reads size() - 1 when it runs, so it targets whichever row is
            // last one second later.
            rv_DeviceStatus_Step2BindDevice.postDelayed(() -> // 要滑到下一頁
                    rv_DeviceStatus_Step2BindDevice.smoothScrollToPosition(bindDeviceProcessList.size() - 1), 1000);
            completeLastStep();          // 先flag完成上一步，要在增加下一步之前
            addNewStep(process);         // 再把這一階開始
            rv_DeviceStatus_Step2BindDevice.smoothScrollToPosition(bindDeviceProcessList.size() - 1);
        }
    }

    private void completeLastStep() {
        // Requires a non-empty list. In startProcess this holds because goToNextStep has always
        // added a row first.
        bindDeviceProcessList.get(bindDeviceProcessList.size() - 1).setCompleted(true);
        bindDeviceProcessAdapter.notifyDataSetChanged();
    }

    private void addNewStep(String process) {
        bindDeviceProcessList.add(new BindDeviceProcess(process, false));
        // runOnUiThread runs the update at once on the UI thread and posts it otherwise.
        getActivity().runOnUiThread(() -> bindDeviceProcessAdapter.notifyDataSetChanged());
    }

    private void showCheckAdminPasswordDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());
        // Inflated with a null parent, because the AlertDialog supplies the container through
        // setView.
        View view = getLayoutInflater().inflate(R.layout.dialog_password, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // A transparent window background lets the layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        checkPasswordDialog = dialog;
        dialog.show();
        // A non-cancelable dialog closes only through the Next button or through the dismiss on
        // disconnect.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView tv_Delete_DialogPassword = view.findViewById(R.id.tv_Delete_DialogPassword);
        TextView tv_Next_DialogPassword = view.findViewById(R.id.tv_Next_DialogPassword);
        // Next stays disabled until all six digits are entered.
        tv_Next_DialogPassword.setEnabled(false);

        TextView tv_Number1_DialogPassword = view.findViewById(R.id.tv_Number1_DialogPassword);
        TextView tv_Number2_DialogPassword = view.findViewById(R.id.tv_Number2_DialogPassword);
        TextView tv_Number3_DialogPassword = view.findViewById(R.id.tv_Number3_DialogPassword);
        TextView tv_Number4_DialogPassword = view.findViewById(R.id.tv_Number4_DialogPassword);
        TextView tv_Number5_DialogPassword = view.findViewById(R.id.tv_Number5_DialogPassword);
        TextView tv_Number6_DialogPassword = view.findViewById(R.id.tv_Number6_DialogPassword);
        // The EditText holds the real input, and the six TextViews only mirror its characters.
        EditText et_Numbers_DialogPassword = view.findViewById(R.id.et_Numbers_DialogPassword);

        LinearLayout ll_Numbers_DialogPassword = view.findViewById(R.id.ll_Numbers_DialogPassword);
        // Tapping the row of boxes focuses the EditText and opens the soft keyboard.
        ll_Numbers_DialogPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_Numbers_DialogPassword.setFocusable(true);
                et_Numbers_DialogPassword.setFocusableInTouchMode(true);
                et_Numbers_DialogPassword.requestFocus();
                InputMethodManager imm = (InputMethodManager) et_Numbers_DialogPassword.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et_Numbers_DialogPassword, 0);
            }
        });

        et_Numbers_DialogPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: with "123" typed, boxes 1 to 3 show the digits with no underline, and
                // boxes 4 to 6 are empty and show the edit_text_line underline. The switch then
                // takes case 3, so Next is disabled and gray while Delete is enabled and blue.
                TextView[] textViews = {tv_Number1_DialogPassword, tv_Number2_DialogPassword, tv_Number3_DialogPassword, tv_Number4_DialogPassword,
                        tv_Number5_DialogPassword, tv_Number6_DialogPassword};

                for (int i = 0; i < 6; i++) {
                    if (i < s.toString().length()) {
                        textViews[i].setText(String.valueOf(s.toString().charAt(i)));
                        textViews[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    } else {
                        textViews[i].setText("");
                        textViews[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, ContextCompat.getDrawable(getActivity(), R.drawable.edit_text_line));
                    }
                }

                // A length above six matches no case, so both buttons keep their previous state,
                // and only the first six characters are shown.
                switch (s.toString().length()) {
                    case 0:
                        tv_Next_DialogPassword.setEnabled(false);
                        tv_Next_DialogPassword.setTextColor(getActivity().getColor(R.color.light_gray));
                        tv_Delete_DialogPassword.setEnabled(false);
                        tv_Delete_DialogPassword.setTextColor(getActivity().getColor(R.color.light_gray));
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        tv_Next_DialogPassword.setEnabled(false);
                        tv_Next_DialogPassword.setTextColor(getActivity().getColor(R.color.light_gray));
                        tv_Delete_DialogPassword.setEnabled(true);
                        tv_Delete_DialogPassword.setTextColor(getActivity().getColor(R.color.light_blue));
                        break;
                    case 6:
                        tv_Next_DialogPassword.setEnabled(true);
                        tv_Next_DialogPassword.setTextColor(getActivity().getColor(R.color.light_blue));
                        tv_Delete_DialogPassword.setEnabled(true);
                        tv_Delete_DialogPassword.setTextColor(getActivity().getColor(R.color.light_blue));
                        break;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tv_Delete_DialogPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends a synthetic DEL key press to the EditText, which removes one character and
                // triggers onTextChanged to redraw the boxes.
                KeyEvent delete = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                et_Numbers_DialogPassword.onKeyDown(KeyEvent.KEYCODE_DEL, delete);
            }
        });

        tv_Next_DialogPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The password is read back from the six boxes, trimmed, and all six must be
                // non-empty.
                String s1 = tv_Number1_DialogPassword.getText().toString().trim();
                String s2 = tv_Number2_DialogPassword.getText().toString().trim();
                String s3 = tv_Number3_DialogPassword.getText().toString().trim();
                String s4 = tv_Number4_DialogPassword.getText().toString().trim();
                String s5 = tv_Number5_DialogPassword.getText().toString().trim();
                String s6 = tv_Number6_DialogPassword.getText().toString().trim();

                String password = "";
                if (!s1.equals("") && !s2.equals("") && !s3.equals("") && !s4.equals("") && !s5.equals("") && !s6.equals("")) {
                    // Stored before sending; saveDataInDatabase later writes DeviceDb.password
                    // into the LockSecret row.
                    DeviceDb.password = s1 + s2 + s3 + s4 + s5 + s6;
                    password = s1 + s2 + s3 + s4 + s5 + s6;
                    // set admin password
                    try {
                        // getBytes uses the platform default charset, which gives one byte per
                        // digit in any ASCII-compatible charset. The dialog is dismissed only if
                        // setMngPassword returns without an InterruptedException.
                        Constants.mBleDeviceService.setMngPassword(password.getBytes());
                        dialog.dismiss();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Reached when any box is empty after trimming, for example one holding only
                    // whitespace.
                    Toast.makeText(getActivity(), getString(R.string.toast_needs_tobe_6_digits), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
}

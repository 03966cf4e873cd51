/*
 * Shows a lock's model, MAC address, hardware and software versions and serial code, either from a
 * JSON string cached per MAC address or by asking the lock over Bluetooth. When nothing is cached,
 * onViewCreated shows a progress dialog. It then either sends the version command right away or
 * first connects, leaving a marker in callAPI so that the later connection event sends the
 * command. Replies arrive as EventBus events on the main thread and are handled only between
 * onStart and onStop; the version reply fills the views and caches the result. One progress dialog
 * and one 10-second timeout timer are shared by every request, and they are closed by a reply, by
 * the timeout or when the fragment is destroyed.
 */
package com.seltedor.i_lock.ui.LockSetting;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.seltedor.i_lock.API.Constants;
import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.eventbus.ReceiverMessageEvent;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.service.BleDeviceService;
import com.seltedor.i_lock.util.EncryptUtil;
import com.seltedor.i_lock.util.StringTrimmerUtil;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInformationFragment extends Fragment implements View.OnClickListener{

    private ImageView iv_Back_DeviceInformation;
    private TextView tv_DeviceModel_DeviceInformation, tv_MACAddress_DeviceInformation, tv_HardwareVersion_DeviceInformation,
            tv_SoftwareVersion_DeviceInformation, tv_SNCode_DeviceInformation;

    private AlertDialog progressDialog;
    private CountDownTimer cdt;
    /**
     * Connection state, seeded from BleDeviceService in onViewCreated and then updated by each
     * connection event.
     */
    private boolean isConnected = false;
    /**
     * Pending-request marker: it holds the lock-info value only when a connect was started just to
     * fetch the info. The next connected or unconnected event clears it, so that connect leads to
     * at most one fetch.
     */
    private String callAPI = "";
    HashMap<String, String> deviceInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SavedData.getInstance(getActivity()); // 儲存資料用
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_information, container, false); // Inflate the layout for this fragment
        iv_Back_DeviceInformation = view.findViewById(R.id.iv_Back_DeviceInformation);
        tv_DeviceModel_DeviceInformation = view.findViewById(R.id.tv_DeviceModel_DeviceInformation);
        tv_MACAddress_DeviceInformation = view.findViewById(R.id.tv_MACAddress_DeviceInformation);
        tv_HardwareVersion_DeviceInformation = view.findViewById(R.id.tv_HardwareVersion_DeviceInformation);
        tv_SoftwareVersion_DeviceInformation = view.findViewById(R.id.tv_SoftwareVersion_DeviceInformation);
        tv_SNCode_DeviceInformation = view.findViewById(R.id.tv_SNCode_DeviceInformation);

        iv_Back_DeviceInformation.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads the service's current state so that an already connected lock can be queried
        // without reconnecting.
        isConnected = BleDeviceService.getConnectionStatus();
        String deviceInfo = SavedData.getDeviceInfo(DeviceDb.macAddress);
        // An empty string is taken as nothing cached, so the lock must be asked; otherwise the
        // views are filled from the cache with no Bluetooth traffic at all.
        if (deviceInfo.equals("")) {
            showProgressDialog();
            if (isConnected)
                Constants.mBleDeviceService.getLockVersionCmd();
            else {// 沒連線 先進行連線
                callAPI = "取得門鎖資訊";
                // The outcome comes back later as an ACTION_CONNECTION event, which sends the
                // version command if the marker above is still set.
                Constants.mBleDeviceService.connect(DeviceDb.macAddress, null);
            }
        } else {
            try {
                // The keys match those written by the version-reply handler below. A missing key
                // throws JSONException, which is only printed, so the views after the failing key
                // keep their layout text.
                JSONObject jsonObject = new JSONObject(deviceInfo);
                tv_DeviceModel_DeviceInformation.setText(jsonObject.getString("Model"));
                tv_MACAddress_DeviceInformation.setText(jsonObject.getString("MacAddress"));
                tv_HardwareVersion_DeviceInformation.setText(jsonObject.getString("HardwareVersion"));
                tv_SoftwareVersion_DeviceInformation.setText(jsonObject.getString("SoftwareVersion"));
                tv_SNCode_DeviceInformation.setText(jsonObject.getString("SNCode"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register as a subscriber
        EventBus.getDefault().register(this); // EventBus 註冊訂閱者
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeProgressDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister the subscriber
        EventBus.getDefault().unregister(this); // EventBus 取消註冊訂閱者
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_Back_DeviceInformation:
                Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).popBackStack();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiverMessageEvent receiverMessageEvent) {
        switch (receiverMessageEvent.getAction()) {
            case "com.example.bluetooth.le.ACTION_CONNECTION": // Bluetooth 連線狀態
                // Any connection status, connected or not, ends the current wait.
                closeProgressDialog();
                if (receiverMessageEvent.getMessage().equals("connected")) {
                    isConnected = true;
                    if (callAPI.equals("取得門鎖資訊")) {
                        callAPI = "";
                        showProgressDialog();
                        // The command is posted after CALL_API_DELAY_TIME instead of being sent at
                        // once. The dialog is shown again so that the restarted 10-second timeout
                        // covers both the delay and the reply.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Constants.mBleDeviceService.getLockVersionCmd();
                            }
                        }, Constants.CALL_API_DELAY_TIME);
                    }
                } else if (receiverMessageEvent.getMessage().equals("unconnected")) {
                    isConnected = false;
                    if (callAPI.equals("取得門鎖資訊")) {
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_disconnect), Toast.LENGTH_SHORT).show();
                        // Dashes replace the values only when a connect made for this screen ends
                        // unconnected.
                        tv_DeviceModel_DeviceInformation.setText("--");
                        tv_MACAddress_DeviceInformation.setText("--");
                        tv_HardwareVersion_DeviceInformation.setText("--");
                        tv_SoftwareVersion_DeviceInformation.setText("--");
                        tv_SNCode_DeviceInformation.setText("--");
                    }
                }
                break;

            case "com.example.bluetooth.le.ACTION_GET_LOCK_VERSION": // 取得門鎖資訊
                closeProgressDialog();
                // The reply text is cut between fixed marker substrings into five segments, the
                // third upper-cased, and analysisDeviceInfo turns them into the map read by the
                // five keys below.
                HashMap<String, String> deviceInfo = EncryptUtil.analysisDeviceInfo(StringTrimmerUtil.between(receiverMessageEvent.getMessage(), "020014", "01000"),
                        StringTrimmerUtil.between(receiverMessageEvent.getMessage(), "010006", "03000"),
                        StringTrimmerUtil.between(receiverMessageEvent.getMessage(), "030006", "04000").toUpperCase(),
                        StringTrimmerUtil.between(receiverMessageEvent.getMessage(), "040004", "05000"),
                        StringTrimmerUtil.between(receiverMessageEvent.getMessage(), "050004", "5a0004"));
                tv_DeviceModel_DeviceInformation.setText(deviceInfo.get("Model"));
                tv_MACAddress_DeviceInformation.setText(deviceInfo.get("MacAddress"));
                tv_HardwareVersion_DeviceInformation.setText(deviceInfo.get("HardwareVersion"));
                tv_SoftwareVersion_DeviceInformation.setText(deviceInfo.get("SoftwareVersion"));
                tv_SNCode_DeviceInformation.setText(deviceInfo.get("SNCode"));

                // The same five keys are read back by onViewCreated on the next visit, so the
                // views are filled without a Bluetooth request.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("Model", deviceInfo.get("Model"));
                    jsonObject.put("MacAddress", deviceInfo.get("MacAddress"));
                    jsonObject.put("HardwareVersion", deviceInfo.get("HardwareVersion"));
                    jsonObject.put("SoftwareVersion", deviceInfo.get("SoftwareVersion"));
                    jsonObject.put("SNCode", deviceInfo.get("SNCode"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The cache entry is keyed by the MAC address parsed from this reply.
                SavedData.setDeviceInfo(deviceInfo.get("MacAddress"), jsonObject.toString()); // 儲存 JSON
                break;
        }
    }

    /**
     * 跳出 ProgressDialog
     */
    private void showProgressDialog() { // 跳出 ProgressDialog
        // A centered vertical layout holding a large indeterminate spinner, tinted light gray,
        // forms the dialog's content.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setMinimumHeight(300);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);
        linearLayout.addView(progressBar);

        // The dialog is built once, not cancelable by the user, with a transparent window so only
        // the spinner shows. Later calls re-show the same dialog.
        if (progressDialog == null) {
            progressDialog = new AlertDialog.Builder(getActivity()).
                    setCancelable(false).setView(linearLayout).create();
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        if (cdt == null) {
            // 10000 ms total with a 1000 ms interval. For example, a tick with 9500 ms left logs
            // 9, and after 10 s without a reply onFinish closes the dialog.
            cdt = new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.w("秒數", String.valueOf(millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() { // 計數到 0 時執行
                    closeProgressDialog();
                    cdt.cancel();
                }
            };
        }
        // Starting the timer again restarts the 10-second countdown, so each new request gets the
        // full timeout.
        cdt.start();
    }

    /**
     * 關閉 ProgressDialog
     */
    private void closeProgressDialog() {
        // Both null checks let this run before any dialog or timer exists, for example from
        // onDestroy or from an event that arrives first.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (cdt != null) {
            cdt.cancel();
        }
    }
}

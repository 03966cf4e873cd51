/*
 * Runs the first step of adding a lock: it scans Bluetooth LE for devices advertising the name
 * "HTT_LOCK" and lists each device once by MAC address, with a bind-mode flag read from the
 * advertisement. Scanning and a one-second timer start together in onResume and stop in onPause or
 * onDestroy. Broadcast ReceiverMessageEvent messages can also start or stop them. Once the timer
 * passes 30 ticks, a retry button appears, and a not-found panel appears if the list is still
 * empty. When the adapter posts a DeviceScanEvent, the chosen device is stored in DeviceDb's
 * static fields and navigation moves to the bind step.
 */
package com.seltedor.i_lock.ui.AddDevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.core.convert.Convert;

import com.seltedor.i_lock.API.Constants;
import com.seltedor.i_lock.API.LockPacket;
import com.seltedor.i_lock.R;
import com.seltedor.i_lock.adapter.DeviceScanAdapter;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.eventbus.DeviceScanEvent;
import com.seltedor.i_lock.data.eventbus.ReceiverMessageEvent;
import com.seltedor.i_lock.data.object.DeviceScan;
import com.seltedor.i_lock.data.value.DeviceDb;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 搜尋裝置
 */
public class Step1_SearchDeviceFragment extends Fragment implements View.OnClickListener {
    /**
     * Shown when Constants.mScanner is null, or once the timer passes 30 ticks while
     * deviceScanList is still empty.
     */
    private LinearLayout ll_NotFindDevice_Step1SearchDevice;//找不到裝置時
    private RecyclerView rv_DeviceList_Step1SearchDevice;//找到裝置清單
    private Button bt_TryAgain_Step1SearchDevice;//再試一次
    private ImageView iv_Back_Step1SearchDevice;//返回鈕

    private DeviceScanAdapter deviceScanAdapter;

    /**
     * Non-null while the timer runs; startObservable checks it so only one timer exists, and
     * endObservable disposes it and sets it back to null.
     */
    private Disposable disposable;
    private boolean isScanning = false;

    private ScanSettings settings;
    private BluetoothLeScanner scanner;
    /**
     * Holds at most one entry per MAC. The scan callback and the adapter share this list object,
     * which is never reassigned in this class, so it is only cleared, added to or removed from.
     */
    private List<DeviceScan> deviceScanList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step1_search_device, container, false);

        ll_NotFindDevice_Step1SearchDevice = view.findViewById(R.id.ll_NotFindDevice_Step1SearchDevice);//找不到裝置時
        rv_DeviceList_Step1SearchDevice = view.findViewById(R.id.rv_DeviceList_Step1SearchDevice);//找到裝置清單
        rv_DeviceList_Step1SearchDevice.setLayoutManager(new LinearLayoutManager(getActivity()));
        bt_TryAgain_Step1SearchDevice = view.findViewById(R.id.bt_TryAgain_Step1SearchDevice);//再試一次
        iv_Back_Step1SearchDevice = view.findViewById(R.id.iv_Back_Step1SearchDevice);//返回鈕

        //點擊事件
        iv_Back_Step1SearchDevice.setOnClickListener(this);
        bt_TryAgain_Step1SearchDevice.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The back callback is tied to the view lifecycle owner, so it is removed when the view is
        // destroyed; back finishes the whole activity instead of popping the navigation stack.
        super.onViewCreated(view, savedInstanceState);

        // 返回鍵：關閉 activity
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                getActivity().finish();
            }
        });
        //list綁定adapter
        deviceScanAdapter = new DeviceScanAdapter(getActivity(), deviceScanList);
        rv_DeviceList_Step1SearchDevice.setAdapter(deviceScanAdapter);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Order matters: scan(false) disposes the old timer and nulls it first, so the later
        // scan(true) starts a fresh timer from 0. Skipping scan(false) would let startObservable
        // see a live disposable and keep the old count, which is already past 30.
        if (id == R.id.bt_TryAgain_Step1SearchDevice) {//再試一次
            bt_TryAgain_Step1SearchDevice.setVisibility(View.GONE);
            ll_NotFindDevice_Step1SearchDevice.setVisibility(View.GONE);
            // 重新搜尋
            scan(false);
            deviceScanList.clear();
            deviceScanAdapter.notifyDataSetChanged();
            scan(true);
        } else if (id == R.id.iv_Back_Step1SearchDevice) {//返回
            getActivity().finish();//关闭当前 activity
        }
    }

    @Override
    public void onStart() {
        // Events are delivered only between onStart and onStop, so a selection or scan message
        // sent while the fragment is stopped is not handled here.
        super.onStart();
        // 註冊「EventBus」，在 onStop() 時取消
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // 取消註冊「EventBus」
        EventBus.getDefault().unregister(this);
    }

    // 生命週期
    @Override
    public void onResume() {
        super.onResume();
        // If the service is missing or Bluetooth is off, scan is not called, so neither the scan
        // nor the timer runs and the retry button never appears on its own.
        if (Constants.mBleDeviceService != null &&
                Constants.mBleDeviceService.isBluetoothEnabled()) {
            scan(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Constants.mBleDeviceService != null &&
                Constants.mBleDeviceService.isBluetoothEnabled()) {
            scan(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unlike onPause, this stops the timer whether or not Bluetooth is enabled.
        scan(false);
    }

    // scan 的方法
    private void scan(boolean enable) {
        // With no scanner there is no scan and no timer, so the panel and retry button are shown
        // at once.
        if (Constants.mScanner == null) {
            Log.e("錯誤", "mScanner = null");
            ll_NotFindDevice_Step1SearchDevice.setVisibility(View.VISIBLE);
            bt_TryAgain_Step1SearchDevice.setVisibility(View.VISIBLE);
        } else {
            if (enable) {
                isScanning = true;
                List<ScanFilter> filters = new ArrayList<>();
                // Only advertisements whose device name is exactly "HTT_LOCK" reach scanCallback.
                ScanFilter filter = new ScanFilter.Builder().setDeviceName("HTT_LOCK").build();
                filters.add(filter);
                // The scanner throws while Bluetooth is off; the timer still offers a retry.
                if (Constants.mBleDeviceService.isBluetoothEnabled()) Constants.mScanner.startScan(filters, Constants.mSettings, scanCallback);
                // The timer starts even when startScan was skipped, so the retry button still
                // appears after 30 ticks.
                startObservable();
            } else {
                isScanning = false;
                if (Constants.mBleDeviceService.isBluetoothEnabled()) Constants.mScanner.stopScan(scanCallback);
                endObservable();
            }
        }
    }

    //進行觀察者模式、開始計時
    private void startObservable() {
        // onSubscribe runs during subscribe and assigns disposable, which keeps a second call from
        // creating a parallel timer.
        if (disposable == null) {
            Observable.interval(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            disposable = d;
                        }

                        @Override
                        public void onNext(Long aLong) {
                            // interval emits 0 after the first second, so aLong > 30 first holds
                            // at 31, about 32 seconds after start. Every later tick reapplies the
                            // visibility, so the not-found panel hides once any device is listed.
                            if (aLong > 30) {
                                bt_TryAgain_Step1SearchDevice.setVisibility(View.VISIBLE);//超過 30s
                                ll_NotFindDevice_Step1SearchDevice.setVisibility(deviceScanList.size() > 0 ? View.GONE : View.VISIBLE);//超過 30s 且 deviceScanList裡面為 0，才有作用
                            } else {
                                bt_TryAgain_Step1SearchDevice.setVisibility(View.GONE);//低於 30s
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

    //結束觀察者模式
    private void endObservable() {
        // Resetting to null lets the next startObservable create a new timer that counts from 0.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    // 透過"EventBus"接收"DeviceScanAdapter"返回的資料
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeviceScanEvent deviceScanEvent) {
        // Events carrying any other nav string are ignored.
        if (deviceScanEvent.getNav().equals("DeviceScanAdapter_to_Step1_SearchDeviceFragment")) {
            Log.e("EventBus回傳", deviceScanEvent.getDeviceScan().getDeviceName());

            // DeviceDb's static fields carry the selected device to the next step, which is
            // reached by the navigation below.
            DeviceDb.name = deviceScanEvent.getDeviceScan().getDeviceName();//裝置名稱 => 存到 DeviceDb
            DeviceDb.macAddress = deviceScanEvent.getDeviceScan().getDeviceMac();//MAC位址 => 存到 DeviceDb
            DeviceDb.mDevice = deviceScanEvent.getDeviceScan().getBluetoothDevice();//裝置物件 => 存到 DeviceDb

            // 轉頁動作
            NavController navController = Navigation.findNavController(getActivity(), R.id.add_device_fragment);
            navController.navigate(R.id.action_step1_SearchDeviceFragment_to_step2_BindDeviceFragment);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiverMessageEvent event) {
        // Only the "搜尋裝置" action is handled. Any message other than the two below leaves scanning
        // as it is.
        switch (event.getAction()) {
            case "搜尋裝置":
                if (event.getMessage().equals("開始搜尋裝置")) {
                    scan(true);
                } else if (event.getMessage().equals("停止搜尋裝置")) {
                    scan(false);
                }
                break;
        }
    }


    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // For example, bytes 0x1D 0x9D 0x9A give hex "1d9d9a", where "d9d9" starts at an odd
            // place, so isBindMode is false; bytes 0x02 0xD9 0xD9 give "02d9d9", where it starts
            // at place 2, so it is true.
            byte[] data = result.getScanRecord().getBytes();//target data
            // BluetoothDevice's string form is its MAC address, which serves as the key for
            // de-duplication.
            String deviceMac = String.valueOf(result.getDevice());
            String deviceName = result.getScanRecord().getDeviceName();
            BluetoothDevice bluetoothDevice = result.getDevice();
            // The bind-mode flag comes from a search of the lower-case hex of the whole
            // advertisement, byte by byte, so two adjacent 0xD9 bytes anywhere in the record
            // (hex "d9d9" at an even place) mark the device as in bind mode.
            boolean isBindMode = Convert.toHex(data).matches("(..)*d9d9.*");
            // 列表是否有重覆的
            if (deviceScanList.stream().noneMatch(o -> o.getDeviceMac().equals(deviceMac))) {
                // 將資料添加到清單
                deviceScanList.add(new DeviceScan(deviceName, deviceMac, bluetoothDevice, isBindMode));
                // A MAC not yet listed is added at the end with its current flag.
                deviceScanAdapter.notifyDataSetChanged();
            }
            //同一裝置的配對模式改變時，更新清單中的資料
            if (deviceScanList.size() != 0) {
                // A newly added entry always matches its own flag, so nothing changes for it. An
                // existing entry whose flag has flipped is removed and re-added at the end, which
                // moves it to the bottom of the list. When the loop reaches it again, the flag now
                // matches.
                for (int i = 0; i < deviceScanList.size(); i++) {
                    if (deviceScanList.get(i).getDeviceMac().equals(deviceMac)) {
                        if (deviceScanList.get(i).isBindMode() != isBindMode) {
                            deviceScanList.remove(i);
                            // 將資料添加到清單
                            deviceScanList.add(new DeviceScan(deviceName, deviceMac, bluetoothDevice, isBindMode));
                            deviceScanAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            //清單有裝置才顯示
            rv_DeviceList_Step1SearchDevice.setVisibility(deviceScanList.size() > 0 ? View.VISIBLE : View.GONE);

            try {
                // Logs the raw advertisement bytes of every result, including repeated ones.
                Log.e("藍芽搜尋結果", LockPacket.getHexString(data));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are ignored; the list changes only through onScanResult.
            return;
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Scan failures are not reported; the timer still shows the retry button after 30
            // ticks.
            return;
        }
    };
}

/*
 * Lists the lock devices of the selected home and lets the user switch homes, add a device or open
 * a lock's control screen. Loading is a chain on worker threads: onResume starts a Home query that
 * posts a StringEvent when done. The main-thread handler then finds the home whose timestamp
 * equals SavedData's selected home and queries that home's devices. That query posts a second
 * StringEvent, which fills or hides the list. Home picks from the dialog (HomeEvent) and device
 * taps (DeviceEvent) also arrive through EventBus, registered only from onStart to onStop.
 */
package com.seltedor.i_lock.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.adapter.DeviceAdapter;
import com.seltedor.i_lock.adapter.SelectHomeListAdapter;
import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.eventbus.DeviceEvent;
import com.seltedor.i_lock.data.eventbus.HomeEvent;
import com.seltedor.i_lock.data.eventbus.StringEvent;
import com.seltedor.i_lock.data.object.Device;
import com.seltedor.i_lock.data.object.Home;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.data.value.HomeDb;
import com.seltedor.i_lock.ui.AddDevice.AddDeviceActivity;
import com.seltedor.i_lock.ui.HomeManagement.HomeManagementActivity;
import com.seltedor.i_lock.ui.LockControl.LockControlActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceFragment extends Fragment implements View.OnClickListener {

    private TextView tv_Family_Device; //家庭名稱
    private TextView tv_Name_Device; //管理者名稱

    private LinearLayout ll_NoData_Device; //目前無任何鎖
    private LinearLayout ll_AddNewDevice_Device; //新增鎖的按鈕
    private LinearLayout ll_Family_Device; //目前所在的家庭按鈕

    private RecyclerView rv_DeviceList_Device;//設備清單recyclerView

    /**
     * Worker threads replace these lists outright; the handlers read whichever list is current
     * when their event arrives.
     */
    private List<Home> homeList = new ArrayList<>(); // 家庭列表
    private List<Device> deviceList = new ArrayList<>(); // 設備列表
    /**
     * Null until a home-list load finds the saved timestamp or a home is picked in the dialog; the
     * add-device and switch-home taps both check it.
     */
    private Home selectedHome; //被使用者選擇的家庭

    private DeviceAdapter deviceAdapter;
    private SelectHomeListAdapter selectHomeListAdapter; // 選擇家庭的RecycerView Adapter
    /**
     * Kept so the HomeEvent handler can dismiss the dialog once a home is picked.
     */
    private Dialog selectedHomeDialog;

    public DeviceFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SavedData.getInstance(getActivity()); //  建立並連接SharedPreferences
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { // 建立畫面
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        //向出像Inflate，拿到的就是layout的東西。
        rv_DeviceList_Device = view.findViewById(R.id.rv_DeviceList_Device);
        rv_DeviceList_Device.setLayoutManager(new LinearLayoutManager(getActivity()));

        tv_Name_Device = view.findViewById(R.id.tv_Name_Device);
        tv_Family_Device = view.findViewById(R.id.tv_Family_Device);
        ll_NoData_Device = view.findViewById(R.id.ll_NoData_Device);


        ll_AddNewDevice_Device = view.findViewById(R.id.ll_AddNewDevice_Device);
        ll_Family_Device = view.findViewById(R.id.ll_Family_Device);

        ll_AddNewDevice_Device.setOnClickListener(this);
        ll_Family_Device.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) { // 執行方法
        super.onViewCreated(view, savedInstanceState);
        //這個View已經從onCreateView()回傳，但還未被添加到layout中。

        ll_Family_Device.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStart() { // 執行方法
        super.onStart();
        // Events posted while the fragment is stopped have no subscriber here, so a load that
        // finishes then updates its list field but not the views.
        EventBus.getDefault().register(this);  // 註冊EventBus
    }

    @Override
    public void onStop() { // 執行方法
        super.onStop();
        EventBus.getDefault().unregister(this);  // 註銷EventBus
    }

    @Override
    public void onResume() { // 執行方法
        super.onResume();

        // onResume runs after onStart, so this fragment is already registered when the loads post
        // their completion events.
        updateList(); //取得資料
        tv_Name_Device.setText(SavedData.getAdminName()); //設定名字
    }

    private void loadDataInDatabase_Home() { // 從DB讀取資料
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each load opens its own helper and readable database and closes it right after
                // the query; the list is assigned on this worker thread and read later on the main
                // thread.
                LockSQLiteHelper myDbHelper = new LockSQLiteHelper(getActivity());
                SQLiteDatabase db = myDbHelper.getReadableDatabase();
                homeList = DBGetAndSet.getHomeList(db, "SELECT * FROM Home");
                db.close();
                EventBus.getDefault().post(new StringEvent("載入HomeList完成", "DeviceFragment")); //讓EventBus發送訊息
            }
        }).start();
    }

    private void loadDataInDatabase_Device(final long timestamp) { // 從DB讀取資料
        new Thread(new Runnable() {
            @Override
            public void run() {
                LockSQLiteHelper myDbHelper = new LockSQLiteHelper(getActivity());
                SQLiteDatabase db = myDbHelper.getReadableDatabase();
                // Matches devices by home timestamp, for example a home with timestamp 42 selects
                // rows whose targetHomeTimestamp is '42'.
                deviceList = DBGetAndSet.getDeviceList(db, "SELECT * FROM Device WHERE targetHomeTimestamp = '" + timestamp + "'");
                db.close();
                EventBus.getDefault().post(new StringEvent("載入DeviceList完成", "DeviceFragment")); //讓EventBus發送訊息
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_AddNewDevice_Device:
                // A saved value of 0 means no home has been chosen; a non-zero value with
                // selectedHome still null means the saved home was not found, and it shows the
                // same dialog.
                if (SavedData.getSelectedHome() == 0) { //沒有家庭不能新增網路鎖
                    showNoneHomeDialog();
                } else {
                    if (selectedHome != null) {  //有家庭，進入新增網路鎖功能
                        // Copies the selected home into the shared static HomeDb before
                        // AddDeviceActivity starts, so that snapshot matches this home when the
                        // new screen opens.
                        HomeDb.setHomeDb(selectedHome);
                        Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
                        startActivity(intent);//Start a new activity
                    } else {
                        Log.e("148", "錯誤:SaveData的HomeTimestamp不是0 資料庫卻找不到該Home");
                        showNoneHomeDialog();
                    }
                }
                break;
            case R.id.ll_Family_Device:
                // Does nothing until a load or pick has set selectedHome.
                if (selectedHome != null) { //從DB界面讀取的家庭
                    showHomeListDialog();
                }
                break;
        }
    }

    /**
     * The lists are empty until the loads finish, while the adapter keeps the rows it shows;
     * devices load only after the home list completes, chained through the StringEvent.
     */
    private void updateList() { // 更新資料
        // selectedHome is not reset here, so if the reload finds no matching home it keeps its
        // previous value and that home's devices are loaded again.
        homeList.clear();
        deviceList = new ArrayList<>();
        loadDataInDatabase_Home();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeviceEvent event) { // 事件EventBus接收方法
        if (event.getNav().equals("DeviceAdapter_to_DeviceFragment")) {
            Log.e("DeviceFragment_EventBus回傳", event.getDevice().getName() + " " + event.getDevice().getMacAddress() + " " + event.getDevice().getTimestamp());

            // setDeviceDb copies only name, MAC, home and timestamp, so the Device object itself
            // is stored as targetDevice before LockControlActivity opens.
            DeviceDb.setDeviceDb(event.getDevice()); //設定Device暫存資料
            DeviceDb.targetDevice = event.getDevice(); //確定新的targetDevice

            Intent intent = new Intent(getActivity(), LockControlActivity.class);
            startActivity(intent); //Start a new activity
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HomeEvent event) { // 事件EventBus接收方法
        if (event.getNav().equals("SelectHomeListAdapter_to_DeviceFragment")) {
            Log.e("DeviceFragment_EventBus回傳", event.getHome().getName() + " " + event.getHome().getTimestamp());

            // The new selection is saved to SavedData and selectedHome right after the device load
            // starts, and the later StringEvent fills the list with the picked home's devices.
            deviceList = new ArrayList<>();// 先清空預設訊息
            loadDataInDatabase_Device(event.getHome().getTimestamp()); //重啟讀取功能

            // Saving the timestamp makes the next onResume reload pick this same home.
            SavedData.setSelectedHome(event.getHome().getTimestamp());//設定selectedHomeTimestamp
            selectedHome = event.getHome(); //設定新的selectedHome

            tv_Family_Device.setText(event.getHome().getName()); //設定家庭名稱

            if (selectedHomeDialog != null) { //關閉選擇家庭的動態視窗
                selectedHomeDialog.dismiss();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StringEvent event) { // 事件EventBus接收方法
        // Every StringEvent shares one type, so the target check drops events meant for other
        // subscribers.
        if (event.getTarget().equals("DeviceFragment")) {
            String str = event.getMessage();
            switch (str) {
                case "載入DeviceList完成":
                    if (deviceList.size() != 0) { // 有設備
                        rv_DeviceList_Device.setVisibility(View.VISIBLE);
                        ll_NoData_Device.setVisibility(View.GONE);

                        // A new adapter is built on each load over the deviceList reference
                        // current at that moment.
                        deviceAdapter = new DeviceAdapter(getActivity(), deviceList);
                        rv_DeviceList_Device.setAdapter(deviceAdapter);
                    } else { // 無設備
                        rv_DeviceList_Device.setVisibility(View.GONE);
                        // The empty-state layout replaces the list when the chosen home has no
                        // devices.
                        ll_NoData_Device.setVisibility(View.VISIBLE);
                    }
                    break;
                case "載入HomeList完成":
                    if (homeList.size() != 0) {
                        for (Home home : homeList) {
                            // Matching is by timestamp: with a saved selected home of 42, the home
                            // whose getTimestamp is 42 is copied into a new Home; if several homes
                            // match, the last one in the list wins.
                            if (home.getTimestamp() == SavedData.getSelectedHome()) {
                                selectedHome = new Home(home.getName(), home.getLocation(), home.getTimestamp()); //以timestamp找家庭
                            }
                        }
                        if (selectedHome != null) {
                            ll_Family_Device.setVisibility(View.VISIBLE);
                            tv_Family_Device.setText(selectedHome.getName()); //設定家庭名稱
                            loadDataInDatabase_Device(selectedHome.getTimestamp()); //啟動讀取功能
                        } else {
                            // No match and no earlier selection, so no device load runs and the
                            // switch-home button stays hidden.
                            Log.e("213", "錯誤:selectedHome是Null 資料庫比對不到Home");
                        }
                    } else {
                        // With no homes, no device load runs and the device views are left as they
                        // were.
                        Log.e("217", "資料庫尚未有家庭");
                    }
                    break;
            }
        }
    }

    public void showNoneHomeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") final View dialogView = getLayoutInflater().inflate(R.layout.dialog_none_home, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        // ColorDrawable(0) is fully transparent, so only the inflated layout's own background
        // shows around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();

        TextView tv_GoAddHome_DialogNoneHome = dialogView.findViewById(R.id.tv_GoAddHome_DialogNoneHome);
        tv_GoAddHome_DialogNoneHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //前往家庭管理新增家庭

                Intent intent_goHomeManagement = new Intent(getActivity(), HomeManagementActivity.class);
                // HomeManagementActivity receives DeviceFragment as the name of the screen that
                // opened it.
                intent_goHomeManagement.putExtra("來自哪個頁面", "DeviceFragment"); //告訴HomeManagementActivity目前在哪一個頁面
                startActivity(intent_goHomeManagement);

                dialog.dismiss();
            }
        });
    }

    private void showHomeListDialog() { //點選家庭選擇後，需要顯示出來的Dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") final View dialogView = getLayoutInflater().inflate(R.layout.dialog_home_list, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Places the home picker at the top of the screen rather than centred.
        dialog.getWindow().setGravity(Gravity.TOP);
        dialog.show();
        // Kept so the HomeEvent handler can close this dialog after a pick.
        selectedHomeDialog = dialog;

        TextView tv_Name_DialogHomeList = dialogView.findViewById(R.id.tv_Name_DialogHomeList);
        TextView tv_Family_DialogHomeList = dialogView.findViewById(R.id.tv_Family_DialogHomeList);

        // The dialog header copies the fragment's current admin name and home name straight from
        // its views.
        tv_Name_DialogHomeList.setText(tv_Name_Device.getText().toString());
        tv_Family_DialogHomeList.setText(tv_Family_Device.getText().toString());

        RecyclerView rv_HomeList_DialogHomeList = dialogView.findViewById(R.id.rv_HomeList_DialogHomeList);
        rv_HomeList_DialogHomeList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The HomeEvent handler above acts only on nav SelectHomeListAdapter_to_DeviceFragment,
        // and it closes this dialog through selectedHomeDialog.
        selectHomeListAdapter = new SelectHomeListAdapter(getActivity(), homeList,selectedHome); //将Data传递给Adapter，产生Adapter
        rv_HomeList_DialogHomeList.setAdapter(selectHomeListAdapter);

    }
}

/*
 * Lists the periodic passwords stored for the current device and flags the ones the lock no longer
 * holds. Each time the fragment resumes, updateList asks the BLE service for the lock's periodic
 * password list, reconnecting first if the link is down. The reply comes back on the main thread
 * as a ReceiverMessageEvent through EventBus, which is registered only between onStart and onStop.
 * A comma-separated ID reply starts a background database read, and those rows are checked against
 * the IDs before they reach the adapter. A row tap returns as a PeriodicPasswordEvent that stores
 * the entry for editing and opens the edit screen, while one shared progress dialog with a
 * ten-second timer covers each wait.
 */
package com.seltedor.i_lock.ui.LockSetting.TemporaryPassword.PeriodicPassword;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seltedor.i_lock.API.Constants;
import com.seltedor.i_lock.R;
import com.seltedor.i_lock.adapter.PeriodicPasswordAdapter;
import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.eventbus.PeriodicPasswordEvent;
import com.seltedor.i_lock.data.eventbus.ReceiverMessageEvent;
import com.seltedor.i_lock.data.object.PeriodicPassword;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.data.value.LockSecretEditingDB;
import com.seltedor.i_lock.service.BleDeviceService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PeriodicPasswordListFragment extends Fragment implements View.OnClickListener {
    private ImageView iv_Back_PeriodicPasswordList;
    private LinearLayout ll_NoData_PeriodicPasswordList, ll_AddNewPassword_PeriodicPasswordList;
    private RecyclerView rv_PeriodicPasswordList_PeriodicPasswordList;
    private List<PeriodicPassword> periodicPasswordList = new ArrayList<>();
    private PeriodicPasswordAdapter periodicPasswordAdapter;
    /**
     * Holds the marker string only while updateList is waiting on a reconnect. The connection
     * handler checks and clears it, so only a reconnect started here re-sends the upload command.
     */
    private String callAPI = "";
    /**
     * Starts as a snapshot taken from the service when the view is created, then follows the
     * connected/unconnected events.
     */
    private boolean isConnected = false;
    /**
     * Number of database rows from the last load, passed to the add screen as "AddPasswordNumber".
     * It stays 0 until a load finishes.
     */
    private int addPasswordNum = 0;
    /**
     * Both the dialog and its timeout timer are created lazily on first use and then reused for
     * every later wait.
     */
    private AlertDialog progressDialog;
    private CountDownTimer cdt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_periodic_password_list, container, false);
        iv_Back_PeriodicPasswordList = view.findViewById(R.id.iv_Back_PeriodicPasswordList);
        ll_NoData_PeriodicPasswordList = view.findViewById(R.id.ll_NoData_PeriodicPasswordList);
        ll_AddNewPassword_PeriodicPasswordList = view.findViewById(R.id.ll_AddNewPassword_PeriodicPasswordList);

        rv_PeriodicPasswordList_PeriodicPasswordList = view.findViewById(R.id.rv_PeriodicPasswordList_PeriodicPasswordList);
        rv_PeriodicPasswordList_PeriodicPasswordList.setLayoutManager(new LinearLayoutManager(getActivity()));
        ll_AddNewPassword_PeriodicPasswordList.setOnClickListener(this);
        iv_Back_PeriodicPasswordList.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read here because onResume runs after view creation, so updateList sees this value on
        // its first call.
        isConnected = BleDeviceService.getConnectionStatus();//取得藍芽連線狀態
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_Back_PeriodicPasswordList:
                Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).popBackStack();
                break;
            case R.id.ll_AddNewPassword_PeriodicPasswordList://新增週期性密碼
                Bundle bundle = new Bundle();
                // The add screen receives the row count from the most recent database load.
                bundle.putInt("AddPasswordNumber", addPasswordNum);
                Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).navigate(R.id.action_periodicPasswordListFragment_to_addPeriodicPasswordFragment, bundle);
                break;
        }
    }

    private void updateList() {
        periodicPasswordList.clear();
        // Shown before the branch so that both the direct command and the reconnect are covered.
        // It is closed by the next connection or upload event, or by the ten-second timer.
        showProgressDialog();
        //判斷藍芽連線狀態
        if (isConnected) {
            //呼叫藍芽指令
            Constants.mBleDeviceService.sendUploadPeriodicPwCommand();
        } else {
            //重新連線
            callAPI = "載入週期性密碼清單";
            // The result of this call comes back as an ACTION_CONNECTION event, which sends the
            // command if callAPI still holds the marker.
            Constants.mBleDeviceService.connect(DeviceDb.macAddress, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //註冊 EventBus();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        //反註冊 EventBus();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list refreshes from the lock after returning from the add
        // or edit screens.
        updateList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog and cancels the timer so that neither outlives the fragment.
        closeProgressDialog();
    }

    /**
     * Reads the device's rows off the main thread, then builds a parallel flag array on the UI
     * thread and hands both to the adapter. fromLockIDList holds the IDs the lock reported.
     */
    private void loadDataInDatabase(String[] fromLockIDList) {
        // Captured before the thread starts, because getActivity can return null once the fragment
        // is detached.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                LockSQLiteHelper dbHelper = new LockSQLiteHelper(activity);

                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // Rows are matched by DeviceDb.timestamp, which is concatenated into the SQL text.
                String SQLPeriodicPasswordList = "SELECT * FROM PeriodicPassword WHERE targetDeviceTimestamp ='" + DeviceDb.timestamp + "'";
                final List<PeriodicPassword> periodicPasswordList = DBGetAndSet.getPeriodicPasswordList(db, SQLPeriodicPasswordList);
                // The database is closed before the UI post, since the list has already been
                // copied out.
                db.close();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The thread may finish after the fragment is detached. In that case its
                        // views and getActivity must not be touched.
                        if (!isAdded()) return;
                        addPasswordNum = periodicPasswordList.size();
                        if (periodicPasswordList.size() != 0) {
                            rv_PeriodicPasswordList_PeriodicPasswordList.setVisibility(View.VISIBLE);
                            ll_NoData_PeriodicPasswordList.setVisibility(View.GONE);
                            //判斷此密碼是否在鎖端沒有(true = 鎖上無密碼 ; false = 鎖上有密碼)
                            boolean[] periodicPasswordNotOnLock = new boolean[periodicPasswordList.size()];//boolean陣列預設狀態為false
                            //尋找有哪些資料不在鎖端上
                            for (int i = 0; i < periodicPasswordList.size(); i++) {
                                periodicPasswordNotOnLock[i] = true;//假設此密碼是在鎖端沒有
                                // Example: the lock reports "3","5" and the rows have IDs 3 and 4,
                                // so the flags become false and true.
                                for (String s : fromLockIDList) {
                                    if (s.equals(String.valueOf(periodicPasswordList.get(i).getSecretId()))) {
                                        periodicPasswordNotOnLock[i] = false;//若資料庫的密碼存在鎖端就改成false表示有在鎖端
                                        break;
                                    }
                                }
                            }
                            //重複id的密碼，將較舊的一筆標記為鎖上無密碼
                            for (int i = 0; i < periodicPasswordList.size(); i++) {
                                // Starting j at i and skipping i == j compares each pair of rows
                                // once. Example: rows 0 and 2 share ID 7 with timestamps 100 and
                                // 200, so row 0, the older one, is flagged. When the timestamps
                                // are equal, the else branch flags row i.
                                for (int j = i; j < periodicPasswordList.size(); j++) {
                                    if (i != j) {
                                        if (periodicPasswordList.get(i).getSecretId().equals(periodicPasswordList.get(j).getSecretId())) {
                                            Log.e("第" + (i + 1) + "筆和第" + (j + 1) + "筆重複id", "id = " + periodicPasswordList.get(i).getSecretId());
                                            if (periodicPasswordList.get(i).getTimestamp() > periodicPasswordList.get(j).getTimestamp()) {
                                                if (!periodicPasswordNotOnLock[j]) {
                                                    periodicPasswordNotOnLock[j] = true;
                                                }
                                            } else {
                                                if (!periodicPasswordNotOnLock[i]) {
                                                    periodicPasswordNotOnLock[i] = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The flags array is indexed the same way as the list, so the adapter
                            // pairs entry k with flag k.
                            periodicPasswordAdapter = new PeriodicPasswordAdapter(getActivity(), periodicPasswordList, periodicPasswordNotOnLock);
                            rv_PeriodicPasswordList_PeriodicPasswordList.setAdapter(periodicPasswordAdapter);
                        } else {
                            rv_PeriodicPasswordList_PeriodicPasswordList.setVisibility(View.GONE);
                            ll_NoData_PeriodicPasswordList.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PeriodicPasswordEvent event) {
        // Only events tagged with this navigation string are handled here. Any other
        // PeriodicPasswordEvent is ignored.
        if (event.getNav().equals("PeriodicPasswordAdapter_to_PeriodicPasswordListFragment")) {
            Log.e("EventBus回傳", event.getPeriodicPassword().getName() + " " + event.getPeriodicPassword().getSecretId() + " " + event.getPeriodicPassword().getPassword() + " " + event.getPeriodicPassword().getTimestamp());
            // The chosen entry and its expired flag go to LockSecretEditingDB before the edit
            // screen opens.
            LockSecretEditingDB.setPeriodicPasswordEditingDB(event.getPeriodicPassword(), event.isExpired());
            Bundle bundle = new Bundle();
            // The row's formatted start, end and repeat text are passed along so the edit screen
            // gets the same strings.
            bundle.putString("tv_StartTime_EditPeriodicPassword", event.getTv_StartTime_ListviewPeriodicPassword());
            bundle.putString("tv_EndTime_EditPeriodicPassword", event.getTv_EndTime_ListviewPeriodicPassword());
            bundle.putString("tv_Repeat_EditPeriodicPassword", event.getTv_Repeat_ListviewPeriodicPassword());
            Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).navigate(R.id.action_periodicPasswordListFragment_to_editPeriodicPasswordFragment, bundle);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiverMessageEvent event) {
        switch (event.getAction()) {
            case "com.example.bluetooth.le.ACTION_CONNECTION"://ReStart->Connect
                // Closed on both outcomes. The connected branch opens it again if it goes on to
                // send the command.
                closeProgressDialog();
                //如果是重新連線的藍芽訊息
                if (event.getMessage().equals("connected")) {
                    isConnected = true;
                    if (callAPI.equals("載入週期性密碼清單")) {
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_connect), Toast.LENGTH_SHORT).show();
                        showProgressDialog();
                        // The Handler binds to the main looper, because this subscriber runs in
                        // ThreadMode.MAIN. The command waits CALL_API_DELAY_TIME after the
                        // connection succeeds.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Constants.mBleDeviceService.sendUploadPeriodicPwCommand();
                            }
                        }, Constants.CALL_API_DELAY_TIME);//連線成功  間隔一段時間後  再發送指令
                    }
                } else if (event.getMessage().equals("unconnected")) {
                    isConnected = false;
                    // On a failed reconnect the pending request is dropped and the list is not
                    // loaded.
                    if (callAPI.equals("載入週期性密碼清單")) {
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_disconnect), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case "com.example.bluetooth.le.ACTION_UPLOAD_PERIODIC_PASSWORD_LIST":
                closeProgressDialog();
                // A reply containing the error text counts as a failure. Any other reply is
                // treated as a comma-separated ID list, for example "1,4,9" becomes ["1","4","9"].
                if (event.getMessage().contains("錯誤")) {
                    Toast.makeText(getActivity(), getString(R.string.toast_loading_failed), Toast.LENGTH_SHORT).show();
                    rv_PeriodicPasswordList_PeriodicPasswordList.setVisibility(View.GONE);
                    ll_NoData_PeriodicPasswordList.setVisibility(View.VISIBLE);
                } else {
                    loadDataInDatabase(event.getMessage().split(","));
                }
                break;
        }
    }

    /**
     * Builds a new layout and spinner on every call, but only the first call's view is used,
     * because the dialog is built once and reused.
     */
    private void showProgressDialog() {
        // 會有資料傳輸的過程，因此會需要遮罩(轉圈圈的部分)
        LinearLayout llLayout = new LinearLayout(getActivity());
        llLayout.setMinimumHeight(300);
        llLayout.setGravity(Gravity.CENTER);
        llLayout.setOrientation(LinearLayout.VERTICAL);
        ProgressBar pb = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
        pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);
        llLayout.addView(pb);
        if (progressDialog == null) {
            AlertDialog.Builder pdb = new AlertDialog.Builder(getActivity());
            // The dialog is not cancelable, so it only goes away through closeProgressDialog.
            pdb.setCancelable(false);
            pdb.setView(llLayout);
            progressDialog = pdb.create();
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        // Counts down 10000 ms in 1000 ms ticks, logging the seconds left, and closes the dialog
        // when it finishes.
        if (cdt == null) {
            cdt = new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.w("秒數", String.valueOf(millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    closeProgressDialog();//關閉等待動畫
                    cdt.cancel();
                }
            };
        }
        // Calling start again restarts the full ten-second window for each new wait.
        cdt.start();
    }

    /**
     * Called from the timer, from both event branches and from onDestroy. The null checks let it
     * run before anything has been shown.
     */
    private void closeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (cdt != null) {
            cdt.cancel();
        }
    }

}

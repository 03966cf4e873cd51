/*
 * Shows the one-time passwords stored for the current lock, after asking the lock over Bluetooth
 * which password ids it still holds. On resume, updateList either sends the upload command
 * straight away or first connects and remembers the pending request in callAPI. Results come back
 * as ReceiverMessageEvent posts: a connection event sends the delayed command, and an upload event
 * passes the reported ids to loadDataInDatabase. That method reads the stored rows on a worker
 * thread and marks each row expired or active. A modal progress dialog with a 10-second auto-close
 * covers each wait.
 */
package com.seltedor.i_lock.ui.LockSetting.TemporaryPassword.OneTimePassword;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seltedor.i_lock.API.Constants;
import com.seltedor.i_lock.R;
import com.seltedor.i_lock.adapter.OneTimePasswordAdapter;
import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.eventbus.OneTimePasswordEvent;
import com.seltedor.i_lock.data.eventbus.ReceiverMessageEvent;
import com.seltedor.i_lock.data.object.OneTimePassword;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.data.value.LockSecretEditingDB;
import com.seltedor.i_lock.service.BleDeviceService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OneTimePasswordListFragment extends Fragment implements View.OnClickListener {

    private LinearLayout ll_NoData_OneTimePasswordList, ll_AddNewPassword_OneTimePasswordList;
    private ImageView iv_Back_OneTimePasswordList;
    private RecyclerView rv_OneTimePasswordList_OneTimePasswordList;
    private AlertDialog progressDialog;
    private CountDownTimer cdt;
    private List<OneTimePassword> oneTimePasswordList = new ArrayList<>();
    private OneTimePasswordAdapter oneTimePasswordAdapter;

    /**
     * Holds a marker string while a connect was started only to load the list, so a later
     * "connected" event knows to send the upload command; it is empty otherwise.
     */
    private String callAPI = "";
    /**
     * Local copy of the link state, first read from the service in onViewCreated and then updated
     * by connection events.
     */
    private boolean isConnected = false;

    /**
     * Number of rows stored for this device at the last load, passed to the add screen as
     * "AddPasswordNumber"; it stays 0 until a load succeeds.
     */
    private int addPasswordNum = 0;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned instance is discarded; the call is kept only for what getInstance sets up
        // with the activity.
        SavedData.getInstance(getActivity());
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_one_time_password_list, container, false);
        ll_NoData_OneTimePasswordList = v.findViewById(R.id.ll_NoData_OneTimePasswordList);
        ll_AddNewPassword_OneTimePasswordList = v.findViewById(R.id.ll_AddNewPassword_OneTimePasswordList);
        iv_Back_OneTimePasswordList = v.findViewById(R.id.iv_Back_OneTimePasswordList);
        rv_OneTimePasswordList_OneTimePasswordList = v.findViewById(R.id.rv_OneTimePasswordList_OneTimePasswordList);
        rv_OneTimePasswordList_OneTimePasswordList.setLayoutManager(new LinearLayoutManager(getActivity()));

        iv_Back_OneTimePasswordList.setOnClickListener(this);
        ll_AddNewPassword_OneTimePasswordList.setOnClickListener(this);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read here, before onResume runs updateList, so the first load knows whether it must
        // connect first.
        isConnected = BleDeviceService.getConnectionStatus();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_Back_OneTimePasswordList:
                Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).popBackStack();
                break;
            case R.id.ll_AddNewPassword_OneTimePasswordList:
                Bundle b = new Bundle();
                b.putInt("AddPasswordNumber", addPasswordNum);
                Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).navigate(R.id.action_oneTimePasswordListFragment_to_addOneTimePasswordFragment, b);
                break;
        }
    }

    private void updateList() {
        // The field list is cleared here, but loadDataInDatabase builds and shows its own local
        // list instead.
        oneTimePasswordList.clear();
        showProgressDialog();
        if (isConnected) {
            Constants.mBleDeviceService.sendUploadOneTimePwCommand();
        } else {
            callAPI = "載入一次性密碼清單";
            // No command is sent here; it goes out from the ACTION_CONNECTION handler once the
            // "connected" message arrives and callAPI still holds the same marker.
            Constants.mBleDeviceService.connect(DeviceDb.macAddress, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribers are live only between onStart and onStop, so replies that arrive while the
        // fragment is stopped are not handled.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, for example after coming back from the add or edit
        // screen, so the list is rebuilt each time.
        updateList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog and stops the timer so neither outlives the fragment.
        closeProgressDialog();
    }

    /**
     * Takes the password ids the lock reported and builds the adapter with one expired flag per
     * stored row. The database read runs off the main thread, and the views are updated on the UI
     * thread.
     */
    private void loadDataInDatabase(String[] message) {
        // Captured before the thread starts because the fragment may be detached by the time the
        // worker runs.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                LockSQLiteHelper mDBHelper = new LockSQLiteHelper(activity);
                SQLiteDatabase db = mDBHelper.getReadableDatabase();
                // Selects only rows whose targetDeviceTimestamp equals the current device's
                // timestamp; this local list shadows the field of the same name.
                final List<OneTimePassword> oneTimePasswordList = DBGetAndSet.getOneTimePasswordList(db, "SELECT * FROM OneTimePassword WHERE targetDeviceTimestamp ='" + DeviceDb.timestamp + "'");
                db.close();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips all view work if the fragment was removed while the query ran.
                        if (!isAdded()) return;
                        addPasswordNum = oneTimePasswordList.size();
                        if (oneTimePasswordList.size() != 0) {
                            rv_OneTimePasswordList_OneTimePasswordList.setVisibility(View.VISIBLE);
                            ll_NoData_OneTimePasswordList.setVisibility(View.GONE);

                            //-----------------------------------------判斷是否有過期的元件-----------------------------
                            boolean[] isExpired = new boolean[oneTimePasswordList.size()];
                            // A row counts as active only if its secretId appears among the
                            // reported ids. For example, with message {"3","5"} and rows with ids
                            // 3, 3 and 7, the flags start as false, false, true.
                            for (int a = 0; a < oneTimePasswordList.size(); a++) {
                                isExpired[a] = true;
                                for (String s : message) {
                                    if (s.equals(String.valueOf(oneTimePasswordList.get(a).getSecretId())))
                                        isExpired[a] = false;
                                }
                            }

                            //---------------------------同id不同時間戳(判斷是否重覆)----------------------------------------
                            for (int a = 0; a < oneTimePasswordList.size(); a++) {
                                // For each pair of rows that share a secretId, the row with the
                                // smaller timestamp is marked expired, and on equal timestamps row
                                // a is marked. In the example, timestamps 100 and 200 for the two
                                // id-3 rows mark the first one, giving true, false, true.
                                for (int b = a; b < oneTimePasswordList.size(); b++) {
                                    if (a != b) {
                                        if (oneTimePasswordList.get(a).getSecretId().equals(oneTimePasswordList.get(b).getSecretId())) {
                                            Log.e("第" + (a + 1) + "筆和第" + (b + 1) + "筆重複id", "id = " + oneTimePasswordList.get(a).getSecretId());
                                            if (oneTimePasswordList.get(a).getTimestamp() > oneTimePasswordList.get(b).getTimestamp()) {
                                                if (!isExpired[b]) {
                                                    isExpired[b] = true;
                                                }
                                            } else {
                                                if (!isExpired[a]) {
                                                    isExpired[a] = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // A new adapter is built on each load, so the flags always match the
                            // list order.
                            oneTimePasswordAdapter = new OneTimePasswordAdapter(getActivity(), oneTimePasswordList, isExpired);
                            rv_OneTimePasswordList_OneTimePasswordList.setAdapter(oneTimePasswordAdapter);
                        } else {
                            rv_OneTimePasswordList_OneTimePasswordList.setVisibility(View.GONE);
                            ll_NoData_OneTimePasswordList.setVisibility(View.VISIBLE);
                        }

                    }
                });

            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OneTimePasswordEvent event) {
        // Only events tagged with this route are handled; other OneTimePasswordEvent posts are
        // ignored.
        if (event.getNav().equals("OneTimePasswordAdapter_to_OneTimePasswordListFragment")) {
            Log.e("EventBus回傳", event.getOneTimePassword().getName() + " " + event.getOneTimePassword().getSecretId() + " " + event.getOneTimePassword().getTimestamp());
            // The tapped password and its expired flag are stored before navigating to the edit
            // screen, which receives only the two display strings in the bundle.
            LockSecretEditingDB.setOneTimePasswordEditingDB(event.getOneTimePassword(), event.isExpired());

            Bundle b = new Bundle();
            b.putString("tv_StartTime_EditOneTimePassword", event.getTv_StartTime_ListviewOneTimePassword());
            b.putString("tv_ContinuePeriod_EditOneTimePassword", event.getTv_ContinuePeriod_ListviewOneTimePassword());
            Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).navigate(R.id.action_oneTimePasswordListFragment_to_editOneTimePasswordFragment, b);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiverMessageEvent event) {
        switch (event.getAction()) {
            case "com.example.bluetooth.le.ACTION_CONNECTION":
                // Any connection message ends the current wait, whether it succeeded or not.
                closeProgressDialog();
                if (event.getMessage().equals("connected")) {
                    isConnected = true;
                    // Only a connect started by updateList triggers the load; the marker is
                    // cleared first so a repeated "connected" event does not send the command
                    // twice.
                    if (callAPI.equals("載入一次性密碼清單")) {
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_connect), Toast.LENGTH_SHORT).show();
                        showProgressDialog();
                        // The upload command waits CALL_API_DELAY_TIME after the connection before
                        // it is sent, and a fresh progress dialog covers that wait.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Constants.mBleDeviceService.sendUploadOneTimePwCommand();
                            }
                        }, Constants.CALL_API_DELAY_TIME);
                    }
                } else if (event.getMessage().equals("unconnected")) {
                    isConnected = false;
                    // A failed connection clears the pending load, so the list stays as it was and
                    // only a toast is shown.
                    if (callAPI.equals("載入一次性密碼清單")) {
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_disconnect), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case "com.example.bluetooth.le.ACTION_UPLOAD_ONE_TIME_PASSWORD_LIST":
                closeProgressDialog();
                // Any reply containing this error word is treated as a failed load and shows the
                // empty view. Any other reply is read as comma-separated secret ids.
                if (event.getMessage().contains("錯誤")) {
                    Toast.makeText(getActivity(), getString(R.string.toast_loading_failed), Toast.LENGTH_SHORT).show();
                    rv_OneTimePasswordList_OneTimePasswordList.setVisibility(View.GONE);
                    ll_NoData_OneTimePasswordList.setVisibility(View.VISIBLE);
                } else {
                    loadDataInDatabase(event.getMessage().split(","));
                }
                break;
        }
    }

    //-----------------------------------progress dialog區
    private void showProgressDialog() {
        // A new layout and spinner are built on every call, but only the first call's layout
        // becomes the dialog view, because the dialog is created once and then reused.
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setMinimumHeight(300);
        ll.setGravity(Gravity.CENTER);
        ll.setOrientation(LinearLayout.VERTICAL);
        ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);  //----進度指示器
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);
        ll.addView(progressBar);
        if (progressDialog == null) {
            progressDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setView(ll)
                    .create();
            // A color of 0 gives a fully transparent background, so only the spinner shows.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        progressDialog.show();
        if (cdt == null) {
            // The 10-second countdown ticks once a second and closes the dialog when it ends, so
            // the screen is not locked if the lock never replies.
            cdt = new CountDownTimer(10000, 1000) {
                public void onTick(long millisUntilFinished) {
                    Log.w("秒數", String.valueOf(millisUntilFinished / 1000));
                }
                public void onFinish() {
                    closeProgressDialog();
                    cdt.cancel();
                }
            };
        }
        // Starting the single reused timer again restarts the full 10 seconds for each new wait.
        cdt.start();
    }

    /**
     * Safe to call before anything has been shown, because both fields are null-checked; it is
     * called on every reply event and in onDestroy.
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

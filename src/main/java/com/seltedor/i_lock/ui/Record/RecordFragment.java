/*
 * Loads a lock's access history, and shows it grouped by day. When the view is created, a worker
 * thread reads the LockSecret rows for DeviceDb.timestamp. The main thread then shows a progress
 * dialog and either asks the BLE service to upload the history or connects first, leaving a marker
 * in callAPI. EventBus delivers results on the main thread between onStart and onStop. Connection
 * events start the delayed upload. Log events are parsed into Records, sorted, grouped into
 * DayAndRecord entries and handed to the adapter. The secret list, the connection flag, the
 * marker, and the dialog with its timeout are state shared across these steps.
 */
package com.seltedor.i_lock.ui.Record;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seltedor.i_lock.API.Constants;
import com.seltedor.i_lock.R;
import com.seltedor.i_lock.adapter.DayAndRecordAdapter;
import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.eventbus.ReceiverMessageEvent;
import com.seltedor.i_lock.data.object.DayAndRecord;
import com.seltedor.i_lock.data.object.LockSecret;
import com.seltedor.i_lock.data.object.Record;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.service.BleDeviceService;
import com.seltedor.i_lock.util.EncryptUtil;
import com.seltedor.i_lock.util.StringTrimmerUtil;
import com.seltedor.i_lock.util.TimeComparator;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordFragment extends Fragment implements View.OnClickListener {
    /**
     * Replaced by the worker thread in loadDataInDatabase and passed to EncryptUtil.logAnalysis
     * for each log entry; the upload is only requested after this assignment.
     */
    private List<LockSecret> lockSecretList = new ArrayList<>();
    private List<Record> recordList = new ArrayList<>();
    private List<DayAndRecord> dayAndRecordList = new ArrayList<>();
    private ImageView iv_Back_Record;
    private RecyclerView rv_dayList_Record;
    private DayAndRecordAdapter dayAndRecordAdapter;
    /**
     * Seeded from BleDeviceService once the view exists, then kept current by connection events;
     * it decides whether loading uploads directly or connects first.
     */
    private boolean isConnected = false;
    /**
     * Holds the marker "讀取紀錄" while a connection was opened only to read records, and is empty
     * otherwise; the connection handler clears it so later connect or disconnect events trigger
     * nothing extra.
     */
    private String callAPI = "";
    /**
     * Created lazily in showProgressDialog and reused on later calls, like the timer below.
     */
    private AlertDialog progressDialog;
    private CountDownTimer cdt;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SavedData.getInstance(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record, container, false);
        iv_Back_Record = view.findViewById(R.id.iv_Back_Record);
        rv_dayList_Record = view.findViewById(R.id.rv_dayList_Record);

        rv_dayList_Record.setLayoutManager(new LinearLayoutManager(getActivity()));
        iv_Back_Record.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isConnected = BleDeviceService.getConnectionStatus();
        loadDataInDatabase();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only while the fragment is started, so a log or connection event
        // posted while it is stopped is not handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void loadDataInDatabase() {
        // Captured on the main thread so the worker can build the helper and post back with
        // runOnUiThread without calling getActivity from the background.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                LockSQLiteHelper lockSQLiteHelper = new LockSQLiteHelper(activity);
                SQLiteDatabase sqLiteDatabase = lockSQLiteHelper.getReadableDatabase();
                // 建立SQL語句
                String strSQL = "SELECT * FROM LockSecret Where targetDeviceTimestamp = '" + DeviceDb.timestamp + "'";
                lockSecretList = DBGetAndSet.getLockSecretList(sqLiteDatabase, strSQL);

                // 關閉資料流
                sqLiteDatabase.close();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may be detached while the query runs; showProgressDialog
                        // needs getResources, which a detached fragment cannot provide.
                        if (!isAdded()) return;
                        showProgressDialog();
                        if (isConnected) {
                            // The reply comes back as an ACTION_GET_LOG event.
                            Constants.mBleDeviceService.uploadLockHistory();
                        } else {
                                // Set before connecting so the connection event knows an upload is
                                // pending.
                                callAPI = "讀取紀錄";
                                Constants.mBleDeviceService.connect(DeviceDb.macAddress, null);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_Back_Record:
                getActivity().finish();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiverMessageEvent event) {
        switch (event.getAction()) {
            case "com.example.bluetooth.le.ACTION_CONNECTION":
                // Every connection event closes the dialog, whether or not a read was pending.
                closeProgressDialog();
                if (event.getMessage().equals("connected")) {
                    isConnected = true;
                    if (callAPI.equals("讀取紀錄")) {
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_connect), Toast.LENGTH_SHORT).show();
                        // The upload waits Constants.CALL_API_DELAY_TIME after the connection
                        // instead of starting immediately.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Constants.mBleDeviceService.uploadLockHistory();
                            }
                        }, Constants.CALL_API_DELAY_TIME);
                    }
                } else if (event.getMessage().equals("unconnected")) {
                    isConnected = false;
                    if (callAPI.equals("讀取紀錄")) {
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_disconnect), Toast.LENGTH_SHORT).show();
                        // A disconnect while a read was pending ends the hosting activity.
                        getActivity().finish();
                    }
                }
                break;
            case "com.example.bluetooth.le.ACTION_GET_LOG":
                closeProgressDialog();
                // Each upload is shown whole, so the records of an earlier one go first.
                recordList.clear();
                dayAndRecordList.clear();
                parseRecordList(event.getMessage());
                // Grouping follows this order: the group order and DeviceDb.lastRecord both come
                // from the sorted list.
                recordList.sort(new TimeComparator());
                showRecordData();
                break;
        }
    }

    private void showRecordData() {
        // Each record is placed in the group with the same year, month and day, or it starts a new
        // group. For example, sorted records dated 5th, 5th, 4th give two groups, [5th: r1, r2]
        // and [4th: r3]. A new group is only created when no match exists, so days stay unique and
        // at most one group takes each record.
        for (Record record : recordList) {
            boolean isArrayListContainThis = false;
            if (dayAndRecordList.size() != 0) {
                for (DayAndRecord dayAndRecord : dayAndRecordList) {
                    if (dayAndRecord.getYear().equals(record.getYear()) &&
                            dayAndRecord.getMonth().equals(record.getMonth()) &&
                            dayAndRecord.getDay().equals(record.getDay())) {
                        dayAndRecord.getRecordList().add(record);
                        isArrayListContainThis = true;
                    }
                }
            }
            if (!isArrayListContainThis) {
                List<Record> newRecordList = new ArrayList<>();
                newRecordList.add(record);
                dayAndRecordList.add(new DayAndRecord(record.getYear(), record.getMonth(), record.getDay(), newRecordList));
            }
        }
        if (dayAndRecordList.size() != 0) {
            dayAndRecordAdapter = new DayAndRecordAdapter(getActivity(), dayAndRecordList, new DayAndRecordAdapter.OnItemClick() {
                @Override
                public void onItemClick(Record record, DayAndRecord dayAndRecord) {
                    Log.e("record資料", record.toString());
                }
            });
            // The first group was started by the first sorted record, which is also first in that
            // group, so this is the first record of the sorted list.
            DeviceDb.lastRecord = dayAndRecordList.get(0).getRecordList().get(0);
            rv_dayList_Record.setAdapter(dayAndRecordAdapter);

        } else {
            // Cleared when nothing was parsed, so an earlier upload's value is not kept.
            DeviceDb.lastRecord = null;
            Log.e("無資料", "dayAndRecordList沒有資料");
        }
    }

    private void parseRecordList(String receiverMessage) {
        // The first two hex characters after the marker are read as a byte. For example, "05…"
        // gives 5 and shows the list, while "00", or fewer than two characters, hides it.
        String result = StringTrimmerUtil.after(receiverMessage, "540001");
        int recordTypeValue = 0;
        if (result.length() >= 2) {
            recordTypeValue = Integer.parseInt(result.substring(0, 2), 16);
        }
        if (recordTypeValue > 0) {
            rv_dayList_Record.setVisibility(View.VISIBLE);
        } else {
            rv_dayList_Record.setVisibility(View.INVISIBLE);
        }

        String hexLog;
        // The log body starts two characters after "1b00" and ends before "5a0004".
        String preYearAfterString = StringTrimmerUtil.after(receiverMessage, "1b00");
        hexLog = preYearAfterString.substring(2);

        String keyWordString = "5a0004";
        hexLog = StringTrimmerUtil.before(hexLog, keyWordString);

        // Entries are fixed 36-character slices, and integer division drops a trailing partial
        // slice. For example, 80 characters give two entries, and the last 8 characters are
        // ignored.
        for (int i = 0; i < hexLog.length() / 36; i++) {
            String rawData = hexLog.substring(i * 36, (i + 1) * 36);
            recordList.add(EncryptUtil.logAnalysis(getActivity(), rawData, lockSecretList, DeviceDb.targetDevice));
        }
    }

    /**
     * 展示提示框
     *
     */
    private void showProgressDialog() {
        // A new layout and spinner are built on each call, but only the first call's view ends up
        // in the dialog, because the dialog is created once.
        LinearLayout containerLayout = new LinearLayout(getActivity());
        containerLayout.setMinimumHeight(300);
        containerLayout.setGravity(Gravity.CENTER);
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);
        containerLayout.addView(progressBar);
        if (progressDialog == null) {
            progressDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setView(containerLayout)
                    .create();
            // A transparent window background leaves only the spinner visible.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        if (cdt == null) {
            // Ten-second timeout with one-second ticks that only log. onFinish closes the dialog
            // when no reply has come. Calling start again on the reused timer restarts the count.
            cdt = new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long l) {
                    Log.w("秒數", String.valueOf((l / 1000)));
                }

                @Override
                public void onFinish() {
                    closeProgressDialog();
                    cdt.cancel();
                }
            };
        }
        cdt.start();
    }

    private void closeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (cdt != null) {
            // Stops the timeout once a reply or connection event has closed the dialog, so
            // onFinish does not run later.
            cdt.cancel();
        }
    }
}

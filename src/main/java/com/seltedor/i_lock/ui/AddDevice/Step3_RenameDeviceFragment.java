/*
 * Last step of adding a lock. Done reads a trimmed name and, if it is not empty, writes it on a
 * background thread into three tables keyed by TempDb.deviceTimestamp, then finishes the activity
 * on the UI thread. Empty input only shows a toast, and Back finishes without writing anything.
 * Whatever key TempDb.deviceTimestamp holds when Done is pressed decides which rows change.
 */
package com.seltedor.i_lock.ui.AddDevice;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.value.TempDb;

/**
 * 命名裝置: the bound lock was saved as "---"; its name is written to the Device, User and
 * LockSecret rows of TempDb.deviceTimestamp, then the activity closes.
 */
public class Step3_RenameDeviceFragment extends Fragment implements View.OnClickListener {
    private EditText et_Name_Step3RenameDevice;//裝置名稱
    private Button bt_Done_Step3RenameDevice;//完成

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called for its side effect only; the instance it returns is not kept.
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step3_rename_device, container, false);

        et_Name_Step3RenameDevice = view.findViewById(R.id.et_Name_Step3RenameDevice);//裝置名稱
        bt_Done_Step3RenameDevice = view.findViewById(R.id.bt_Done_Step3RenameDevice);//完成

        //點擊事件
        bt_Done_Step3RenameDevice.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 返回鍵：關閉 activity (the lock is already bound; it keeps the name "---")
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bt_Done_Step3RenameDevice) {//完成
            // Trimming makes input like "   " count as empty, so it leads to the toast below
            // rather than a blank name.
            String name = et_Name_Step3RenameDevice.getText().toString().trim();
            if (!name.equals("")) {
                // The database work runs off the UI thread; the activity closes after it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SQLiteDatabase db = new LockSQLiteHelper(getActivity()).getWritableDatabase();
                        // All three UPDATEs bind the same key, so the Device row and its name
                        // copies in User and LockSecret stay equal. The copies are matched on
                        // targetDeviceTimestamp, not on their own timestamp.
                        db.execSQL("UPDATE Device SET name=? WHERE timestamp=?", new Object[]{name, String.valueOf(TempDb.deviceTimestamp)});
                        db.execSQL("UPDATE User SET targetDeviceName=? WHERE targetDeviceTimestamp=?", new Object[]{name, String.valueOf(TempDb.deviceTimestamp)});
                        db.execSQL("UPDATE LockSecret SET targetDeviceName=? WHERE targetDeviceTimestamp=?", new Object[]{name, String.valueOf(TempDb.deviceTimestamp)});
                        db.close();
                        // finish() has to run on the UI thread, so it is posted back there after
                        // the writes and the close, and the screen closes only once the name is
                        // stored.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().finish();//关闭当前 activity
                            }
                        });
                    }
                }).start();
            } else {
                Toast.makeText(getActivity(), getString(R.string.toast_home_name_empty), Toast.LENGTH_SHORT).show();
            }
        }
    }
}

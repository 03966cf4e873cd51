/*
 * Edits the location of the home held in HomeEditingDB. The field starts with
 * HomeEditingDB.location, and Back pops one destination without writing. Save trims the input and
 * stops with a toast if it is empty. Otherwise a background thread writes the location to the Home
 * row and to the copies in Device, User and LockSecret that are keyed by the home's timestamp.
 * After that, the UI thread updates HomeEditingDB.location, shows a toast and pops back.
 */
package com.seltedor.i_lock.ui.HomeManagement;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.value.HomeEditingDB;

/**
 * 編輯家庭位置：寫入 Home 及 Device、User、LockSecret 中的副本
 */
public class EditLocationFragment extends Fragment implements View.OnClickListener {
    private EditText et_Location_EditLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_location, container, false);
        et_Location_EditLocation = view.findViewById(R.id.et_Location_EditLocation);
        ImageView iv_Back_EditLocation = view.findViewById(R.id.iv_Back_EditLocation);
        Button bt_Save_EditLocation = view.findViewById(R.id.bt_Save_EditLocation);
        // Reads the shared HomeEditingDB, so it shows whatever home was stored there last, such as
        // by a tap in HomeListFragment.
        et_Location_EditLocation.setText(HomeEditingDB.location);
        iv_Back_EditLocation.setOnClickListener(this);
        bt_Save_EditLocation.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_Back_EditLocation:
                Navigation.findNavController(getActivity(), R.id.home_management_fragment).popBackStack();
                break;
            case R.id.bt_Save_EditLocation:
                String location = et_Location_EditLocation.getText().toString().trim();
                // Input like "  " trims to empty, so the toast shows and break returns before any
                // thread starts.
                if (location.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.toast_home_location_empty), Toast.LENGTH_SHORT).show();
                    break;
                }
                new Thread(() -> {
                    SQLiteDatabase db = new LockSQLiteHelper(getActivity()).getWritableDatabase();
                    // One array serves all four statements because each binds the location first
                    // and the home timestamp second. A statement with another placeholder order
                    // would need its own array.
                    Object[] bindArgs = new Object[]{location, String.valueOf(HomeEditingDB.timestamp)};
                    db.execSQL("UPDATE Home SET location=? WHERE timestamp=?", bindArgs);
                    db.execSQL("UPDATE Device SET targetHomeLocation=? WHERE targetHomeTimestamp=?", bindArgs);
                    db.execSQL("UPDATE User SET targetDeviceHomeLocation=? WHERE targetDeviceHomeTimestamp=?", bindArgs);
                    db.execSQL("UPDATE LockSecret SET targetDeviceHomeLocation=? WHERE targetDeviceHomeTimestamp=?", bindArgs);
                    db.close();
                    getActivity().runOnUiThread(() -> {
                        // The shared copy changes only after all four writes, on the UI thread, so
                        // any reader of HomeEditingDB sees the same location the rows now hold.
                        HomeEditingDB.location = location;
                        Toast.makeText(getActivity(), getString(R.string.toast_replace_success), Toast.LENGTH_SHORT).show();
                        Navigation.findNavController(getActivity(), R.id.home_management_fragment).popBackStack();
                    });
                }).start();
                break;
        }
    }
}

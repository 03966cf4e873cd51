/*
 * Shows one home, whose name, location and timestamp are read from static HomeEditingDB fields,
 * and lets the user rename it, open the location editor or delete it. When the view is created it
 * fills the labels from those fields and, on a worker thread, looks up Device rows for the home's
 * timestamp to set isHaveDevice. isHaveDevice decides whether Remove shows a "delete devices
 * first" dialog or the delete confirmation. Rename rewrites the name in Home and in the copies
 * held by Device, User and LockSecret rows. Delete removes matching rows from those same four
 * tables and, if the deleted home was selected, selects another one. Each database job runs on a
 * new thread and returns to the UI thread for toasts, labels and navigation.
 */
package com.seltedor.i_lock.ui.HomeManagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.object.Home;
import com.seltedor.i_lock.data.value.HomeEditingDB;

import java.util.List;

public class EditHomeFragment extends Fragment
        implements View.OnClickListener {
    private LinearLayout ll_HomeName_EditHome, ll_HomeLocation_EditHome;
    private ImageView iv_Back_EditHome;
    private Button bt_RemoveHome_EditHome;
    private TextView tv_HomeName_EditHome, tv_HomeLocation_EditHome, tv_HomeNameTitle_EditHome;

    /**
     * Starts true, so a Remove tap before the device query finishes shows the blocking dialog, not
     * the delete confirmation.
     */
    private boolean isHaveDevice = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_home, container, false);

        ll_HomeName_EditHome = view.findViewById(R.id.ll_HomeName_EditHome);
        ll_HomeLocation_EditHome = view.findViewById(R.id.ll_HomeLocation_EditHome);

        tv_HomeName_EditHome = view.findViewById(R.id.tv_HomeName_EditHome);
        tv_HomeLocation_EditHome = view.findViewById(R.id.tv_HomeLocation_EditHome);

        bt_RemoveHome_EditHome = view.findViewById(R.id.bt_RemoveHome_EditHome);

        iv_Back_EditHome = view.findViewById(R.id.iv_Back_EditHome);

        tv_HomeNameTitle_EditHome = view.findViewById(R.id.tv_HomeNameTitle_EditHome);

        bt_RemoveHome_EditHome.setOnClickListener(this);
        iv_Back_EditHome.setOnClickListener(this);
        ll_HomeName_EditHome.setOnClickListener(this);
        ll_HomeLocation_EditHome.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tv_HomeNameTitle_EditHome.setText(HomeEditingDB.name);
        tv_HomeName_EditHome.setText(HomeEditingDB.name);
        tv_HomeLocation_EditHome.setText(HomeEditingDB.location);

        // The device lookup runs each time the view is created, so isHaveDevice reflects the rows
        // present at that moment.
        loadDataInDatabase();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_HomeName_EditHome:
                showHomeNameEditDialog();
                break;

            case R.id.ll_HomeLocation_EditHome:
                // The location is edited in a separate fragment reached through the navigation
                // graph; this screen does not write it.
                Navigation.findNavController(getActivity(), R.id.home_management_fragment).navigate(R.id.action_editHomeFragment_to_editLocationFragment);
                break;

            case R.id.bt_RemoveHome_EditHome:
                if (isHaveDevice) {
                    showHaveToDeleteDeviceFirstDialog();
                } else {
                    showHomeDeleteDialog();
                }

                break;

            case R.id.iv_Back_EditHome:
                Navigation.findNavController(getActivity(), R.id.home_management_fragment).popBackStack();
        }
    }

    private void loadDataInDatabase() {
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = new LockSQLiteHelper(activity).getReadableDatabase();

                // Matches Device rows whose targetHomeTimestamp equals the edited home's
                // timestamp, given here as a quoted literal.
                List deviceList = DBGetAndSet.getDeviceList(db, "SELECT * FROM Device WHERE targetHomeTimestamp = '" + HomeEditingDB.timestamp + "'");

                db.close();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result sets false, which lets Remove open the delete
                        // confirmation.
                        isHaveDevice = deviceList.size() != 0;
                    }
                });
            }
        }).start();
    }

    /**
     * Opens an input dialog that back and outside touches cannot dismiss; only Cancel or a
     * successful Enter closes it.
     */
    public void showHomeNameEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_enter, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView tv_Title_DialogEnter = dialogView.findViewById(R.id.tv_Title_DialogEnter),
                tv_Message_DialogEnter = dialogView.findViewById(R.id.tv_Message_DialogEnter),
                tv_Cancel_DialogEnter = dialogView.findViewById(R.id.tv_Cancel_DialogEnter),
                tv_Enter_DialogEnter = dialogView.findViewById(R.id.tv_Enter_DialogEnter);
        EditText et_Input_DialogEnter = dialogView.findViewById(R.id.et_Input_DialogEnter);

        tv_Title_DialogEnter.setText(HomeEditingDB.name);
        tv_Message_DialogEnter.setText(getString(R.string.dialog_text_view_enter_home_message));

        // The current name is shown only as a hint, so the field starts empty and must be typed in
        // to rename.
        et_Input_DialogEnter.setHint(HomeEditingDB.name);

        et_Input_DialogEnter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input disables Enter and greys its text; any other character
                // enables it and turns it dark blue.
                if (s.toString().trim().equals("")) {
                    tv_Enter_DialogEnter.setEnabled(false);
                    tv_Enter_DialogEnter.setTextColor(getActivity().getColor(R.color.light_gray));
                } else {
                    tv_Enter_DialogEnter.setEnabled(true);
                    tv_Enter_DialogEnter.setTextColor(getActivity().getColor(R.color.dark_blue));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tv_Enter_DialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!et_Input_DialogEnter.getText().toString().trim().equals("")) {
                    // HomeEditingDB.name is updated before the write, so the bound arguments and
                    // later readers of the field get the trimmed new name.
                    HomeEditingDB.name = et_Input_DialogEnter.getText().toString().trim();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SQLiteDatabase db = new LockSQLiteHelper(getActivity()).getWritableDatabase();

                            // The home name is user input, so it is passed as a bound argument
                            Object[] bindArgs = new Object[]{HomeEditingDB.name, String.valueOf(HomeEditingDB.timestamp)};
                            db.execSQL("UPDATE Home SET name=? WHERE timestamp=?", bindArgs);
                            // Device, User and LockSecret rows each keep their own copy of the
                            // home name, so all of them are rewritten to match the Home row.
                            db.execSQL("UPDATE Device SET targetHomeName=? WHERE targetHomeTimestamp=?", bindArgs);
                            db.execSQL("UPDATE User SET targetDeviceHomeName=? WHERE targetDeviceHomeTimestamp=?", bindArgs);
                            db.execSQL("UPDATE LockSecret SET targetDeviceHomeName=? WHERE targetDeviceHomeTimestamp=?", bindArgs);

                            db.close();

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), getString(R.string.toast_replace_success), Toast.LENGTH_SHORT).show();

                                    // The labels take the same trimmed text that was written, so
                                    // the screen matches the stored name without reloading.
                                    tv_HomeName_EditHome.setText(et_Input_DialogEnter.getText().toString().trim());
                                    tv_HomeNameTitle_EditHome.setText(et_Input_DialogEnter.getText().toString().trim());

                                    dialog.dismiss();
                                }
                            });
                        }
                    }).start();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.toast_home_name_empty), Toast.LENGTH_SHORT).show();
                }
            }
        });

        tv_Cancel_DialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks to confirm deleting the home; like the rename dialog, only its two buttons can close
     * it.
     */
    public void showHomeDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_delete, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView tv_Message_DialogDelete = dialogView.findViewById(R.id.tv_Message_DialogDelete),
                tv_Delete_DialogDelete = dialogView.findViewById(R.id.tv_Delete_DialogDelete),
                tv_Cancel_DialogDelete = dialogView.findViewById(R.id.tv_Cancel_DialogDelete);

        tv_Message_DialogDelete.setText(String.format(getString(R.string.dialog_text_view_delete_message_family), HomeEditingDB.name));

        tv_Delete_DialogDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SQLiteDatabase db = new LockSQLiteHelper(getActivity()).getWritableDatabase();

                        String homeSQL = "Home";
                        String deviceSQL = "Device";
                        String userSQL = "User";
                        String lockSecretSQL = "LockSecret";

                        // Each filter puts the timestamp in as a bare number and passes no bind
                        // arguments, matching the home's own row and every row that refers to it.
                        String whereSQL = "timestamp = " + HomeEditingDB.timestamp;
                        String sqlDeviceWhere = "targetHomeTimestamp = " + HomeEditingDB.timestamp;
                        String sqlUserWhere = "targetDeviceHomeTimestamp = " + HomeEditingDB.timestamp;
                        String sqlLockSecretWhere = "targetDeviceHomeTimestamp = " + HomeEditingDB.timestamp;

                        // The home row goes first, then its devices, users and lock secrets, all
                        // on the same connection.
                        db.delete(homeSQL, whereSQL, null);
                        db.delete(deviceSQL, sqlDeviceWhere, null);
                        db.delete(userSQL, sqlUserWhere, null);
                        db.delete(lockSecretSQL, sqlLockSecretWhere, null);

                        // This runs before db.close, because the new choice is read from the Home
                        // table, which no longer holds the deleted home. E.g. with homes A and B
                        // and A selected, B becomes selected; deleting the only home stores 0, the
                        // "none selected" value AddHomeFragment checks.
                        if (SavedData.getSelectedHome() == HomeEditingDB.timestamp) {
                            List <Home> homeList = DBGetAndSet.getHomeList(db, "SELECT * FROM Home");

                            if (homeList.size() == 0) {
                                SavedData.setSelectedHome(0);
                            } else {
                                SavedData.setSelectedHome(homeList.get(0).getTimestamp());
                            }
                        }

                        db.close();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), getString(R.string.toast_delete_success), Toast.LENGTH_SHORT).show();
                                dialog.dismiss();

                                // After deletion the screen pops back, since the home it showed no
                                // longer exists.
                                Navigation.findNavController(getActivity(), R.id.home_management_fragment).popBackStack();
                            }
                        });
                    }
                }).start();
            }
        });

        tv_Cancel_DialogDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Tells the user the home still has devices; unlike the other two dialogs it stays cancelable,
     * so back or an outside touch also closes it.
     */
    private void showHaveToDeleteDeviceFirstDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_have_to_delete_device_first, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        TextView tv_Cancel_DialogHaveToDeleteDeviceFirst = dialogView.findViewById(R.id.tv_Cancel_DialogHaveToDeleteDeviceFirst);

        tv_Cancel_DialogHaveToDeleteDeviceFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
}

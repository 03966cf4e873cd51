/*
 * Runs a three-step add-home flow (name, then location, then a success panel) inside one layout,
 * where only one panel is visible at a time. visibleLinearLayout hides every panel, shows one and
 * records its id in layoutId, and onClick reads layoutId to decide what the Next button does. On
 * the location step it pre-fills the last saved location and asks HomeManagementActivity for a new
 * one, whose answer arrives as a StringEvent over EventBus while the fragment is started. Save
 * inserts a Home row on a background thread, then returns to the UI thread to show success and, if
 * no home was selected yet, select the new one.
 */
package com.seltedor.i_lock.ui.HomeManagement;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.seltedor.i_lock.data.eventbus.StringEvent;
import com.seltedor.i_lock.data.object.Home;
import com.seltedor.i_lock.data.value.HomeDb;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddHomeFragment extends Fragment
        implements View.OnClickListener {
    private LinearLayout ll_Name_AddHome, ll_location_AddHome, ll_Success_AddHome, ll_Failed_AddHome;
    private ImageView iv_Back_AddHome;
    private EditText et_Name_AddHome, et_Location_AddHome;
    private Button bt_Next_AddHome;
    private TextView tv_Title_AddHome;

    /**
     * Id of the panel now shown, written only by visibleLinearLayout. It stays 0 until
     * onViewCreated runs, so no step in onClick matches before then.
     */
    private int layoutId = 0;
    private String homeName = "", homeLocation = "";
    /**
     * Set when this insert also became the selected home; Done then finishes the whole activity
     * instead of popping back to the list.
     */
    private boolean isFirstAddHome = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_home, container, false);

        ll_Name_AddHome = view.findViewById(R.id.ll_Name_AddHome);
        ll_location_AddHome = view.findViewById(R.id.ll_location_AddHome);
        ll_Success_AddHome = view.findViewById(R.id.ll_Success_AddHome);
        ll_Failed_AddHome = view.findViewById(R.id.ll_Failed_AddHome);

        iv_Back_AddHome = view.findViewById(R.id.iv_Back_AddHome);

        et_Name_AddHome = view.findViewById(R.id.et_Name_AddHome);
        et_Location_AddHome = view.findViewById(R.id.et_Location_AddHome);

        bt_Next_AddHome = view.findViewById(R.id.bt_Next_AddHome);

        tv_Title_AddHome = view.findViewById(R.id.tv_Title_AddHome);

        bt_Next_AddHome.setOnClickListener(this);
        iv_Back_AddHome.setOnClickListener(this);

        et_Name_AddHome.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both watchers drive the same button, each from its own field, so the last edited
                // field decides; a name of "   " trims to "" and disables Next.
                bt_Next_AddHome.setEnabled(!s.toString().trim().equals(""));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_Location_AddHome.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                bt_Next_AddHome.setEnabled(!s.toString().trim().equals(""));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SavedData.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starting on the name panel also sets layoutId, so the first Next press takes the name
        // branch.
        visibleLinearLayout(ll_Name_AddHome);
        // The watcher fires only on changes, so the initial state is set here; this check uses the
        // untrimmed text.
        bt_Next_AddHome.setEnabled(!et_Name_AddHome.getText().toString().equals(""));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are delivered only between onStart and onStop; a location result posted while the
        // fragment is stopped does not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_Next_AddHome:
                // Dispatches on the visible panel; the failed panel has no case, so Next does
                // nothing while it shows.
                switch (layoutId) {
                    case R.id.ll_Name_AddHome:
                        if (et_Name_AddHome.getText().toString().trim().isEmpty()) {
                            Toast.makeText(getActivity(), getString(R.string.toast_home_name_empty), Toast.LENGTH_SHORT).show();
                        } else {
                            // The name is stored untrimmed; the trim above only rejects blank
                            // input.
                            homeName = et_Name_AddHome.getText().toString();
                            visibleLinearLayout(ll_location_AddHome);
                            bt_Next_AddHome.setText(getString(R.string.button_save));
                            // Shows the last stored location at once, before the activity's new
                            // lookup replies through onEventMainThread.
                            et_Location_AddHome.setText(SavedData.getLocation());
                            bt_Next_AddHome.setEnabled(!et_Location_AddHome.getText().toString().equals(""));
                            ((HomeManagementActivity) getActivity()).getLocation();
                        }
                        break;
                    case R.id.ll_location_AddHome:
                        if (et_Location_AddHome.getText().toString().trim().isEmpty()) {
                            Toast.makeText(getActivity(), getString(R.string.toast_home_location_empty), Toast.LENGTH_SHORT).show();
                        } else {
                            homeLocation = et_Location_AddHome.getText().toString();
                            // The creation time also becomes the home's key, used as the
                            // selected-home value if this is the first home.
                            Home home = new Home(homeName, homeLocation, System.currentTimeMillis());
                            // Save stays off until the insert is done, so a second tap adds no
                            // second home.
                            bt_Next_AddHome.setEnabled(false);
                            saveDataInDatabase(home);
                        }
                        break;
                    case R.id.ll_Success_AddHome:
                        // When this insert made the first selected home, finish the activity;
                        // otherwise return to the previous screen.
                        if (isFirstAddHome) {
                            getActivity().finish();
                        } else {
                            Navigation.findNavController(getActivity(), R.id.home_management_fragment).popBackStack();
                        }
                        break;
                }
                break;
            case R.id.iv_Back_AddHome:
                Navigation.findNavController(getActivity(), R.id.home_management_fragment).popBackStack();
                break;
        }
    }

    private void visibleLinearLayout(LinearLayout visibleLinearLayout) {
        ll_Name_AddHome.setVisibility(View.GONE);
        ll_location_AddHome.setVisibility(View.GONE);
        ll_Success_AddHome.setVisibility(View.GONE);
        ll_Failed_AddHome.setVisibility(View.GONE);

        visibleLinearLayout.setVisibility(View.VISIBLE);

        layoutId = visibleLinearLayout.getId();
    }

    private void saveDataInDatabase(Home home) {
        // The activity is captured here, so the worker thread does not call getActivity.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new helper and connection are opened for each save and closed right after the
                // single insert.
                SQLiteDatabase db = new LockSQLiteHelper(activity).getWritableDatabase();

                db.insert("Home", null, DBGetAndSet.setHome(home));

                db.close();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The captured activity serves here too, as the user may have left by now.
                        Toast.makeText(activity, activity.getString(R.string.toast_insert_success), Toast.LENGTH_SHORT).show();
                        // Moving to the success panel makes the next Next press hit the Done
                        // branch, and re-enabling the button undoes the disable made before the
                        // save.
                        visibleLinearLayout(ll_Success_AddHome);
                        bt_Next_AddHome.setText(activity.getString(R.string.button_done));
                        bt_Next_AddHome.setEnabled(true);
                        iv_Back_AddHome.setVisibility(View.GONE);

                        // A selected home of 0 means none is chosen yet; e.g. on a fresh install
                        // the first saved home becomes the selected one and is also stored in
                        // HomeDb.
                        if (SavedData.getSelectedHome() == 0) {
                            isFirstAddHome = true;
                            SavedData.setSelectedHome(home.getTimestamp());
                            HomeDb.setHomeDb(home);
                        }
                    }
                });
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StringEvent event) {
        // Only events aimed at HomeManagementActivity's simple class name are handled, and any of
        // them re-enables Next whatever the message.
        if (event.getTarget().equals(HomeManagementActivity.class.getSimpleName())) {
            bt_Next_AddHome.setEnabled(true);

            switch (event.getMessage()) {
                // This literal is the one message that means a location is ready in SavedData; any
                // other message is logged, and the field shows the not-found text.
                case "取得位置":
                    et_Location_AddHome.setText(SavedData.getLocation());
                    break;

                default:
                    Log.e("錯誤", event.getMessage());
                    et_Location_AddHome.setText(getString(R.string.edit_text_location_not_found));
                    break;
            }
        }
    }
}

/*
 * Lists the IC cards that belong to the user in UserEditingDB on the device in DeviceDb. It reads
 * the matching LockSecret rows on a worker thread and shows either the list or an empty
 * placeholder. The list reloads on every onResume, so edits made on the card screen appear when
 * that screen pops back. A LockSecretEvent with the matching nav tag copies the chosen card into
 * LockSecretEditingDB and opens the edit screen, which reads those fields.
 */
package com.seltedor.i_lock.ui.UserManagement.ICCard;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.adapter.LockSecretAdapter;
import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.eventbus.LockSecretEvent;
import com.seltedor.i_lock.data.object.LockSecret;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.data.value.LockSecretEditingDB;
import com.seltedor.i_lock.data.value.UserEditingDB;
import com.seltedor.i_lock.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 用戶門卡列表
 */
public class UserICCardListFragment extends Fragment implements View.OnClickListener {

    /**
     * view
     */
    private ImageView iv_Back_UserICCardList, iv_Photo_UserICCardList;
    private LinearLayout ll_AddNewFingerprint_UserICCardList, ll_NoData_UserICCardList;
    private RecyclerView rv_UserICCardList_UserICCardList;
    private TextView tv_Name_UserICCardList;

    /**
     * 自訂值
     */
    private final String secretType = "門卡開鎖";

    /**
     * 自訂類別
     */
    private List<LockSecret> lockSecretList = new ArrayList<>();
    /**
     * A new adapter replaces this one on every non-empty load.
     */
    private LockSecretAdapter lockSecretAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_ic_card_list, container, false);
        iv_Back_UserICCardList = view.findViewById(R.id.iv_Back_UserICCardList);
        iv_Photo_UserICCardList = view.findViewById(R.id.iv_Photo_UserICCardList);
        ll_AddNewFingerprint_UserICCardList = view.findViewById(R.id.ll_AddNewFingerprint_UserICCardList);
        ll_NoData_UserICCardList = view.findViewById(R.id.ll_NoData_UserICCardList);
        rv_UserICCardList_UserICCardList = view.findViewById(R.id.rv_UserICCardList_UserICCardList);
        rv_UserICCardList_UserICCardList.setLayoutManager(new LinearLayoutManager(getActivity()));
        tv_Name_UserICCardList = view.findViewById(R.id.tv_Name_UserICCardList);

        ll_AddNewFingerprint_UserICCardList.setOnClickListener(this);
        iv_Back_UserICCardList.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The user's timestamp, as text, serves as the key for the stored avatar image.
        Bitmap bitmap = ImageUtil.loadImage(getActivity(), String.valueOf(UserEditingDB.timestamp));
        /** 判斷頭像是否存在 */
        if (bitmap == null) {
            // With no stored image, timestamp 0 gets the blue placeholder and every other
            // timestamp gets the green one.
            if (UserEditingDB.timestamp == 0) {
                iv_Photo_UserICCardList.setImageResource(R.drawable.management_photo_blue_31);
            }
            else {
                iv_Photo_UserICCardList.setImageResource(R.drawable.management_photo_green_31);
            }
        }
        else {
            iv_Photo_UserICCardList.setImageBitmap(ImageUtil.toRoundBitmap(bitmap));
        }

        tv_Name_UserICCardList.setText(UserEditingDB.name);
    }

    /**
     * EventBus
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reloading here picks up renames and deletes made on the edit screen, which returns by
     * popping the back stack.
     */
    @Override
    public void onResume() {
        super.onResume();
        /** 更新列表 */
        updateList();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_Back_UserICCardList) {
            Navigation.findNavController(getActivity(), R.id.user_management_fragment).popBackStack();
        }
        else if (id == R.id.ll_AddNewFingerprint_UserICCardList) {

            Navigation.findNavController(getActivity(), R.id.user_management_fragment)
                    .navigate(R.id.action_userICCardListFragment_to_addICCardFragment);
        }
    }

    /**
     * Clearing the field does not affect what is shown, because the loader passes its own local
     * result list to the adapter.
     */
    private void updateList() {

        /** 清除內容 */
        lockSecretList.clear();

        /** loadDataInDatabase */
        loadDataInDatabase();
    }

    private void loadDataInDatabase() {

        // The activity is captured on the main thread so the worker thread and its UI callback use
        // the same reference.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {

                LockSQLiteHelper helper = new LockSQLiteHelper(activity);
                SQLiteDatabase db = helper.getReadableDatabase();
                // The query filters by the edited user's timestamp, the device's timestamp and
                // secretType, all compared as quoted text.
                List<LockSecret> lockSecretList = DBGetAndSet.getLockSecretList(db,
                        "SELECT * FROM LockSecret WHERE targetUserTimestamp ='" + UserEditingDB.timestamp + "' AND targetDeviceTimestamp ='" + DeviceDb.timestamp + "' AND secretType ='" + secretType + "'");
                db.close();

                /** UI動作執行Thread */
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the UI work if the fragment was detached while the query ran.
                        if (!isAdded()) return;

                        // An empty result hides the list and shows the no-data layout instead.
                        if (lockSecretList.size() != 0) {

                            rv_UserICCardList_UserICCardList.setVisibility(View.VISIBLE);
                            ll_NoData_UserICCardList.setVisibility(View.GONE);

                            // The adapter gets the local list from this query, which hides the
                            // field of the same name.
                            lockSecretAdapter = new LockSecretAdapter(getActivity(), lockSecretList);
                            rv_UserICCardList_UserICCardList.setAdapter(lockSecretAdapter);
                        }
                        else {

                            rv_UserICCardList_UserICCardList.setVisibility(View.GONE);
                            ll_NoData_UserICCardList.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * EventBus
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LockSecretEvent event) {
        // Only events with this nav tag are handled; this screen ignores any other tag.
        if (event.getNav().equals("LockSecretAdapter_to_UserICCardListFragment")) {

            Log.e("EventBus回傳",event.getLockSecret().getName() + " " + event.getLockSecret().getSecretId() + " "+ event.getLockSecret().getTimestamp());
            // The selected card is copied into the static LockSecretEditingDB, where the edit
            // screen reads its name, secretId and timestamp.
            LockSecretEditingDB.setLockSecretEditingDB(event.getLockSecret());
            Navigation.findNavController(getActivity(), R.id.user_management_fragment)
                    .navigate(R.id.action_userICCardListFragment_to_editICCardFragment);

        }
    }
}

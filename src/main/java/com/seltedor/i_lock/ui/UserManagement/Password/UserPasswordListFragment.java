/*
 * Lists the password-type secrets stored in local SQLite for the user and device held in the
 * static UserEditingDB and DeviceDb. It also shows that user's photo and name and opens the add or
 * edit screens. The list is reloaded on every onResume: a query runs on a background thread and
 * its result is posted to the UI, which shows either the RecyclerView or the empty view. Adapter
 * events tagged for this screen arrive through EventBus between onStart and onStop. The chosen
 * secret is copied into LockSecretEditingDB, which the edit screen reads, before navigating.
 */
package com.seltedor.i_lock.ui.UserManagement.Password;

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

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.adapter.LockSecretAdapter;
import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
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

public class UserPasswordListFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user_password_list, container, false);

        iv_Back_UserPasswordList = view.findViewById(R.id.iv_Back_UserPasswordList);
        iv_Photo_UserPasswordList = view.findViewById(R.id.iv_Photo_UserPasswordList);
        tv_Name_UserPasswordList = view.findViewById(R.id.tv_Name_UserPasswordList);
        rv_UserPasswordList_UserPasswordList = view.findViewById(R.id.rv_UserPasswordList_UserPasswordList);
        // The RecyclerView is given a LinearLayoutManager before any adapter is attached.
        rv_UserPasswordList_UserPasswordList.setLayoutManager(new LinearLayoutManager(getActivity()));
        ll_AddNewPassword_UserPasswordList = view.findViewById(R.id.ll_AddNewPassword_UserPasswordList);
        ll_NoData_UserPasswordList = view.findViewById(R.id.ll_NoData_UserPasswordList);

        iv_Back_UserPasswordList.setOnClickListener(this);
        ll_AddNewPassword_UserPasswordList.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 將檔案名稱為資料庫中timestamp的圖片，設置到iv_Photo_UserPasswordList上
        // 圖片如果未設定則用本地端預設
        Bitmap bitmap = ImageUtil.loadImage(getActivity(), String.valueOf(UserEditingDB.timestamp));
        if (bitmap == null) {
            if (UserEditingDB.timestamp == 0)
                iv_Photo_UserPasswordList.setImageResource(R.drawable.management_photo_blue_31);
            else
                iv_Photo_UserPasswordList.setImageResource(R.drawable.management_photo_green_31);
        } else {
            // A loaded photo goes through ImageUtil.toRoundBitmap before display.
            iv_Photo_UserPasswordList.setImageBitmap(ImageUtil.toRoundBitmap(bitmap));
        }
        tv_Name_UserPasswordList.setText(UserEditingDB.name);
    }

    @Override
    public void onStart() {
        super.onStart();
        // 註冊事件
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // 解除註冊
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume makes the list current again after returning from the add or
        // edit screens.
        updateList();
    }

    /**
     * The query matches this literal string against the secretType column, so only password
     * entries are listed.
     */
    private final String secretType = "密碼開鎖";
    private List<LockSecret> lockSecretList = new ArrayList<>();

    /**
     * 從資料庫中設置資料和recyclerView
     */
    private void loadDataInDatabase() {
        // The activity is captured before the thread starts, and that reference is used for both
        // the database helper and runOnUiThread.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {

                // 開啟資料庫
                LockSQLiteHelper helper = new LockSQLiteHelper(activity);
                SQLiteDatabase db = helper.getReadableDatabase();

                // Rows are filtered by user timestamp, device timestamp and secret type, each
                // quoted into the SQL text. The result is a local list, separate from the
                // lockSecretList field.
                List<LockSecret> lockSecretList = DBGetAndSet.getLockSecretList(db, "SELECT * FROM LockSecret WHERE targetUserTimestamp ='" + UserEditingDB.timestamp + "' AND targetDeviceTimestamp ='" + DeviceDb.timestamp + "' AND secretType ='" + secretType + "'");

                db.close();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The query can finish after the fragment is detached, and in that case
                        // the UI update is skipped.
                        if (!isAdded()) return;

                        // 加入資料庫檢查，如果為空，則顯示空畫面
                        if (lockSecretList.size() != 0) {
                            rv_UserPasswordList_UserPasswordList.setVisibility(View.VISIBLE);
                            ll_NoData_UserPasswordList.setVisibility(View.GONE);
                            lockSecretAdapter = new LockSecretAdapter(getActivity(), lockSecretList);
                            rv_UserPasswordList_UserPasswordList.setAdapter(lockSecretAdapter);
                        } else {
                            rv_UserPasswordList_UserPasswordList.setVisibility(View.GONE);
                            ll_NoData_UserPasswordList.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_Back_UserPasswordList:
                Navigation.findNavController(getActivity(), R.id.user_management_fragment).popBackStack();
                break;
            case R.id.ll_AddNewPassword_UserPasswordList:
                Navigation.findNavController(getActivity(), R.id.user_management_fragment).navigate(R.id.action_userPasswordListFragment_to_addPasswordFragment);
                break;
        }
    }

    private void updateList() {
        // The field list is cleared here, while the reload builds its own list in the background
        // thread.
        lockSecretList.clear();
        loadDataInDatabase();
    }

    // 加上註釋，才能接收事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LockSecretEvent event) {
        // Only events carrying this screen's nav tag are handled.
        if (event.getNav().equals("LockSecretAdapter_to_UserPasswordListFragment")) {
            Log.e("EventBus回傳", event.getLockSecret().getName() + " " + event.getLockSecret().getSecretId() + " " + event.getLockSecret().getTimestamp());
            // Entries with secretId "0" are not opened. Others are copied into LockSecretEditingDB
            // before navigating, because the edit screen reads it when its view is created.
            if (!event.getLockSecret().getSecretId().equals("0")) {
                LockSecretEditingDB.setLockSecretEditingDB(event.getLockSecret());
                Navigation.findNavController(getActivity(), R.id.user_management_fragment).navigate(R.id.action_userPasswordListFragment_to_editPasswordFragment);
            }
        }
    }

    private ImageView iv_Back_UserPasswordList, iv_Photo_UserPasswordList;
    private TextView tv_Name_UserPasswordList;
    private RecyclerView rv_UserPasswordList_UserPasswordList;
    private LockSecretAdapter lockSecretAdapter;
    private LinearLayout ll_AddNewPassword_UserPasswordList, ll_NoData_UserPasswordList;
}

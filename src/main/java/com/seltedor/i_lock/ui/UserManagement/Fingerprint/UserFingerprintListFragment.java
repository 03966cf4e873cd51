/*
 * Lists the fingerprint credentials of the user held in UserEditingDB for the device held in
 * DeviceDb. The rows are read from the LockSecret table on a worker thread each time onResume
 * runs, so returning from the add or edit screen refreshes the list. The header shows the user's
 * saved photo, rounded, or a default icon, along with the name. When a row is tapped, the adapter
 * posts a LockSecretEvent; the handler copies that LockSecret into LockSecretEditingDB and then
 * navigates to the edit screen, which reads those static fields.
 */
package com.seltedor.i_lock.ui.UserManagement.Fingerprint;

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

public class UserFingerprintListFragment extends Fragment implements View.OnClickListener{

    private ImageView iv_Photo_UserFingerprintList;
    private TextView tv_Name_UserFingerprintList;

    private LinearLayout ll_NoData_UserFingerprintList;
    private LinearLayout ll_AddNewFingerprint_UserFingerprintList;
    private RecyclerView rv_UserFingerprintList_UserFingerprintList;
    private ImageView iv_Back_UserFingerprintList;

    //recyclerView
    private LockSecretAdapter lockSecretAdapter;
    /**
     * Filter value compared with the secretType column, so only rows stored with exactly this text
     * are listed.
     */
    private final String secretType = "指紋開鎖";
    /**
     * Cleared by updateList; the loader builds its own local list of the same name, and that local
     * list is handed to the adapter.
     */
    private List<LockSecret> lockSecretList = new ArrayList<>();

    public UserFingerprintListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user_fingerprint_list, container, false);

        //初始換元件
        iv_Photo_UserFingerprintList = view.findViewById(R.id.iv_Photo_UserFingerprintList);
        tv_Name_UserFingerprintList = view.findViewById(R.id.tv_Name_UserFingerprintList);

        ll_NoData_UserFingerprintList = view.findViewById(R.id.ll_NoData_UserFingerprintList);
        ll_AddNewFingerprint_UserFingerprintList = view.findViewById(R.id.ll_AddNewFingerprint_UserFingerprintList);
        rv_UserFingerprintList_UserFingerprintList = view.findViewById(R.id.rv_UserFingerprintList_UserFingerprintList);

        // A vertical LinearLayoutManager is set before any adapter, which is attached only after
        // the first load finishes.
        rv_UserFingerprintList_UserFingerprintList.setLayoutManager(new LinearLayoutManager(getActivity()));

        iv_Back_UserFingerprintList = view.findViewById(R.id.iv_Back_UserFingerprintList);

        //設置監聽器(以onClick傳遞)
        ll_AddNewFingerprint_UserFingerprintList.setOnClickListener(this);

        iv_Back_UserFingerprintList.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //設置圖像
        Bitmap bitmap = ImageUtil.loadImage(getActivity(), String.valueOf(UserEditingDB.timestamp));
        if (bitmap == null) {
            // With no saved photo, a timestamp of 0 selects the blue default icon and any other
            // value selects the green one.
            if (UserEditingDB.timestamp == 0) {
                iv_Photo_UserFingerprintList.setImageResource(R.drawable.management_photo_blue_31);
            } else {
                iv_Photo_UserFingerprintList.setImageResource(R.drawable.management_photo_green_31);
            }
        } else {
            iv_Photo_UserFingerprintList.setImageBitmap(ImageUtil.toRoundBitmap(bitmap));
        }
        //設置名字
        tv_Name_UserFingerprintList.setText(UserEditingDB.name);
    }

    @Override
    public void onStart() {
        super.onStart();
        //註冊EventBus
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        //取消註冊EventBus
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up rows added, renamed or deleted on the screens this
        // one navigates to.
        updateList();
    }

    /**
     * Reads on a worker thread and fills the views on the UI thread. Rows are matched by the user
     * timestamp, the device timestamp and secretType.
     */
    private void loadDataInDatabase() {
        // The activity is captured before the thread starts, so the worker and the UI post use the
        // same reference.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                LockSQLiteHelper help = new LockSQLiteHelper(activity);
                SQLiteDatabase db = help.getReadableDatabase();
                // All three conditions are built into the SQL as quoted literals from the static
                // values and the filter field.
                List<LockSecret> lockSecretList = DBGetAndSet.getLockSecretList(db, "SELECT * FROM LockSecret WHERE targetUserTimestamp ='" + UserEditingDB.timestamp + "' AND targetDeviceTimestamp ='" + DeviceDb.timestamp + "' AND secretType ='" + secretType + "'");
                db.close();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the fragment was detached while the query ran, the result is dropped
                        // instead of touching its views.
                        if (!isAdded()) return;
                        // An empty result hides the list and shows the no-data panel; a non-empty
                        // one does the reverse and installs a new adapter on each load.
                        if (lockSecretList.size() != 0) {
                            //使用者有指紋(顯示rv)
                            rv_UserFingerprintList_UserFingerprintList.setVisibility(View.VISIBLE);
                            ll_NoData_UserFingerprintList.setVisibility(View.GONE);
                            //設置Adapter回調
                            lockSecretAdapter = new LockSecretAdapter(getActivity(), lockSecretList);
                            rv_UserFingerprintList_UserFingerprintList.setAdapter(lockSecretAdapter);
                        } else {
                            //使用者無指紋(顯示ll)
                            rv_UserFingerprintList_UserFingerprintList.setVisibility(View.GONE);
                            ll_NoData_UserFingerprintList.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            //所有View監聽事件放這裡
            case R.id.ll_AddNewFingerprint_UserFingerprintList:
                Navigation.findNavController(getActivity(), R.id.user_management_fragment).navigate(R.id.action_userFingerprintListFragment_to_addFingerprintFragment);
                break;
            case R.id.iv_Back_UserFingerprintList:
                Navigation.findNavController(getActivity(), R.id.user_management_fragment).popBackStack();
                break;
        }
    }

    //更新recyclerview資料
    private void updateList() {
        //清空陣列
        lockSecretList.clear();

        loadDataInDatabase();
    }

    //EventBus若收到訊息會執行這
    //接收LockSecretAdapter傳來的Model資料(LockSecret)
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LockSecretEvent event){
        // Only events tagged for this screen are handled; any other nav value is ignored.
        if(event.getNav().equals("LockSecretAdapter_to_UserFingerprintListFragment")){
            Log.e("EventBus回傳", event.getLockSecret().getName()+" "+event.getLockSecret().getSecretId()+" "+event.getLockSecret().getTimestamp());
            //a. 將使用者按下item的Model放到class中儲存資料
            LockSecretEditingDB.setLockSecretEditingDB(event.getLockSecret());

            //b. 導航
            Navigation.findNavController(getActivity(), R.id.user_management_fragment).navigate(R.id.action_userFingerprintListFragment_to_editFingerprintFragment);
        }
    }
}

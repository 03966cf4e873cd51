/*
 * Settings page showing the admin name and the number of homes, with a button that opens home
 * management. In onViewCreated the count first shows the cached TempDb.homeCount. Each onResume
 * then queries all homes on a worker thread and posts back to the UI thread, which updates both
 * the text and the cache. The handoff uses runOnUiThread rather than EventBus.
 */
package com.seltedor.i_lock.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.object.Home;
import com.seltedor.i_lock.data.value.TempDb;
import com.seltedor.i_lock.ui.HomeManagement.HomeManagementActivity;

import java.util.List;

//  設定-家庭管理處

public class FamilyFragment extends Fragment implements View.OnClickListener {

    private TextView tv_Name_Family; //管理者姓名
    private TextView tv_HomeQuantity_Family; //家庭數量

    private LinearLayout ll_HomeManagement_Family; //進入家庭管理區按鈕

    public FamilyFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SavedData.getInstance(getActivity()); //  建立並連接SharedPreferences
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { // 建立畫面
        View view = inflater.inflate(R.layout.fragment_family, container, false);
        //向出像Inflate，拿到的就是layout的東西。
        tv_Name_Family = view.findViewById(R.id.tv_Name_DialogHomeList);
        tv_HomeQuantity_Family = view.findViewById(R.id.tv_HomeQuantity_Family);

        ll_HomeManagement_Family = view.findViewById(R.id.ll_HomeList_DialogHomeList);
        ll_HomeManagement_Family.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) { // 執行方法
        super.onViewCreated(view, savedInstanceState);
        //這個View已經從onCreateView()回傳，但還未被添加到layout中
        tv_Name_Family.setText(SavedData.getAdminName());
        // Shows the count from the last load, which is the int default 0 before any load in this
        // process; onResume replaces it shortly after.
        tv_HomeQuantity_Family.setText(String.valueOf(TempDb.homeCount));
    }

    @Override
    public void onResume() {
        super.onResume();
        loadDataInDatabase();//取得資料
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_HomeList_DialogHomeList: //進入家庭管理
                Intent intent_enterHomeManagement = new Intent(getActivity(), HomeManagementActivity.class);
                // HomeManagementActivity receives FamilyFragment as the name of the screen that
                // opened it.
                intent_enterHomeManagement.putExtra("來自哪個頁面", "FamilyFragment"); //告訴HomeManagementActivity目前在哪一個頁面
                startActivity(intent_enterHomeManagement);
                break;
        }
    }

    private void loadDataInDatabase() { // 從DB讀取資料
        // The Activity is captured on the main thread before the worker starts, so both the query
        // and the runOnUiThread callback use that same reference.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                LockSQLiteHelper myDbHelper = new LockSQLiteHelper(activity);
                SQLiteDatabase db = myDbHelper.getReadableDatabase();

                // This final local list is what the UI Runnable reads, for example three homes in
                // the table show 3 and set homeCount to 3.
                final List<Home> homeList = DBGetAndSet.getHomeList(db, "SELECT * FROM Home");
                db.close();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_HomeQuantity_Family.setText(String.valueOf(homeList.size()));
                        // Updating the cache here means the next onViewCreated starts from this
                        // count instead of 0.
                        TempDb.homeCount = homeList.size();

                    }
                });

            }
        }).start();
    }

}

/*
 * Lists every row of the Home table and reloads it on a background thread at each resume. A tap on
 * a home arrives as a HomeEvent tagged "HomeAdapter_to_HomeListFragment"; the home is copied into
 * HomeEditingDB and the screen moves to the edit destination. Events reach this fragment only
 * between onStart and onStop. The add row moves to the add-home destination, and Back finishes the
 * whole activity.
 */
package com.seltedor.i_lock.ui.HomeManagement;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.adapter.HomeAdapter;
import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.eventbus.HomeEvent;
import com.seltedor.i_lock.data.object.Home;
import com.seltedor.i_lock.data.value.HomeEditingDB;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * 家庭列表：點選家庭進入編輯，或新增家庭
 */
public class HomeListFragment extends Fragment implements View.OnClickListener {
    private RecyclerView rv_HomeList_HomeList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_list, container, false);
        rv_HomeList_HomeList = view.findViewById(R.id.rv_HomeList_HomeList);
        ImageView iv_Back_HomeList = view.findViewById(R.id.iv_Back_HomeList);
        LinearLayout ll_AddNewHome_HomeList = view.findViewById(R.id.ll_AddNewHome_HomeList);
        iv_Back_HomeList.setOnClickListener(this);
        ll_AddNewHome_HomeList.setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so a HomeEvent posted while this fragment is stopped
        // is not delivered here.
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
        // Reloading on each resume means a return from the edit or add screens shows renamed,
        // added or removed homes. A new adapter replaces the old one each time.
        new Thread(() -> {
            SQLiteDatabase db = new LockSQLiteHelper(getActivity()).getReadableDatabase();
            List<Home> homeList = DBGetAndSet.getHomeList(db, "SELECT * FROM Home");
            db.close();
            getActivity().runOnUiThread(() -> rv_HomeList_HomeList.setAdapter(new HomeAdapter(getActivity(), homeList)));
        }).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_Back_HomeList:
                // Finishes the activity rather than popping, so Back here leaves home management
                // entirely.
                getActivity().finish();
                break;
            case R.id.ll_AddNewHome_HomeList:
                Navigation.findNavController(getActivity(), R.id.home_management_fragment).navigate(R.id.action_homeListFragment_to_addHomeFragment);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HomeEvent event) {
        // Only the tag is checked; the position the event carries is not read here.
        if (event.getNav().equals("HomeAdapter_to_HomeListFragment")) {
            // Stored before navigating so the edit screens find this home in HomeEditingDB as soon
            // as they start.
            HomeEditingDB.setHomeEditingDB(event.getHome());
            Navigation.findNavController(getActivity(), R.id.home_management_fragment).navigate(R.id.action_homeListFragment_to_editHomeFragment);
        }
    }
}

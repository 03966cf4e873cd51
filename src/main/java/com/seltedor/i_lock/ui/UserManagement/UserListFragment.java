/*
 * Shows the users of the currently selected lock: the administrator goes in a header, and every
 * other user goes in a RecyclerView. Each onResume calls updateList, which starts a background
 * query for the device's User rows. If that query finds any users, it starts a second background
 * query that fetches each user's LockSecret rows. Back on the UI thread, the timestamp 0 user is
 * taken out of the list, its secret types are counted into the header, and the remaining rows go
 * to a new adapter. Tapping the header or a row (the latter arriving as an EventBus event) stores
 * that user in UserEditingDB, then navigates to the detail screen.
 */
package com.seltedor.i_lock.ui.UserManagement;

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
import com.seltedor.i_lock.adapter.UserAndLockSecretAdapter;
import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.eventbus.UserAndLockSecretEvent;
import com.seltedor.i_lock.data.object.LockSecret;
import com.seltedor.i_lock.data.object.User;
import com.seltedor.i_lock.data.object.UserAndLockSecret;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.data.value.UserEditingDB;
import com.seltedor.i_lock.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles clicks on the back button, the add-user row and the admin header through onClick; taps
 * on list rows arrive instead as UserAndLockSecretEvent in onEventMainThread.
 */
public class UserListFragment extends Fragment implements View.OnClickListener
{
    //Controller
    private ImageView iv_Back_UserList , iv_AdministratorPhoto_UserList;
    /**
     * The three quantity views hold counts as text, and onClick parses them back with
     * Integer.parseInt, so they must only ever be set to digit strings.
     */
    private TextView tv_AdministratorName_UserList , tv_AdministratorPasswordQuantity_UserList ,
            tv_AdministratorFingerprintQuantity_UserList ,tv_AdministratorICCardQuantity_UserList;
    private LinearLayout  ll_AddNewUser_UserList , ll_Admin_UserList;
    private RecyclerView rv_UserList_UserList;

    //UserList
    private User admin;
    /**
     * The user load thread replaces this field with its query result, and the lock-secret thread
     * then iterates over it.
     */
    private List<User> userList = new ArrayList<>();
    /**
     * Once the lock-secret load finishes, this holds the rows given to the adapter, with any
     * timestamp 0 user already removed.
     */
    private List<UserAndLockSecret> userAndLockSecretArrayList = new ArrayList<>();

    //Adapter
    private UserAndLockSecretAdapter userAndLockSecretAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs before onViewCreated and before the load threads, all of which read
        // SavedData.getAdminName().
        SavedData.getInstance(getActivity()); //初始化
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_user_list, container, false);

        iv_Back_UserList = view.findViewById(R.id.iv_Back_UserList);
        iv_AdministratorPhoto_UserList = view.findViewById(R.id.iv_AdministratorPhoto_UserList);
        tv_AdministratorName_UserList = view.findViewById(R.id.tv_AdministratorName_UserList);
        tv_AdministratorPasswordQuantity_UserList = view.findViewById(R.id.tv_AdministratorPasswordQuantity_UserList);
        tv_AdministratorFingerprintQuantity_UserList = view.findViewById(R.id.tv_AdministratorFingerprintQuantity_UserList);
        tv_AdministratorICCardQuantity_UserList = view.findViewById(R.id.tv_AdministratorICCardQuantity_UserList);
        ll_AddNewUser_UserList = view.findViewById(R.id.ll_AddNewUser_UserList);
        ll_Admin_UserList = view.findViewById(R.id.ll_Admin_UserList);
        rv_UserList_UserList = view.findViewById(R.id.rv_UserList_UserList);

        // A layout manager must be set before the adapter arrives from the lock-secret load; the
        // default LinearLayoutManager stacks one user per row vertically.
        rv_UserList_UserList.setLayoutManager(new LinearLayoutManager(getActivity()));

        iv_Back_UserList.setOnClickListener(this);
        ll_AddNewUser_UserList.setOnClickListener(this);
        ll_Admin_UserList.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        //決定管理者頭像
        Bitmap bitmap = ImageUtil.loadImage(getActivity(), "0");

        // With no stored image the default drawable is shown; otherwise the bitmap is cropped
        // round first.
        if (bitmap == null)
            iv_AdministratorPhoto_UserList.setImageResource(R.drawable.management_photo_blue_31);
        else
            iv_AdministratorPhoto_UserList.setImageBitmap(ImageUtil.toRoundBitmap(bitmap));

        tv_AdministratorName_UserList.setText(getString(R.string.text_view_administrator));
        // Starting the counts at "0" means onClick's parseInt has a number to read even if the
        // admin header is tapped before any load completes.
        tv_AdministratorPasswordQuantity_UserList.setText("0");
        tv_AdministratorFingerprintQuantity_UserList.setText("0");
        tv_AdministratorICCardQuantity_UserList.setText("0");
        // Until the load finds the timestamp 0 row, the admin row opens this lock's administrator.
        admin = new User(SavedData.getAdminName(), DeviceDb.targetDevice, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop, so row events only navigate while the
        // fragment is started; EventBus rejects a second register of the same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads every time the fragment resumes, so users added or edited on the add-user or
        // detail screens appear when navigating back.
        updateList();
    }

    //**********************************************執行緒**********************************************

    private void loadDataInDatabase_User()
    {
        // The activity is captured on the main thread because getActivity() returns null once the
        // fragment is detached; both threads below use this reference.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                SQLiteDatabase db = new LockSQLiteHelper(activity).getReadableDatabase();
                // Restricts users to the current lock by its DeviceDb.timestamp.
                userList = DBGetAndSet.getUserList(db, "SELECT * FROM User Where targetDeviceTimestamp = '" + DeviceDb.timestamp + "'");
                db.close();

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Skips the UI update if the fragment was detached while the query ran.
                        if (!isAdded()) return;
                        // With no users the list is hidden and no secrets are loaded, so the
                        // header keeps its "0" counts and the admin set in onViewCreated.
                        if(userList.size() != 0)
                        {
                            rv_UserList_UserList.setVisibility(View.VISIBLE);
                            //讀取USER要有的資料(密碼,指紋,磁扣)
                            loadDataInDatabase_LockSecret();
                        }
                        else
                            rv_UserList_UserList.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs after loadDataInDatabase_User has filled userList; it pairs each user with its secrets,
     * then separates the admin on the UI thread.
     */
    private void loadDataInDatabase_LockSecret()
    {
        final Activity activity = getActivity();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Starts from the saved admin name and is overwritten by the name of any timestamp
                // 0 user; finalAdminName copies it because the inner Runnable can only capture
                // effectively final locals.
                String adminName = SavedData.getAdminName();

                SQLiteDatabase db = new LockSQLiteHelper(activity).getReadableDatabase();
                // Each load fills its own list, so a load still running from an earlier resume
                // adds no rows to this one.
                List<UserAndLockSecret> userAndLockSecrets = new ArrayList<>();

                for (User user : userList)
                {
                    // Timestamp 0 is the value this class treats as the administrator, both here
                    // and in the UI step below.
                    if(user.getTimestamp() == 0)
                    {
                        adminName = user.getName();
                    }

                    // Secrets are matched on both the user and the device timestamp, so a
                    // timestamp 0 user's secrets come only from the current lock and not from
                    // other locks.
                    List<LockSecret> lockSecrets = DBGetAndSet.getLockSecretList(db, "SELECT * FROM LockSecret WHERE targetUserTimestamp =" + "'" + user.getTimestamp() + "' AND targetDeviceTimestamp ='"+ DeviceDb.timestamp + "'");
                    userAndLockSecrets.add(new UserAndLockSecret(user, lockSecrets));
                }
                db.close();

                String finalAdminName = adminName;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (!isAdded()) return;
                        // The list field is only assigned here on the UI thread, the same thread
                        // that later builds the adapter from it.
                        userAndLockSecretArrayList = userAndLockSecrets;
                        tv_AdministratorName_UserList.setText(finalAdminName);

                        //取得管理者密碼,指紋,IC
                        for (int i = userAndLockSecretArrayList.size() - 1; i >= 0; i--)
                        {
                            // Walking backwards lets remove(i) run without shifting rows not yet
                            // visited. With timestamp 0 rows at 1 and 4, row 4 is counted and
                            // removed first, then row 1 overwrites the counts and admin.
                            if(userAndLockSecretArrayList.get(i).getUser().getTimestamp() == 0)
                            {
                                int passwordQuantity = 0;
                                int fingerprintQuantity = 0;
                                int iCCardQuantity = 0;

                                for (LockSecret lockSecret: userAndLockSecretArrayList.get(i).getLockSecretList())
                                {
                                    // Secrets whose type matches none of the three labels are not
                                    // counted.
                                    switch (lockSecret.getSecretType())
                                    {
                                        case "密碼開鎖":
                                            passwordQuantity++;
                                            break;
                                        case "指紋開鎖":
                                            fingerprintQuantity++;
                                            break;
                                        case "門卡開鎖":
                                            iCCardQuantity++;
                                            break;
                                    }
                                }

                                tv_AdministratorPasswordQuantity_UserList.setText(String.valueOf(passwordQuantity));
                                tv_AdministratorFingerprintQuantity_UserList.setText(String.valueOf(fingerprintQuantity));
                                tv_AdministratorICCardQuantity_UserList.setText(String.valueOf(iCCardQuantity));

                                //案管理者icon抓到管理者
                                admin = userAndLockSecretArrayList.get(i).getUser();

                                //移除
                                userAndLockSecretArrayList.remove(i);
                            }
                        }

                        // The isAdded check above guarantees getActivity() is non-null here; a new
                        // adapter is built on each load over the list without the admin row.
                        userAndLockSecretAdapter = new UserAndLockSecretAdapter(getActivity(), userAndLockSecretArrayList);
                        rv_UserList_UserList.setAdapter(userAndLockSecretAdapter);
                    }
                });
            }
        }).start();
    }

    //**********************************************設定方法**********************************************

    @Override
    public void onClick(View v)
    {
        // Dispatches on the view ID of the three views registered in onCreateView.
        switch (v.getId())
        {
            case R.id.iv_Back_UserList:
                // Back closes the hosting activity rather than popping the navigation stack.
                getActivity().finish();
                break;
            case R.id.ll_AddNewUser_UserList:
                // The NavController is found through the host view R.id.user_management_fragment
                // in the activity's layout.
                Navigation.findNavController(getActivity(), R.id.user_management_fragment).navigate(R.id.action_userListFragment_to_addUserFragment);
                break;
            case R.id.ll_Admin_UserList:
                // The counts come from the admin TextViews, not from a stored value. admin is the
                // loaded timestamp 0 user, or this lock's administrator until one is loaded.
                UserEditingDB.setUserEditingDB(admin, Integer.parseInt(tv_AdministratorPasswordQuantity_UserList.getText().toString()), Integer.parseInt(tv_AdministratorFingerprintQuantity_UserList.getText().toString()), Integer.parseInt(tv_AdministratorICCardQuantity_UserList.getText().toString()));
                Navigation.findNavController(getActivity(), R.id.user_management_fragment).navigate(R.id.action_userListFragment_to_userDetailFragment);
                break;
        }
    }

    //**********************************************Method**********************************************

    private void updateList()
    {
        // New lists rather than cleared ones: the adapter keeps the list it shows, and a load still
        // running keeps the one it reads.
        userList = new ArrayList<>();
        userAndLockSecretArrayList = new ArrayList<>();

        loadDataInDatabase_User();
    }

    //**********************************************EVENTBUS**********************************************
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserAndLockSecretEvent event)
    {
        // Only events carrying this navigation tag are handled; any other UserAndLockSecretEvent
        // is ignored.
        if(event.getNav().equals("UserAndLockSecretAdapter_to_UserListFragment"))
        {
            // Logs the tapped user's name and timestamp at error level as a trace.
            Log.e("EventBus回傳", event.getUserAndLockSecret().getUser().getName() + " " +  event.getUserAndLockSecret().getUser().getTimestamp());
            // The counts arrive with the event, so the detail screen gets them without another
            // database read.
            UserEditingDB.setUserEditingDB(event.getUserAndLockSecret().getUser(), event.getUserPasswordQuantity(), event.getUserFingerprintQuantity(), event.getUserICCardQuantity());
            Navigation.findNavController(getActivity(), R.id.user_management_fragment).navigate(R.id.action_userListFragment_to_userDetailFragment);
        }
    }
}

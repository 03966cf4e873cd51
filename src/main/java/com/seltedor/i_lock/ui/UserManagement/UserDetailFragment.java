/*
 * Shows one lock user's detail screen: photo, name, role and how many password, fingerprint and
 * card secrets that user holds on the current lock, with the user taken from the static
 * UserEditingDB fields and the lock from DeviceDb. The counts are reloaded from SQLite on a worker
 * thread each time the screen resumes. Renaming writes the new name to the User table, and for the
 * administrator to SavedData too. Removing a user first gathers the user's secret IDs per type,
 * then deleteFromBleDevice sends one batch delete per type and is called again by each success
 * event until every list is empty; only then does deleteFromDatabase drop the rows and the photo.
 * When the lock is not connected, a connect request, a progress dialog and a 10-second timeout
 * come first, and a "connected" event resumes the removal.
 */
package com.seltedor.i_lock.ui.UserManagement;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.seltedor.i_lock.API.Constants;
import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.eventbus.ReceiverMessageEvent;
import com.seltedor.i_lock.data.object.LockSecret;
import com.seltedor.i_lock.data.object.User;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.data.value.TempDb;
import com.seltedor.i_lock.data.value.UserEditingDB;
import com.seltedor.i_lock.service.BleDeviceService;
import com.seltedor.i_lock.util.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * Built once, on the first showProgressDialog call, and shown again on later calls;
     * closeProgressDialog only dismisses it.
     */
    private AlertDialog progressDialog;
    /**
     * Timeout for the connect wait, created on the first showProgressDialog call and restarted by
     * each later call.
     */
    private CountDownTimer cdt;
    private TextView tv_Identity_UserDetail, tv_Name_UserDetail;
    private TextView tv_AdministratorPasswordQuantity_UserDetail, tv_AdministratorFingerprintQuantity_UserDetail, tv_AdministratorICCardQuantity_UserDetail;
    private TextView tv_UserPasswordQuantity_UserDetail, tv_UserFingerprintQuantity_UserDetail, tv_UserICCardQuantity_UserDetail;
    private LinearLayout ll_Administrator_UserDetail, ll_AdministratorPassword_UserDetail, ll_AdministratorFingerprint_UserDetail, ll_AdministratorICCard_UserDetail;
    private LinearLayout ll_User_UserDetail, ll_UserPassword_UserDetail, ll_UserFingerprint_UserDetail, ll_UserICCard_UserDetail;
    private ImageView iv_Photo_UserDetail,iv_Back_UserDetail,iv_EditName_UserDetail;
    private Button bt_RemoveUser_UserDetail;
    /**
     * Secret IDs gathered by the remove dialog, one list per secret type. deleteFromBleDevice
     * empties one list each time it sends that list, and the batch-delete error handler reads
     * which lists are already empty.
     */
    private List<Short> passwordIDs = new ArrayList<>(), fingerprintIDs = new ArrayList<>(),cardIDs = new ArrayList<>();
    /**
     * Replaced on a worker thread in loadDataInDatabase and read on the UI thread in the callback
     * that the same method posts.
     */
    private List<LockSecret> lockSecretList = new ArrayList<>();
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_ALBUM = 2;
    /**
     * isAdmin is true when the user's timestamp is 0. isConnected is refreshed from
     * BleDeviceService before every send and changed by connection events.
     */
    private boolean isAdmin = false, isConnected = false;
    /** Whether this screen has asked for the camera or the storage permissions already. */
    private boolean isCameraAsked = false, isStorageAsked = false;
    /**
     * Tag for the BLE request in progress: "批次刪除" marks a removal waiting for a connection, the
     * three "刪除所有…" tags name the secret type just sent, and an empty string means nothing is
     * pending. The event handler compares it with equals.
     */
    private String callAPI ="";

    /**
     * Asks SavedData for its instance with the host activity before any view exists; the return
     * value is not kept.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_user_detail, container, false);
        tv_Identity_UserDetail = view.findViewById(R.id.tv_Identity_UserDetail);
        tv_Name_UserDetail = view.findViewById(R.id.tv_Name_UserDetail);
        tv_AdministratorPasswordQuantity_UserDetail = view.findViewById(R.id.tv_AdministratorPasswordQuantity_UserDetail);
        tv_AdministratorFingerprintQuantity_UserDetail = view.findViewById(R.id.tv_AdministratorFingerprintQuantity_UserDetail);
        tv_AdministratorICCardQuantity_UserDetail = view.findViewById(R.id.tv_AdministratorICCardQuantity_UserDetail);
        tv_UserPasswordQuantity_UserDetail = view.findViewById(R.id.tv_UserPasswordQuantity_UserDetail);
        tv_UserFingerprintQuantity_UserDetail = view.findViewById(R.id.tv_UserFingerprintQuantity_UserDetail);
        tv_UserICCardQuantity_UserDetail = view.findViewById(R.id.tv_UserICCardQuantity_UserDetail);
        ll_Administrator_UserDetail = view.findViewById(R.id.ll_Administrator_UserDetail);
        ll_AdministratorPassword_UserDetail = view.findViewById(R.id.ll_AdministratorPassword_UserDetail);
        ll_AdministratorFingerprint_UserDetail = view.findViewById(R.id.ll_AdministratorFingerprint_UserDetail);
        ll_AdministratorICCard_UserDetail = view.findViewById(R.id.ll_AdministratorICCard_UserDetail);
        ll_User_UserDetail = view.findViewById(R.id.ll_User_UserDetail);
        ll_UserPassword_UserDetail = view.findViewById(R.id.ll_UserPassword_UserDetail);
        ll_UserFingerprint_UserDetail = view.findViewById(R.id.ll_UserFingerprint_UserDetail);
        ll_UserICCard_UserDetail = view.findViewById(R.id.ll_UserICCard_UserDetail);
        iv_Photo_UserDetail = view.findViewById(R.id.iv_Photo_UserDetail);
        iv_Back_UserDetail = view.findViewById(R.id.iv_Back_UserDetail);
        iv_EditName_UserDetail = view.findViewById(R.id.iv_EditName_UserDetail);
        bt_RemoveUser_UserDetail = view.findViewById(R.id.bt_RemoveUser_UserDetail);

        // Every tappable view shares this fragment's onClick, which tells them apart by view id,
        // so a new button needs both a listener here and a case there.
        ll_AdministratorPassword_UserDetail.setOnClickListener(this);
        ll_AdministratorFingerprint_UserDetail.setOnClickListener(this);
        ll_AdministratorICCard_UserDetail.setOnClickListener(this);
        ll_UserPassword_UserDetail.setOnClickListener(this);
        ll_UserFingerprint_UserDetail.setOnClickListener(this);
        ll_UserICCard_UserDetail.setOnClickListener(this);
        iv_Photo_UserDetail.setOnClickListener(this);
        iv_Back_UserDetail.setOnClickListener(this);
        tv_Name_UserDetail.setOnClickListener(this);
        iv_EditName_UserDetail.setOnClickListener(this);
        bt_RemoveUser_UserDetail.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Role, name, photo and zeroed counts are set here once; onResume then fills in the real
        // counts.
        super.onViewCreated(view, savedInstanceState);
        //是否連結
        isConnected = BleDeviceService.getConnectionStatus();
        //照片
        Bitmap bitmap = ImageUtil.loadImage(getActivity(), String.valueOf(UserEditingDB.timestamp));
        // The photo is looked up with the user's timestamp as its key, the same key that the save,
        // remove and camera paths below use; with no stored image the default picture is shown.
        if (bitmap == null) {
            iv_Photo_UserDetail.setImageResource(R.drawable.homepage_photo_default);
        } else {
            iv_Photo_UserDetail.setImageBitmap(ImageUtil.toRoundBitmap(bitmap));
        }
        // A timestamp of 0 marks the administrator. The administrator gets the admin count block
        // and no remove button, so only ordinary users can be removed from this screen.
        isAdmin = UserEditingDB.timestamp == 0;
        if (isAdmin) {
            tv_Identity_UserDetail.setText(R.string.text_view_administrator);
            ll_Administrator_UserDetail.setVisibility(View.VISIBLE);
            ll_User_UserDetail.setVisibility(View.GONE);
            // The counts start at "0" because loadDataInDatabase leaves the labels untouched when
            // the query returns no rows.
            tv_AdministratorPasswordQuantity_UserDetail.setText("0");
            tv_AdministratorFingerprintQuantity_UserDetail.setText("0");
            tv_AdministratorICCardQuantity_UserDetail.setText("0");
            bt_RemoveUser_UserDetail.setVisibility(View.GONE);
        } else {
            tv_Identity_UserDetail.setText(R.string.text_view_user);
            ll_Administrator_UserDetail.setVisibility(View.GONE);
            ll_User_UserDetail.setVisibility(View.VISIBLE);
            tv_UserPasswordQuantity_UserDetail.setText("0");
            tv_UserFingerprintQuantity_UserDetail.setText("0");
            tv_UserICCardQuantity_UserDetail.setText("0");
            bt_RemoveUser_UserDetail.setVisibility(View.VISIBLE);
        }
        tv_Name_UserDetail.setText(UserEditingDB.name);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, for example after a password, fingerprint or card
        // list page is popped, so the counts follow changes made there.
        updateList();
    }

    /**
     * 從DB載入所有資料
     */
    private void loadDataInDatabase() {
        // The activity is captured on the UI thread before the worker starts, because the worker
        // needs a context for the database and the UI callback after the worker finishes.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                //取得資料庫DB
                SQLiteDatabase db = new LockSQLiteHelper(activity).getReadableDatabase();
                //搜尋資料表
                lockSecretList = DBGetAndSet.getLockSecretList(db, "SELECT * FROM LockSecret WHERE targetUserTimestamp ='" + UserEditingDB.timestamp + "' AND targetDeviceTimestamp ='" + DeviceDb.timestamp + "'");
                //關閉資料庫DB
                db.close();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached while the query ran; writing to its
                        // views is then skipped.
                        if (!isAdded()) return;
                        // An empty result leaves the labels as they were.
                        if (lockSecretList.size() != 0) {
                            int password = 0, fingerprints = 0, card = 0;
                            for (LockSecret secret : lockSecretList) {
                                // Secrets are counted by their type text. Any other type value is
                                // skipped, so, for example, rows of types password, password and
                                // card give the labels "2", "0" and "1".
                                switch (secret.getSecretType()) {
                                    case "密碼開鎖":
                                        password++;
                                        break;
                                    case "門卡開鎖":
                                        card++;
                                        break;
                                    case "指紋開鎖":
                                        fingerprints++;
                                        break;
                                }
                            }
                            // isAdmin picks which of the two label sets receives the counts,
                            // matching the block that onViewCreated made visible.
                            if (isAdmin) {
                                tv_AdministratorPasswordQuantity_UserDetail.setText(String.valueOf(password));
                                tv_AdministratorFingerprintQuantity_UserDetail.setText(String.valueOf(fingerprints));
                                tv_AdministratorICCardQuantity_UserDetail.setText(String.valueOf(card));
                            } else {
                                tv_UserPasswordQuantity_UserDetail.setText(String.valueOf(password));
                                tv_UserFingerprintQuantity_UserDetail.setText(String.valueOf(fingerprints));
                                tv_UserICCardQuantity_UserDetail.setText(String.valueOf(card));
                            }
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // The admin row and the user row of each secret kind lead to the same list page.
        switch (v.getId()) {
            case R.id.ll_AdministratorPassword_UserDetail:
            case R.id.ll_UserPassword_UserDetail:
                //密碼列表頁按鈕
                Navigation.findNavController(getActivity(), R.id.user_management_fragment).navigate(R.id.action_userDetailFragment_to_userPasswordListFragment);
                break;
            case R.id.ll_AdministratorFingerprint_UserDetail:
            case R.id.ll_UserFingerprint_UserDetail:
                //指紋列表頁按鈕
                Navigation.findNavController(getActivity(), R.id.user_management_fragment).navigate(R.id.action_userDetailFragment_to_userFingerprintListFragment);
                break;
            case R.id.ll_AdministratorICCard_UserDetail:
            case R.id.ll_UserICCard_UserDetail:
                //門卡列表頁按鈕
                Navigation.findNavController(getActivity(), R.id.user_management_fragment).navigate(R.id.action_userDetailFragment_to_userICCardListFragment);
                break;
            case R.id.iv_Photo_UserDetail:
                //更換大頭照對話視窗
                showPhotoEditDialog();
                break;
            case R.id.iv_Back_UserDetail:
                //返回上一頁按鈕
                Navigation.findNavController(getActivity(), R.id.user_management_fragment).popBackStack();
                break;
            case R.id.tv_Name_UserDetail:
            case R.id.iv_EditName_UserDetail:
                //用戶名稱編輯按鈕
                showUserNameEditDialog();
                break;
            case R.id.bt_RemoveUser_UserDetail:
                //移除用戶對話視窗
                showUserDeleteDialog();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscription is live only between onStart and onStop, so BLE connection and
        // batch-delete events that arrive while the screen is stopped are not handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Empties the current list before the reload; the worker replaces the list object anyway once
     * its query returns.
     */
    private void updateList() {
        lockSecretList.clear();
        loadDataInDatabase();
    }

    /**
     * 藍牙連結狀況與批次刪除結果
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ReceiverMessageEvent event) {
        //收到對應的action做處理
        switch (event.getAction()) {
            // A batch-delete result is matched by substring: a message containing "錯誤" takes the
            // error path and one containing "成功" takes the success path. Any other message only
            // closes the dialog.
            case "com.example.bluetooth.le.ACTION_BATCH_DELETE":
                // Closing first is harmless when no dialog was shown, as happens when the lock was
                // already connected before the send.
                closeProgressDialog();
                //批次刪除
                if(event.getMessage().contains("錯誤")){
                    final Activity activity = getActivity();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SQLiteDatabase db = new LockSQLiteHelper(activity).getReadableDatabase();
                            // After a failure, rows are dropped locally for each type whose ID
                            // list is already empty, unless that type is the one just sent (named
                            // by callAPI). Example: passwords went through, then the fingerprint
                            // batch failed. Password rows are removed, fingerprint rows stay
                            // because callAPI names them, and card rows stay because cardIDs was
                            // never sent. The User row itself is kept.
                            if ((passwordIDs.size() == 0)&&!callAPI.equals("刪除所有密碼")) {
                                db.delete("LockSecret", "targetUserTimestamp ='" + UserEditingDB.timestamp + "' AND targetDeviceTimestamp ='" + DeviceDb.timestamp + "' AND secretType ='密碼開鎖'", null);
                            }
                            if ((fingerprintIDs.size() == 0)&&!callAPI.equals("刪除所有指紋")) {
                                db.delete("LockSecret", "targetUserTimestamp ='" + UserEditingDB.timestamp + "' AND targetDeviceTimestamp ='" + DeviceDb.timestamp + "' AND secretType ='指紋開鎖'", null);
                            }
                            if ((cardIDs.size() == 0)&&!callAPI.equals("刪除所有門卡")) {
                                db.delete("LockSecret", "targetUserTimestamp ='" + UserEditingDB.timestamp + "' AND targetDeviceTimestamp ='" + DeviceDb.timestamp + "' AND secretType ='門卡開鎖'", null);
                            }
                            db.close();
                            // Clearing the tag means a later connection event will not restart the
                            // removal.
                            callAPI = "";
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
                                    Toast.makeText(getActivity(), getString(R.string.toast_delete_failed), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }).start();
                }else if(event.getMessage().contains("成功")){
                    // A success moves on to the next non-empty type. Example with passwords [3,5],
                    // no fingerprints and cards [1]: the first call sends [3,5] and empties that
                    // list, this success sends [1], and the next success finds every list empty
                    // and calls deleteFromDatabase.
                    deleteFromBleDevice();
                }
                break;
            case "com.example.bluetooth.le.ACTION_CONNECTION":
                closeProgressDialog();
                // Connection messages are compared exactly, unlike the substring tests on
                // batch-delete results.
                if (event.getMessage().equals("connected")) {
                    isConnected = true;
                    // Only a removal that was waiting for this connection resumes; a connection
                    // made for any other reason just updates isConnected.
                    if(callAPI.equals("批次刪除")){
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_connect), Toast.LENGTH_SHORT).show();
                        // The send is delayed by Constants.CALL_API_DELAY_TIME after the
                        // connection is reported. The Handler is made on the main thread that
                        // delivers this event, so the delayed send also runs there.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                deleteFromBleDevice();
                            }
                        }, Constants.CALL_API_DELAY_TIME);
                    }
                } else if (event.getMessage().equals("unconnected")) {
                    // A failed connection drops a waiting removal with a toast; the gathered ID
                    // lists are kept.
                    isConnected = false;
                    if(callAPI.equals("批次刪除")){
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_disconnect), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * 顯示編輯用戶名稱對話視窗
     */
    private void showUserNameEditDialog() {
        //設定view
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with no parent because the view belongs to the dialog window, not to this
        // fragment's layout.
        final View view = getLayoutInflater().inflate(R.layout.dialog_enter, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // A transparent window background lets the dialog layout's own background show as the
        // visible shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // The dialog can only be closed with its own buttons: not with the back key and not by
        // tapping outside it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView tv_Title_DialogEnter = view.findViewById(R.id.tv_Title_DialogEnter);
        TextView tv_Message_DialogEnter = view.findViewById(R.id.tv_Message_DialogEnter);
        final EditText et_Input_DialogEnter = view.findViewById(R.id.et_Input_DialogEnter);
        TextView tv_Cancel_DialogEnter = view.findViewById(R.id.tv_Cancel_DialogEnter);
        final TextView tv_Enter_DialogEnter = view.findViewById(R.id.tv_Enter_DialogEnter);

        tv_Title_DialogEnter.setText(getString(R.string.dialog_text_view_enter_name_title));
        tv_Message_DialogEnter.setText(getString(R.string.dialog_text_view_enter_name_message));
        // The current name is only a hint, so the field starts empty.
        et_Input_DialogEnter.setHint(UserEditingDB.name);

        // The confirm button is disabled and greyed while the trimmed input is blank. The watcher
        // first runs on the first edit, so before any typing the button is still enabled; the
        // click handler checks for a blank name again for that case.
        et_Input_DialogEnter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.toString().trim().equals("")){
                    tv_Enter_DialogEnter.setEnabled(false);
                    tv_Enter_DialogEnter.setTextColor(getActivity().getColor(R.color.light_gray));
                }else{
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
            public void onClick(View v) {
                //檢查是否有輸入
                if (et_Input_DialogEnter.getText().toString().trim().equals("")) {
                    // A blank name only shows a toast and leaves the dialog open.
                    Toast.makeText(getActivity(), getString(R.string.toast_user_name_empty), Toast.LENGTH_SHORT).show();
                } else {
                    //更新至User介面
                    UserEditingDB.name = et_Input_DialogEnter.getText().toString().trim();
                    // The administrator's name is also kept in SavedData, and the in-memory name
                    // above is changed before the database write starts.
                    if(UserEditingDB.timestamp == 0){
                        //更新至SharePreference
                        SavedData.setAdminName(UserEditingDB.name);
                    }
                    final Activity activity = getActivity();
                    // The write runs on a worker thread; the dialog stays open until that write
                    // has finished.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //取得資料庫DB
                            SQLiteDatabase db = new LockSQLiteHelper(activity).getWritableDatabase();
                            //更新至資料表
                            if(UserEditingDB.timestamp != 0){
                                // An ordinary user's row is rewritten in full from the name,
                                // target device and timestamp, matched by timestamp. The
                                // administrator's row is matched by timestamp '0' and only its
                                // name column changes, through a bound parameter.
                                db.update("User", DBGetAndSet.setUser(new User(UserEditingDB.name, UserEditingDB.targetDevice, UserEditingDB.timestamp)), "timestamp = " + UserEditingDB.timestamp, null);
                            }else{
                                db.execSQL("UPDATE User SET name=? WHERE timestamp='0'", new Object[]{UserEditingDB.name});
                            }
                            //關閉資料庫DB
                            db.close();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
                                    Toast.makeText(getActivity(), getString(R.string.toast_replace_success), Toast.LENGTH_SHORT).show();
                                    // The label is set from the dialog's input again, which equals
                                    // the trimmed name already stored in UserEditingDB.
                                    tv_Name_UserDetail.setText(et_Input_DialogEnter.getText().toString().trim());
                                    dialog.dismiss();
                                }
                            });
                        }
                    }).start();
                }
            }
        });
        // Cancel closes the dialog without writing anything.
        tv_Cancel_DialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 顯示移除用戶對話視窗
     */
    public void showUserDeleteDialog() {
        // The confirmation text puts the user's current name into a format string.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = getLayoutInflater().inflate(R.layout.dialog_delete, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView tv_Message_DialogDelete = view.findViewById(R.id.tv_Message_DialogDelete);
        TextView tv_Delete_DialogDelete = view.findViewById(R.id.tv_Delete_DialogDelete);
        TextView tv_Cancel_DialogDelete = view.findViewById(R.id.tv_Cancel_DialogDelete);
        tv_Message_DialogDelete.setText(String.format(getString(R.string.dialog_text_view_delete_message_user), UserEditingDB.name));
        // Confirming reads the user's secrets for the current device on a worker thread, one query
        // per type, before anything is sent to the lock.
        tv_Delete_DialogDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //取得資料庫DB
                        SQLiteDatabase db = new LockSQLiteHelper(activity).getWritableDatabase();
                        List<LockSecret> passwordSecrets = DBGetAndSet.getLockSecretList(db, "SELECT * FROM LockSecret WHERE targetUserTimestamp ='" + UserEditingDB.timestamp + "' AND targetDeviceTimestamp ='" + DeviceDb.timestamp + "' AND secretType ='密碼開鎖'");
                        List<LockSecret> fingerprintSecrets = DBGetAndSet.getLockSecretList(db, "SELECT * FROM LockSecret WHERE targetUserTimestamp ='" + UserEditingDB.timestamp + "' AND targetDeviceTimestamp ='" + DeviceDb.timestamp + "' AND secretType ='指紋開鎖'");
                        List<LockSecret> cardSecrets = DBGetAndSet.getLockSecretList(db, "SELECT * FROM LockSecret WHERE targetUserTimestamp ='" + UserEditingDB.timestamp + "' AND targetDeviceTimestamp ='" + DeviceDb.timestamp + "' AND secretType ='門卡開鎖'");
                        // IDs left from an earlier failed or dropped attempt are gathered again
                        // below, so the lists start empty.
                        passwordIDs.clear();
                        fingerprintIDs.clear();
                        cardIDs.clear();
                        //查詢資料表，取得所有密碼
                        for (LockSecret secret : passwordSecrets) {
                            // Each stored secret id is parsed as an int and narrowed to short. For
                            // example, "70000" becomes 4464 (70000 − 65536). A non-numeric id
                            // throws on the worker thread, and then no delete is sent.
                            passwordIDs.add((short) Integer.parseInt(secret.getSecretId()));
                        }
                        //查詢資料表，取得所有指紋
                        for (LockSecret secret : fingerprintSecrets) {
                            fingerprintIDs.add((short) Integer.parseInt(secret.getSecretId()));
                        }
                        //查詢資料表，取得所有門卡
                        for (LockSecret secret : cardSecrets) {
                            cardIDs.add((short) Integer.parseInt(secret.getSecretId()));
                        }
                        //關閉資料庫DB
                        db.close();
                        // deleteFromBleDevice runs on the UI thread because it may show the
                        // progress dialog.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) return;
                                // The ID lists were filled on the worker thread before this posted
                                // callback runs, so the send sees all three lists.
                                deleteFromBleDevice();
                                //關閉對話視窗
                                dialog.dismiss();
                            }
                        });
                    }
                }).start();
            }
        });
        tv_Cancel_DialogDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Each call sends at most one batch, taking the first non-empty list in the order passwords,
     * fingerprints, cards. The next call comes from the success event, until all lists are empty
     * and the database rows are removed.
     */
    private void deleteFromBleDevice() {
        // The status is read again from the service rather than trusting the field, which may be
        // stale from before the screen was resumed.
        isConnected = BleDeviceService.getConnectionStatus();
        if (isConnected) {
            //刪除密碼
            if ((passwordIDs.size() != 0)) {
                // The first argument is 1, 2 or 3 in step with the list being sent. callAPI then
                // records the type, and emptying the list marks the type as sent for both the next
                // call and the error handler.
                Constants.mBleDeviceService.batchDelete(1, passwordIDs);
                //callAPI
                callAPI = "刪除所有密碼";
                //完成後清空清單
                passwordIDs.clear();
            } else {
                Log.e("刪除提示", "沒有密碼不需刪除");
                //刪除指紋
                if ((fingerprintIDs.size() != 0)) {
                    Constants.mBleDeviceService.batchDelete(2, fingerprintIDs);
                    //callAPI
                    callAPI = "刪除所有指紋";
                    //完成後清空清單
                    fingerprintIDs.clear();
                } else {
                    Log.e("刪除提示", "沒有指紋不需刪除");
                    //刪除門卡
                    if ((cardIDs.size() != 0)) {
                        Constants.mBleDeviceService.batchDelete(3, cardIDs);
                        //callAPI
                        callAPI = "刪除所有門卡";
                        //完成後清空清單
                        cardIDs.clear();
                    } else {
                        Log.e("刪除提示", "沒有門卡不需刪除");
                        // With all three lists empty, the rows and the photo are removed. A user
                        // with no secrets reaches this on the first call, provided the lock is
                        // connected.
                        deleteFromDatabase();
                    }
                }
            }
        } else {
            // When not connected, "批次刪除" marks a pending batch delete. The connection event
            // resumes it after "connected", or drops it with a toast after "unconnected"; the
            // progress timeout drops it too. The ID lists are kept either way.
            callAPI = "批次刪除";
            // The dialog and its 10-second timer are shown before connect is called, so a
            // connection event that comes back at once still finds something to close.
            showProgressDialog();
            //執行藍牙連結
            Constants.mBleDeviceService.connect(DeviceDb.macAddress, null);
        }
    }

    /**
     * Runs only after every non-empty batch has been reported as a success.
     */
    private void deleteFromDatabase() {
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                //Step 2.刪除User
                //取得資料庫DB
                SQLiteDatabase db = new LockSQLiteHelper(activity).getWritableDatabase();
                //從資料表移除
                db.delete("User", "timestamp = " + UserEditingDB.timestamp, null);
                //Step 3.刪除LockSecret
                //從資料表移除
                db.delete("LockSecret", "targetUserTimestamp = " + UserEditingDB.timestamp, null);
                db.close();
                // The photo delete, toast and navigation run on the UI thread after both database
                // deletes. The photo goes even if the user has left this page meanwhile.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Step 4.刪除個人照片
                        //照片
                        ImageUtil.deleteImage(activity, String.valueOf(UserEditingDB.timestamp));
                        // The photo removal above runs before this check; the toast and navigation
                        // need the fragment to still be attached.
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(), getString(R.string.toast_delete_success), Toast.LENGTH_SHORT).show();
                        // Popping back returns to the previous page of the user-management graph
                        // once the user no longer exists.
                        Navigation.findNavController(getActivity(), R.id.user_management_fragment).popBackStack();
                    }
                });
            }
        }).start();
    }

    /**
     * 顯示更換大頭照對話視窗
     */
    private void showPhotoEditDialog() {
        //設定view
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = getLayoutInflater().inflate(R.layout.dialog_photo, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The photo dialog sits at the bottom of the screen and, unlike the other dialogs here,
        // can be cancelled by back or by tapping outside.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
        TextView tv_RemoveCurrentPhoto_DialogPhoto = view.findViewById(R.id.tv_RemoveCurrentPhoto_DialogPhoto);
        TextView tv_TakePhoto_DialogPhoto = view.findViewById(R.id.tv_TakePhoto_DialogPhoto);
        TextView tv_ChooseFromLibrary_DialogPhoto = view.findViewById(R.id.tv_ChooseFromLibrary_DialogPhoto);
        TextView tv_Cancel_DialogPhoto = view.findViewById(R.id.tv_Cancel_DialogPhoto);
        //移除照片
        tv_RemoveCurrentPhoto_DialogPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option starts its action first and then dismisses the dialog; take and
                // choose may open a permission prompt or another screen instead.
                removePhoto();
                dialog.dismiss();
            }
        });
        //拍照
        tv_TakePhoto_DialogPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
                dialog.dismiss();
            }
        });
        //選取照片
        tv_ChooseFromLibrary_DialogPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhoto();
                dialog.dismiss();
            }
        });
        //取消
        tv_Cancel_DialogPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 移除目前大頭照
     */
    private void removePhoto() {
        // The stored image is deleted at once with no confirmation, and the default picture is
        // shown.
        ImageUtil.deleteImage(getActivity(), String.valueOf(UserEditingDB.timestamp));
        iv_Photo_UserDetail.setImageResource(R.drawable.homepage_photo_default);
        Toast.makeText(getActivity(), getString(R.string.toast_delete_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * 拍照更換大頭照
     */
    private void takePhoto() {
        // The camera path needs camera and both storage permissions. When some are missing, the
        // camera permission is asked for first; storage is asked for only once the camera is
        // granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With no camera app to handle the intent, nothing happens.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // The camera app writes the full image into the app's files directory as
                // <timestamp>.png through the FileProvider authority "photo". onActivityResult
                // reads this same path for the angle.
                File file = new File(getActivity().getFilesDir() + File.separator + UserEditingDB.timestamp + ".png");
                Uri imgUri = FileProvider.getUriForFile(getActivity(), "photo", file);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                //標記正在拍照
                TempDb.isTakingPicture = true;
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            askCameraPermission();
        } else {
            askFileReadWritePermission();
        }
    }

    /**
     * 從相簿選取照片更換大頭照
     */
    private void selectPhoto() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            //標記正在選取照片
            TempDb.isTakingPicture = true;
            startActivityForResult(pickPhoto, REQUEST_IMAGE_ALBUM);
        } else {
            // Without both storage permissions, the prompt or the settings screen opens instead of
            // the picker.
            askFileReadWritePermission();
        }
    }

    /**
     * 詢問相機權限
     */
    private void askCameraPermission() {
        // shouldShowRequestPermissionRationale is false both before the first request and after a
        // permanent denial, so the first ask on this screen is a prompt; after that a false flag
        // means a permanent denial, and the app settings screen opens instead.
        if (!isCameraAsked || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            isCameraAsked = true;
            // Request code 101 is used for the camera prompt; the user then taps the option again
            // to continue.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
        } else {
            //用戶已拒絕過權限且無法重新詢問，導向APP設定管理更改權限
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            // Opens this app's details page in system settings, where the user can grant the
            // permission by hand.
            startActivity(intent);
        }
    }

    /**
     * 詢問檔案存取、讀取權限
     */
    private void askFileReadWritePermission() {
        // The first ask on this screen is a prompt; after that a prompt is shown only when both
        // storage permissions allow a rationale. Otherwise the app settings screen opens.
        if (!isStorageAsked || (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))) {
            // Both storage permissions are requested together under code 102.
            isStorageAsked = true;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
        } else {
            //用戶已拒絕過權限且無法重新詢問，導向APP設定管理更改權限
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both photo request codes clear the picture flag, even on cancel, so it never outlives
        // the external screen.
        if (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_IMAGE_ALBUM) {
            TempDb.isTakingPicture = false;
        }
        // On a successful capture the image is already in the file named in takePhoto. The angle
        // is read from that path and the image is loaded by the same timestamp key, both on a
        // worker thread.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            final Activity activity = getActivity();
            new Thread(() -> {
                String photoPath = activity.getFilesDir().getAbsolutePath() + File.separator + UserEditingDB.timestamp + ".png";
                float angle = ImageUtil.pathGetAngle(photoPath);
                matrixAndSavePhoto(activity, ImageUtil.loadImage(activity, String.valueOf(UserEditingDB.timestamp)), angle);
            }).start();
        }
        // The gallery image is decoded on the UI thread from the returned URI. A read error or an
        // undecodable stream leaves the current photo unchanged.
        if (requestCode == REQUEST_IMAGE_ALBUM && resultCode == Activity.RESULT_OK) {
            Bitmap bitmap;
            try {
                InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                bitmap = null;
                e.printStackTrace();
            }
            if(bitmap == null){
                return;
            }
            // The decoded bitmap is copied into a final local for the lambda; the worker then
            // reads the angle from the same URI.
            Bitmap finalBitmap = bitmap;
            final Activity activity = getActivity();
            new Thread(()->{
                float angle = ImageUtil.uriGetAngle(activity,data.getData());
                matrixAndSavePhoto(activity,finalBitmap,angle);
            }).start();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 處理、儲存照片
     */
    private void matrixAndSavePhoto(Activity activity, Bitmap bitmap, float angle){
        // Processes the bitmap and overwrites this user's stored photo. This runs on a worker
        // thread with the activity taken before it started, so the view update is posted to the
        // UI thread.
        Bitmap photo = ImageUtil.matrixPhotos(activity, bitmap, String.valueOf(UserEditingDB.timestamp), angle);
        // Saving under the timestamp key replaces any earlier photo for this user; that is the key
        // that onViewCreated, removePhoto and deleteFromDatabase use.
        ImageUtil.saveImage(activity, photo, String.valueOf(UserEditingDB.timestamp));
        activity.runOnUiThread(()-> {
            // The save above still happens when the fragment has been detached; only the view
            // update is skipped.
            if (!isAdded()) return;
            iv_Photo_UserDetail.setImageBitmap(ImageUtil.toRoundBitmap(photo));
        });
    }

    /**
     * Formats the width, height and angle into one string. For example, 1080 by 1920 at 90 gives
     * "寬度1080  高度1920  角度90.0", since a float prints with ".0".
     */
    private String getPhotoInfo(Bitmap bitmap, float angle){
        return "寬度"+bitmap.getWidth()+"  高度"+bitmap.getHeight()+
                "  角度"+angle;
    }

    /**
     * 跑入圈圈
     */
    private void showProgressDialog() {
        //建立一個LinearLayout
        LinearLayout layout = new LinearLayout(getActivity());
        //設置layout裡的table排列方式為置中
        layout.setMinimumHeight(300);
        // A new layout and spinner are built on every call, but only the first call puts them into
        // the dialog; later calls reuse that first layout.
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        //建立圓形的progressBar
        ProgressBar pb = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
        // The multiply filter tints the large spinner light grey.
        pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);
        //將progressBar加入layout中
        layout.addView(pb);
        //設定圓形的progressBar之AlertDialog
        if (progressDialog == null) {
            // The dialog cannot be cancelled by the user; it closes only through
            // closeProgressDialog, which the connection and batch-delete events or the timer call.
            progressDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setView(layout)
                    .create();
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        // Created once; start on a running timer begins the full 10 seconds again.
        if (cdt == null) {
            // A 10-second timeout with 1-second ticks closes the dialog and drops the pending
            // batch delete if no connection event arrives first.
            cdt = new CountDownTimer(10 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Logs the whole seconds left, for example 9 after the first tick.
                    Log.w("秒數", String.valueOf(millisUntilFinished / 1000));
                }
                @Override
                public void onFinish() {
                    // Timing out closes the dialog, stops the timer and clears callAPI, so a late
                    // "connected" event does not start the removal unasked.
                    closeProgressDialog();
                    cdt.cancel();
                    // No connection came, so no later one starts the batch delete unasked.
                    callAPI = "";
                }
            };
        }
        cdt.start();
    }

    /**
     * The null checks allow a call before showProgressDialog has ever built the dialog or the
     * timer, as happens when a batch result arrives while the lock was already connected.
     */
    private void closeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Cancelling the timer keeps it from later clearing a callAPI tag that belongs to a newer
        // request.
        if (cdt != null) {
            cdt.cancel();
        }
    }

}

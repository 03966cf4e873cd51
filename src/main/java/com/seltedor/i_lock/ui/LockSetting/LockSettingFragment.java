/*
 * Shows and edits the settings of the currently selected lock, whose values are read from and
 * written to the static DeviceDb fields. Renaming writes the new name to the Device, User and
 * LockSecret tables on a worker thread. Volume changes and deletion go through
 * Constants.mBleDeviceService and finish when a ReceiverMessageEvent arrives over EventBus. When
 * the lock is not connected, the callAPI tag records the pending request and a connect is started;
 * the connected event then resumes the request after a delay. Deletion removes credentials from
 * the lock one type per request (passwords, then fingerprints, then cards), and only then clears
 * every local row for the device and finishes the activity with result 100.
 */
package com.seltedor.i_lock.ui.LockSetting;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.seltedor.i_lock.API.Constants;
import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.eventbus.ReceiverMessageEvent;
import com.seltedor.i_lock.data.object.LockSecret;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.service.BleDeviceService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click listener for every settings row, the back icon and the delete button, and
 * onClick dispatches on the view id.
 */
public class LockSettingFragment extends Fragment implements View.OnClickListener {

    private LinearLayout ll_Rename_LockSetting,ll_VolumeSetup_LockSetting,ll_TemporaryPassword_LockSetting,ll_DeviceInformation_LockSetting;
    private ImageView iv_Back_LockSetting;
    private Button bt_Delete_LockSetting;
    private TextView tv_LockName_LockSetting,tv_LockVolume_LockSetting;
    /**
     * Ten-second timer started alongside the progress dialog. It is created once and restarted on
     * each show, and when it finishes it closes the dialog so a connect that never reports back
     * does not leave the spinner up.
     */
    private CountDownTimer cdt;
    /**
     * Single progress dialog built on first use and then reused; closeProgressDialog dismisses it
     * whenever a connection or batch-delete event arrives.
     */
    private AlertDialog progressDialog;
    /**
     * Lock-side slot IDs still to delete, one list per credential type. Each list is filled by the
     * delete dialog's worker thread and emptied by deleteFromBleDevice once its batch request is
     * sent, so an empty list means that type is done or had nothing to delete.
     */
    private List<Short> passwordIDs = new ArrayList<>();
    private List<Short> fingerprintIDs = new ArrayList<>();
    private List<Short> cardIDs = new ArrayList<>();
    /**
     * Cached link state, refreshed from BleDeviceService when the view is created and before each
     * delete step, and updated by connection events.
     */
    private boolean isConnected = false;
    /**
     * Tag naming the request in progress. It holds the volume or batch-delete tag while waiting
     * for a connection, or one of three per-type tags after a batch delete is sent. Empty means
     * nothing is pending, and event handlers clear it before acting so one event resumes a request
     * at most once.
     */
    private String callAPI = "";
    /**
     * Volume level chosen on the seek bar but not yet confirmed by the lock, or -1 when none is
     * pending; it is copied into DeviceDb.audioVolume only when the lock reports success.
     */
    private int tempV = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the call is made here; the returned instance is not kept.
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_setting, container, false);

        ll_Rename_LockSetting = view.findViewById(R.id.ll_Rename_LockSetting);
        ll_VolumeSetup_LockSetting = view.findViewById(R.id.ll_VolumeSetup_LockSetting);
        ll_TemporaryPassword_LockSetting = view.findViewById(R.id.ll_TemporaryPassword_LockSetting);
        ll_DeviceInformation_LockSetting = view.findViewById(R.id.ll_DeviceInformation_LockSetting);
        iv_Back_LockSetting = view.findViewById(R.id.iv_Back_LockSetting);
        bt_Delete_LockSetting = view.findViewById(R.id.bt_Delete_LockSetting);
        tv_LockName_LockSetting = view.findViewById(R.id.tv_LockName_LockSetting);
        tv_LockVolume_LockSetting = view.findViewById(R.id.tv_LockVolume_LockSetting);

        ll_Rename_LockSetting.setOnClickListener(this);
        ll_VolumeSetup_LockSetting.setOnClickListener(this);
        ll_TemporaryPassword_LockSetting.setOnClickListener(this);
        ll_DeviceInformation_LockSetting.setOnClickListener(this);
        iv_Back_LockSetting.setOnClickListener(this);
        bt_Delete_LockSetting.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts from the service's current link state so a volume change can go straight to the
        // lock without a connect.
        isConnected = BleDeviceService.getConnectionStatus();
        tv_LockName_LockSetting.setText(DeviceDb.name);
        // Volume levels 0 to 3 map to the mute, low, medium and high labels; any other stored
        // value shows "--" and logs an error. The same mapping is repeated after a successful
        // volume change.
        switch(DeviceDb.audioVolume){
            case 0:
                tv_LockVolume_LockSetting.setText(getString(R.string.text_view_volume_mute));
                break;
            case 1:
                tv_LockVolume_LockSetting.setText(getString(R.string.text_view_volume_low));
                break;
            case 2:
                tv_LockVolume_LockSetting.setText(getString(R.string.text_view_volume_medium));
                break;
            case 3:
                tv_LockVolume_LockSetting.setText(getString(R.string.text_view_volume_high));
                break;
            default:
                tv_LockVolume_LockSetting.setText("--");
                Log.e("錯誤","音量載入數值錯誤");
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are delivered only between onStart and onStop, so a lock reply that arrives while
        // the fragment is stopped is not handled here and any pending callAPI tag stays set.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            //點擊列表"名稱"
            case R.id.ll_Rename_LockSetting:
                showDeviceNameEditDialog();
                break;
            //點擊列表"音量設定"
            case R.id.ll_VolumeSetup_LockSetting:
                showVolumeDialog();
                break;
            //點擊列表"臨時密碼"
            case R.id.ll_TemporaryPassword_LockSetting:
                // Both detail screens are reached through the navigation controller hosted in the
                // activity's lock_setting_fragment container.
                Navigation.findNavController(getActivity(),R.id.lock_setting_fragment).navigate(R.id.action_lockSettingFragment_to_temporaryPasswordFragment);
                break;
            //點擊列表"裝置資訊"
            case R.id.ll_DeviceInformation_LockSetting:
                Navigation.findNavController(getActivity(),R.id.lock_setting_fragment).navigate(R.id.action_lockSettingFragment_to_deviceInformationFragment);
                break;
            //點擊返回鍵
            case R.id.iv_Back_LockSetting:
                // Back closes the whole activity without setting a result, unlike a completed
                // delete, which sets result 100.
                getActivity().finish();
                break;
            //點擊刪除
            case R.id.bt_Delete_LockSetting:
                showUnbindingDialog();
                break;
            default:
                break;
        }
    }

    //接收EventBus推播

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiverMessageEvent event) {
        // Runs on the main thread because the handlers touch views, toasts and the shared fields
        // that the click handlers also use.
        switch(event.getAction()){
            //連線狀態
            case "com.example.bluetooth.le.ACTION_CONNECTION":
                // Any connection outcome ends the wait, so the spinner is closed before checking
                // which request was pending.
                closeProgressDialog();
                if(event.getMessage().equals("connected")){
                    isConnected = true;
                    if(callAPI.equals("音量控制")){
                        callAPI = "";
                        // The volume is sent Constants.CALL_API_DELAY_TIME after the connected
                        // event rather than at once, and tempV is read only when the delayed task
                        // runs.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Constants.mBleDeviceService.setLockVolume((byte) tempV);
                            }
                        },Constants.CALL_API_DELAY_TIME);
                    }
                    if(callAPI.equals("批次刪除")){
                        callAPI = "";
                        // Resuming the delete re-enters deleteFromBleDevice after the delay; by
                        // then it finds the link up and sends the first non-empty batch.
                        Toast.makeText(getActivity(),getString(R.string.toast_bluetooth_connect),Toast.LENGTH_SHORT).show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                deleteFromBleDevice();
                            }
                        },Constants.CALL_API_DELAY_TIME);
                    }
                }else if(event.getMessage().equals("unconnected")){
                    // A failed connect drops the pending request. For volume, tempV is also reset
                    // so the unconfirmed slider value is not applied later.
                    isConnected = false;
                    if(callAPI.equals("音量控制")){
                        callAPI = "";
                        tempV = -1;
                        Toast.makeText(getActivity(),getString(R.string.toast_bluetooth_disconnect),Toast.LENGTH_SHORT).show();
                    }
                    if(callAPI.equals("批次刪除")){
                        callAPI = "";
                        Toast.makeText(getActivity(),getString(R.string.toast_bluetooth_disconnect),Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            //批次刪除
            case "com.example.bluetooth.le.ACTION_BATCH_DELETE":
                closeProgressDialog();
                // The reply text is matched by substring. A reply containing the error word
                // triggers the partial cleanup below, and one containing the success word moves on
                // to the next credential type.
                if(event.getMessage().contains("錯誤")){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SQLiteDatabase db = new LockSQLiteHelper(getActivity()).getReadableDatabase();
                            // A type's local rows are removed only when its ID list is already
                            // empty and it is not the type whose batch just failed. Example:
                            // passwords were sent and confirmed, then the fingerprint batch fails.
                            // passwordIDs is empty and callAPI names fingerprints, so password
                            // rows are deleted and fingerprint rows are kept; card rows are kept
                            // because cardIDs still holds IDs. A type that had no usable IDs from
                            // the start also has its rows removed.
                            if(passwordIDs.size()==0&&!callAPI.equals("刪除所有密碼")){
                                db.delete("LockSecret","targetDeviceTimestamp ='"+ DeviceDb.timestamp +"' AND secretType ='密碼開鎖'",null);
                            }
                            if(fingerprintIDs.size()==0&&!callAPI.equals("刪除所有指紋")){
                                db.delete("LockSecret","targetDeviceTimestamp ='"+ DeviceDb.timestamp +"' AND secretType ='指紋開鎖'",null);
                            }
                            if(cardIDs.size()==0&&!callAPI.equals("刪除所有門卡")){
                                db.delete("LockSecret","targetDeviceTimestamp ='"+ DeviceDb.timestamp +"' AND secretType ='門卡開鎖'",null);
                            }
                            db.close();
                            // Clearing the tag ends the delete sequence. The device row and the
                            // other tables stay, so the user can start the delete again.
                            callAPI = "";

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(),getString(R.string.toast_delete_failed),Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }).start();
                }else if(event.getMessage().contains("成功")){
                    // Each success reply advances the chain: the next call sends the following
                    // non-empty type, or deletes the device locally when all three lists are
                    // empty.
                    deleteFromBleDevice();
                }
                break;

            //音量設定
            case "com.example.bluetooth.le.SET_VOLUME":
                // Only an exact success message commits the pending level, and the label is
                // rebuilt from the new value.
                if(event.getMessage().equals("成功")){
                    Toast.makeText(getActivity(),getString(R.string.toast_setting_success), Toast.LENGTH_LONG).show();
                    DeviceDb.audioVolume = tempV;
                    tempV = -1;
                    switch(DeviceDb.audioVolume){
                        case 0:
                            tv_LockVolume_LockSetting.setText(getString(R.string.text_view_volume_mute));
                            break;
                        case 1:
                            tv_LockVolume_LockSetting.setText(getString(R.string.text_view_volume_low));
                            break;
                        case 2:
                            tv_LockVolume_LockSetting.setText(getString(R.string.text_view_volume_medium));
                            break;
                        case 3:
                            tv_LockVolume_LockSetting.setText(getString(R.string.text_view_volume_high));
                            break;
                        default:
                            tv_LockVolume_LockSetting.setText("--");
                            Log.e("錯誤","音量載入數值錯誤");
                            break;
                    }
                }else{
                    // On failure the stored volume and label stay as they were, the lock's message
                    // is appended to the toast, and tempV is left as it is.
                    Toast.makeText(getActivity(), getString(R.string.toast_setting_failed) + ":" + event.getMessage(), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Prompts for a new lock name in the shared enter dialog, with the current name as the hint;
     * the dialog closes only through its own buttons.
     */
    private void showDeviceNameEditDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_enter,null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        //初始化控件
        TextView tv_Title_DialogEnter = view.findViewById(R.id.tv_Title_DialogEnter);
        TextView tv_Message_DialogEnter = view.findViewById(R.id.tv_Message_DialogEnter);
        EditText et_Input_DialogEnter = view.findViewById(R.id.et_Input_DialogEnter);
        TextView tv_Cancel_DialogEnter = view.findViewById(R.id.tv_Cancel_DialogEnter);
        TextView tv_Enter_DialogEnter = view.findViewById(R.id.tv_Enter_DialogEnter);

        tv_Title_DialogEnter.setText(getString(R.string.dialog_text_view_enter_device_title));
        tv_Message_DialogEnter.setText(getString(R.string.dialog_text_view_enter_device_message));
        et_Input_DialogEnter.setHint(DeviceDb.name);

        et_Input_DialogEnter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The confirm button is greyed and disabled while the field is blank or whitespace
                // only. Before the first keystroke it keeps its layout state, so the click handler
                // checks for blank input again.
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
            public void onClick(View v) {
                if(!et_Input_DialogEnter.getText().toString().trim().equals("")){
                    // The trimmed name goes into DeviceDb before the worker thread starts, because
                    // the thread reads DeviceDb.name for all three updates.
                    DeviceDb.name = et_Input_DialogEnter.getText().toString().trim();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SQLiteDatabase db = new LockSQLiteHelper(getActivity()).getWritableDatabase();
                            // The name is written to the Device row and to the targetDeviceName
                            // columns of User and LockSecret, all keyed by the device timestamp
                            // passed as text, so the three stored copies stay equal.
                            db.execSQL("UPDATE Device SET name=? WHERE timestamp=?", new Object[]{DeviceDb.name, String.valueOf(DeviceDb.timestamp)});
                            db.execSQL("UPDATE User SET targetDeviceName=? WHERE targetDeviceTimestamp=?", new Object[]{DeviceDb.name, String.valueOf(DeviceDb.timestamp)});
                            db.execSQL("UPDATE LockSecret SET targetDeviceName=? WHERE targetDeviceTimestamp=?", new Object[]{DeviceDb.name, String.valueOf(DeviceDb.timestamp)});
                            db.close();
                            getActivity().runOnUiThread(new Runnable(){
                                @Override
                                public void run(){
                                    Toast.makeText(getActivity(), getString(R.string.toast_replace_success), Toast.LENGTH_SHORT).show();
                                    // The label update and dismissal run back on the UI thread
                                    // after the writes finish; the name is read from the field
                                    // again and stored again.
                                    tv_LockName_LockSetting.setText(et_Input_DialogEnter.getText().toString().trim());
                                    DeviceDb.name = et_Input_DialogEnter.getText().toString().trim();
                                    dialog.dismiss();
                                }
                            });
                        }
                    }).start();
                }else{
                    Toast.makeText(getActivity(), getString(R.string.toast_home_name_empty), Toast.LENGTH_SHORT).show();
                }
            }
        });

        tv_Cancel_DialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Shows the volume slider starting at the stored level. Releasing the thumb on a different
     * level sends that level to the lock, connecting first if needed.
     */
    private void showVolumeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_volume_setup,null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        //初始化控件
        ImageView iv_Close_DialogVolumeSetup = view.findViewById(R.id.iv_Close_DialogVolumeSetup);
        SeekBar sb_VolumeSetup_DialogVolumeSetup = view.findViewById(R.id.sb_VolumeSetup_DialogVolumeSetup);
        ImageView iv_Volume0_DialogVolumeSetup = view.findViewById(R.id.iv_Volume0_DialogVolumeSetup);
        ImageView iv_Volume1_DialogVolumeSetup = view.findViewById(R.id.iv_Volume1_DialogVolumeSetup);
        ImageView iv_Volume2_DialogVolumeSetup = view.findViewById(R.id.iv_Volume2_DialogVolumeSetup);
        ImageView iv_Volume3_DialogVolumeSetup = view.findViewById(R.id.iv_Volume3_DialogVolumeSetup);

        // Seek bar progress is used directly as the volume level, so the icons, the label mapping
        // and the lock all read the same number.
        sb_VolumeSetup_DialogVolumeSetup.setProgress(DeviceDb.audioVolume);
        getVolumePicture(iv_Volume0_DialogVolumeSetup,iv_Volume1_DialogVolumeSetup,iv_Volume2_DialogVolumeSetup,iv_Volume3_DialogVolumeSetup,DeviceDb.audioVolume);

        iv_Close_DialogVolumeSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        //選取音量後
        sb_VolumeSetup_DialogVolumeSetup.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                getVolumePicture(iv_Volume0_DialogVolumeSetup,iv_Volume1_DialogVolumeSetup,iv_Volume2_DialogVolumeSetup,iv_Volume3_DialogVolumeSetup,progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            //滑動結束後
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing on the stored level sends nothing. Example: stored 2, released on 3.
                // tempV becomes 3 and, if connected, setLockVolume((byte) 3) is sent at once; the
                // label changes only when the SET_VOLUME event reports success.
                if(seekBar.getProgress()!= DeviceDb.audioVolume){
                    tempV = seekBar.getProgress();
                    if(isConnected){
                        Constants.mBleDeviceService.setLockVolume((byte) tempV);
                    }else{
                        // When not connected, the tag lets the connected event send tempV after
                        // the delay, while the unconnected event discards it.
                        callAPI = "音量控制";
                        showProgressDialog();
                        Constants.mBleDeviceService.connect(DeviceDb.macAddress,null);
                    }
                }
            }
        });
    }

    /**
     * Lights only the icon for the given level and greys the other three; a level outside 0 to 3
     * leaves all four icons unchanged.
     */
    private void getVolumePicture(ImageView iv_Volume0,ImageView iv_Volume1,ImageView iv_Volume2,ImageView iv_Volume3,int progress){
        switch(progress){
            case 0:
                iv_Volume0.setImageResource(R.drawable.popup_volume_0);
                iv_Volume1.setImageResource(R.drawable.popup_volume_1_grey);
                iv_Volume2.setImageResource(R.drawable.popup_volume_2_grey);
                iv_Volume3.setImageResource(R.drawable.popup_volume_3_grey);
                break;
            case 1:
                iv_Volume0.setImageResource(R.drawable.popup_volume_0_grey);
                iv_Volume1.setImageResource(R.drawable.popup_volume_1);
                iv_Volume2.setImageResource(R.drawable.popup_volume_2_grey);
                iv_Volume3.setImageResource(R.drawable.popup_volume_3_grey);
                break;
            case 2:
                iv_Volume0.setImageResource(R.drawable.popup_volume_0_grey);
                iv_Volume1.setImageResource(R.drawable.popup_volume_1_grey);
                iv_Volume2.setImageResource(R.drawable.popup_volume_2);
                iv_Volume3.setImageResource(R.drawable.popup_volume_3_grey);
                break;
            case 3:
                iv_Volume0.setImageResource(R.drawable.popup_volume_0_grey);
                iv_Volume1.setImageResource(R.drawable.popup_volume_1_grey);
                iv_Volume2.setImageResource(R.drawable.popup_volume_2_grey);
                iv_Volume3.setImageResource(R.drawable.popup_volume_3);
                break;
        }
    }

    /**
     * Confirms removal of the lock. On confirm, a worker thread gathers the lock-side IDs of every
     * stored credential and then starts the delete chain on the UI thread.
     */
    private void showUnbindingDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_delete,null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        //初始化控件
        TextView tv_Title_DialogDelete = view.findViewById(R.id.tv_Title_DialogDelete);
        TextView tv_Message_DialogDelete = view.findViewById(R.id.tv_Message_DialogDelete);
        TextView tv_Delete_DialogDelete = view.findViewById(R.id.tv_Delete_DialogDelete);
        TextView tv_Cancel_DialogDelete = view.findViewById(R.id.tv_Cancel_DialogDelete);

        tv_Title_DialogDelete.setText(getString(R.string.dialog_text_view_leave_title));
        // The message text is formatted with the current device name.
        tv_Message_DialogDelete.setText(String.format(getString(R.string.dialog_text_view_leave_message_device), DeviceDb.name));
        tv_Delete_DialogDelete.setText(getString(R.string.dialog_button_leave));

        tv_Delete_DialogDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new attempt starts from the rows alone, not from what an earlier one left.
                passwordIDs.clear();
                fingerprintIDs.clear();
                cardIDs.clear();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SQLiteDatabase db = new LockSQLiteHelper(getActivity()).getWritableDatabase();
                        // Rows are split by the three secretType values so each list matches one
                        // batchDelete type: passwords 1, fingerprints 2, cards 3.
                        List<LockSecret> passwordList = DBGetAndSet.getLockSecretList(db, "SELECT * FROM LockSecret WHERE targetDeviceTimestamp ='" + DeviceDb.timestamp + "' AND secretType ='密碼開鎖'");
                        List<LockSecret> fingerprintList = DBGetAndSet.getLockSecretList(db, "SELECT * FROM LockSecret WHERE targetDeviceTimestamp ='" + DeviceDb.timestamp + "' AND secretType ='指紋開鎖'");
                        List<LockSecret> cardList = DBGetAndSet.getLockSecretList(db, "SELECT * FROM LockSecret WHERE targetDeviceTimestamp ='" + DeviceDb.timestamp + "' AND secretType ='門卡開鎖'");
                        for(LockSecret ls:passwordList){
                            // Rows whose ID is the placeholder text are skipped, and for passwords
                            // so is ID "0", so those rows are never sent to the lock; every other
                            // ID goes through Short.valueOf, which throws on text that is not a
                            // number in short range.
                            if(!ls.getSecretId().equals("門鎖已讀但未回應")&&!ls.getSecretId().equals("0")){
                                passwordIDs.add(Short.valueOf(ls.getSecretId()));
                            }
                        }
                        for(LockSecret ls:fingerprintList){
                            if(!ls.getSecretId().equals("門鎖已讀但未回應")){
                                fingerprintIDs.add(Short.valueOf(ls.getSecretId()));
                            }
                        }
                        for(LockSecret ls:cardList){
                            if(!ls.getSecretId().equals("門鎖已讀但未回應")){
                                cardIDs.add(Short.valueOf(ls.getSecretId()));
                            }
                        }
                        db.close();
                        // deleteFromBleDevice runs on the UI thread because it may show the
                        // progress dialog and it shares callAPI and the lists with the event
                        // handler.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //delete BLE device and database
                                deleteFromBleDevice();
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
     * Performs one deletion step per call. With the lock connected, it sends the first non-empty
     * list in the order passwords, fingerprints, cards, records that type in callAPI, clears the
     * list, and waits for the ACTION_BATCH_DELETE reply to call it again. With all lists empty it
     * deletes locally. Example: lists of 2, 0 and 1 IDs take three calls: passwords, then cards,
     * then the local delete.
     */
    private void deleteFromBleDevice(){
        // Re-read here because the link may have dropped since the last step or the last event.
        isConnected = BleDeviceService.getConnectionStatus();
        if(isConnected){
            if(passwordIDs.size()==0){
                Log.e("刪除提示","沒有密碼不需刪除");
                if(fingerprintIDs.size()==0){
                    Log.e("刪除提示","沒有指紋不需刪除");
                    if(cardIDs.size()==0){
                        Log.e("刪除提示","沒有門卡不需刪除");
                        deleteFromDatabase();
                    }else{
                        Constants.mBleDeviceService.batchDelete(3,cardIDs);
                        callAPI = "刪除所有門卡";
                        cardIDs.clear();
                    }
                }else{
                    Constants.mBleDeviceService.batchDelete(2,fingerprintIDs);
                    callAPI = "刪除所有指紋";
                    fingerprintIDs.clear();
                }
            }else{
                // The list is emptied as soon as its request is sent, so the next call moves on to
                // the next type. The error handler reads the emptied lists together with callAPI
                // to tell confirmed types from the one that failed.
                Constants.mBleDeviceService.batchDelete(1,passwordIDs);
                callAPI = "刪除所有密碼";
                passwordIDs.clear();
            }
        }else{
            // Without a link nothing is sent. The batch-delete tag makes the connected event call
            // this method again after the delay, with the lists untouched.
            callAPI = "批次刪除";
            showProgressDialog();
            Constants.mBleDeviceService.connect(DeviceDb.macAddress,null);
        }
    }

    /**
     * Removes every local row tied to the device across five tables on a worker thread. Then, on
     * the UI thread, it clears DeviceDb, reports success and finishes the activity with result
     * 100.
     */
    private void deleteFromDatabase(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = new LockSQLiteHelper(getActivity()).getWritableDatabase();
                // Device rows match on timestamp, while the other four tables match on
                // targetDeviceTimestamp.
                db.delete("Device", "timestamp = " + DeviceDb.timestamp, null);
                db.delete("User", "targetDeviceTimestamp = " + DeviceDb.timestamp, null);
                db.delete("LockSecret", "targetDeviceTimestamp = " + DeviceDb.timestamp, null);
                db.delete("OneTimePassword", "targetDeviceTimestamp = " + DeviceDb.timestamp, null);
                db.delete("PeriodicPassword", "targetDeviceTimestamp = " + DeviceDb.timestamp, null);
                db.close();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // DeviceDb is cleared only after the rows are gone, because the deletes
                        // above read its timestamp.
                        DeviceDb.clearDeviceDb();
                        Toast.makeText(getActivity(),getString(R.string.toast_delete_success),Toast.LENGTH_SHORT).show();
                        getActivity().setResult(100);
                        getActivity().finish();
                    }
                });

            }
        }).start();
    }

    /**
     * Shows a centred large spinner in a transparent, non-cancellable dialog and starts the
     * ten-second timeout; the dialog and the timer are each built on the first call and reused
     * afterwards.
     */
    private void showProgressDialog(){
        LinearLayout linearLayout = new LinearLayout(getActivity());
        //将progress放在布局中间
        linearLayout.setMinimumHeight(300);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        ProgressBar progressBar = new ProgressBar(getActivity(),null,
                android.R.attr.progressBarStyleLarge);
        progressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);
        linearLayout.addView(progressBar);
        if (progressDialog == null){
            progressDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setView(linearLayout)
                    .create();
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        //計時器
        if(cdt==null){
            // Runs for 10000 ms with a tick every 1000 ms, and each tick only logs the remaining
            // whole seconds.
            cdt = new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long seconds){
                    Log.w("秒數", String.valueOf(seconds / 1000));
                }
                @Override
                public void onFinish() {
                    // On timeout the spinner closes but callAPI keeps its tag, so a later
                    // connected event still resumes the pending request.
                    closeProgressDialog();
                    cdt.cancel();
                }
            };
        }
        cdt.start();
    }

    /**
     * The null checks let this run before the dialog or timer were ever created, which happens
     * when a connection or batch-delete event arrives without a pending wait.
     */
    private void closeProgressDialog(){
        if(progressDialog!=null){
            progressDialog.dismiss();
        }
        if(cdt!=null){
            cdt.cancel();
        }
    }
}

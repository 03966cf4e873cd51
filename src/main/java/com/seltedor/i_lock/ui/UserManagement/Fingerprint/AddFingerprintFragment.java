/*
 * Runs the enrollment of a new fingerprint on a smart lock over the Bluetooth service, then lets
 * the user name it and stores it in the local SQLite LockSecret table. If the service is already
 * connected, enrollment starts right away when the view is created. Otherwise it connects first
 * and keeps the pending action in callAPI until a connection event arrives. Lock messages arrive
 * through EventBus on the main thread and either advance the scan image, build and save a
 * LockSecret, or show the failure page. The isFinished string moves from "未完成" to "完成但未改名" after
 * the insert, then to "已完成" once a result page shows, and both the submit button and onStop branch
 * on it.
 */
package com.seltedor.i_lock.ui.UserManagement.Fingerprint;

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
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.seltedor.i_lock.API.Constants;
import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.eventbus.ReceiverMessageEvent;
import com.seltedor.i_lock.data.object.LockSecret;
import com.seltedor.i_lock.data.object.User;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.data.value.LockSecretEditingDB;
import com.seltedor.i_lock.data.value.TempDb;
import com.seltedor.i_lock.data.value.UserEditingDB;
import com.seltedor.i_lock.service.BleDeviceService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static androidx.navigation.Navigation.findNavController;

public class AddFingerprintFragment extends Fragment implements View.OnClickListener{
    private ImageView iv_Fingerprint_AddFingerprint,iv_Back_AddFingerprint;//指紋圖片、返回鈕
    private Button bt_Submit_AddFingerprint;//完成鈕
    private TextView tv_Thumb_AddFingerprint,tv_Forefinger_AddFingerprint,tv_MiddleFinger_AddFingerprint,tv_RingFinger_AddFingerprint,tv_LittleFinger_AddFingerprint;//指紋名稱
    private EditText et_Name_AddFingerprint;//指紋自訂名稱
    private LinearLayout ll_FingerprintScan_AddFingerprint,ll_AddFingerprint_AddFingerprint,ll_Success_AddFingerprint,ll_Failed_AddFingerprint;//進度圖頁面、新增指紋頁面、設定成功頁面、新增失敗頁面

    /**
     * Counts "再按一次" messages in cycles of four. Touches 1 to 4 show fingerprint_02 to
     * fingerprint_05, and the fourth resets the count to 0, so a fifth touch shows fingerprint_02
     * again.
     */
    private int touchTime=0;//掃描指紋次數
    private boolean isConnected=false;//藍芽連線狀態
    /**
     * Holds the action to run once a connection event reports "connected". Only "新增指紋" is used
     * here. It is cleared on both connect and disconnect, so a later connection event does not
     * restart enrollment.
     */
    private String callAPI="";//執行動作

    /**
     * Takes one of three strings, "未完成", "完成但未改名" and "已完成", and every check on it uses string
     * equality.
     */
    private String isFinished="未完成";//標記新增指紋的完成狀態

    /**
     * The dialog and its timer are created on the first showProgressDialog call and reused after
     * that; closeProgressDialog only dismisses and cancels them.
     */
    private AlertDialog progressDialog;//讀取動畫
    private CountDownTimer cdt;//讀取動畫倒數計時

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //整個系統的儲存資料篩選器
        //請在每次取用SP資料前，再初始化SavedData
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_add_fingerprint,container,false);

        //指紋圖片
        iv_Fingerprint_AddFingerprint=view.findViewById(R.id.iv_Fingerprint_AddFingerprint);
        //返回鈕
        iv_Back_AddFingerprint=view.findViewById(R.id.iv_Back_AddFingerprint);
        //進度圖頁面
        ll_FingerprintScan_AddFingerprint=view.findViewById(R.id.ll_FingerprintScan_AddFingerprint);
        //新增指紋頁面
        ll_AddFingerprint_AddFingerprint=view.findViewById(R.id.ll_AddFingerprint_AddFingerprint);
        //設定成功頁面
        ll_Success_AddFingerprint=view.findViewById(R.id.ll_Success_AddFingerprint);
        //新增失敗頁面
        ll_Failed_AddFingerprint=view.findViewById(R.id.ll_Failed_AddFingerprint);
        //完成鈕
        bt_Submit_AddFingerprint=view.findViewById(R.id.bt_Submit_AddFingerprint);
        //拇指
        tv_Thumb_AddFingerprint=view.findViewById(R.id.tv_Thumb_AddFingerprint);
        //食指
        tv_Forefinger_AddFingerprint=view.findViewById(R.id.tv_Forefinger_AddFingerprint);
        //中指
        tv_MiddleFinger_AddFingerprint=view.findViewById(R.id.tv_MiddleFinger_AddFingerprint);
        //無名指
        tv_RingFinger_AddFingerprint=view.findViewById(R.id.tv_RingFinger_AddFingerprint);
        //小拇指
        tv_LittleFinger_AddFingerprint=view.findViewById(R.id.tv_LittleFinger_AddFingerprint);
        //指紋自訂名稱
        et_Name_AddFingerprint=view.findViewById(R.id.et_Name_AddFingerprint);

        tv_Thumb_AddFingerprint.setOnClickListener(this);
        tv_Forefinger_AddFingerprint.setOnClickListener(this);
        tv_MiddleFinger_AddFingerprint.setOnClickListener(this);
        tv_RingFinger_AddFingerprint.setOnClickListener(this);
        tv_LittleFinger_AddFingerprint.setOnClickListener(this);
        bt_Submit_AddFingerprint.setOnClickListener(this);
        iv_Back_AddFingerprint.setOnClickListener(this);

        //為指紋自訂名稱輸入裝置加入字串變化監聽器
        et_Name_AddFingerprint.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //當指紋自訂名稱輸入框沒內容時，完成鈕為不可使用狀態
                bt_Submit_AddFingerprint.setEnabled(!s.toString().trim().equals(""));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        isConnected=BleDeviceService.getConnectionStatus();//判斷是否已連線藍芽

        if(isConnected){
            // When already connected, enrollment starts without the progress dialog and callAPI
            // stays empty, so connection events received later do not start it a second time.
            Constants.mBleDeviceService.addFingerPrint();
        }else{
            //改變連線動作
            callAPI="新增指紋";
            //顯示讀取頁面
            showProgressDialog();
            // The connection result comes back as an ACTION_CONNECTION event, which closes the
            // dialog and, while callAPI is "新增指紋", starts enrollment after a delay.
            Constants.mBleDeviceService.connect(DeviceDb.macAddress,null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //註冊EventBus，才可接收廣播的資料
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        //反註冊EventBus
        EventBus.getDefault().unregister(this);

        //只在未完成新增指紋步驟時
        if(isFinished.equals("未完成")){
            try {
                //重置觸碰次數
                touchTime=0;
                //重置圖片
                iv_Fingerprint_AddFingerprint.setImageResource(R.drawable.fingerprint_01);
                //取消新增指紋
                Constants.mBleDeviceService.cancelAddFingerPrint();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            //完成鈕
            case R.id.bt_Submit_AddFingerprint:
                //未命名，執行命名程序
                if(isFinished.equals("完成但未改名")){
                    //防呆，避免名字為空
                    if(!et_Name_AddFingerprint.getText().toString().trim().equals("")){
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SQLiteDatabase db=new LockSQLiteHelper(getActivity()).getWritableDatabase();

                                //更新指紋名稱在資料庫
                                db.execSQL("UPDATE LockSecret SET name=? WHERE timestamp=?",
                                        new Object[]{et_Name_AddFingerprint.getText().toString().trim(), String.valueOf(LockSecretEditingDB.timestamp)});

                                db.close();

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //更新指紋名稱在正在編輯資料之中
                                        LockSecretEditingDB.name=et_Name_AddFingerprint.getText().toString().trim();

                                        //顯示設定成功頁面，true為成功
                                        showIsSuccessPage(true,ll_Success_AddFingerprint,
                                                ll_AddFingerprint_AddFingerprint,iv_Back_AddFingerprint,bt_Submit_AddFingerprint);
                                    }
                                });
                            }
                        }).start();
                    }else{
                        Toast.makeText(getActivity(),getString(R.string.toast_fingerprint_name_empty),Toast.LENGTH_SHORT).show();
                    }
                }
                //已成功新增指紋步驟及命名，執行返回步驟
                else if(isFinished.equals("已完成")){
                    // Pops the back stack of the navigation host user_management_fragment, which
                    // is the same exit the back button and a disconnect use.
                    findNavController(getActivity(),R.id.user_management_fragment).popBackStack();
                }
                break;
            //返回鈕
            case R.id.iv_Back_AddFingerprint:
                findNavController(getActivity(),R.id.user_management_fragment).popBackStack();
                break;
            //拇指
            case R.id.tv_Thumb_AddFingerprint:
                // Each finger label only fills the name field. Saving still needs a submit tap.
                et_Name_AddFingerprint.setText(getString(R.string.text_view_thumb));
                break;
            //食指
            case R.id.tv_Forefinger_AddFingerprint:
                et_Name_AddFingerprint.setText(getString(R.string.text_view_forefinger));
                break;
            //中指
            case R.id.tv_MiddleFinger_AddFingerprint:
                et_Name_AddFingerprint.setText(getString(R.string.text_view_middle_finger));
                break;
            //無名指
            case R.id.tv_RingFinger_AddFingerprint:
                et_Name_AddFingerprint.setText(getString(R.string.text_view_ring_finger));
                break;
            //小拇指
            case R.id.tv_LittleFinger_AddFingerprint:
                et_Name_AddFingerprint.setText(getString(R.string.text_view_little_finger));
                break;
        }
    }

    //儲存新增結果在本機資料庫
    private void saveDataInDatabase(LockSecret lockSecret){
        // The insert runs on a worker thread, and the state change follows on the UI thread.
        // Because isFinished becomes "完成但未改名" only after the insert returns, the rename in onClick
        // cannot run before the row exists.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db=new LockSQLiteHelper(getActivity()).getWritableDatabase();
                db.insert("LockSecret",null,DBGetAndSet.setLockSecret_FingerPrint(lockSecret));
                db.close();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //標記已完成但未改名
                        isFinished="完成但未改名";

                        //建立指紋數量+1
                        UserEditingDB.fingerprintQuantity++;
                        //設定正在編輯的資料為新建立指紋
                        LockSecretEditingDB.setLockSecretEditingDB(lockSecret);

                        // Waits one second before swapping from the scan page to the naming page,
                        // so the finished image fingerprint_06 stays visible for that time.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //隱藏進度圖頁面，顯示新增指紋頁面及完成鈕
                                ll_FingerprintScan_AddFingerprint.setVisibility(View.GONE);
                                ll_AddFingerprint_AddFingerprint.setVisibility(View.VISIBLE);
                                bt_Submit_AddFingerprint.setVisibility(View.VISIBLE);
                                //顯示完成後未改名動作
                                bt_Submit_AddFingerprint.setText(getString(R.string.button_submit));
                                //隱藏返回鈕
                                iv_Back_AddFingerprint.setVisibility(View.GONE);

                                //預設指紋名稱為指紋資料中的自訂名稱
                                et_Name_AddFingerprint.setText(lockSecret.getName());

                            }
                        },1000);
                    }
                });
            }
        }).start();
    }

    //顯示新增結果頁面
    private void showIsSuccessPage(Boolean isSuccess,LinearLayout whichToShow,LinearLayout whichToHide1,ImageView whichToHide2,Button whichShowText){
        // Success and failure share this method, and the last argument selects between the "done"
        // and "try again" labels. It sets "已完成" in both cases, so after a failure a submit tap
        // also navigates back.
        whichToShow.setVisibility(View.VISIBLE);
        whichToHide1.setVisibility(View.GONE);
        whichToHide2.setVisibility(View.GONE);
        whichShowText.setVisibility(View.VISIBLE);
        whichShowText.setText(getString(isSuccess?R.string.button_done:R.string.button_try_again));

        //已經新增指紋步驟
        isFinished="已完成";

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiverMessageEvent msg){
        switch (msg.getAction()){
            //完成新增指紋步驟
            case "com.example.bluetooth.le.ACTION_GET_FINGERPRINT_RESULT":
                //成功創建指紋
                if(msg.getMessage().contains("成功")){
                    //設定完成圖示
                    iv_Fingerprint_AddFingerprint.setImageResource(R.drawable.fingerprint_06);

                    //防呆，避免收到的指紋ID為預設值-1
                    if(TempDb.fingerID!=-1){
                        //在本機資料庫創建智慧鎖指紋結構
                        LockSecret lockSecret=new LockSecret(
                                getString(R.string.text_view_fingerprint) + (UserEditingDB.fingerprintQuantity + 1),//建立指紋名稱
                                String.valueOf(TempDb.fingerID),//指紋ID
                                new User(UserEditingDB.name, DeviceDb.targetDevice, UserEditingDB.timestamp),//建立所屬使用者資料
                                DeviceDb.targetDevice,//智慧鎖MAC地址
                                "指紋開鎖",//黑白名單
                                System.currentTimeMillis(),//創建時間
                                "");//自訂名稱

                        //存在本機資料庫
                        saveDataInDatabase(lockSecret);

                        //將指紋ID重置為預設值
                        TempDb.fingerID=-1;
                    }
                    //找不到指紋ID
                    else{
                        Log.e(getString(R.string.toast_insert_failed),"找不到指紋ID");
                        //顯示新增失敗頁面
                        showIsSuccessPage(false, ll_Failed_AddFingerprint, ll_FingerprintScan_AddFingerprint, iv_Back_AddFingerprint, bt_Submit_AddFingerprint);
                    }

                    // Runs on both outcomes of a success message, after the save has started or
                    // the failure page has shown.
                    closeProgressDialog();
                }
                //掃描指紋過程
                else{
                    switch (msg.getMessage()){
                        //第一次按指紋
                        case "再按一次":
                            touchTime++;
                            switch (touchTime){
                                case 1:
                                    iv_Fingerprint_AddFingerprint.setImageResource(R.drawable.fingerprint_02);
                                    break;
                                case 2:
                                    iv_Fingerprint_AddFingerprint.setImageResource(R.drawable.fingerprint_03);
                                    break;
                                case 3:
                                    iv_Fingerprint_AddFingerprint.setImageResource(R.drawable.fingerprint_04);
                                    break;
                                case 4:
                                    iv_Fingerprint_AddFingerprint.setImageResource(R.drawable.fingerprint_05);
                                    touchTime=0;
                                    break;
                            }
                            break;
                        //請換個角度再按一次
                        case "請換個角度再按一次":
                            Log.e("提示","請換個角度再按一次");
                            break;
                        case "門鎖已讀但未回應":
                            Log.e("加入指紋","等待使用者掃描指紋中");
                            break;
                        //指紋創建失敗
                        default:
                            Log.e(getString(R.string.toast_insert_failed),msg.getMessage());
                            //顯示新增失敗頁面
                            showIsSuccessPage(false, ll_Failed_AddFingerprint, ll_FingerprintScan_AddFingerprint, iv_Back_AddFingerprint, bt_Submit_AddFingerprint);
                            break;
                    }
                }
                break;

            case "com.example.bluetooth.le.ACTION_CONNECTION":
                //每次傳來連線訊息時，關閉讀取頁面
                closeProgressDialog();

                //確認已連線
                if(msg.getMessage().equals("connected")){
                    isConnected=true;

                    //進行新增指紋動作
                    if(callAPI.equals("新增指紋")){
                        //將呼叫動作重設為預設值
                        callAPI="";
                        //新增指紋提示
                        Toast.makeText(getActivity(),getString(R.string.toast_bluetooth_connect),Toast.LENGTH_SHORT).show();
                        //顯示讀取頁面
                        showProgressDialog();
                        // Starts enrollment only after Constants.CALL_API_DELAY_TIME, keeping a
                        // fresh dialog up during the wait and closing it just before the call.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //關閉讀取頁面
                                closeProgressDialog();
                                //執行新增指紋步驟
                                Constants.mBleDeviceService.addFingerPrint();
                            }
                        },Constants.CALL_API_DELAY_TIME);
                    }
                }
                //確認未連線
                else if(msg.getMessage().equals("unconnected")){
                    isConnected=false;

                    // A disconnect while enrollment was pending shows a toast and leaves the
                    // screen. A disconnect with no pending action only updates isConnected.
                    if(callAPI.equals("新增指紋")){
                        //將呼叫動作重設為預設值
                        callAPI="";
                        //指紋失敗
                        Toast.makeText(getActivity(),getString(R.string.toast_bluetooth_disconnect),Toast.LENGTH_SHORT).show();
                        //返回動作
                        findNavController(getActivity(),R.id.user_management_fragment).popBackStack();
                    }
                }
                break;
        }
    }

    private void showProgressDialog() {
        // A fresh layout and spinner are built on every call, but the builder only receives a view
        // when progressDialog is still null.
        LinearLayout ll_ProgressDialogAddFingerprint = new LinearLayout(getActivity());
        ll_ProgressDialogAddFingerprint.setMinimumHeight(300);
        ll_ProgressDialogAddFingerprint.setGravity(Gravity.CENTER);
        ll_ProgressDialogAddFingerprint.setOrientation(LinearLayout.VERTICAL);

        ProgressBar progressBarAddFingerprint = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
        progressBarAddFingerprint.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY); // 設定進度條顏色

        ll_ProgressDialogAddFingerprint.addView(progressBarAddFingerprint);

        if (progressDialog == null) {
            progressDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setView(ll_ProgressDialogAddFingerprint)
                    .create();

            Window window = progressDialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 设置背景为透明
        }
        progressDialog.show();

        //在十秒後關閉讀取頁面
        if (cdt == null) {
            // The timer runs for 10,000 ms with a 1,000 ms tick and logs the remaining whole
            // seconds. Its onFinish closes the dialog, so the dialog closes after ten seconds
            // unless something closes it sooner.
            cdt = new CountDownTimer(10000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    Log.w("秒數", String.valueOf(millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    closeProgressDialog();
                    cdt.cancel();

                }
            };
        }
        // start is called on every show, so each call begins a new ten-second countdown.
        cdt.start();
    }

    private void closeProgressDialog() {
        // Both null checks are needed because connection and success events can call this before
        // showProgressDialog has ever run, as on the already-connected path.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (cdt != null) {
            cdt.cancel();
        }
    }
}

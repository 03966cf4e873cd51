/*
 * Runs the screen that binds a new IC card to the user being edited. The bind button either sends
 * the add-card request over BLE right away or connects first, and results come back as EventBus
 * events on the main thread. A successful card read is inserted into the LockSecret table on a
 * background thread, and the screen then moves to a naming step. Submitting a name updates that
 * row by timestamp and shows the success page. The isFinished string decides what the single
 * button does at each stage, and callAPI remembers a request to replay once a connection event
 * arrives.
 */
package com.seltedor.i_lock.ui.UserManagement.ICCard;

import android.app.Activity;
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
import android.widget.Toast;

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
import com.seltedor.i_lock.data.value.LockSecretEditingDB;
import com.seltedor.i_lock.data.value.UserEditingDB;
import com.seltedor.i_lock.service.BleDeviceService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddICCardFragment extends Fragment implements View.OnClickListener {

    private Button bt_Bind_AddICCard;
    private ImageView iv_Back_AddICCard;
    private LinearLayout ll_ICCardScan_AddICCard, ll_AddICCard_AddICCard, ll_Success_AddICCard, ll_Failed_AddICCard;
    private EditText et_Name_AddICCard;

    private AlertDialog progressDialog;
    private CountDownTimer cdt;

    private boolean isConnected = false;
    /**
     * Set to the pending request name when a connect is started instead of sending directly. The
     * connection handler reads it to send addCard once connected, and clears it after sending or
     * when a disconnect happens during the pending add.
     */
    private String callAPI="";

    /**
     * Moves one way: the first value is set in saveDataInDatabase after the insert, and the last
     * is set by showIsSuccessPage after a rename, a card error or a failure.
     */
    private String isFinished = "未完成";  // 狀態：已完成、完成但未改名、未完成

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned instance is not kept here.
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_ic_card, container, false);

        bt_Bind_AddICCard = view.findViewById(R.id.bt_Bind_AddICCard);
        iv_Back_AddICCard = view.findViewById(R.id.iv_Back_AddICCard);

        ll_ICCardScan_AddICCard = view.findViewById(R.id.ll_ICCardScan_AddICCard);
        ll_AddICCard_AddICCard = view.findViewById(R.id.ll_AddICCard_AddICCard);
        ll_Success_AddICCard = view.findViewById(R.id.ll_Success_AddICCard);
        ll_Failed_AddICCard = view.findViewById(R.id.ll_Failed_AddICCard);

        et_Name_AddICCard = view.findViewById(R.id.et_Name_AddICCard);

        bt_Bind_AddICCard.setOnClickListener(this);
        iv_Back_AddICCard.setOnClickListener(this);

        et_Name_AddICCard.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is enabled only when the trimmed name is non-empty, so a name made
                // only of spaces keeps it disabled.
                bt_Bind_AddICCard.setEnabled(!s.toString().trim().equals(""));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read once when the view is created; after that it changes only through ACTION_CONNECTION
        // events.
        isConnected = BleDeviceService.getConnectionStatus();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Registered only while started, so result events that arrive after onStop are not
        // delivered to this fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_Back_AddICCard:
                Navigation.findNavController(getActivity(), R.id.user_management_fragment).popBackStack();
                break;
            case R.id.bt_Bind_AddICCard:
                // Stage one: hiding the button blocks repeated requests until a card result or a
                // disconnect shows it again.
                if(isFinished.equals("未完成")){
                    bt_Bind_AddICCard.setVisibility(View.GONE);
                    if(isConnected == true){
                        Constants.mBleDeviceService.addCard();
                    }else{
                        callAPI = "新增門卡";
                        showProgressDialog();
                        // addCard is not sent here; it waits for the "connected" event, which
                        // checks callAPI.
                        Constants.mBleDeviceService.connect(DeviceDb.macAddress,null);
                    }
                }else if(isFinished.equals("完成但未改名")){
                    // With an empty name the state stays unchanged and only a toast is shown, so
                    // the user can retry.
                    if(!et_Name_AddICCard.getText().toString().trim().equals("")){
                        final Activity activity = getActivity();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LockSQLiteHelper helper = new LockSQLiteHelper(activity);
                                SQLiteDatabase db = helper.getWritableDatabase();    //資料庫可寫

                                // The row is matched by the timestamp stored in
                                // LockSecretEditingDB when the card was saved, so this renames the
                                // row inserted in saveDataInDatabase. The timestamp is bound as a
                                // string.
                                db.execSQL("UPDATE LockSecret SET name=? WHERE timestamp=?",
                                        new Object[]{et_Name_AddICCard.getText().toString().trim(), String.valueOf(LockSecretEditingDB.timestamp)});

                                db.close();

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The in-memory name is updated before the isAdded check,
                                        // so the editing data stays in step with the database even
                                        // if the fragment has been detached.
                                        LockSecretEditingDB.name = et_Name_AddICCard.getText().toString().trim();
                                        if (!isAdded()) return;
                                        showIsSuccessPage(true,ll_Success_AddICCard,ll_AddICCard_AddICCard, iv_Back_AddICCard,bt_Bind_AddICCard);
                                    }
                                });
                            }
                        }).start();
                    }else{
                        Toast.makeText(getActivity(),getString(R.string.toast_ic_card_name_empty),Toast.LENGTH_SHORT).show();
                    }
                }else if(isFinished.equals("已完成")){
                    Navigation.findNavController(getActivity(), R.id.user_management_fragment).popBackStack();
                }
                break;
        }
    }

    /**
     * Inserts the scanned card, then on the UI thread advances the state, bumps the user's card
     * count and switches from the scan layout to the naming layout. The button becomes "submit"
     * and the back icon is hidden so the user must name the card.
     */
    private void saveDataInDatabase(LockSecret lockSecret){
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                LockSQLiteHelper helper = new LockSQLiteHelper(activity);
                SQLiteDatabase db = helper.getWritableDatabase();    //資料庫可寫
                db.insert("LockSecret", null, DBGetAndSet.setLockSecret_ICCard(lockSecret));
                db.close();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFinished = "完成但未改名";
                        // Counted only after the insert; this count feeds the default name of the
                        // next card.
                        UserEditingDB.userICCardQuantity ++;
                        LockSecretEditingDB.setLockSecretEditingDB(lockSecret);
                        if (!isAdded()) return;
                        ll_ICCardScan_AddICCard.setVisibility(View.GONE);
                        ll_AddICCard_AddICCard.setVisibility(View.VISIBLE);
                        bt_Bind_AddICCard.setVisibility(View.VISIBLE);
                        bt_Bind_AddICCard.setText(getString(R.string.button_submit));
                        iv_Back_AddICCard.setVisibility(View.GONE);
                        // Prefilling the default name fires the TextWatcher, which enables the
                        // submit button.
                        et_Name_AddICCard.setText(lockSecret.getName());
                    }
                });
            }
        }).start();
    }

    /**
     * 顯示結果畫面(成功或失敗)
     * @param successView 要顯示的結果畫面layout
     * @param addView 要隱藏的畫面layout
     */
    private void showIsSuccessPage(Boolean isSuccess, LinearLayout successView, LinearLayout addView, ImageView backicon, Button button){
        // Success and failure both mark the flow as done. A later button press, even one labelled
        // "try again", pops back instead of resending.
        successView.setVisibility(View.VISIBLE);
        addView.setVisibility(View.GONE);
        backicon.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
        button.setText(getString(isSuccess?R.string.button_done : R.string.button_try_again));
        isFinished = "已完成";
    }

    /**
     * Delivered on the main thread, so views and the dialog can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiverMessageEvent receiverMessageEvent){
        switch (receiverMessageEvent.getAction()) {
            case "com.example.bluetooth.le.ACTION_CONNECTION":
                // The progress dialog is closed on any connection event, whether connected or not.
                closeProgressDialog();
                if(receiverMessageEvent.getMessage().equals("connected")){  //如果連上了
                    isConnected = true;

                    if(callAPI.equals("新增門卡")){
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_connect),Toast.LENGTH_SHORT).show();
                        // After connecting, the request waits Constants.CALL_API_DELAY_TIME before
                        // addCard is sent, instead of going out in the same callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() { //延遲，時間到了要做的事
                                Constants.mBleDeviceService.addCard();
                            }
                        }, Constants.CALL_API_DELAY_TIME);   //幾秒後執行
                    }

                }else if(receiverMessageEvent.getMessage().equals("unconnected")){ //如果斷連了
                    isConnected = false;

                    // A disconnect during a pending add (the button hidden, whether it was waiting
                    // to connect or already sent) restores the button so the user can retry.
                    if(isFinished.equals("未完成") && bt_Bind_AddICCard.getVisibility() == View.GONE){
                        bt_Bind_AddICCard.setVisibility(View.VISIBLE);
                        callAPI ="";

                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_disconnect),Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case "com.example.bluetooth.le.ACTION_GET_CARD_RESULT":
                closeProgressDialog();
                // The message is sorted by content. Text containing the error marker shows the
                // failure page in place of the scan layout. The read-but-no-reply text only logs
                // and keeps waiting for the user to scan. Anything else is taken as the card data
                // itself.
                if(receiverMessageEvent.getMessage().contains("錯誤")){
                    showIsSuccessPage(false,ll_Failed_AddICCard,ll_ICCardScan_AddICCard,iv_Back_AddICCard,bt_Bind_AddICCard);
                }else{
                    if(receiverMessageEvent.getMessage().contains("門鎖已讀但未回應")){
                        Log.e("加入門卡","等待使用者掃描門卡中");
                    }else{  //成功
                        // The default name is the card label plus the next count. For example,
                        // with userICCardQuantity at 2 the name ends in 3. The message text
                        // becomes the secret value, owned by the user being edited on the target
                        // device.
                        saveDataInDatabase(new LockSecret(getString(R.string.text_view_ic_card)+ (UserEditingDB.userICCardQuantity+1),
                                            receiverMessageEvent.getMessage(),
                                            new User(UserEditingDB.name,DeviceDb.targetDevice,UserEditingDB.timestamp),
                                            DeviceDb.targetDevice, "門卡開鎖", System.currentTimeMillis(), ""));
                    }
                }
                break;
        }
    }
    /**
     * 轉圈圈
     */
    private void showProgressDialog(){
        // A vertical, centered layout at least 300 px tall that holds only a large spinner tinted
        // light gray.
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setMinimumHeight(300);
        ll.setGravity(Gravity.CENTER);
        ll.setOrientation(LinearLayout.VERTICAL);


        ProgressBar progressBar;
        progressBar = new ProgressBar(getActivity(),null,android.R.attr.progressBarStyleLarge);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);
        ll.addView(progressBar);

        // The dialog and timer are built on the first call only and reused afterwards; later calls
        // just show them and restart the timer.
        if (progressDialog == null){
            progressDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setView(ll)
                    .create();

            // A transparent window background leaves only the spinner visible.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        if(cdt == null){
            // The timer runs for 10 seconds with 1-second ticks that only log the remaining
            // seconds. When it finishes it closes the dialog, so a lock that never answers does
            // not leave the screen blocked.
            cdt = new CountDownTimer(10000, 1000) {               //十秒沒反應自動關閉
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.w("秒數", String.valueOf(millisUntilFinished/1000));
                }
                @Override
                public void onFinish() {
                    closeProgressDialog();
                    cdt.cancel();
                }
            };
        }
        // Restarting on every show gives each request a full ten seconds.
        cdt.start();
    }
    /**
     * 關閉轉圈圈
     */
    private void closeProgressDialog(){
        // Both checks are needed because result events can arrive before showProgressDialog has
        // ever run, when neither object exists.
        if(progressDialog != null)
            progressDialog.dismiss();

        if(cdt != null)
            cdt.cancel();
    }
}

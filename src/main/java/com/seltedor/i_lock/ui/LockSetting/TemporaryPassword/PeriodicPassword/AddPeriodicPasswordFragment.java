/*
 * Lets the user build a six-digit periodic password with a name, start and end time and a weekday
 * repeat set, sends it to the lock over BLE, and on a good reply stores it in SQLite and shows a
 * result page. The dialogs fill the summary text views and the shared fields startTimes, endTimes,
 * startTimeMillis, endTimeMillis and repeatArray, and checkIsAllOK enables submit once every part
 * is filled. Submit either calls callAPI at once or, when not connected, sets the callAPI tag,
 * shows progress and asks the BLE service to connect. The connection event then sends after a
 * delay, and the reply event leads to a failure page or to saveDataInDatabase. Events are only
 * received between onStart and onStop.
 */
package com.seltedor.i_lock.ui.LockSetting.TemporaryPassword.PeriodicPassword;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.seltedor.i_lock.API.Constants;
import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.eventbus.ReceiverMessageEvent;
import com.seltedor.i_lock.data.object.PeriodicPassword;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.service.BleDeviceService;
import com.seltedor.i_lock.util.TimeUtil;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment itself is the click listener for the four setting rows, the back icon, the submit
 * button, the random-generation text and the digit row, and onClick dispatches on the view id.
 */
public class AddPeriodicPasswordFragment extends Fragment implements View.OnClickListener {

    private ImageView iv_Back_AddPeriodicPassword;
    private EditText et_Numbers_AddPeriodicPassword;
    private Button bt_Submit_AddPeriodicPassword;
    /**
     * tv_Number1 to tv_Number6 each mirror one character of et_Numbers, and the tv_Finish views
     * belong to the result page; the name, start, end and repeat summaries are read as strings,
     * and checkIsAllOK requires each to be non-empty.
     */
    private TextView tv_RandomlyGeneration_AddPeriodicPassword, tv_PasswordName_AddPeriodicPassword, tv_StartTime_AddPeriodicPassword, tv_EndTime_AddPeriodicPassword, tv_Repeat_AddPeriodicPassword, tv_FinishStartTime_AddPeriodicPassword, tv_FinishEndTime_AddPeriodicPassword, tv_FinishRepeat_AddPeriodicPassword, tv_Number1_AddPeriodicPassword, tv_Number2_AddPeriodicPassword, tv_Number3_AddPeriodicPassword, tv_Number4_AddPeriodicPassword, tv_Number5_AddPeriodicPassword, tv_Number6_AddPeriodicPassword, tv_FinishNumber1_AddPeriodicPassword, tv_FinishNumber2_AddPeriodicPassword, tv_FinishNumber3_AddPeriodicPassword, tv_FinishNumber4_AddPeriodicPassword, tv_FinishNumber5_AddPeriodicPassword, tv_FinishNumber6_AddPeriodicPassword;
    /**
     * ll_Password holds the editing area; showIsSuccessPage hides it and shows either ll_Success
     * or ll_Failed in its place.
     */
    private LinearLayout ll_Password_AddPeriodicPassword, ll_Success_AddPeriodicPassword, ll_Failed_AddPeriodicPassword, ll_PasswordName_AddPeriodicPassword, ll_StartTime_AddPeriodicPassword, ll_EndTime_AddPeriodicPassword, ll_Repeat_AddPeriodicPassword, ll_Numbers_AddPeriodicPassword;

    /**
     * Built once on the first showProgressDialog call and reused afterwards; closeProgressDialog
     * dismisses it without clearing the reference.
     */
    private AlertDialog progressDialog;
    /**
     * Seeded from BleDeviceService in onViewCreated and updated by connection events; submit reads
     * it to choose between sending now and connecting first.
     */
    private boolean isConnected = false;
    /**
     * Ten-second countdown created on first use and restarted by every showProgressDialog, so the
     * progress dialog closes by itself if no event closes it sooner.
     */
    private CountDownTimer cdt;
    /**
     * Pending-action tag: set on submit while disconnected and cleared by the next connection
     * event of either kind, so only a connect that follows such a submit leads to callAPI.
     */
    private String callAPI = "";
    /**
     * Becomes true when a result page is shown; from then on the submit button pops the back stack
     * instead of sending again.
     */
    private boolean isFinish = false;
    /**
     * Joined from the six digit boxes on submit; callAPI sends its bytes and the result page reads
     * charAt(0) to charAt(5), so it must hold six characters by then.
     */
    private String passwordInput = "";
    /**
     * Calendar times of the chosen start and end, stored in the PeriodicPassword record; each is
     * reset to the current moment whenever its dialog opens.
     */
    private long startTimeMillis = 0, endTimeMillis = 0;
    /**
     * Year is kept as Calendar.YEAR minus 2000 and month as Calendar.MONTH plus 1, so a year 2000
     * + n becomes n and month index 0 becomes 1; callAPI later casts every element to one byte.
     */
    private int[] startTimes = new int[5], endTimes = new int[5]; // 0:年, 1:月, 2:日, 3:時, 4:分
    /**
     * Index order Monday to Sunday is shared by the check boxes, both repeat summaries and the
     * seven bytes of callAPI; all false at start, so the repeat summary stays empty until the
     * repeat dialog is confirmed.
     */
    private boolean[] repeatArray = {false, false, false, false, false, false, false}; // 0:星期一, 1:星期二, 2:星期三, 3:星期四, 4:星期五, 5:星期六, 6:星期日

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls SavedData.getInstance with the host activity before any view is built; the
        // returned value is not kept here.
        SavedData.getInstance(getActivity());
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, binds every view field, sets this fragment as click listener and
        // attaches the digit-mirroring watcher; the view is not attached to container here.
        View view = inflater.inflate(R.layout.fragment_add_periodic_password, container, false);

        // 宣告物件
        iv_Back_AddPeriodicPassword = view.findViewById(R.id.iv_Back_AddPeriodicPassword);
        et_Numbers_AddPeriodicPassword = view.findViewById(R.id.et_Numbers_AddPeriodicPassword);
        bt_Submit_AddPeriodicPassword = view.findViewById(R.id.bt_Submit_AddPeriodicPassword);
        tv_RandomlyGeneration_AddPeriodicPassword = view.findViewById(R.id.tv_RandomlyGeneration_AddPeriodicPassword);
        tv_PasswordName_AddPeriodicPassword = view.findViewById(R.id.tv_PasswordName_AddPeriodicPassword);
        tv_StartTime_AddPeriodicPassword = view.findViewById(R.id.tv_StartTime_AddPeriodicPassword);
        tv_EndTime_AddPeriodicPassword = view.findViewById(R.id.tv_EndTime_AddPeriodicPassword);
        tv_Repeat_AddPeriodicPassword = view.findViewById(R.id.tv_Repeat_AddPeriodicPassword);
        tv_FinishStartTime_AddPeriodicPassword = view.findViewById(R.id.tv_FinishStartTime_AddPeriodicPassword);
        tv_FinishEndTime_AddPeriodicPassword = view.findViewById(R.id.tv_FinishEndTime_AddPeriodicPassword);
        tv_FinishRepeat_AddPeriodicPassword = view.findViewById(R.id.tv_FinishRepeat_AddPeriodicPassword);
        tv_Number1_AddPeriodicPassword = view.findViewById(R.id.tv_Number1_AddPeriodicPassword);
        tv_Number2_AddPeriodicPassword = view.findViewById(R.id.tv_Number2_AddPeriodicPassword);
        tv_Number3_AddPeriodicPassword = view.findViewById(R.id.tv_Number3_AddPeriodicPassword);
        tv_Number4_AddPeriodicPassword = view.findViewById(R.id.tv_Number4_AddPeriodicPassword);
        tv_Number5_AddPeriodicPassword = view.findViewById(R.id.tv_Number5_AddPeriodicPassword);
        tv_Number6_AddPeriodicPassword = view.findViewById(R.id.tv_Number6_AddPeriodicPassword);
        tv_FinishNumber1_AddPeriodicPassword = view.findViewById(R.id.tv_FinishNumber1_AddPeriodicPassword);
        tv_FinishNumber2_AddPeriodicPassword = view.findViewById(R.id.tv_FinishNumber2_AddPeriodicPassword);
        tv_FinishNumber3_AddPeriodicPassword = view.findViewById(R.id.tv_FinishNumber3_AddPeriodicPassword);
        tv_FinishNumber4_AddPeriodicPassword = view.findViewById(R.id.tv_FinishNumber4_AddPeriodicPassword);
        tv_FinishNumber5_AddPeriodicPassword = view.findViewById(R.id.tv_FinishNumber5_AddPeriodicPassword);
        tv_FinishNumber6_AddPeriodicPassword = view.findViewById(R.id.tv_FinishNumber6_AddPeriodicPassword);
        ll_Password_AddPeriodicPassword = view.findViewById(R.id.ll_Password_AddPeriodicPassword);
        ll_Success_AddPeriodicPassword = view.findViewById(R.id.ll_Success_AddPeriodicPassword);
        ll_Failed_AddPeriodicPassword = view.findViewById(R.id.ll_Failed_AddPeriodicPassword);
        ll_PasswordName_AddPeriodicPassword = view.findViewById(R.id.ll_PasswordName_AddPeriodicPassword);
        ll_StartTime_AddPeriodicPassword = view.findViewById(R.id.ll_StartTime_AddPeriodicPassword);
        ll_EndTime_AddPeriodicPassword = view.findViewById(R.id.ll_EndTime_AddPeriodicPassword);
        ll_Repeat_AddPeriodicPassword = view.findViewById(R.id.ll_Repeat_AddPeriodicPassword);
        ll_Numbers_AddPeriodicPassword = view.findViewById(R.id.ll_Numbers_AddPeriodicPassword);

        // 宣告點擊事件
        ll_PasswordName_AddPeriodicPassword.setOnClickListener(this);
        ll_StartTime_AddPeriodicPassword.setOnClickListener(this);
        ll_EndTime_AddPeriodicPassword.setOnClickListener(this);
        ll_Repeat_AddPeriodicPassword.setOnClickListener(this);
        iv_Back_AddPeriodicPassword.setOnClickListener(this);
        bt_Submit_AddPeriodicPassword.setOnClickListener(this);
        tv_RandomlyGeneration_AddPeriodicPassword.setOnClickListener(this);
        ll_Numbers_AddPeriodicPassword.setOnClickListener(this);
        // et_Numbers holds the real digits; on every change each box i shows character i if the
        // text is long enough, otherwise it is blanked and gets the underline drawable back, e.g.
        // text "123" fills boxes 1 to 3 and leaves 4 to 6 empty and underlined.
        et_Numbers_AddPeriodicPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Array order matches character positions, so index i of the text maps to box i+1.
                TextView[] numbers = {tv_Number1_AddPeriodicPassword, tv_Number2_AddPeriodicPassword, tv_Number3_AddPeriodicPassword, tv_Number4_AddPeriodicPassword, tv_Number5_AddPeriodicPassword, tv_Number6_AddPeriodicPassword};
                for (int i = 0; i < 6; i++) {
                    if (i < s.toString().length()) {
                        numbers[i].setText(String.valueOf(s.toString().charAt(i)));
                        numbers[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    } else {
                        numbers[i].setText("");
                        numbers[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, ContextCompat.getDrawable(getActivity(), R.drawable.edit_text_line));
                    }

                    // Runs inside the loop, so the submit state is re-evaluated six times per
                    // change; the last call, made after all boxes are updated, decides the final
                    // state.
                    checkIsAllOK();
                } // for End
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
        // The connection state is read once here; later changes arrive only through
        // onEventMainThread.
        isConnected = BleDeviceService.getConnectionStatus();

        // Default name is the password label followed by AddPasswordNumber plus 1, e.g. an
        // argument of 2 gives the label with 3 appended, using String.format with %d.
        if (getArguments() != null)
            tv_PasswordName_AddPeriodicPassword.setText(String.format("%s%d", getString(R.string.text_view_password), getArguments().getInt("AddPasswordNumber") + 1));

        // Sets the initial button state, disabled until digits, times and repeat are all filled.
        checkIsAllOK();
    } // View created End

    private void checkIsAllOK() {
        // Needs exactly six characters in et_Numbers, so five or seven disable the button; the
        // summaries are compared without trim, and an empty repeat summary (no weekday chosen)
        // keeps it disabled.
        if (et_Numbers_AddPeriodicPassword.getText().toString().length() == 6 && !tv_PasswordName_AddPeriodicPassword.getText().toString().equals("") && !tv_StartTime_AddPeriodicPassword.getText().toString().equals("") && !tv_EndTime_AddPeriodicPassword.getText().toString().equals("") && !tv_Repeat_AddPeriodicPassword.getText().toString().equals(""))
            bt_Submit_AddPeriodicPassword.setEnabled(true);
        else
            bt_Submit_AddPeriodicPassword.setEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration spans onStart to onStop, so connection or reply events posted while the
        // fragment is stopped are not delivered to it.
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
            case R.id.iv_Back_AddPeriodicPassword:
                // Pops the back stack of the navigation host lock_setting_fragment, leaving
                // without sending anything.
                Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).popBackStack();
                break;

            case R.id.ll_PasswordName_AddPeriodicPassword:
                showPasswordNameDialog();
                break;

            case R.id.ll_StartTime_AddPeriodicPassword:
                showStartTimeDialog();
                break;

            case R.id.ll_EndTime_AddPeriodicPassword:
                showEndTimeDialog();
                break;

            case R.id.ll_Repeat_AddPeriodicPassword:
                showRepeatDialog();
                break;

            case R.id.bt_Submit_AddPeriodicPassword:
                // After a result page this button only leaves the screen, whether that page showed
                // success or failure.
                if (isFinish) {
                    Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).popBackStack();

                } else {
                    // Reads the six digit boxes, not et_Numbers, so the password is whatever the
                    // boxes show at this moment.
                    String number1 = tv_Number1_AddPeriodicPassword.getText().toString(), number2 = tv_Number2_AddPeriodicPassword.getText().toString(), number3 = tv_Number3_AddPeriodicPassword.getText().toString(), number4 = tv_Number4_AddPeriodicPassword.getText().toString(), number5 = tv_Number5_AddPeriodicPassword.getText().toString(), number6 = tv_Number6_AddPeriodicPassword.getText().toString();

                    // Outer check tests the digits and its else shows the six-digit toast; the
                    // inner if carries its own else with the empty-field toast, which is why the
                    // later else binds to the outer if.
                    if (!number1.equals("") && !number2.equals("") && !number3.equals("") && !number4.equals("") && !number5.equals("") && !number6.equals(""))
                        if (!tv_PasswordName_AddPeriodicPassword.getText().toString().equals("") && !tv_StartTime_AddPeriodicPassword.getText().toString().equals("") && !tv_EndTime_AddPeriodicPassword.getText().toString().equals("") && !tv_Repeat_AddPeriodicPassword.getText().toString().equals("")) {
                            passwordInput = number1 + number2 + number3 + number4 + number5 + number6;
                            // Already connected: send immediately; callAPI shows the progress
                            // dialog itself.
                            if (isConnected)
                                callAPI();
                            else {
                                // Marks a pending send, shows progress and starts a connect to
                                // DeviceDb.macAddress; the outcome comes back as the connection
                                // action in onEventMainThread, which performs the send.
                                callAPI = "新增週期性密碼";
                                showProgressDialog();
                                Constants.mBleDeviceService.connect(DeviceDb.macAddress, null);
                            }
                        } else
                            Toast.makeText(getActivity(), getString(R.string.toast_empty), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getActivity(), getString(R.string.toast_needs_tobe_6_digits), Toast.LENGTH_SHORT).show();
                } // isFinish End
                break; // submit End

            case R.id.tv_RandomlyGeneration_AddPeriodicPassword:
                // Each digit comes from SecureRandom.nextInt(10), giving 0 to 9; digits may repeat
                // and the first may be 0, which survives because the result is kept as text.
                int[] numbers = new int[6];
                StringBuilder password = new StringBuilder();
                SecureRandom secureRandom = new SecureRandom();
                for (int i = 0; i < 6; i++) {
                    numbers[i] = secureRandom.nextInt(10);
                    password.append(numbers[i]);
                }
                // setText fires the watcher, which fills the boxes and re-runs checkIsAllOK; the
                // explicit box updates below write the same digits.
                et_Numbers_AddPeriodicPassword.setText(password.toString());
                tv_Number1_AddPeriodicPassword.setText(String.valueOf(numbers[0]));
                tv_Number2_AddPeriodicPassword.setText(String.valueOf(numbers[1]));
                tv_Number3_AddPeriodicPassword.setText(String.valueOf(numbers[2]));
                tv_Number4_AddPeriodicPassword.setText(String.valueOf(numbers[3]));
                tv_Number5_AddPeriodicPassword.setText(String.valueOf(numbers[4]));
                tv_Number6_AddPeriodicPassword.setText(String.valueOf(numbers[5]));
                // Index 6 is the end of the six-character text just set, putting the cursor after
                // the last digit.
                et_Numbers_AddPeriodicPassword.setSelection(6);
                break;

            case R.id.ll_Numbers_AddPeriodicPassword:
                // Makes et_Numbers focusable and focused and then opens the soft keyboard, so
                // tapping the digit row lets the user type into it.
                et_Numbers_AddPeriodicPassword.setFocusable(true);
                et_Numbers_AddPeriodicPassword.setFocusableInTouchMode(true);
                et_Numbers_AddPeriodicPassword.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) et_Numbers_AddPeriodicPassword.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(et_Numbers_AddPeriodicPassword, 0);
                break;
        }
    } // onClick End

    /**
     * Inserts the record on a new thread to keep database work off the main thread, then returns
     * to the UI thread to show the success page with the saved values.
     */
    private void saveDataInDatabase(final PeriodicPassword periodicPassword) {
        // The activity is captured before the thread starts because getActivity can return null
        // once the fragment is detached while the thread still runs.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {

                // 1.用 LockSQLiteHelper 內的 getWritableDatabase 創建、打開資料庫。
                LockSQLiteHelper lockSQLiteHelper = new LockSQLiteHelper(activity);
                SQLiteDatabase sqLiteDatabase = lockSQLiteHelper.getWritableDatabase();
                // 2.表名(此為 PeriodicPassword)、空欄位預設值設null、ContentValues(指定行 & 列數據資料)。
                sqLiteDatabase.insert("PeriodicPassword", null, DBGetAndSet.setLockSecret_PeriodicPassword(periodicPassword));
                // Closes the database right after the single insert; the helper is created anew on
                // every call.
                sqLiteDatabase.close();

                // View updates must run on the main thread, so they are posted to the captured
                // activity.
                activity.runOnUiThread(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        // The fragment may have left its activity while the insert ran; if so, no
                        // views are touched.
                        if (!isAdded()) return;
                        // The parameters of showIsSuccessPage get ll_Success here, so the success
                        // layout replaces the editing area.
                        showIsSuccessPage(true, ll_Success_AddPeriodicPassword, ll_Password_AddPeriodicPassword, iv_Back_AddPeriodicPassword, bt_Submit_AddPeriodicPassword);
                        // Relies on passwordInput holding six characters, which the submit checks
                        // ensured.
                        tv_FinishNumber1_AddPeriodicPassword.setText(String.valueOf(passwordInput.charAt(0)));
                        tv_FinishNumber2_AddPeriodicPassword.setText(String.valueOf(passwordInput.charAt(1)));
                        tv_FinishNumber3_AddPeriodicPassword.setText(String.valueOf(passwordInput.charAt(2)));
                        tv_FinishNumber4_AddPeriodicPassword.setText(String.valueOf(passwordInput.charAt(3)));
                        tv_FinishNumber5_AddPeriodicPassword.setText(String.valueOf(passwordInput.charAt(4)));
                        tv_FinishNumber6_AddPeriodicPassword.setText(String.valueOf(passwordInput.charAt(5)));
                        // Values below 10 get a leading zero, e.g. hour 9 and minute 5 become "09"
                        // and "05"; the year offset is padded the same way and shown after the
                        // literal "20" in the format below.
                        String sYear = startTimes[0] < 10 ? "0" + startTimes[0] : String.valueOf(startTimes[0]);
                        String sMonth = startTimes[1] < 10 ? "0" + startTimes[1] : String.valueOf(startTimes[1]);
                        String sDay = startTimes[2] < 10 ? "0" + startTimes[2] : String.valueOf(startTimes[2]);
                        String sHour = startTimes[3] < 10 ? "0" + startTimes[3] : String.valueOf(startTimes[3]);
                        String sMinute = startTimes[4] < 10 ? "0" + startTimes[4] : String.valueOf(startTimes[4]);
                        String eYear = endTimes[0] < 10 ? "0" + endTimes[0] : String.valueOf(endTimes[0]);
                        String eMonth = endTimes[1] < 10 ? "0" + endTimes[1] : String.valueOf(endTimes[1]);
                        String eDay = endTimes[2] < 10 ? "0" + endTimes[2] : String.valueOf(endTimes[2]);
                        String eHour = endTimes[3] < 10 ? "0" + endTimes[3] : String.valueOf(endTimes[3]);
                        String eMinute = endTimes[4] < 10 ? "0" + endTimes[4] : String.valueOf(endTimes[4]);
                        // The first finish line shows the start and end dates separated by dots,
                        // the second the start and end clock times, e.g. "09:05 - 18:30".
                        tv_FinishStartTime_AddPeriodicPassword.setText(String.format("20%s.%s.%s - 20%s.%s.%s", sYear, sMonth, sDay, eYear, eMonth, eDay));
                        tv_FinishEndTime_AddPeriodicPassword.setText(String.format("%s:%s - %s:%s", sHour, sMinute, eHour, eMinute));
                        // Same Monday-first order as repeatArray; unlike showRepeatDialog this
                        // text keeps its trailing space because it is not trimmed.
                        StringBuilder repeat = new StringBuilder();
                        if (repeatArray[0])
                            repeat.append(getString(R.string.text_view_monday)).append(" ");
                        if (repeatArray[1])
                            repeat.append(getString(R.string.text_view_tuesday)).append(" ");
                        if (repeatArray[2])
                            repeat.append(getString(R.string.text_view_wednesday)).append(" ");
                        if (repeatArray[3])
                            repeat.append(getString(R.string.text_view_thursday)).append(" ");
                        if (repeatArray[4])
                            repeat.append(getString(R.string.text_view_friday)).append(" ");
                        if (repeatArray[5])
                            repeat.append(getString(R.string.text_view_saturday)).append(" ");
                        if (repeatArray[6])
                            repeat.append(getString(R.string.text_view_sunday)).append(" ");
                        tv_FinishRepeat_AddPeriodicPassword.setText(repeat.toString());
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the main thread, so views, toasts and the new Handler below can be used directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiverMessageEvent messageEvent) {
        switch (messageEvent.getAction()) {
            case "com.example.bluetooth.le.ACTION_CONNECTION":
                // The progress dialog closes on any connection outcome, shown either by submit or
                // by an earlier callAPI.
                closeProgressDialog();
                if (messageEvent.getMessage().equals("connected")) {
                    isConnected = true;
                    // Only a submit made while disconnected set this tag; it is cleared before the
                    // delayed send, so a second connected event cannot schedule another send.
                    if (callAPI.equals("新增週期性密碼")) {
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_connect), Toast.LENGTH_SHORT).show();
                        showProgressDialog();
                        // Waits Constants.CALL_API_DELAY_TIME milliseconds after the connect
                        // before sending; the Handler is tied to the main looper because this
                        // method runs on the main thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                callAPI();
                            }
                        }, Constants.CALL_API_DELAY_TIME);
                    }
                } else if (messageEvent.getMessage().equals("unconnected")) {
                    // Clearing the tag here drops the pending send, so a later reconnect does not
                    // send on its own.
                    isConnected = false;
                    if (callAPI.equals("新增週期性密碼")) {
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_disconnect), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case "com.example.bluetooth.le.ACTION_ADD_PERIOD_PWD":
                closeProgressDialog();
                // A reply containing that fixed text leads to the failure page; any other reply is
                // treated as success.
                if (messageEvent.getMessage().contains("錯誤")) {
                    Toast.makeText(getActivity(), getString(R.string.toast_insert_failed), Toast.LENGTH_SHORT).show();
                    // ll_Failed is passed into the success-page slot, so the failure layout
                    // replaces the editing area and the button shows the try-again label.
                    showIsSuccessPage(false, ll_Failed_AddPeriodicPassword, ll_Password_AddPeriodicPassword, iv_Back_AddPeriodicPassword, bt_Submit_AddPeriodicPassword);
                } else {
                    // The reply text itself becomes the second constructor argument; name comes
                    // from the summary view, creation time from the clock, and the times, password
                    // and repeatArray from the shared fields.
                    PeriodicPassword periodicPassword = new PeriodicPassword(tv_PasswordName_AddPeriodicPassword.getText().toString(), messageEvent.getMessage(), DeviceDb.targetDevice, System.currentTimeMillis(), passwordInput, startTimeMillis, endTimeMillis, repeatArray);
                    saveDataInDatabase(periodicPassword);
                }
                break;
        } // switch End
    }

    private void callAPI() {
        // Showing progress restarts the ten-second countdown; the dialog closes when the reply
        // event arrives or the countdown ends.
        showProgressDialog();
        // 起始時間格式 ---> byte[0]:年, byte[1]:月, byte[2]:日, byte[3]:時, byte[4]:分。
        // 結束時間格式 ---> byte[0]:年, byte[1]:月, byte[2]:日, byte[3]:時, byte[4]:分。

        ByteBuffer startTimesByteBuffer = ByteBuffer.allocate(5);
        // The cast keeps the low eight bits, so values up to 127 keep their number; all five time
        // fields stay within that for year offsets below 128.
        startTimesByteBuffer.put((byte) startTimes[0]);
        startTimesByteBuffer.put((byte) startTimes[1]);
        startTimesByteBuffer.put((byte) startTimes[2]);
        startTimesByteBuffer.put((byte) startTimes[3]);
        startTimesByteBuffer.put((byte) startTimes[4]);

        ByteBuffer endTimesByteBuffer = ByteBuffer.allocate(5);
        endTimesByteBuffer.put((byte) endTimes[0]);
        endTimesByteBuffer.put((byte) endTimes[1]);
        endTimesByteBuffer.put((byte) endTimes[2]);
        endTimesByteBuffer.put((byte) endTimes[3]);
        endTimesByteBuffer.put((byte) endTimes[4]);

        // Seven bytes, Monday first, 1 for a chosen day and 0 otherwise, e.g. Monday and Friday
        // only give 1,0,0,0,1,0,0.
        ByteBuffer repeatByteBuffer = ByteBuffer.allocate(7);
        repeatByteBuffer.put(repeatArray[0] ? (byte) 1 : (byte) 0);
        repeatByteBuffer.put(repeatArray[1] ? (byte) 1 : (byte) 0);
        repeatByteBuffer.put(repeatArray[2] ? (byte) 1 : (byte) 0);
        repeatByteBuffer.put(repeatArray[3] ? (byte) 1 : (byte) 0);
        repeatByteBuffer.put(repeatArray[4] ? (byte) 1 : (byte) 0);
        repeatByteBuffer.put(repeatArray[5] ? (byte) 1 : (byte) 0);
        repeatByteBuffer.put(repeatArray[6] ? (byte) 1 : (byte) 0);
        // Argument order is password, repeat, start, end, unlike the packing order above; the six
        // ASCII digits give six password bytes, and the device reply returns as
        // ACTION_ADD_PERIOD_PWD.
        Constants.mBleDeviceService.sendPeriodicPwdCmd(passwordInput.getBytes(), repeatByteBuffer.array(), startTimesByteBuffer.array(), endTimesByteBuffer.array());
    }

    /* ─────────────────────────────────────────────────────────────────────────────────────────────
     showIsSuccessPage 此方法用於顯示成功與失敗頁面。
     ────────────────────────────────────────────────────────────────────────────────────────────── */
    private void showIsSuccessPage(Boolean isSuccess, LinearLayout ll_Success_AddPeriodicPassword, LinearLayout ll_Password_AddPeriodicPassword, ImageView iv_Back_AddPeriodicPassword, Button bt_Submit_AddPeriodicPassword) {
        // 顯示成功 or 失敗頁面
        ll_Success_AddPeriodicPassword.setVisibility(View.VISIBLE);
        // 隱藏編輯界面
        ll_Password_AddPeriodicPassword.setVisibility(View.GONE);
        // 隱藏返回鍵
        iv_Back_AddPeriodicPassword.setVisibility(View.GONE);
        // 修改頁面按鈕顯示
        bt_Submit_AddPeriodicPassword.setVisibility(View.VISIBLE);
        // The parameters shadow the same-named fields, so the views acted on are those the caller
        // passes; isFinish is set below either way, so after failure the try-again button also
        // pops back.
        bt_Submit_AddPeriodicPassword.setText(getString(isSuccess ? R.string.button_done : R.string.button_try_again));

        // 完成後為 true, 按鈕改為返回上一頁
        isFinish = true;
    }

    /**
     * Name entry dialog that back presses and outside taps cannot dismiss; only the Enter and
     * Cancel texts close it.
     */
    private void showPasswordNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_enter, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // A ColorDrawable of 0 is fully transparent, so only the inflated layout's own background
        // is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // 宣告物件
        final TextView tv_Title_DialogEnter, tv_Message_DialogEnter, tv_Cancel_DialogEnter, tv_Enter_DialogEnter;
        final EditText et_Input_DialogEnter;
        tv_Title_DialogEnter = view.findViewById(R.id.tv_Title_DialogEnter);
        tv_Message_DialogEnter = view.findViewById(R.id.tv_Message_DialogEnter);
        et_Input_DialogEnter = view.findViewById(R.id.et_Input_DialogEnter);
        tv_Cancel_DialogEnter = view.findViewById(R.id.tv_Cancel_DialogEnter);
        tv_Enter_DialogEnter = view.findViewById(R.id.tv_Enter_DialogEnter);

        tv_Title_DialogEnter.setText(getString(R.string.dialog_text_view_enter_password_name_title));
        tv_Message_DialogEnter.setText(getString(R.string.dialog_text_view_enter_password_name_message));
        et_Input_DialogEnter.setHint(getString(R.string.text_view_password));
        // With arguments the hint matches the default name from onViewCreated, replacing the plain
        // hint set just above.
        if (getArguments() != null) et_Input_DialogEnter.setHint(getString(R.string.text_view_password) + (getArguments().getInt("AddPasswordNumber") + 1));

        et_Input_DialogEnter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input disables Enter and greys it out; any visible character
                // enables it and colours it dark blue.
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
            public void onClick(View view) {
                // The trimmed name replaces the summary and the submit state is re-checked before
                // the dialog closes; the toast covers input that is empty while Enter is still
                // enabled.
                if (!et_Input_DialogEnter.getText().toString().trim().equals("")) {
                    tv_PasswordName_AddPeriodicPassword.setText(et_Input_DialogEnter.getText().toString().trim());
                    checkIsAllOK();
                    dialog.dismiss();

                } else
                    Toast.makeText(getActivity(), getString(R.string.toast_password_name_empty), Toast.LENGTH_SHORT).show();
            }
        });

        tv_Cancel_DialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel keeps whatever name the summary already held.
                dialog.dismiss();
            }
        });
    }

    /**
     * Opening this dialog resets startTimes and startTimeMillis to the current moment before any
     * pick, and the only exit wired here is Enter, which copies the field text into the start
     * summary.
     */
    private void showStartTimeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_time, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // 宣告物件
        final EditText et_Input_DialogTime;
        final TextView tv_Enter_DialogTime;
        et_Input_DialogTime = view.findViewById(R.id.et_Input_DialogTime);
        tv_Enter_DialogTime = view.findViewById(R.id.tv_Enter_DialogTime);

        et_Input_DialogTime.requestFocus();
        // One Calendar is shared by both pickers and the defaults, so reopening the pickers in the
        // same dialog starts from the last chosen date and time.
        final Calendar calendar = Calendar.getInstance();
        startTimeMillis = calendar.getTimeInMillis();
        // A two-element array lets the anonymous listeners replace the date part and time part;
        // the date reads as month name, two-digit day, comma and year, the time as two-digit hour
        // and minute.
        final String[] selectedTime = {
                String.format("%s %s,%s", TimeUtil.toEnglishMonth(calendar.get(Calendar.MONTH)+1), calendar.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + calendar.get(Calendar.DAY_OF_MONTH) : calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.YEAR)),
                String.format("%s:%s", calendar.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + calendar.get(Calendar.HOUR_OF_DAY) : calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE) < 10 ? "0" + calendar.get(Calendar.MINUTE) : calendar.get(Calendar.MINUTE))
        };
        // Calendar.MONTH is zero-based, hence the plus one; the year is stored as its offset from
        // 2000.
        startTimes[0] = calendar.get(Calendar.YEAR) - 2000;
        startTimes[1] = calendar.get(Calendar.MONTH) + 1;
        startTimes[2] = calendar.get(Calendar.DAY_OF_MONTH);
        startTimes[3] = calendar.get(Calendar.HOUR_OF_DAY);
        startTimes[4] = calendar.get(Calendar.MINUTE);
        // Date and time parts are joined with two spaces, and the same format is used after every
        // pick.
        et_Input_DialogTime.setText(String.format("%s  %s", selectedTime[0], selectedTime[1]));
        // Tapping the field chains a date picker into a time picker; the field text and startTimes
        // change only when a time is set, so cancelling the time picker leaves them as they were.
        et_Input_DialogTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), R.style.MySpinnerDatePickerStyle, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, final int year, final int month, final int day) {
                        // DatePickerDialog months are zero-based, so month+1 is passed to
                        // TimeUtil.toEnglishMonth while the raw month is kept for Calendar.set.
                        selectedTime[0] = String.format("%s %s,%s", TimeUtil.toEnglishMonth(month+1), day < 10 ? "0" + day : day, year);
                        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), R.style.MySpinnerTimePickerStyle, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hour, int minute) {
                                selectedTime[1] = String.format("%s:%s", hour < 10 ? "0" + hour : hour, minute < 10 ? "0" + minute : minute);
                                et_Input_DialogTime.setText(String.format("%s  %s", selectedTime[0], selectedTime[1]));
                                startTimes[0] = year - 2000;
                                startTimes[1] = month + 1;
                                startTimes[2] = day;
                                startTimes[3] = hour;
                                startTimes[4] = minute;

                                // set with five fields leaves seconds and milliseconds as they
                                // were when the Calendar was created, so startTimeMillis keeps
                                // those from the dialog's opening moment.
                                calendar.set(year, month, day, hour, minute);
                                startTimeMillis = calendar.getTimeInMillis();

                                checkIsAllOK();
                            }
                        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                        timePickerDialog.show();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // Days before today cannot be chosen; times earlier today are not restricted.
                dateDialog.getDatePicker().setMinDate(System.currentTimeMillis());
                dateDialog.show();
            }
        });

        tv_Enter_DialogTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!et_Input_DialogTime.getText().toString().trim().equals("")) {
                    // The trimmed field text becomes the start summary, which checkIsAllOK then
                    // counts as filled.
                    tv_StartTime_AddPeriodicPassword.setText(et_Input_DialogTime.getText().toString().trim());
                    dialog.dismiss();
                    checkIsAllOK();
                } else
                    Toast.makeText(getActivity(), getString(R.string.toast_empty), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same steps as showStartTimeDialog but writing endTimes, endTimeMillis and the end summary;
     * the two dialogs do not read each other's values.
     */
    private void showEndTimeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_time, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // 宣告物件
        final EditText et_Input_DialogTime;
        final TextView tv_Enter_DialogTime;
        et_Input_DialogTime = view.findViewById(R.id.et_Input_DialogTime);
        tv_Enter_DialogTime = view.findViewById(R.id.tv_Enter_DialogTime);

        et_Input_DialogTime.requestFocus();
        final Calendar calendar = Calendar.getInstance();
        // endTimeMillis, endTimes and the shown text below all begin from the current time.
        endTimeMillis = calendar.getTimeInMillis();
        final String[] selectedTime = {
                String.format("%s %s,%s", TimeUtil.toEnglishMonth(calendar.get(Calendar.MONTH)+1), calendar.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + calendar.get(Calendar.DAY_OF_MONTH) : calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.YEAR)),
                String.format("%s:%s", calendar.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + calendar.get(Calendar.HOUR_OF_DAY) : calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE) < 10 ? "0" + calendar.get(Calendar.MINUTE) : calendar.get(Calendar.MINUTE))
        };
        // Stored like startTimes: year offset from 2000, month plus one, then day, hour and
        // minute.
        endTimes[0] = calendar.get(Calendar.YEAR) - 2000;
        endTimes[1] = calendar.get(Calendar.MONTH) + 1;
        endTimes[2] = calendar.get(Calendar.DAY_OF_MONTH);
        endTimes[3] = calendar.get(Calendar.HOUR_OF_DAY);
        endTimes[4] = calendar.get(Calendar.MINUTE);
        et_Input_DialogTime.setText(String.format("%s  %s", selectedTime[0], selectedTime[1]));
        et_Input_DialogTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), R.style.MySpinnerDatePickerStyle, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, final int year, final int month, final int day) {
                        selectedTime[0] = String.format("%s %s,%s", TimeUtil.toEnglishMonth(month+1), day < 10 ? "0" + day : day, year);
                        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), R.style.MySpinnerTimePickerStyle, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hour, int minute) {
                                selectedTime[1] = String.format("%s:%s", hour < 10 ? "0" + hour : hour, minute < 10 ? "0" + minute : minute);
                                et_Input_DialogTime.setText(String.format("%s  %s", selectedTime[0], selectedTime[1]));
                                endTimes[0] = year - 2000;
                                endTimes[1] = month + 1;
                                endTimes[2] = day;
                                endTimes[3] = hour;
                                endTimes[4] = minute;

                                // As in the start dialog, seconds and milliseconds remain those of
                                // the moment this dialog opened.
                                calendar.set(year, month, day, hour, minute);
                                endTimeMillis = calendar.getTimeInMillis();

                                checkIsAllOK();
                            }
                        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                        timePickerDialog.show();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // The end date has the same lower bound as the start date, today.
                dateDialog.getDatePicker().setMinDate(System.currentTimeMillis());
                dateDialog.show();
            }
        });

        tv_Enter_DialogTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!et_Input_DialogTime.getText().toString().trim().equals("")) {
                    // Copies the trimmed field text into the end summary before re-checking the
                    // submit state.
                    tv_EndTime_AddPeriodicPassword.setText(et_Input_DialogTime.getText().toString().trim());
                    dialog.dismiss();
                    checkIsAllOK();
                } else
                    Toast.makeText(getActivity(), getString(R.string.toast_empty), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Bottom-aligned weekday dialog; unlike the other dialogs it stays cancelable, and cancelling
     * or Cancel leaves repeatArray untouched because values are only copied on Enter.
     */
    private void showRepeatDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_repeat, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        // 宣告物件
        final CheckBox cb_Everyday_DialogRepeat, cb_Monday_DialogRepeat, cb_TuesDay_DialogRepeat, cb_Wednesday_DialogRepeat, cb_Thursday_DialogRepeat, cb_Friday_DialogRepeat, cb_Saturday_DialogRepeat, cb_Sunday_DialogRepeat;
        final TextView tv_Enter_DialogRepeat, tv_Cancel_DialogRepeat;
        cb_Everyday_DialogRepeat = view.findViewById(R.id.cb_Everyday_DialogRepeat);
        cb_Monday_DialogRepeat = view.findViewById(R.id.cb_Monday_DialogRepeat);
        cb_TuesDay_DialogRepeat = view.findViewById(R.id.cb_TuesDay_DialogRepeat);
        cb_Wednesday_DialogRepeat = view.findViewById(R.id.cb_Wednesday_DialogRepeat);
        cb_Thursday_DialogRepeat = view.findViewById(R.id.cb_Thursday_DialogRepeat);
        cb_Friday_DialogRepeat = view.findViewById(R.id.cb_Friday_DialogRepeat);
        cb_Saturday_DialogRepeat = view.findViewById(R.id.cb_Saturday_DialogRepeat);
        cb_Sunday_DialogRepeat = view.findViewById(R.id.cb_Sunday_DialogRepeat);
        tv_Enter_DialogRepeat = view.findViewById(R.id.tv_Enter_DialogRepeat);
        tv_Cancel_DialogRepeat = view.findViewById(R.id.tv_Cancel_DialogRepeat);

        // Boxes start from the last confirmed repeatArray, so reopening shows the previous choice.
        cb_Monday_DialogRepeat.setChecked(repeatArray[0]);
        cb_TuesDay_DialogRepeat.setChecked(repeatArray[1]);
        cb_Wednesday_DialogRepeat.setChecked(repeatArray[2]);
        cb_Thursday_DialogRepeat.setChecked(repeatArray[3]);
        cb_Friday_DialogRepeat.setChecked(repeatArray[4]);
        cb_Saturday_DialogRepeat.setChecked(repeatArray[5]);
        cb_Sunday_DialogRepeat.setChecked(repeatArray[6]);

        cb_Everyday_DialogRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every weekday box copies the Everyday box's new state, checking or clearing all
                // seven at once.
                cb_Monday_DialogRepeat.setChecked(cb_Everyday_DialogRepeat.isChecked());
                cb_TuesDay_DialogRepeat.setChecked(cb_Everyday_DialogRepeat.isChecked());
                cb_Wednesday_DialogRepeat.setChecked(cb_Everyday_DialogRepeat.isChecked());
                cb_Thursday_DialogRepeat.setChecked(cb_Everyday_DialogRepeat.isChecked());
                cb_Friday_DialogRepeat.setChecked(cb_Everyday_DialogRepeat.isChecked());
                cb_Saturday_DialogRepeat.setChecked(cb_Everyday_DialogRepeat.isChecked());
                cb_Sunday_DialogRepeat.setChecked(cb_Everyday_DialogRepeat.isChecked());
            }
        });
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shared weekday listener: Everyday ends up checked only when all seven days are
                // checked, so clearing any day clears it.
                cb_Everyday_DialogRepeat.setChecked(cb_Monday_DialogRepeat.isChecked() && cb_TuesDay_DialogRepeat.isChecked() && cb_Wednesday_DialogRepeat.isChecked() && cb_Thursday_DialogRepeat.isChecked() && cb_Friday_DialogRepeat.isChecked() && cb_Saturday_DialogRepeat.isChecked() && cb_Sunday_DialogRepeat.isChecked());
            }
        };
        cb_Monday_DialogRepeat.setOnClickListener(mOnClickListener);
        cb_TuesDay_DialogRepeat.setOnClickListener(mOnClickListener);
        cb_Wednesday_DialogRepeat.setOnClickListener(mOnClickListener);
        cb_Thursday_DialogRepeat.setOnClickListener(mOnClickListener);
        cb_Friday_DialogRepeat.setOnClickListener(mOnClickListener);
        cb_Saturday_DialogRepeat.setOnClickListener(mOnClickListener);
        cb_Sunday_DialogRepeat.setOnClickListener(mOnClickListener);

        tv_Enter_DialogRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only here do the box states reach repeatArray, in Monday-to-Sunday order.
                repeatArray[0] = cb_Monday_DialogRepeat.isChecked();
                repeatArray[1] = cb_TuesDay_DialogRepeat.isChecked();
                repeatArray[2] = cb_Wednesday_DialogRepeat.isChecked();
                repeatArray[3] = cb_Thursday_DialogRepeat.isChecked();
                repeatArray[4] = cb_Friday_DialogRepeat.isChecked();
                repeatArray[5] = cb_Saturday_DialogRepeat.isChecked();
                repeatArray[6] = cb_Sunday_DialogRepeat.isChecked();
                StringBuilder repeat = new StringBuilder();
                if (repeatArray[0])
                    repeat.append(getString(R.string.text_view_monday)).append(" ");
                if (repeatArray[1])
                    repeat.append(getString(R.string.text_view_tuesday)).append(" ");
                if (repeatArray[2])
                    repeat.append(getString(R.string.text_view_wednesday)).append(" ");
                if (repeatArray[3])
                    repeat.append(getString(R.string.text_view_thursday)).append(" ");
                if (repeatArray[4])
                    repeat.append(getString(R.string.text_view_friday)).append(" ");
                if (repeatArray[5])
                    repeat.append(getString(R.string.text_view_saturday)).append(" ");
                if (repeatArray[6])
                    repeat.append(getString(R.string.text_view_sunday)).append(" ");
                // Trimmed, so no chosen day gives an empty summary that keeps submit disabled;
                // Monday and Friday give the two labels with one space between them.
                tv_Repeat_AddPeriodicPassword.setText(repeat.toString().trim());

                dialog.dismiss();
                checkIsAllOK();
            }
        });

        tv_Cancel_DialogRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Spinner dialog paired with a countdown: both are created on first use, then shown and
     * restarted on each later call.
     */
    private void showProgressDialog() {
        LinearLayout lly = new LinearLayout(getActivity());
        lly.setMinimumHeight(300);
        lly.setGravity(Gravity.CENTER);
        lly.setOrientation(LinearLayout.VERTICAL);
        ProgressBar bar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
        // MULTIPLY with light gray tints the large spinner's indeterminate drawable.
        bar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);
        lly.addView(bar);

        // Only the first call's layout is used, because the dialog is built once and then
        // re-shown.
        if (progressDialog == null) {
            progressDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setView(lly)
                    .create();
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        progressDialog.show();

        // 10000 ms total with a 1000 ms tick; each tick logs the whole seconds left, and start()
        // on the existing timer restarts the full ten seconds.
        if (cdt == null)
            cdt = new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long l) {
                    Log.w("秒數", String.valueOf(l / 1000));
                }

                @Override
                public void onFinish() {
                    // Closes the dialog when no event arrived in time; a late event can still be
                    // handled afterwards.
                    closeProgressDialog();
                    cdt.cancel();
                }
            };
        cdt.start();
    }

    private void closeProgressDialog() {
        // Both checks allow this to run before the first showProgressDialog; cancelling the
        // countdown keeps its onFinish from firing later.
        if (progressDialog != null)
            progressDialog.dismiss();

        if (cdt != null)
            cdt.cancel();
    }
}

/*
 * Builds and sends a six-digit one-time password for the connected lock, then records it locally.
 * The user fills four summary fields through modal dialogs (name, start time, duration, use count)
 * and six digit cells. Each dialog stores its result in the shared fields startTimes,
 * continueTimes and times, and checkIsAllOK decides whether submit is enabled. On submit,
 * passwordInput is assembled and callAPI sends the command to the lock, directly or after a BLE
 * connect whose result arrives through EventBus. The lock's reply either shows the failure panel
 * or triggers a background database insert followed by the success panel. A shared progress dialog
 * with a 10-second countdown covers every wait for the device.
 */
package com.seltedor.i_lock.ui.LockSetting.TemporaryPassword.OneTimePassword;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.seltedor.i_lock.API.Constants;
import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.eventbus.ReceiverMessageEvent;
import com.seltedor.i_lock.data.object.OneTimePassword;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.service.BleDeviceService;
import com.seltedor.i_lock.util.TimeUtil;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * All clickable views in the layout share this fragment as their listener, and onClick dispatches
 * on the view id.
 */
public class AddOneTimePasswordFragment extends Fragment implements View.OnClickListener {
    private ImageView iv_Back_AddOneTimePassword;
    private Button bt_Submit_AddOneTimePassword;
    private TextView tv_RandomlyGeneration_AddOneTimePassword, tv_PasswordName_AddOneTimePassword,
            tv_StartTime_AddOneTimePassword, tv_ContinuePeriod_AddOneTimePassword,
            tv_TimeOfUse_AddOneTimePassword, tv_FinishStartTime_AddOneTimePassword,
            tv_FinishContinueTime_AddOneTimePassword, tv_FinishTimes_AddOneTimePassword,
            tv_Number1_AddOneTimePassword, tv_Number2_AddOneTimePassword,
            tv_Number3_AddOneTimePassword, tv_Number4_AddOneTimePassword,
            tv_Number5_AddOneTimePassword, tv_Number6_AddOneTimePassword,
            tv_FinishNumber1_AddOneTimePassword, tv_FinishNumber2_AddOneTimePassword,
            tv_FinishNumber3_AddOneTimePassword, tv_FinishNumber4_AddOneTimePassword,
            tv_FinishNumber5_AddOneTimePassword, tv_FinishNumber6_AddOneTimePassword;

    private EditText et_Numbers_AddOneTimePassword;
    private LinearLayout ll_Password_AddOneTimePassword, ll_Success_AddOneTimePassword, ll_Failed_AddOneTimePassword,
            ll_PasswordName_AddOneTimePassword, ll_StartTime_AddOneTimePassword,
            ll_ContinuePeriod_AddOneTimePassword, ll_TimeOfUse_AddOneTimePassword,
            ll_Numbers_AddOneTimePassword;
    /**
     * Seeded from BleDeviceService in onViewCreated and then kept current by connection events. It
     * decides whether submit sends at once or connects first.
     */
    private boolean isConnected = false;
    /**
     * Pending-action tag. Submit sets it to the add marker string only when a connection is
     * needed. Either connection outcome clears it, so a later connection event does not send the
     * command again.
     */
    private String callAPI = "";
    /**
     * Set by showIsSuccessPage. From then on the submit button pops the back stack instead of
     * sending.
     */
    private boolean isFinish = false;
    /**
     * Six digit characters joined on submit. They are sent to the lock as bytes and read back by
     * index 0 to 5 for the success panel.
     */
    private String passwordInput = "";
    /**
     * Use count picked in showTimeOfUseDialog, 1 to 10, reset to 1 each time that dialog opens.
     */
    private int times = 0;
    /**
     * Epoch milliseconds. The start value is set by the start-time dialog; the end value is
     * computed in callAPI as start plus continueTimes.
     */
    private long startTimeMillis = 0, endTimeMillis = 0;
    /**
     * Start as {year minus 2000, month 1 to 12, day, hour, minute}, which is the byte layout
     * callAPI sends. For example, 09:05 is held as 9 and 5 in the last two slots.
     */
    private int[] startTimes = new int[5];
    /**
     * Duration as {hours 0 to 23, minutes 0 to 59}, chosen in showContinuePeriodDialog.
     */
    private int[] continueTimes = new int[2];
    /**
     * Created on the first showProgressDialog call and reused. closeProgressDialog dismisses it
     * and cancels cdt together.
     */
    private AlertDialog progressDialog;
    private CountDownTimer cdt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned instance is not kept. The call exists only so SavedData is initialised with
        // this activity before the view is built.
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_one_time_password, container, false);

        iv_Back_AddOneTimePassword = view.findViewById(R.id.iv_Back_AddOneTimePassword);

        et_Numbers_AddOneTimePassword = view.findViewById(R.id.et_Numbers_AddOneTimePassword);
        bt_Submit_AddOneTimePassword = view.findViewById(R.id.bt_Submit_AddOneTimePassword);


        tv_RandomlyGeneration_AddOneTimePassword = view.findViewById(R.id.tv_RandomlyGeneration_AddOneTimePassword);
        tv_PasswordName_AddOneTimePassword = view.findViewById(R.id.tv_PasswordName_AddOneTimePassword);
        tv_StartTime_AddOneTimePassword = view.findViewById(R.id.tv_StartTime_AddOneTimePassword);
        tv_ContinuePeriod_AddOneTimePassword = view.findViewById(R.id.tv_ContinuePeriod_AddOneTimePassword);
        tv_TimeOfUse_AddOneTimePassword = view.findViewById(R.id.tv_TimeOfUse_AddOneTimePassword);
        tv_FinishStartTime_AddOneTimePassword = view.findViewById(R.id.tv_FinishStartTime_AddOneTimePassword);
        tv_FinishContinueTime_AddOneTimePassword = view.findViewById(R.id.tv_FinishContinueTime_AddOneTimePassword);
        tv_FinishTimes_AddOneTimePassword = view.findViewById(R.id.tv_FinishTimes_AddOneTimePassword);

        tv_Number1_AddOneTimePassword = view.findViewById(R.id.tv_Number1_AddOneTimePassword);
        tv_Number2_AddOneTimePassword = view.findViewById(R.id.tv_Number2_AddOneTimePassword);
        tv_Number3_AddOneTimePassword = view.findViewById(R.id.tv_Number3_AddOneTimePassword);
        tv_Number4_AddOneTimePassword = view.findViewById(R.id.tv_Number4_AddOneTimePassword);
        tv_Number5_AddOneTimePassword = view.findViewById(R.id.tv_Number5_AddOneTimePassword);
        tv_Number6_AddOneTimePassword = view.findViewById(R.id.tv_Number6_AddOneTimePassword);

        tv_FinishNumber1_AddOneTimePassword = view.findViewById(R.id.tv_FinishNumber1_AddOneTimePassword);
        tv_FinishNumber2_AddOneTimePassword = view.findViewById(R.id.tv_FinishNumber2_AddOneTimePassword);
        tv_FinishNumber3_AddOneTimePassword = view.findViewById(R.id.tv_FinishNumber3_AddOneTimePassword);
        tv_FinishNumber4_AddOneTimePassword = view.findViewById(R.id.tv_FinishNumber4_AddOneTimePassword);
        tv_FinishNumber5_AddOneTimePassword = view.findViewById(R.id.tv_FinishNumber5_AddOneTimePassword);
        tv_FinishNumber6_AddOneTimePassword = view.findViewById(R.id.tv_FinishNumber6_AddOneTimePassword);

        ll_Password_AddOneTimePassword = view.findViewById(R.id.ll_Password_AddOneTimePassword);
        ll_Success_AddOneTimePassword = view.findViewById(R.id.ll_Success_AddOneTimePassword);
        ll_Failed_AddOneTimePassword = view.findViewById(R.id.ll_Failed_AddOneTimePassword);
        ll_PasswordName_AddOneTimePassword = view.findViewById(R.id.ll_PasswordName_AddOneTimePassword);
        ll_StartTime_AddOneTimePassword = view.findViewById(R.id.ll_StartTime_AddOneTimePassword);
        ll_ContinuePeriod_AddOneTimePassword = view.findViewById(R.id.ll_ContinuePeriod_AddOneTimePassword);
        ll_TimeOfUse_AddOneTimePassword = view.findViewById(R.id.ll_TimeOfUse_AddOneTimePassword);
        ll_Numbers_AddOneTimePassword = view.findViewById(R.id.ll_Numbers_AddOneTimePassword);

        //Set Click Listeners
        ll_PasswordName_AddOneTimePassword.setOnClickListener(this);
        ll_StartTime_AddOneTimePassword.setOnClickListener(this);
        ll_ContinuePeriod_AddOneTimePassword.setOnClickListener(this);
        ll_TimeOfUse_AddOneTimePassword.setOnClickListener(this);

        iv_Back_AddOneTimePassword.setOnClickListener(this);
        bt_Submit_AddOneTimePassword.setOnClickListener(this);
        tv_RandomlyGeneration_AddOneTimePassword.setOnClickListener(this);
        ll_Numbers_AddOneTimePassword.setOnClickListener(this);

        // Mirrors the EditText into the six digit cells. A cell whose index is within the text
        // shows that character with no underline; later cells are blanked and get the
        // edit_text_line underline. For example, typing "123" fills cells 1 to 3 and leaves cells
        // 4 to 6 underlined.
        et_Numbers_AddOneTimePassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                TextView[] textViews = {
                        tv_Number1_AddOneTimePassword,
                        tv_Number2_AddOneTimePassword,
                        tv_Number3_AddOneTimePassword,
                        tv_Number4_AddOneTimePassword,
                        tv_Number5_AddOneTimePassword,
                        tv_Number6_AddOneTimePassword,
                };
                // Only the first six characters are mirrored, whatever the length of s.
                for (int index = 0; index < 6; index++) {
                    if (index < s.toString().length()) {
                        textViews[index].setText(String.valueOf(s.toString().charAt(index)));
                        textViews[index].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    } else {
                        textViews[index].setText("");
                        textViews[index].setCompoundDrawablesWithIntrinsicBounds(null, null, null, ContextCompat.getDrawable(getActivity(), R.drawable.edit_text_line));
                    }
                }
                // Runs after every edit so the submit button follows the rule that the text must
                // be exactly six characters.
                checkIsAllOK();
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
        // 抓取當前藍芽連接狀態
        isConnected = BleDeviceService.getConnectionStatus();
        //帶入密碼的編號(如由哪幾個密碼新增時)
        if (getArguments() != null) {
            // Pre-fills the name as the password label followed by AddPasswordNumber + 1. For
            // example, an argument of 2 gives the label followed by 3, so only the other three
            // fields still need input.
            tv_PasswordName_AddOneTimePassword.setText(String.format("%s%d", getString(R.string.text_view_password), getArguments().getInt("AddPasswordNumber") + 1));
        }
        // Sets the initial enabled state of submit from whatever the fields hold now.
        checkIsAllOK();
    }

    @SuppressLint("SetTextI18n")
    private void checkIsAllOK() {
        if (et_Numbers_AddOneTimePassword.getText().toString().length() == 6
                && !tv_PasswordName_AddOneTimePassword.getText().toString().equals("")
                && !tv_StartTime_AddOneTimePassword.getText().toString().equals("")
                && !tv_ContinuePeriod_AddOneTimePassword.getText().toString().equals("")
                && !tv_TimeOfUse_AddOneTimePassword.getText().toString().equals("")) {
            bt_Submit_AddOneTimePassword.setEnabled(true);
        } else {
            bt_Submit_AddOneTimePassword.setEnabled(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so device events reach onEventMainThread only
        // while the fragment is started.
        EventBus.getDefault().register(this);//register EventBus subscriber
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);//unregister EventBus subscriber
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_Back_AddOneTimePassword:
                //返回上一頁
                Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).popBackStack();
                break;
            case R.id.ll_Numbers_AddOneTimePassword:
                // Tapping the digit row gives the EditText focus and opens the soft keyboard, so
                // typed digits land in it and the TextWatcher copies them into the cells.
                et_Numbers_AddOneTimePassword.setFocusable(true);
                et_Numbers_AddOneTimePassword.setFocusableInTouchMode(true);
                et_Numbers_AddOneTimePassword.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) et_Numbers_AddOneTimePassword.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(et_Numbers_AddOneTimePassword, 0);
                break;
            case R.id.bt_Submit_AddOneTimePassword:
                // Once a result panel is showing, submit reads as done or try again, and both just
                // leave the screen.
                if (isFinish) {
                    Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).popBackStack();
                } else {
                    String num1 = tv_Number1_AddOneTimePassword.getText().toString(),
                            num2 = tv_Number2_AddOneTimePassword.getText().toString(),
                            num3 = tv_Number3_AddOneTimePassword.getText().toString(),
                            num4 = tv_Number4_AddOneTimePassword.getText().toString(),
                            num5 = tv_Number5_AddOneTimePassword.getText().toString(),
                            num6 = tv_Number6_AddOneTimePassword.getText().toString();
                    // Validates from the displayed cells rather than the EditText. An empty cell
                    // shows the six-digit toast, and an empty summary shows the generic empty
                    // toast.
                    if (num1.equals("") || num2.equals("") || num3.equals("") || num4.equals("")
                            || num5.equals("") || num6.equals("")) {
                        Toast.makeText(getActivity(), getString(R.string.toast_needs_tobe_6_digits), Toast.LENGTH_SHORT).show();
                    } else if (tv_PasswordName_AddOneTimePassword.getText().toString().equals("")
                            || tv_StartTime_AddOneTimePassword.getText().toString().equals("")
                            || tv_ContinuePeriod_AddOneTimePassword.getText().toString().equals("")
                            || tv_TimeOfUse_AddOneTimePassword.getText().toString().equals("")) {
                        Toast.makeText(getActivity(), getString(R.string.toast_empty), Toast.LENGTH_SHORT).show();
                    } else {
                        //若各項輸入條件都沒問題，則繼續執行
                        passwordInput = num1 + num2 + num3 + num4 + num5 + num6;
                        // When already connected the command goes out immediately. Otherwise the
                        // tag set below lets the connected event in onEventMainThread send it
                        // later.
                        if (isConnected) {
                            //若當前是連接狀態則直接執行API
                            callAPI();
                        } else {
                            //若當前不是連接狀態，則先連接後再call API
                            callAPI = "新增一次性密碼";
                            // The progress dialog and its 10 s timer cover the connect. Any
                            // ACTION_CONNECTION event closes them, and if none arrives the timer
                            // shows the failure panel.
                            showProgressDialog();
                            Constants.mBleDeviceService.connect(DeviceDb.macAddress, null);
                        }
                    }
                }
                break;
            case R.id.tv_RandomlyGeneration_AddOneTimePassword:
                //隨機產生6位數密碼並帶入
                int[] num = new int[6];
                StringBuilder stringBuilder = new StringBuilder();
                SecureRandom random = new SecureRandom();
                // Each digit comes independently from SecureRandom in the range 0 to 9, so leading
                // zeros and repeats are possible, for example "047713".
                for (int i = 0; i < 6; i++) { //每位數為0~9的隨機數
                    num[i] = random.nextInt(10);
                    stringBuilder.append(num[i]);
                }
                // Setting the text also fires the TextWatcher, which re-runs checkIsAllOK.
                // setSelection(6) below relies on the text being exactly six characters long.
                et_Numbers_AddOneTimePassword.setText(stringBuilder.toString());
                tv_Number1_AddOneTimePassword.setText(String.valueOf(num[0]));
                tv_Number2_AddOneTimePassword.setText(String.valueOf(num[1]));
                tv_Number3_AddOneTimePassword.setText(String.valueOf(num[2]));
                tv_Number4_AddOneTimePassword.setText(String.valueOf(num[3]));
                tv_Number5_AddOneTimePassword.setText(String.valueOf(num[4]));
                tv_Number6_AddOneTimePassword.setText(String.valueOf(num[5]));
                et_Numbers_AddOneTimePassword.setSelection(6);
                break;
            case R.id.ll_PasswordName_AddOneTimePassword:
                //跳出自定義的輸入密碼名稱的dialog
                showPasswordNameDialog();
                break;
            case R.id.ll_StartTime_AddOneTimePassword:
                //跳出自定義的輸入密碼開始時間的dialog
                showStartTimeDialog();
                break;
            case R.id.ll_ContinuePeriod_AddOneTimePassword:
                //跳出自定義的輸入延續使用時間的dialog
                showContinuePeriodDialog();
                break;
            case R.id.ll_TimeOfUse_AddOneTimePassword:
                //跳出自定義的輸入使用次數的dialog
                showTimeOfUseDialog();
                break;
        }
    }

    @SuppressLint("ShowToast")
    private void saveDataInDatabase(OneTimePassword oneTimePassword) {
        // Captured before the thread starts because getActivity() returns null once the fragment
        // is detached. The worker needs the activity both for the database helper and for
        // runOnUiThread.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The insert runs off the main thread. The row values come from DBGetAndSet, and
                // the database is closed before the UI update is posted.
                LockSQLiteHelper sqLiteHelper = new LockSQLiteHelper(activity);
                SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
                db.insert("OneTimePassword", null, DBGetAndSet.setLockSecret_OneTimePassword(oneTimePassword));
                db.close();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The insert may finish after the user has left the screen. The view
                        // updates are skipped in that case.
                        if (!isAdded()) return;
                        showIsSuccessPage(true, ll_Success_AddOneTimePassword, ll_Password_AddOneTimePassword, iv_Back_AddOneTimePassword, bt_Submit_AddOneTimePassword);

                        // Requires passwordInput to hold six characters, which the submit
                        // validation ensures before any command is sent.
                        tv_FinishNumber1_AddOneTimePassword.setText(String.valueOf(passwordInput.charAt(0)));
                        tv_FinishNumber2_AddOneTimePassword.setText(String.valueOf(passwordInput.charAt(1)));
                        tv_FinishNumber3_AddOneTimePassword.setText(String.valueOf(passwordInput.charAt(2)));
                        tv_FinishNumber4_AddOneTimePassword.setText(String.valueOf(passwordInput.charAt(3)));
                        tv_FinishNumber5_AddOneTimePassword.setText(String.valueOf(passwordInput.charAt(4)));
                        tv_FinishNumber6_AddOneTimePassword.setText(String.valueOf(passwordInput.charAt(5)));

                        // Zero-pads each part of startTimes. The year was stored minus 2000, so
                        // the "20" prefix in the format restores it, giving "20YY.MM.DD HH:mm"
                        // with HH:mm such as "09:05".
                        String year = startTimes[0] < 10 ? "0" + startTimes[0] : String.valueOf(startTimes[0]);
                        String month = startTimes[1] < 10 ? "0" + startTimes[1] : String.valueOf(startTimes[1]);
                        String date = startTimes[2] < 10 ? "0" + startTimes[2] : String.valueOf(startTimes[2]);
                        String hour = startTimes[3] < 10 ? "0" + startTimes[3] : String.valueOf(startTimes[3]);
                        String minute = startTimes[4] < 10 ? "0" + startTimes[4] : String.valueOf(startTimes[4]);
                        tv_FinishStartTime_AddOneTimePassword.setText(String.format("20%s.%s.%s %s:%s",
                                year, month, date, hour, minute));
                        // Shows the duration with unit labels. For example, continueTimes {1, 30}
                        // shows as 1 with the hour label followed by 30 with the minute label.
                        tv_FinishContinueTime_AddOneTimePassword.setText(String.format("%d%s %d%s",
                                continueTimes[0], getString(R.string.text_view_hour),
                                continueTimes[1], getString(R.string.text_view_minute)));
                        tv_FinishTimes_AddOneTimePassword.setText(String.valueOf(times));
                    }
                });
            }
        }).start();
    }

    //跳出自定義的輸入密碼名稱的dialog
    private void showPasswordNameDialog() {
        // The dialog can be closed only by its Enter or Cancel button, because back and outside
        // touches are disabled below. Cancel leaves the current name unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_enter, null);

        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCancelable(false);//disable back button
        dialog.setCanceledOnTouchOutside(false);//disable click outside


        TextView tv_Title_DialogEnter = view.findViewById(R.id.tv_Title_DialogEnter);
        TextView tv_Message_DialogEnter = view.findViewById(R.id.tv_Message_DialogEnter);
        EditText et_Input_DialogEnter = view.findViewById(R.id.et_Input_DialogEnter);
        TextView tv_Cancel_DialogEnter = view.findViewById(R.id.tv_Cancel_DialogEnter);
        TextView tv_Enter_DialogEnter = view.findViewById(R.id.tv_Enter_DialogEnter);

        tv_Title_DialogEnter.setText(getString(R.string.dialog_text_view_enter_password_name_title));
        tv_Message_DialogEnter.setText(getString(R.string.dialog_text_view_enter_password_name_message));
        et_Input_DialogEnter.setHint(getString(R.string.text_view_password));
        // With arguments, the plain label hint is replaced by the same numbered default that
        // onViewCreated put in the summary.
        if (getArguments() != null) {
            et_Input_DialogEnter.setHint(getString(R.string.text_view_password) + (getArguments().getInt("AddPasswordNumber") + 1));
        }

        // The Enter button is enabled and coloured dark blue only while the trimmed input is
        // non-blank, and greyed out otherwise.
        et_Input_DialogEnter.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().equals("")) {
                    tv_Enter_DialogEnter.setEnabled(false);
                    tv_Enter_DialogEnter.setTextColor(getActivity().getColor(R.color.light_gray));
                } else {
                    tv_Enter_DialogEnter.setEnabled(true);
                    tv_Enter_DialogEnter.setTextColor(getActivity().getColor(R.color.dark_blue));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        tv_Enter_DialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blankness is checked again on click. The stored name is trimmed, so "  Front  "
                // is saved as "Front".
                if (!et_Input_DialogEnter.getText().toString().trim().equals("")) {
                    tv_PasswordName_AddOneTimePassword.setText(et_Input_DialogEnter.getText().toString().trim());
                    checkIsAllOK();
                    dialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.toast_password_name_empty), Toast.LENGTH_SHORT).show();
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

    //跳出自定義的輸入密碼開始時間的dialog
    @SuppressLint("ShowToast")
    private void showStartTimeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_time, null);

        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCancelable(false);//disable back button
        dialog.setCanceledOnTouchOutside(false);//disable click outside

        EditText et_Input_DialogTime = view.findViewById(R.id.et_Input_DialogTime);
        TextView tv_Enter_DialogTime = view.findViewById(R.id.tv_Enter_DialogTime);


        et_Input_DialogTime.requestFocus();

        // c is created when the dialog opens and is shared with the pickers below. The dialog
        // starts at the current moment, so startTimes and startTimeMillis hold "now" until a date
        // and time are picked. Pressing Enter without picking therefore uses the opening moment.
        Calendar c = Calendar.getInstance();
        startTimeMillis = c.getTimeInMillis();
        // Calendar.MONTH is zero-based, hence the +1 to get 1 to 12 for display and for
        // startTimes.
        int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH) + 1, date = c.get(Calendar.DAY_OF_MONTH),
                hour = c.get(Calendar.HOUR_OF_DAY), minute = c.get(Calendar.MINUTE);
        // A final array so the nested picker listeners can replace the date text (index 0) and the
        // time text (index 1).
        final String[] selectedTime = {String.format("%s %s,%s", TimeUtil.toEnglishMonth(month), date < 10 ? "0" + date : date, year),
                String.format("%s:%s", hour < 10 ? "0" + hour : hour, minute < 10 ? "0" + minute : minute)};
        startTimes[0] = year - 2000;
        startTimes[1] = month;
        startTimes[2] = date;
        startTimes[3] = hour;
        startTimes[4] = minute;
        et_Input_DialogTime.setText(String.format("%s  %s", selectedTime[0], selectedTime[1]));
        // Tapping the field chains two pickers. The date picker's callback opens the time picker,
        // and only the time callback commits the new values.
        et_Input_DialogTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //有Spinner的DatePicker
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.MySpinnerDatePickerStyle, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The picker also reports a zero-based month, so +1 is needed again for
                        // the English month name.
                        selectedTime[0] = String.format("%s %s,%s", TimeUtil.toEnglishMonth(month + 1), dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth, year);
                        TimePickerDialog mTimePicker;
                        mTimePicker = new TimePickerDialog(getActivity(), R.style.MySpinnerTimePickerStyle, new TimePickerDialog.OnTimeSetListener() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onTimeSet(TimePicker timePicker,
                                                  int selectedHour, int selectedMinute) {
                                selectedTime[1] = String.format("%s:%s", selectedHour < 10 ? "0" + selectedHour : selectedHour,
                                        selectedMinute < 10 ? "0" + selectedMinute : selectedMinute);
                                et_Input_DialogTime.setText(String.format("%s  %s", selectedTime[0], selectedTime[1]));
                                // startTimes and the field text change only here. If the time
                                // picker is dismissed, the earlier start stays in effect, although
                                // selectedTime[0] already holds the new date.
                                startTimes[0] = year - 2000;
                                startTimes[1] = month + 1;
                                startTimes[2] = dayOfMonth;
                                startTimes[3] = selectedHour;
                                startTimes[4] = selectedMinute;

                                //store millisecond
                                c.set(year, month, dayOfMonth, selectedHour, selectedMinute);
                                startTimeMillis = c.getTimeInMillis();
                                checkIsAllOK();
                            }
                        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false); //12 hour time
                        mTimePicker.show();
                    }
                }, year, month - 1, date);

                // Days before today cannot be chosen. Earlier times on today's date are not
                // restricted by this.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        });

        tv_Enter_DialogTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!et_Input_DialogTime.getText().toString().trim().equals("")) {
                    // The field is pre-filled when the dialog opens, so Enter normally copies a
                    // value and the empty-field toast is a fallback.
                    tv_StartTime_AddOneTimePassword.setText(et_Input_DialogTime.getText().toString().trim());
                    dialog.dismiss();
                    checkIsAllOK();
                } else
                    Toast.makeText(getActivity(), getString(R.string.toast_empty), Toast.LENGTH_SHORT).show();
            }
        });
    }

    //跳出自定義的輸入延續使用時間的dialog
    private void showContinuePeriodDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Reuses the use-count dialog layout with its own title and message. The picker has two
        // independent columns, hours 0 to 23 and minutes 0 to 59.
        View view = getLayoutInflater().inflate(R.layout.dialog_time_of_use, null);

        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCancelable(false);//disable back button
        dialog.setCanceledOnTouchOutside(false);//disable click outside

        EditText et_Input_DialogTimeOfUse = view.findViewById(R.id.et_Input_DialogTimeOfUse);
        TextView tv_Enter_DialogTimeOfUse = view.findViewById(R.id.tv_Enter_DialogTimeOfUse);
        TextView tv_Title_DialogTimeOfUse = view.findViewById(R.id.tv_Title_DialogTimeOfUse);
        TextView tv_Message_DialogTimeOfUse = view.findViewById(R.id.tv_Message_DialogTimeOfUse);

        tv_Title_DialogTimeOfUse.setText(getString(R.string.dialog_text_view_continue_period_title));
        tv_Message_DialogTimeOfUse.setText(getString(R.string.dialog_text_view_continue_period_message));
        et_Input_DialogTimeOfUse.requestFocus();

        // Each numeric list runs parallel to a label list. The picker shows the labels, and the
        // selected indices are mapped back to numbers through hourList and minuteList.
        ArrayList hourList = new ArrayList();
        ArrayList hourStrList = new ArrayList();
        for (int index = 0; index <= 23; index++) {
            hourList.add(index);
            hourStrList.add(index + getString(R.string.text_view_hour));
        }

        ArrayList minuteList = new ArrayList();
        ArrayList minuteStrList = new ArrayList();
        for (int index = 0; index <= 59; index++) {
            minuteList.add(index);
            minuteStrList.add(index + getString(R.string.text_view_minute));
        }

        // The text and continueTimes start at 00:00 on every opening, as times does in the
        // use-count dialog. A zero duration makes the end equal to the start.
        continueTimes[0] = 0;
        continueTimes[1] = 0;
        et_Input_DialogTimeOfUse.setText(String.format("%s:%s",
                (int) hourList.get(0) >= 0 && (int) hourList.get(0) < 10 ? "0" + hourList.get(0) : hourList.get(0),
                (int) minuteList.get(0) >= 0 && (int) minuteList.get(0) < 10 ? "0" + minuteList.get(0) : minuteList.get(0)));
        et_Input_DialogTimeOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // options1 and options2 are the hour and minute indices, and options3 is unused
                // because no third list is set. For example, indices 2 and 5 store continueTimes
                // {2, 5} and show "02:05".
                OptionsPickerView pvOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {

                    @SuppressLint({"SetTextI18n", "DefaultLocale"})
                    @Override
                    public void onOptionsSelect(int options1, int options2, int options3, View v) {
                        //返回的分别是三个级别的选中位置
                        int hour = (int) hourList.get(options1);
                        int minute = (int) minuteList.get(options2);
                        continueTimes[0] = hour;
                        continueTimes[1] = minute;
                        et_Input_DialogTimeOfUse.setText(String.format("%s:%s",
                                hour >= 0 && hour < 10 ? "0" + hourList.get(options1) : hourList.get(options1),
                                minute >= 0 && minute < 10 ? "0" + minuteList.get(options2) : minuteList.get(options2)));
                    }
                })
                        .setTitleText(getString(R.string.dialog_text_view_continue_period_title))
                        .setSubmitText(getString(R.string.dialog_button_sure))
                        .setCancelText(getString(R.string.dialog_button_cancel))
                        .setSubmitColor(getResources().getColor(R.color.orange))
                        .setCancelColor(getResources().getColor(R.color.dark_blue))
                        .setCyclic(false, false, false)
                        .setSelectOptions(0, 0, 0)
                        .setOutSideCancelable(false)
                        .isDialog(true)
                        .isRestoreItem(true)
                        .build();
                // setNPicker keeps the two columns unlinked, so any hour can pair with any minute.
                // The builder settings open the picker at index 0 and keep it modal.
                pvOptions.setNPicker(hourStrList, minuteStrList, null);
                pvOptions.show();
            }
        });

        tv_Enter_DialogTimeOfUse.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                if (!et_Input_DialogTimeOfUse.getText().toString().trim().equals("")) {
                    // The summary gets the HH:mm text, while the numbers that callAPI uses come
                    // from continueTimes.
                    tv_ContinuePeriod_AddOneTimePassword.setText(et_Input_DialogTimeOfUse.getText().toString().trim());
                    dialog.dismiss();
                    checkIsAllOK();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.toast_empty), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    //跳出自定義的輸入使用次數的dialog
    private void showTimeOfUseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_time_of_use, null);

        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCancelable(false);//disable back button
        dialog.setCanceledOnTouchOutside(false);//disable click outside

        EditText et_Input_DialogTimeOfUse = view.findViewById(R.id.et_Input_DialogTimeOfUse);
        TextView tv_Enter_DialogTimeOfUse = view.findViewById(R.id.tv_Enter_DialogTimeOfUse);
        TextView tv_Title_DialogTimeOfUse = view.findViewById(R.id.tv_Title_DialogTimeOfUse);
        TextView tv_Message_DialogTimeOfUse = view.findViewById(R.id.tv_Message_DialogTimeOfUse);

        tv_Title_DialogTimeOfUse.setText(getString(R.string.dialog_text_view_time_of_use_title));
        tv_Message_DialogTimeOfUse.setText(getString(R.string.dialog_text_view_time_of_use_message));
        et_Input_DialogTimeOfUse.requestFocus();

        // Holds the strings "1" to "10". times is reset to 1 to match the default text shown.
        ArrayList numberList = new ArrayList();
        for (int index = 1; index <= 10; index++) {
            numberList.add(String.valueOf(index));
        }

        times = 1;
        et_Input_DialogTimeOfUse.setText((String) numberList.get(0));
        et_Input_DialogTimeOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionsPickerView pvOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {

                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onOptionsSelect(int options1, int options2, int options3, View v) {
                        //返回的分别是三个级别的选中位置
                        times = Integer.parseInt((String) numberList.get(options1));
                        et_Input_DialogTimeOfUse.setText((String) numberList.get(options1));
                    }
                })
                        .setTitleText(getString(R.string.dialog_text_view_time_of_use_title))
                        .setSubmitText(getString(R.string.dialog_button_sure))
                        .setCancelText(getString(R.string.dialog_button_cancel))
                        .setSubmitColor(getResources().getColor(R.color.orange))
                        .setCancelColor(getResources().getColor(R.color.dark_blue))
                        .setCyclic(false, false, false)
                        .setSelectOptions(0, 0, 0)
                        .setOutSideCancelable(false)
                        .isDialog(true)
                        .isRestoreItem(true)
                        .build();
                // A single-column picker over the ten counts.
                pvOptions.setPicker(numberList);
                pvOptions.show();
            }
        });

        tv_Enter_DialogTimeOfUse.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                if (!et_Input_DialogTimeOfUse.getText().toString().trim().equals("")) {
                    tv_TimeOfUse_AddOneTimePassword.setText(et_Input_DialogTimeOfUse.getText().toString().trim());
                    dialog.dismiss();
                    checkIsAllOK();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.toast_empty), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Handles Bluetooth events received through EventBus
     *
     * @param event ReceiverMessageEvent
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiverMessageEvent event) {
        // Runs on the main thread, so it updates views and dialogs directly. Only two device
        // actions are handled here.
        switch (event.getAction()) {
            case "com.example.bluetooth.le.ACTION_CONNECTION":
                // Any connection outcome ends the connect wait and stops the timeout timer.
                closeProgressDialog();

                if (event.getMessage().equals("connected")) {
                    isConnected = true;
                    // The command is sent only if submit armed the tag. Clearing the tag first
                    // means a repeated connected event cannot send it twice.
                    if (callAPI.equals("新增一次性密碼")) {
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_connect), Toast.LENGTH_SHORT).show();
                        // The spinner stays up during the delay of Constants.CALL_API_DELAY_TIME
                        // before sending. callAPI then shows the dialog again, which restarts the
                        // 10 s timer.
                        showProgressDialog();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                callAPI();
                            }
                        }, Constants.CALL_API_DELAY_TIME);
                    }
                } else if (event.getMessage().equals("unconnected")) {
                    isConnected = false;
                    // A disconnect while a send is pending drops the request and shows the
                    // disconnect toast. The user has to submit again.
                    if (callAPI.equals("新增一次性密碼")) {
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_disconnect), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case "com.example.bluetooth.le.ACTION_ADD_ONCE_PWD":
                closeProgressDialog();

                // A reply containing the error marker text shows the failure panel. Any other
                // reply counts as success, and the reply text itself is stored as the record's
                // second field.
                if (event.getMessage().contains("錯誤")) {
                    Toast.makeText(getActivity(), getString(R.string.toast_insert_failed), Toast.LENGTH_SHORT).show();
                    showIsSuccessPage(false, ll_Failed_AddOneTimePassword, ll_Password_AddOneTimePassword, iv_Back_AddOneTimePassword, bt_Submit_AddOneTimePassword);
                } else {
                    // endTimeMillis was set by callAPI before the command went out, so it is
                    // already current here. The record also takes the target device and the
                    // current time as its creation moment.
                    saveDataInDatabase(new OneTimePassword(tv_PasswordName_AddOneTimePassword.getText().toString(), event.getMessage(), DeviceDb.targetDevice, System.currentTimeMillis(), passwordInput, startTimeMillis, endTimeMillis, times));
                }
                break;
        }
    }

    /**
     * Sends one command with the six digit bytes, a five-byte start, a five-byte end and the use
     * count. It also sets endTimeMillis, which the add-result handler later saves.
     */
    private void callAPI() {
        showProgressDialog();
        // Each start field is cast to a byte in the order year minus 2000, month, day, hour,
        // minute, matching startTimes.
        ByteBuffer startByteBuffer = ByteBuffer.allocate(5);
        startByteBuffer.put((byte) startTimes[0]);
        startByteBuffer.put((byte) startTimes[1]);
        startByteBuffer.put((byte) startTimes[2]);
        startByteBuffer.put((byte) startTimes[3]);
        startByteBuffer.put((byte) startTimes[4]);

        Calendar calendar = Calendar.getInstance();
        // The end is derived from startTimeMillis through Calendar, so overflow rolls into the
        // next field. For example, 23:50 plus 0 h 20 min becomes 00:10 on the next day, with the
        // day (and month or year if needed) advanced.
        calendar.setTimeInMillis(startTimeMillis);
        calendar.add(Calendar.HOUR_OF_DAY, continueTimes[0]);
        calendar.add(Calendar.MINUTE, continueTimes[1]);

        endTimeMillis = calendar.getTimeInMillis();

        ByteBuffer endByteBuffer = ByteBuffer.allocate(5);
        endByteBuffer.put((byte) (calendar.get(Calendar.YEAR) - 2000));
        endByteBuffer.put((byte) (calendar.get(Calendar.MONTH) + 1));
        endByteBuffer.put((byte) calendar.get(Calendar.DAY_OF_MONTH));
        endByteBuffer.put((byte) calendar.get(Calendar.HOUR_OF_DAY));
        endByteBuffer.put((byte) calendar.get(Calendar.MINUTE));

        // The digits are sent as their character bytes, six bytes in all. times, from 1 to 10,
        // fits in one byte.
        Constants.mBleDeviceService.sendOncePwdCommand(passwordInput.getBytes(), startByteBuffer.array(), endByteBuffer.array(), (byte) times);
    }

    /**
     * The parameters shadow the fields of the same names, and callers pass either the success or
     * the failure panel as the first layout. The form and the back arrow are hidden, and submit is
     * relabelled done or try again. Setting isFinish makes the next submit leave the screen.
     */
    private void showIsSuccessPage(Boolean success, LinearLayout ll_Success_AddOneTimePassword, LinearLayout ll_Origin_AddOneTimePassword, ImageView iv_Back_AddOneTimePassword, Button bt_Submit_AddOneTimePassword) {
        ll_Success_AddOneTimePassword.setVisibility(View.VISIBLE);
        ll_Origin_AddOneTimePassword.setVisibility(View.GONE);
        iv_Back_AddOneTimePassword.setVisibility(View.GONE);

        bt_Submit_AddOneTimePassword.setVisibility(View.VISIBLE);
        bt_Submit_AddOneTimePassword.setText(success ? getString(R.string.button_done) : getString(R.string.button_try_again));
        isFinish = true;
    }

    /**
     * The dialog and the timer are created once and reused. If no event closes the dialog within
     * 10 s, onFinish closes it and shows the failure panel.
     */
    private void showProgressDialog() {
        // The spinner layout is built on every call, but it goes into the dialog only the first
        // time the dialog is created.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setMinimumHeight(300);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);
        linearLayout.addView(progressBar);
        if (progressDialog == null) {
            // Not cancellable, so the user cannot dismiss the wait. Only closeProgressDialog or
            // the timer's onFinish ends it.
            progressDialog = new AlertDialog.Builder(getActivity()).setCancelable(false).setView(linearLayout).create();
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        if (cdt == null) {
            // Counts down 10 s in 1 s ticks, logging the seconds left on each tick.
            cdt = new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long l) {
                    Log.w("秒數", String.valueOf(l / 1000));
                }

                @Override
                public void onFinish() {
                    closeProgressDialog();
                    showIsSuccessPage(false, ll_Failed_AddOneTimePassword, ll_Password_AddOneTimePassword, iv_Back_AddOneTimePassword, bt_Submit_AddOneTimePassword);
                    cdt.cancel();
                }
            };
        }
        // Starting the reused timer restarts the full 10 s each time a new wait begins.
        cdt.start();
    }

    /**
     * The null checks cover calls that come before any progress dialog was shown. Cancelling the
     * timer stops a late onFinish from replacing a result that has already arrived with the
     * failure panel.
     */
    private void closeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (cdt != null) {
            cdt.cancel();
        }
    }
}

/*
 * Lets the user enter or generate a six-digit password, re-enter it in a confirmation dialog, and
 * send it to the lock through Constants.mBleDeviceService.addMngPassword. If the lock is not
 * connected, it connects first and sends once a "connected" event arrives. Replies come back as
 * ReceiverMessageEvent objects on the main thread. A reply that fails shows the failure panel. Any
 * other reply is stored as a LockSecret row on a background thread, and then the success panel is
 * shown. A progress dialog with a ten-second timer covers each wait, and every reply closes both.
 */
package com.seltedor.i_lock.ui.UserManagement.Password;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import com.seltedor.i_lock.data.object.LockSecret;
import com.seltedor.i_lock.data.object.User;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.data.value.UserEditingDB;
import com.seltedor.i_lock.service.BleDeviceService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.security.SecureRandom;

/**
 * Handles the clicks itself. onClick tells the four clickable views apart by view id.
 */
public class AddPasswordFragment extends Fragment implements View.OnClickListener{
    private ImageView iv_Back_AddPassword;
    private TextView tv_Number1_AddPassword,
            tv_Number2_AddPassword, tv_Number3_AddPassword, tv_Number4_AddPassword,
            tv_Number5_AddPassword, tv_Number6_AddPassword, tv_RandomlyGeneration_AddPassword;
    private LinearLayout ll_Success_AddPassword, ll_Failed_AddPassword,
            ll_Numbers_AddPassword, ll_Password_AddPassword;
    private Button bt_Submit_AddPassword;
    private EditText et_Numbers_AddPassword;
    /**
     * Holds the first entry, built from the six digit boxes on submit. The confirmation dialog
     * compares its own entry against this value.
     */
    private String tempPassword = "";
    /**
     * Starts from the service's status in onViewCreated and is then updated by connection events.
     * On confirm, it decides whether to send at once or connect first.
     */
    private boolean isConnected = false;
    /**
     * Created lazily on the first showProgressDialog call and reused after that.
     */
    private AlertDialog progressDialog;
    /**
     * Created once and restarted on each showProgressDialog call. Cancelling it is how a reply
     * stops the timeout from firing.
     */
    private CountDownTimer cdt;
    /**
     * Holds the confirmed password. It is sent to the lock, sent again after a delayed connect,
     * and stored as the last LockSecret argument.
     */
    private String passwordInput = "";
    // Set when a password add is waiting for the lock to connect
    private String callAPI = "";
    /**
     * Once a result panel has been shown, a submit click pops the back stack instead of starting a
     * new add.
     */
    private boolean isFinish = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SavedData.getInstance(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Uses attachToRoot false because the fragment framework attaches the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.fragment_add_password, container, false);

        iv_Back_AddPassword = layout.findViewById(R.id.iv_Back_AddPassword);
        tv_Number1_AddPassword = layout.findViewById(R.id.tv_Number1_AddPassword);
        tv_Number2_AddPassword = layout.findViewById(R.id.tv_Number2_AddPassword);
        tv_Number3_AddPassword = layout.findViewById(R.id.tv_Number3_AddPassword);
        tv_Number4_AddPassword = layout.findViewById(R.id.tv_Number4_AddPassword);
        tv_Number5_AddPassword = layout.findViewById(R.id.tv_Number5_AddPassword);
        tv_Number6_AddPassword = layout.findViewById(R.id.tv_Number6_AddPassword);
        tv_RandomlyGeneration_AddPassword = layout.findViewById(R.id.tv_RandomlyGeneration_AddPassword);
        ll_Success_AddPassword = layout.findViewById(R.id.ll_Success_AddPassword);
        ll_Failed_AddPassword = layout.findViewById(R.id.ll_Failed_AddPassword);
        ll_Numbers_AddPassword = layout.findViewById(R.id.ll_Numbers_AddPassword);
        ll_Password_AddPassword = layout.findViewById(R.id.ll_Password_AddPassword);
        bt_Submit_AddPassword = layout.findViewById(R.id.bt_Submit_AddPassword);
        et_Numbers_AddPassword = layout.findViewById(R.id.et_Numbers_AddPassword);

        bt_Submit_AddPassword.setOnClickListener(this);
        iv_Back_AddPassword.setOnClickListener(this);
        tv_RandomlyGeneration_AddPassword.setOnClickListener(this);
        ll_Numbers_AddPassword.setOnClickListener(this);
        // The EditText holds the real input, and the six TextViews only mirror it one character
        // each.
        et_Numbers_AddPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // For the text "427", boxes one to three show 4, 2 and 7 with no underline. Boxes
                // four to six are blanked and get the edit_text_line drawable at the bottom.
                // Characters past the sixth are never shown.
                TextView[] tvArray =
                        new TextView[]{tv_Number1_AddPassword, tv_Number2_AddPassword, tv_Number3_AddPassword,
                                tv_Number4_AddPassword, tv_Number5_AddPassword, tv_Number6_AddPassword};
                for (int j = 0; j < 6; j++) {
                    if (j < charSequence.toString().length()) {
                        tvArray[j].setText(String.valueOf(charSequence.toString().charAt(j)));
                        tvArray[j].setCompoundDrawablesWithIntrinsicBounds
                                (null, null, null, null);
                    } else {
                        tvArray[j].setText("");
                        tvArray[j].setCompoundDrawablesWithIntrinsicBounds
                                (null, null, null,
                                        ContextCompat.getDrawable(getActivity(), R.drawable.edit_text_line));
                    }
                }

                // Submit is enabled only at exactly six characters, so five or seven both leave it
                // disabled.
                if (charSequence.toString().length() == 6) {
                    bt_Submit_AddPassword.setEnabled(true);
                } else {
                    bt_Submit_AddPassword.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // EventBus does not deliver connection events from before onStart registration, so the
        // service's static status seeds the flag.
        isConnected = BleDeviceService.getConnectionStatus();
        // Applies the same exactly-six rule as the text watcher to whatever text the field holds
        // at this point.
        bt_Submit_AddPassword.setEnabled(et_Numbers_AddPassword.getText().toString().length() == 6);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so a lock reply or connection event that
        // arrives while stopped is not seen by this fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_Back_AddPassword:
                Navigation.findNavController(getActivity(), R.id.user_management_fragment).popBackStack();
                break;
            // Draws six independent digits from 0 to 9, for example "058316". Setting the EditText
            // text also fires the watcher, which fills the boxes and enables submit.
            case R.id.tv_RandomlyGeneration_AddPassword:
                int[] ranNumber = new int[6];
                StringBuilder stringBuilder = new StringBuilder();
                SecureRandom secureRandom = new SecureRandom();
                for (int i = 0; i < ranNumber.length; i++) {
                    ranNumber[i] = secureRandom.nextInt(10);
                    stringBuilder.append(ranNumber[i]);
                }
                et_Numbers_AddPassword.setText(stringBuilder.toString());
                tv_Number1_AddPassword.setText(String.valueOf(ranNumber[0]));
                tv_Number2_AddPassword.setText(String.valueOf(ranNumber[1]));
                tv_Number3_AddPassword.setText(String.valueOf(ranNumber[2]));
                tv_Number4_AddPassword.setText(String.valueOf(ranNumber[3]));
                tv_Number5_AddPassword.setText(String.valueOf(ranNumber[4]));
                tv_Number6_AddPassword.setText(String.valueOf(ranNumber[5]));
                // Puts the cursor after the sixth character, which the six appended digits
                // guarantee exists.
                et_Numbers_AddPassword.setSelection(6);
                break;
            // Tapping the row of boxes focuses the EditText and asks the input method to show the
            // keyboard.
            case R.id.ll_Numbers_AddPassword:
                et_Numbers_AddPassword.setFocusable(true);
                et_Numbers_AddPassword.setFocusableInTouchMode(true);
                et_Numbers_AddPassword.requestFocus();
                InputMethodManager inputMethodManager =
                        (InputMethodManager) et_Numbers_AddPassword.getContext().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(et_Numbers_AddPassword, 0);
                break;
            case R.id.bt_Submit_AddPassword:
                // After a result panel, the button shows done or try again, and either one only
                // leaves this screen.
                if (isFinish) {
                    Navigation.findNavController(getActivity(), R.id.user_management_fragment).popBackStack();
                } else {
                    String firstDigit = tv_Number1_AddPassword.getText().toString();
                    String secondDigit = tv_Number2_AddPassword.getText().toString();
                    String thirdDigit = tv_Number3_AddPassword.getText().toString();
                    String fourthDigit = tv_Number4_AddPassword.getText().toString();
                    String fifthDigit = tv_Number5_AddPassword.getText().toString();
                    String sixthDigit = tv_Number6_AddPassword.getText().toString();

                    // The boxes are filled only by the watcher, so all six are non-empty exactly
                    // when the text has at least six characters.
                    if (!firstDigit.equals("") && !secondDigit.equals("") && !thirdDigit.equals("") &&
                            !fourthDigit.equals("") && !fifthDigit.equals("") && !sixthDigit.equals("")) {
                        tempPassword = firstDigit + secondDigit + thirdDigit + fourthDigit + fifthDigit + sixthDigit;
                        showCheckPasswordDialog();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.toast_needs_tobe_6_digits), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Inserts the secret off the main thread, then goes back to the UI thread to count it and show
     * the success panel. The activity is captured before the thread starts because getActivity can
     * return null once the fragment is detached.
     */
    private void saveDataInDatabase(LockSecret lockSecret) {
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                LockSQLiteHelper lockSQLiteHelper = new LockSQLiteHelper(activity);
                // Each call opens its own helper and writable database, and closes it right after
                // the single insert.
                SQLiteDatabase sqLiteDatabase = lockSQLiteHelper.getWritableDatabase();

                sqLiteDatabase.insert("LockSecret", null, DBGetAndSet.setLockSecret_Password(lockSecret));

                sqLiteDatabase.close();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The counter is raised before the isAdded check, so it still counts the
                        // new row if the fragment has been removed meanwhile.
                        UserEditingDB.passwordQuantity++;
                        // Once the fragment is detached its views are no longer shown, so the
                        // panel is skipped.
                        if (!isAdded()) return;
                        showIsSuccessPage(true, ll_Success_AddPassword, ll_Password_AddPassword,
                                iv_Back_AddPassword, bt_Submit_AddPassword);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the main thread because of ThreadMode.MAIN. Only the add-password reply and
     * connection actions are handled, and any other action falls through the switch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiverMessageEvent event) {
        switch (event.getAction()) {
            case "com.example.bluetooth.le.ACTION_ADD_MNG_PASSWORD":
                // Each reply stops the spinner and cancels the timer, so onFinish cannot fire
                // later and re-enable submit.
                closeProgressDialog();
                // A message containing the checked substring counts as failure. Any other message
                // is itself stored as the secret's value.
                if (event.getMessage().contains("錯誤")) {
                    showIsSuccessPage(false, ll_Failed_AddPassword, ll_Password_AddPassword,
                            iv_Back_AddPassword, bt_Submit_AddPassword);
                } else {
                    // The name is the password label plus the next index, so with passwordQuantity
                    // at 2 it ends in "3". The owner is built from UserEditingDB fields and the
                    // stored time is the current clock.
                    saveDataInDatabase(new LockSecret(getString(R.string.text_view_password) + (UserEditingDB.passwordQuantity + 1),
                            event.getMessage(),
                            new User(UserEditingDB.name, DeviceDb.targetDevice, UserEditingDB.timestamp),
                            DeviceDb.targetDevice, "密碼開鎖", System.currentTimeMillis(), passwordInput));
                }
                break;
            case "com.example.bluetooth.le.ACTION_CONNECTION":
                // Called for every connection event, pending or not, which also cancels any
                // running timeout.
                closeProgressDialog();
                if (event.getMessage().equals("connected")) {
                    isConnected = true;
                    // Send the pending password once the lock is connected
                    if (callAPI.equals("新增密碼")) {
                        // Cleared before sending, so a second "connected" event does not send the
                        // password again.
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_connect), Toast.LENGTH_SHORT).show();
                        // Restarts the spinner and the ten-second timer, because
                        // closeProgressDialog just above dismissed and cancelled them.
                        showProgressDialog();
                        // The no-argument Handler binds to this thread's looper, which is the main
                        // one here, and the send waits CALL_API_DELAY_TIME after the connection is
                        // made.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Constants.mBleDeviceService.addMngPassword(passwordInput);
                            }
                        }, Constants.CALL_API_DELAY_TIME);
                    }
                } else if (event.getMessage().equals("unconnected")) {
                    isConnected = false;
                    // The button and toast are only touched when a send was pending. Otherwise a
                    // disconnect just updates the flag.
                    if (callAPI.equals("新增密碼")) {
                        bt_Submit_AddPassword.setEnabled(true);
                        callAPI = "";
                        Toast.makeText(getActivity(), getString(R.string.toast_bluetooth_disconnect), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Swaps the entry layout for the given result panel, hides the back arrow, and labels the
     * button done or try again. It then sets isFinish so the next submit click leaves the screen.
     */
    private void showIsSuccessPage(Boolean isSuccess, LinearLayout ll_SuccessOrFailed, LinearLayout ll_Password,
                                   ImageView iv_Back, Button bt_Submit) {
        ll_SuccessOrFailed.setVisibility(View.VISIBLE);
        ll_Password.setVisibility(View.GONE);
        iv_Back.setVisibility(View.GONE);
        bt_Submit.setVisibility(View.VISIBLE);
        bt_Submit.setEnabled(true);
        bt_Submit.setText(isSuccess ? getString(R.string.button_done) : getString(R.string.button_try_again));
        isFinish = true;
    }

    /**
     * Builds a new confirmation dialog on each call. It fills its own six boxes from its own
     * hidden EditText, exactly as the main screen does.
     */
    private void showCheckPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_password, null);
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        // The window is available right after create, so the background can be made transparent
        // before the dialog is shown.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Back presses and outside taps cannot close the dialog. Only the cancel text or a
        // successful confirm dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView tv_Delete = dialogLayout.findViewById(R.id.tv_Delete_DialogPassword);
        TextView tv_Title = dialogLayout.findViewById(R.id.tv_Title_DialogPassword);
        TextView tv_Message = dialogLayout.findViewById(R.id.tv_Message_DialogPassword);
        TextView tv_Next = dialogLayout.findViewById(R.id.tv_Next_DialogPassword);
        // Confirm starts disabled and is turned on only when the dialog's text reaches six
        // characters.
        tv_Next.setEnabled(false);
        TextView tv_Number1 = dialogLayout.findViewById(R.id.tv_Number1_DialogPassword);
        TextView tv_Number2 = dialogLayout.findViewById(R.id.tv_Number2_DialogPassword);
        TextView tv_Number3 = dialogLayout.findViewById(R.id.tv_Number3_DialogPassword);
        TextView tv_Number4 = dialogLayout.findViewById(R.id.tv_Number4_DialogPassword);
        TextView tv_Number5 = dialogLayout.findViewById(R.id.tv_Number5_DialogPassword);
        TextView tv_Number6 = dialogLayout.findViewById(R.id.tv_Number6_DialogPassword);
        EditText et_Numbers = dialogLayout.findViewById(R.id.et_Numbers_DialogPassword);
        LinearLayout ll_Numbers = dialogLayout.findViewById(R.id.ll_Numbers_DialogPassword);

        tv_Title.setText(getString(R.string.dialog_text_view_enter_password_again_title));
        tv_Message.setText(getString(R.string.dialog_text_view_enter_password_again_message));
        tv_Next.setText(getString(R.string.button_sure));
        tv_Delete.setText(getString(R.string.dialog_button_cancel));
        tv_Delete.setEnabled(true);
        tv_Delete.setTextColor(getActivity().getColor(R.color.dark_blue));

        ll_Numbers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_Numbers.setFocusable(true);
                et_Numbers.setFocusableInTouchMode(true);
                et_Numbers.requestFocus();
                InputMethodManager inputMethodManager =
                        (InputMethodManager) et_Numbers.getContext().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(et_Numbers, 0);
            }
        });
        et_Numbers.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                TextView[] tvArray =
                        new TextView[]{tv_Number1, tv_Number2, tv_Number3, tv_Number4, tv_Number5, tv_Number6};
                for (int j = 0; j < 6; j++) {
                    if (j < charSequence.toString().length()) {
                        tvArray[j].setText(String.valueOf(charSequence.toString().charAt(j)));
                        tvArray[j].setCompoundDrawablesWithIntrinsicBounds
                                (null, null, null, null);
                    } else {
                        tvArray[j].setText("");
                        tvArray[j].setCompoundDrawablesWithIntrinsicBounds
                                (null, null, null,
                                        ContextCompat.getDrawable(getActivity(), R.drawable.edit_text_line));
                    }
                }
                // Lengths 0 to 5 disable confirm and grey it, and 6 enables it in blue. A longer
                // length matches no case, so confirm keeps the state it had at six.
                switch (charSequence.toString().length()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        tv_Next.setEnabled(false);
                        tv_Next.setTextColor(getActivity().getColor(R.color.light_gray));
                        break;
                    case 6:
                        tv_Next.setEnabled(true);
                        tv_Next.setTextColor(getActivity().getColor(R.color.dark_blue));
                        break;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        tv_Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        tv_Next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String firstDigit = tv_Number1.getText().toString();
                String secondDigit = tv_Number2.getText().toString();
                String thirdDigit = tv_Number3.getText().toString();
                String fourthDigit = tv_Number4.getText().toString();
                String fifthDigit = tv_Number5.getText().toString();
                String sixthDigit = tv_Number6.getText().toString();

                if (!firstDigit.equals("") && !secondDigit.equals("") && !thirdDigit.equals("") &&
                        !fourthDigit.equals("") && !fifthDigit.equals("") && !sixthDigit.equals("")) {
                    // Built from the six boxes, so when the text is longer than six, only its
                    // first six characters are used.
                    passwordInput = firstDigit + secondDigit + thirdDigit + fourthDigit + fifthDigit + sixthDigit;
                    // On a mismatch, only a toast is shown and the dialog stays open for another
                    // try.
                    if (passwordInput.equals(tempPassword)) {
                        showProgressDialog();
                        // Submit stays disabled while the request is outstanding. It is re-enabled
                        // by the result panel, an "unconnected" event or the timeout.
                        bt_Submit_AddPassword.setEnabled(false);
                        dialog.dismiss();
                        // When connected, the send happens now. Otherwise callAPI marks the send
                        // as pending and a connect to DeviceDb.macAddress starts. The "connected"
                        // branch of onEventMainThread then performs the send.
                        if (isConnected) {
                            Constants.mBleDeviceService.addMngPassword(passwordInput);
                        } else {
                            callAPI = "新增密碼";
                            Constants.mBleDeviceService.connect(DeviceDb.macAddress, null);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.toast_password_inconsistent), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.toast_needs_tobe_6_digits), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds a new spinner layout on every call. The dialog is created only the first time, so
     * later calls keep showing the first layout and the newly built one goes unused.
     */
    private void showProgressDialog() {
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setMinimumHeight(300);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        ProgressBar progressBar = new ProgressBar(getActivity(), null,
                android.R.attr.progressBarStyleLarge);

        // Multiplies the spinner's drawable by light gray to tint it.
        progressBar.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY);
        linearLayout.addView(progressBar);

        if (progressDialog == null) {
            progressDialog = new AlertDialog.Builder(getActivity()).setCancelable(false)
                    .setView(linearLayout).create();
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();


        // The timer is created once. Calling start again on it restarts the full ten seconds.
        if (cdt == null) {
            // Ten second timeout with one second ticks, so the log shows the remaining seconds
            // from 9 down to 0. On finish the spinner closes and submit is enabled again, with
            // no pending connect left. No result panel is shown.
            cdt = new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long l) {
                    Log.w("秒數", String.valueOf(l / 1000));
                }

                @Override
                public void onFinish() {
                    closeProgressDialog();
                    // Clears the pending flag as well, so a "connected" event arriving after the
                    // timeout will not send the password.
                    cdt.cancel();
                    bt_Submit_AddPassword.setEnabled(true);
                    callAPI = "";
                }
            };
        }
        cdt.start();
    }

    /**
     * Both objects are created lazily, and a connection event can call this before either exists,
     * so each one is checked for null first.
     */
    private void closeProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
        if (cdt != null)
            cdt.cancel();
    }
}

/*
 * Drives the app's lock tab under Robolectric. Each test seeds the database with one home, and
 * often with a saved lock. It then goes from WelcomeActivity to MainActivity and on into
 * AddDeviceActivity or LockControlActivity. Finally it checks the screens together with the fields
 * of a LockStandIn that plays the lock. setUp prepares a fresh app, the LockStandIn, the hosted
 * BLE service and the selected home before any screen opens. Every screen reached through launch
 * or follow is tracked so tearDown can destroy them newest first. savedLock writes the Device,
 * User and LockSecret rows a finished binding leaves, so tests can start from a bound lock.
 */
package com.seltedor.i_lock;

import static com.seltedor.i_lock.Ui.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.Global;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.object.Device;
import com.seltedor.i_lock.data.object.Home;
import com.seltedor.i_lock.data.object.LockSecret;
import com.seltedor.i_lock.data.object.OneTimePassword;
import com.seltedor.i_lock.data.object.PeriodicPassword;
import com.seltedor.i_lock.data.object.User;
import com.seltedor.i_lock.service.BleDeviceService;
import com.seltedor.i_lock.stubs.LockStandIn;
import com.seltedor.i_lock.ui.AddDevice.AddDeviceActivity;
import com.seltedor.i_lock.ui.LockControl.LockControlActivity;
import com.seltedor.i_lock.ui.MainActivity;
import com.seltedor.i_lock.ui.WelcomeActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The lock's jobs (issue 3) from the lock tab, through BleDeviceService, Command and ResultAnalysis,
 * against the lock's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {
    /**
     * The only home each test seeds; its timestamp 1000 is both the selected-home key and the home
     * that savedLock's devices point at.
     */
    private static final Home HOME = new Home("Home A", "Taipei", 1000L);
    /**
     * Controllers opened by launch and follow, in opening order; a test that ends a screen itself
     * must remove it here so tearDown does not destroy it a second time.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Set by launch; lockList and the tests read the lock list from it.
     */
    private ActivityController<MainActivity> main;
    /**
     * Created fresh per test; tests set its fields (bound, adminPassword, silentAfter,
     * refuseAfter) before the app talks to it.
     */
    private LockStandIn lock;

    @Before
    public void setUp() {
        // Comes first so the database and saved settings each test writes into start empty.
        Ui.freshApp();
        lock = new LockStandIn();
        Ui.hostBleService();
        // The home row and its selection go in before any screen launches, since launch waits for
        // the lock tab to show this home's name.
        db().insert("Home", null, DBGetAndSet.setHome(HOME));
        SavedData.setSelectedHome(HOME.getTimestamp());
    }

    @After
    public void tearDown() {
        // Walks backwards so each screen is destroyed before the one that started it.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        lock.close();
        // Undoes the computation scheduler handler that the out-of-reach test installs, so later
        // tests run on the normal schedulers.
        RxJavaPlugins.reset();
    }

    /**
     * A new helper per call; rows written through it are the ones the app's screens read.
     */
    private static SQLiteDatabase db() {
        return new LockSQLiteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * WelcomeActivity leads on to MainActivity and is destroyed at once without being tracked; the
     * wait on the home name means the lock tab has loaded before any test reads its list.
     */
    private MainActivity launch() {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        main = Ui.follow(welcome.get(), MainActivity.class);
        welcome.pause().stop().destroy();
        screens.add(main);
        Ui.waitUntil(() -> text(main.get(), R.id.tv_Family_Device).equals(HOME.getName()));
        return main.get();
    }

    /**
     * Records the new screen in screens so tearDown winds it down.
     */
    private <T extends Activity> T follow(Activity from, Class<T> next) {
        ActivityController<T> screen = Ui.follow(from, next);
        screens.add(screen);
        return screen.get();
    }

    /** The names the lock list shows, once it shows count locks. */
    private List<String> lockList(int count) {
        RecyclerView locks = main.get().findViewById(R.id.rv_DeviceList_Device);
        // The count must match exactly: a list still laying out fewer rows, or one still hidden,
        // keeps waiting.
        Ui.waitUntil(() -> locks.getVisibility() == View.VISIBLE && locks.getChildCount() == count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(((TextView) locks.getChildAt(i).findViewById(R.id.tv_DeviceName_ListviewDevice)).getText().toString());
        }
        return names;
    }

    /** A lock bound earlier with admin password 123456, saved as Step2 saves one: the lock, its admin user and that password. */
    private Device savedLock(String name, String mac, long timestamp) {
        // The lock's flags are set to match the rows below, so the app and the lock agree that
        // this lock is bound with admin password 123456.
        lock.bound = true;
        lock.adminPassword = "123456";
        Device device = new Device(name, mac, HOME, timestamp);
        // The admin user takes timestamp 0, and its password is saved under secret id "0". The
        // binding test also expects id "0" for the admin password.
        User admin = new User(SavedData.getAdminName(), device, 0);
        db().insert("Device", null, DBGetAndSet.setDevice(device));
        db().insert("User", null, DBGetAndSet.setUser(admin));
        db().insert("LockSecret", null, DBGetAndSet.setLockSecret_Password(
                new LockSecret("Administrator password", "0", admin, device, Global.SECRET_TYPE_PASSWORD, timestamp, "123456")));
        return device;
    }

    /** The first of the count locks in the list, opened from it. */
    private LockControlActivity openFromList(int count) {
        // count must equal the number of locks saved for the home; with two saved, openFromList(2)
        // still opens only the row at position 0.
        MainActivity start = launch();
        lockList(count);
        Ui.click(((RecyclerView) start.findViewById(R.id.rv_DeviceList_Device)).getChildAt(0));
        return follow(start, LockControlActivity.class);
    }

    private static void awaitHandshake(LockControlActivity screen) {
        // The handshake counts as done once the connected picture shows; runUntil returns false
        // after the 15000 limit, and the assertion then fails with the label "handshake".
        assertTrue("handshake", runUntil(() -> screen.findViewById(R.id.iv_Connected_LockControl).getVisibility() == View.VISIBLE, 15000));
    }

    /** "Add lock" on the lock tab; step 1 lists the stand-in and the user picks it. */
    private AddDeviceActivity addLock() {
        MainActivity start = launch();
        Ui.click(start.findViewById(R.id.ll_AddNewDevice_Device));
        AddDeviceActivity add = follow(start, AddDeviceActivity.class);
        RecyclerView found = add.findViewById(R.id.rv_DeviceList_Step1SearchDevice);
        // Exactly one scan result is expected, shown as "iLock " followed by the LockStandIn's
        // address, before it is tapped to start binding.
        assertTrue("listed", runUntil(() -> found.getChildCount() == 1, 5000));
        assertEquals("iLock " + LockStandIn.ADDRESS,
                ((TextView) found.getChildAt(0).findViewById(R.id.tv_DeviceName_ListviewDeviceScan)).getText().toString());
        Ui.click(found.getChildAt(0));
        return add;
    }

    private static List<Device> devices() {
        // Reads every Device row; the tests use its size to wait for the binding flow's save.
        return DBGetAndSet.getDeviceList(db(), "SELECT * FROM Device");
    }

    @Test
    public void addLockBindsItAsksForAnAdminPasswordAndNamesIt() {
        // A new lock with no admin password leads to the password dialog. The last three status
        // rows must be start, original-password check and key-ok, in that order.
        AddDeviceActivity add = addLock();
        assertTrue("password dialog", runUntil(() -> ShadowDialog.getLatestDialog() != null, 15000));
        RecyclerView steps = add.findViewById(R.id.rv_DeviceStatus_Step2BindDevice);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < steps.getChildCount(); i++) {
            rows.add(((TextView) steps.getChildAt(i).findViewById(R.id.tv_DeviceStatus_ListviewBindDeviceProcess)).getText().toString());
        }
        assertEquals(List.of(add.getString(R.string.text_view_message_binding_start_binding),
                add.getString(R.string.text_view_message_binding_verify_original_pwd),
                add.getString(R.string.text_view_message_binding_uuid_key_ok)), rows.subList(rows.size() - 3, rows.size()));
        EditText digits = (EditText) Ui.dialogView(R.id.et_Numbers_DialogPassword);
        View next = Ui.dialogView(R.id.tv_Next_DialogPassword);
        // With five digits Next is disabled; the test still clicks it and expects the six-digit
        // toast before entering a valid code.
        digits.setText("12345");
        assertFalse(next.isEnabled());
        Ui.click(next);
        assertEquals(add.getString(R.string.toast_needs_tobe_6_digits), ShadowToast.getTextOfLatestToast());
        digits.setText("123456");
        Ui.click(next);

        assertTrue("step 3", runUntil(() -> add.findViewById(R.id.et_Name_Step3RenameDevice) != null, 15000));
        assertTrue(lock.bound);
        assertEquals("123456", lock.adminPassword);
        Ui.waitUntil(() -> devices().size() == 1);
        Device device = devices().get(0);
        assertEquals(LockStandIn.ADDRESS, device.getMacAddress());
        assertEquals(HOME.getTimestamp(), device.getTargetHome().getTimestamp());
        // A Device's timestamp is the key its User and LockSecret rows store; a lock saved at
        // timestamp 2000 gives WHERE targetDeviceTimestamp = '2000'.
        String ofLock = " WHERE targetDeviceTimestamp = '" + device.getTimestamp() + "'";
        assertEquals(SavedData.getAdminName(), DBGetAndSet.getUserList(db(), "SELECT * FROM User" + ofLock).get(0).getName());
        LockSecret admin = DBGetAndSet.getLockSecretList(db(), "SELECT * FROM LockSecret" + ofLock).get(0);
        assertEquals("0", admin.getSecretId());
        assertEquals("123456", admin.getPassword());

        // Done with an empty name field must show the empty-name toast, and the screen stays open.
        Ui.click(add.findViewById(R.id.bt_Done_Step3RenameDevice));
        assertEquals(add.getString(R.string.toast_home_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_Name_Step3RenameDevice)).setText("Front door");
        Ui.click(add.findViewById(R.id.bt_Done_Step3RenameDevice));
        Ui.waitUntil(add::isFinishing);
        assertEquals("Front door", DBGetAndSet.getUserList(db(), "SELECT * FROM User" + ofLock).get(0).getTargetDevice().getName());
        // Pausing and resuming main acts as a return to the lock tab, after which the list is
        // expected to hold the new name.
        main.pause().resume();
        // AddDeviceActivity is the last tracked screen; it is taken out of screens as it is
        // destroyed here, so tearDown skips it.
        screens.remove(screens.size() - 1).pause().stop().destroy(); // the finished screen ends
        assertEquals(List.of("Front door"), lockList(1));

        Ui.click(((RecyclerView) main.get().findViewById(R.id.rv_DeviceList_Device)).getChildAt(0));
        LockControlActivity screen = follow(main.get(), LockControlActivity.class);
        awaitHandshake(screen);
        assertEquals(screen.getString(R.string.text_view_status_lock), text(screen, R.id.tv_LockStatusTitle_LockControl));
        assertEquals(lock.battery + " %", text(screen, R.id.tv_Battery_LockControl));
    }

    @Test
    public void addLockWithBluetoothOffSearchesOnceTheUserTurnsItOnAndConfirms() {
        // Bluetooth starts off, so opening AddDeviceActivity must first start the system's enable
        // request for a result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity start = launch();
        Ui.click(start.findViewById(R.id.ll_AddNewDevice_Device));
        AddDeviceActivity add = follow(start, AddDeviceActivity.class);
        Intent ask = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // The request is cancelled, then Bluetooth is turned on from outside the app; only the
        // positive button of the dialog that follows should start the search.
        shadowOf(add).receiveResult(ask, Activity.RESULT_CANCELED, null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // from the system's quick settings
        Ui.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        RecyclerView found = add.findViewById(R.id.rv_DeviceList_Step1SearchDevice);
        assertTrue("listed", runUntil(() -> found.getChildCount() == 1, 5000));
    }

    @Test
    public void openLockShowsItsStateThenATapUnlocksIt() {
        savedLock("Front door", LockStandIn.ADDRESS, 2000L);
        // The keypad opening happens before the screen opens, so lock.log holds one entry. The
        // record line must show its HH:mm:ss time, the admin name and the password-unlock text.
        lock.openWithKeypad("123456");
        LockControlActivity screen = openFromList(1);
        awaitHandshake(screen);
        assertEquals("Front door", text(screen, R.id.tv_LockNameTitle_LockControl));
        assertEquals(lock.battery + " %", text(screen, R.id.tv_Battery_LockControl));
        // Only the admin user is saved, so the user count reads 1.
        assertEquals("1 " + screen.getString(R.string.text_view_piece), text(screen, R.id.tv_UserQuantity_LockControl));
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(lock.log.get(0).time) + " " + SavedData.getAdminName() + " "
                + screen.getString(R.string.database_password_unlock), text(screen, R.id.tv_Record_LockControl));

        ImageView picture = screen.findViewById(R.id.iv_Connected_LockControl);
        Ui.click(screen.findViewById(R.id.rv_Status_LockControl));
        // The tap on the status area must unlock. The picture goes to opened, then back to locked,
        // and the second log entry must be a BLUETOOTH opening.
        assertTrue("opened", runUntil(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() == R.drawable.lockcontrol_opened, 5000));
        assertEquals(screen.getString(R.string.text_view_status_unlock), text(screen, R.id.tv_LockStatusTitle_LockControl));
        assertEquals(2, lock.log.size());
        assertEquals(LockStandIn.BLUETOOTH, lock.log.get(1).type);
        assertTrue("closed", runUntil(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() == R.drawable.lockcontrol_locked, 5000));
        assertEquals(screen.getString(R.string.text_view_status_lock), text(screen, R.id.tv_LockStatusTitle_LockControl));
    }

    @Test
    public void lockScreenLeftBeforeTheHandshakeEndsFinishesItOnReturn() {
        savedLock("Front door", LockStandIn.ADDRESS, 2000L);
        LockControlActivity screen = openFromList(1);
        // The lock screen is the last controller that openFromList added, kept so it can be paused
        // and brought back by hand.
        ActivityController<?> lockScreen = screens.get(screens.size() - 1);
        // The link is up here, though the handshake may not have finished yet when the screen is
        // left.
        assertTrue("linked", runUntil(BleDeviceService::getConnectionStatus, 5000));
        lockScreen.pause().stop(); // the home button
        // A condition that is never true lets time run for the whole 3000 limit; the false result
        // is ignored.
        runUntil(() -> false, 3000);
        lockScreen.restart().resume();
        awaitHandshake(screen);
    }

    @Test
    public void lockOutOfReachCanBeSearchedForAgainThenDeleted() {
        // Installing this clock as the computation scheduler lets advanceTimeBy stand in for the
        // 15-second search wait.
        TestScheduler clock = new TestScheduler(); // the screen's 15-second wait, without waiting
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        Device gone = savedLock("Front door", LockStandIn.ADDRESS, 2000L);
        // A second lock with its own address and timestamp 4000, so the list has two rows and the
        // deletion must leave this one untouched.
        savedLock("Garage", "AA:BB:CC:DD:EE:02", 4000L);
        // The one-time and periodic passwords belong to the lock at 2000, so its deletion must
        // clear them too.
        db().insert("OneTimePassword", null, DBGetAndSet.setLockSecret_OneTimePassword(
                new OneTimePassword("Guest", "5", gone, 3000L, "111111", 0L, 0L, 1)));
        db().insert("PeriodicPassword", null, DBGetAndSet.setLockSecret_PeriodicPassword(
                new PeriodicPassword("Cleaner", "6", gone, 3001L, "222222", 0L, 0L, new boolean[7])));
        lock.goOutOfReach();
        LockControlActivity screen = openFromList(2);
        assertEquals(screen.getString(R.string.text_view_status_connecting), text(screen, R.id.tv_LockStatusTitle_LockControl));

        // After 15 seconds the unable-to-connect dialog shows and the status reads not found;
        // Ui.settle lets the screen catch up with the advanced clock.
        clock.advanceTimeBy(15, TimeUnit.SECONDS);
        Ui.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.text_view_status_not_found), text(screen, R.id.tv_LockStatusTitle_LockControl));
        // Search again hides the dialog and restarts connecting; another 15 seconds shows the same
        // dialog object again.
        Ui.click(dialog.findViewById(R.id.tv_SearchAgain_UnableToConnect));
        assertFalse(dialog.isShowing());
        assertEquals(screen.getString(R.string.text_view_status_connecting), text(screen, R.id.tv_LockStatusTitle_LockControl));
        clock.advanceTimeBy(15, TimeUnit.SECONDS);
        Ui.settle();
        assertTrue(dialog.isShowing());

        Ui.click(dialog.findViewById(R.id.tv_DeleteLock_UnableToConnect));
        Ui.waitUntil(screen::isFinishing);
        assertEquals(screen.getString(R.string.toast_delete_success), ShadowToast.getTextOfLatestToast());
        // Only rows keyed to timestamp 2000 must be gone, while the Garage lock's user at 4000
        // stays, and the list then shows Garage alone.
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "Device", "timestamp = 2000"));
        for (String table : new String[]{"User", "LockSecret", "OneTimePassword", "PeriodicPassword"}) {
            assertEquals(table, 0, DatabaseUtils.queryNumEntries(db(), table, "targetDeviceTimestamp = 2000"));
        }
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "User", "targetDeviceTimestamp = 4000"));
        main.pause().resume();
        assertEquals(List.of("Garage"), lockList(1));
    }

    /** Taps the status area of a lock that answers the given number of commands after the handshake, then none. */
    private void unlockSilentAfter(int answered) {
        // silentAfter is set only after the handshake, so the count covers the unlock exchange.
        // With 1 the lock answers the challenge and then takes the open command in silence; with 0
        // it answers nothing. Either way the lock never opens, so its log stays empty.
        savedLock("Front door", LockStandIn.ADDRESS, 2000L);
        LockControlActivity screen = openFromList(1);
        awaitHandshake(screen);
        lock.silentAfter = answered;
        Ui.click(screen.findViewById(R.id.rv_Status_LockControl));
        assertTrue("time-out dialog", runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        assertEquals(screen.getString(R.string.dialog_text_view_time_out_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(lock.log.isEmpty());
    }

    @Test
    public void lockThatTakesACommandButDoesNotAnswerShowsTheTimeOutDialog() {
        unlockSilentAfter(1); // it answers the challenge, then takes the open command without answering
    }

    @Test
    public void lockThatTakesTheChallengeRequestButDoesNotAnswerShowsTheTimeOutDialog() {
        unlockSilentAfter(0); // the reply comes tagged with the request (ACTION_ASK_CODE)
    }

    @Test
    public void bindingALockThatHasAnAdminPasswordVerifiesItInsteadOfAsking() {
        // With an admin password already on the lock, binding must show step 2's third picture and
        // reach the rename step with no dialog at all, leaving 654321 unchanged.
        lock.adminPassword = "654321";
        AddDeviceActivity add = addLock();
        assertTrue("has a password", runUntil(() -> {
            View picture = add.findViewById(R.id.cv_PictureStep3_Step2BindDevice);
            return picture != null && picture.getVisibility() == View.VISIBLE;
        }, 15000));
        assertTrue("step 3", runUntil(() -> add.findViewById(R.id.et_Name_Step3RenameDevice) != null, 15000));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(lock.bound);
        assertEquals("654321", lock.adminPassword);
        Ui.waitUntil(() -> devices().size() == 1);
    }

    @Test
    public void lockThatRefusesTheStatusRequestIsReportedUnreachable() {
        savedLock("Front door", LockStandIn.ADDRESS, 2000L);
        // The two answered commands cover the handshake's challenge and time sync. The status
        // request that follows is refused, which must lead to the unable-to-connect dialog with
        // its delete option, a setting-failed toast and the not-found status.
        lock.refuseAfter = 2; // it answers the challenge and the time sync, then refuses
        LockControlActivity screen = openFromList(1);
        assertTrue("refused", runUntil(() -> ShadowDialog.getLatestDialog() != null, 15000));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tv_DeleteLock_UnableToConnect).isShown());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.toast_setting_failed)));
        assertEquals(screen.getString(R.string.text_view_status_not_found), text(screen, R.id.tv_LockStatusTitle_LockControl));
    }
}

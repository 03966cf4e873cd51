/*
 * Exercises the lock's settings and record screens. setUp saves one bound lock, "Front door", with
 * its admin user and admin password, both in the database and in a LockStandIn. Each test then
 * opens the lock screen through Ui.openLock and works in LockSettingActivity or RecordActivity.
 * screens is a stack of controllers; it is passed to Ui.openLock and Ui.above, popped by back, and
 * emptied by tearDown. Secrets are seeded on both sides with matching ids through lock.hold and
 * secret. Tests then check the LockStandIn's secrets, volume and log against database rows and
 * against the text, colors and navigation the screens show.
 */
package com.seltedor.i_lock;

import static com.seltedor.i_lock.Ui.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.navigation.Navigation;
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
import com.seltedor.i_lock.ui.LockSetting.LockSettingActivity;
import com.seltedor.i_lock.ui.Record.RecordActivity;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 4's jobs, from the launcher's lock list and the lock screen, through the settings and
 * record screens, BleDeviceService and Command, against the lock's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LockSettingJobsTest {
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000; used to place seeded passwords and log
     * entries a day or two back.
     */
    private static final long DAY = 24 * 3600_000L;
    private final LockStandIn lock = new LockStandIn();
    /**
     * The device's home has timestamp 1000, the value setUp selects, so the lock list shows this
     * device.
     */
    private final Device device = new Device("Front door", LockStandIn.ADDRESS, new Home("Home A", "Taipei", 1000L), 2000L);
    private final User admin = new User("Admin", device, 3000L);
    /**
     * Top of the stack is the screen in front; back pops it and brings back the next.
     */
    private final Deque<ActivityController<?>> screens = new ArrayDeque<>();
    /**
     * Row timestamps counted up from 5000, above the device's 2000 and admin's 3000; each secret
     * and seeded password takes the next, e.g. the admin password gets 5000, the next row 5001.
     */
    private long timestamp = 5000L;

    @Before
    public void setUp() {
        Ui.freshApp();
        lock.bound = true;
        lock.adminPassword = "123456";
        db().insert("Home", null, DBGetAndSet.setHome(device.getTargetHome()));
        db().insert("Device", null, DBGetAndSet.setDevice(device));
        db().insert("User", null, DBGetAndSet.setUser(admin));
        // Secret id 0 with 123456 matches the adminPassword set on the lock just above.
        secret(admin, 0, Global.SECRET_TYPE_PASSWORD, "123456");
        SavedData.setSelectedHome(1000L);
        Ui.hostBleService();
    }

    @After
    public void tearDown() {
        while (!screens.isEmpty()) screens.pop().close();
        lock.close();
    }

    @Test
    public void renameShowsInSettingsOnTheLockScreenAndInTheList() {
        LockSettingActivity settings = openSettings();
        Ui.click(settings.findViewById(R.id.ll_Rename_LockSetting));
        // Enter with an empty field shows the empty-name toast; the name typed next has spaces
        // around it, and "Back door" without them is what the settings, the database and later
        // screens must show.
        Ui.click(Ui.dialogView(R.id.tv_Enter_DialogEnter));
        assertEquals(string(R.string.toast_home_name_empty), ShadowToast.getTextOfLatestToast());
        type(Ui.dialogView(R.id.et_Input_DialogEnter), " Back door ");
        Ui.click(Ui.dialogView(R.id.tv_Enter_DialogEnter));
        Ui.waitUntil(() -> text(settings, R.id.tv_LockName_LockSetting).equals("Back door"));
        assertEquals("Back door", DBGetAndSet.getDeviceList(db(), "SELECT * FROM Device").get(0).getName());

        Ui.click(settings.findViewById(R.id.iv_Back_LockSetting));
        // The back arrow finishes settings, so back closes it and brings back the lock screen,
        // which must already show the new name; the same is repeated from the lock screen to the
        // list.
        Activity lockScreen = back();
        assertEquals("Back door", text(lockScreen, R.id.tv_LockNameTitle_LockControl));
        Ui.click(lockScreen.findViewById(R.id.iv_Back_LockControl));
        RecyclerView locks = back().findViewById(R.id.rv_DeviceList_Device);
        Ui.waitUntil(() -> locks.getChildCount() == 1
                && text(locks.getChildAt(0), R.id.tv_DeviceName_ListviewDevice).equals("Back door"));
    }

    @Test
    public void volumeDialogSetsEachOfItsFourLevelsAtTheLock() {
        LockSettingActivity settings = openSettings();
        // Indexed by level, 0 mute to 3 high, matching the slider's maximum of 3.
        int[] names = {R.string.text_view_volume_mute, R.string.text_view_volume_low,
                R.string.text_view_volume_medium, R.string.text_view_volume_high};
        // The lock's starting volume picks the label the settings must show before any change.
        assertEquals(string(names[lock.volume]), text(settings, R.id.tv_LockVolume_LockSetting));
        Ui.click(settings.findViewById(R.id.ll_VolumeSetup_LockSetting));
        SeekBar bar = (SeekBar) Ui.dialogView(R.id.sb_VolumeSetup_DialogVolumeSetup);
        assertEquals(3, bar.getMax());
        // The lock starts at level 2 (the refused-volume test expects it to stay 2), so the order
        // 0, 1, 3, 2 makes every step a real change and ends back at medium.
        for (int level : new int[]{0, 1, 3, 2}) {
            slide(bar, level);
            assertTrue("level " + level, runUntil(() -> lock.volume == level
                    && text(settings, R.id.tv_LockVolume_LockSetting).equals(string(names[level])), 5000));
        }
    }

    @Test
    public void deviceInformationComesFromTheLockAndIsKeptForTheNextVisit() {
        LockSettingActivity settings = openSettings();
        Ui.click(settings.findViewById(R.id.ll_DeviceInformation_LockSetting));
        // Opening device information asks the lock; the model, the fixed hardware and software
        // versions, the address and the serial number it sends are shown.
        assertTrue(runUntil(() -> text(settings, R.id.tv_DeviceModel_DeviceInformation).equals("SIM-01"), 5000));
        assertEquals(LockStandIn.ADDRESS, text(settings, R.id.tv_MACAddress_DeviceInformation));
        assertEquals("1.2.3.4", text(settings, R.id.tv_HardwareVersion_DeviceInformation));
        assertEquals("2.5.1.7", text(settings, R.id.tv_SoftwareVersion_DeviceInformation));
        assertEquals(lock.serialNumber, text(settings, R.id.tv_SNCode_DeviceInformation));

        Ui.click(settings.findViewById(R.id.iv_Back_DeviceInformation));
        // Changing the lock's model after the first visit shows whether the second visit asks
        // again; it must still read SIM-01.
        lock.model = "SIM-02"; // the next visit shows what was kept, without asking the lock
        Ui.click(settings.findViewById(R.id.ll_DeviceInformation_LockSetting));
        assertEquals("SIM-01", text(settings, R.id.tv_DeviceModel_DeviceInformation));
    }

    @Test
    public void unbindEmptiesTheLockDeletesItsRowsAndLeavesTheList() throws Exception {
        // Secrets 40 to 42 are held by the lock and saved in the database under the same ids, so
        // the unbind has lock-side entries and rows to remove.
        lock.hold(40, LockStandIn.PASSWORD, "111111");
        lock.hold(41, LockStandIn.CARD, null);
        lock.hold(42, LockStandIn.FINGERPRINT, null);
        secret(admin, 40, Global.SECRET_TYPE_PASSWORD, "111111");
        secret(admin, 41, Global.SECRET_TYPE_CARD, null);
        secret(admin, 42, Global.SECRET_TYPE_FINGERPRINT, null);
        LockSettingActivity settings = openSettings();
        Ui.click(settings.findViewById(R.id.bt_Delete_LockSetting));
        Ui.click(Ui.dialogView(R.id.tv_Delete_DialogDelete));
        assertTrue(runUntil(settings::isFinishing, 10000));
        assertTrue(lock.secrets.isEmpty());
        for (String table : new String[]{"Device", "User", "LockSecret"}) {
            // Device, User and LockSecret must all be empty after the unbind; the Home row is not
            // checked.
            assertEquals(table, 0, db().rawQuery("SELECT * FROM " + table, null).getCount());
        }

        // LockControlFragment asked for the result; code 100 closes the lock screen.
        screens.pop().close();
        Activity lockScreen = screens.peek().get();
        shadowOf(lockScreen).receiveResult(settings.getIntent(), 100, null);
        assertTrue(lockScreen.isFinishing());
        // back closes the finished lock screen and restarts the list, which must end on its
        // no-lock panel.
        View noLock = back().findViewById(R.id.ll_NoData_Device);
        Ui.waitUntil(() -> noLock.getVisibility() == View.VISIBLE);
    }

    @Test
    public void oneTimePasswordsListAddOpenRevealRenameAndDelete() {
        long now = System.currentTimeMillis();
        // "Old" ran from two days ago to one day ago, so the list must color its name orange as
        // expired.
        db().insert("OneTimePassword", null, DBGetAndSet.setLockSecret_OneTimePassword(
                new OneTimePassword("Old", "77", device, timestamp++, "654321", now - 2 * DAY, now - DAY, 1)));
        LockSettingActivity settings = openSettings();
        Ui.click(settings.findViewById(R.id.ll_TemporaryPassword_LockSetting));
        Ui.click(settings.findViewById(R.id.ll_OneTimePassword_TemporaryPassword));
        assertTrue(runUntil(() -> rows(settings, R.id.rv_OneTimePasswordList_OneTimePasswordList).size() == 1, 5000));
        assertEquals(color(R.color.orange), nameColor(row(settings, R.id.rv_OneTimePasswordList_OneTimePasswordList, "Old")));

        Ui.click(settings.findViewById(R.id.ll_AddNewPassword_OneTimePasswordList));
        Ui.click(settings.findViewById(R.id.tv_RandomlyGeneration_AddOneTimePassword));
        String code = ((EditText) settings.findViewById(R.id.et_Numbers_AddOneTimePassword)).getText().toString();
        // With one row already listed, the proposed name is the password text followed by 2.
        assertEquals(string(R.string.text_view_password) + "2", text(settings, R.id.tv_PasswordName_AddOneTimePassword));
        Ui.click(settings.findViewById(R.id.ll_StartTime_AddOneTimePassword));
        Ui.click(Ui.dialogView(R.id.tv_Enter_DialogTime));
        // Wheels 2 and 30 show 02:30, while use-count position 2 shows 3. Saved, that is 3 uses
        // and (2 × 60 + 30) × 60,000 = 9,000,000 ms between start and end.
        choose(settings, R.id.ll_ContinuePeriod_AddOneTimePassword, 2, 30);
        choose(settings, R.id.ll_TimeOfUse_AddOneTimePassword, 2);
        assertEquals("02:30", text(settings, R.id.tv_ContinuePeriod_AddOneTimePassword));
        assertEquals("3", text(settings, R.id.tv_TimeOfUse_AddOneTimePassword));
        assertTrue(settings.findViewById(R.id.bt_Submit_AddOneTimePassword).isEnabled());
        Ui.click(settings.findViewById(R.id.bt_Submit_AddOneTimePassword));
        assertTrue(runUntil(() -> settings.findViewById(R.id.ll_Success_AddOneTimePassword).getVisibility() == View.VISIBLE, 5000));
        // The code the screen generated is looked up among the lock's one-time secrets, and the id
        // the lock gave it selects the saved row.
        LockStandIn.Secret held = held(LockStandIn.ONE_TIME, code);
        OneTimePassword saved = DBGetAndSet.getOneTimePasswordList(db(), "SELECT * FROM OneTimePassword WHERE secretId = '" + held.id + "'").get(0);
        assertEquals(3, saved.getTimes());
        assertEquals((2 * 60 + 30) * 60_000L, saved.getEndTime() - saved.getStartTime());

        // Pressed again after success, the same button leads back to the list, which now holds two
        // rows, the new one in black.
        Ui.click(settings.findViewById(R.id.bt_Submit_AddOneTimePassword));
        String name = string(R.string.text_view_password) + "2";
        assertTrue(runUntil(() -> rows(settings, R.id.rv_OneTimePasswordList_OneTimePasswordList).size() == 2, 5000));
        View added = row(settings, R.id.rv_OneTimePasswordList_OneTimePasswordList, name);
        assertEquals(color(R.color.black), nameColor(added));
        Ui.click(added);
        revealRenameDelete(settings, "EditOneTimePassword", code, held.id, "OneTimePassword");

        // An expired password goes from the list only; the lock is not asked.
        assertTrue(runUntil(() -> rows(settings, R.id.rv_OneTimePasswordList_OneTimePasswordList).size() == 1, 5000));
        Ui.click(row(settings, R.id.rv_OneTimePasswordList_OneTimePasswordList, "Old"));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tv_Expired_EditOneTimePassword).getVisibility());
        Ui.click(settings.findViewById(R.id.bt_Delete_EditOneTimePassword));
        Ui.click(Ui.dialogView(R.id.tv_Delete_DialogDelete));
        assertTrue(runUntil(() -> db().rawQuery("SELECT * FROM OneTimePassword", null).getCount() == 0, 5000));
    }

    @Test
    public void aOneTimePasswordLastsTheDurationShownWhenItsDialogIsOpenedAgainAndLeft() {
        // The continue-period dialog is opened again and confirmed without turning the wheels,
        // which must set 00:00; the saved start then equals the saved end.
        LockSettingActivity settings = addOneTimePassword();
        choose(settings, R.id.ll_ContinuePeriod_AddOneTimePassword, 2, 30);
        Ui.click(settings.findViewById(R.id.ll_ContinuePeriod_AddOneTimePassword));
        Ui.click(Ui.dialogView(R.id.tv_Enter_DialogTimeOfUse));
        assertEquals("00:00", text(settings, R.id.tv_ContinuePeriod_AddOneTimePassword));
        Ui.click(settings.findViewById(R.id.bt_Submit_AddOneTimePassword));
        assertTrue(runUntil(() -> settings.findViewById(R.id.ll_Success_AddOneTimePassword).getVisibility() == View.VISIBLE, 5000));
        OneTimePassword saved = DBGetAndSet.getOneTimePasswordList(db(), "SELECT * FROM OneTimePassword").get(0);
        assertEquals(saved.getStartTime(), saved.getEndTime());
    }

    @Test
    public void aOneTimePasswordTheLockTakesWithoutAnsweringFailsAfterTenSeconds() {
        LockSettingActivity settings = addOneTimePassword();
        // The lock takes every command from now on without answering.
        lock.silentAfter = 0;
        Ui.click(settings.findViewById(R.id.bt_Submit_AddOneTimePassword));
        // Idling the main looper for 10 seconds must be enough to reach the failed panel, with the
        // submit button turned into try again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_Failed_AddOneTimePassword).getVisibility());
        assertEquals(string(R.string.button_try_again), text(settings, R.id.bt_Submit_AddOneTimePassword));
    }

    @Test
    public void periodicPasswordsListAddWithStartEndAndRepeatOpenRevealRenameAndDelete() {
        long now = System.currentTimeMillis();
        db().insert("PeriodicPassword", null, DBGetAndSet.setLockSecret_PeriodicPassword(new PeriodicPassword(
                "Old", "78", device, timestamp++, "654321", now - 2 * DAY, now - DAY, new boolean[]{true, false, false, false, false, false, false})));
        LockSettingActivity settings = openSettings();
        Ui.click(settings.findViewById(R.id.ll_TemporaryPassword_LockSetting));
        Ui.click(settings.findViewById(R.id.ll_PeriodicPassword_TemporaryPassword));
        assertTrue(runUntil(() -> rows(settings, R.id.rv_PeriodicPasswordList_PeriodicPasswordList).size() == 1, 5000));
        assertEquals(color(R.color.orange), nameColor(row(settings, R.id.rv_PeriodicPasswordList_PeriodicPasswordList, "Old")));

        Ui.click(settings.findViewById(R.id.ll_AddNewPassword_PeriodicPasswordList));
        type(settings.findViewById(R.id.et_Numbers_AddPeriodicPassword), "246810");
        Ui.click(settings.findViewById(R.id.ll_Repeat_AddPeriodicPassword));
        Dialog repeat = ShadowDialog.getLatestDialog();
        // Monday and Friday are ticked, and the saved repeat array then has true at index 0 and
        // index 4.
        Ui.click(repeat.findViewById(R.id.cb_Monday_DialogRepeat));
        Ui.click(repeat.findViewById(R.id.cb_Friday_DialogRepeat));
        Ui.click(repeat.findViewById(R.id.tv_Enter_DialogRepeat));
        assertEquals(string(R.string.text_view_monday) + " " + string(R.string.text_view_friday),
                text(settings, R.id.tv_Repeat_AddPeriodicPassword));
        Ui.click(settings.findViewById(R.id.ll_StartTime_AddPeriodicPassword));
        Ui.click(Ui.dialogView(R.id.tv_Enter_DialogTime));
        Ui.click(settings.findViewById(R.id.ll_EndTime_AddPeriodicPassword));
        Dialog end = ShadowDialog.getLatestDialog();
        // Tapping the end time's input opens a date picker, then a time picker; tomorrow at 18:30
        // is chosen before the end dialog is confirmed.
        Ui.click(end.findViewById(R.id.et_Input_DialogTime));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        Ui.click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 30);
        Ui.click(time.getButton(DialogInterface.BUTTON_POSITIVE));
        Ui.click(end.findViewById(R.id.tv_Enter_DialogTime));
        assertTrue(settings.findViewById(R.id.bt_Submit_AddPeriodicPassword).isEnabled());
        Ui.click(settings.findViewById(R.id.bt_Submit_AddPeriodicPassword));
        assertTrue(runUntil(() -> settings.findViewById(R.id.ll_Success_AddPeriodicPassword).getVisibility() == View.VISIBLE, 5000));
        LockStandIn.Secret held = held(LockStandIn.PERIODIC, "246810");
        PeriodicPassword saved = DBGetAndSet.getPeriodicPasswordList(db(), "SELECT * FROM PeriodicPassword WHERE secretId = '" + held.id + "'").get(0);
        assertArrayEquals(new boolean[]{true, false, false, false, true, false, false}, saved.getRepeatArray());
        Calendar until = Calendar.getInstance();
        until.setTimeInMillis(saved.getEndTime());
        // The saved end must fall on tomorrow's day of the year at 18 × 60 + 30 = 1110 minutes
        // past midnight.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), until.get(Calendar.DAY_OF_YEAR));
        assertEquals(18 * 60 + 30, until.get(Calendar.HOUR_OF_DAY) * 60 + until.get(Calendar.MINUTE));

        Ui.click(settings.findViewById(R.id.bt_Submit_AddPeriodicPassword));
        String name = string(R.string.text_view_password) + "2";
        assertTrue(runUntil(() -> rows(settings, R.id.rv_PeriodicPasswordList_PeriodicPasswordList).size() == 2, 5000));
        View added = row(settings, R.id.rv_PeriodicPasswordList_PeriodicPasswordList, name);
        assertEquals(color(R.color.black), nameColor(added));
        Ui.click(added);
        // The edit screen's repeat line must match the text the list row showed for the same
        // password.
        assertEquals(text(added, R.id.tv_Repeat1_ListviewPeriodicPassword), text(settings, R.id.tv_Repeat_EditPeriodicPassword));
        revealRenameDelete(settings, "EditPeriodicPassword", "246810", held.id, "PeriodicPassword");
    }

    @Test
    @Config(qualifiers = "w320dp") // a narrow phone, with real text widths
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recordsAreGroupedByDayNewestFirstWithWhoOpenedAndHow() throws Exception {
        // Three more users, each given one secret below, so each opening method maps to a name.
        User alice = new User("Alice", device, 3001L), bob = new User("Bob", device, 3002L), carol = new User("Carol", device, 3003L);
        lock.hold(40, LockStandIn.PASSWORD, "111111");
        lock.hold(41, LockStandIn.CARD, null);
        lock.hold(42, LockStandIn.FINGERPRINT, null);
        secret(alice, 40, Global.SECRET_TYPE_PASSWORD, "111111");
        secret(bob, 41, Global.SECRET_TYPE_CARD, null);
        secret(carol, 42, Global.SECRET_TYPE_FINGERPRINT, null);
        // An older Bluetooth opening, with user id 0, a day back; the three calls that follow open
        // the lock now by keypad, card and fingerprint, each checked to succeed.
        lock.log.add(new LockStandIn.Opening(LockStandIn.BLUETOOTH, 0, System.currentTimeMillis() - DAY));
        assertTrue(lock.openWithKeypad("111111"));
        assertTrue(lock.holdCard());
        assertTrue(lock.touchFingerprint());

        Ui.click(Ui.openLock(screens).findViewById(R.id.ll_Record_LockControl));
        RecordActivity records = Ui.above(screens, RecordActivity.class);
        RecyclerView days = records.findViewById(R.id.rv_dayList_Record);
        // Two day groups are expected: today first with three records, then yesterday with the
        // administrator's Bluetooth opening.
        assertTrue(runUntil(() -> days.getChildCount() == 2, 5000));
        assertTrue(text(days.getChildAt(0), R.id.tv_Day_ListViewDay).endsWith(" / " + string(R.string.text_view_today)));
        assertTrue(text(days.getChildAt(1), R.id.tv_Day_ListViewDay).endsWith(" / " + string(R.string.text_view_yesterday)));
        assertEquals(Set.of("Alice " + string(R.string.database_password_unlock),
                "Bob " + string(R.string.database_ic_card_unlock),
                "Carol " + string(R.string.database_fingerprint_unlock)), records(days.getChildAt(0)));
        assertEquals(Set.of(string(R.string.text_view_administrator) + " " + string(R.string.database_bluetooth_unlock)),
                records(days.getChildAt(1)));
    }

    @Test
    public void ofTwoRowsWithTheIdTheLockHoldsTheOlderIsExpired() throws Exception {
        // Two rows share secret id 43, which the lock holds, and both run from now until a day
        // ahead. Only their timestamps differ: the older must show orange and the newer black.
        lock.hold(43, LockStandIn.ONE_TIME, "222222");
        long now = System.currentTimeMillis();
        for (String name : new String[]{"Older", "Newer"}) {
            db().insert("OneTimePassword", null, DBGetAndSet.setLockSecret_OneTimePassword(
                    new OneTimePassword(name, "43", device, timestamp++, "222222", now, now + DAY, 1)));
        }
        LockSettingActivity settings = openSettings();
        Ui.click(settings.findViewById(R.id.ll_TemporaryPassword_LockSetting));
        Ui.click(settings.findViewById(R.id.ll_OneTimePassword_TemporaryPassword));
        assertTrue(runUntil(() -> rows(settings, R.id.rv_OneTimePasswordList_OneTimePasswordList).size() == 2, 5000));
        assertEquals(color(R.color.orange), nameColor(row(settings, R.id.rv_OneTimePasswordList_OneTimePasswordList, "Older")));
        assertEquals(color(R.color.black), nameColor(row(settings, R.id.rv_OneTimePasswordList_OneTimePasswordList, "Newer")));
    }

    @Test
    public void aVolumeTheLockRefusesLeavesTheLevelAsItWas() {
        LockSettingActivity settings = openSettings();
        // The lock refuses every command from here, so the volume change must fail with a
        // setting-failed toast while the lock and the label stay at medium.
        lock.refuseAfter = 0;
        Ui.click(settings.findViewById(R.id.ll_VolumeSetup_LockSetting));
        slide((SeekBar) Ui.dialogView(R.id.sb_VolumeSetup_DialogVolumeSetup), 0);
        assertTrue(runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(string(R.string.toast_setting_failed)), 5000));
        assertEquals(2, lock.volume);
        assertEquals(string(R.string.text_view_volume_medium), text(settings, R.id.tv_LockVolume_LockSetting));
    }

    // ---- the way there ----

    private LockSettingActivity openSettings() {
        // Opens the lock screen, taps its settings icon and returns the settings screen that
        // Ui.above finds over it in screens.
        Ui.click(Ui.openLock(screens).findViewById(R.id.iv_Setting_LockControl));
        return Ui.above(screens, LockSettingActivity.class);
    }

    /** The page that adds a one-time password, filled with a code, the start now, 00:00 and one use. */
    private LockSettingActivity addOneTimePassword() {
        LockSettingActivity settings = openSettings();
        Ui.click(settings.findViewById(R.id.ll_TemporaryPassword_LockSetting));
        Ui.click(settings.findViewById(R.id.ll_OneTimePassword_TemporaryPassword));
        // Waiting for the no-data panel means the list is empty before the add page opens.
        Ui.waitUntil(() -> settings.findViewById(R.id.ll_NoData_OneTimePasswordList).getVisibility() == View.VISIBLE);
        Ui.click(settings.findViewById(R.id.ll_AddNewPassword_OneTimePasswordList));
        // Each dialog is confirmed as it opens, so the form holds a random code, the start now,
        // 00:00 and one use, and submit is enabled.
        Ui.click(settings.findViewById(R.id.tv_RandomlyGeneration_AddOneTimePassword));
        Ui.click(settings.findViewById(R.id.ll_StartTime_AddOneTimePassword));
        Ui.click(Ui.dialogView(R.id.tv_Enter_DialogTime));
        Ui.click(settings.findViewById(R.id.ll_ContinuePeriod_AddOneTimePassword));
        Ui.click(Ui.dialogView(R.id.tv_Enter_DialogTimeOfUse));
        Ui.click(settings.findViewById(R.id.ll_TimeOfUse_AddOneTimePassword));
        Ui.click(Ui.dialogView(R.id.tv_Enter_DialogTimeOfUse));
        assertTrue(settings.findViewById(R.id.bt_Submit_AddOneTimePassword).isEnabled());
        return settings;
    }

    /** Closes the top screen (it has finished) and brings back the one beneath. */
    private Activity back() {
        // Expects the top screen to have finished already; restart and resume, then settle, let
        // the screen beneath refresh before its views are read.
        screens.pop().close();
        ActivityController<?> beneath = screens.peek();
        beneath.restart().resume();
        Ui.settle();
        return beneath.get();
    }

    /** The edit screen: reveal the digits, rename, then delete at the lock and from the list. */
    private void revealRenameDelete(Activity settings, String screen, String code, int id, String table) {
        // View ids are looked up by name from the screen name, e.g. "EditOneTimePassword" gives
        // tv_Number1_EditOneTimePassword through tv_Number6_EditOneTimePassword, whose six digits
        // together must equal code.
        Ui.click(settings.findViewById(viewId("rv_PasswordCard_" + screen)));
        StringBuilder shown = new StringBuilder();
        for (int i = 1; i <= 6; i++) shown.append(text(settings, viewId("tv_Number" + i + "_" + screen)));
        assertEquals(code, shown.toString());

        Ui.click(settings.findViewById(viewId("ll_PasswordName_" + screen)));
        type(Ui.dialogView(R.id.et_Input_DialogEnter), "Guest");
        Ui.click(Ui.dialogView(R.id.tv_Enter_DialogEnter));
        Ui.waitUntil(() -> text(settings, viewId("tv_PasswordName_" + screen)).equals("Guest"));
        // Exactly one row of the given table must carry the new name.
        assertEquals(1, db().rawQuery("SELECT * FROM " + table + " WHERE name = 'Guest'", null).getCount());

        Ui.click(settings.findViewById(viewId("bt_Delete_" + screen)));
        Ui.click(Ui.dialogView(R.id.tv_Delete_DialogDelete));
        // The lock must drop secret id and the row with that secretId must go, both within 10000.
        assertTrue("deleted", runUntil(() -> !lock.secrets.containsKey(id)
                && db().rawQuery("SELECT * FROM " + table + " WHERE secretId = '" + id + "'", null).getCount() == 0, 10000));
        // After the delete, the settings navigation must return to the list that matches the
        // table.
        int list = table.equals("OneTimePassword") ? R.id.oneTimePasswordListFragment : R.id.periodicPasswordListFragment;
        assertTrue(runUntil(() -> Navigation.findNavController(settings, R.id.lock_setting_fragment)
                .getCurrentDestination().getId() == list, 5000));
    }

    // ---- helpers ----

    private static SQLiteDatabase db() {
        return new LockSQLiteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private void secret(User user, int id, String type, String password) {
        // The secret's name is the user's name plus the id, e.g. Alice40; the id is stored as
        // text, and each call takes the next timestamp.
        db().insert("LockSecret", null, DBGetAndSet.setLockSecret_Password(
                new LockSecret(user.getName() + id, String.valueOf(id), user, device, type, timestamp++, password)));
    }

    private LockStandIn.Secret held(int kind, String code) {
        // Matches on both kind and code, since the same digits could be held under another kind;
        // the id the lock gave is what the tests then use.
        for (LockStandIn.Secret s : lock.secrets.values()) if (s.kind == kind && code.equals(s.code)) return s;
        throw new AssertionError("the lock does not hold " + code);
    }

    /** The volume slider moved to a level and let go. */
    private static void slide(SeekBar bar, int level) {
        // The listener's start and stop calls surround setProgress the way a drag does; the test
        // expects the change to reach the lock after the let-go.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(level);
        listener.onStopTrackingTouch(bar);
    }

    /** Turns the wheels of the picker on top to the given positions and confirms. */
    private static void pick(int... positions) {
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = new ArrayList<>();
        // NumberPickers are gathered in tree order, so pick(2, 30) sets the first wheel found to 2
        // and the second to 30; the count must equal the number of positions.
        collect(picker.getWindow().getDecorView(), NumberPicker.class, wheels);
        assertEquals(positions.length, wheels.size());
        for (int i = 0; i < positions.length; i++) wheels.get(i).setValue(positions[i]);
        Ui.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Opens a row's dialog, turns its wheels to the given positions and confirms. */
    private static void choose(Activity activity, int row, int... positions) {
        Ui.click(activity.findViewById(row));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The row's dialog opens the wheel picker from its input field; once pick confirms the
        // wheels, the outer dialog is confirmed.
        Ui.click(dialog.findViewById(R.id.et_Input_DialogTimeOfUse));
        pick(positions);
        Ui.click(dialog.findViewById(R.id.tv_Enter_DialogTimeOfUse));
    }

    private static <V extends View> void collect(View view, Class<V> type, List<V> found) {
        // Depth first, a parent before its children, so found.get(0) is the first matching view in
        // layout order.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    private static List<View> rows(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        List<View> rows = new ArrayList<>();
        // A list not yet inflated gives no rows, not an error, so runUntil can poll on the size
        // before the list exists.
        for (int i = 0; list != null && i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static View row(Activity activity, int listId, String name) {
        for (View row : rows(activity, listId)) {
            List<TextView> texts = new ArrayList<>();
            collect(row, TextView.class, texts);
            // A row's name is taken to be its first TextView; a row with none would make get(0)
            // throw.
            if (texts.get(0).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static int nameColor(View row) {
        List<TextView> texts = new ArrayList<>();
        collect(row, TextView.class, texts);
        return texts.get(0).getCurrentTextColor();
    }

    /** A day's records, expanded, as "name type". */
    private static Set<String> records(View day) {
        Ui.click(day);
        // Tapping the day expands it; its inner list must then fill before the rows are read.
        RecyclerView list = day.findViewById(R.id.rv_RecordList_ListViewRecord);
        assertTrue(runUntil(() -> list.getChildCount() > 0, 5000));
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each time must be two-digit hours, minutes and seconds, and each name must be drawn
            // in full.
            assertTrue(text(list.getChildAt(i), R.id.tv_Time_ListviewRecord).matches("\\d\\d:\\d\\d:\\d\\d"));
            Ui.assertWhole(list.getChildAt(i).findViewById(R.id.tv_Name_ListviewRecord));
            // Kept as "name type" in a set, so the order of records within a day does not matter.
            shown.add(text(list.getChildAt(i), R.id.tv_Name_ListviewRecord) + " " + text(list.getChildAt(i), R.id.tv_Type_ListviewRecord));
        }
        return shown;
    }

    private static void type(View view, String text) {
        ((EditText) view).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int viewId(String name) {
        // Resolves an id by its resource name in the app's package; getIdentifier returns 0 for an
        // unknown name.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getColor(id);
    }
}

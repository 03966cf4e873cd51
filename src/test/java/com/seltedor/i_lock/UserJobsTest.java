/*
 * Drives the user-management screens end to end under Robolectric. Each test seeds the database
 * with a home, the door lock, users and their secrets, then reaches the users screen through
 * open() and taps views with click. It checks the result in three places: on screen, in the
 * database rows read back by secrets and user, and in the lock object's secrets found with onLock.
 * Waits go through until, which hands a condition to runUntil, and click waits 300 ms after each
 * tap so posted work can run before the next step. The lock and the screens stack are built fresh
 * for each test; close() shuts the screens newest first and then the lock.
 */
package com.seltedor.i_lock;

import static com.seltedor.i_lock.Ui.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.seltedor.i_lock.data.object.User;
import com.seltedor.i_lock.service.BleDeviceService;
import com.seltedor.i_lock.stubs.LockStandIn;
import com.seltedor.i_lock.ui.UserManagement.UserManagementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Issue 5's jobs, from the launcher's lock list and the lock screen through the user screens, BleDeviceService and Command to the lock's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {
    /**
     * Short names for the app's secret-type strings, passed as the type of each LockSecret that
     * insertSecret writes.
     */
    private static final String PASSWORD = Global.SECRET_TYPE_PASSWORD, FINGERPRINT = Global.SECRET_TYPE_FINGERPRINT, CARD = Global.SECRET_TYPE_CARD;
    private LockStandIn lock;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The door's address is LockStandIn.ADDRESS, so the screens talk to the lock object;
     * lockAndRows stores this device and selects its home.
     */
    private final Device door = new Device("Front door", LockStandIn.ADDRESS, new Home("Home", "Taipei", 1), 5);
    /**
     * A second device with another address that is never inserted as a Device row; secrets bound
     * to it must not be counted or listed on the door's screens.
     */
    private final Device garage = new Device("Garage", "11:22:33:44:55:66", new Home("Home", "Taipei", 1), 9);
    /**
     * The tests look users up and name their photos by the third argument: user(7) and 7.png both
     * refer to the second user here.
     */
    private final User admin = new User("Admin", door, 0), tom = new User("Tom", door, 7);
    /**
     * The user-management activity reached by open(); it is null until then, so every helper that
     * reads views needs open() first.
     */
    private Activity users;
    /**
     * Controllers for the screens opened on the way in, newest on top, which is the one peek()
     * returns in the scrolling test.
     */
    private final Deque<ActivityController<?>> screens = new ArrayDeque<>();
    /**
     * Next timestamp for insertSecret; it goes up by one per row (100, 101, ...), so no two seeded
     * secrets share one.
     */
    private long secretTimestamp = 100;

    @Before
    public void lockAndRows() {
        Ui.freshApp();
        lock = new LockStandIn();
        lock.bound = true;
        // Same code as the administrator password secret inserted below, so the lock and the app's
        // rows agree.
        lock.adminPassword = "123456";
        SQLiteDatabase db = new LockSQLiteHelper(app).getWritableDatabase();
        db.insert("Home", null, DBGetAndSet.setHome(door.getTargetHome()));
        db.insert("Device", null, DBGetAndSet.setDevice(door));
        db.close();
        // Selects the door's home so the lock list that open() walks through shows the door.
        SavedData.setSelectedHome(door.getTargetHome().getTimestamp());
        insertUser(admin);
        // Secret id "0" with code 123456 is the first row of every password list, which is why the
        // password tests expect one row before anything is added and open index 1 afterwards.
        insertSecret("Administrator password", "0", admin, door, PASSWORD, "123456");
    }

    @After
    public void close() {
        while (!screens.isEmpty()) screens.pop().close();
        // Closes the screens before the lock, newest screen first.
        lock.close();
    }

    @Test
    @Config(qualifiers = "w320dp") // a narrow phone, with real text widths
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listShowsTheUsersWithTheirCountsOnThisLock() {
        insertUser(tom);
        insertUser(new User("Ann", garage, 8));
        insertSecret("Password 1", "3", tom, door, PASSWORD, "111111");
        insertSecret("IC card 1", "4", tom, door, CARD, null);
        insertSecret("Fingerprint 1", "1", admin, garage, FINGERPRINT, null);
        open();
        RecyclerView list = users.findViewById(R.id.rv_UserList_UserList);
        assertTrue(until(() -> list.getChildCount() == 1));
        assertEquals("Admin", text(users, R.id.tv_AdministratorName_UserList));
        assertEquals("1 0 0", text(users, R.id.tv_AdministratorPasswordQuantity_UserList) + " "
                + text(users, R.id.tv_AdministratorFingerprintQuantity_UserList) + " " + text(users, R.id.tv_AdministratorICCardQuantity_UserList));
        View row = list.getChildAt(0);
        assertEquals("Tom 1 0 1", text(row, R.id.tv_UserName_ListviewUser) + " " + text(row, R.id.tv_UserPasswordQuantity_ListviewUser) + " "
                + text(row, R.id.tv_UserFingerprintQuantity_ListviewUser) + " " + text(row, R.id.tv_UserICCardQuantity_ListviewUser));
        // Checks that the header's card count is shown whole at this narrow width.
        Ui.assertWhole(users.findViewById(R.id.tv_AdministratorICCardQuantity_UserList));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listShowsEachUserOnceWithTheirOwnPhotoAfterResumesAndScrolling() throws Exception {
        for (int i = 1; i <= 15; i++) insertUser(new User("User " + i, door, i));
        // The photo file is named after the user's timestamp, 1 here; the 40x20 JPEG is shown cut
        // to a 20x20 square.
        Files.write(new File(app.getFilesDir(), "1.png").toPath(), jpegTurned(ExifInterface.ORIENTATION_NORMAL));
        open();
        RecyclerView list = list(R.id.rv_UserList_UserList);
        screens.peek().pause().resume().pause().resume();
        // The condition never holds, so this lets the work queued by the resumes run for a full
        // second before the rows are counted.
        until(() -> false, 1000);
        assertEquals("each user once", 15, list.getAdapter().getItemCount());
        // The list must overflow, or the scroll loop below would check nothing.
        assertTrue(list.canScrollVertically(1));
        while (list.canScrollVertically(1)) {
            list.scrollBy(0, 40);
            for (int i = 0; i < list.getChildCount(); i++) {
                String name = text(list.getChildAt(i), R.id.tv_UserName_ListviewUser);
                // The message is the row's name; a round 20 px photo is expected only for User 1.
                assertEquals(name, name.equals("User 1"), square(list.getChildAt(i).findViewById(R.id.iv_UserPhoto_ListviewUser), 20));
            }
        }
    }

    @Test
    public void aFirstPhotoTapAsksForThePermissionsInTheApp() {
        open();
        click(users, R.id.ll_AddNewUser_UserList);
        asksFor(R.id.iv_UserPhoto_AddUser, R.id.tv_TakePhoto_DialogPhoto, Manifest.permission.CAMERA);
        asksFor(R.id.iv_UserPhoto_AddUser, R.id.tv_ChooseFromLibrary_DialogPhoto, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(users, R.id.iv_Back_AddUser);
        click(users, R.id.ll_Admin_UserList);
        asksFor(R.id.iv_Photo_UserDetail, R.id.tv_TakePhoto_DialogPhoto, Manifest.permission.CAMERA);
        asksFor(R.id.iv_Photo_UserDetail, R.id.tv_ChooseFromLibrary_DialogPhoto, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addsAUserWithAPresetNameAndACameraPhotoTurnedUpright() throws Exception {
        open();
        click(users, R.id.ll_AddNewUser_UserList);
        View done = users.findViewById(R.id.bt_Done_AddUser);
        assertFalse("no name, no Done", done.isEnabled());
        // The preset fills in the name Wife, which the database row must carry and which enables
        // Done.
        click(users, R.id.tv_Wife_AddUser);

        // With these permissions granted, the photo dialog goes straight to the camera instead of
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for ACTION_IMAGE_CAPTURE so the package manager resolves the
        // capture intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(users, R.id.iv_UserPhoto_AddUser);
        click(Ui.dialogView(R.id.tv_TakePhoto_DialogPhoto));
        ShadowActivity.IntentForResult request = shadowOf(users).getNextStartedActivityForResult();
        // The app chooses where the camera writes. The Uri's last segment names the file in
        // filesDir, and that file name without .png is later read as the new user's timestamp.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(app.getFilesDir(), output.getLastPathSegment());
        // Acts as the camera: it writes a 40x20 JPEG tagged as turned 90 degrees to the file the
        // app asked for.
        Files.write(photo.toPath(), jpegTurned(ExifInterface.ORIENTATION_ROTATE_90));
        shadowOf(users).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        ImageView shown = users.findViewById(R.id.iv_UserPhoto_AddUser);
        // Shown cut round to a 20x20 square, the JPEG's short side.
        assertTrue("shown round", until(() -> square(shown, 20)));

        click(users, R.id.bt_Done_AddUser);
        assertTrue(until(() -> destination() == R.id.userListFragment));
        assertEquals("Wife", user(Long.parseLong(photo.getName().replace(".png", ""))).getName());
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        // A 40x20 picture turned by 90 degrees is 20 wide and 40 high, so the app applied the EXIF
        // orientation before saving.
        assertEquals("upright", "20x40", saved.getWidth() + "x" + saved.getHeight());
        RecyclerView list = users.findViewById(R.id.rv_UserList_UserList);
        assertTrue(until(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.tv_UserName_ListviewUser).equals("Wife")));
    }

    @Test
    public void addsAPasswordThenRevealsRenamesAndDeletesIt() {
        open();
        click(users, R.id.ll_Admin_UserList);
        click(users, R.id.ll_AdministratorPassword_UserDetail);
        assertTrue(until(() -> list(R.id.rv_UserPasswordList_UserPasswordList).getChildCount() == 1));
        click(list(R.id.rv_UserPasswordList_UserPasswordList).getChildAt(0));
        assertEquals("the administrator's own stays shut", R.id.userPasswordListFragment, destination());

        click(users, R.id.ll_AddNewPassword_UserPasswordList);
        click(users, R.id.tv_RandomlyGeneration_AddPassword);
        String code = ((EditText) users.findViewById(R.id.et_Numbers_AddPassword)).getText().toString();
        click(users, R.id.bt_Submit_AddPassword);
        EditText again = (EditText) Ui.dialogView(R.id.et_Numbers_DialogPassword);
        // Surely differs from the generated code: 111111 if that code is 000000, otherwise 000000.
        again.setText(code.equals("000000") ? "111111" : "000000");
        click(Ui.dialogView(R.id.tv_Next_DialogPassword));
        assertEquals(app.getString(R.string.toast_password_inconsistent), ShadowToast.getTextOfLatestToast());
        again.setText(code);
        click(Ui.dialogView(R.id.tv_Next_DialogPassword));
        assertTrue("added", until(() -> users.findViewById(R.id.ll_Success_AddPassword).isShown()));
        int id = onLock(LockStandIn.PASSWORD);
        // The lock holds the code that was generated in the app.
        assertEquals(code, lock.secrets.get(id).code);
        // After success the same submit button leads back to the list.
        click(users, R.id.bt_Submit_AddPassword);

        assertTrue(until(() -> list(R.id.rv_UserPasswordList_UserPasswordList).getChildCount() == 2));
        // Index 0 is the administrator's own row, so the new password is at 1.
        click(list(R.id.rv_UserPasswordList_UserPasswordList).getChildAt(1));
        click(users, R.id.rv_PasswordCard_EditPassword);
        StringBuilder shown = new StringBuilder();
        for (int digit : new int[]{R.id.tv_Number1_EditPassword, R.id.tv_Number2_EditPassword, R.id.tv_Number3_EditPassword,
                R.id.tv_Number4_EditPassword, R.id.tv_Number5_EditPassword, R.id.tv_Number6_EditPassword}) {
            shown.append(text(users, digit));
        }
        assertEquals(code, shown.toString());
        rename(R.id.ll_PasswordName_EditPassword, R.id.tv_PasswordName_EditPassword, "Back door");
        // The new name is also written to the database row.
        assertEquals(1, secrets("name = 'Back door'").size());

        // id is the lock's id from onLock, so this waits until the lock itself no longer holds the
        // secret.
        deleteFromLock(R.id.bt_Delete_EditPassword, id);
        assertEquals(R.id.userPasswordListFragment, destination());
        assertTrue(until(() -> list(R.id.rv_UserPasswordList_UserPasswordList).getChildCount() == 1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailRenamesChangesAndRemovesThePhotoThenRemovesTheUserFromTheLock() throws Exception {
        insertUser(tom);
        // Pairs of lock id and lock kind; types holds the matching app type at the same index.
        int[][] onTheLock = {{21, LockStandIn.PASSWORD}, {22, LockStandIn.FINGERPRINT}, {23, LockStandIn.CARD}};
        String[] types = {PASSWORD, FINGERPRINT, CARD};
        for (int i = 0; i < 3; i++) {
            lock.hold(onTheLock[i][0], onTheLock[i][1], null);
            insertSecret("Tom's " + i, String.valueOf(onTheLock[i][0]), tom, door, types[i], null);
        }
        File photo = new File(app.getFilesDir(), "7.png");
        Files.write(photo.toPath(), jpegTurned(ExifInterface.ORIENTATION_NORMAL));
        open();

        click(users, R.id.ll_Admin_UserList);
        rename(R.id.iv_EditName_UserDetail, R.id.tv_Name_UserDetail, "Boss");
        assertEquals("Boss", SavedData.getAdminName());
        click(users, R.id.iv_Back_UserDetail);
        assertTrue(until(() -> text(users, R.id.tv_AdministratorName_UserList).equals("Boss")));

        assertTrue(until(() -> list(R.id.rv_UserList_UserList).getChildCount() == 1));
        click(list(R.id.rv_UserList_UserList).getChildAt(0));
        // Waits until the detail's counts have loaded, shown by the card count of 1.
        assertTrue(until(() -> text(users, R.id.tv_UserICCardQuantity_UserDetail).equals("1")));
        // The name view is both the tap target and the place where the new name appears.
        rename(R.id.tv_Name_UserDetail, R.id.tv_Name_UserDetail, "Thomas");
        assertEquals("Thomas", user(7).getName());
        assertTrue(square(users.findViewById(R.id.iv_Photo_UserDetail), 20));

        click(users, R.id.iv_Photo_UserDetail);
        click(Ui.dialogView(R.id.tv_RemoveCurrentPhoto_DialogPhoto));
        // Removing the photo deletes 7.png from filesDir.
        assertFalse(photo.exists());

        // Only the storage permissions are granted, which is what the gallery choice needs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(users, R.id.iv_Photo_UserDetail);
        click(Ui.dialogView(R.id.tv_ChooseFromLibrary_DialogPhoto));
        ShadowActivity.IntentForResult pick = shadowOf(users).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A media Uri whose content the content resolver's shadow serves from the bytes below.
        Uri picked = Uri.parse("content://media/external/images/media/31");
        // Tagged as turned 270 degrees, the saved photo must be 20 wide and 40 high, so a height
        // of 40 proves it was turned.
        byte[] bytes = jpegTurned(ExifInterface.ORIENTATION_ROTATE_270);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(bytes));
        shadowOf(users).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue("saved upright", until(() -> photo.exists() && BitmapFactory.decodeFile(photo.getPath()).getHeight() == 40));

        click(users, R.id.bt_RemoveUser_UserDetail);
        click(Ui.dialogView(R.id.tv_Delete_DialogDelete));
        assertTrue("batch deletes, one type after another", until(() -> lock.secrets.isEmpty() && destination() == R.id.userListFragment));
        assertTrue(until(() -> !photo.exists()));
        // No database row is left for user 7's secrets.
        assertTrue(secrets("targetUserTimestamp = 7").isEmpty());
        assertTrue(until(() -> list(R.id.rv_UserList_UserList).getChildCount() == 0));
    }

    @Test
    public void addsAnICCardHeldToTheLockThenRenamesAndDeletesIt() {
        insertSecret("IC card 1", "1", admin, garage, CARD, null);
        open();
        click(users, R.id.ll_Admin_UserList);
        click(users, R.id.ll_AdministratorICCard_UserDetail);
        assertTrue("only this lock's cards", until(() -> users.findViewById(R.id.ll_NoData_UserICCardList).isShown()));

        click(users, R.id.ll_AddNewFingerprint_UserICCardList);
        click(users, R.id.bt_Bind_AddICCard);
        // holdCard is repeated on every poll, not called once, until the lock records a secret.
        assertTrue("held", until(() -> {
            lock.holdCard();
            return !lock.secrets.isEmpty();
        }));
        int id = onLock(LockStandIn.CARD);
        EditText name = users.findViewById(R.id.et_Name_AddICCard);
        assertTrue(until(name::isShown));
        name.setText("Blue tag");
        // The same Bind button now saves the name, and after success it returns to the list.
        click(users, R.id.bt_Bind_AddICCard);
        assertTrue(until(() -> users.findViewById(R.id.ll_Success_AddICCard).isShown()));
        click(users, R.id.bt_Bind_AddICCard);
        assertTrue(until(() -> list(R.id.rv_UserICCardList_UserICCardList).getChildCount() == 1));
        View row = list(R.id.rv_UserICCardList_UserICCardList).getChildAt(0);
        assertEquals("Blue tag", text(row, R.id.tv_Name_ListviewLockSecret));

        click(row);
        rename(R.id.ll_ICCardName_EditICCard, R.id.tv_ICCardName_EditICCard, "Red tag");
        deleteFromLock(R.id.bt_Delete_EditICCard, id);
        assertTrue(until(() -> users.findViewById(R.id.ll_NoData_UserICCardList).isShown()));

        click(users, R.id.ll_AddNewFingerprint_UserICCardList);
        click(users, R.id.bt_Bind_AddICCard);
        // Waits for the connection and then half a second more, so the lock drops out after the
        // add has begun but before any card is held.
        assertTrue(until(BleDeviceService::getConnectionStatus));
        until(() -> false, 500);
        lock.goOutOfReach();
        assertTrue("lost before a card is held, the add can be tried again", until(() -> users.findViewById(R.id.bt_Bind_AddICCard).isShown()));
    }

    @Test
    public void enrolsAFingerprintTouchByTouchThenRenamesAndDeletesIt() {
        insertSecret("Fingerprint 1", "1", admin, garage, FINGERPRINT, null);
        open();
        click(users, R.id.ll_Admin_UserList);
        click(users, R.id.ll_AdministratorFingerprint_UserDetail);
        assertTrue("only this lock's fingerprints", until(() -> users.findViewById(R.id.ll_NoData_UserFingerprintList).isShown()));

        click(users, R.id.ll_AddNewFingerprint_UserFingerprintList);
        lock.touchFingerprint();
        assertTrue(until(() -> picture() == R.drawable.fingerprint_02));
        click(users, R.id.iv_Back_AddFingerprint);
        // Gives the cancel a full second to take effect before the touches go on.
        until(() -> false, 1000);
        // This many touches would complete an enrolment that was still running.
        for (int i = 0; i < LockStandIn.ENROL_TOUCHES; i++) lock.touchFingerprint();
        assertTrue("leaving midway cancelled the enrolment", lock.secrets.isEmpty());

        click(users, R.id.ll_AddNewFingerprint_UserFingerprintList);
        // Each touch must move the picture on by exactly one step.
        for (int step : new int[]{R.drawable.fingerprint_02, R.drawable.fingerprint_03, R.drawable.fingerprint_04,
                R.drawable.fingerprint_05, R.drawable.fingerprint_06}) {
            lock.touchFingerprint();
            assertTrue(until(() -> picture() == step));
        }
        int id = onLock(LockStandIn.FINGERPRINT);
        assertTrue(until(() -> users.findViewById(R.id.et_Name_AddFingerprint).isShown()));
        // The thumb preset fills in the string the list row must show as its name.
        click(users, R.id.tv_Thumb_AddFingerprint);
        click(users, R.id.bt_Submit_AddFingerprint);
        assertTrue(until(() -> users.findViewById(R.id.ll_Success_AddFingerprint).isShown()));
        click(users, R.id.bt_Submit_AddFingerprint);
        assertTrue(until(() -> list(R.id.rv_UserFingerprintList_UserFingerprintList).getChildCount() == 1));
        View row = list(R.id.rv_UserFingerprintList_UserFingerprintList).getChildAt(0);
        assertEquals(app.getString(R.string.text_view_thumb), text(row, R.id.tv_Name_ListviewLockSecret));

        click(row);
        rename(R.id.ll_FingerprintName_EditFingerprint, R.id.tv_FingerprintName_EditFingerprint, "Left thumb");
        deleteFromLock(R.id.bt_Delete_EditFingerprint, id);
        assertTrue(until(() -> users.findViewById(R.id.ll_NoData_UserFingerprintList).isShown()));
    }

    @Test
    public void aDeleteTheLockRefusesKeepsTheRow() throws Exception {
        lock.hold(21, LockStandIn.PASSWORD, null);
        insertSecret("Password 2", "21", admin, door, PASSWORD, "222222");
        open();
        click(users, R.id.ll_Admin_UserList);
        click(users, R.id.ll_AdministratorPassword_UserDetail);
        assertTrue(until(() -> list(R.id.rv_UserPasswordList_UserPasswordList).getChildCount() == 2));
        // The test expects the id 21 row at index 1, after the @Before password.
        click(list(R.id.rv_UserPasswordList_UserPasswordList).getChildAt(1));
        // Set before the delete; with this value the test expects the lock to refuse.
        lock.refuseAfter = 0;
        click(users, R.id.bt_Delete_EditPassword);
        click(Ui.dialogView(R.id.tv_Delete_DialogDelete));
        assertTrue(until(() -> destination() == R.id.userPasswordListFragment));
        assertEquals(app.getString(R.string.toast_delete_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(lock.secrets.containsKey(21));
        assertEquals(1, secrets("secretId = '21'").size());
    }

    /** Renames through the name dialog; the screen and the row take the new name. */
    private void rename(int row, int label, String name) {
        // row opens the name dialog, and label is where the name must appear; these may be the
        // same view.
        click(users, row);
        ((EditText) Ui.dialogView(R.id.et_Input_DialogEnter)).setText(name);
        click(Ui.dialogView(R.id.tv_Enter_DialogEnter));
        assertTrue(until(() -> text(users, label).equals(name)));
    }

    /** Confirms the delete; the lock drops the secret and the screen goes back to the list. */
    private void deleteFromLock(int button, int id) {
        click(users, button);
        click(Ui.dialogView(R.id.tv_Delete_DialogDelete));
        assertTrue("deleted on the lock", until(() -> !lock.secrets.containsKey(id)));
        assertTrue(until(() -> app.getString(R.string.toast_delete_success).equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Taps the photo, then a choice of its dialog: the app asks for the permission, not through its settings page. */
    private void asksFor(int photo, int choice, String permission) {
        click(users, photo);
        click(Ui.dialogView(choice));
        // Nothing may have been started, neither the camera, the gallery nor a settings page.
        assertEquals(null, Ui.nextStarted(users));
        // Only the first permission of the last request is checked.
        assertEquals(permission, shadowOf(users).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** The id of the one secret of that kind on the lock. */
    private int onLock(int kind) {
        // -1 means none found yet. A second match fails the assertion above the assignment, so
        // exactly one secret of the kind is allowed.
        int found = -1;
        for (LockStandIn.Secret secret : lock.secrets.values()) {
            if (secret.kind == kind) {
                assertEquals(-1, found);
                found = secret.id;
            }
        }
        assertTrue(found != -1);
        return found;
    }

    private RecyclerView list(int id) {
        return users.findViewById(id);
    }

    /** A 40x20 picture whose EXIF says how to turn it, as cameras and galleries hand them over. */
    private byte[] jpegTurned(int orientation) throws Exception {
        // ExifInterface edits files, so the JPEG is written to a temp file, tagged there and read
        // back as bytes.
        File file = File.createTempFile("photo", ".jpg");
        // 40 wide and 20 high: turned by 90 or 270 degrees it becomes 20x40, and its short side of
        // 20 is the size of the round crop.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFF08A24);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    /** The picture shown is the photo cut round: a square as wide as its short side. */
    private static boolean square(ImageView view, int side) {
        // Assumes the view holds a BitmapDrawable; any other drawable throws ClassCastException,
        // and none throws NullPointerException.
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return shown.getWidth() == side && shown.getHeight() == side;
    }

    // ---- the way there ----

    /** From the launcher, the lock list and the lock screen, connected; then its user management button. */
    private void open() {
        Ui.hostBleService();
        click(Ui.openLock(screens), R.id.ll_UserManagement_LockControl);
        users = Ui.above(screens, UserManagementActivity.class);
        // Lets the users screen load for 300 ms before a test reads it.
        until(() -> false, 300);
    }

    private int destination() {
        // Id of the current destination in the activity's navigation host, compared with fragment
        // ids such as R.id.userListFragment.
        return Navigation.findNavController(users, R.id.user_management_fragment).getCurrentDestination().getId();
    }

    private static boolean until(BooleanSupplier done) {
        // Ten seconds at most; it returns whether the condition held, so callers assert on it.
        return runUntil(done, 10000);
    }

    private static void until(BooleanSupplier done, long ms) {
        // Used for plain waits: every caller passes a condition that never holds, so the whole
        // time passes.
        runUntil(done, ms);
    }

    private static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    private static void click(View view) {
        // Fails on a hidden or disabled view, or on one whose click no listener handled, instead
        // of tapping it anyway; then it waits 300 ms for the tap's work.
        assertTrue(view.isShown() && view.isEnabled() && view.performClick());
        until(() -> false, 300);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // ---- rows as the binding and earlier visits left them ----

    private void insertUser(User user) {
        // Each seeding helper opens its own connection and closes it before returning.
        SQLiteDatabase db = new LockSQLiteHelper(app).getWritableDatabase();
        db.insert("User", null, DBGetAndSet.setUser(user));
        db.close();
    }

    private void insertSecret(String name, String id, User user, Device device, String type, String password) {
        SQLiteDatabase db = new LockSQLiteHelper(app).getWritableDatabase();
        // The secret's timestamp comes from secretTimestamp, which then moves on by one; password
        // is null for fingerprints and cards here.
        db.insert("LockSecret", null, DBGetAndSet.setLockSecret_Password(new LockSecret(name, id, user, device, type, secretTimestamp++, password)));
        db.close();
    }

    private int picture() {
        // The resource id the fingerprint picture was loaded from, read through its shadow; the
        // enrolment steps are told apart by it.
        return shadowOf(((ImageView) users.findViewById(R.id.iv_Fingerprint_AddFingerprint)).getDrawable()).getCreatedFromResId();
    }

    private List<LockSecret> secrets(String where) {
        SQLiteDatabase db = new LockSQLiteHelper(app).getReadableDatabase();
        // where is pasted into the SQL as is, so string values must come quoted, as in secretId =
        // '21'.
        List<LockSecret> list = DBGetAndSet.getLockSecretList(db, "SELECT * FROM LockSecret WHERE " + where);
        db.close();
        return list;
    }

    private User user(long timestamp) {
        SQLiteDatabase db = new LockSQLiteHelper(app).getReadableDatabase();
        List<User> list = DBGetAndSet.getUserList(db, "SELECT * FROM User WHERE timestamp = " + timestamp);
        db.close();
        // Throws IndexOutOfBoundsException when no user has that timestamp.
        return list.get(0);
    }
}

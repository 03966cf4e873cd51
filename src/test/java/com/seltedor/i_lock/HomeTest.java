/*
 * Robolectric tests that drive the home screens through their views, from WelcomeActivity to
 * MainActivity and on into HomeManagementActivity. Helpers read the Home and Device tables
 * directly, so the checks see what the screens actually stored. The three cases cover adding a
 * first home from the lock tab, renaming, relocating and deleting one from the family tab, and
 * filtering the lock list by the selected home. Screens that write on background threads are
 * followed by conditions passed to Ui.waitUntil rather than by immediate asserts.
 */
package com.seltedor.i_lock;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.object.Device;
import com.seltedor.i_lock.data.object.Home;
import com.seltedor.i_lock.ui.AddDevice.AddDeviceActivity;
import com.seltedor.i_lock.ui.HomeManagement.HomeManagementActivity;
import com.seltedor.i_lock.ui.LockControl.LockControlActivity;
import com.seltedor.i_lock.ui.MainActivity;
import com.seltedor.i_lock.ui.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        Ui.freshApp();
    }

    /**
     * Builds WelcomeActivity through setup(), as a real launch would, and passes it with
     * MainActivity.class to Ui.follow to get the main screen.
     */
    private MainActivity launch() {
        return Ui.follow(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), MainActivity.class).get();
    }

    /**
     * Each call builds a new LockSQLiteHelper on the Robolectric application and opens it
     * writable.
     */
    private static SQLiteDatabase db() {
        return new LockSQLiteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /**
     * Parses rows through the same DBGetAndSet call HomeListFragment uses, so the test reads homes
     * the way the app does.
     */
    private static List<Home> homes() {
        return DBGetAndSet.getHomeList(db(), "SELECT * FROM Home");
    }

    private static void type(View view, String text) {
        ((EditText) view).setText(text);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * The id of the nav host's current destination, used to tell which home screen is showing.
     */
    private static int destination(HomeManagementActivity activity) {
        return Navigation.findNavController(activity, R.id.home_management_fragment).getCurrentDestination().getId();
    }

    @Test
    public void addFirstHomeFromTheLockTab() {
        // Seeded before launch so a stored location exists when the add-home screen fills its
        // location field.
        SavedData.setLocation("Old Street 1");
        MainActivity main = launch();
        Ui.click(main.findViewById(R.id.ll_AddNewDevice_Device));
        Ui.click(Ui.dialogView(R.id.tv_GoAddHome_DialogNoneHome));
        HomeManagementActivity manage = Ui.follow(main, HomeManagementActivity.class).get();
        // With no homes, the add-lock path reaches add-home directly; this checks the branch in
        // HomeManagementActivity.onCreate that skips the list.
        assertEquals(R.id.addHomeFragment, destination(manage));

        // Next with an empty name must show the name toast and not advance.
        Ui.click(manage.findViewById(R.id.bt_Next_AddHome));
        assertEquals(manage.getString(R.string.toast_home_name_empty), ShadowToast.getTextOfLatestToast());
        type(manage.findViewById(R.id.et_Name_AddHome), "Home A");
        Ui.click(manage.findViewById(R.id.bt_Next_AddHome));
        // Prefilled with the last location, then the phone's answer: this host has no location fix.
        Ui.waitUntil(() -> text(manage.findViewById(R.id.et_Location_AddHome)).equals(manage.getString(R.string.edit_text_location_not_found)));
        // A lone space is expected to count as empty, so the toast that follows checks that the
        // input is trimmed.
        type(manage.findViewById(R.id.et_Location_AddHome), " ");
        Ui.click(manage.findViewById(R.id.bt_Next_AddHome));
        assertEquals(manage.getString(R.string.toast_home_location_empty), ShadowToast.getTextOfLatestToast());
        type(manage.findViewById(R.id.et_Location_AddHome), "Taipei");
        Ui.click(manage.findViewById(R.id.bt_Next_AddHome));
        Ui.waitUntil(() -> manage.findViewById(R.id.ll_Success_AddHome).getVisibility() == View.VISIBLE);
        Home home = homes().get(0);
        assertEquals("Home A", home.getName());
        assertEquals("Taipei", home.getLocation());
        // Saving the first home is expected to make it the selected home, so its timestamp lands
        // in SavedData.
        assertEquals(home.getTimestamp(), SavedData.getSelectedHome());
        // One more Next on the success panel closes the activity.
        Ui.click(manage.findViewById(R.id.bt_Next_AddHome));
        assertTrue(manage.isFinishing());

        Ui.click(main.findViewById(R.id.familyFragment));
        Ui.waitUntil(() -> text(main.findViewById(R.id.tv_HomeQuantity_Family)).equals("1"));
    }

    @Test
    public void renameRelocateAndDeleteHomeFromTheFamilyTab() {
        Home home = new Home("Home A", "Taipei", 1000L);
        // A home at 1000 with one lock at 2000 that points to it; that lock is what blocks the
        // first delete below.
        db().insert("Home", null, DBGetAndSet.setHome(home));
        db().insert("Device", null, DBGetAndSet.setDevice(new Device("Front door", "AA:BB:CC:DD:EE:FF", home, 2000L)));
        MainActivity main = launch();
        Ui.click(main.findViewById(R.id.familyFragment));
        Ui.click(main.findViewById(R.id.ll_HomeList_DialogHomeList));
        HomeManagementActivity manage = Ui.follow(main, HomeManagementActivity.class).get();
        RecyclerView list = manage.findViewById(R.id.rv_HomeList_HomeList);
        Ui.waitUntil(() -> list.getChildCount() == 1);
        Ui.click(list.getChildAt(0));
        assertEquals(R.id.editHomeFragment, destination(manage));

        Ui.click(manage.findViewById(R.id.ll_HomeName_EditHome));
        type(Ui.dialogView(R.id.et_Input_DialogEnter), "Home B");
        Ui.click(Ui.dialogView(R.id.tv_Enter_DialogEnter));
        Ui.waitUntil(() -> homes().get(0).getName().equals("Home B"));

        Ui.click(manage.findViewById(R.id.ll_HomeLocation_EditHome));
        // Prefilled from HomeEditingDB, which was filled when the list row was tapped.
        assertEquals("Taipei", text(manage.findViewById(R.id.et_Location_EditLocation)));
        type(manage.findViewById(R.id.et_Location_EditLocation), "Tainan");
        Ui.click(manage.findViewById(R.id.bt_Save_EditLocation));
        Ui.waitUntil(() -> destination(manage) == R.id.editHomeFragment);
        assertEquals("Tainan", text(manage.findViewById(R.id.tv_HomeLocation_EditHome)));
        assertEquals("Tainan", homes().get(0).getLocation());
        // The Device row's copy of the location changes too, through the second UPDATE in
        // EditLocationFragment.
        assertEquals("Tainan", DBGetAndSet.getDeviceList(db(), "SELECT * FROM Device").get(0).getTargetHome().getLocation());

        // A home that still has locks is not deleted.
        Ui.click(manage.findViewById(R.id.bt_RemoveHome_EditHome));
        Ui.click(Ui.dialogView(R.id.tv_Cancel_DialogHaveToDeleteDeviceFirst));
        // Cancelling the must-delete-locks dialog leaves the home in place.
        assertEquals(1, homes().size());

        // Device rows are removed straight from the table so the next delete is allowed.
        db().delete("Device", null, null);
        Ui.click(manage.findViewById(R.id.iv_Back_EditHome));
        // The list captured earlier may have been replaced when the list screen was rebuilt, so
        // the current view is looked up again.
        Ui.waitUntil(() -> list.getChildCount() == 1 || ((RecyclerView) manage.findViewById(R.id.rv_HomeList_HomeList)).getChildCount() == 1);
        Ui.click(((RecyclerView) manage.findViewById(R.id.rv_HomeList_HomeList)).getChildAt(0));
        Ui.click(manage.findViewById(R.id.bt_RemoveHome_EditHome));
        Ui.click(Ui.dialogView(R.id.tv_Delete_DialogDelete));
        Ui.waitUntil(() -> homes().isEmpty());
    }

    @Test
    public void lockListShowsTheSelectedHomesLocksAndOpensThem() {
        // Two homes with one lock each: 1000 owns lock 2000 and 3000 owns lock 4000. The first
        // home is selected before launch.
        Home first = new Home("Home A", "Taipei", 1000L), second = new Home("Home B", "Tainan", 3000L);
        for (Home home : new Home[]{first, second}) db().insert("Home", null, DBGetAndSet.setHome(home));
        db().insert("Device", null, DBGetAndSet.setDevice(new Device("Front door", "AA:BB:CC:DD:EE:01", first, 2000L)));
        db().insert("Device", null, DBGetAndSet.setDevice(new Device("Garage", "AA:BB:CC:DD:EE:02", second, 4000L)));
        SavedData.setSelectedHome(first.getTimestamp());
        MainActivity main = launch();
        RecyclerView locks = main.findViewById(R.id.rv_DeviceList_Device);
        // Only the selected home's lock is expected, so one row, not two.
        Ui.waitUntil(() -> locks.getChildCount() == 1);
        assertEquals("Front door", text(locks.getChildAt(0).findViewById(R.id.tv_DeviceName_ListviewDevice)));

        Ui.click(main.findViewById(R.id.ll_Family_Device));
        RecyclerView homeList = (RecyclerView) Ui.dialogView(R.id.rv_HomeList_DialogHomeList);
        Ui.waitUntil(() -> homeList.getChildCount() == 2);
        // Row 1 is expected to be Home B, the second home inserted.
        Ui.click(homeList.getChildAt(1));
        Ui.waitUntil(() -> text(locks.getChildAt(0).findViewById(R.id.tv_DeviceName_ListviewDevice)).equals("Garage"));
        // Picking a home stores its timestamp, 3000 here, as the selection.
        assertEquals(second.getTimestamp(), SavedData.getSelectedHome());
        assertEquals("Home B", text(main.findViewById(R.id.tv_Family_Device)));

        // A lock row tap goes through DeviceAdapter's DeviceEvent and should end in
        // LockControlActivity starting.
        Ui.click(locks.getChildAt(0));
        assertEquals(LockControlActivity.class.getName(), Ui.nextStarted(main).getComponent().getClassName());
        Ui.click(main.findViewById(R.id.ll_AddNewDevice_Device));
        assertEquals(AddDeviceActivity.class.getName(), Ui.nextStarted(main).getComponent().getClassName());
    }
}

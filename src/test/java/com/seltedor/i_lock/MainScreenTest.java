/*
 * Drives the main screen under Robolectric as a launcher would: each test starts WelcomeActivity,
 * checks that it finishes, and follows the activity it started into MainActivity. Tests then click
 * views through Ui and check the navigation destination, the settings texts, the started intents
 * and the toasts. The app-lock tests set the keyguard's secure flags first, because the outcome
 * turns on them. They then check SavedData's open-auth and open-screen flags alongside which
 * activities get started.
 */
package com.seltedor.i_lock;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.ui.AuthActivity;
import com.seltedor.i_lock.ui.MainActivity;
import com.seltedor.i_lock.ui.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        // Runs before each test so that preferences, service state and EventBus registrations left
        // by an earlier test don't carry over.
        Ui.freshApp();
    }

    /**
     * Returns the controller rather than the activity so a test can drive MainActivity's
     * lifecycle; the welcome screen is torn down once it has handed off, as on a phone.
     */
    private ActivityController<MainActivity> start() {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertTrue(welcome.get().isFinishing());
        ActivityController<MainActivity> main = Ui.follow(welcome.get(), MainActivity.class);
        welcome.pause().stop().destroy();
        return main;
    }

    private MainActivity launch() {
        return start().get();
    }

    /**
     * Sets both the keyguard and the device secure flags on the shadow so that the two
     * KeyguardManager queries agree.
     */
    private void keyguardSecure(boolean secure) {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(secure);
        shadowOf(keyguard).setIsDeviceSecure(secure);
    }

    @Test
    public void launcherOpensMainScreenAndEachTab() {
        MainActivity main = launch();
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // The device tab is the start destination; the loop visits the other two tabs and ends
        // back on it.
        assertEquals(R.id.deviceFragment, Navigation.findNavController(main, R.id.main_fragment).getCurrentDestination().getId());
        for (int tab : new int[]{R.id.familyFragment, R.id.settingFragment, R.id.deviceFragment}) {
            Ui.click(navigation.findViewById(tab));
            assertEquals(tab, Navigation.findNavController(main, R.id.main_fragment).getCurrentDestination().getId());
        }
    }

    @Test
    public void settingsTabShowsAdminAndVersionAndOpensLinks() {
        MainActivity main = launch();
        Ui.click(main.findViewById(R.id.settingFragment));
        assertEquals("1.3.1", ((TextView) main.findViewById(R.id.tv_Version_Setting)).getText().toString());
        assertEquals(SavedData.getAdminName(), ((TextView) main.findViewById(R.id.tv_Name_Setting)).getText().toString());

        Ui.click(main.findViewById(R.id.ll_BuyLock_Setting));
        Intent viewer = Ui.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://www.lockshop.example/", viewer.getDataString());

        // With nothing that can open a link, the invalid-link toast shows instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Ui.click(main.findViewById(R.id.ll_AppUpdate_Setting));
        assertNull(Ui.nextStarted(main));
        assertEquals(main.getString(R.string.toast_invalid_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLockAsksForTheCredentialOnReturnAndOnColdStart() {
        keyguardSecure(true);
        ActivityController<MainActivity> main = start();
        Ui.click(main.get().findViewById(R.id.settingFragment));
        ((Switch) main.get().findViewById(R.id.sw_Biometrics_Setting)).setChecked(true);
        assertTrue(SavedData.getOpenAuth());

        // Back from the background: the credential is asked for, and confirming it lets the user in.
        main.pause().stop();
        // Starting the same controller again, without recreating it, mimics a return from the
        // background, which must lead MainActivity to start AuthActivity.
        main.start();
        ActivityController<AuthActivity> auth = Ui.follow(main.get(), AuthActivity.class);
        // AuthActivity asks for the credential through an activity started for result; answering
        // it with RESULT_OK stands for the user confirming.
        Intent confirm = shadowOf(auth.get()).getNextStartedActivityForResult().intent;
        shadowOf(auth.get()).receiveResult(confirm, Activity.RESULT_OK, null);
        assertTrue(auth.get().isFinishing());
        assertTrue(SavedData.getOpenScreen());
        auth.pause().stop().destroy();
        // Clears what was already recorded so that the check after resume sees just what
        // MainActivity starts on coming back; nothing there means the confirmed unlock holds.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.resume();
        assertNull(Ui.nextStarted(main.get()));

        // A cold start through the launcher asks again.
        main.pause().stop().destroy();
        // A cold launch goes through WelcomeActivity again, and follow fails unless the new
        // MainActivity starts AuthActivity.
        Ui.follow(launch(), AuthActivity.class);
    }

    @Test
    public void appLockTurnsItselfOffWithoutSecureLockScreen() {
        keyguardSecure(false);
        // The saved setting says the lock is on although the device has no secure lock screen, so
        // the app is expected to turn it off, show the toast and leave the switch unchecked.
        SavedData.setOpenAuth(true);
        MainActivity main = launch();
        assertNull(Ui.nextStarted(main));
        assertFalse(SavedData.getOpenAuth());
        assertEquals(main.getString(R.string.toast_auth_not_find), ShadowToast.getTextOfLatestToast());
        Ui.click(main.findViewById(R.id.settingFragment));
        assertFalse(((Switch) main.findViewById(R.id.sw_Biometrics_Setting)).isChecked());
        assertNotNull(main.findViewById(R.id.iv_Photo_Setting));
    }
}

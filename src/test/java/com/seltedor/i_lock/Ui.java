package com.seltedor.i_lock;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seltedor.i_lock.API.Constants;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.service.BleDeviceService;
import com.seltedor.i_lock.ui.LockControl.LockControlActivity;
import com.seltedor.i_lock.ui.MainActivity;
import com.seltedor.i_lock.ui.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests need to act as a user: the app's data threads and timers run in real time while
 * Robolectric's main looper is paused, so waiting idles the looper.
 */
public final class Ui {
    private Ui() {
    }

    /**
     * The app keeps its preferences, the service, its link state and the chosen lock in statics;
     * each test runs in a new application, so the tests start them anew.
     */
    public static void freshApp() {
        try {
            java.lang.reflect.Field self = SavedData.class.getDeclaredField("self");
            self.setAccessible(true);
            self.set(null, null);
            java.lang.reflect.Field linked = BleDeviceService.class.getDeclaredField("connectionStatus");
            linked.setAccessible(true);
            linked.set(null, false);
            // Screens of earlier tests stay registered on the default EventBus.
            java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Constants.mBleDeviceService = null;
        Constants.mScanner = null;
        DeviceDb.clearDeviceDb();
        SavedData.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The host's part: bindService reaches the app's own BleDeviceService. */
    public static void hostBleService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleDeviceService.class),
                Robolectric.setupService(BleDeviceService.class).onBind(null));
    }

    /**
     * Idles the main looper (advancing its clock with real time) until done holds or timeoutMs
     * pass; BleDeviceService waits on Timer threads and real time, so tests wait with this.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits as runUntil does; fails after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        assertTrue("timed out", runUntil(condition, 10_000));
    }

    /** Lets the app's background work settle for a moment. */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    public static void click(View view) {
        assertTrue(view.performClick());
        settle();
    }

    /** The next activity the given one started, passing over the permission requests. */
    public static Intent nextStarted(Activity from) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && next.getComponent() == null && next.getAction() != null
                && next.getAction().endsWith("REQUEST_PERMISSIONS"));
        return next;
    }

    /** Starts the activity that the given one started, as the system would. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = nextStarted(from);
        assertTrue("no activity started", next != null);
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(expected.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        settle();
        return controller;
    }

    /** From the launcher: the lock list, then its only lock's screen once the handshake with the stand-in is done. */
    public static LockControlActivity openLock(Deque<ActivityController<?>> screens) {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        screens.push(follow(welcome.get(), MainActivity.class));
        welcome.close();
        RecyclerView locks = screens.peek().get().findViewById(R.id.rv_DeviceList_Device);
        waitUntil(() -> locks.getChildCount() == 1);
        click(locks.getChildAt(0));
        LockControlActivity lockScreen = above(screens, LockControlActivity.class);
        TextView status = lockScreen.findViewById(R.id.tv_LockStatusTitle_LockControl);
        assertTrue("handshake", runUntil(() -> status.getText().toString()
                .equals(lockScreen.getString(R.string.text_view_status_lock)), 15000));
        return lockScreen;
    }

    /** Opens what the top screen started; the screen beneath stops, as on a phone. */
    public static <T extends Activity> T above(Deque<ActivityController<?>> screens, Class<T> type) {
        ActivityController<?> beneath = screens.peek();
        ActivityController<T> top = follow(beneath.get(), type);
        beneath.pause().stop();
        screens.push(top);
        return top.get();
    }

    /** The text stands whole on one line: neither cut at an edge nor broken in a word. */
    public static void assertWhole(TextView view) {
        assertTrue(view.getText() + " is cut", view.getLineCount() == 1 && view.getLayout().getLineWidth(0)
                <= view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight());
    }

    public static View dialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(id);
    }
}

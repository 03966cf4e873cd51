package com.seltedor.i_lock;

import static com.seltedor.i_lock.stubs.LockStandIn.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.service.BleDeviceService;
import com.seltedor.i_lock.stubs.LockStandIn;
import com.seltedor.i_lock.ui.LockControl.LockControlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The lock screen, BleDeviceService, Command and ResultAnalysis against the lock's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LockProtocolTest {
    private final LockStandIn lock = new LockStandIn();
    private ActivityController<LockControlActivity> screen;

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
        lock.close();
    }

    @Test
    public void handshakeShowsTheLockThenATapUnlocksIt() {
        lock.bound = true;
        lock.adminPassword = "123456";
        lock.openWithKeypad("123456");
        Application app = RuntimeEnvironment.getApplication();
        BleDeviceService service = Robolectric.setupService(BleDeviceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleDeviceService.class), service.onBind(null));
        DeviceDb.name = "Front door";
        DeviceDb.macAddress = LockStandIn.ADDRESS;
        screen = Robolectric.buildActivity(LockControlActivity.class).setup();
        LockControlActivity activity = screen.get();

        TextView record = activity.findViewById(R.id.tv_Record_LockControl);
        assertTrue("handshake", runUntil(() -> record.getText().toString().endsWith(app.getString(R.string.database_password_unlock)), 15000));
        assertEquals(lock.battery + " %", ((TextView) activity.findViewById(R.id.tv_Battery_LockControl)).getText().toString());
        ImageView picture = activity.findViewById(R.id.iv_Connected_LockControl);
        assertEquals(View.VISIBLE, picture.getVisibility());

        activity.findViewById(R.id.rv_Status_LockControl).performClick();
        assertTrue("opened", runUntil(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() == R.drawable.lockcontrol_opened, 5000));
        assertEquals(LockStandIn.BLUETOOTH, lock.log.get(lock.log.size() - 1).type);
        assertTrue("closed", runUntil(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() == R.drawable.lockcontrol_locked, 5000));
    }
}

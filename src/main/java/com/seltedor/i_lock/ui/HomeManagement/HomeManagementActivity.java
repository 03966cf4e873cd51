/*
 * Hosts the home_management_fragment nav graph. On first creation, an intent extra "來自哪個頁面" equal
 * to "DeviceFragment" sends it straight to the add-home destination. getLocation runs on a
 * background thread and picks the newest last-known fix among enabled providers. It turns the fix
 * into at most one address, stores the first address line in SavedData, and posts a StringEvent
 * targeted at "HomeManagementActivity". Every path through getLocation, including failures, posts
 * exactly one such event.
 */
package com.seltedor.i_lock.ui.HomeManagement;

import android.annotation.SuppressLint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.Navigation;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.eventbus.StringEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.Locale;

/**
 * 家庭管理：從 DeviceFragment 進入時直接開啟新增家庭，從 FamilyFragment 進入時顯示家庭列表
 */
public class HomeManagementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_management);
        SavedData.getInstance(this);

        // The null check keeps a recreated activity on its restored destination instead of
        // navigating again. Calling equals on the literal stays false when the extra is absent.
        if (savedInstanceState == null && "DeviceFragment".equals(getIntent().getStringExtra("來自哪個頁面"))) {
            Navigation.findNavController(this, R.id.home_management_fragment).navigate(R.id.action_homeListFragment_to_addHomeFragment);
        }
    }

    /**
     * 取得手機最後的位置與地址，存入 SavedData 後通知 AddHomeFragment；失敗時傳送錯誤訊息
     */
    @SuppressLint("MissingPermission")
    public void getLocation() {
        new Thread(() -> {
            String message;
            try {
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                Location location = null;
                // getProviders(true) returns only enabled providers. The loop keeps the fix with
                // the latest getTime: a gps fix at 1000 and a network fix at 5000 leave the
                // network one.
                for (String provider : locationManager.getProviders(true)) {
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null && (location == null || last.getTime() > location.getTime())) {
                        location = last;
                    }
                }
                if (location == null) {
                    message = "找不到位置";
                } else {
                    // Geocoder lookups can block, which is one reason this runs off the UI thread.
                    // At most one result is asked for.
                    List<Address> addresses = new Geocoder(this, Locale.getDefault())
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses == null || addresses.isEmpty()) {
                        message = "找不到地址";
                    } else {
                        SavedData.setLocation(addresses.get(0).getAddressLine(0));
                        message = "取得位置";
                    }
                }
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null", so the event
                // always carries a non-null message.
                message = String.valueOf(e.getMessage());
            }
            EventBus.getDefault().post(new StringEvent(message, "HomeManagementActivity"));
        }).start();
    }
}

/*
 * Home screen that hosts the navigation fragment and links it to the bottom navigation bar, so
 * each tab switches fragments. It also turns off long-press on the three tabs by taking their long
 * clicks itself. On create, it asks for location, camera and storage permissions if any of the
 * three checked ones are missing.
 */
package com.seltedor.i_lock.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.SavedData;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * 首頁
 */
public class MainActivity extends AppCompatActivity implements View.OnLongClickListener {
    private NavController navController;
    private BottomNavigationView bottomNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SavedData.getInstance(this);

        navController = Navigation.findNavController(this, R.id.main_fragment);
        bottomNavigationView = findViewById(R.id.navigation);
        // Selecting a tab navigates to the destination whose id matches the menu item id.
        NavigationUI.setupWithNavController(bottomNavigationView, navController);

        setNavigationViewLongClickNull();
        getPermission();
    }

    private void setNavigationViewLongClickNull() {
        //取得bottomNavigation中選項
        View view = bottomNavigationView.getChildAt(0);
        //取得選項名稱
        View menuItemView1 = view.findViewById(R.id.deviceFragment);
        View menuItemView2 = view.findViewById(R.id.familyFragment);
        View menuItemView3 = view.findViewById(R.id.settingFragment);
        //設置長按點擊事件
        menuItemView1.setOnLongClickListener(this);
        menuItemView2.setOnLongClickListener(this);
        menuItemView3.setOnLongClickListener(this);
    }

    private void getPermission(){
        // Asks only when any of the three checked permissions is missing, but then requests four,
        // including READ_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        //長按事件不執行任何動作
        return true;
    }


}

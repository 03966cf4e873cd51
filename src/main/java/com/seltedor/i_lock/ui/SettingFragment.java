/*
 * Settings tab showing the profile photo, admin name, app version and a biometric switch tied to
 * SavedData's auth flag, which the app reads when it returns from the background. Views are looked
 * up and listeners set in onCreateView. Their values are filled in later in onViewCreated. Two
 * rows open fixed web addresses from Global with an ACTION_VIEW intent, and a toast appears if
 * that fails.
 */
package com.seltedor.i_lock.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.Global;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.util.ImageUtil;
import com.seltedor.i_lock.util.SystemUtil;

/**
 * 設定頁面
 */
public class SettingFragment extends Fragment implements View.OnClickListener {
    private ImageView iv_Photo_Setting;
    private TextView tv_Name_Setting;
    private TextView tv_Version_Setting;
    private Switch sw_Biometrics_Setting;
    private LinearLayout ll_AppUpdate_Setting;
    private LinearLayout ll_BuyLock_Setting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the SavedData getters and setter used in the view callbacks.
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //接收視圖
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        //資料初始化
        tv_Name_Setting=view.findViewById(R.id.tv_Name_Setting);
        tv_Version_Setting=view.findViewById(R.id.tv_Version_Setting);
        sw_Biometrics_Setting=view.findViewById(R.id.sw_Biometrics_Setting);
        iv_Photo_Setting=view.findViewById(R.id.iv_Photo_Setting);
        ll_AppUpdate_Setting=view.findViewById(R.id.ll_AppUpdate_Setting);
        ll_BuyLock_Setting=view.findViewById(R.id.ll_BuyLock_Setting);


        //點擊事件
        ll_AppUpdate_Setting.setOnClickListener(this);
        ll_BuyLock_Setting.setOnClickListener(this);
        // The listener is attached before onViewCreated calls setChecked. That call fires it only
        // if the state changes, and then it writes back the value just read.
        sw_Biometrics_Setting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored flag takes effect the next time the app returns from the background.
                SavedData.setOpenAuth(isChecked);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //把狀態拿出來進行賦予
        sw_Biometrics_Setting.setChecked(SavedData.getOpenAuth());

        //顯示頭貼 -讀取出來
        Bitmap bitmap = ImageUtil.loadImage(getActivity(),"0");

        if(bitmap == null){
            iv_Photo_Setting.setImageResource(R.drawable.homepage_photo_default);
        }else{
            iv_Photo_Setting.setImageBitmap(ImageUtil.toRoundBitmap(bitmap));
        }

        //顯示姓名
        tv_Name_Setting.setText(SavedData.getAdminName());
        //顯示版本
        tv_Version_Setting.setText(SystemUtil.getVersionName(getActivity()));

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_AppUpdate_Setting:{
                //跳轉到google play store 進行apk版本更新
                Uri uri = Uri.parse(Global.URL_GOOGLE_PLAY);
                // Catches any exception, including ActivityNotFoundException when no app can open
                // the address, and shows a toast instead.
                try{

                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);

                    getContext().startActivity(intent);
                }catch (Exception e){
                    Toast.makeText(getContext(), getString(R.string.toast_invalid_url),Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.ll_BuyLock_Setting:{
                //跳轉到購買方式的網址
                Uri uri = Uri.parse(Global.URL_SELTEDOR_SHOP);
                try{
                    // Handled the same way as the update row, only with the shop address.
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    getContext().startActivity(intent);
                }catch (Exception e){
                    Toast.makeText(getContext(), getString(R.string.toast_invalid_url),Toast.LENGTH_SHORT).show();
                }
                break;
            }

        }
    }
}

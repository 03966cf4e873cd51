/*
 * Lock-settings menu that leads to the one-time or the periodic temporary-password list, or back.
 * onCreateView binds a back icon and two rows and makes this fragment their click listener.
 * onClick then chooses a navigation action on the lock_setting_fragment host by the clicked view's
 * id.
 */
package com.seltedor.i_lock.ui.LockSetting.TemporaryPassword;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.SavedData;

public class TemporaryPasswordFragment extends Fragment implements View.OnClickListener {

    private ImageView iv_Back_TemporaryPassword;
    private LinearLayout ll_OneTimePassword_TemporaryPassword, ll_PeriodicPassword_TemporaryPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SavedData.getInstance(getActivity()); // 儲存資料用
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_temporary_password, container, false); // Inflate the layout for this fragment
        ll_OneTimePassword_TemporaryPassword = view.findViewById(R.id.ll_OneTimePassword_TemporaryPassword);
        ll_PeriodicPassword_TemporaryPassword = view.findViewById(R.id.ll_PeriodicPassword_TemporaryPassword);
        iv_Back_TemporaryPassword = view.findViewById(R.id.iv_Back_TemporaryPassword);
        // All three views share this fragment as their listener, so onClick has to tell them apart
        // by view id.
        iv_Back_TemporaryPassword.setOnClickListener(this);
        ll_OneTimePassword_TemporaryPassword.setOnClickListener(this);
        ll_PeriodicPassword_TemporaryPassword.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        // Clicks from views whose ids are not listed below fall through and do nothing.
        switch (view.getId()) {
            case R.id.iv_Back_TemporaryPassword:
                // Popping the back stack returns to whichever lock-settings screen opened this
                // menu.
                Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).popBackStack();
                break;

            case R.id.ll_OneTimePassword_TemporaryPassword: // 單次密碼列表
                // Each row navigates with its own action id from this fragment, so the two lists
                // are separate destinations on the same host.
                Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).navigate(R.id.action_temporaryPasswordFragment_to_oneTimePasswordListFragment);
                break;

            case R.id.ll_PeriodicPassword_TemporaryPassword: // 周期密碼列表
                Navigation.findNavController(getActivity(), R.id.lock_setting_fragment).navigate(R.id.action_temporaryPasswordFragment_to_periodicPasswordListFragment);
                break;
        }
    }
}

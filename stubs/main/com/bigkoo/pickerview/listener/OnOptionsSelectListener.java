package com.bigkoo.pickerview.listener;

import android.view.View;

/**
 * Stand-in for Android-PickerView's option listener (the registry does not serve that library; see
 * OptionsPickerView). Called on confirm with the chosen position of each wheel, 0 for an absent
 * wheel.
 */
public interface OnOptionsSelectListener {

    void onOptionsSelect(int options1, int options2, int options3, View v);
}

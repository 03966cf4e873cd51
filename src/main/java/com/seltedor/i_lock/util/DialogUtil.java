/*
 * Shows a titled dialog from string resources with a single button. That button has a null
 * listener, so tapping it only dismisses the dialog. show() needs a live activity on the UI
 * thread.
 */
package com.seltedor.i_lock.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.seltedor.i_lock.R;

public class DialogUtil {
    /**
     * 門鎖已收到指令但未回應
     */
    public static void showTimeOutDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_text_view_time_out_title)
                .setMessage(R.string.dialog_text_view_time_out_message)
                .setPositiveButton(R.string.dialog_button_sure, null)
                .show();
    }
}

/*
 * Reads this package's versionName from PackageManager; if the lookup fails, it returns an empty
 * result instead of throwing.
 */
package com.seltedor.i_lock.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class SystemUtil {
    /**
     * App 的版本名稱（versionName）
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

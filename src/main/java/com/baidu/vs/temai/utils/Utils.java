/*
 * Reads a value from the app's manifest meta-data and returns it as a String.
 */
package com.baidu.vs.temai.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class Utils {
    public static final String TAG = "Utils";

    /**
     * get the application's meta-data value of the key, null when there is none
     */
    public static String getMetaValue(Context context, String key) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all; a non-string value
            // such as an integer 5 comes back as "5".
            Object value = appInfo.metaData == null ? null : appInfo.metaData.get(key);
            if (value != null) {
                return String.valueOf(value);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only when the app's own package isn't found; the error is logged and null returned.
            Log.e(TAG, "get meta value error,key:" + key, e);
        }
        return null;
    }
}

/*
 * Builds and caches a per-device identifier from the Android ID, using a fixed all-zero fallback
 * when that ID is missing or blank.
 */
package com.vellevio.android.httplibrary.request;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class DeviceID {

    private static final String logTag = DeviceID.class.getSimpleName();

    /**
     * Filled on the first getDeviceId call and reused afterward, so the Context passed on later
     * calls is ignored.
     */
    private static String cachedId;

    // Android id that counts as missing
    private static final String emptyAndroidId = "9774d56d682e549c";

    public static String getDeviceId(Context context) {
        if (cachedId == null)
            cachedId = fetchDeviceId(context);
        return cachedId;
    }

    private static String fetchDeviceId(Context context) {
        Log.d(logTag, "Fetch unique device id");

        ContentResolver contentRes = context.getContentResolver();
        String androidId = null;
        if (contentRes != null) {
            androidId = Settings.System.getString(contentRes, Settings.System.ANDROID_ID);
        }
        if (isBlankId(androidId)) {
            androidId = "0000000000000000000000";
        }
        // The result is the fixed prefix plus the upper-cased ID.
        return "WMD501D" + androidId.toUpperCase();
    }

    /**
     * Blank means null, whitespace only, the listed placeholder, or zeros and spaces only; e.g.
     * "0000" becomes four spaces and trims to empty.
     */
    private static boolean isBlankId(String id) {
        return id == null ||
                id.trim().length() == 0 ||
                id.equalsIgnoreCase(emptyAndroidId) ||
                id.replace('0', ' ').trim().length() == 0;
    }
}

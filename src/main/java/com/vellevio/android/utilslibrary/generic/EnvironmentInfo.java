/*
 * Keeps a single float, the server version, in private shared preferences and reads it back,
 * returning -1 when nothing has been stored. The string setter parses first and only logs a debug
 * message when the text is not a float. The float setter writes only when the value differs from
 * the stored one.
 */
package com.vellevio.android.utilslibrary.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class EnvironmentInfo {

    private static final String TAG = "EnvironmentInfo";

    private static final String PREFERENCES_NAME = "com.vellevio.android.corp.environmentinfo.ENVIRONMENT_INFO";
    private static final String KEY_SERVER_VERSION = "com.vellevio.android.corp.environmentinfo.SERVER_VERSION";


    public static float getServerVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return prefs.getFloat(KEY_SERVER_VERSION, -1);
    }


    public static void setServerVersion(Context context, Float serverVersion) {
        // serverVersion must be non-null, because unboxing a null throws NullPointerException.
        // Storing -1 when no version exists yet is skipped, but later reads give the same -1
        // anyway.
        if (serverVersion.floatValue() != getServerVersion(context)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat(KEY_SERVER_VERSION, serverVersion);
            // commit writes synchronously, so a getServerVersion call right after this sees the
            // new value.
            editor.commit();
        }
    }


    public static void setServerVersionFromString(Context context, String serverVersion) {
        try {
            // Float.parseFloat accepts forms such as "2", "2.5" or "2.5f". A null string throws
            // NullPointerException, which this catch does not handle.
            setServerVersion(context, Float.parseFloat(serverVersion));
        } catch (NumberFormatException e) {
            Log.d(TAG, "could not parseFloat");
        }
    }

}

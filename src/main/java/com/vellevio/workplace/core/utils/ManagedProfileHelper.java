/*
 * Decides whether the app still counts as unprovisioned, based on its device or profile owner
 * status and a saved provisioning string.
 */
package com.vellevio.workplace.core.utils;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class ManagedProfileHelper {

    public static final String PROVISIONING_KEY = "keyProvisioningString";

    public static final String PREFS_NAME = "provisioningPreferences";
    private static final String TAG = "ManagedProfileHelper";

    public static boolean isNotProvisioned(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getApplicationContext().getPackageName();

        // isProfileOwnerApp exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SharedPreferences provPref = context.getApplicationContext().getSharedPreferences(
                    ManagedProfileHelper.PREFS_NAME, Context.MODE_PRIVATE);
            String values = provPref.getString(ManagedProfileHelper.PROVISIONING_KEY, null);

            // Counting as provisioned needs both owner status and a stored string. For example, a
            // device owner with nothing saved under PROVISIONING_KEY still returns true.
            return !((dpm.isDeviceOwnerApp(packageName) || dpm.isProfileOwnerApp(packageName)) && values != null);

        } else {
            return true;
        }
    }
}

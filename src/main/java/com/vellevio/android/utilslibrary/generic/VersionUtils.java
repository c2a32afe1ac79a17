package com.vellevio.android.utilslibrary.generic;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

public class VersionUtils {

    /**
     * Returns true if API level is 18 or above.
     * You can use this to conditionally run code that requires api level >= 18
     *
     * @return true if api level >= 18
     */
    public static boolean isAtLeastApi18() {
        return (Build.VERSION.SDK_INT >= 18);
    }


    /**
     * Returns true if API level is 22 or above.
     * You can use this to conditionally run code that requires api level >= 22
     *
     * @return true if api level >= 22
     */
    public static boolean isAtLeastApi22() {
        return (Build.VERSION.SDK_INT >= 22);
    }


    /**
     * Returns true if API level is 23 or above.
     * You can use this to conditionally run code that requires api level >= 23
     *
     * @return true if api level >= 23
     */
    public static boolean isAtLeastApi23() {
        return (Build.VERSION.SDK_INT >= 23);
    }


    /**
     * Returns true if API level is 21 or above.
     * Use this to conditionally run code that requires api level >= 21 (Lollipop).
     *
     * @return true if api level >= 21 (Lollipop)
     */
    public static boolean isAtLeastApi21() {
        return (Build.VERSION.SDK_INT >= 21);
    }


    public static boolean isAtLeastApi24() {
        return (Build.VERSION.SDK_INT >= 24);
    }


    /**
     * Strictly greater than 25, so API 26 and up. The other checks in this class use "at least".
     */
    public static boolean isAboveApi25() {
        return (Build.VERSION.SDK_INT > 25);
    }


    @TargetApi(21)
    public static boolean isDeviceOrProfileOwner(Context context) {
        return isDeviceOwner(context) || isProfileOwner(context);
    }


    @TargetApi(21)
    public static boolean isDeviceOwner(Context context) {
        // Short-circuiting means the DevicePolicyManager is only queried on API 21 and up. Below
        // that, the result is false.
        return isAtLeastApi21() && getDevicePolicyManager(context).isDeviceOwnerApp(context.getPackageName());
    }


    @TargetApi(21)
    public static boolean isProfileOwner(Context context) {
        return isAtLeastApi21() && getDevicePolicyManager(context).isProfileOwnerApp(context.getPackageName());
    }


    private static DevicePolicyManager getDevicePolicyManager(final Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }


    /**
     * Returns true if API level is available.
     *
     * @param api api level to check.
     * @return true if current api level is at least the one passed into the
     * function.
     */
    public static boolean isAtLeastApi(int api) {
        // General form of the fixed-level checks, such as isAtLeastApi(21) == isAtLeastApi21().
        return (Build.VERSION.SDK_INT >= api);
    }
}

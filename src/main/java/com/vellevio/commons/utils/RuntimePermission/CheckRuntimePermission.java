/*
 * Runtime permission helper that shows a dedicated activity to ask the user and routes the answer
 * back through EventBus. checkPermissions reports every permission as granted straight away when
 * none is missing. Otherwise launchPermissionActivity stores the callback, sets requestInProgress
 * and starts RuntimePermissionCheckActivity, which calls requestPermissions on the shared
 * getInstance() object. The activity posts a sticky PermissionRequestResultEvent. Each registered
 * instance then clears requestInProgress and passes the arrays to its stored callback. Both
 * constructors register the new object with the default EventBus.
 */
package com.vellevio.commons.utils.RuntimePermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CheckRuntimePermission {


    /**
     * Receives the permission names, the grant codes at the same positions, and the request code
     * passed when the request was launched.
     */
    public static interface  CheckRuntimePermissionCallback {


        public void onPermissionsResult(String[] permissions, int[] grantResults, int requestCode);

    }

    private Context context;

    /**
     * Set by both request methods even when nothing has to be asked, so it records that a request
     * was attempted, not that a dialog was shown.
     */
    public boolean requested = false;
    /**
     * Guards against launching a second permission activity while one is open. It is cleared only
     * when a result event arrives.
     */
    public boolean requestInProgress = false;

    private CheckRuntimePermissionCallback callback;

    /**
     * Lazily created shared instance that the permission activity uses. Objects built with new are
     * separate and are not stored here.
     */
    private static CheckRuntimePermission instance;

    public static CheckRuntimePermission getInstance()
    {
        if(instance != null)
        {
            return instance;
        }

        instance = new CheckRuntimePermission();

        return instance;
    }


    /**
     * Registering here means this object gets every PermissionRequestResultEvent, including
     * results of requests that other instances launched.
     */
    public CheckRuntimePermission(Context context, CheckRuntimePermissionCallback callback) {
        this.context = context;
        this.callback = callback;

        registerEventBus();
    }


    private void registerEventBus()
    {
        EventBus.getDefault().register(this);
    }

    /**
     * POSTING delivers on the thread that posted the event, which for the activity's result is the
     * thread running onRequestPermissionsResult.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onPermissionRequestResultEvent(PermissionRequestResultEvent permissionRequestResultEvent)
    {

        // Cleared before the callback runs, so the callback can launch another request right away.
        requestInProgress = false;

        if(this.callback != null) {
            this.callback.onPermissionsResult(permissionRequestResultEvent.getPermissions(),
                    permissionRequestResultEvent.getGrantResults(), permissionRequestResultEvent.getRequestCode());
        }

        // Drops the sticky copy that the activity posted, so the finished result is no longer held
        // by EventBus.
        EventBus.getDefault().removeStickyEvent(PermissionRequestResultEvent.class);

    }

    /**
     * The callback is replaced even when a request is already running. In that case no activity
     * starts and the pending result goes to this new callback.
     */
    public void launchPermissionActivity(Context context, String[] permissions, int requestCode, CheckRuntimePermissionCallback callback)
    {
        setCallback(callback);

        if(!requestInProgress) {
            requestInProgress = true;

            Bundle args = new Bundle();
            // The request code travels in the extras so that the activity can pass it to the
            // system request and get it back in the result.
            args.putStringArray(RuntimePermissionCheckActivity.EXTRA_LIST_PERMISSIONS, permissions);

            args.putInt(RuntimePermissionCheckActivity.EXTRA_LIST_REQUEST_CODE, requestCode);

            Intent intent = new Intent(context, RuntimePermissionCheckActivity.class);
            intent.setAction(RuntimePermissionCheckActivity.ACTION_REQUEST_PERMISSION);
            intent.putExtras(args);
            context.startActivity(intent);
        }
    }


    /**
     * Check whether we have the needed permission
     *
     * @return true if we have the permission
     */
    public boolean hasPermission(Context context, String permission) {
        // Before API 23 permissions are granted at install time, so there is nothing to check at
        // runtime and the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(context,
                    permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Request the needed permission
     */
    public void requestPermission(Activity activity, String permission, int requestCode) {
        requested = true;
        if (!hasPermission(activity.getApplicationContext(), permission))
            ActivityCompat.requestPermissions(activity,
                    new String[]{permission}, requestCode);
    }

    public CheckRuntimePermission() {

        registerEventBus();

    }

    /**
     * Asks only for permissions not yet granted. If all are granted, no system request is made and
     * no result event follows.
     */
    public void requestPermissions(Activity activity, String[] permissions, int requestCode) {

        requested = true;
        //ArrayList with need permissions that are not granted
        ArrayList<String> permissionsWanted = new ArrayList<String>();

        for (String perm : permissions) {
            if (!hasPermission(activity.getApplicationContext(), perm)) {
                permissionsWanted.add(perm);
            }
        }
        if(permissionsWanted.size() > 0) {
            ActivityCompat.requestPermissions(activity,
                    permissionsWanted.toArray(new String[permissionsWanted.size()]), requestCode);
        }
    }



    /**
     * Helper method to abstract the use of the final callback from permission check.
     */
    public void checkPermissions(final Context context, final String[] permissions, final int requestCode, final CheckRuntimePermissionCallback callback)
    {

        //ArrayList with need permissions that are not granted
        ArrayList<String> permissionsWanted = new ArrayList<String>();

        // This scan decides only whether anything is missing. The activity receives the full list
        // and filters it again itself.
        for (String perm : permissions) {
            if (!hasPermission(context, perm)) {
                permissionsWanted.add(perm);
            }
        }
        if(permissionsWanted.size() > 0) {

            launchPermissionActivity(context, permissions, requestCode, new CheckRuntimePermissionCallback() {
                @Override
                public void onPermissionsResult(String[] pPermissions, int[] pGrantResults, int pRequestCode) {

                    // The merged result is in the caller's original order. For example, with [A,
                    // B] where A was already granted and only B was asked and denied, the system
                    // returns [B]/[-1] and the callback gets [A, B]/[GRANTED, -1].
                    String[] newPermissions = new String[permissions.length];
                    int[] newGrantResults = new int[permissions.length];

                    int index = 0;
                    for (String permission : permissions) {

                        boolean contained = false;
                        int result = -1;
                        for (int i = 0; i < pPermissions.length; i++) {
                            // Matches by name, so the order of the system's result arrays does not
                            // matter. A duplicate name takes the last matching result.
                            if (pPermissions[i].equals(permission)) {
                                contained = true;
                                result = pGrantResults[i];
                            }
                        }

                        if(!contained)
                        {
                            // not requested, so it was already granted
                            newPermissions[index] = permission;
                            newGrantResults[index] = PackageManager.PERMISSION_GRANTED;
                        }
                        else
                        {
                            newPermissions[index] = permission;
                            newGrantResults[index] = result;
                        }

                        index++;

                    }

                    callback.onPermissionsResult(newPermissions, newGrantResults, pRequestCode);

                }
            });

        }
        else
        {
            // All granted: answers synchronously with PERMISSION_GRANTED for each permission and
            // the caller's request code, without starting the activity.
            int[] grantResults = new int[permissions.length];
            for(int i= 0; i< permissions.length; i++)
            {
                grantResults[i] = PackageManager.PERMISSION_GRANTED;
            }
            if(callback != null)
            {
                callback.onPermissionsResult(permissions, grantResults, requestCode);
            }
        }

    }





    private void setCallback(CheckRuntimePermissionCallback callback)
    {
        this.callback = callback;
    }


}

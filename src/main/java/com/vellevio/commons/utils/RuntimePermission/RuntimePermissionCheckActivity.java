/*
 * Invisible hand-off activity that asks the system for the permissions named in its launch intent
 * and republishes the answer as a sticky PermissionRequestResultEvent on EventBus before
 * finishing. It does the asking through the shared CheckRuntimePermission instance.
 */
package com.vellevio.commons.utils.RuntimePermission;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

public class RuntimePermissionCheckActivity extends Activity {

    public final static String ACTION_REQUEST_PERMISSION =  "REQUEST_PERMISSION";
    public final static String EXTRA_LIST_PERMISSIONS = "EXTRA_LIST_PERMISSIONS";
    public final static String EXTRA_LIST_REQUEST_CODE = "EXTRA_LIST_REQUEST_CODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A recreated activity has a saved state, so the request is made only on first creation
        // and is not repeated after something like a rotation.
        if(savedInstanceState==null) {
            Intent intent = getIntent();

            if(intent.getAction().equals(ACTION_REQUEST_PERMISSION))
            {
                Bundle args = intent.getExtras();

                CheckRuntimePermission checkRuntimePermission = CheckRuntimePermission.getInstance();

                String[] permissions = args.getStringArray(EXTRA_LIST_PERMISSIONS);
                // If every permission is already granted, requestPermissions asks for nothing, so
                // no result callback follows.
                checkRuntimePermission.requestPermissions(this, permissions, args.getInt(EXTRA_LIST_REQUEST_CODE));

            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Posted sticky so the result stays stored until CheckRuntimePermission removes it. It
        // carries the system's arrays, which contain only the permissions actually asked.
        EventBus.getDefault().postSticky(new PermissionRequestResultEvent(permissions, grantResults, requestCode));

        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}

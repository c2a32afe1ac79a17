package com.vellevio.workplace.core.settings.reset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.vellevio.android.action.INIT_RESET, sent by the log-on when the server answers
 * with a wipe: resets the app as the start does for a wipe, acknowledging the notification code,
 * and starts it again.
 */
public class InitResetBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ResetHelper.reset(context, intent.getLongExtra("extraNotificationCode", 0), true);
    }
}

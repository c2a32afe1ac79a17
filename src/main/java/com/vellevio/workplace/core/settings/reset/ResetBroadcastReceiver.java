package com.vellevio.workplace.core.settings.reset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vellevio.account.login.LoginLoader;

/**
 * Receives com.vellevio.android.START_RESET, sent by the log-on before it replaces an existing
 * account: deletes the old account's data and answers with LoginLoader.ACTION_RESET_RESPONSE. The
 * account itself is left to the log-on.
 */
public class ResetBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ResetHelper.resetBrowsingService(context);
        ResetHelper.deleteAllFiles(context);
        ResetHelper.clearCorporateDriveConf(context);
        ResetHelper.deleteAllDatabases(context);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(LoginLoader.ACTION_RESET_RESPONSE));
    }
}

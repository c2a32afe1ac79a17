package com.vellevio.account.authenticate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.vellevio.account.R;

/**
 * Receives the broadcast sent when an account was requested to be added from outside the app and shows a hint.
 */
public class AccountFromTPMBroadcastReceiver extends BroadcastReceiver {
    /**
     * Sent by CortadoAccountAuthenticator.addAccount, limited to this app's package, when an add
     * request lacks the start-from-app key.
     */
    public static final String ACTION_ACCOUNT_FROM_TPM = "com.vellevio.account.ACTION_ACCOUNT_FROM_TPM";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_ACCOUNT_FROM_TPM)) {
            Toast.makeText(context, R.string.auth_account_from_tpm, Toast.LENGTH_LONG).show();
        }
    }

}

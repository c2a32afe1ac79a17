package com.vellevio.printing.task;

import android.content.Context;

import com.vellevio.account.ccs.CCSAccount;
import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.LogonFailedException;

/**
 * this job refresh the existing CCS account setting
 * after sucessful update it refreshes the CCS account model object
 * so the actual account and credentials will be provided for the print service connection
 */
public class RefreshCCSAccountTask implements Runnable {

    private Context context;
    private RefreshCCSAccountTaskCallback callback;
    private Throwable error = null;

    /**
     * generic constructor
     *
     * @param context
     * @param callback
     */
    public RefreshCCSAccountTask(Context context, RefreshCCSAccountTaskCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * the main method which does the work
     */
    @Override
    public void run() {
        // The callback gets exactly one result: null on success, the thrown exception if the
        // update fails, or LogonFailedException when account or credentials are still missing
        // afterwards. It runs on whatever thread executes this Runnable.
        try {
            // updating the CCS account configuration and refreshing the managers account object
            CCSAccountManager.getInstance().forceConfigurationUpdate(context);
        } catch (Exception e) {
            callback.onResult(e);
            return;
        }
        // update the account object
        CCSAccount ccsAcount = CCSAccountManager.getInstance().getCcsAccount(context);
        // check the account object - if it's still empty, the update has failed
        if (ccsAcount.getAccount() != null && ccsAcount.getCredentials() != null) {
            // callback method to return the update result
            callback.onResult(null);
        } else {
            callback.onResult(new LogonFailedException());
        }
    }

    /**
     * call back interface for the result getter
     */
    public interface RefreshCCSAccountTaskCallback {
        void onResult(Throwable e);
    }
}

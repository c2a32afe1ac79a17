/*
 * Runs the reset work in the background after ResetHelper.reset enqueues it. It cancels the
 * browsing service, deletes the app's files and corporate drive preferences, optionally reports a
 * notify code to the bundle server, then deletes the databases and removes the account.
 * Afterwards, depending on the restart extra, it either posts a sticky ResetDoneEvent, which
 * closes ResetActivity, and opens the initialization screen, or it opens the finish-application
 * screen.
 */
package com.vellevio.workplace.core.settings.reset;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.vellevio.account.authenticate.AccountHelper;
import com.vellevio.account.ccs.CCSAccount;
import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.request.hello.HelloRequester;
import com.vellevio.android.utilslibrary.errorhandling.FinishApplicationActivity;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.initialization.InitActivity;

import java.net.MalformedURLException;

import org.greenrobot.eventbus.EventBus;

/**
 * JobIntentService for stuff that should be done if a reset happens.
 * <p>
 * Usage: call enqueue with data - that's the EntryPoint
 * </p>
 */
public class ResetIntentService extends JobIntentService {

    public static final String KEY_EXTRA_RESTART_APPLICATION = "keyExtraRestartApplication";
    public static final String KEY_EXTRA_NOTIFY_CODE = "keyExtraNotifyCode";
    /**
     * JobIntentService needs one fixed job id per service, and enqueue passes it for every
     * request.
     */
    final static int JOB_ID = 1007;
    private final String tag = GenericUtils.getClassSimpleName(ResetIntentService.class);

    static void enqueue(Context context, Intent work) {
        enqueueWork(context, ResetIntentService.class, JOB_ID, work);
    }

    @Override
    @TargetApi(21)
    protected void onHandleWork(Intent intent) {
        // Null when the caller supplied no notify code, which skips the notification below.
        Long notifyCode = (Long) intent.getSerializableExtra(KEY_EXTRA_NOTIFY_CODE);

        ResetHelper.resetBrowsingService(this);
        ResetHelper.deleteAllFiles(this);
        ResetHelper.clearCorporateDriveConf(this);

        // The notification runs before clearAccount, because it reads the user name, password and
        // server from the account that clearAccount removes.
        if (notifyCode != null) {
            sendHelloNotification(notifyCode);
        }

        // Database and account clean-up each catch and log their own failures, so one failing step
        // does not stop the other or the closing navigation.
        try {
            ResetHelper.deleteAllDatabases(this);
        } catch (Exception e) {
            Log.e(tag, "Exception while clearing the databases", e);
        }
        try {
            ResetHelper.clearAccount(this);
        } catch (Exception e) {
            Log.e(tag, "Exception while clearing the account", e);
        }

        if (intent.getBooleanExtra(KEY_EXTRA_RESTART_APPLICATION, false)) {
            // Posted sticky so ResetActivity receives it even if it registers with the bus after
            // this point.
            EventBus.getDefault().postSticky(new ResetDoneEvent());
            startActivity(InitActivity.Companion.createIntent(this));
        } else {
            startActivity(FinishApplicationActivity.Companion.createIntent(this));
        }
    }

    private void sendHelloNotification(Long notifyCode) {
        CCSAccountManager accountManager = CCSAccountManager.getInstance();
        CCSAccount cortadoAccount = accountManager.getCcsAccount(this);

        // With no account there are no credentials, so no notification is sent.
        if (cortadoAccount != null) {
            try {
                AccountHelper accountHelper = new AccountHelper(this);
                String bundleServer = accountHelper.getUserData("bundleServer");
                String userName = cortadoAccount.getAccount().name;
                String userPass = accountManager.getUserPassword(this);
                HelloRequester helloRequester = new HelloRequester(this, null);
                helloRequester.fetchHelloWithNotify(bundleServer, userName, userPass,
                        Long.toString(notifyCode));
            } catch (XCBStatusException | HttpResponseException | MalformedURLException | ConnectFailedException
                    | NotificationException | ServerLicenseException | LogonFailedException e) {
                // Request failures are only printed, so the reset carries on without the
                // notification.
                e.printStackTrace();
            }
        }

    }


}

/*
 * Checks how the app reacts to notifications that the stub server holds for the user. One kind
 * opens the lock screen with the inactivity reason. Another opens the reset screen and queues
 * reset work, which the test runs and then expects files and accounts to be gone and the log-on
 * screen to come next. In each case the server's notification for the user reads zero afterwards,
 * and the second test reaches the reset through a log-on after log-out instead of an app start.
 */
package com.vellevio.workplace.core.settings.reset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.vellevio.account.login.LoginActivity;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.RecordingJobScheduler;
import com.vellevio.workplace.core.settings.SettingsTestBase;
import com.vellevio.workplace.core.notify.NotifyLockScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The recording job scheduler shadow keeps the enqueued work items, which the tests take from its
 * work list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class ServerNotificationsTest extends SettingsTestBase {

    @Test
    public void lockShowsItsReasonAndSaysHelloAndWipeStartsAgainAtTheLogOnScreen() throws Exception {
        logOn();
        server.setNotify(USER, 2, 4);
        Activity lock = startApp();
        assertTrue(lock instanceof NotifyLockScreenActivity);
        assertEquals(context.getString(R.string.lock_reason_inactivity),
                ((TextView) lock.findViewById(R.id.tv_lock_reason)).getText().toString());
        assertEquals(0, server.getNotify(USER));

        server.setNotify(USER, 1, 0);
        // Cleared so that index 0 is the work enqueued by the reset that follows.
        RecordingJobScheduler.work.clear();
        Activity reset = startApp();
        assertTrue(reset instanceof ResetActivity);
        // The work ResetHelper enqueued is run here.
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        assertEquals(ResetIntentService.class.getName(), jobs.getPendingJob(ResetIntentService.JOB_ID).getService().getClassName());
        Robolectric.buildService(ResetIntentService.class).create().get().onHandleWork(RecordingJobScheduler.work.get(0));
        assertEquals(0, context.getFilesDir().list().length);
        assertEquals(0, AccountManager.get(context).getAccounts().length);
        assertEquals(0, server.getNotify(USER));
        assertTrue(follow(reset) instanceof LoginActivity);
    }

    @Test
    public void wipeAnsweredToTheLogOnResetsSaysHelloAndStartsAgainAtTheLogOnScreen() throws Exception {
        Activity browsing = openSettings();
        logOut(browsing, DialogInterface.BUTTON_POSITIVE);
        Activity login = follow(browsing);
        server.setNotify(USER, 1, 0);
        // Cleared after the log-out, so the first recorded work is the one the log-on triggers.
        RecordingJobScheduler.work.clear();

        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        // Logging on while the notification is pending leads to the reset screen.
        Activity reset = follow(login);
        assertTrue(reset instanceof ResetActivity);
        Robolectric.buildService(ResetIntentService.class).create().get().onHandleWork(RecordingJobScheduler.work.get(0));
        assertEquals(0, server.getNotify(USER));
        assertEquals(0, AccountManager.get(context).getAccounts().length);
        assertTrue(follow(reset) instanceof LoginActivity);
    }
}

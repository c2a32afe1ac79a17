/*
 * Walks through the reset from the settings screen: confirming the reset question opens the reset
 * screen with its info text and schedules a job for the reset service. The test then runs that
 * service's work with the restart extra and expects the log-on screen with empty server and user
 * fields, no account, and the default sort for the remote root.
 */
package com.vellevio.workplace.core.settings.reset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.vellevio.account.authenticate.AccountHelper;
import com.vellevio.account.login.LoginActivity;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.sorting.SortManager;
import com.vellevio.workplace.core.settings.SettingsTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ResetTest extends SettingsTestBase {

    @Test
    public void resetRemovesTheAccountAndSortAndStartsAtAnEmptyLogOnScreen() throws Exception {
        Activity browsing = openSettings();
        // The sort is non-default, so reading the default at the end shows that the reset removed
        // it.
        SortManager.saveSortPreference(context, Path.remoteRoot(), SortManager.CATEGORY_SIZE, SortManager.ORDER_DESCENDING);

        browsing.findViewById(R.id.tv_setting_reset).performClick();
        // Idling lets the dialog fragment attach before it is looked up by its tag.
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) ((FragmentActivity) browsing).getSupportFragmentManager().findFragmentByTag("reset");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity reset = follow(browsing);
        assertSame(ResetActivity.class, reset.getClass());
        assertEquals(context.getString(R.string.set_reset_dialog_content), text(reset, R.id.infoText));

        // Robolectric's JobScheduler keeps the job but not its work: the work ResetHelper enqueued is run here.
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // The pending job under JOB_ID must target the reset service, which shows the work was
        // enqueued before the test runs it by hand.
        assertEquals(ResetIntentService.class.getName(), jobs.getPendingJob(ResetIntentService.JOB_ID).getService().getClassName());
        Robolectric.buildService(ResetIntentService.class).create().get().onHandleWork(new Intent()
                .putExtra(ResetIntentService.KEY_EXTRA_RESTART_APPLICATION, true));
        // With the restart extra set, the reset screen goes on to the log-on screen.
        Activity login = follow(reset);
        assertSame(LoginActivity.class, login.getClass());
        assertEquals("", text(login, R.id.server));
        assertEquals("", text(login, R.id.username));
        assertNull(new AccountHelper(context).getAccount());
        assertEquals(SortManager.DEFAULT_CATEGORY, (int) SortManager.loadSortPreference(context, Path.remoteRoot()).first);
    }
}

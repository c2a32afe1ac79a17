/*
 * Covers two start-up failure paths. With an account stored but the server stopped, InitActivity
 * shows an error dialog; its negative button starts another attempt with a new dialog, and its
 * positive button finishes the activity. A thread dying of an uncaught exception schedules an
 * alarm that restarts InitActivity in a new, cleared task, and the process is killed.
 */
package com.vellevio.workplace.core.initialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

import com.vellevio.workplace.core.AppTestBase;
import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class StartUpErrorTest extends AppTestBase {

    @Test
    public void unreachableServerShowsTheErrorDialogWhichTriesAgainAndClosesTheApp() throws Exception {
        // Logging on first stores an account, so the next start contacts the server instead of
        // stopping at the log-on screen.
        logOn();
        server.stop();

        Activity init = startApp();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(init instanceof InitActivity);
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.ntf_title_error), shadowOf(dialog).getTitle().toString());
        // A refused connection is no unknown host: the dialog names no cause.
        assertEquals(context.getString(R.string.error_unknown), shadowOf(dialog).getMessage().toString());

        // The negative button tries again; following init runs that attempt, which fails the same
        // way and shows a new dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        follow(init);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());

        // The positive button closes the app, and idling the main looper runs the queued work
        // before isFinishing is checked.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(init.isFinishing());
    }

    @Test
    public void aCrashOnAnyThreadEndsTheProcessAndSchedulesAFreshStart() throws Exception {
        // The exception goes uncaught on a plain thread, so only a default uncaught-exception
        // handler can react to it.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        worker.start();
        // join ensures the thread, and whatever handled its exception, has finished before the
        // alarm and the kill are checked.
        worker.join();

        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // The alarm's PendingIntent is unwrapped through its shadow to reach the intent it would
        // start.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(InitActivity.class.getName(), restart.getComponent().getClassName());
        // Only the two task flags are masked out, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

package com.vellevio.workplace.core.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.vellevio.workplace.core.AppTestBase;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.sorting.SortDatabaseHelper;

import org.junit.Before;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Logs on and opens the settings screen from the browsing screen's drawer. */
public abstract class SettingsTestBase extends AppTestBase {

    /** The sort database is opened once per process; each test opens it in its own application's files. */
    @Before
    public void openSortDatabaseAnew() {
        ReflectionHelpers.setStaticField(SortDatabaseHelper.class, "instance", null);
    }

    protected Activity openSettings() throws Exception {
        Activity browsing = logOn();
        settle();
        browsing.findViewById(R.id.settings).performClick();
        settle();
        return browsing;
    }

    /** Chooses log-out in the settings and answers its question with this button. */
    protected static void logOut(Activity browsing, int button) {
        browsing.findViewById(R.id.tv_setting_logout).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment logout = (DialogFragment) ((FragmentActivity) browsing).getSupportFragmentManager().findFragmentByTag("logout");
        ((AlertDialog) logout.getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets background work and the main looper run until the screen starts an activity. */
    protected static Intent nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        assertTrue("no activity started", false);
        return null;
    }
}

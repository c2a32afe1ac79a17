/*
 * Creates a public link for a server file from the context action and follows the result. It
 * checks the chosen validity and the link the stub server records. It also checks the chooser that
 * offers copying and another text-sharing app, and the clipboard contents. The scheduled job is
 * captured by RecordingJobScheduler and run by hand through the service's onHandleWork, so the
 * link is made inside the test. The second test finishes the job while the activity is paused and
 * checks that the dialog is gone after resume.
 */
package com.vellevio.workplace.core.browsing;

import static com.vellevio.workplace.core.browsing.BrowsingScreen.contextAction;
import static com.vellevio.workplace.core.browsing.BrowsingScreen.longPress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.NumberPicker;

import androidx.fragment.app.FragmentActivity;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.RecordingJobScheduler;
import com.vellevio.workplace.core.browsing.share.publiclink.CopyToClipboardActivity;
import com.vellevio.workplace.core.browsing.share.publiclink.GetPublicLinkIntentService;
import com.vellevio.workplace.core.browsing.share.publiclink.PublicLinkDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

import fileserver.StubFileServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class PublicLinkTest extends BrowsingTestBase {

    @Test
    public void linkOfChosenValidityIsOfferedAndCopiedToTheClipboard() throws Exception {
        // Another app that shares text: the chooser lists the copy entry first, then that app.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Send";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        longPress(browsing, "Welcome.txt");
        contextAction(browsing, R.id.action_create_link);
        AlertDialog dialog = BrowsingScreen.dialog(browsing, PublicLinkDialogFragment.TAG);

        // Hours instead of days: 6 hours.
        choose(dialog.findViewById(R.id.np_unit), 0);
        choose(dialog.findViewById(R.id.np_value_hours), 5);
        assertEquals("6 " + context.getString(R.string.shr_hours), text(dialog.getWindow().getDecorView(), R.id.tv_link_validity));
        // Clearing the recorded work first makes index 0 below the job queued by this positive
        // press.
        RecordingJobScheduler.work.clear();
        BrowsingScreen.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The service is created and its onHandleWork called directly with the captured intent, so
        // the link request runs on the test thread.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(GetPublicLinkIntentService.class).create().get(),
                "onHandleWork", ClassParameter.from(Intent.class, RecordingJobScheduler.work.get(0)));
        // Idling the main looper delivers the result to the activity, after which the dialog
        // fragment must be gone.
        ShadowLooper.idleMainLooper();
        assertNull(((FragmentActivity) browsing).getSupportFragmentManager().findFragmentByTag(PublicLinkDialogFragment.TAG));

        List<StubFileServer.Link> links = server.getLinks();
        StubFileServer.Link link = links.get(links.size() - 1);
        assertEquals("\\Documents\\Welcome.txt", link.path);
        // expires is in seconds; the added 60 covers time passed since the request, so a 6-hour
        // link made moments ago gives (21600 - a few + 60) / 3600 = 6.
        long hours = (link.expires - System.currentTimeMillis() / 1000 + 60) / 3600;
        assertEquals(6, hours);

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's main intent targets the registered text-sharing app, and the copy entry
        // comes first among the initial intents.
        assertEquals("com.example.mail", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getPackage());
        Intent copy = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(CopyToClipboardActivity.class.getName(), copy.getComponent().getClassName());
        // CopyToClipboardActivity finishes as soon as it is launched, having copied the link.
        assertTrue(launch(copy).isFinishing());
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals(link.url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(context.getString(R.string.shr_copied_to_clipboard), text(ShadowToast.getLatestToast().getView(), R.id.tv_details));
    }

    @Test
    public void linkDoneWhileTheScreenIsPausedClosesTheDialogOnResume() throws Exception {
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        longPress(browsing, "Welcome.txt");
        contextAction(browsing, R.id.action_create_link);
        RecordingJobScheduler.work.clear();
        BrowsingScreen.press(BrowsingScreen.dialog(browsing, PublicLinkDialogFragment.TAG), DialogInterface.BUTTON_POSITIVE);

        // performPause is called through reflection so the activity is paused when the job's
        // result arrives.
        ReflectionHelpers.callInstanceMethod(browsing, "performPause");
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(GetPublicLinkIntentService.class).create().get(),
                "onHandleWork", ClassParameter.from(Intent.class, RecordingJobScheduler.work.get(0)));
        ShadowLooper.idleMainLooper();
        // Resuming after the link is done must leave no dialog behind.
        ReflectionHelpers.callInstanceMethod(browsing, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "resumed"));
        ShadowLooper.idleMainLooper();
        assertNull(((FragmentActivity) browsing).getSupportFragmentManager().findFragmentByTag(PublicLinkDialogFragment.TAG));
    }

    /** Turns the picker as a swipe would, telling its listener. */
    private static void choose(NumberPicker picker, int index) {
        // Passing true to setValueInternal notifies the value-change listener, which setValue
        // alone would not.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, index), ClassParameter.from(boolean.class, true));
    }
}

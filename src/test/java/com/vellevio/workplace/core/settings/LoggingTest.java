/*
 * Drives the log-level row of the settings screen through a full cycle. Enabling logging creates
 * the log file, and the report row then sends a mail intent carrying a zip of the log through the
 * app's FileProvider. Unchecking the box asks for confirmation before deleting: cancelling
 * re-checks the box and keeps logging and the file, while confirming turns logging off, deletes
 * the file and makes the report row unclickable again.
 */
package com.vellevio.workplace.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.android.utilslibrary.logging.LogzUtil;
import com.vellevio.workplace.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest extends SettingsTestBase {

    @Test
    public void turnsTheLogOnSendsItByMailAndDeletesItWhenTurnedOff() throws Exception {
        Activity browsing = openSettings();
        CheckBox log = browsing.findViewById(R.id.cb_log_level);
        File logFile = new File(context.getFilesDir(), Logz.LOG_FILE_NAME);
        assertFalse(log.isChecked());
        assertFalse(browsing.findViewById(R.id.tv_settings_report).isClickable());

        browsing.findViewById(R.id.tv_settings_log_level).performClick();
        assertTrue(LogzUtil.isLoggingEnabled(context));
        assertTrue(logFile.exists());

        // Grants storage permissions before the report click, which writes the zip under the
        // public downloads folder.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // On a device the public downloads lie inside external storage; Robolectric keeps them apart,
        // and FileProvider keeps the roots of the first test that used it.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // Emptying FileProvider's static cache makes the next URI build its roots from the
        // external storage directory set on the line above.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        browsing.findViewById(R.id.tv_settings_report).performClick();
        // The zip is built before the send intent starts, so nextStarted polls until the intent
        // shows up.
        Intent mail = nextStarted(browsing);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.vellevio.workplace.core.fileprovider", attachment.getAuthority());
        // The read-grant flag lets the receiving mail app open the content URI.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI's last segment is the zip's file name, which is looked up in the public
        // downloads folder.
        File zipFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), attachment.getLastPathSegment());
        // The path is the provider root name external_files followed by the folder below external
        // storage, which holds only because external storage was set to the downloads folder's
        // parent above.
        assertEquals("/external_files/Download/" + zipFile.getName(), attachment.getPath());
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            // The first entry must be the plain log file, and its text must begin with the
            // start-of-log header.
            assertEquals(Logz.PLAIN_LOG_FILE_NAME, zip.getNextEntry().getName());
            assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).startsWith("----- START OF LOG -----"));
        }

        // Cancel keeps the log.
        log.setChecked(false);
        // Unchecking opens the confirm dialog; the negative button puts the check back.
        answer(browsing, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(log.isChecked());
        assertTrue(LogzUtil.isLoggingEnabled(context));
        assertTrue(logFile.exists());

        log.setChecked(false);
        answer(browsing, DialogInterface.BUTTON_POSITIVE);
        assertFalse(LogzUtil.isLoggingEnabled(context));
        assertFalse(logFile.exists());
        assertFalse(browsing.findViewById(R.id.tv_settings_report).isClickable());
    }

    /**
     * Idles the main looper so the dialog fragment is attached before the lookup by its tag,
     * clicks the given button, then idles again so the click's posted work finishes before the
     * caller's asserts.
     */
    private static void answer(Activity browsing, int button) {
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) ((FragmentActivity) browsing).getSupportFragmentManager()
                .findFragmentByTag(ConfirmDeleteLogFileDialogFragment.TAG);
        ((AlertDialog) confirm.getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}

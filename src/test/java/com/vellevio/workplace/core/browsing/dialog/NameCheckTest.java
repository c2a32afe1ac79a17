/*
 * Shows EditTextDialogFragment in a bare FragmentActivity and checks which names disable the OK
 * button and which message appears below the field. The existing-name map passed to the dialog
 * pairs a name with the message used to refuse it.
 */
package com.vellevio.workplace.core.browsing.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.vellevio.workplace.core.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class NameCheckTest {

    @After
    public void stopKoin() {
        // Koin's global context is stopped after the test so that a later one can start it again.
        DefaultContextExtKt.stopKoin();
    }

    @Test
    public void theNameDialogRefusesBadNamesWithItsMessages() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HashMap<String, String> existing = new HashMap<>();
        // The key is lower case, yet "DOCUMENTS" is refused with this message below, so typed
        // names are matched without regard to case.
        existing.put("documents", activity.getString(R.string.brw_folder_already_exists));
        EditTextDialogFragment fragment = EditTextDialogFragment.newInstance("Rename", "Documents", true, existing);
        fragment.show(activity.getSupportFragmentManager(), EditTextDialogFragment.CLASS_NAME);
        // Idling the main looper lets the fragment create and show its dialog before the views are
        // read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        EditText input = DialogViews.input(dialog);
        TextView error = DialogViews.error(dialog);
        View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // The unchanged name is refused without a message, an emptied one too.
        assertFalse(ok.isEnabled());
        assertEquals(View.GONE, error.getVisibility());
        input.setText("");
        assertFalse(ok.isEnabled());
        assertEquals(View.GONE, error.getVisibility());

        // 256 characters are refused as too long.
        char[] longName = new char[256];
        Arrays.fill(longName, 'a');
        assertRefused(input, error, ok, new String(longName), R.string.brw_input_too_long);
        // 254 letters plus a space make 255 characters; this name is refused for its ending, not
        // for its length.
        assertRefused(input, error, ok, new String(longName, 0, 254) + " ", R.string.brw_input_ends_invalid);
        assertRefused(input, error, ok, " .profile", R.string.brw_input_starts_invalid);
        // Each of these ten characters is refused, each inside an otherwise valid name.
        for (String bad : new String[]{"a/b", "a\\b", "a|b", "a<b", "a>b", "a?b", "a:b", "a\"b", "a*b", "a%b"}) {
            assertRefused(input, error, ok, bad, R.string.brw_input_invalid_characters);
        }
        assertRefused(input, error, ok, "DOCUMENTS", R.string.brw_folder_already_exists);
    }

    /**
     * Sets the text and expects OK disabled and the given message visible. The name is used as the
     * assertion message so a failing case shows itself.
     */
    private static void assertRefused(EditText input, TextView error, View ok, String name, int message) {
        input.setText(name);
        assertFalse(name, ok.isEnabled());
        assertEquals(name, input.getContext().getString(message), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
    }
}

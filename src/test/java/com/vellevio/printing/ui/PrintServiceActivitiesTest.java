/*
 * Drives two print-service screens under Robolectric and checks what they hand back or keep. The
 * advanced-options screen gets a print job in the print system's job extra. Once Done is tapped,
 * it must finish with RESULT_OK and return the job with the chosen duplex option, keeping its
 * other settings such as copies. The settings screen's show-dialog checkbox must survive the
 * screen being destroyed and opened anew.
 */
package com.vellevio.printing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.vellevio.printing.R;
import com.vellevio.printing.service.CcsPrintService;
import com.vellevio.workplace.core.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The activities that the print system opens from the service's printservice meta-data. */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceActivitiesTest extends AppTestBase {

    @Test
    public void advancedOptionsStoreTheChosenDuplexOnTheJob() {
        PrintJobInfo job = new PrintJobInfo();
        job.setId(new PrintJobId());
        // Three copies is set only so the test can check below that the returned job keeps its
        // other fields.
        job.setCopies(3);
        Intent intent = new Intent().putExtra("android.intent.extra.print.PRINT_JOB_INFO", job);
        Activity activity = Robolectric.buildActivity(AdvancedOptionsActivity.class, intent).setup().get();

        ((Spinner) activity.findViewById(R.id.duplex_spinner)).setSelection(2);
        activity.findViewById(R.id.done_button).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PrintJobInfo result = shadowOf(activity).getResultIntent().getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
        // The test expects spinner position 2, chosen above, to be stored as the option value 3.
        assertEquals(3, result.getAdvancedIntOption(CcsPrintService.OPTION_DUPLEX));
        assertEquals(3, result.getCopies());
    }

    @Test
    public void theShowDialogChoiceIsKept() {
        ActivityController<PrintServiceSettingsActivity> first = Robolectric.buildActivity(PrintServiceSettingsActivity.class).setup();
        CheckBox box = first.get().findViewById(R.id.show_dialog_checkbox);
        assertFalse(box.isChecked());
        box.performClick();
        // The first screen is paused, stopped and destroyed before a second one is built, so the
        // checked state can only come back through what the screen stored, not through the old
        // views.
        first.pause().stop().destroy();

        PrintServiceSettingsActivity again = Robolectric.buildActivity(PrintServiceSettingsActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.show_dialog_checkbox)).isChecked());
        assertTrue(again.isShowDialog());
    }
}

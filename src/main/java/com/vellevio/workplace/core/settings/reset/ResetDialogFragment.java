/*
 * Asks the user to confirm a reset. On confirmation ResetHelper.reset shows the reset progress
 * screen, enqueues ResetIntentService with the restart flag set and finishes the host activity,
 * while cancel just dismisses.
 */
package com.vellevio.workplace.core.settings.reset;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.StyleableAlertDialog;

/**
 * DialogFragment to confirm a reset.
 */
public class ResetDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new StyleableAlertDialog(getActivity());
        dialog.setTitle(R.string.set_reset);
        String dialogContent = getString(R.string.set_reset_dialog_content);
        dialog.setMessage(dialogContent);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.app_ok), new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Passing null for the notify code means the reset service sends no notification,
                // and true makes it post ResetDoneEvent and reopen the initialization screen when
                // done.
                ResetHelper.reset(ResetDialogFragment.this.getActivity(), null, true);
            }
        });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.app_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ResetDialogFragment.this.dismiss();
            }
        });

        return dialog;

    }
}

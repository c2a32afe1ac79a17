/*
 * Builds a logout confirmation dialog on a styled alert dialog whose custom layout asks the logout
 * label as a question. Confirming hands the host activity to ResetHelper.restartWorkplace, which
 * cancels the browsing service, opens the initialization screen and finishes that activity, while
 * cancelling only dismisses.
 */
package com.vellevio.workplace.core.settings.reset;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.StyleableAlertDialog;

public class LogoutDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new StyleableAlertDialog(getActivity());

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.set_logout, null);
        TextView descriptionText = view.findViewById(R.id.tv_description);
        // Appends a question mark to the logout label, so the description reads as a question.
        descriptionText.setText(getString(R.string.set_logout) + "?");
        dialog.setView(view);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.set_logout), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // restartWorkplace casts its context to Activity, so this relies on getActivity
                // returning the hosting activity.
                ResetHelper.restartWorkplace(getActivity());
            }
        });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.app_cancel), new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        return dialog;
    }
}

/*
 * Shows a confirmation dialog asking whether to apply the edits made to a shared project. The
 * result goes to the target fragment through onActivityResult, RESULT_OK for apply and
 * RESULT_CANCELED for cancel, before the dialog dismisses itself. It takes no arguments and keeps
 * no state, so recreation only rebuilds the same dialog.
 */
package com.vellevio.workplace.core.sharedprojects;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.StyleableAlertDialog;

public class SaveSharedProjectChangesDialogFragment extends DialogFragment {

    /**
     * Request code a caller can pass when setting this dialog's target fragment.
     */
    public static final int REQUEST_CODE = 41208;

    public static final String TAG = GenericUtils.getClassSimpleName(SaveSharedProjectChangesDialogFragment.class);

    private Button applyButton;
    private Button cancelButton;


    /**
     * Needs no arguments because the title and message come entirely from fixed string resources.
     */
    public static SaveSharedProjectChangesDialogFragment newInstance() {
        return new SaveSharedProjectChangesDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();

        AlertDialog dialog = new StyleableAlertDialog(activity);

        dialog.setTitle(R.string.sp_title_edit_project_apply_changes);
        dialog.setMessage(getString(R.string.sp_edit_project_apply_changes));

        // Apply hands RESULT_OK to the target with its request code and no data Intent, then
        // closes the dialog.
        dialog.setButton(Dialog.BUTTON_POSITIVE, getText(R.string.sp_app_apply), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The caller must have set a target fragment before showing the dialog, since it
                // is called directly here.
                getTargetFragment().onActivityResult(
                        getTargetRequestCode(), Activity.RESULT_OK, null);
                SaveSharedProjectChangesDialogFragment.this.dismiss();
            }
        });

        dialog.setButton(Dialog.BUTTON_NEGATIVE, getText(R.string.app_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel reports RESULT_CANCELED so the target can tell a cancel apart from apply.
                getTargetFragment().onActivityResult(
                        getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                SaveSharedProjectChangesDialogFragment.this.dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

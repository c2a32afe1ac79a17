/*
 * Shows a confirmation dialog asking whether to resend the invitation for one project and reports
 * the choice to the target fragment. The project is put into the arguments by newInstance and read
 * back each time the dialog is built. Its display name is HTML-escaped before being inserted into
 * the formatted message, which is then rendered by Html.fromHtml. Markup in the string resource
 * therefore applies, while the name's own characters show as typed. Each button reports RESULT_OK
 * or RESULT_CANCELED with the target request code and then dismisses the dialog.
 */
package com.vellevio.workplace.core.sharedprojects;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.StyleableAlertDialog;

public class ResendInvitationDialogFragment extends DialogFragment {

    /**
     * Request code a caller can pass when setting this dialog's target fragment.
     */
    public static final int REQUEST_CODE = 6593;

    private static final String KEY_PROJECT = "keyProject";


    /**
     * Read from the arguments on every onCreateDialog, so it needs no saved state of its own.
     */
    private Project project;

    public static final String TAG = GenericUtils.getClassSimpleName(ResendInvitationDialogFragment.class);

    public static ResendInvitationDialogFragment newInstance(Project project) {
        ResendInvitationDialogFragment fragment = new ResendInvitationDialogFragment();

        Bundle argsBundle = new Bundle();
        argsBundle.putParcelable(KEY_PROJECT, project);

        fragment.setArguments(argsBundle);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getArguments() != null) {
            this.project = getArguments().getParcelable(KEY_PROJECT);
        }

        AlertDialog dialog = new StyleableAlertDialog(getActivity());

        dialog.setTitle(getString(R.string.sp_manage_resend_inivitation_dialog_title));

        // For example, a name "A&B" is encoded to "A&amp;B", and fromHtml then shows "A&B" instead
        // of treating the name as markup.
        dialog.setMessage(Html.fromHtml(String.format(
                getString(R.string.sp_manage_resend_inivitation_dialog_message),
                TextUtils.htmlEncode(this.project.getDisplayName())
        )));

        dialog.setButton(Dialog.BUTTON_POSITIVE, getText(R.string.sp_manage_project_menu_item_resend), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The caller must have set a target fragment; it gets RESULT_OK with its request
                // code and no data Intent.
                getTargetFragment().onActivityResult(
                        getTargetRequestCode(), Activity.RESULT_OK, null);
                ResendInvitationDialogFragment.this.dismiss();
            }
        });

        dialog.setButton(Dialog.BUTTON_NEGATIVE, getText(R.string.app_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel reports RESULT_CANCELED instead of silently closing, so the target always
                // learns the outcome of a button press.
                getTargetFragment().onActivityResult(
                        getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                ResendInvitationDialogFragment.this.dismiss();
            }
        });

        return dialog;
    }


}

/*
 * Asks the user to confirm leaving a shared project, naming the project from the arguments in an
 * HTML-formatted message. The positive button reports RESULT_OK and the negative button reports
 * RESULT_CANCELED to the target fragment's onActivityResult, both without data, and then
 * dismisses. Dismissing with back or an outside touch calls nothing, because only the two buttons
 * notify the target.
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

/**
 * Dialog to ask the user if the project should really be left.
 */
public class LeaveSharedProjectDialogFragment extends DialogFragment {

    public static final String TAG = GenericUtils.getClassSimpleName(LeaveSharedProjectDialogFragment.class);
    private static final String KEY_PROJECT = "keyProject";
    /**
     * Request code callers can pass to setTargetFragment. It comes back through
     * getTargetRequestCode.
     */
    public static final int REQUEST_CODE = 36238;

    private Project project;

    public LeaveSharedProjectDialogFragment() {
    }

    /**
     * @param project Project that has to be left.
     *
     * @return A new instance of fragment LeaveSharedProjectDialogFragment.
     */
    public static LeaveSharedProjectDialogFragment newInstance(Project project) {
        LeaveSharedProjectDialogFragment fragment = new LeaveSharedProjectDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PROJECT, project);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        project = getArguments().getParcelable(KEY_PROJECT);
        AlertDialog dialog = new StyleableAlertDialog(getActivity());
        dialog.setTitle(getString(R.string.sp_manage_leave_project_dialog_title));
        // The display name is HTML-escaped before it goes into the HTML template, so characters
        // such as '<' or '&' in a name appear as text instead of being parsed by Html.fromHtml.
        dialog.setMessage(Html.fromHtml(String.format(
                getString(R.string.sp_manage_leave_project_dialog_message),
                TextUtils.htmlEncode(project.getDisplayName()))));

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.sp_manage_project_menu_item_leave_project),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The target is notified before dismiss so that it gets the result while
                        // this dialog is still attached.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                        dismiss();
                    }
                });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.app_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel is reported explicitly, so the caller can tell a declined leave
                        // from a dismissal, which sends nothing.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                        dismiss();
                    }
                });

        return dialog;
    }
}

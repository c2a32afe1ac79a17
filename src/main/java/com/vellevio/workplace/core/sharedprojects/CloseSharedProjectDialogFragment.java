/*
 * Shows a dialog with three choices: close the project and back up its private data, close it and
 * discard that data, or cancel. A close choice is sent straight to the target fragment's
 * onActivityResult as RESULT_OK, with EXTRA_DELETE_BACKUP set to true for backup or false for
 * discard. Cancel only dismisses, so the target receives no result. A SharedProjectServiceManager
 * exists between onStart and onStop. When its request succeeds, the dialog dismisses and reports
 * RESULT_OK without data.
 */
package com.vellevio.workplace.core.sharedprojects;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.StyleableAlertDialog;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectService;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectServiceManager;

/**
 * Dialog to ask the user if the private data of the project should be backed up or discarded.
 */
public class CloseSharedProjectDialogFragment extends DialogFragment implements SharedProjectService.SharedProjectRequestCallback {

    public static final String TAG = GenericUtils.getClassSimpleName(CloseSharedProjectDialogFragment.class);
    /**
     * Argument key for the project, written by newInstance and read in onCreateDialog.
     */
    private static final String KEY_PROJECT = "keyProject";
    /**
     * Passed to the service manager built in onStart.
     */
    public static final int REQUEST_CODE = 62510;
    /**
     * Boolean result extra: true means back up the private data, false means discard it.
     */
    public static final String EXTRA_DELETE_BACKUP = TAG + ".intent_data_delete_backup";

    private Project project;
    private SharedProjectServiceManager serviceManager;

    private Button closeAndBackupButton;
    private Button closeAndDiscardButton;
    private Button cancelButton;

    public CloseSharedProjectDialogFragment() {
    }

    /**
     * @param project Project that has to be closed.
     *
     * @return A new instance of fragment CloseSharedProjectDialogFragment.
     */
    public static CloseSharedProjectDialogFragment newInstance(Project project) {
        CloseSharedProjectDialogFragment fragment = new CloseSharedProjectDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PROJECT, project);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read each time the dialog is built, so a recreated dialog gets the project back from its
        // arguments.
        project = getArguments().getParcelable(KEY_PROJECT);

        FragmentActivity context = getActivity();
        // Inflated without a parent because the alert dialog supplies the container through
        // setView.
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.sp_dlg_delete_project, null);

        AlertDialog dialog = new StyleableAlertDialog(
                context, 0);
        dialog.setTitle(getString(R.string.sp_close_project_dialog_title));
        dialog.setView(dialogLayout);

        closeAndBackupButton = (Button)dialogLayout.findViewById(R.id.b_sp_dlg_delete_project_close_and_backup);
        closeAndDiscardButton = (Button)dialogLayout.findViewById(R.id.b_sp_dlg_delete_project_close_and_discard);
        cancelButton = (Button)dialogLayout.findViewById(R.id.b_sp_dlg_delete_project_cancel);

        closeAndBackupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(true);
            }
        });
        closeAndDiscardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(false);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is sent, so the target fragment must treat a missing callback as
                // "cancelled".
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        serviceManager = new SharedProjectServiceManager(getActivity(), CCSAccountManager.getInstance(),
                REQUEST_CODE, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the manager created in onStart.
        serviceManager.release();
    }

    private void finishWithResult(boolean result)
    {
        Intent i = new Intent();
        i.putExtra(EXTRA_DELETE_BACKUP, result);
        // The target must have been set by the caller with setTargetFragment. The result is
        // delivered synchronously before the dialog dismisses.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
        dismiss();
    }

    @Override
    public void onRequestSuccess(Object sharedProjectResponse) {
        dismiss();
        // Data is null here, so EXTRA_DELETE_BACKUP is absent and a receiver reading it gets its
        // default value.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
    }

    @Override
    public void onRequestFailed(Exception exception) {
        // nothing to do
    }

    @Override
    public void onRequestUpdate(Object response) {
    }
}

/*
 * Opens a ConfirmDeleteDialogFragment for the given files. The dialog is targeted at the fragment
 * with deleteRequestCode, so the result comes back to that fragment.
 */
package com.vellevio.workplace.core.action;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.dialog.delete.ConfirmDeleteDialogFragment;

import java.util.ArrayList;

public class DeleteAction extends DialogAction {

    private final ArrayList<FileInfo> files;

    public DeleteAction(Fragment target, ArrayList<FileInfo> files) {
        super(ConfirmDeleteDialogFragment.TAG, target, ConfirmDeleteDialogFragment.deleteRequestCode);
        this.files = files;
    }

    @Override
    public DialogFragment createDialog() {
        return ConfirmDeleteDialogFragment.newInstance(files);
    }

}

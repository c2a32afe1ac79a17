/*
 * Shows a SmartfileDialogFragment for the given files, targeted at the fragment. Both the dialog's
 * tag and its request code come from SmartfileDialogFragment itself.
 */
package com.vellevio.workplace.core.action;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.dialog.SmartfileDialogFragment;

import java.util.ArrayList;

public class SmartfileAction extends DialogAction {

    private final ArrayList<FileInfo> files;

    public SmartfileAction(Fragment target, ArrayList<FileInfo> files) {
        super(SmartfileDialogFragment.TAG, target, SmartfileDialogFragment.TARGET_REQUEST_CODE);
        this.files = files;
    }

    @Override
    public DialogFragment createDialog() {
        return SmartfileDialogFragment.newInstance(files);
    }

}

/*
 * Shows a ResolvingActivityDialog for one file on the FragmentManager it is given. There is no
 * target fragment, so execute sets no target or request code on the dialog.
 */
package com.vellevio.workplace.core.action;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.openin.ResolvingActivityDialog;

public class OpenInAction extends DialogAction {

    private final FileInfo file;

    public OpenInAction(FragmentManager fm, FileInfo file) {
        super(ResolvingActivityDialog.TAG, fm);
        this.file = file;
    }

    @Override
    public DialogFragment createDialog() {
        return ResolvingActivityDialog.newInstance(file);
    }
}

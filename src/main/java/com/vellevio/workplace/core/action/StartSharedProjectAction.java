/*
 * Shows a NewSharedProjectDialogFragment seeded with the given paths, for the target fragment
 * under that dialog's REQUEST_CODE.
 */
package com.vellevio.workplace.core.action;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.sharedprojects.NewSharedProjectDialogFragment;

import java.util.ArrayList;

public class StartSharedProjectAction extends DialogAction {

    /**
     * The list is read only when createDialog runs, so changes made to it before execute reach the
     * dialog.
     */
    ArrayList<Path> paths;

    public StartSharedProjectAction(Fragment target, ArrayList<Path> paths) {
        super(NewSharedProjectDialogFragment.TAG, target, NewSharedProjectDialogFragment.REQUEST_CODE);
        this.paths = paths;
    }

    @Override
    public DialogFragment createDialog() {
        return NewSharedProjectDialogFragment.newInstanceWithPaths(paths);
    }
}

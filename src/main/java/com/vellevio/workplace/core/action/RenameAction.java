/*
 * Shows an EditTextDialogFragment filled in with the current name, for the target fragment under
 * request code 9187. The selectAll flag and the extras pass through to the dialog unchanged.
 */
package com.vellevio.workplace.core.action;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.EditTextDialogFragment;

import java.util.HashMap;

public class RenameAction extends DialogAction {
    private final String name;
    private final boolean selectAll;
    private final String title;
    private final HashMap<String, String> extras;

    public RenameAction(Fragment target, String name, boolean selectAll, HashMap<String, String> extras) {
        super(EditTextDialogFragment.CLASS_NAME, target, 9187);
        // The title is read in the constructor, not in createDialog as NewFolderAction does, so
        // the target must be attached when this action is created.
        this.title = target.getString(R.string.brw_action_rename);
        this.name = name;
        this.extras = extras;
        this.selectAll = selectAll;
    }

    @Override
    public DialogFragment createDialog() {
        return EditTextDialogFragment.newInstance(title, name, selectAll, extras);
    }
}

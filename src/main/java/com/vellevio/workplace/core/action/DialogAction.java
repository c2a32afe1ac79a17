/*
 * Base for actions that show a DialogFragment: a subclass builds the dialog in createDialog, and
 * execute shows it. It is shown either on a target fragment's FragmentManager, with a request code
 * so the result returns to that fragment, or on a FragmentManager given up front.
 */
package com.vellevio.workplace.core.action;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.vellevio.android.utilslibrary.generic.GenericUtils;

public abstract class DialogAction implements Action {
    /**
     * Sentinel meaning "no request code"; it is passed by the constructor that takes only a
     * FragmentManager.
     */
    private static final int NO_REQUEST_CODE = -1;

    private final String tag;
    private final Fragment target;
    private final FragmentManager fragmentManager;
    private final int requestCode;

    protected DialogAction(String tag, FragmentManager fm) {
        this(tag, null, NO_REQUEST_CODE, fm);
    }

    protected DialogAction(String tag, Fragment target, int requestCode) {
        this(tag, target, requestCode, null);
    }

    private DialogAction(String tag, Fragment target, int requestCode, FragmentManager fm) {
        GenericUtils.checkNotNull(tag);
        // A target counts only when its request code is not -1, and without that or a
        // FragmentManager construction is rejected. Example: a target with 0 passes, a target with
        // -1 and no FragmentManager fails.
        GenericUtils.checkArgument((target != null && requestCode != NO_REQUEST_CODE) || fm != null,
                "Provide a valid target with a valid request code or a valid FragmentManager");
        this.tag = tag;
        this.target = target;
        this.requestCode = requestCode;
        fragmentManager = fm;
    }

    public Fragment getTarget() {
        return this.target;
    }

    public abstract DialogFragment createDialog();

    @Override
    public void execute() {
        DialogFragment dialog = createDialog();
        FragmentManager fragmentManager = this.fragmentManager;
        // When a target is set, its FragmentManager replaces the stored one, which is null on that
        // path.
        if (target != null) {
            fragmentManager = target.getFragmentManager();
            dialog.setTargetFragment(target, requestCode);
        }
        dialog.show(fragmentManager, tag);
    }
}

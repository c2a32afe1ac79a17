/*
 * Shows a SortDialogFragment seeded with the current sort field and order, for the target fragment
 * under SORT_REQUEST_CODE. Both ints pass through without any range check here.
 */
package com.vellevio.workplace.core.action;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.vellevio.workplace.core.browsing.dialog.SortDialogFragment;

public class SortAction extends DialogAction {

    private final int sortField;
    private final int sortOrder;

    public SortAction(Fragment target, int sortField, int sortOrder) {
        super(SortDialogFragment.TAG, target, SortDialogFragment.SORT_REQUEST_CODE);
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    @Override
    public DialogFragment createDialog() {
        return SortDialogFragment.newInstance(sortField, sortOrder);
    }
}

/*
 * Shows the same ConfirmDeleteDialogFragment as DeleteAction for the given files, but registers
 * otherRequestCode, so the target fragment can tell a version delete result from a plain delete.
 */
package com.vellevio.workplace.core.action;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.dialog.delete.ConfirmDeleteDialogFragment;

import java.util.ArrayList;

public class DeleteVersionAction extends DialogAction {
	
	private final ArrayList<FileInfo> files;

	public DeleteVersionAction(Fragment target, ArrayList<FileInfo> files) {
		super(ConfirmDeleteDialogFragment.TAG, target,ConfirmDeleteDialogFragment.otherRequestCode);
		this.files = files;
	}

	@Override
	public DialogFragment createDialog() {
		return ConfirmDeleteDialogFragment.newInstance(files);
	}	
}

/*
 * Shows a PublicLinkDialogFragment for one file, targeted at the given fragment with request code
 * 56782, so the fragment can match the result it gets back.
 */
package com.vellevio.workplace.core.action;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.share.publiclink.PublicLinkDialogFragment;

public class PublicLinkAction extends DialogAction {
    private final FileInfo file;

	public PublicLinkAction(Fragment target, FileInfo file) {
        super(PublicLinkDialogFragment.TAG, target, 56782);
        this.file = file;
	}

    @Override
    public DialogFragment createDialog() {
        return PublicLinkDialogFragment.newInstance(file);
    }
}

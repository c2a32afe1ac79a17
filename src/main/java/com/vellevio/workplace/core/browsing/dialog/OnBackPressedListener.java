package com.vellevio.workplace.core.browsing.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Notifies you if this dialog is about to be dismissed due to a back key press. If you handle the
 * back key press, return true to prevent the Activity from handling the back press. Otherwise
 * return false and the back key press will be handled by the Activity.
 */
public abstract class OnBackPressedListener implements DialogInterface.OnKeyListener {

    protected abstract boolean onBackPressed();

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the key-up of the back key reaches onBackPressed, so one press is handled once. The
        // down event and all other keys return false and pass on.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            return onBackPressed();
        }

        return false;
    }
}

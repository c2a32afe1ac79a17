/*
 * Finds the dialog's name field as the first EditText in a depth-first walk of the window's decor
 * view. error takes the child at index 1 of that field's parent, so it depends on the message
 * sitting right after the field's own slot.
 */
package com.vellevio.workplace.core.browsing.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/** The name field of EditTextDialogFragment's dialog and the message shown below it. */
public final class DialogViews {

    private DialogViews() {
    }

    public static EditText input(Dialog dialog) {
        return find(dialog.getWindow().getDecorView(), EditText.class);
    }

    public static TextView error(Dialog dialog) {
        return (TextView) ((ViewGroup) input(dialog).getParent()).getChildAt(1);
    }

    /**
     * Checks the view itself before its children, in pre-order, and returns null when no view of
     * the type is found.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

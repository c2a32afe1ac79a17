package com.vellevio.workplace.core.browsing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.DialogViews;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Taps on the browsing screen: its list, its menus and the dialogs they open. */
public final class BrowsingScreen {

    private BrowsingScreen() {
    }

    public static void longPress(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.browser_list);
        int position = BrowsingTestBase.names(activity).indexOf(name);
        // Earlier tests leave files on the device: the row is scrolled into view.
        list.setSelection(position);
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Chooses an item of the action bar's menu. */
    public static void menu(Activity activity, int id) {
        shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Chooses an item of the contextual action bar shown for the selection. */
    public static void contextAction(Activity activity, int id) {
        ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
        mode.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    public static AlertDialog dialog(Activity activity, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) fragment.getDialog();
    }

    /** Types a name into the open name dialog; returns its message, or null when it accepts the name. */
    static String type(AlertDialog dialog, String name) {
        DialogViews.input(dialog).setText(name);
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled() ? null : DialogViews.error(dialog).getText().toString();
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}

/*
 * Shows a confirmation dialog for deleting a list of FileInfo items and reports the chosen paths
 * back to the target fragment. newInstance stores the list in the fragment arguments, and onCreate
 * reads it back, so the list is in place before onCreateDialog builds the dialog and applyMessage
 * picks its text. The positive button sends RESULT_OK with the items' paths under pathsKey to
 * getTargetFragment().onActivityResult, so a caller must set a target fragment before showing the
 * dialog. Between onStart and onStop the fragment is registered on the default EventBus, and any
 * DialogCloseEvent posted in that window dismisses it.
 */
package com.vellevio.workplace.core.browsing.dialog.delete;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.dialog.DialogCloseEvent;
import com.vellevio.workplace.core.browsing.dialog.StyleableAlertDialog;
import com.vellevio.workplace.core.browsing.path.Path;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Asks the user to confirm deleting the given files and returns their paths to the target fragment.
 */
public class ConfirmDeleteDialogFragment extends DialogFragment {
    /**
     * Intent extra key under which the list of Path objects is returned on confirmation.
     */
    public static final String pathsKey = "pathsToDelete";
    /**
     * When the target request code equals this value, a single item gets the file- or
     * folder-specific message; for any other code, such as otherRequestCode, a single item gets
     * the version message.
     */
    public static final int deleteRequestCode = 1692;
    public static final int otherRequestCode = 26479;
    /**
     * Argument key used only between newInstance and onCreate.
     */
    private static final String filesKey = "filesToDelete";
    public static final String TAG = GenericUtils.getClassSimpleName(ConfirmDeleteDialogFragment.class);

    /**
     * Read from the arguments in onCreate; its order is kept in the returned paths.
     */
    private ArrayList<FileInfo> files;

    // -----------------------------------
    // Private members and methods
    // -----------------------------------

    private ArrayList<Path> collectPaths() {
        // Builds one Path per FileInfo in list order, so the result has exactly as many entries as
        // files.
        ArrayList<Path> paths = new ArrayList<>();
        for (FileInfo f : files)
            paths.add(f.getPath());
        return paths;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments survive fragment recreation, so the list is restored here as well.
        files = getArguments().getParcelableArrayList(filesKey);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity context = getActivity();

        StyleableAlertDialog dialog = new StyleableAlertDialog(context);
        dialog.setTitle(R.string.brw_action_delete);
        // The message depends on the target request code and the file list, so both must be set
        // before the dialog is created.
        applyMessage(dialog);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.brw_action_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent result = new Intent();
                // The paths are collected at click time from the list read in onCreate.
                result.putParcelableArrayListExtra(pathsKey, collectPaths());
                // The result goes to the target fragment under the request code the caller set
                // with it, not to the activity.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
                dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only dismisses the dialog, so the target fragment receives no result
                // at all.
                dismiss();
            }
        });

        return dialog;
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDialogCloseEvent(DialogCloseEvent event) {
        // Delivered on the main thread, and only while the fragment is registered between onStart
        // and onStop.
        dismiss();
    }

    // -----------------------------------
    // Lifecycle
    // -----------------------------------

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the fragment is subscribed only while it is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    // -----------------------------------
    // Public members and methods
    // -----------------------------------

    public ConfirmDeleteDialogFragment() {

    }

    /**
     * The list is carried through the arguments Bundle rather than a field, so it can be restored
     * after recreation.
     */
    public static ConfirmDeleteDialogFragment newInstance(ArrayList<FileInfo> files) {
        ConfirmDeleteDialogFragment fragment = new ConfirmDeleteDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(filesKey, files);
        fragment.setArguments(args);
        return fragment;
    }

    private void applyMessage(StyleableAlertDialog dialog) {
        String message;
        if (files.size() == 1) {
            FileInfo fi = files.get(0);
            // Example: one folder named "a<b" under deleteRequestCode gives the one-folder text
            // with "a&lt;b" filled in, which fromHtml shows as "a<b".
            if (getTargetRequestCode() == deleteRequestCode)
                message = String.format(getString(fi.isFolder() ? R.string.brw_del_one_folder : R.string.brw_del_one_file), TextUtils.htmlEncode(fi.getDisplayName()));
            else
                message = getString(R.string.brw_del_version);
        } else {
            // Counts the folders in the list; despite its name, it holds a count rather than an
            // index.
            int indexOfFolder = 0;
            for (FileInfo fi : files)
                if (fi.isFolder()) indexOfFolder++;
            // Example: three items with one folder give a count of 1, which is neither 3 nor 0, so
            // the mixed-items text is used. An empty list also reaches this branch, and there a
            // count of 0 equals the size, so the all-folders text is shown with 0.
            if (indexOfFolder == files.size())
                message = String.format(getString(R.string.brw_del_multiple_folders), files.size());
            else if (indexOfFolder == 0)
                message = String.format(getString(R.string.brw_del_multiple_files), files.size());
            else
                message = String.format(getString(R.string.brw_del_multiple_items), files.size());
        }

        // The resource strings are parsed as HTML, which is why the single display name is
        // HTML-encoded before it is inserted.
        dialog.setMessage(Html.fromHtml(message));
    }
}

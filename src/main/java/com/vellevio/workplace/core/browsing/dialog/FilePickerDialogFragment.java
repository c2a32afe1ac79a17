/*
 * Lets the user browse local folders inside an alert dialog and select several files for upload.
 * Each folder opens as a freshly inflated pane in a ViewAnimator that replaces the previous pane,
 * and its listing is requested from the browsing service by starting it with an intent. The local
 * broadcast receiver accepts only the response whose request id matches the latest request, then
 * fills the pane's list with a multi-select adapter. Tapping a folder navigates into it, tapping a
 * file toggles its selection, and the header switches between the folder path and the selection
 * count. The upload button hands the selected items to the target fragment through
 * onActivityResult, and the folder and checked files survive a saved state.
 */
package com.vellevio.workplace.core.browsing.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.RequestedRemoteItem;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.browsing.widget.MultiSelectAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Launches an upload dialog to select local files.
 */
public class FilePickerDialogFragment extends DialogFragment {

    /**
     * Request code passed to the target fragment's onActivityResult; callers also use it as the
     * target request code so the result can be recognised.
     */
    public static final int REQUEST_FILE_PICKER = 35121;

    /**
     * Also serves as the prefix of the bundle keys below, so each key has the form "<simple class
     * name>.<suffix>".
     */
    private static final String TAG = GenericUtils.getClassSimpleName(FilePickerDialogFragment.class);
    public static final String FRAGMENT_TAG = GenericUtils.getClassSimpleName(FilePickerDialogFragment.class);

    /**
     * Public because the receiving fragment reads the selected FileInfo list from the result
     * intent under this key.
     */
    public static final String EXTRA_FILES = TAG + ".files";
    private static final String EXTRA_FOLDER = TAG + ".folder";
    private static final String EXTRA_CHECKED = TAG + ".checked";

    /**
     * Fallback folder used when neither the saved state nor the arguments supply one.
     */
    private static final Path LOCAL_ROOT = Path.localRoot();

    // Child indices of the header view switcher: the current folder or the selection count.
    private static final int CHILD_BROWSING = 0;
    /**
     * CHILD_BROWSING is also used as the animator index to remove, since the outgoing pane is
     * always the animator's first child.
     */
    private static final int CHILD_SELECTION = 1;

    // Indicates whether we're currently waiting for the browsing service to respond with a folder
    // listing. We filter for this id in the broadcast receiver.
    private int pendingRequestId = -1;

    // Holds the content view of the currently opened folder; a new folder view replaces the old one
    private ViewAnimator animator;

    // Adapter of the currently shown folder list, recreated whenever a folder listing arrives
    private MultiSelectAdapter adapter;

    /**
     * These three views belong to the pane currently shown and are reassigned each time openFolder
     * inflates a new pane.
     */
    private ViewSwitcher headerSwitcher;
    private TextView counterView;
    private View doneView;

    // The currently opened folder
    private Path currentPath;

    // Files selected before the state was saved; they are checked again once the folder is loaded
    private ArrayList<FileInfo> previousChecked;

    // Check for when we finished loading folder content
    private final BroadcastReceiver browsingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A value of -1 means the broadcast carries no request id.
            int requestId = BrowsingService.Contract.getRequestId(intent);
            // Because openFolder overwrites pendingRequestId, a late response for a folder the
            // user already left fails this check and is dropped.
            if (requestId == -1 || requestId != pendingRequestId) {
                // We don't care, we're waiting for another folder content
                return;
            }

            String action = intent.getAction();
            if (BrowsingService.Contract.ACTION_RESPONSE_BROWSE.equals(action)) {
                // Reset before use so that a second broadcast with the same id is ignored.
                pendingRequestId = -1;
                RequestedRemoteItem requestedFile = intent.getParcelableExtra(BrowsingService.Contract.EXTRA_FOLDER_CONTENT);
                if (requestedFile == null) {
                    return;
                }
                ArrayList<FileInfo> files = requestedFile.getItems();

                // Maps the restored files to positions in the new listing using contains, so
                // equality decides the match; for example, previousChecked {b} against files [a,
                // b, c] gives positions [1].
                List<Integer> checkedPositions = new ArrayList<>();
                if (previousChecked != null) {
                    int fileCount = files.size();
                    for (int i = 0; i < fileCount; i++) {
                        if (previousChecked.contains(files.get(i))) {
                            checkedPositions.add(i);
                        }
                    }
                }
                // Cleared after the first listing, so only the folder shown at restore gets its
                // checks back and every later folder starts with no selection.
                previousChecked = null;

                // The animator's current view is the pane added by the latest openFolder, because
                // openFolder shows it and removes the older one.
                View content = animator.getCurrentView();
                ListView contentView = (ListView) content.findViewById(R.id.folder_list);
                contentView.setOnItemClickListener(itemClickListener);
                contentView.setOnItemLongClickListener(itemLongClickListener);

                FragmentActivity activity = getActivity();
                adapter = new MultiSelectAdapter(activity, files, false);
                adapter.setIconClickListener(iconClickListener);
                adapter.setSelectedPositions(checkedPositions);
                contentView.setAdapter(adapter);

                doneView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearSelection();
                    }
                });

                // Switch from loading to content view
                ViewSwitcher contentSwitcher = (ViewSwitcher) content.findViewById(R.id.content_view_switcher);
                contentSwitcher.showNext();

                // A fresh adapter can hold a selection only when files were restored, so in that
                // case the header switches to the count.
                if (adapter.hasSelection()) {
                    headerSwitcher.setDisplayedChild(CHILD_SELECTION);
                    updateSelectionUi();
                }
            }
        }
    };

    /**
     * The upload button is enabled only with at least one selected file; at zero the counter text
     * is left unchanged because the header shows the folder path instead.
     */
    private void updateSelectionUi() {
        int checkedCount = adapter.getSelectedCount();
        uploadButton.setEnabled(checkedCount > 0);

        if (checkedCount > 0) {
            counterView.setText(Integer.toString(checkedCount));
        }
    }

    /**
     * Used by the done button, the back key and before opening a folder, so the selection never
     * carries over between folders.
     */
    private void clearSelection() {
        adapter.deselectAll();
        headerSwitcher.setDisplayedChild(CHILD_BROWSING);
        updateSelectionUi();
    }

    /**
     * For an icon tap the row view group stands in for the clicked view and viewType fills the id
     * slot; handleItemTap reads only the clicked view and the position.
     */
    private final MultiSelectAdapter.OnIconClickListener iconClickListener = new MultiSelectAdapter.OnIconClickListener() {
        @Override
        public void onIconClick(View iconView, ViewGroup parent, int position, int viewType) {
            handleItemTap(parent.getParent(), parent, position, viewType);
        }
    };

    /**
     * Returning true consumes the long press, so the same tap is not also delivered as an ordinary
     * click that would toggle the selection a second time.
     */
    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            handleItemTap(parent, view, position, id);
            return true;
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            handleItemTap(parent, view, position, id);
        }
    };

    private Button uploadButton;

    /**
     * Back presses are handled in order: first clear a selection, then go up one folder, and only
     * at the root let the dialog close.
     */
    private final OnBackPressedListener backPressedListener = new OnBackPressedListener() {
        @Override
        protected boolean onBackPressed() {
            if (adapter != null && adapter.hasSelection()) {
                clearSelection();
                // We handled a back key press by deselecting all items
                return true;
            }

            // currentPath is set in onCreateDialog before the dialog can receive keys, so it is
            // non-null here.
            if (! currentPath.isRoot()) {
                openFolder(currentPath.getParentPath());
                return true;
            }

            // Allow the default back key handling to continue
            return false;
        }
    };

    /**
     * Builds the dialog shell with an empty ViewAnimator as its content, resolves the starting
     * folder, and immediately requests its listing.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        AlertDialog dialog = new StyleableAlertDialog(context);
        dialog.setTitle(R.string.flp_file_picker_dlg_title);
        animator = new ViewAnimator(context);
        dialog.setView(animator);
        // With a null listener the cancel button only closes the dialog through the default
        // AlertDialog button handling.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.app_cancel), (DialogInterface.OnClickListener) null);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.flp_file_picker_dlg_upload), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The result goes directly to the target fragment rather than through the
                // activity; with no target fragment the selection is simply discarded.
                dismiss();
                Fragment caller = getTargetFragment();
                if (caller != null) {
                    Intent result = new Intent();
                    result.putExtra(EXTRA_FILES, adapter.getSelectedItems());
                    caller.onActivityResult(FilePickerDialogFragment.REQUEST_FILE_PICKER, Activity.RESULT_OK, result);
                }
            }
        });
        // The dialog's buttons can only be fetched once the dialog is shown, so the upload button
        // is looked up here and starts disabled until a file is selected.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                uploadButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                uploadButton.setEnabled(false);
            }
        });
        dialog.setOnKeyListener(backPressedListener);
        // A saved state takes precedence over the arguments, and only a saved state can carry
        // previously checked files.
        if (savedInstanceState != null) {
            currentPath = savedInstanceState.getParcelable(EXTRA_FOLDER);
            previousChecked = savedInstanceState.getParcelableArrayList(EXTRA_CHECKED);
        } else {
            currentPath = getArguments().getParcelable(EXTRA_FOLDER);
        }

        if (currentPath == null) {
            currentPath = LOCAL_ROOT;
        }

        openFolder(currentPath);
        return dialog;
    }

    /**
     * A DialogCloseEvent posted on the default EventBus dismisses the dialog, but only while the
     * fragment is resumed and therefore registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDialogCloseEvent(DialogCloseEvent dialogCloseEvent){
        dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Paired with the registration in onAttach so that no listing broadcasts reach a detached
        // fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(browsingReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, matching the unregister call in onPause.
        EventBus.getDefault().register(this);
    }

    /**
     * A null folder is accepted and makes the dialog start at the local root.
     */
    public static FilePickerDialogFragment newInstance(Path folder) {
        FilePickerDialogFragment dialog = new FilePickerDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(EXTRA_FOLDER, folder);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Replaces the shown pane with a new loading pane for the given path and starts a listing
     * request; the receiver fills the pane in later.
     */
    private void openFolder(Path path) {
        Context context = getActivity();

        // Create content view
        View content = LayoutInflater.from(context).inflate(R.layout.flp_browsing_pane, animator, false);
        ((TextView) content.findViewById(R.id.label)).setText(R.string.flp_dlg_browsing_select_files);

        ((TextView) content.findViewById(R.id.current_folder)).setText(PathUtils.toSlashPath(path));

        // We do not allow creating folders
        content.findViewById(R.id.new_folder).setVisibility(View.GONE);

        // The header, counter and done views are re-pointed at the new pane so selection updates
        // affect the visible pane.
        headerSwitcher = (ViewSwitcher) content.findViewById(R.id.header_view_switcher);
        counterView = (TextView) headerSwitcher.findViewById(R.id.counter);
        doneView = headerSwitcher.findViewById(R.id.done);

        // Add the content view
        animator.addView(content);
        // On the first call the animator has one child and nothing is removed; on later calls the
        // new pane is shown at index 1 and the old pane at index 0 is dropped, leaving one child.
        animator.showNext();
        if (animator.getChildCount() > 1) {
            animator.removeViewAt(CHILD_BROWSING);
        }
        currentPath = path;
        Intent browsingIntent = BrowsingService.Contract.createBrowseIntent(context, path);
        // The id is read from the intent before the service starts, so its response can be matched
        // and any earlier pending request is superseded.
        pendingRequestId = BrowsingService.Contract.getRequestId(browsingIntent);
        context.startService(browsingIntent);
    }

    /**
     * The current folder is always saved, but checked files only when an adapter exists and has at
     * least one selection.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_FOLDER, currentPath);
        if (adapter == null) {
            return;
        }

        if (adapter.getSelectedCount() == 0) {
            return;
        }

        ArrayList<FileInfo> checkedFilesList = adapter.getSelectedItems();
        outState.putParcelableArrayList(EXTRA_CHECKED, checkedFilesList);
    }

    /**
     * Registers before the dialog is created, so the response to the request made in
     * onCreateDialog can be received; the filter admits only browse responses.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        IntentFilter intentFilter = new IntentFilter(BrowsingService.Contract.ACTION_RESPONSE_BROWSE);
        LocalBroadcastManager.getInstance(activity).registerReceiver(browsingReceiver, intentFilter);
    }

    /**
     * Both plain and long taps end here: folders clear the selection and navigate, while files
     * toggle their selection and update the header.
     */
    private void handleItemTap(ViewParent parent, View clickedView, int itemPos, long itemId) {
        FileInfo clickedFile = adapter.getItem(itemPos);
        if (clickedFile.isFolder()) {
            clearSelection();
            openFolder(clickedFile.getPath());
        } else {
            if (adapter.isFlipPending(clickedView)) {
                // Ignore this tap, we already flip this view
                return;
            }

            // Selection is compared before and after the toggle so the header only switches on a
            // transition; selecting a second file leaves the count header in place.
            boolean checkedInitially = adapter.hasSelection();
            adapter.toggleSelection(itemPos);
            boolean checkedNow = adapter.hasSelection();

            if (checkedNow && ! checkedInitially) {
                // Switch to file selection count
                headerSwitcher.setDisplayedChild(CHILD_SELECTION);
            } else if (! checkedNow) {
                // Switch to current folder
                headerSwitcher.setDisplayedChild(CHILD_BROWSING);
            }

            updateSelectionUi();
        }
    }
}

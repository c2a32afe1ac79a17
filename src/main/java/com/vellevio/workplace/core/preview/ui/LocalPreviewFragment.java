/*
 * Fragment that shows a "cannot be previewed" view for one file, with a footer of its name, date,
 * size and icon, and an options menu of file actions. Tapping the view or picking a menu item
 * builds an action through the inner factory, which binds it to the current file info. Dialog
 * results come back through onActivityResult and become browsing-service intents: rename is
 * started as a service, while copy, move and delete are handed back as the activity's result.
 * While resumed, a local broadcast receiver takes rename responses and updates the stored path and
 * the footer.
 */
package com.vellevio.workplace.core.preview.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.action.Action;
import com.vellevio.workplace.core.action.ActionFactory;
import com.vellevio.workplace.core.action.BaseActionFactory;
import com.vellevio.workplace.core.action.DeleteAction;
import com.vellevio.workplace.core.action.OpenInAction;
import com.vellevio.workplace.core.action.PrintAction;
import com.vellevio.workplace.core.action.RenameAction;
import com.vellevio.workplace.core.action.SmartfileAction;
import com.vellevio.workplace.core.action.StartSharedProjectAction;
import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.dialog.DialogCloseEvent;
import com.vellevio.workplace.core.browsing.dialog.EditTextDialogFragment;
import com.vellevio.workplace.core.browsing.dialog.SmartfileDialogFragment;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.errorhandling.FeedbackToast;
import com.vellevio.workplace.core.preview.PreviewActivity;
import com.vellevio.workplace.core.preview.widget.PreviewFooterView;
import com.vellevio.workplace.core.utils.RightsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import com.vellevio.workplace.core.browsing.dialog.delete.ConfirmDeleteDialogFragment;

/**
 * Fragment that shows the preview of file.
 */
public class LocalPreviewFragment extends Fragment {

    public static final String TAG = GenericUtils.getClassSimpleName(LocalPreviewFragment.class);

    /**
     * Prefixes the bundle keys below with this class's package description.
     */
    private static final String baseTag = GenericUtils.getPackageDescription(LocalPreviewFragment.class);

    /**
     * The same key holds the file info in the arguments and in the saved instance state.
     */
    private static final String DOC_INFO_KEY          = baseTag + ".docInfo";
    private static final String SHOW_FILE_OPERATIONS_KEY = baseTag + ".showFileOperations";

    /**
     * Loaded in onCreate; its path is replaced when a rename response arrives, so the footer and
     * any later action follow the renamed file.
     */
    private FileInfo fileInfo;
    private RightsHelper rightsHelper;
    private PreviewFooterView footerView;

    /**
     * Maps menu item ids to actions through BaseActionFactory; the inner class supplies the
     * actions bound to this fragment's file.
     */
    private final ActionFactory actionFactory = new PreviewLocalActionFactory();

    private final View.OnClickListener openInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap anywhere on the root view runs the same open-in action as the menu item.
            actionFactory.create(R.id.action_open_in).execute();
        }
    };

    /**
     * Needs footerView from onCreateView, so it is only called once the view exists: there and
     * after a rename response.
     */
    private void updateFooter() {
        footerView.setDocumentName(fileInfo.getName());
        footerView.setDocumentLastModifiedDate(fileInfo.getLastModifiedDate());
        footerView.setDocumentSize(fileInfo.getSize());
        footerView.setDocumentIcon(fileInfo.getIconResId());
    }

    /**
     * Mandatory empty constructor. Fragments without parameter must have an empty argument constructor.
     * This is only for restoring. Should not be used directly.
     */
    public LocalPreviewFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Arguments are mandatory; the fragment only works when built through newInstance.
        GenericUtils.checkNotNullWithMessage(arguments, "Create fragment with newInstance()");

        // On first creation the file info comes from the arguments; after recreation it comes from
        // saved state, which keeps any path changed by a rename.
        fileInfo = savedInstanceState == null ?
                arguments.getParcelable(DOC_INFO_KEY) :
                    savedInstanceState.getParcelable(DOC_INFO_KEY);

        GenericUtils.checkNotNullWithMessage(fileInfo, "Create fragment with newInstance()");

        // The account's rights decide below whether the shared-project and print items are shown.
        rightsHelper = new RightsHelper(CCSAccountManager.getInstance().getCcsAccount(getActivity()));

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the file info is saved, because it is the one value that changes after creation.
        outState.putParcelable(DOC_INFO_KEY, fileInfo);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered only between onResume and onPause, so rename responses sent
        // while paused are not seen here.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(localBroadcastReceiver, new IntentFilter(BrowsingService.Contract.ACTION_RESPONSE_RENAME));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The shared-project item is visible only when the account may use ops.
        final boolean canUseOps = rightsHelper.canUseOps();

        menu.findItem(R.id.action_start_shared_project).setVisible(canUseOps);
    }

    /**
     * Create new instance of {@link LocalPreviewFragment}
     *
     * @param doc docInfo to show.
     * @param showFileOperations whether file operations are shown
     * @param illegalInputs illegal inputs handed to the rename action
     * @return fragment.
     */
    public static LocalPreviewFragment newInstance(FileInfo doc, boolean showFileOperations,
                                                   HashMap<String, String> illegalInputs) {
        LocalPreviewFragment fragment = new LocalPreviewFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(DOC_INFO_KEY, doc);
        args.putBoolean(SHOW_FILE_OPERATIONS_KEY, showFileOperations);
        // Stored under a literal key that rename() reads back for the rename action.
        args.putSerializable("illegalInputs", illegalInputs);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Subscribers to DialogCloseEvent are notified before the chosen action runs.
        EventBus.getDefault().post(new DialogCloseEvent());
        final int id = item.getItemId();
        // Every selected id goes to the factory, and returning true marks the item as handled.
        actionFactory.create(id).execute();
        return true;
    }

    private void onBrowsingChanged(Intent intent) {
        final String action = intent.getAction();

        // Only rename responses are handled; any other action is ignored.
        if (BrowsingService.Contract.ACTION_RESPONSE_RENAME.equals(action)) {
            final String newName = BrowsingService.Contract.getNewName(intent);
            // A rename response without a new name is treated as a malformed request and throws.
            if (newName == null) {
                throw new IllegalStateException("Please build requests with methods in the Contract class and do not" +
                        " modify them. Intent: " + intent);
            }
            // The new name is resolved with PathUtils.resolveChild against the current path, and
            // the footer is then refreshed.
            final Path newPath = PathUtils.resolveChild(fileInfo.getPath(), newName);
            fileInfo.setPath(newPath);
            updateFooter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.prv_local_preview_fragment, container, false);

        rootView.setOnClickListener(openInClickListener);

        final RelativeLayout canceledView = (RelativeLayout) rootView.findViewById(R.id.rl_cannot_previewed);
        // This fragment never renders file content, so the cannot-preview layout is always shown.
        canceledView.setVisibility(View.VISIBLE);

        footerView = (PreviewFooterView) rootView.findViewById(R.id.footer_view);
        updateFooter();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the shared preview context menu and removes the items this fragment does not
        // offer.
        inflater.inflate(R.menu.prv_context_menu, menu);

        menu.removeItem(R.id.action_mail_and_share);
        menu.removeItem(R.id.action_zip);
        menu.removeItem(R.id.action_export_to_pdf);

        menu.removeItem(R.id.action_favorite);
        menu.removeItem(R.id.action_unfavorite);
        menu.removeItem(R.id.action_create_link);
        menu.removeItem(R.id.action_search);

        List<FileInfo> files = new ArrayList<FileInfo>();
        files.add(fileInfo);
        // Print is visible only if the rights allow printing this one-file list.
        menu.findItem(R.id.action_print).setVisible(rightsHelper.canPrint(files));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored; every branch below reads data as non-null.
        if (resultCode != Activity.RESULT_OK) return;

        // result of the smartfile dialog: copy (2) or move (1)
        if (requestCode == SmartfileDialogFragment.TARGET_REQUEST_CODE) {
            // Any action id other than 1 or 2 throws; a missing target shows a connection error
            // and leaves the activity open.
            final Path target = data.<Path>getParcelableExtra(SmartfileDialogFragment.EXTRA_TARGET);
            // Only this fragment's file is copied or moved.
            final Path[] paths = new Path[] { fileInfo.getPath() };

            PreviewActivity pa = (PreviewActivity) getActivity();

            Intent intent = null;
            final int actionId = data.getIntExtra(SmartfileDialogFragment.EXTRA_ACTION, 0);
            if (actionId == 2) {
                if (target != null) {
                    // The copy keeps the destination file name chosen in the dialog.
                    intent = BrowsingService.Contract.createNamedCopyIntent(
                            pa, paths, target, data.getStringExtra(BrowsingService.EXTRA_DEST_FILE_NAME));
                } else {
                    FeedbackToast.show(getActivity(), false, getString(R.string.error_connection_failed));
                }
            } else if (actionId == 1) {
                if (target != null) {
                    intent = BrowsingService.Contract.createDefaultMoveIntent(pa, paths, target);
                } else {
                    FeedbackToast.show(getActivity(), false, getString(R.string.error_connection_failed));
                }
            } else {
                throw new IllegalArgumentException("Action non recognized");
            }

            if (intent != null) {
                // The copy or move intent becomes the activity's result and the activity finishes
                // instead of running it here.
                GenericUtils.finishWithResult(pa, intent);
            }
        } else if (requestCode == 9187){
            // result of the rename dialog
            final String newName = data.getCharSequenceExtra(EditTextDialogFragment.RESULT_TEXT_KEY).toString();
            // The service is started directly; its rename response comes back through the local
            // receiver, which updates the path and the footer.
            Intent intent = BrowsingService.Contract.createRenameIntent(getActivity(), fileInfo.getPath(), newName);
            getActivity().startService(intent);
        }
        else if (requestCode == ConfirmDeleteDialogFragment.deleteRequestCode) {
            // result of the delete confirmation
            ArrayList<Path> pathsToDelete = data.getParcelableArrayListExtra("pathsToDelete");
            // The paths come from the confirmation result rather than from fileInfo; the delete
            // intent becomes the activity's result and the activity finishes.
            Intent intent = BrowsingService.Contract.createDefaultDeleteIntent(
                    getActivity(), pathsToDelete.toArray(new Path[pathsToDelete.size()]));
            GenericUtils.finishWithResult(getActivity(), intent);
        }
    }

    /**
     * Forwards each broadcast to onBrowsingChanged; the filter registered in onResume limits it to
     * rename responses.
     */
    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onBrowsingChanged(intent);
        }
    };

    /**
     * Each method builds a new action around the current fileInfo when called, so actions created
     * after a rename use the updated path.
     */
    private class PreviewLocalActionFactory extends BaseActionFactory {

        @Override
        public Action delete() {
            // Deletes a one-element list; the confirmation result is handled in this fragment's
            // onActivityResult under ConfirmDeleteDialogFragment.deleteRequestCode.
            ArrayList<FileInfo> list = new ArrayList<>();
            list.add(fileInfo);
            return new DeleteAction(LocalPreviewFragment.this, list);
        }

        @Override
        public Action openIn() {
            return new OpenInAction(getFragmentManager(), fileInfo);
        }

        @Override
        public Action print() {
            return new PrintAction(getActivity(), fileInfo); // Note that we use the activity as context
        }

        @Override
        public Action rename() {
            // Reads back the map stored in newInstance; it is null if the caller passed null.
            final HashMap<String, String> illegalInputs =
                    (HashMap<String, String>) getArguments().getSerializable("illegalInputs");
            return new RenameAction(LocalPreviewFragment.this, fileInfo.getName(), false, illegalInputs);
        }

        @Override
        public Action smartfile() {
            ArrayList<FileInfo> files = new ArrayList<FileInfo>(1);
            files.add(fileInfo);
            // The copy or move result returns to onActivityResult under
            // SmartfileDialogFragment.TARGET_REQUEST_CODE.
            return new SmartfileAction(LocalPreviewFragment.this, files);
        }

        @Override
        public Action startSharedProject() {
            ArrayList<Path> paths = new ArrayList<>();
            paths.add(fileInfo.getPath());
            // Starts the shared project from this file's path alone.
            return new StartSharedProjectAction(LocalPreviewFragment.this, paths);
        }
    }
}

/*
 * Presents a dialog for choosing where the selected files go: a one-tap quick target (the remote
 * upload folder, the local Downloads folder, or a remote folder that the service reports for a
 * single local file), or manual browsing of remote, local, secure, favorite and shared-project
 * folders. A ViewAnimator holds the panes, and the state field equals the index of the displayed
 * child, so navigation adds, shows and removes children in step with state. Folder listings,
 * folder creation, favorites and the upload-location check are requested from BrowsingService by
 * intent. Their answers come back through a local broadcast receiver that accepts only the request
 * id last sent. The chosen folder and action go back to the target fragment through
 * onActivityResult with TARGET_REQUEST_CODE.
 */
package com.vellevio.workplace.core.browsing.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.bookmark.Json;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.GetSingleProjectResponse;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.ListProjectResponse;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.commons.utils.RuntimePermission.CheckRuntimePermission;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.RequestedRemoteItem;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.browsing.widget.FavoritesAdapter;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.ViewHolderOnClickListener;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectService;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectServiceManager;
import com.vellevio.workplace.core.utils.AccessRights;
import com.vellevio.workplace.core.utils.RightsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.vellevio.workplace.core.sharedprojects.NewSharedProjectDialogFragment;

public class SmartfileDialogFragment extends DialogFragment
        implements FolderListAdapter.OnFolderClickedListener,
        SharedProjectService.SharedProjectRequestCallback,
        FavoritesAdapter.OnItemClickedListener {

    public static final String TAG = GenericUtils.getClassSimpleName(SmartfileDialogFragment.class);
    private static final String PACKAGE_NAME = GenericUtils.getPackageDescription(SmartfileDialogFragment.class);
    /**
     * Result extra holding the chosen folder Path; the quick target also sends a file name under
     * BrowsingService.EXTRA_DEST_FILE_NAME.
     */
    public static final String EXTRA_TARGET = PACKAGE_NAME + "." + TAG + ".target";
    /**
     * Result extra for the chosen action: the move button sends 1, while the copy button and the
     * quick target send 2.
     */
    public static final String EXTRA_ACTION = PACKAGE_NAME + "." + TAG + ".action";
    private static final String EXTRA_TYPE = PACKAGE_NAME + "." + TAG + ".type";
    private static final String KEY_STATE = PACKAGE_NAME + ".state";
    private static final String EXTRA_FILE_INFOS =
            PACKAGE_NAME + "." + TAG + ".fileInfos";
    private static final String KEY_CURRENT_FOLDER = PACKAGE_NAME + ".currFolder";
    private static final String KEY_FAVORITES = PACKAGE_NAME + ".favorites";
    private static final String KEY_PROJECTS = PACKAGE_NAME + ".projects";
    private static final String KEY_FAVORITE_ROOT = PACKAGE_NAME + ".favoriteRoot";
    private static final String KEY_BROWSE_PROJECTS = PACKAGE_NAME + ".browseProjects";
    /**
     * Request code under which results reach the target fragment; it is also passed to
     * SharedProjectServiceManager.
     */
    public static final int TARGET_REQUEST_CODE = 63884;
    public static final int KIND_FILE = 0;
    public static final int KIND_FOLDER = 1;
    public static final int UNUSED_STATE_TWO = 2;
    /**
     * Selection kinds computed in computeTargetType; TYPE_SINGLE_REMOTE only arises when the
     * upload-location check reports a remote folder for a single local file, or from saved state.
     */
    private static final int TYPE_SINGLE_LOCAL = 0;
    private static final int TYPE_MULTIPLE_LOCAL = 1;
    private static final int TYPE_SINGLE_REMOTE = 2;
    private static final int TYPE_OTHER = 3;
    /**
     * Each STATE_* value doubles as the index of the ViewAnimator child shown for it: 0 quick
     * target pane, 1 select-location pane, 2 folder pane or shared-project list, 3 folder pane
     * opened from a shared project.
     */
    private static final int STATE_QUICK_TARGET = 0;
    private static final int STATE_BROWSE_LOCAL = 1;
    private static final int STATE_BROWSE_REMOTE = 2;
    private static final int STATE_BROWSING = 3;
    /**
     * Children of quickTargetSwitcher: child 0 is shown while the upload-location check is
     * pending, and child 1 shows the quick target.
     */
    private static final int MODE_SELECT_LOCATION = 0;
    private static final int MODE_QUICK_TARGET = 1;
    /**
     * Static; filled by prepareDownloadsPath when a quick download target is set up.
     */
    private static Path downloadsPath;
    /**
     * Quick target for uploading local files: a folder named upload under the remote root.
     */
    private static final Path UPLOAD_PATH =
            Path.valueOf(Path.remoteRoot(), "upload");
    private ArrayList<FileInfo> fileInfos;
    private ArrayList<Path> paths;
    private int state = STATE_QUICK_TARGET;
    private int targetType;
    /**
     * Folder the quick target sends; set in setupQuickTarget, by the upload-location check, or
     * from saved state.
     */
    private Path targetPath;
    private String targetName;
    /**
     * Favorite folder that a browse started from; back navigation treats it like a root, so it
     * returns to the favorites instead of walking further up.
     */
    private Path startPath;
    /**
     * Folder shown in the current folder pane, or null when none is open; move and copy send it as
     * the result.
     */
    private Path currentPath;
    private ViewAnimator contentAnimator;
    private View sharedProjectPane;
    private ViewSwitcher quickTargetSwitcher;
    private View quickTargetView;
    private View buttonPanel;
    /**
     * True while browsing shared projects; it moves folder panes to STATE_BROWSING because the
     * project list occupies child 2.
     */
    private boolean sharedProjectMode = false;
    private ArrayList<Project> projects = new ArrayList<>();
    /**
     * Lower-cased names of the current listing mapped to an already-exists message, handed to the
     * new-folder dialog; null until a listing arrives.
     */
    private HashMap<String, String> existingNames;
    private Button cancelButton;
    private Button moveButton;
    private Button copyButton;
    private View localButton;
    /**
     * rightsHelper is created in onAttach and bookmarkRights in onCreate, both from the current
     * account.
     */
    private RightsHelper rightsHelper;
    private RightsHelper bookmarkRights;
    private LinearLayout favoritesContainer;
    private LinearLayout loadingLayout;
    private ProgressBar progressBar;
    private TextView emptyText;
    /**
     * Id of the only BrowsingService request whose response the receiver accepts; -1 means none is
     * awaited.
     */
    private int pendingRequestId = -1;
    private List<FileInfo> folderItems;
    /**
     * Access rights of the last listed folder; they gate the new-folder button and the move and
     * copy buttons.
     */
    private AccessRights folderAccess;
    private ImageView newFolderButton;
    private SharedProjectBrowsingController sharedProjectController;
    private SharedProjectServiceManager sharedProjectManager;
    private ArrayList<Json.EnumerateBookmarks.Bookmark> bookmarks;

    /**
     * Steps back one level per back key and returns false only on the quick target pane, which has
     * no level above it. From a folder pane that is at a root, at the favorite start folder, or
     * has no folder, the pane is removed and the previous pane is shown. A deeper folder opens its
     * parent instead, which replaces the pane in place.
     */
    private final OnBackPressedListener backPressedListener = new OnBackPressedListener() {
        @Override
        protected boolean onBackPressed() {
            if (state == STATE_QUICK_TARGET) {
                return false;

            }
            if (state == STATE_BROWSE_LOCAL) {
                // Clearing the favorites and showing the spinner again means a later Browse click
                // rebuilds them from a fresh favorites response.
                favoritesContainer.removeAllViews();
                favoritesContainer.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                contentAnimator.showPrevious();
                state = STATE_QUICK_TARGET;
            } else if (state == STATE_BROWSE_REMOTE && sharedProjectMode) {
                contentAnimator.showPrevious();
                // The shared-project list sits at child 2; removing it keeps child indices aligned
                // with state once the select-location pane is shown.
                contentAnimator.removeViewAt(STATE_BROWSE_REMOTE);
                sharedProjectMode = false;
                state = STATE_BROWSE_LOCAL;
            } else if (currentPath == null || currentPath.isRoot() || currentPath.equals(startPath)) {
                contentAnimator.showPrevious();
                if (sharedProjectMode) {
                    // showPrevious has already run, so the folder pane at child 3 is removed while
                    // the project list at child 2 stays.
                    contentAnimator.removeViewAt(STATE_BROWSING);
                    state = STATE_BROWSE_REMOTE;
                } else {
                    contentAnimator.removeViewAt(STATE_BROWSE_REMOTE);
                    state = STATE_BROWSE_LOCAL;
                }
                // With both paths cleared, updateButtons sees no folder and disables move and
                // copy.
                currentPath = null;
                startPath = null;
            } else {
                // openBrowsePane updates state, buttons and panes itself, so the shared
                // updateButtons call below is skipped.
                openBrowsePane(currentPath.getParentPath());
                return true;
            }

            updateButtons();

            return true;
        }
    };
    /**
     * Handles BrowsingService answers. A response is dropped unless its request id equals
     * pendingRequestId, so answers to an earlier request, such as a listing of a folder the user
     * already left, never overwrite the current pane.
     */
    private final BroadcastReceiver browsingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int requestId = BrowsingService.Contract.getRequestId(intent);
            if (requestId == -1 || requestId != pendingRequestId) {
                return;
            }

            final String action = intent.getAction();
            // Listings are applied only while a folder pane is showing.
            if (BrowsingService.Contract.ACTION_RESPONSE_BROWSE.equals(action) &&
                    (state == STATE_BROWSE_REMOTE && !sharedProjectMode || state == STATE_BROWSING)) {
                pendingRequestId = -1;
                RequestedRemoteItem item =
                        intent.getParcelableExtra(BrowsingService.Contract.EXTRA_FOLDER_CONTENT);
                ArrayList<FileInfo> files = item.getItems();
                folderAccess = item.getAccessRights();

                if(files != null) {
                    // folderItems must be replaced before buildExistingNames runs, because the
                    // name map for the new-folder duplicate check is built from it.
                    folderItems = files;
                    existingNames = buildExistingNames();
                }

                if(newFolderButton != null) {
                    // The new-folder button stays disabled from openBrowsePane until the listing's
                    // rights show write access.
                    if (folderAccess.canWrite()) {
                        newFolderButton.setEnabled(true);
                        newFolderButton.setVisibility(View.VISIBLE);
                    } else {
                        newFolderButton.setEnabled(false);
                        newFolderButton.setVisibility(View.GONE);
                    }
                }

                if(item == null) {
                    return;
                }

                // updateButtons runs again now that folderAccess belongs to the listed folder; the
                // earlier call in showPane still saw the previous folder's rights.
                updateButtons();
                // Each folder pane has its own list, so the adapter goes into the pane that is
                // currently displayed.
                View currentView = contentAnimator.getCurrentView();
                ListView list = (ListView) currentView.findViewById(R.id.folder_list);
                if(list == null) {
                    return;
                }
                list.setAdapter(new FolderListAdapter(getActivity(), files, SmartfileDialogFragment.this));
                ViewSwitcher switcher =
                        (ViewSwitcher) currentView.findViewById(R.id.content_view_switcher);
                // Child 1 of the pane's switcher shows the list; child 0 is shown while a new
                // folder is being created.
                switcher.setDisplayedChild(1);
            } else if (BrowsingService.Contract.ACTION_RESPONSE_MKDIR.equals(action) &&
                    (state == STATE_BROWSE_REMOTE && !sharedProjectMode || state == STATE_BROWSING)) {
                // After a folder is created, currentPath is listed again so the new folder
                // appears; the new browse id replaces pendingRequestId.
                Intent i = BrowsingService.Contract.createBrowseIntent(context, currentPath);
                pendingRequestId = BrowsingService.Contract.getRequestId(i);
                context.startService(i);
            } else if (BrowsingService.Contract.ACTION_RESPONSE_CHECK_UPLOAD_LOCATION.equals(action) &&
                    state == STATE_QUICK_TARGET && targetType == TYPE_SINGLE_LOCAL) {
                pendingRequestId = -1;
                quickTargetSwitcher.setDisplayedChild(MODE_QUICK_TARGET);
                // a known remote location turns the quick target into "save back" to it
                ArrayList<Path> folders = intent.getParcelableArrayListExtra(BrowsingService.Contract.EXTRA_TARGETS);
                // Only the first reported folder is used as the save-back target.
                if (folders != null && folders.size() > 0) {
                    targetType = TYPE_SINGLE_REMOTE;
                    targetPath = folders.get(0);
                    targetName = intent.getStringExtra(BrowsingService.EXTRA_DEST_FILE_NAME);
                    updateQuickTargetView();
                } else {
                    // With no remote location, the single file is handled like a multi-file local
                    // upload to UPLOAD_PATH.
                    targetType = TYPE_MULTIPLE_LOCAL;
                    targetPath = UPLOAD_PATH;
                }

            } else if (BrowsingService.Contract.ACTION_RESPONSE_ENUMERATE_FAVORITES.equals(action)) {
                // Only folder bookmarks are kept. When some remain and the account may use shared
                // projects, the project list is requested first, and showFavorites then runs from
                // onRequestSuccess or onRequestFailed; otherwise the empty text replaces the
                // spinner.
                ArrayList<Json.EnumerateBookmarks.Bookmark> list = intent.getParcelableArrayListExtra(BrowsingService.Contract.EXTRA_FAVORITES);
                if(list != null) {
                    bookmarks = filterFolders(list);
                    if (!bookmarks.isEmpty() && bookmarkRights.canUseOps()) {
                        sharedProjectManager.getProjectList();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    public SmartfileDialogFragment() {
    }

    /**
     * Maps each name in the current listing, lower-cased, to the message for an existing file or
     * folder, so the new-folder dialog can compare names without regard to case. For example, a
     * listing with Report.pdf and Docs gives report.pdf mapped to the file message and docs mapped
     * to the folder message. Returns null when no listing has arrived.
     */
    private HashMap<String, String> buildExistingNames() {

        HashMap<String, String> existingNames = new HashMap<>();
        String fileMessage = getString(R.string.brw_file_already_exists);
        String folderMessage = getString(R.string.brw_folder_already_exists);
        if (folderItems != null) {
            for (FileInfo info : folderItems) {
                existingNames.put(info.getName().toLowerCase(), info.isFolder() ? folderMessage : fileMessage);
            }
        } else {
            existingNames = null;
        }

        return existingNames;
    }

    /**
     * Asks BrowsingService whether the first selected local file has a remote location to save
     * back to. The quick target switcher shows child 0 until the CHECK_UPLOAD_LOCATION response
     * switches it to the quick target.
     */
    private void loadSourceListing() {
        Activity context = getActivity();
        Intent i = BrowsingService.Contract.createCheckUploadLocationIntent(context, paths.get(0));
        pendingRequestId = BrowsingService.Contract.getRequestId(i);
        context.startService(i);
        quickTargetSwitcher.setDisplayedChild(MODE_SELECT_LOCATION);
    }

    /**
     * Creates the public Downloads directory if needed and keeps a local Path for it. File.mkdirs
     * also returns false when the directory already exists, so a logged false does not by itself
     * mean the folder is missing. Only the directory's last name segment is joined to the local
     * root.
     */
    private void prepareDownloadsPath() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        boolean success = downloads.mkdirs();
        Logz.logDebugTo(TAG, "Create download folder succesfull: " + success, true, true);
        downloadsPath = Path.valueOf(Path.localRoot(), downloads.getName());
    }

    /**
     * Dims the quick target and the Local entry to half opacity and disables them when the storage
     * write permission is denied; either view may still be null if the permission callback comes
     * before the dialog's views are bound.
     */
    private void disableQuickTargets() {
        if (quickTargetView != null) {
            quickTargetView.setAlpha(0.5f);
            quickTargetView.setEnabled(false);
        }
        if (localButton != null) {
            localButton.setAlpha(0.5f);
            localButton.setEnabled(false);
        }
    }

    /**
     * Move needs two things: the folder type of the first item's parent must allow moving, and the
     * user must be allowed to delete the selected remote files, since a move takes them away from
     * their source. Only the first item's folder type is consulted.
     */
    private boolean canMoveSelected() {
        return CCSAccountManager.getInstance().getCcsAccount(getActivity()).getConfiguration()
                .getFolderTypeObjectForType(fileInfos.get(0).getParentFolderType()).allowMove()
                && rightsHelper.canDeleteRemoteFiles(fileInfos);
    }

    /**
     * Wires Cancel, Move and Copy. Move and Copy dismiss the dialog and then report currentPath to
     * the target fragment, with action 1 for move and 2 for copy; without a target fragment
     * nothing is reported. The guards throw outside the browsing states, where updateButtons hides
     * the panel or disables these buttons.
     */
    private void bindButtonPanel() {
        cancelButton = (Button) buttonPanel.findViewById(R.id.button_cancel);
        moveButton = (Button) buttonPanel.findViewById(R.id.button_move);
        copyButton = (Button) buttonPanel.findViewById(R.id.button_copy);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (state != STATE_BROWSE_REMOTE && !sharedProjectMode && state != STATE_BROWSING) {
                    throw new IllegalStateException(
                            "Move button should be disabled in state: " + state);
                }

                dismiss();
                Fragment target = getTargetFragment();
                if (target != null) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_TARGET, currentPath);
                    data.putExtra(EXTRA_ACTION, 1);
                    // The result is delivered by calling the target fragment's onActivityResult
                    // directly.
                    target.onActivityResult(TARGET_REQUEST_CODE, Activity.RESULT_OK, data);
                }
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (state != STATE_BROWSE_REMOTE && !sharedProjectMode && state != STATE_BROWSING) {
                    throw new IllegalStateException(
                            "Copy button should be disabled in state: " + state);
                }

                dismiss();
                Fragment target = getTargetFragment();
                if (target != null) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_TARGET, currentPath);
                    data.putExtra(EXTRA_ACTION, 2);
                    target.onActivityResult(TARGET_REQUEST_CODE, Activity.RESULT_OK, data);
                }
            }
        });
    }

    /**
     * Builds the favorites as plain child views of favoritesContainer: one adapter view per
     * bookmark, with a divider between neighbours, so n bookmarks give 2n - 1 children (for 3
     * bookmarks, 5). The adapter gets a copy of the bookmark list and the fetched projects. Views
     * are appended, so a second call without clearing the container would list the favorites
     * twice; onRequestFailed checks for an empty container, and back navigation clears it.
     */
    private void showFavorites() {
        loadingLayout.setVisibility(View.GONE);
        favoritesContainer.setVisibility(View.VISIBLE);

        FavoritesAdapter adapter =
                new FavoritesAdapter(getActivity(), new ArrayList<Json.EnumerateBookmarks.Bookmark>(bookmarks),
                        null, null, this);
        adapter.setProjects(projects);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int itemCount = adapter.getCount();
        for (int i = 0; i < itemCount; i++) {
            favoritesContainer.addView(adapter.getView(i, null, favoritesContainer));

            // No divider follows the last item.
            if (i < itemCount - 1) {
                favoritesContainer.addView(
                        inflater.inflate(R.layout.brw_divider, favoritesContainer, false));
            }
        }
    }

    /**
     * Fills the quick target's title, subtitle and icon from targetType, and hides the view when
     * the rights forbid that action. Single and multiple local selections upload, TYPE_OTHER
     * downloads, and TYPE_SINGLE_REMOTE saves back to targetPath. Once hidden, the view is not
     * made visible again here.
     */
    private void updateQuickTargetView() {
        TextView title = (TextView) quickTargetView.findViewById(R.id.quick_target_title);
        TextView subtitle = (TextView) quickTargetView.findViewById(R.id.quick_target_subtitle);
        ImageView icon = (ImageView) quickTargetView.findViewById(R.id.quick_target_icon);

        boolean isEnabled = true;
        switch (targetType) {
            case TYPE_SINGLE_LOCAL:
            case TYPE_MULTIPLE_LOCAL:
                title.setText(R.string.flp_dlg_quick_upload);
                subtitle.setText(R.string.flp_dlg_quick_upload_folder);
                icon.setImageResource(R.drawable.flp_upload);
                isEnabled = rightsHelper.canUploadPaths(paths);
                break;
            case TYPE_SINGLE_REMOTE:
                title.setText(R.string.flp_dlg_save_back);
                String select = getActivity().getString(R.string.flp_dlg_select_target_to);

                // The subtitle is the select text followed by the folder's display path.
                String text = select + PathUtils.getDisplayPath(getActivity(), targetPath);
                // For a project folder, the project name is put in front and the project is
                // fetched again; onRequestSuccess then rewrites the subtitle through
                // updateProjectSubtitle with the fetched name.
                if(rightsHelper.canUseOps() && targetPath instanceof Path.ProjectRemote) {
                    text = select
                            + ((Path.ProjectRemote)targetPath).getProject().getDisplayName()
                            + " - " + PathUtils.getDisplayPath(getActivity(), targetPath);
                    sharedProjectManager.getSingleProject(((Path.ProjectRemote)targetPath).getProjectGuid());
                }

                subtitle.setText(text);
                icon.setImageResource(R.drawable.flp_upload);
                break;
            case TYPE_OTHER:
                title.setText(R.string.flp_dlg_quick_download);
                subtitle.setText(R.string.flp_dlg_quick_download_folder);
                icon.setImageResource(R.drawable.flp_download);
                isEnabled = rightsHelper.canDownloadPaths(paths);
                break;
            // Unknown types hide the quick target.
            default:
                isEnabled = false;
                break;
        }

        if (!isEnabled) {
            quickTargetView.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the quick target's folder before filling its view: UPLOAD_PATH for several local
     * files, and the Downloads folder for TYPE_OTHER. A single local file keeps targetPath unset
     * until the upload-location check answers or saved state restores it.
     */
    private void setupQuickTarget() {
        if (targetType == TYPE_MULTIPLE_LOCAL) {
            targetPath = UPLOAD_PATH;
        } else if (targetType == TYPE_OTHER) {
            prepareDownloadsPath();
            targetPath = downloadsPath;
        }

        updateQuickTargetView();

        quickTargetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The quick target reports action 2 together with targetName, which is null unless
                // the upload-location check or saved state supplied one.
                dismiss();
                Fragment target = getTargetFragment();
                if (target != null) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_TARGET, targetPath);
                    data.putExtra(BrowsingService.EXTRA_DEST_FILE_NAME, targetName);
                    data.putExtra(EXTRA_ACTION, 2);
                    target.onActivityResult(TARGET_REQUEST_CODE, Activity.RESULT_OK, data);
                }
            }
        });

        View findBrowse = quickTargetSwitcher.findViewById(R.id.browse);
        findBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Browse moves to the select-location pane and requests the favorites; the
                // request's id becomes pendingRequestId, so the favorites answer passes the
                // receiver's check.
                state = STATE_BROWSE_LOCAL;
                updateButtons();
                contentAnimator.showNext();
                Activity context = getActivity();
                Intent i = BrowsingService.Contract.createEnumerateFavoritesIntent(context);
                pendingRequestId = BrowsingService.Contract.getRequestId(i);
                context.startService(i);
            }
        });
    }

    /**
     * Wires the Remote, Local, Secure and shared-project entries and shows each only when the
     * rights allow it: Remote needs upload rights for the selection, Shared project needs
     * shared-project use, and Local and Secure need download rights. It also binds the favorites
     * views that the receiver, back handling and restoreState use, and onCreateDialog runs it
     * before any of those can.
     */
    private void setupSelectLocationPane() {
        View pane = contentAnimator.findViewById(R.id.select_location_pane);

        View remote = pane.findViewById(R.id.remote);
        remote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBrowsePane(Path.remoteRoot());
            }
        });

        localButton = pane.findViewById(R.id.local);
        localButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBrowsePane(Path.localRoot());
            }
        });

        View secure = pane.findViewById(R.id.secure);
        secure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBrowsePane(Path.secureRoot());
            }
        });

        View sharedProject = pane.findViewById(R.id.tv_flp_select_location_shared_project);
        sharedProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSharedProjects();
            }
        });


        View divRemote = pane.findViewById(R.id.v_flp_select_location_remote_divider);
        View divShared = pane.findViewById(R.id.v_flp_select_location_shared_project_divider);
        View divLocal = pane.findViewById(R.id.v_flp_select_location_local_divider);

        boolean canUpload = rightsHelper.canUploadPaths(paths);
        int visibility = canUpload ? View.VISIBLE : View.GONE;
        remote.setVisibility(visibility);
        divRemote.setVisibility(visibility);

        int sharedVisibility = rightsHelper.canUseOps() ? View.VISIBLE : View.GONE;
        sharedProject.setVisibility(sharedVisibility);
        divShared.setVisibility(sharedVisibility);

        visibility = rightsHelper.canDownloadPaths(paths) ? View.VISIBLE : View.GONE;
        secure.setVisibility(visibility);
        localButton.setVisibility(visibility);
        divLocal.setVisibility(visibility);

        // hide dividers that would trail the last visible entry
        if(visibility == View.GONE) {
            // Example: with upload allowed, shared projects off and downloads not allowed, only
            // Remote is shown, and both its divider and the shared divider are hidden.
            divShared.setVisibility(visibility);
            if(sharedVisibility == View.GONE) {
                divRemote.setVisibility(visibility);
            }
        }

        loadingLayout = (LinearLayout) pane.findViewById(R.id.cm_ll_loading);
        favoritesContainer = (LinearLayout) pane.findViewById(R.id.container);
        progressBar = (ProgressBar) pane.findViewById(R.id.cm_pb_progress);
        emptyText = (TextView) pane.findViewById(R.id.cm_tv_no_favorite_folders);
    }

    /**
     * Builds the shared-project pane and controller on first use and reuses them afterwards. Each
     * call refreshes the list, appends the pane as child 2 and shows it; back navigation removes
     * it again before it can be added anew.
     */
    private void openSharedProjects() {
        if(sharedProjectController == null) {
            sharedProjectPane = LayoutInflater.from(getActivity())
                    .inflate(R.layout.flp_shared_project_pane, contentAnimator, false);
            sharedProjectController = new SharedProjectBrowsingController(sharedProjectPane,
                    this,
                    new ViewHolderOnClickListener() {
                        @Override
                        public void onClick(Object data) {
                            Project project = (Project) data;
                            // A project's root is a ProjectRemote with an empty relative path;
                            // opening it puts the folder pane at child 3 because sharedProjectMode
                            // is set.
                            Path.ProjectRemote root = new Path.ProjectRemote("", project);
                            SmartfileDialogFragment.this.openBrowsePane(root);
                        }

                        @Override
                        public void onLongClick(Object data) {
                        }
                    });
        }
        sharedProjectController.refresh();
        state = STATE_BROWSE_REMOTE;
        sharedProjectMode = true;
        contentAnimator.addView(sharedProjectPane);
        updateButtons();
        // setDisplayedChild(state) works because the pane was appended at index 2, after the quick
        // target and select-location panes.
        contentAnimator.setDisplayedChild(state);
    }

    /**
     * Derives the button panel's visibility and the buttons' enabled state from state,
     * sharedProjectMode, currentPath and folderAccess. Move and Copy are enabled only when a
     * folder pane with a current folder is showing. The Move button's visibility is set from
     * canMoveSelected on every call, whatever the state.
     */
    private void updateButtons() {
        if (state == STATE_QUICK_TARGET) {
            buttonPanel.setVisibility(View.GONE);
        } else if(state == STATE_BROWSE_LOCAL) {
            buttonPanel.setVisibility(View.VISIBLE);
            cancelButton.setEnabled(true);
            moveButton.setEnabled(false);
            copyButton.setEnabled(false);
        } else if(state == STATE_BROWSE_REMOTE && sharedProjectMode) {
            buttonPanel.setVisibility(View.VISIBLE);
            cancelButton.setEnabled(true);
            moveButton.setEnabled(false);
            copyButton.setEnabled(false);
        } else if (state == STATE_BROWSE_REMOTE || state == STATE_BROWSING) {
            if (currentPath == null) {
                buttonPanel.setVisibility(View.VISIBLE);
                cancelButton.setEnabled(true);
                moveButton.setEnabled(false);
                copyButton.setEnabled(false);
            } else {
                buttonPanel.setVisibility(View.VISIBLE);
                cancelButton.setEnabled(true);
                moveButton.setEnabled(true);
                copyButton.setEnabled(true);

                // move is disabled when the current folder is the source's own folder
                if (paths.get(0).getParentPath().equals(currentPath)) {
                    moveButton.setEnabled(false);
                }

                // move/copy is forbidden if selected folder cannot be written to
                if (folderAccess != null && !folderAccess.canWrite()) {
                    moveButton.setEnabled(false);
                    copyButton.setEnabled(false);
                }
            }
        }

        int visibility = canMoveSelected() ? View.VISIBLE : View.GONE;
        moveButton.setVisibility(visibility);
    }

    /**
     * A DialogCloseEvent posted on the default EventBus closes this dialog; it is delivered on the
     * main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDialogCloseEvent(DialogCloseEvent event) {
        dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(browsingReceiver);
        EventBus.getDefault().unregister(this);
        sharedProjectManager.release();
    }

    /**
     * Rebuilds the panes from a saved bundle. Folder states are replayed through
     * openSharedProjects and openBrowsePane, which set the state field themselves and issue a
     * fresh listing request; other states are set directly. The local state shadows the field, so
     * in folder states the field changes only through those calls. A missing key gives state 1,
     * the select-location pane.
     */
    private void restoreState(Bundle b) {
        int state = b.getInt(KEY_STATE, 1);
        sharedProjectMode = b.getBoolean(KEY_BROWSE_PROJECTS, false);
        // If the shared-project list was showing without a folder, no currentPath was saved, so
        // only the project list is reopened.
        if (state == STATE_BROWSE_REMOTE || state == STATE_BROWSING) {

            if(sharedProjectMode) {
                openSharedProjects();
            }

            currentPath = b.getParcelable(KEY_CURRENT_FOLDER);
            // startPath is restored so back navigation still stops at the favorite the browse
            // started from.
            startPath = b.getParcelable(KEY_FAVORITE_ROOT);
            if (currentPath != null) {
                openBrowsePane(currentPath);
            }
        } else {
            this.state = state;
            updateButtons();
            contentAnimator.setDisplayedChild(state);
        }
        bookmarks = b.getParcelableArrayList(KEY_FAVORITES);
        projects = b.getParcelableArrayList(KEY_PROJECTS);
        // Saved bookmarks rebuild the favorites list without a new request; with none, the empty
        // text is shown in place of the spinner.
        if (bookmarks != null && !bookmarks.isEmpty()) {
            showFavorites();
        } else {
            progressBar.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }

        // A missing type reads as 0, TYPE_SINGLE_LOCAL. Restoring it here lets onActivityCreated
        // skip the upload-location check when an earlier check already changed the type.
        targetType = b.getInt(EXTRA_TYPE);
        targetPath = b.getParcelable(EXTRA_TARGET);
        targetName = b.getString(BrowsingService.EXTRA_DEST_FILE_NAME);
        updateQuickTargetView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_STATE, state);
        outState.putBoolean(KEY_BROWSE_PROJECTS, sharedProjectMode);
        outState.putInt(EXTRA_TYPE, targetType);
        outState.putParcelable(EXTRA_TARGET, targetPath);
        outState.putString(BrowsingService.EXTRA_DEST_FILE_NAME, targetName);
        outState.putParcelableArrayList(KEY_FAVORITES, bookmarks);
        outState.putParcelableArrayList(KEY_PROJECTS, projects);
        outState.putParcelable(KEY_FAVORITE_ROOT, startPath);

        if ((state == STATE_BROWSE_REMOTE && !sharedProjectMode) || state == STATE_BROWSING) {
            outState.putParcelable(KEY_CURRENT_FOLDER, currentPath);
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.flp_dialog, null);

        bindViews(view);
        bindButtonPanel();
        setupQuickTarget();
        setupSelectLocationPane();
        return createDialog(view);
    }

    /**
     * Classifies the selection by its first path: one local path is TYPE_SINGLE_LOCAL, several
     * local paths are TYPE_MULTIPLE_LOCAL, and anything else, including a single non-local path,
     * is TYPE_OTHER, which the quick target treats as a download. Several paths go through
     * PathUtils.validateSameLocation before the first one is checked.
     */
    private int computeTargetType(ArrayList<Path> paths) {
        int size = paths.size();
        if (size == 1) {
            if (paths.get(0) instanceof Path.AbstractLocal) {
                return TYPE_SINGLE_LOCAL;
            }
        } else {
            PathUtils.validateSameLocation(paths.toArray(new Path[0]));
            if (paths.get(0) instanceof Path.AbstractLocal) {
                return TYPE_MULTIPLE_LOCAL;
            }
        }
        return TYPE_OTHER;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        GenericUtils.checkNotNullWithMessage(args, "Construct this fragment with newInstace(ArrayList<Path>)");

        fileInfos = args.getParcelableArrayList(EXTRA_FILE_INFOS);
        GenericUtils.checkNotNullWithMessage(fileInfos, "paths must be non-null");
        paths = toPaths(fileInfos);

        GenericUtils.checkNotNullWithMessage(paths, "paths must be non-null");
        targetType = computeTargetType(paths);
        GenericUtils.checkArgument(targetType != -1, "type must be one of the TYPE_* constants");

        bookmarkRights = new RightsHelper(CCSAccountManager.getInstance().getCcsAccount(getActivity()));

        sharedProjectManager =
                new SharedProjectServiceManager(getActivity(), CCSAccountManager.getInstance(), TARGET_REQUEST_CODE, this);

        CheckRuntimePermission.getInstance().checkPermissions(getActivity(),
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                1,
                new CheckRuntimePermission.CheckRuntimePermissionCallback() {
                    @Override
                    public void onPermissionsResult(String[] permissions, int[] grantResults,
                                               int requestCode) {
                    // Only one permission is requested, so the first grant result decides.
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        disableQuickTargets();
                    }
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        if (targetType == TYPE_SINGLE_LOCAL) {
            loadSourceListing();
        } else {
            quickTargetSwitcher.setDisplayedChild(MODE_QUICK_TARGET);
        }
    }

    /**
     * Both switchers live inside the content animator, so they are looked up from it.
     */
    private void bindViews(View main) {
        contentAnimator = (ViewAnimator) main.findViewById(R.id.view_animator);
        buttonPanel = main.findViewById(R.id.button_panel);
        quickTargetSwitcher =
                (ViewSwitcher) contentAnimator.findViewById(R.id.quick_target_pane);
        quickTargetView = quickTargetSwitcher.findViewById(R.id.quick_target);
    }

    /**
     * Creates the dialog with the arguments onCreate requires. A null or empty list is rejected
     * here, which keeps paths.get(0) valid throughout the class.
     */
    public static SmartfileDialogFragment newInstance(ArrayList<FileInfo> fileInfos) {
        GenericUtils.checkArgument(fileInfos != null && fileInfos.size() > 0,
                "fileInfos must contain at least one path");
        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_FILE_INFOS, fileInfos);
        SmartfileDialogFragment f = new SmartfileDialogFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Opens a folder by inflating a new folder pane, labelling it with the root's name or the
     * folder's file name, and requesting its listing. showPane places the pane and sets state and
     * currentPath before the request goes out, so the response's id and the displayed pane match.
     * The new-folder button starts disabled until the listing's rights arrive.
     */
    private void openBrowsePane(final Path path) {
        final Activity context = getActivity();

        final LayoutInflater inflater = LayoutInflater.from(context);
        View browsePane = inflater.inflate(R.layout.flp_browsing_pane, contentAnimator, false);
        TextView label = (TextView) browsePane.findViewById(R.id.label);
        label.setText(R.string.flp_dlg_browsing_copy_or_move);
        TextView currentFolder = (TextView) browsePane.findViewById(R.id.current_folder);
        if (path.isRoot()) {
            if (path instanceof Path.Remote) {
                currentFolder.setText(R.string.brw_drawer_remote);
            } else if (path instanceof Path.ProjectRemote) {
                currentFolder.setText(((Path.ProjectRemote) path).getProject().getDisplayName());
            } else if (path instanceof Path.Local) {
                currentFolder.setText(R.string.brw_drawer_local);
            } else if (path instanceof Path.Secure) {
                currentFolder.setText(R.string.brw_drawer_secure);
            }
        } else {
            currentFolder.setText(PathUtils.getFileName(path));
        }

        newFolderButton = (ImageView) browsePane.findViewById(R.id.new_folder);
        newFolderButton.setEnabled(false);
        newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String title = getString(R.string.brw_action_new_folder);
                final String defaultValue = getString(R.string.brw_new_folder_default_name);
                EditTextDialogFragment dialog;

                // When a listing is loaded, the dialog gets the name map so it can flag names
                // already present.
                if (existingNames != null) {
                    dialog = EditTextDialogFragment.newInstance(
                            title, defaultValue, true, existingNames);
                } else {
                    dialog = EditTextDialogFragment.newInstance(title, defaultValue, true);
                }

                // 3590 is the request code that onActivityResult matches to create the folder
                // named in the dialog.
                dialog.setTargetFragment(SmartfileDialogFragment.this, 3590);
                dialog.show(getFragmentManager(), EditTextDialogFragment.CLASS_NAME);
            }
        });

        showPane(path, browsePane);
        Intent i = BrowsingService.Contract.createBrowseIntent(context, path);
        pendingRequestId = BrowsingService.Contract.getRequestId(i);
        context.startService(i);
    }

    /**
     * Sets state to STATE_BROWSING in shared-project mode and to STATE_BROWSE_REMOTE otherwise, so
     * the pane's index matches state. When a folder pane is already shown, the new one is
     * appended, slid in with showNext, and the old one removed, keeping one folder pane at that
     * index. Otherwise it is shown directly; for example, from the select-location pane, with
     * children 0 and 1, the pane becomes child 2 and state becomes 2.
     */
    private void showPane(final Path path, View pane) {
        int oldState = state;
        if(sharedProjectMode) {
            state = STATE_BROWSING;
        } else {
            state = STATE_BROWSE_REMOTE;
        }
        currentPath = path;
        // The displayed index is read before the pane is added, so the old pane can be removed by
        // that index afterwards.
        int current = contentAnimator.getDisplayedChild();

        contentAnimator.addView(pane);
        updateButtons();

        if ((oldState == STATE_BROWSE_REMOTE && !sharedProjectMode) || oldState == STATE_BROWSING) {
            contentAnimator.showNext();
            contentAnimator.removeViewAt(current);
        } else {
            contentAnimator.setDisplayedChild(state);
        }
    }

    /**
     * backPressedListener is set as the dialog's key listener, so the back key steps through panes
     * through it.
     */
    private StyleableAlertDialog createDialog(View contentView) {

        Activity context = getActivity();
        StyleableAlertDialog dialog = new StyleableAlertDialog(context, 0);

        dialog.setTitle(R.string.flp_dlg_title);
        dialog.setView(contentView);
        dialog.setOnKeyListener(backPressedListener);

        return dialog;
    }

    /**
     * The receiver registered here is unregistered in onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // rightsHelper must exist before onCreateDialog, which uses it in setupQuickTarget and
        // setupSelectLocationPane.
        rightsHelper = new RightsHelper(CCSAccountManager.getInstance().getCcsAccount(activity));

        IntentFilter intentFilter = new IntentFilter(BrowsingService.Contract.ACTION_RESPONSE_BROWSE);
        intentFilter.addAction(BrowsingService.Contract.ACTION_RESPONSE_MKDIR);
        intentFilter.addAction(BrowsingService.Contract.ACTION_RESPONSE_CHECK_UPLOAD_LOCATION);
        intentFilter.addAction(BrowsingService.Contract.ACTION_RESPONSE_ENUMERATE_FAVORITES);
        LocalBroadcastManager.getInstance(activity).registerReceiver(browsingReceiver, intentFilter);
        // Registers for DialogCloseEvent; onDetach unregisters it.
        EventBus.getDefault().register(this);
    }

    /**
     * Takes each FileInfo's path in order, so paths.get(0) is the first selected item's path.
     */
    private ArrayList<Path> toPaths(ArrayList<FileInfo> infos) {
        ArrayList<Path> paths = new ArrayList<>();
        for (FileInfo info : GenericUtils.nonNullList(infos)) {
            paths.add(info.getPath());
        }
        return paths;
    }

    @Override
    public void onRequestSuccess(Object response) {
        if(response instanceof GetSingleProjectResponse) {
            updateProjectSubtitle(((GetSingleProjectResponse) response).getProject());
        } else if(response instanceof ListProjectResponse) {
            projects = new ArrayList<>(((ListProjectResponse) response).getProjects());
            showFavorites();
        }
    }

    @Override
    public void onRequestFailed(Exception e) {
        // Favorites held back for the project list are shown without it.
        if (bookmarks != null && !bookmarks.isEmpty() && favoritesContainer.getChildCount() == 0) {
            showFavorites();
        }
    }

    @Override
    public void onRequestUpdate(Object response) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == NewSharedProjectDialogFragment.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            sharedProjectController.refresh();
        }
        if (requestCode == 3590) {
            if(state == STATE_BROWSE_REMOTE || sharedProjectMode || state == STATE_BROWSING) {
                // Switching the current pane to child 0 shows loading while the folder is created;
                // the MKDIR response then lists currentPath again, which shows the list.
                ViewSwitcher switcher = (ViewSwitcher) contentAnimator.getCurrentView().findViewById(R.id.content_view_switcher);
                switcher.setDisplayedChild(0);

                Activity context = getActivity();
                CharSequence folderName = data.getCharSequenceExtra(EditTextDialogFragment.RESULT_TEXT_KEY);
                // Path.valueOf joins the entered name to currentPath, and pendingRequestId takes
                // the new id so the MKDIR response is accepted.
                Intent intent =
                        BrowsingService.Contract.createMkdirIntent(context, Path.valueOf(currentPath, folderName.toString()));
                pendingRequestId = BrowsingService.Contract.getRequestId(intent);
                context.startService(intent);
            }
        }
    }

    /**
     * Keeps the bookmarks whose FileInfo form is a folder, in their original order; the FileInfo
     * is built only for its isFolder test.
     */
    private ArrayList<Json.EnumerateBookmarks.Bookmark> filterFolders(ArrayList<Json.EnumerateBookmarks.Bookmark> allBookmarks) {
        ArrayList<Json.EnumerateBookmarks.Bookmark> toAdd = new ArrayList<>();
        for (Json.EnumerateBookmarks.Bookmark bookmark : allBookmarks) {
            FileInfo info = new FileInfo(bookmark, null);
            if(info.isFolder()) {
                toAdd.add(bookmark);
            }
        }
        return toAdd;
    }

    @Override
    public void onFolderClicked(Path path) {
        if (state != STATE_BROWSE_REMOTE && !sharedProjectMode && state != STATE_BROWSING) {
            throw new IllegalStateException("Tried to browse from a state != STATE_BROWSING");
        }
        openBrowsePane(path);
    }

    /**
     * Rewrites the quick target subtitle with the fetched project's display name, in the same form
     * updateQuickTargetView uses: the select text, the project name, a dash, then the display
     * path. It does nothing unless the target is a project folder.
     */
    private void updateProjectSubtitle(Project project) {
        if(!(targetPath instanceof Path.ProjectRemote)) {
            return;
        }
        String select = getActivity().getString(R.string.flp_dlg_select_target_to);

        String text = select
                + project.getDisplayName()
                + " - " + PathUtils.getDisplayPath(getActivity(), targetPath);
        TextView subtitle = (TextView) quickTargetView.findViewById(R.id.quick_target_subtitle);
        subtitle.setText(text);
    }

    @Override
    public void onItemClicked(FileInfo fileInfo, int position) {
        startPath = fileInfo.getPath();
        openBrowsePane(fileInfo.getPath());
    }
}

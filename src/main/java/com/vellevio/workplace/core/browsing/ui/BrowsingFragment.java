/*
 * Shows one folder's listing, turns user gestures into requests for a background browsing service,
 * and applies that service's broadcast replies. Each request goes out through startServiceRequest,
 * which records its request id in pendingRequestIds. onBrowsingResponse accepts only replies whose
 * id it can remove from that list, reloads or applies the listing, and then refreshUiState drives
 * the swipe spinner and the animated loading subtitle from whether ids remain. Long clicks and
 * icon taps toggle selection in a MultiSelectAdapter and open a contextual action bar; its items
 * and the options menu are turned into actions by an inner action factory. Dialog and preview
 * results come back through onActivityResult, routed by request code; receivers are registered in
 * onResume and removed in onPause.
 */
package com.vellevio.workplace.core.browsing.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vellevio.account.ccs.CCSAccount;
import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.account.ccs.configuration.FolderType;
import com.vellevio.android.httplibrary.json.JsonUtils;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.commons.application.App;
import com.vellevio.commons.utils.RuntimePermission.CheckRuntimePermission;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.action.Action;
import com.vellevio.workplace.core.action.ActionFactory;
import com.vellevio.workplace.core.action.BaseActionFactory;
import com.vellevio.workplace.core.action.DeleteAction;
import com.vellevio.workplace.core.action.MailAction;
import com.vellevio.workplace.core.action.NewChooserAction;
import com.vellevio.workplace.core.action.NewFolderAction;
import com.vellevio.workplace.core.action.OpenInAction;
import com.vellevio.workplace.core.action.PrintAction;
import com.vellevio.workplace.core.action.PublicLinkAction;
import com.vellevio.workplace.core.action.RenameAction;
import com.vellevio.workplace.core.action.SmartfileAction;
import com.vellevio.workplace.core.action.SortAction;
import com.vellevio.workplace.core.action.StartSharedProjectAction;
import com.vellevio.workplace.core.browsing.BrowsingActivity;
import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.RequestedRemoteItem;
import com.vellevio.workplace.core.browsing.dialog.DialogCloseEvent;
import com.vellevio.workplace.core.browsing.dialog.EditTextDialogFragment;
import com.vellevio.workplace.core.browsing.dialog.FilePickerDialogFragment;
import com.vellevio.workplace.core.browsing.dialog.SmartfileDialogFragment;
import com.vellevio.workplace.core.browsing.dialog.SortDialogFragment;
import com.vellevio.workplace.core.browsing.filestatus.AddBusyFileInfoEvent;
import com.vellevio.workplace.core.browsing.filestatus.FileStatusFailedEvent;
import com.vellevio.workplace.core.browsing.filestatus.FileStatusHelper;
import com.vellevio.workplace.core.browsing.filestatus.FileStatusResolvedEvent;
import com.vellevio.workplace.core.browsing.filtering.FilterQueryCallback;
import com.vellevio.workplace.core.browsing.filtering.SearchFilterHelper;
import com.vellevio.workplace.core.browsing.path.LocalPathNotRecognizedException;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.browsing.sorting.SortManager;
import com.vellevio.workplace.core.browsing.widget.ListViewSwipeRefreshLayout;
import com.vellevio.workplace.core.browsing.widget.MultiSelectAdapter;
import com.vellevio.workplace.core.errorhandling.FeedbackToast;
import com.vellevio.workplace.core.preview.PreviewActivity;
import com.vellevio.workplace.core.utils.AccessRights;
import com.vellevio.workplace.core.utils.GraphicsUtils;
import com.vellevio.workplace.core.utils.IllegalInputsManager;
import com.vellevio.workplace.core.utils.RightsHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.livefront.bridge.Bridge;

import icepick.State;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.vellevio.workplace.core.browsing.dialog.delete.ConfirmDeleteDialogFragment;

/**
 * Lists the contents of a folder. A click opens a folder or previews a file, a long click toggles the selection
 * and shows a contextual action bar with the actions for the selected items.
 */
public class BrowsingFragment extends Fragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        SwipeRefreshLayout.OnRefreshListener, ActionMode.Callback, DrawerLayout.DrawerListener, MultiSelectAdapter.OnIconClickListener,
        MultiSelectAdapter.OnFavoriteCheckedChangeListener, FilterQueryCallback, MultiSelectAdapter.OnFilterIsChangedListener,
        CheckRuntimePermission.CheckRuntimePermissionCallback,
        BrowsingActivity.NavigationEventListener {

    /**
     * Item list that Bridge saves and restores. saveState copies the adapter's items into it just
     * before saving, and restoreArguments builds the new adapter from it right after Bridge
     * restores it.
     */
    @State
    ArrayList<FileInfo> fileItems;

    public final static String TAG = GenericUtils.getClassSimpleName(BrowsingFragment.class);
    private final static String CLASS_NAME = GenericUtils.getPackageDescription(BrowsingFragment.class);
    /**
     * Boolean extra a service reply may carry. After a mutating reply, onBrowsingResponse reloads
     * the listing unless this extra is present and false.
     */
    public static final String REFRESH_CONTENT_KEY = "keyRefreshContent";

    /**
     * Bundle keys used by saveState, restoreArguments and onActivityCreated, each built as
     * CLASS_NAME plus a suffix.
     */
    private final static String KEY_IS_DRAWER_ACTIVE = CLASS_NAME + ".isDrawerActive";
    private final static String KEY_SORT_CATEGORY = CLASS_NAME + ".sortCategory";
    private final static String KEY_SORT_ORDER = CLASS_NAME + ".sortOrder";
    private final static String KEY_PATH = CLASS_NAME + ".path";
    private final static String KEY_FILENAME = CLASS_NAME + ".filename";
    private final static String KEY_CHECKED_IDS = CLASS_NAME + ".checkedIds";
    private final static String KEY_CURRENT_REQUESTS = CLASS_NAME + ".currRequests";
    private final static String KEY_RENAMING_PATH = CLASS_NAME + ".renamingPath";
    private final static String KEY_HAS_DATA = CLASS_NAME + ".hasData";
    private final static String KEY_FOLDER_TYPE = CLASS_NAME + ".folderType";
    private final static String KEY_SEARCH_QUERY = CLASS_NAME + ".searchQuery";
    private final static String KEY_SEARCH_VIEW_HAS_FOCUS = CLASS_NAME + ".searchViewHasFocus";
    private final static String KEY_SHARED_PROJECT_GUID = CLASS_NAME + ".sharedProjectGuid";
    private final static String KEY_CURRENT_FOLDER_ACCESS_RIGHTS = CLASS_NAME + ".currentFolderAccessRights";
    private final static String KEY_CACHE_FILENAME = CLASS_NAME + ".cacheFilename";
    private final static String KEY_EXPIRATION_DIALOG_SHOWN = CLASS_NAME + ".expirationDialogAlreadyShown";
    /**
     * Back-stack name used when an archive item is opened from a listing; the inside-unzip action
     * pops back to this name to leave the archive view.
     */
    private final String ARCHIVE_STACK_STATE_KEY = "stackStateArchiveRoot";
    private final String fileInfoCacheDir = App.getContext().getFilesDir().getAbsolutePath() + "/file_info_cache/";

    private static final long DEBOUNCE_MS = 300;
    /**
     * Minimum gap between navigating clicks. It is checked against lastClickTime using
     * elapsedRealtime, which keeps counting through deep sleep and ignores wall-clock changes.
     */
    private static final long CLICK_INTERVAL_MS = 1000;

    private IllegalInputsManager illegalInputsManager;
    private Path currentPath;
    private int folderTypeId;
    private FolderType folderType;
    private AccessRights accessRights;
    private String pendingFileName;
    private Project project;
    /**
     * Ids of service requests still awaiting a reply; a non-empty list means loading. Replies
     * whose id is not found here are ignored, so clearing the list drops any replies still in
     * flight.
     */
    private ArrayList<Integer> pendingRequestIds;
    private RightsHelper rightsHelper;
    /**
     * isRemoteBrowsing excludes archive views, while isNotLocal does not. A non-local archive path
     * is therefore not remote browsing but still counts as not local.
     */
    private boolean isRemoteBrowsing;
    private boolean isNotLocal;
    private int sortCategory;
    private int sortOrder;
    private ActionMode actionMode;
    private MultiSelectAdapter adapter;
    private ListViewSwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private ViewGroup emptyStateLayout;
    private ViewGroup searchEmptyStateLayout;
    private ViewGroup noWritePermissionLayout;
    /**
     * Set from the storage permission result. When true, bindEmptyStateViews uses the
     * permission-denied layout as the empty state.
     */
    private boolean permissionDenied = false;
    private boolean folderLoaded;
    /**
     * Non-null only during onFavoriteChanged, where the favorite and unfavorite actions read it
     * inside execute().
     */
    private Path pendingFavoritePath;
    /**
     * Set by the rename action and saved with the state, because the new name arrives later in
     * onRenameResult, possibly after recreation.
     */
    private Path renamingPath;
    private boolean isDrawerOpen;
    /**
     * Query to re-apply the next time the options menu is prepared. onFilterChanged() clears it
     * unless navigatingAway is set.
     */
    private String savedSearchQuery;
    private boolean searchHadFocus;
    private boolean expirationDialogShown;
    /**
     * Local files from the open-in preference that await the Smartfile dialog's result. They are
     * used as sources only when nothing is selected, and cleared on every Smartfile result.
     */
    private Path[] pendingPaths;
    private final SearchFilterHelper searchFilterHelper = new SearchFilterHelper();
    /**
     * True from a folder click until onActivityCreated runs again. While it is set, filter changes
     * keep savedSearchQuery and onPrepareOptionsMenu does not re-expand the search.
     */
    private boolean navigatingAway = false;
    /**
     * A value of 0 lets the next click through at once.
     */
    private long lastClickTime = 0;
    private String loadingLabel;
    /**
     * Animates the dots after loadingLabel in the action bar subtitle; only updateLoadingState
     * starts or cancels it.
     */
    private final ValueAnimator loadingAnimator = ValueAnimator.ofInt(0, 1, 2, 3);

    {
        // One pass over the values 0..3 takes 900 ms and repeats without end, so it stops only
        // through cancel().
        loadingAnimator.setDuration(900);
        loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        loadingAnimator.setInterpolator(new LinearInterpolator());
        loadingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Maps the animated value to 1-3 dots: 0 gives 1, 1 gives 2, 2 gives 3, and 3
                // wraps back to 1 through the modulo.
                int frame = (Integer) animation.getAnimatedValue() % 3 + 1;
                // Builds a string of frame NUL chars and turns each into a dot, so frame 2 gives
                // "..".
                String dots = new String(new char[frame]).replace("\0", ".");
                BrowsingActivity activity = (BrowsingActivity) getActivity();
                // The fragment may be detached while the animator still ticks; a null activity
                // skips that frame.
                if (activity == null) {
                    return;
                }
                activity.setActionBarSubtitle(loadingLabel + dots);
            }
        });
        // cancel() on a running ValueAnimator also reports its end, so every cancel re-enters
        // updateLoadingState. The nested cancel finds the animator stopped and does nothing, which
        // ends the recursion.
        loadingAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                updateLoadingState();
            }
        });
    }

    /**
     * Registered in registerReceivers for the service's response actions; it forwards each
     * matching broadcast to onBrowsingResponse.
     */
    private final BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBrowsingResponse(intent);
        }
    };

    /**
     * Tapping the empty-state area acts like the New menu item: it first closes open dialogs
     * through the event bus, then runs the action for R.id.action_new.
     */
    private final View.OnClickListener emptyStateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new DialogCloseEvent());
            actionFactory.create(R.id.action_new).execute();
        }
    };

    /**
     * Maps menu item ids to actions. Most of its methods read adapter.getSelectedItems(), either
     * when the action is created or when it executes.
     */
    private final ActionFactory actionFactory = new BrowsingActionFactory();

    /**
     * Must follow every adapter replacement, so the list shows the new adapter and the empty-state
     * panels match its item count.
     */
    private void applyAdapter() {
        listView.setAdapter(adapter);
        updateEmptyState();
    }

    private void requestListing() {
        startIntentRequest(BrowsingService.Contract.createBrowseIntent(getActivity(), currentPath));
    }

    /**
     * Builds a map from lower-cased name to error message for all adapter items, so dialogs can
     * reject a name that already exists here. A folder "Docs" gives key "docs" with the
     * folder-exists message. If two names differ only in case, the later item's message wins.
     */
    private HashMap<String, String> collectExistingNames() {
        HashMap<String, String> map = new HashMap<>();
        final String fileAlreadyExists =getString(R.string.brw_file_already_exists);
        final String folderAlreadyExists =getString(R.string.brw_folder_already_exists);
        for (FileInfo item : adapter.getAllItems()) {
            map.put(item.getName().toLowerCase(), item.isFolder() ? folderAlreadyExists : fileAlreadyExists);
        }
        return map;
    }

    /**
     * Stores the name map with IllegalInputsManager under the folder's name and returns the string
     * it gives back; openPreview passes that string to the preview screen.
     */
    private String storeExistingNames() {
        return illegalInputsManager.storeIllegalInputs(currentPath.getName(), collectExistingNames());
    }

    /**
     * Keeps the ids during a configuration change, because they are saved with the state and the
     * recreated fragment still accepts those replies. Otherwise they are dropped, and their
     * replies will be ignored.
     */
    private void clearPendingRequests() {
        if (!getActivity().isChangingConfigurations()) {
            pendingRequestIds.clear();
        }
    }

    private boolean ensureCacheDir() {
        File dir = new File(fileInfoCacheDir);
        if (!dir.exists()) {
            return dir.mkdir();
        }
        return true;
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Consumes a one-shot set of local file path strings from the "preferencesOpenIn" preferences.
     * It removes the entry, builds a local Path and a FileInfo for each string, keeps the paths in
     * pendingPaths, and opens the Smartfile dialog with this fragment as target so the choice
     * returns through onActivityResult.
     */
    private void handleOpenInExtras() {
        try {
            SharedPreferences preferences = getActivity().getSharedPreferences("preferencesOpenIn", Context.MODE_PRIVATE);
            Set<String> extraOpenIn = preferences.getStringSet("extraOpenIn", null);
            // Remove the value once it has been read
            preferences.edit().remove("extraOpenIn").apply();
            if (extraOpenIn != null && extraOpenIn.size() > 0) {
                List<Path> paths = new ArrayList<>();
                ArrayList<FileInfo> fileInfos = new ArrayList<>();
                for (String pathString : extraOpenIn) {
                    Path path = Path.AbstractLocal.fromFullPath(pathString);
                    paths.add(path);
                    FileInfo fileInfo = new FileInfo(path, 0, 0, false, -1, -1, -1);
                    fileInfos.add(fileInfo);
                }
                pendingPaths = paths.toArray(new Path[paths.size()]);
                SmartfileDialogFragment smartFileDialog = SmartfileDialogFragment.newInstance(fileInfos);
                smartFileDialog.setTargetFragment(this, SmartfileDialogFragment.TARGET_REQUEST_CODE);
                smartFileDialog.show(getFragmentManager(), SmartfileDialogFragment.TAG);
            }
        } catch (Exception e) {
            final String errorMessage = e.getMessage();
            Logz.logErrorWithThrowableTo(TAG, errorMessage, e, false, true);
            GenericUtils.rethrowIfRuntime(e);
        }

    }

    /**
     * True once at least CLICK_INTERVAL_MS has passed since lastClickTime. A click at 5000 ms
     * after one at 4500 ms is rejected; one at 5600 ms passes.
     */
    private boolean isClickThrottleElapsed() {
        return SystemClock.elapsedRealtime() - lastClickTime >= CLICK_INTERVAL_MS;
    }

    private boolean hasPendingRequests() {
        return !pendingRequestIds.isEmpty();
    }

    /**
     * Looks up the FolderType for folderTypeId in the account configuration. It must run again
     * whenever folderTypeId changes, as applyRequestedItemAt does after each reply.
     */
    private void loadFolderType() {
        folderType = CCSAccountManager.getInstance().getCcsAccount(getActivity()).getConfiguration()
                .getFolderTypeObjectForType(folderTypeId);
    }

    private void refreshListing() {
        requestListing();
    }

    /**
     * Connects the fragment to the activity's drawer and navigation callbacks, to the local
     * broadcasts for every response action it handles, and to the EventBus. unregisterReceivers
     * undoes each of these, so the two must stay paired.
     */
    private void registerReceivers() {
        BrowsingActivity activity = (BrowsingActivity) getActivity();
        activity.setDrawerListener(this);
        activity.setNavigationEventListener(this);
        IntentFilter intentFilter = new IntentFilter(BrowsingService.Contract.ACTION_RESPONSE_BROWSE);
        intentFilter.addAction(BrowsingService.Contract.ACTION_RESPONSE_MKDIR);
        intentFilter.addAction(BrowsingService.Contract.ACTION_RESPONSE_COPY);
        intentFilter.addAction(BrowsingService.Contract.ACTION_RESPONSE_MOVE);
        intentFilter.addAction(BrowsingService.Contract.ACTION_RESPONSE_DELETE);
        intentFilter.addAction(BrowsingService.Contract.ACTION_RESPONSE_RENAME);
        intentFilter.addAction(BrowsingService.Contract.ACTION_RESPONSE_EXPORT_TO_PDF);
        intentFilter.addAction(BrowsingService.Contract.ACTION_RESPONSE_EXPORT_TO_ZIP);
        intentFilter.addAction(BrowsingService.Contract.ACTION_RESPONSE_EXPORT_TO_UNZIP);
        intentFilter.addAction(BrowsingService.Contract.ACTION_RESPONSE_UPLOAD_PICTURE);
        intentFilter.addAction(BrowsingService.Contract.ACTION_RESPONSE_ADD_FAVORITE);
        intentFilter.addAction(BrowsingService.Contract.ACTION_RESPONSE_DELETE_FAVORITE);
        intentFilter.addAction(BrowsingService.Contract.ACTION_RESPONSE_SET_SORT);
        intentFilter.addAction(BrowsingService.Contract.ACTION_RESPONSE_EXTRACT_VERSION);
        LocalBroadcastManager.getInstance(activity).registerReceiver(responseReceiver, intentFilter);
        EventBus.getDefault().register(this);
    }

    /**
     * Archive views get a separate action bar color taken from the file-info font color resource;
     * every other path uses the standard bar color.
     */
    private void updateActionBarColor() {
        Activity activity = getActivity();
        if (currentPath.isArchiveContext()) {
            activity.getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.brw_default_item_file_info_font)));
        } else {
            activity.getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.brw_ab)));
        }
    }

    private void setActionBarIcon() {
        getActivity().getActionBar().setIcon(R.drawable.app_logo);
    }

    /**
     * Finds the platform's action-mode close button by its resource name in the "android" package
     * and treats its second child as a TextView. If the layout differs and this throws, the error
     * is logged and the default button stays.
     */
    private void tintCabDoneButton() {
        try {
            Resources resources = getResources();
            int doneColor = resources.getColor(R.color.brw_cab_font);
            int doneID = resources.getIdentifier("action_mode_close_button", "id", "android");
            LinearLayout actionModeViews = (LinearLayout) getActivity().findViewById(doneID);
            TextView doneButton = (TextView) actionModeViews.getChildAt(1);
            doneButton.setText(R.string.app_done);
            doneButton.setTextColor(doneColor);
        } catch (RuntimeException e) {
            Logz.logErrorWithThrowable(TAG,
                    "Changing text of 'done' button in cab failed, did its layout change in the android sdk?", e);
        }
    }

    /**
     * While requests are pending, the dots animation runs if the drawer is closed and is cancelled
     * if it is open. Once idle, the animation stops and, with the drawer closed, the subtitle goes
     * back to the parent folder's label. The title is reset to the current location name in every
     * case.
     */
    private void updateLoadingState() {
        if (hasPendingRequests()) {
            if (!isDrawerOpen) {
                if (!loadingAnimator.isStarted()) {
                    loadingAnimator.start();
                }
            } else {
                loadingAnimator.cancel();
            }
        } else {
            loadingAnimator.cancel();
            if (!isDrawerOpen) {
                BrowsingActivity activity = ((BrowsingActivity) getActivity());
                if (activity != null) {
                    activity.setActionBarSubtitle(PathUtils.getParentLabel(currentPath));
                }
            }
        }

        BrowsingActivity activity = ((BrowsingActivity) getActivity());
        if (activity != null) {
            activity.setActionBarTitle(PathUtils.getLocationName(activity, currentPath));
        }
    }

    /**
     * Shows the selection count as the title, for example "3". It requires actionMode to be
     * non-null.
     */
    private void updateActionModeTitle() {
        actionMode.setTitle(Integer.toString(adapter.getSelectedCount()));
    }

    /**
     * Defers the tint to a later pass of the main thread's message loop, after onCreateActionMode
     * has returned.
     */
    private void scheduleCabTint() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                tintCabDoneButton();
            }
        });
    }

    /**
     * When the adapter is empty and the search is collapsed, hides the list and picks a panel.
     * With remote-directory rights it shows the create prompt if the folder is writable, else a
     * no-write-rights message. Without those rights it shows access denied for remote paths and
     * the create prompt otherwise. A non-empty adapter shows the list and hides both panels. An
     * empty adapter with the search expanded leaves visibility unchanged.
     */
    private void updateEmptyState() {
        if (adapter.isEmpty()) {
            if (!searchFilterHelper.isExpanded()) {
                listView.setVisibility(View.GONE);
                TextView noWritePermissionTextView = (TextView) noWritePermissionLayout.findViewById(R.id.tv_no_write_permission);
                // Builds its own RightsHelper from the current account, because this can run from
                // onCreateView, before onActivityCreated assigns the rightsHelper field.
                if (new RightsHelper(CCSAccountManager.getInstance().getCcsAccount(getActivity())).canUseRemoteDirectory()) {
                    if (accessRights.canWrite()) {
                        emptyStateLayout.setVisibility(View.VISIBLE);
                        noWritePermissionLayout.setVisibility(View.GONE);
                    } else {
                        emptyStateLayout.setVisibility(View.GONE);
                        noWritePermissionLayout.setVisibility(View.VISIBLE);
                        noWritePermissionTextView.setText(R.string.brw_no_write_rights);
                    }
                } else {
                    if (currentPath instanceof Path.AbstractRemote) {
                        listView.setVisibility(View.GONE);
                        emptyStateLayout.setVisibility(View.GONE);
                        noWritePermissionLayout.setVisibility(View.VISIBLE);
                        noWritePermissionTextView.setText(R.string.ntf_browse_err_access_denied);
                    } else {
                        emptyStateLayout.setVisibility(View.VISIBLE);
                        noWritePermissionLayout.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyStateLayout.setVisibility(View.GONE);
            noWritePermissionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the refresh indicator and the loading state from the pending requests
     */
    private void refreshUiState() {
        if (swipeRefreshLayout != null) {
            GraphicsUtils.setRefreshingSafely(swipeRefreshLayout, hasPendingRequests());
        }
        updateLoadingState();
    }

    private void unregisterReceivers() {
        BrowsingActivity activity = (BrowsingActivity) getActivity();
        activity.clearDrawerListener();
        activity.clearNavigationEventListener();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(responseReceiver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads the path and optional file name from the arguments and derives the browsing flags. It
     * then either rebuilds fields from savedInstanceState or sets first-run defaults. It runs in
     * onCreate, so the adapter, pendingRequestIds and accessRights exist before any view or later
     * callback uses them.
     */
    private void restoreArguments(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            currentPath = arguments.getParcelable(KEY_PATH);
            // Only a local path whose location is "local" asks for storage write permission; the
            // answer arrives in onPermissionsResult.
            if (currentPath instanceof Path.AbstractLocal && currentPath.getLocation().equals("local")) {
                CheckRuntimePermission.getInstance().checkPermissions(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1, this);
            }
            isRemoteBrowsing = !(currentPath instanceof Path.AbstractLocal) && !currentPath.isArchiveContext();
            isNotLocal = !(currentPath instanceof Path.AbstractLocal);
            pendingFileName = arguments.getString(KEY_FILENAME);
            if (currentPath instanceof Path.ProjectRemote) {
                project = ((Path.ProjectRemote) currentPath).getProject();
            } else {
                project = null;
            }
            if (project != null) {
                project.getGuid();
            }
            // The file name is removed from the arguments after it is read, so a recreated
            // fragment does not preview the same file a second time.
            arguments.remove(KEY_FILENAME);
        }

        if (savedInstanceState != null) {
            // Bridge fills fileItems here, before the adapter below is built from it.
            Bridge.restoreInstanceState(this, savedInstanceState);
            folderTypeId = savedInstanceState.getInt(KEY_FOLDER_TYPE);
            adapter = new MultiSelectAdapter(getActivity(), fileItems, isRemoteBrowsing, this, this, this);
            sortCategory = savedInstanceState.getInt(KEY_SORT_CATEGORY, 0);
            sortOrder = savedInstanceState.getInt(KEY_SORT_ORDER, 10);
            // Restored ids keep the spinner going for requests sent before recreation, and
            // onBrowsingResponse still accepts their replies.
            pendingRequestIds = savedInstanceState.getIntegerArrayList(KEY_CURRENT_REQUESTS);
            folderLoaded = savedInstanceState.getBoolean(KEY_HAS_DATA);
            isDrawerOpen = savedInstanceState.getBoolean(KEY_IS_DRAWER_ACTIVE);
            renamingPath = savedInstanceState.getParcelable(KEY_RENAMING_PATH);
            accessRights = savedInstanceState.getParcelable(KEY_CURRENT_FOLDER_ACCESS_RIGHTS);
            // Saved selection indexes are applied to the list restored in the same order, so they
            // point at the same items.
            ArrayList<Integer> selectedPositions = savedInstanceState.getIntegerArrayList(KEY_CHECKED_IDS);
            if (selectedPositions != null && selectedPositions.size() > 0) {
                adapter.setSelectedPositions(selectedPositions);
            }
        } else {
            folderTypeId = -1;
            adapter = new MultiSelectAdapter(getActivity(), new ArrayList<FileInfo>(), isRemoteBrowsing, this, this, this);
            sortCategory = 0;
            sortOrder = 10;
            pendingRequestIds = new ArrayList<>();
            folderLoaded = false;
            isDrawerOpen = false;
            // A folder starts with all rights until the first listing reply supplies the real ones
            // through applyRequestedItemAt.
            accessRights = new AccessRights(AccessRights.ALL_RIGHTS);
        }
        // Runs on both paths; without saved state, folderTypeId is -1 at this point.
        loadFolderType();
        searchFilterHelper.setAdapter(adapter);
        searchFilterHelper.setQueryCallback(this);

        loadingLabel = getResources().getString(R.string.brw_loading_animation_label);

        expirationDialogShown = savedInstanceState != null && savedInstanceState.getBoolean(KEY_EXPIRATION_DIALOG_SHOWN, false);
    }

    private List<FileInfo> readFileItemsCache(Bundle savedInstanceState) {
        List<FileInfo> fileItems = new ArrayList<>();
        String cacheFilename = savedInstanceState.getString(KEY_CACHE_FILENAME);
        File cacheFile = new File(cacheFilename);

        // deserialize FileInfo
        try {
            fileItems = JsonUtils.getMapper().readValue(cacheFile, new TypeReference<List<FileInfo>>() {
            });
            // clean up so no orphan files
            cacheFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileItems;
    }


    /**
     * Saves the state of the fragment into the bundle
     *
     * @param outState Bundle where the state is stored
     */
    private void saveState(Bundle outState) {
        fileItems = adapter.getAllItems();
        Bridge.saveInstanceState(this, outState);
        Bridge.clear(this);

        try {
            ArrayList<Integer> positions = adapter.getSelectedPositions();
            outState.putInt(KEY_FOLDER_TYPE, folderTypeId);
            outState.putInt(KEY_SORT_CATEGORY, sortCategory);
            outState.putInt(KEY_SORT_ORDER, sortOrder);
            outState.putIntegerArrayList(KEY_CHECKED_IDS, positions);
            outState.putIntegerArrayList(KEY_CURRENT_REQUESTS, pendingRequestIds);
            outState.putBoolean(KEY_HAS_DATA, folderLoaded);
            outState.putBoolean(KEY_IS_DRAWER_ACTIVE, isDrawerOpen);
            outState.putParcelable(KEY_RENAMING_PATH, renamingPath);
            outState.putString(KEY_SEARCH_QUERY, searchFilterHelper.getQuery());
            outState.putBoolean(KEY_SEARCH_VIEW_HAS_FOCUS, searchFilterHelper.isSearchFocused());
            outState.putParcelable(KEY_CURRENT_FOLDER_ACCESS_RIGHTS, accessRights);
            outState.putBoolean(KEY_EXPIRATION_DIALOG_SHOWN, expirationDialogShown);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        Logz.logDebug(TAG, "BrowsingFragment.onDestroy(): " + currentPath);
        super.onDestroy();
        Bridge.clear(this);
    }

    /**
     * Closes any open dialog through the event bus, then runs the action for the tapped item.
     * Returning true tells the platform the click was handled.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
        EventBus.getDefault().post(new DialogCloseEvent());
        int id = item.getItemId();
        actionFactory.create(id).execute();
        return true;
    }

    /**
     * Applies only to events for the folder shown here, compared by path string. A busy item is
     * built from the current items, added, and sorted with the current settings. The list is then
     * rebuilt through applyRequestedItemAt, which scrolls to the new row if it lies outside the
     * visible range.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddBusyFileInfoEvent(AddBusyFileInfoEvent event) {
        if (currentPath.toString().equals(event.getParentPath().toString())) {
            ArrayList<FileInfo> fileInfos = adapter.getAllItems();

            FileInfo busyFileInfo = FileStatusHelper.createBusyFileInfo(fileInfos, event);
            fileInfos.add(busyFileInfo);
            SortManager.sort(fileInfos, sortCategory, sortOrder);
            applyRequestedItemAt(new RequestedRemoteItem(folderTypeId, fileInfos, accessRights), busyFileInfo);
        }
    }

    /**
     * Keeps the mode so other callbacks can finish or invalidate it. It inflates the context menu,
     * sets the count title, schedules the done-button tint and shows only the actions allowed for
     * the current selection.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        actionMode = mode;

        MenuInflater menuInflater = mode.getMenuInflater();
        menuInflater.inflate(R.menu.brw_context_menu, menu);
        updateActionModeTitle();
        scheduleCabTint();

        updateMenuItems(menu);
        return true;
    }

    /**
     * With the drawer open, the selection is kept so onDrawerClosed can start the action mode
     * again; otherwise closing the bar clears the selection.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        if (!isDrawerOpen) {
            adapter.deselectAll();
        }
    }

    /**
     * Starts the contextual bar again for a selection kept while the drawer was open, then
     * restores the bar color and the loading state.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        isDrawerOpen = false;
        if (adapter.hasSelection()) {
            getActivity().startActionMode(this);
        }
        updateActionBarColor();
        updateLoadingState();
    }

    /**
     * isDrawerOpen is set before the action mode is finished, so onDestroyActionMode keeps the
     * selection. The bar uses the standard color while the drawer is open.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        isDrawerOpen = true;
        finishActionMode();
        Activity activity = getActivity();
        activity.getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.brw_ab)));
        updateLoadingState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileStatusFailedEvent(FileStatusFailedEvent event) {
        new FeedbackToast(getActivity(), false, event.getMessage()).show();
    }

    /**
     * Reloads only when the resolved file belongs to the folder shown here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileStatusResolvedEvent(FileStatusResolvedEvent event) {
        if (currentPath.toString().equals(event.getParentPath())) {
            refreshListing();
        }
    }

    /**
     * Ignores clicks within CLICK_INTERVAL_MS of the last navigating click. Browsable items open a
     * child listing, and archives get their own named back-stack entry. Archives under a local
     * path, archives inside an archive view and all non-browsable items go to the preview instead.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View clickedRow, int pos, long id) {
        FileInfo item = adapter.getItem(pos);

        // Disallow multiple consecutive clicks
        if (isClickThrottleElapsed()) {
            // no throttling for non-navigating clicks
            if (item.getPath() instanceof Path.Secure && !item.isBrowsable()) {
                // Resetting to 0 lets the very next click through, so a non-browsable secure item
                // does not start the throttle window.
                lastClickTime = 0;
            } else {
                lastClickTime = SystemClock.elapsedRealtime();
            }

            // Busy rows cannot be opened, but the click has already set lastClickTime.
            if (item.isBusy()) {
                return;
            }

            // Finishing the action mode clears the selection through onDestroyActionMode while the
            // drawer is closed.
            if (adapter.hasSelection()) {
                actionMode.finish();
            }
            if (item.isBrowsable() && !((item.isArchive() && item.getPath() instanceof Path.AbstractLocal) ||
                    (item.isArchive() && currentPath.isArchiveContext()))) {
                // indicate the fragment is currently navigating away
                navigatingAway = true;
                // save search filter state
                savedSearchQuery = searchFilterHelper.getQuery();
                // The query and focus are stored before the search collapses. navigatingAway, set
                // above, stops onFilterChanged() from clearing savedSearchQuery during this
                // navigation.
                searchHadFocus = searchFilterHelper.isSearchFocused();
                searchFilterHelper.collapse();

                if (item.isArchive()) {
                    // Archives are shown under ARCHIVE_STACK_STATE_KEY, so the inside-unzip action
                    // can return to this point by that name.
                    BrowsingActivity.showPathFrom(getFragmentManager(), item.getPath(), this, ARCHIVE_STACK_STATE_KEY);
                } else {
                    BrowsingActivity.showPathWithParent(getFragmentManager(), item.getPath(), this);
                }
            } else {
                openPreview(item);
            }
        }
    }

    /**
     * Toggles the row unless the adapter reports a pending flip on it or the item is not
     * checkable. The change in selection picks the action-mode step: none to some starts it, some
     * to none finishes it, some to some refreshes its menu and count. It returns true in every
     * case, so a long press never also fires a click.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View clickedRow, int pos, long id) {
        if (!adapter.isFlipPending(clickedRow)) {
            if (!adapter.getItem(pos).isCheckable()) {
                return true;
            }
            final boolean hasSelectionBefore = adapter.hasSelection();
            adapter.toggleSelection(pos);
            final boolean hasSelectionAfter = adapter.hasSelection();
            if (!hasSelectionBefore && hasSelectionAfter) {
                getActivity().startActionMode(this);
            } else if (hasSelectionBefore && !hasSelectionAfter) {
                actionMode.finish();
            } else if (hasSelectionBefore && hasSelectionAfter) {
                actionMode.invalidate();
                updateActionModeTitle();
            }
        }
        return true;
    }

    /**
     * Runs after each invalidate(), so the contextual menu follows the current selection.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        final Menu effectiveMenu = actionMode.getMenu();
        updateMenuItems(effectiveMenu);
        return true;
    }

    /**
     * Pending ids are dropped first, unless the configuration is changing. Listeners are removed
     * next, and refreshUiState then stops the spinner and animation when no ids remain.
     */
    @Override
    public void onPause() {
        Logz.logDebug(TAG, "BrowsingFragment.onPause(): " + currentPath);
        super.onPause();
        clearPendingRequests();
        unregisterReceivers();
        refreshUiState();
    }

    /**
     * Listeners are registered before any request is sent. A listing is requested only when
     * nothing is pending, so after a configuration change the requests restored from the bundle
     * are not sent again.
     */
    @Override
    public void onResume() {
        Logz.logDebug(TAG, "BrowsingFragment.onResume(): " + currentPath);
        super.onResume();
        registerReceivers();
        if (!hasPendingRequests()) {
            refreshListing();
        }
        refreshUiState();
    }

    @Override
    public void onStart() {
        Logz.logDebug(TAG, "BrowsingFragment.onStart(): " + currentPath);
        super.onStart();
    }

    @Override
    public void onStop() {
        Logz.logDebug(TAG, "BrowsingFragment.onStop(): " + currentPath);
        super.onStop();
    }

    private void bindRefreshLayout(View view) {
        swipeRefreshLayout = (ListViewSwipeRefreshLayout) view.findViewById(R.id.swiperefresh);

        swipeRefreshLayout.setColorSchemeResources(R.color.brw_swipe_color_1, R.color.brw_swipe_color_2,
                R.color.brw_swipe_color_3, R.color.brw_swipe_color_4);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * bindEmptyStateViews reads currentPath, so this relies on restoreArguments having run in
     * onCreate.
     */
    private void bindViews(View view) {
        bindRefreshLayout(view);
        bindListView(view);
        bindEmptyStateViews(view);
    }

    /**
     * Creates a folder with the typed name inside the current folder.
     */
    private void onNewFolderResult(Intent data) {
        CharSequence targetDirPath = data.getCharSequenceExtra(EditTextDialogFragment.RESULT_TEXT_KEY);
        requestMkdir(Path.valueOf(currentPath, targetDirPath.toString()));
        finishActionMode();
    }

    /**
     * A result without data just reloads the listing. Otherwise the returned Intent is itself
     * started as a service request and tracked like any other.
     */
    private void onPreviewResult(Intent data) {
        if (data == null) {
            refreshListing();
        } else {
            startIntentRequest(data);
        }
    }

    private void onRenameResult(Intent data) {
        CharSequence targetName = data.getCharSequenceExtra(EditTextDialogFragment.RESULT_TEXT_KEY);
        requestRenamePath(renamingPath, targetName.toString());
        finishActionMode();
    }

    /**
     * Sources are the selected items, or the open-in paths when nothing is selected. Action 2
     * copies under the name in EXTRA_DEST_FILE_NAME and action 1 moves; either shows a
     * connection-error toast when no target came back. Any other action value throws.
     */
    private void onSmartfileResult(Intent data) {
        Path targetDirPath = data.getParcelableExtra(SmartfileDialogFragment.EXTRA_TARGET);
        List<FileInfo> sources = adapter.getSelectedItems();
        int sourcesCount = sources.size();
        Path[] sourcesArray;
        // pendingPaths is cleared on both branches, so a later result cannot reuse them.
        if (pendingPaths != null && sourcesCount == 0) {
            sourcesArray = pendingPaths;
            pendingPaths = null;
        } else {
            pendingPaths = null;
            sourcesArray = new Path[sourcesCount];
            for (int i = 0; i < sourcesCount; i++) {
                FileInfo fileInfo = sources.get(i);
                sourcesArray[i] = fileInfo.getPath();
            }
        }

        int action = data.getIntExtra(SmartfileDialogFragment.EXTRA_ACTION, 0);
        if (action == 2) {
            if (targetDirPath == null) {
                FeedbackToast.show(getActivity(), false, getString(R.string.error_connection_failed));
            } else {
                requestNamedCopyPaths(sourcesArray, targetDirPath, data.getStringExtra(BrowsingService.EXTRA_DEST_FILE_NAME));
            }
        } else if (action == 1) {
            if (targetDirPath == null) {
                FeedbackToast.show(getActivity(), false, getString(R.string.error_connection_failed));
            } else {
                requestMovePaths(sourcesArray, targetDirPath);
            }
        } else {
            throw new IllegalArgumentException("Action non recognized");
        }
        finishActionMode();
    }

    /**
     * Takes the sort settings from the reply even when it carries no folder content.
     */
    private void onRemoteItemResult(Intent data) {
        RequestedRemoteItem requestedItem = data.getParcelableExtra(BrowsingService.Contract.EXTRA_FOLDER_CONTENT);
        sortCategory = data.getIntExtra(BrowsingService.Contract.EXTRA_CATEGORY, 0);
        sortOrder = data.getIntExtra(BrowsingService.Contract.EXTRA_ORDER, 10);
        if (requestedItem != null) {
            applyRequestedItem(requestedItem);
        }
    }

    @Override
    public void onTopLevelNavigation() {
        searchFilterHelper.collapse();
    }

    public static BrowsingFragment createForPath(Path initialPath) {
        return newInstance(initialPath, null);
    }

    /**
     * Picks which layout serves as emptyStateLayout: the create prompt outside archives,
     * relabelled to create a folder for local paths, or the archive empty layout inside archives.
     * The permission-denied layout overrides both. The search-empty and no-write layouts are bound
     * in every case, and all start hidden.
     */
    private void bindEmptyStateViews(View rootView) {
        if (!currentPath.isArchiveContext()) {
            emptyStateLayout = (LinearLayout) rootView.findViewById(R.id.empty_state_layout);
            emptyStateLayout.setOnClickListener(emptyStateClickListener);
            emptyStateLayout.setVisibility(View.GONE);
            TextView emptyStateLabel = (TextView) emptyStateLayout.findViewById(R.id.empty_state_label);
            if (currentPath instanceof Path.AbstractLocal) {
                emptyStateLabel.setText(R.string.brw_create_new_folder);
            }
        } else {
            emptyStateLayout = (LinearLayout) rootView.findViewById(R.id.zip_empty_state_layout);
            emptyStateLayout.setVisibility(View.GONE);
        }
        // Checked last so it replaces whichever layout was picked above; onPermissionsResult calls
        // this method again after a denial.
        if (permissionDenied) {
            emptyStateLayout = (LinearLayout) rootView.findViewById(R.id.read_write_permission_denied_state_layout);
            emptyStateLayout.setVisibility(View.GONE);
        }

        searchEmptyStateLayout = (LinearLayout) rootView.findViewById(R.id.search_empty_state_layout);
        searchEmptyStateLayout.setVisibility(View.GONE);

        noWritePermissionLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_write_permission_layout);
        noWritePermissionLayout.setVisibility(View.GONE);
    }

    /**
     * Sorts the items shown now and sends the new setting to the service. The SET_SORT reply then
     * reloads the listing unless it opts out.
     */
    private void onSortResult(Intent data) {
        int category = data.getIntExtra(SortDialogFragment.KEY_CATEGORY, 0);
        int order = data.getIntExtra(SortDialogFragment.KEY_ORDER, 10);
        sortCategory = category;
        sortOrder = order;
        adapter.sort(category, order);
        requestSortedListing(category, order);
    }

    /**
     * restoreArguments must run first: it sets currentPath, the adapter and the request list that
     * every later callback uses.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreArguments(savedInstanceState);
        setHasOptionsMenu(true);
        illegalInputsManager = new IllegalInputsManager(Objects.requireNonNull(getActivity()));
        Logz.logDebug(TAG, "BrowsingFragment.onCreate(): " + currentPath);
    }

    /**
     * After saving, pending ids are dropped unless a configuration change is under way, and the UI
     * state is recomputed from what remains.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logz.logDebug(TAG, "BrowsingFragment.onSaveInstanceState(): this: " + currentPath);
        super.onSaveInstanceState(outState);
        saveState(outState);
        clearPendingRequests();
        refreshUiState();
    }

    /**
     * The optional file name marks an item that applyRequestedItemAt previews once a listing
     * contains it; a null name is not stored.
     */
    public static BrowsingFragment newInstance(Path currentPath, String filename) {
        BrowsingFragment fragment = new BrowsingFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATH, currentPath);
        if (filename != null) {
            args.putString(KEY_FILENAME, filename);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts the contextual bar again for a restored selection unless the drawer is open. It then
     * handles any open-in files, builds rightsHelper and restores the saved search for
     * onPrepareOptionsMenu. navigatingAway is cleared last, so filter changes and menu preparation
     * work normally again after returning to this listing.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logz.logDebug(TAG, "BrowsingFragment.onActivityCreated(): " + currentPath + ", state: " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        setActionBarIcon();
        updateActionBarColor();
        if (adapter.hasSelection() && !isDrawerOpen) {
            getActivity().startActionMode(this);
        }
        handleOpenInExtras();
        rightsHelper = new RightsHelper(CCSAccountManager.getInstance().getCcsAccount(getActivity()));
        if (savedInstanceState != null) {
            savedSearchQuery = savedInstanceState.getString(KEY_SEARCH_QUERY);
            searchHadFocus = savedInstanceState.getBoolean(KEY_SEARCH_VIEW_HAS_FOCUS, false);
        }

        navigatingAway = false;
    }

    /**
     * Copies the picked files into the current folder as one request.
     */
    private void onFilePickerResult(Intent data) {
        List<FileInfo> items = data.getParcelableArrayListExtra(FilePickerDialogFragment.EXTRA_FILES);
        int count = items.size();
        Path[] targetPaths = new Path[count];
        for (int i = 0; i < count; i++) {
            targetPaths[i] = items.get(i).getPath();
        }
        requestCopyPaths(targetPaths, currentPath);
    }

    /**
     * Uploads the listed local files into the current folder, and does nothing when the list is
     * missing. The loop stops at the first path that is not recognized, so [a, bad, c] uploads
     * only a.
     */
    private void onMultipleFilesResult(Intent data) {
        ArrayList<String> multipleFileNames = data.getStringArrayListExtra("MULTIPLEFILENAMES");

        if (multipleFileNames == null) {
            return;
        }

        ArrayList<Path.AbstractLocal> importedFiles = new ArrayList<Path.AbstractLocal>();
        Path.AbstractLocal localFile;
        try {
            for (String name : multipleFileNames) {
                localFile = Path.AbstractLocal.fromFullPath(name);
                importedFiles.add(localFile);
            }
        } catch (LocalPathNotRecognizedException e) {
            // keep the paths collected so far
        }

        Path.AbstractLocal[] localFiles = importedFiles.toArray(new Path.AbstractLocal[importedFiles.size()]);
        requestUploadPictures(localFiles);
    }

    /**
     * Forgets the saved query, so it is not applied again on the next menu preparation, unless the
     * fragment is navigating into a child listing.
     */
    @Override
    public void onFilterChanged() {
        Logz.logDebug(TAG, "deleteSavedFilterQuery");
        if (!navigatingAway) {
            savedSearchQuery = null;
        }
    }

    /**
     * When true, onCreateView attaches the adapter right away instead of waiting for a reply.
     */
    public void setFolderLoaded(boolean folderLoaded) {
        this.folderLoaded = folderLoaded;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        if (newState == DrawerLayout.STATE_DRAGGING) {
            searchFilterHelper.collapse();
        }
    }

    @Override
    public void onIconClick(View iconView, ViewGroup row, int position, int id) {
        // Sends an icon tap down the long-click path, with the icon's row, so it toggles selection.
        onItemLongClick(listView, row, position, id);
    }

    @Override
    public void onRefresh() {
        Logz.logDebug(TAG, "BrowsingFragment.onRefresh(): " + currentPath);
        refreshListing();
    }

    /**
     * Secure paths are never previewed. Other items open PreviewActivity with the folder's rights
     * and the stored existing names, and its result returns through onPreviewResult.
     */
    public void openPreview(FileInfo clickedItem) {
        if (!(clickedItem.getPath() instanceof Path.Secure)) {
            startActivityForResult(PreviewActivity.createIntent(getActivity(), clickedItem, accessRights,
                    storeExistingNames()), PreviewActivity.REQUEST_CODE);
        }
    }

    /**
     * Replies with id -1, or with an id this fragment did not send or has dropped, change nothing
     * but the UI state. The id is removed before dispatch, so the final refreshUiState sees the
     * shorter list. For example, ids [4, 7] and a reply for 7 leave [4], and the spinner keeps
     * going.
     */
    public void onBrowsingResponse(Intent intent) {
        Logz.logDebug(TAG, "BrowsingFragment.onResponseReceived(): " + currentPath + ", id=" +
                BrowsingService.Contract.getRequestId(intent) + ", action=" + intent.getAction() +
                ", pending=" + pendingRequestIds);
        int requestId = BrowsingService.Contract.getRequestId(intent);
        // remove(Integer.valueOf(...)) removes by value; remove(int) would treat the id as an
        // index.
        if (requestId == -1 || !pendingRequestIds.remove(Integer.valueOf(requestId))) {
            refreshUiState();
            return;
        }

        String action = intent.getAction();
        if (BrowsingService.Contract.ACTION_RESPONSE_BROWSE.equals(action)) {
            onRemoteItemResult(intent);
        } else if (BrowsingService.Contract.ACTION_RESPONSE_UPLOAD_PICTURE.equals(action)) {
            refreshListing();
            FeedbackToast.show(getActivity(), true, getString(R.string.flp_image_picker_picture_uploaded));
        } else if (BrowsingService.Contract.ACTION_RESPONSE_ADD_FAVORITE.equals(action) ||
                BrowsingService.Contract.ACTION_RESPONSE_DELETE_FAVORITE.equals(action)) {
            // favorite changes do not reload the listing
        } else if (BrowsingService.Contract.ACTION_RESPONSE_MKDIR.equals(action) ||
                BrowsingService.Contract.ACTION_RESPONSE_DELETE.equals(action) ||
                BrowsingService.Contract.ACTION_RESPONSE_COPY.equals(action) ||
                BrowsingService.Contract.ACTION_RESPONSE_MOVE.equals(action) ||
                BrowsingService.Contract.ACTION_RESPONSE_RENAME.equals(action) ||
                BrowsingService.Contract.ACTION_RESPONSE_SET_SORT.equals(action) ||
                BrowsingService.Contract.ACTION_RESPONSE_EXPORT_TO_ZIP.equals(action) ||
                BrowsingService.Contract.ACTION_RESPONSE_EXPORT_TO_PDF.equals(action) ||
                BrowsingService.Contract.ACTION_RESPONSE_EXPORT_TO_UNZIP.equals(action) ||
                BrowsingService.Contract.ACTION_RESPONSE_EXTRACT_VERSION.equals(action)) {
            // A reply can opt out of the reload with REFRESH_CONTENT_KEY set to false; a missing
            // extra counts as true.
            if (intent.getBooleanExtra(REFRESH_CONTENT_KEY, true)) {
                refreshListing();
            }
        }
        refreshUiState();
    }

    private void onPublicLinkResult(Intent data) {
        finishActionMode();
    }

    /**
     * Passes the item's path to the favorite or unfavorite action through pendingFavoritePath,
     * which both actions read in execute(). Clearing it right afterwards relies on execute()
     * sending its request before returning.
     */
    @Override
    public void onFavoriteChanged(FileInfo item, boolean status) {
        Logz.logDebug(TAG, "BrowsingFragment.onFavoriteCheckedChange(). Updading favorite status for: " + item.getPath() + ", status: " + status);
        pendingFavoritePath = item.getPath();
        int actionId = status ? R.id.action_favorite : R.id.action_unfavorite;
        actionFactory.create(actionId).execute();
        pendingFavoritePath = null;
    }

    private void requestDeleteFavorite(Path path) {
        startIntentRequest(BrowsingService.Contract.createDeleteFavoriteIntent(getActivity(), path));
    }

    private void requestSortedListing(int category, int order) {
        startIntentRequest(BrowsingService.Contract.createSetSortIntent(getActivity(), currentPath, category, order));
    }

    /**
     * Attaches the search filter to the search menu item each time the menu is inflated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.brw_main_menu, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchFilterHelper.attach(getActivity(), searchMenuItem);
    }

    /**
     * Any result other than RESULT_OK is ignored, so cancelled dialogs do nothing. Other results
     * are routed by request code to the matching handler, and unknown codes are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == PreviewActivity.REQUEST_CODE) {
            onPreviewResult(data);
        } else if (requestCode == 3590) {
            onNewFolderResult(data);
        } else if (requestCode == 9187) {
            onRenameResult(data);
        } else if (requestCode == SmartfileDialogFragment.TARGET_REQUEST_CODE) {
            onSmartfileResult(data);
        } else if (requestCode == 37024) {
            onMultipleFilesResult(data);
        } else if (requestCode == FilePickerDialogFragment.REQUEST_FILE_PICKER) {
            onFilePickerResult(data);
        } else if (requestCode == SortDialogFragment.SORT_REQUEST_CODE) {
            onSortResult(data);
        } else if (requestCode == ConfirmDeleteDialogFragment.deleteRequestCode) {
            onDeleteResult(data);
        } else if (requestCode == 56782) {
            onPublicLinkResult(data);
        }
    }

    /**
     * Routes row clicks and long clicks to this fragment.
     */
    private void bindListView(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.browser_list);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setItemsCanFocus(false);
    }

    /**
     * Deletes the paths the confirmation dialog returned, not the current selection.
     */
    private void onDeleteResult(Intent data) {
        final ArrayList<Path> paths = data.getParcelableArrayListExtra("pathsToDelete");
        requestDeletePaths(paths.toArray(new Path[paths.size()]));
        finishActionMode();
    }

    /**
     * While folderTypeId is still -1, search, new, sort and inside-unzip are all hidden. Otherwise
     * each item can be hidden by the folder type, the rights or an expanded search. Each check
     * runs only while the item is still visible, so an earlier hide sticks. A saved query is then
     * applied again and hides new and sort, and sort is disabled for an empty list.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Logz.logDebug(TAG, "onPrepareOptionMenu");
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        MenuItem menuItemNew = menu.findItem(R.id.action_new);
        MenuItem menuItemSort = menu.findItem(R.id.action_sort);
        MenuItem menuItemInsideUnzip = menu.findItem(R.id.action_inside_unzip);
        if (folderTypeId == -1) {
            searchMenuItem.setVisible(false);
            menuItemNew.setVisible(false);
            menuItemSort.setVisible(false);
            menuItemInsideUnzip.setVisible(false);
        } else {
            if (!folderType.allowCreate()) {
                menuItemNew.setVisible(false);
            }
            if (!rightsHelper.canUnzipArchiveEntry(currentPath)) {
                menuItemInsideUnzip.setVisible(false);
            }

            if (menuItemSort.isVisible()) {
                menuItemSort.setVisible(!searchFilterHelper.isExpanded());
            }
            if (menuItemNew.isVisible()) {
                menuItemNew.setVisible(!searchFilterHelper.isExpanded());
            }
            if (menuItemNew.isVisible()) {
                menuItemNew.setVisible(accessRights.canWrite());
            }
            if (menuItemInsideUnzip.isVisible()) {
                menuItemInsideUnzip.setVisible(!searchFilterHelper.isExpanded());
            }

        }
        if (!TextUtils.isEmpty(savedSearchQuery) && !navigatingAway) {
            searchFilterHelper.expand();
            boolean setFocusOnEditText = !searchHadFocus;
            searchFilterHelper.applyQuery(savedSearchQuery, setFocusOnEditText, false);
            menuItemNew.setVisible(false);
            menuItemSort.setVisible(false);
        }

        if (adapter.isEmpty()) {
            menuItemSort.setEnabled(false);
        } else {
            menuItemSort.setEnabled(true);
        }
        searchMenuItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sent without an immediate UI refresh, unlike startIntentRequest; the spinner catches up at
     * the next refreshUiState.
     */
    private void requestExportToPdf(Path path) {
        startServiceRequest(BrowsingService.Contract.createExportToPdfIntent(getActivity(), path), false);
    }

    /**
     * Writes the file items as JSON into a cache file and stores the file's path in the bundle.
     *
     * @param outState  android bundle
     * @param fileItems list of {@link FileInfo}
     */
    private void cacheFileItems(Bundle outState, List<FileInfo> fileItems) {
        File cacheFile;
        String suffix = currentPath.getName() + Long.toString(System.currentTimeMillis()) + ".json";
        try {
            cacheFile = new File(fileInfoCacheDir, suffix);
            if (ensureCacheDir() && cacheFile.createNewFile()) {
                FileOutputStream outputStream = new FileOutputStream(cacheFile);

                try {
                    JsonUtils.getMapper().writeValue(outputStream, fileItems);
                    outState.putString(KEY_CACHE_FILENAME, cacheFile.getAbsolutePath());
                } catch (JsonProcessingException pex) {
                    pex.printStackTrace();
                }
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

    private void applyRequestedItem(RequestedRemoteItem requestedItem) {
        applyRequestedItemAt(requestedItem, null);
    }

    /**
     * Replaces the adapter with one built from the reply's items, rights and folder type while
     * keeping the search filter, the scroll position and the selection. When fileInfo is given,
     * the scroll stays if that item lies strictly between the first and last visible rows, else
     * the list jumps to it. With rows 5 to 12 visible, an item at 8 keeps the scroll and one at 20
     * jumps. Finally it previews the pending file once found.
     */
    private void applyRequestedItemAt(RequestedRemoteItem requestedItem, FileInfo fileInfo) {
        String query = searchFilterHelper.getQuery();
        List<FileInfo> selectedItems = null;
        if (adapter.hasSelection()) {
            selectedItems = adapter.getSelectedItems();
        }
        // The first visible position and its top offset are read before the adapter is replaced,
        // and reapplied afterwards.
        View view = listView.getChildAt(0);
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        int top = (view == null ? 0 : view.getTop());
        folderTypeId = requestedItem.getType();
        loadFolderType();
        accessRights = requestedItem.getAccessRights();
        adapter = new MultiSelectAdapter(getActivity(), requestedItem.getItems(), isRemoteBrowsing, this, this, this);
        adapter.filter(searchFilterHelper.getQuery());
        applyAdapter();
        searchFilterHelper.setAdapter(adapter);
        if (fileInfo != null) {
            int positionOfNewlyCreatedFileInFilteredList = adapter.positionOf(fileInfo);
            if (positionOfNewlyCreatedFileInFilteredList > firstVisiblePosition &&
                    positionOfNewlyCreatedFileInFilteredList < lastVisiblePosition) {
                setSelectionFromTop(firstVisiblePosition, top);
            } else {
                listView.setSelection(positionOfNewlyCreatedFileInFilteredList);
            }
        } else {
            setSelectionFromTop(firstVisiblePosition, top);
        }

        if (selectedItems != null && selectedItems.size() > 0) {
            // Selection is found again by item rather than by index. If none of the old items
            // remain, the action mode is finished.
            adapter.setSelectedPositions(adapter.getPositionsOf(selectedItems));
            if (adapter.hasSelection()) {
                if (actionMode != null) {
                    actionMode.invalidate();
                    updateActionModeTitle();
                }
            } else {
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        }
        folderLoaded = true;
        if ((query == null || query.equals("")) && getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

        // pendingFileName is cleared only when a match is found, so later replies keep trying
        // until the file appears. Names are compared exactly, including case.
        if (pendingFileName != null) {
            ArrayList<FileInfo> fileInfos = adapter.getAllItems();
            for (int i = 0; i < fileInfos.size(); i++) {
                if (fileInfos.get(i).getName().equals(pendingFileName)) {
                    pendingFileName = null;
                    openPreview(fileInfos.get(i));
                    return;
                }
            }
        }
    }

    /**
     * The search item returns false after invalidating the menu, so the platform goes on with its
     * normal handling of that item. Any other item ends the action mode, closes open dialogs and
     * runs its action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_search) {
            getActivity().invalidateOptionsMenu();
            return false;
        }

        // Closes any open contextual action mode
        if (adapter.hasSelection()) {
            actionMode.finish();
        }

        EventBus.getDefault().post(new DialogCloseEvent());

        actionFactory.create(itemId).execute();

        return true;
    }

    private void requestRenamePath(Path path, String newName) {
        startIntentRequest(BrowsingService.Contract.createRenameIntent(getActivity(), path, newName));
    }

    private void requestMovePaths(Path[] paths, Path target) {
        startIntentRequest(BrowsingService.Contract.createDefaultMoveIntent(getActivity(), paths, target));
    }

    private static Path[] toPathArray(List<FileInfo> items) {
        int size = items.size();
        Path[] paths = new Path[size];
        for (int i = 0; i < size; i++) {
            paths[i] = items.get(i).getPath();
        }
        return paths;
    }

    /**
     * Starts the service and records the intent's request id so the reply will be accepted. With
     * resetProgressBar false, the spinner and subtitle wait for the next refreshUiState call.
     */
    private void startServiceRequest(Intent intent, boolean resetProgressBar) {
        getActivity().startService(intent);
        pendingRequestIds.add(BrowsingService.Contract.getRequestId(intent));
        if (resetProgressBar) {
            refreshUiState();
        }
    }

    private void requestAddFavorite(Path path) {
        startIntentRequest(BrowsingService.Contract.createAddFavoriteIntent(getActivity(), path));
    }

    private void requestMkdir(Path path) {
        startIntentRequest(BrowsingService.Contract.createMkdirIntent(getActivity(), path));
    }

    private void requestCopyPaths(Path[] paths, Path target) {
        startIntentRequest(BrowsingService.Contract.createDefaultCopyIntent(getActivity(), paths, target));
    }

    /**
     * Requests the source paths into the target folder under the provided name
     *
     * @param sourcePaths array of source paths
     * @param targetDir   target path
     * @param name        name to use for the resulting resource
     */
    private void requestNamedCopyPaths(Path[] sourcePaths, Path targetDir, String name) {
        startIntentRequest(BrowsingService.Contract.createNamedCopyIntent(getActivity(), sourcePaths, targetDir, name));
    }

    private void requestDeletePaths(Path[] paths) {
        startIntentRequest(BrowsingService.Contract.createDefaultDeleteIntent(getActivity(), paths));
    }

    private void requestZip(ArrayList<FileInfo> items) {
        startServiceRequest(BrowsingService.Contract.createExportToZipIntent(getActivity(), items), false);
    }

    /**
     * Default path for requests: records the id and updates the spinner and subtitle at once.
     */
    private void startIntentRequest(Intent intent) {
        startServiceRequest(intent, true);
    }

    /**
     * Sends the full path strings of the local files, with the current folder as the destination.
     */
    private void requestUploadPictures(Path.AbstractLocal[] localPaths) {
        ArrayList<String> fullPaths = new ArrayList<String>();
        for (Path.AbstractLocal localPath : localPaths) {
            fullPaths.add(localPath.getFullPath());
        }
        startIntentRequest(BrowsingService.Contract.createUploadPictureIntent(getActivity(), fullPaths, currentPath));
    }

    private void requestUnzip(Path path) {
        startServiceRequest(BrowsingService.Contract.createExportToUnzipIntent(getActivity(), path), false);
    }

    /**
     * Reads only the first grant result, as a single permission is requested. On denial, the
     * empty-state views are bound again from the root of the current emptyStateLayout so the
     * permission-denied layout takes its place, and visibility is recomputed.
     */
    @Override
    public void onPermissionsResult(String[] permissions, int[] grantResults, int requestCode) {
        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // Don't have access permission
            permissionDenied = true;
            bindEmptyStateViews(emptyStateLayout.getRootView());
            updateEmptyState();
        } else {
            permissionDenied = false;
        }
    }

    /**
     * With items present but none matching, shows the search-empty message; with matches, shows
     * the list. With no items at all, hides the search message and falls back to updateEmptyState
     * unless a request is still pending. For example, a query matching none of ten items gives
     * hasItems true and getCount 0.
     */
    @Override
    public void onFilterChanged(String query) {
        if (adapter.hasItems() && adapter.getCount() == 0) {
            searchEmptyStateLayout.setVisibility(View.VISIBLE);
            emptyStateLayout.setVisibility(View.GONE);
        } else if (adapter.hasItems() && adapter.getCount() > 0) {
            searchEmptyStateLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        else if (!adapter.hasItems()) {
            searchEmptyStateLayout.setVisibility(View.GONE);
            if (!hasPendingRequests()) {
                updateEmptyState();
            }
        }
    }


    private void setSelectionFromTop(int firstVisiblePosition, int top) {
        listView.setSelectionFromTop(firstVisiblePosition, top);
    }

    /**
     * Shows each contextual action only when RightsHelper allows it for the whole selection. Zip,
     * unzip, PDF export and rename also need the folder type to allow them and write access, and
     * delete also needs the folder type. Smartfile is hidden as soon as any folder is selected.
     */
    private void updateMenuItems(Menu menu) {

        final List<FileInfo> selectedItems = adapter.getSelectedItems();

        CCSAccount ccsAccount = CCSAccountManager.getInstance().getCcsAccount(getActivity().getApplicationContext());
        RightsHelper rh = new RightsHelper(ccsAccount);

        // Becomes true if at least one selected item is a folder.
        boolean hasFolderSelected = false;
        for (FileInfo fileInfo : selectedItems) {
            hasFolderSelected |= fileInfo.isFolder();
        }
        menu.findItem(R.id.action_mail_and_share)
                .setVisible(rh.canSendFilesByMail(selectedItems));
        menu.findItem(R.id.action_print)
                .setVisible(rh.canPrint(selectedItems));
        menu.findItem(R.id.action_create_link)
                .setVisible(rh.canGeneratePublicLinks(selectedItems));
        menu.findItem(R.id.action_open_in)
                .setVisible(rh.canDownload(selectedItems));
        menu.findItem(R.id.action_zip)
                .setVisible(folderType.allowExport() && rh.canZip(selectedItems) && accessRights.canWrite());
        menu.findItem(R.id.action_unzip)
                .setVisible(folderType.allowExport() && rh.canUnzip(selectedItems) && accessRights.canWrite());
        menu.findItem(R.id.action_export_to_pdf)
                .setVisible(folderType.allowExport() && rh.canExportPdf(selectedItems) && accessRights.canWrite());
        menu.findItem(R.id.action_rename)
                .setVisible(folderType.allowRename() && rh.canEdit(selectedItems) && accessRights.canWrite());
        menu.findItem(R.id.action_delete)
                .setVisible(folderType.allowDelete() && rh.canDeleteRemoteFiles(selectedItems));

        // Needs no current project and isAlwaysAllowed. A selection with folders is refused on
        // secure or local paths and on servers below version 9.0. canUseOps being false overrides
        // all of this.
        boolean canStartSharedProject = project == null && rh.isAlwaysAllowed()
                && (!(currentPath instanceof Path.Secure) && !(currentPath instanceof Path.Local) || !hasFolderSelected)
                && (!(rh.getServerVersion() < 9.0) || !hasFolderSelected);
        if (!rh.canUseOps()) {
            canStartSharedProject = false;
        }

        menu.findItem(R.id.action_start_shared_project).setVisible(canStartSharedProject);
        menu.findItem(R.id.action_smartfile).setVisible(!hasFolderSelected);
    }


    /**
     * The adapter is attached here only if a listing already arrived; otherwise
     * applyRequestedItemAt attaches it when the first reply comes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logz.logDebug(TAG, "BrowsingFragment.onCreateView(): " + currentPath);
        View view = inflater.inflate(R.layout.brw_fragment, container, false);
        bindViews(view);
        if (folderLoaded) {
            applyAdapter();
        }
        return view;
    }

    /**
     * Supplies this fragment's actions. Methods that read get(0) on the selection require at least
     * one selected item.
     */
    private class BrowsingActionFactory extends BaseActionFactory {

        @Override
        public Action delete() {
            return new DeleteAction(BrowsingFragment.this, adapter.getSelectedItems());
        }

        @Override
        public Action exportToPdf() {
            // The selection is read when the action runs, not when it is created.
            return new Action() {
                @Override
                public void execute() {
                    FileInfo item = adapter.getSelectedItems().get(0);
                    requestExportToPdf(item.getPath());
                    finishActionMode();
                }
            };
        }

        @Override
        public Action favorite() {
            return new Action() {
                @Override
                public void execute() {
                    requestAddFavorite(pendingFavoritePath);
                }
            };
        }

        @Override
        public Action insideUnzip() {
            // Unzips the archive behind the current archive view, then pops the back stack to the
            // entry named ARCHIVE_STACK_STATE_KEY, leaving the archive listing.
            return new Action() {
                @Override
                public void execute() {
                    requestUnzip(currentPath.getArchiveSourcePath());
                    BrowsingActivity.popBackStackByName(getFragmentManager(), ARCHIVE_STACK_STATE_KEY);
                }
            };
        }

        @Override
        public Action mailAndShare() {
            FileInfo selectedFile = adapter.getSelectedItems().get(0);
            // Wraps MailAction so the contextual bar closes once mailing has started.
            return new MailAction(getActivity(), selectedFile) {
                @Override
                public void execute() {
                    super.execute();
                    finishActionMode();
                }
            };
        }

        /**
         * Non-local folders get a chooser of new item types, and local ones get folder creation
         * only. Both receive the existing names so duplicates can be rejected.
         */
        @Override
        public Action newItem() {
            Action newAction;
            if (isNotLocal) {
                newAction = new NewChooserAction(BrowsingFragment.this, collectExistingNames());
            } else {
                newAction = new NewFolderAction(BrowsingFragment.this, collectExistingNames());
            }
            return newAction;
        }

        @Override
        public Action openIn() {
            FileInfo fileInfo = adapter.getSelectedItems().get(0);
            return new OpenInAction(getFragmentManager(), fileInfo);
        }

        @Override
        public Action print() {
            return new PrintAction(getActivity(), adapter.getSelectedItems().get(0));
        }

        @Override
        protected Action createLink() {
            return new PublicLinkAction(BrowsingFragment.this, adapter.getSelectedItems().get(0));
        }

        /**
         * Stores the path in renamingPath now, because the new name arrives later in
         * onRenameResult; the dialog starts from the current name.
         */
        @Override
        public Action rename() {
            FileInfo selectedItem = adapter.getSelectedItems().get(0);
            renamingPath = selectedItem.getPath();
            String title = renamingPath.getName();
            return new RenameAction(BrowsingFragment.this,
                    title, selectedItem.isFolder(), collectExistingNames());
        }

        @Override
        public Action smartfile() {
            ArrayList<FileInfo> selectedItems = adapter.getSelectedItems();
            return new SmartfileAction(BrowsingFragment.this, selectedItems);
        }

        @Override
        public Action sort() {
            return new SortAction(BrowsingFragment.this, sortCategory, sortOrder);
        }

        /**
         * Collects the selected paths to seed the new shared project.
         */
        @Override
        protected Action startSharedProject() {
            ArrayList<Path> paths = new ArrayList<>();
            for (FileInfo item : adapter.getSelectedItems()) {
                paths.add(item.getPath());
            }
            return new StartSharedProjectAction(BrowsingFragment.this, paths);
        }

        @Override
        public Action unfavorite() {
            return new Action() {
                @Override
                public void execute() {
                    requestDeleteFavorite(pendingFavoritePath);
                }
            };
        }

        @Override
        public Action unzip() {
            return new Action() {
                @Override
                public void execute() {
                    FileInfo fileInfoSelected = adapter.getSelectedItems().get(0);
                    requestUnzip(fileInfoSelected.getPath());
                    finishActionMode();
                }
            };
        }

        /**
         * Zips the whole selection in one request and closes the contextual bar.
         */
        @Override
        public Action zip() {
            return new Action() {
                @Override
                public void execute() {
                    requestZip(adapter.getSelectedItems());
                    finishActionMode();
                }
            };
        }
    }

}

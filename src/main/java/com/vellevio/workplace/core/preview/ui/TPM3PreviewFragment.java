/*
 * Shows a document preview page by page in a DocumentView fed by a PreviewLazyAdapter, next to a
 * side drawer that lists the file's comments and lets the user add, page through and delete them.
 * Page data reaches the adapter through the preview service binder and through broadcasts that
 * handleBroadcast routes to it. Comment operations are queued to intent services, and their
 * CommentOperationResponse events come back on the main thread through EventBus, which is
 * registered only between onResume and onPause. resetPageAdapter rebuilds the page adapter
 * whenever masterPath changes, and the comment list, its flags and pending delete ids travel
 * through the instance state bundle.
 */
package com.vellevio.workplace.core.preview.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.drawerlayout.widget.DrawerLayout;

import com.vellevio.android.httplibrary.request.comments.ChangedCommentResponse;
import com.vellevio.android.httplibrary.request.comments.Comment;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.preview.BackPressManager;
import com.vellevio.workplace.core.preview.PreviewService;
import com.vellevio.workplace.core.preview.comment.AddCommentIntentService;
import com.vellevio.workplace.core.preview.comment.CommentIntentHelper;
import com.vellevio.workplace.core.preview.comment.CommentOperationCallback;
import com.vellevio.workplace.core.preview.comment.CommentOperationResponse;
import com.vellevio.workplace.core.preview.comment.CommentsAdapter;
import com.vellevio.workplace.core.preview.comment.DeleteCommentIntentService;
import com.vellevio.workplace.core.preview.comment.LoadCommentsIntentService;
import com.vellevio.workplace.core.preview.widget.DocumentView;
import com.vellevio.workplace.core.preview.widget.PageNumberView;
import com.vellevio.workplace.core.preview.widget.PreviewFooterView;
import com.vellevio.workplace.core.preview.widget.PreviewLazyAdapter;
import com.vellevio.workplace.core.preview.widget.VersionItem;
import com.vellevio.workplace.core.utils.AccessRights;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Previews a document page by page and shows its comments in a drawer.
 */
public class TPM3PreviewFragment extends AbstractPreviewFragment implements DocumentView.OnPageChangedListener, PreviewLazyAdapter.OnPageCountKnownListener, PreviewLazyAdapter.OnHasVisibleLoadingPagesStatusListener, DrawerLayout.DrawerListener, CommentOperationCallback, BackPressManager {

    /**
     * Tag used by every Logz call in this class.
     */
    public static final String LOG_TAG = GenericUtils.getClassSimpleName(TPM3PreviewFragment.class);

    /**
     * Prefix for all bundle keys below, taken from the class's package description, so these keys
     * stay apart from keys other classes put into the same saved-state Bundle.
     */
    private static final String CLASS_KEY_PREFIX = GenericUtils.getPackageDescription(TPM3PreviewFragment.class);
    /**
     * Key of the previewed path.
     */
    public static final String KEY_PATH = CLASS_KEY_PREFIX + ".key_path";

    public static final int PREVIEW_PREFETCH_COUNT = 15;

    /**
     * Key of the saved list of loaded comments.
     */
    public static final String KEY_COMMENTS = CLASS_KEY_PREFIX + ".key_comments";


    /**
     * Key of the saved "all comments loaded" flag (Boolean).
     */
    public static final String KEY_ALL_COMMENTS_LOADED = CLASS_KEY_PREFIX + ".key_all_comments_loaded";

    /**
     * Key of the saved "load more requested" flag (Boolean).
     */
    public static final String KEY_UPDATE_IN_PROGRESS = CLASS_KEY_PREFIX + ".key_update_in_progress";


    /**
     * Key of the saved "comment being sent" flag (Boolean).
     */
    public static final String KEY_SENDING_COMMENT = CLASS_KEY_PREFIX + ".key_sending_comment";


    /**
     * Key of the saved ids of comments whose deletion is pending (String list).
     */
    public static final String KEY_COMMENTS_TO_BE_DELETED = CLASS_KEY_PREFIX + ".key_comments_to_be_deleted";


    private static final int DEFAULT_REQUEST_ID = 33333333;

    /**
     * Number of comments requested per load.
     */
    public static final int COMMENTS_PAGE_SIZE = 50;

    /**
     * The adapter used to instantiate the pages being displayed by the document view.
     */
    private PreviewLazyAdapter pageAdapter;

    /**
     * The view where the pages are displayed.
     */
    private DocumentView documentView;

    /**
     * Contains the page comments display.
     */
    private View commentsContainer;

    /**
     * Layout of comments, contains comments list and comment entry
     */
    private DrawerLayout drawerLayout;

    /**
     * Drawer child view that every open, close, visibility and lock-mode call on drawerLayout
     * targets; it is looked up in setupCommentsPanel, so drawer calls need onCreateView to have
     * run first.
     */
    private View commentsDrawer;

    /**
     * Remote path passed along with the comment requests.
     */
    private Path.AbstractRemote remotePath;

    /**
     * Adapter of the comments list.
     */
    private CommentsAdapter commentsAdapter;

    /**
     * Set when no comments were restored from the saved state.
     */
    private boolean commentsPending;

    /**
     * contains comment ids that are marked for deletion
     */
    private ArrayList<String> deletingCommentIds;

    /**
     * flag set to true if the document in preview is in a supported format
     */
    private boolean previewSupported = true;

    @SuppressLint("UseSparseArrays")
    private final Set<String> pendingCommentIds = new HashSet<>();

    /**
     * Flag to indication a comment is currently being sent.
     */
    private boolean commentSending = false;

    /**
     * Check if Preview is supported of the fileInfo in preview
     */
    private boolean canShowPreview() {
        // Remote files need both a supported extension and the user's preview right, and
        // userRights is only consulted when the file is not local.
        boolean previewAllowed = !isLocalPath && previewSupported && userRights.isPreviewAllowed();
        // Equivalent to isLocalPath || (previewSupported && preview allowed); for example, a local
        // file with an unsupported extension still returns true.
        return previewAllowed || isLocalPath; //previewing of local files is always allowed
    }

	/*
	 *  Overridden (setup) methods
	 */

    /**
     * UnRegister from EventBus
     */
    private void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Register for EventBus
     */
    private void registerBus() {
        EventBus.getDefault().register(this);
    }

	/*
	 * State methods
	 */

    @Override
    protected boolean isDocumentLoaded() {
        // Always reports the document as not loaded to the base class.
        return false;
    }

    /**
     * Reports the adapter's current count, the same value onSaveInstanceState stores under
     * PAGE_COUNT_KEY.
     */
    @Override
    protected int getPageCount() {
        return pageAdapter.getCount();
    }

	/*
	 * Touch handling & view update
	 */

    @Override
    void onPreviewServiceUnbound() {
        // The adapter may not exist yet, because resetPageAdapter only creates it when
        // canShowPreview holds.
        if (pageAdapter != null) {
            pageAdapter.onPreviewServiceDisconnected();
        }
    }

    /**
     * Queues a delayed hide only while the action bar is hidden; when the bar is showing, the
     * chrome is left for handleTap to toggle.
     */
    private void scheduleHideChrome() {
        if (!actionBarProxy.isActionBarShowing()) {
            handler.postDelayed(hideControlsRunnable, HIDE_DELAY_MILLIS);
        }
    }

    /**
     * Drops any queued hide and shows the page controls at once, so they stay visible for the
     * whole scroll; it is the counterpart of scheduleHideChrome.
     */
    private void cancelHideChrome() {
        if (!actionBarProxy.isActionBarShowing()) {
            handler.removeCallbacks(hideControlsRunnable);
            showControlsRunnable.run();
        }
    }

    private boolean isSupportedFileType(Path fileInfoPath) {
        // The file's extension decides its type; only FileInfo.IMAGE counts here, and for such
        // files onCreateView hides the page number controls, because the check tells image files
        // apart from paged documents.
        int fType = FileInfo.getTypeFromExtension(GenericUtils.getLastSegment(fileInfoPath.getName()));
        return fType == FileInfo.IMAGE;
    }

    private void showNoPreviewState(Intent intent) {
        // Marks the preview as started even though it failed, releases the page adapter, clears
        // the progress bar and swaps the document view for the "no preview" footer.
        previewStarted = true;
        pageAdapter.release();
        onLoadingStatusChanged(false);
        documentView.setVisibility(View.GONE);
        footerContainer.setVisibility(View.VISIBLE);

        // With the drawer closed, the page controls are hidden but the action bar and comments
        // button are forced visible so the user can still act on the file; with the drawer open,
        // the chrome is left alone.
        if (!drawerLayout.isDrawerVisible(commentsDrawer)) {
            // only while the comments drawer is not open
            handler.removeCallbacks(hideControlsRunnable);
            hideControlsRunnable.run();
            actionBarProxy.showActionBar();
            onCommentsPanelClosed();
        }
    }

	/*
	 *  Comments changes
	 * */

    @Override
    protected void onFileUpdated() {
        // Restarts the preview request for the updated file before the menu is rebuilt against the
        // new path.
        startPreviewRequest();

        //this will force rebuilding of the options menu,
        // so it can join to the new path
        getActivity().invalidateOptionsMenu();
    }

    private void saveCommentState(Bundle outState) {

        // Stores the adapter's current comment list so that setupCommentsPanel can rebuild the
        // drawer without a server request after recreation.
        outState.putParcelableArrayList(KEY_COMMENTS, (ArrayList<? extends android.os.Parcelable>) commentsAdapter.getComments());
        // The adapter's loading flag is stored under KEY_ALL_COMMENTS_LOADED and fed back into
        // setLoading by setupCommentsPanel, so the value round-trips unchanged.
        outState.putBoolean(KEY_ALL_COMMENTS_LOADED, commentsAdapter.isLoading());
        outState.putBoolean(KEY_UPDATE_IN_PROGRESS, commentsAdapter.isLoadMoreRequested());
        outState.putBoolean(KEY_SENDING_COMMENT, commentSending);

        //comments to delete
        outState.putStringArrayList(KEY_COMMENTS_TO_BE_DELETED, deletingCommentIds);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The base state is saved first; the page count and its known flag are added only when an
        // adapter exists, which matches the adapter check in restoreState.
        super.onSaveInstanceState(outState);

        // Save the current state
        if (pageAdapter != null) {
            outState.putInt(PAGE_COUNT_KEY, pageAdapter.getCount());
            outState.putBoolean(PAGE_COUNT_KNOWN_KEY, pageAdapter.isCountKnown());
        }

        //save on saved state
        saveCommentState(outState);
    }

    @Override
    protected void goToPage(int page) {
        // Delegates to the document view; the page index is zero-based, as in onVersionSelected,
        // which starts at page 0.
        documentView.goToPage(page);
    }

    /**
     * Closes the comments drawer if it is visible.
     *
     * @return true if the back press was consumed
     */
    @Override
    public boolean handleBackPress() {
        // Only an open comments drawer consumes Back; otherwise false lets the caller handle it.
        if (drawerLayout.isDrawerOpen(commentsDrawer)) {
            drawerLayout.closeDrawer(commentsDrawer);
            return true;
        }
        return false;
    }

    @Override
    protected void restoreState(Bundle savedState) {
        // Without an adapter, for example when preview is not allowed, the saved page count is
        // ignored; a missing key reads as 0 and false.
        if (pageAdapter != null) {
            int pageCount = savedState.getInt(PAGE_COUNT_KEY);
            Logz.logInfo(LOG_TAG, "restoreState page count: " + pageCount);
            pageAdapter.setCount(pageCount);
            boolean countKnown = savedState.getBoolean(PAGE_COUNT_KNOWN_KEY);
            pageAdapter.setCountKnown(countKnown);
        }
    }

    @Override
    protected void onVersionSelected(VersionItem versionItem) {
        // Avoid loading the same version twice.
        Path selected = PathUtils.resolveChild(masterPath, versionItem.getFullName());
        if (selected.equals(masterPath)) { return; }

        masterPath = selected;
        // The current version takes its date from the file info, older versions from the version item
        masterLastModified = masterPath.equals(fileInfo.getPath()) ? fileInfo.getLastModifiedDate() : versionItem.getLastEditDate();
        // A new adapter is built for the new path and date; it is bound to the view and rewound
        // only when preview is allowed.
        resetPageAdapter();

        if (canShowPreview()) {
            documentView.setAdapter(pageAdapter);
            documentView.goToPage(0);
            // Calls onPageChanged(0, 0) directly so the page counter shows 1 without waiting for a
            // view callback.
            onPageChanged(0, 0);
        }

        // The menu is rebuilt so its entries and onPrepareOptionsMenu reflect the newly selected
        // version.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // unlock the drawer
        drawerLayout.setDrawerLockMode(0, commentsDrawer);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Closing the drawer restores the page controls and the comments button, toggles the
        // versions footer, and locks the drawer again so it can only be opened through the
        // comments button.
        showControlsRunnable.run();
        onCommentsPanelClosed();
        footerView.onVersionsToggle();
        // lock the drawer closed
        drawerLayout.setDrawerLockMode(1, commentsDrawer);
    }

    @Override
    public void onPause() {
        // The bus is unregistered here and registered in onResume, so comment responses are
        // handled only while the fragment is resumed.
        super.onPause();
        unregisterBus();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerBus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // previewSupported is computed before onCreateView runs, because canShowPreview there
        // depends on it; onFragmentCreated then sets remotePath, which decides whether the
        // comments button is shown.
        setHasOptionsMenu(true);
        previewSupported = rightsHelper.hasAcceptedExtension(fileInfo);
        onFragmentCreated();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // When preview is not allowed, all four panels are hidden first and exactly one is shown
        // again: the extract panel for a non-master version, the open-in panel when the master can
        // be downloaded, or the "no preview" footer otherwise.
        if (!canShowPreview()) {
            documentView.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            footerContainer.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            if (!isMasterDocument()) {
                bottomLayout.setVisibility(View.VISIBLE);
            } else {
                if(rightsHelper.canDownloadPath(masterPath)){//User has rights to open
                    topLayout.setVisibility(View.VISIBLE);
                    topLayout.setOnClickListener(openInClickListener);
                }else{
                    footerContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds the fragment with its arguments in a Bundle, the form a fragment can recreate itself
     * from.
     */
    public static TPM3PreviewFragment newInstance(
            FileInfo fileInfo,
            boolean showFileOperations,
            HashMap<String, String> illegalInputs,
            boolean allowRename,
            AccessRights accessRights) {

        TPM3PreviewFragment fragment = new TPM3PreviewFragment();

        Bundle b = new Bundle();
        b.putParcelable(MASTER_DOC_INFO_KEY, fileInfo);
        b.putBoolean(SHOW_FILE_OPERATIONS_KEY, showFileOperations);
        // illegalInputs is stored under a plain literal key rather than one of the prefixed
        // constants.
        b.putSerializable("illegalInputs", illegalInputs);
        b.putBoolean(ALLOW_RENAME_KEY, allowRename);
        b.putParcelable(FOLDER_ACCESS_RIGHTS_KEY, accessRights);

        fragment.setArguments(b);
        return fragment;
    }


    private void handleRenameIntent(Intent intent) {
        String newName = BrowsingService.Contract.getNewName(intent);

        if (newName == null) {
            // A rename intent without a new name is a programming error, so an exception is thrown
            // instead of guessing a path.
            throw new IllegalStateException("Please build requests with methods in the Contract class and do not modify them. Intent: " + intent);
        }

        //update model
        Path newPath = PathUtils.resolveChild(fileInfo.getPath(), newName);
        fileInfo.setPath(newPath);
        masterPath = newPath;
        masterLastModified = fileInfo.getLastModifiedDate();

        // Update view
        updateDocumentHeader();
        // clearVersionItems also rebuilds the page adapter for the new masterPath before the
        // preview request starts.
        clearVersionItems();
        startPreviewRequest();

        // Show toast
        int messageResId = R.string.prv_rename_done;
        Toast.makeText(getActivity(), messageResId, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void clearVersionItems() {
        // After the base class clears the version list, a fresh adapter for the current masterPath
        // is built and set on the view.
        super.clearVersionItems();
        resetPageAdapter();
        documentView.setAdapter(pageAdapter);
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // ActionBarProxy is created on attach, so it exists before any view or touch code that
        // shows or hides the bar.
        actionBarProxy = new ActionBarProxy(a);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.prv_tpm3_preview_fragment, container, false);

        // Initialize the layout elements
        documentView = (DocumentView) v.findViewById(R.id.document_view);
        controlsView = v.findViewById(R.id.page_number_view_container);
        pageNumberView = (PageNumberView) controlsView.findViewById(R.id.page_number_view);
        commentsContainer = v.findViewById(R.id.comments_view_container);
        footerView = (PreviewFooterView) v.findViewById(R.id.footer_view);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

        topLayout = (RelativeLayout) v.findViewById(R.id.rl_cannot_previewed);
        bottomLayout = (RelativeLayout) v.findViewById(R.id.rl_extract_version);
        footerContainer = (LinearLayout) v.findViewById(R.id.ll_no_preview_available);

        // The adapter is built before any view wiring; when canShowPreview is false it is not
        // created and the document view stays hidden.
        resetPageAdapter();

        if (canShowPreview()) {
            this.documentView.setAdapter(pageAdapter);
            // Only TouchListener2 is installed on the document view; it toggles the chrome on tap
            // and keeps it visible while scrolling.
            this.documentView.setOnTouchListener(new TouchListener2());
            this.documentView.setOnPageChangedListener(this);

            this.controlsView.setOnClickListener(goToPageClickListener);

            // Image files show the same preview but without the page number overlay, and
            // suppressControls keeps it hidden later.
            if (isSupportedFileType(masterPath)) {
                suppressControls = true;
                controlsView.setVisibility(View.GONE);
                pageNumberVisible = false;
            }
        } else {
            documentView.setVisibility(View.GONE);
            controlsView.setVisibility(View.GONE);
            pageNumberVisible = false;
        }

        footerView.setOnVersionClickListener(this);

        // The header and saved view state are restored before the comments panel, which reads its
        // own entries from the same savedInstanceState.
        updateDocumentHeader();
        restoreViewState(savedInstanceState);
        setupCommentsPanel(savedInstanceState, v);

        return v;
    }

	/*
	 *  Services (bound and broadcast) handling
	 */

    @Override
    public void onDrawerStateChanged(int currPage) {
        // not needed
    }

    @Override
    public void onPageCountKnown(int pageCount) {
        // Forwards the total from the adapter, so the "n of total" display fills in once the count
        // is known.
        pageNumberView.setPageCount(pageCount);
    }

    @Override
    public void onDrawerSlide(View tappedView, float pageRelativeY) {
        // not needed
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        Logz.logDebug(LOG_TAG, "onResponseReceived() [1], intent=" + intent);

        String strAction = intent.getAction();

        // Page-loaded and page-error broadcasts are handled whatever their request id; all other
        // actions must match a request this fragment started.
        if (PreviewService.Contract.ACTION_PAGE_LOADED.equals(strAction)) {
            applyPageUpdate(intent);
            return;
        }

        if (PreviewService.Contract.ACTION_PAGE_LOAD_ERROR.equals(strAction)) {
            showNoPreviewState(intent);
            return;
        }

        // Other actions carry a request id from BrowsingService.Contract, where -1 means none.
        int requestId = BrowsingService.Contract.getRequestId(intent);

        Logz.logDebug(LOG_TAG, "onResponseReceived() [2], action=" + strAction + ", id=" + requestId + ", mCurrRequests=" + currentRequests);

        // Integer.valueOf makes remove() drop the matching id object rather than an element at
        // that index; for example, id 7 removes the value 7 from currentRequests, and a repeated
        // broadcast with id 7 is then ignored.
        boolean thisPendingRequest = requestId != -1 && currentRequests.remove(Integer.valueOf(requestId));

        if (!thisPendingRequest) {
            return;
        }

        // Only a broadcast whose id was pending reaches the base class handler, and the id is
        // consumed so it is handled once.
        super.handleBroadcast(intent);
    }

    /**
     * Shows the progress bar while visible pages are loading.
     */
    @Override
    public void onLoadingStatusChanged(boolean hasVisibleLoadingPages) {
        // Driven by the adapter's listener, so the bar reflects only pages currently on screen.
        progressBar.setVisibility(hasVisibleLoadingPages ? View.VISIBLE : View.GONE);
    }

    /**
     * Reset the document view and its adapter with the information of the current masterPath and masterLastModified.
     */
    private void resetPageAdapter() {

        // When preview is not allowed the old adapter, or null, stays in place.
        if (canShowPreview()) {

            // The old adapter is detached from the service before it is replaced, so it stops
            // getting service callbacks. A new adapter is attached right away only if the service
            // is already bound; otherwise onPreviewServiceBound attaches it later.
            if (serviceBound && pageAdapter != null) {
                pageAdapter.onPreviewServiceDisconnected();
            }

            footerContainer.setVisibility(View.GONE);
            documentView.setVisibility(View.VISIBLE);
            // The adapter is bound to the current masterPath and masterLastModified, so callers
            // must update both before calling this method.
            pageAdapter = new PreviewLazyAdapter(getActivity(), documentView, masterPath, masterLastModified);
            pageAdapter.setPageCountKnownListener(this);
            pageAdapter.setLoadingStatusListener(this);

            if (serviceBound) {
                // serviceConnection.binder is used directly only while serviceBound is true;
                // before that, onPreviewServiceBound hands the binder to the adapter.
                pageAdapter.onPreviewServiceConnected(serviceConnection.binder);
            }

        }
    }

    private void applyPageUpdate(Intent intent) {
        if (pageAdapter == null) {
            return;
        }

        Path path = intent.getParcelableExtra(PreviewService.Contract.EXTRA_PATH);
        // Missing extras default to -1 for both the total and the page position.
        int pagesTotal = intent.getIntExtra(PreviewService.Contract.EXTRA_TOTAL_PAGES, -1);
        int pageNumber = intent.getIntExtra(PreviewService.Contract.EXTRA_NOTIFICATION_POSITION, -1);

        // Updates for another path, such as an earlier version, are dropped so they do not land in
        // the current adapter.
        if (masterPath.equals(path)) {
            pageAdapter.onPageChanged(pageNumber, pagesTotal);
        }
    }

    @Override
    public void onPageChanged(int oldPage, int newPage) {
        // newPage is zero-based and the view shows it one-based, so page 0 is shown as 1.
        pageNumberView.setCurrentPage(newPage + 1);
    }

    @Override
    void onPreviewServiceBound(PreviewService.PreviewServiceBinder binder) {
        // The binder may arrive before the adapter exists, for example when preview is not
        // allowed; in that case it is not passed on here.
        if (pageAdapter != null) {
            pageAdapter.onPreviewServiceConnected(binder);
        }
    }

    /*
     * Comments related methods
     */

    /**
     * Set list, adapter,  listener for comments panel
     */
    private void setupCommentsPanel(Bundle savedInstanceState, View v) {
        commentsDrawer = v.findViewById(R.id.rl_comment_layout);
        drawerLayout = (DrawerLayout) v.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(this);
        // lock the drawer closed
        drawerLayout.setDrawerLockMode(1, commentsDrawer);
        // Comments exist only for remote files, so the button is hidden when onFragmentCreated
        // found no remote path.
        commentsContainer.setVisibility(remotePath == null ? View.GONE : View.VISIBLE);
        commentsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(commentsDrawer);
                // The first open loads the first page of comments once; restored state clears
                // commentsPending, so no request is sent after recreation.
                if (commentsPending) {
                    commentsPending = false;
                    // Passes false and a start of -1, unlike onLoadMore, which passes true and a
                    // computed start.
                    Intent intent = CommentIntentHelper.createLoadCommentsIntent(getActivity(), false, COMMENTS_PAGE_SIZE, commentsAdapter.getCommentIds(), remotePath, commentsAdapter.getLastUpdateTime(), -1);
                    LoadCommentsIntentService.enqueueLoadComments(getActivity(), intent);
                }
            }
        });

        // list and adapter for comments
        ListView lvCommentList = (ListView) v.findViewById(R.id.lv_cmt_list);
        final EditText commentBox = (EditText) v.findViewById(R.id.et_add_cmt);
        final ImageButton sendButton = (ImageButton) v.findViewById(R.id.img_send_cmt);

        List<Comment> list = new ArrayList<>();

        // Took Comments from savedInstanceState if any
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_COMMENTS)) {
            // Restored comments fill the list at once; child 1 of the switcher shows the list, and
            // an empty list shows the "no comments" text instead.
            list = savedInstanceState.getParcelableArrayList(KEY_COMMENTS);
            commentsPending = false;

            ViewSwitcher switcher = (ViewSwitcher) v.findViewById(R.id.vs_load_comments);
            if (list.size() > 0) {
                switcher.setDisplayedChild(1);
            } else {
                switcher.setVisibility(View.GONE);
                TextView tvNoComments = (TextView) v.findViewById(R.id.tv_no_comments);
                tvNoComments.setVisibility(View.VISIBLE);
            }
        } else {
            commentsPending = true;
        }

        // The adapter is built with the restored or empty list, and this fragment acts as its
        // CommentOperationCallback for load-more and delete.
        commentsAdapter = new CommentsAdapter(getActivity(), list, this);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_ALL_COMMENTS_LOADED)) {
                commentsAdapter.setLoading(savedInstanceState.getBoolean(KEY_ALL_COMMENTS_LOADED));
            }

            if (savedInstanceState.containsKey(KEY_UPDATE_IN_PROGRESS)) {
                commentsAdapter.setLoadMoreRequested(savedInstanceState.getBoolean(KEY_UPDATE_IN_PROGRESS));
            }

            //update deleting comment ids
            deletingCommentIds = savedInstanceState.getStringArrayList(KEY_COMMENTS_TO_BE_DELETED);
        }

        if (deletingCommentIds == null) {
            deletingCommentIds = new ArrayList<>();
        }

        lvCommentList.setAdapter(commentsAdapter);

        // Setup comments entry box (send button, text watcher, etc)
        boolean notEmpty = commentBox.length() > 0;
        sendButton.setClickable(notEmpty);
        sendButton.setEnabled(notEmpty);
        commentBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean notEmpty = s.length() > 0;

                sendButton.setClickable(notEmpty);
                sendButton.setEnabled(notEmpty);
            }
        });

        // Create sizing params
        int iconSize = getActivity().getResources().getDrawable(R.drawable.add_comment_icon).getIntrinsicHeight();
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(iconSize, iconSize);

        final ProgressBar sendProgress = (ProgressBar) v.findViewById(R.id.cmt_pb_add_comment);
        sendProgress.setLayoutParams(buttonParams);

        //sending comment
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = commentBox.getText().toString();
                ArrayList<String> allCommentIds = commentsAdapter.getCommentIds();
                // The current ids and last update time go with the request, so the response can
                // carry changes since then, which applyCommentChanges merges in.
                Intent intent = CommentIntentHelper.createAddCommentIntent(getActivity(), text, allCommentIds, remotePath, commentsAdapter.getLastUpdateTime());
                AddCommentIntentService.enqueueAddComment(getActivity(), intent);

                commentBox.setText("");
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(commentBox.getWindowToken(), 0);

                //set comment sending flag to true
                commentSending = true;

                //show progress bar
                sendButton.setVisibility(View.INVISIBLE);
                sendProgress.setVisibility(View.VISIBLE);
            }
        });

        if (savedInstanceState != null) {
            // A restored sending flag shows the spinner again, because the add request may still
            // be running.
            boolean isSendingComment = savedInstanceState.getBoolean(KEY_SENDING_COMMENT, false);
            if (isSendingComment) {
                commentSending = true;

                //show progress bar
                sendButton.setVisibility(View.INVISIBLE);
                sendProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Method which enhances comments priorLoadedComments with the incremental changes represented by changedComments (addition, deletion, modification).
     */
    public List<Comment> mergeComments(ChangedCommentResponse changedComments, List<Comment> priorLoadedComments) {
        // Works on a copy, so the adapter's list is not changed until showComments sets the
        // result; a null change set returns the copy unchanged.
        List<Comment> newList = new ArrayList<>(priorLoadedComments);
        if (changedComments == null) {
            return newList;
        }

        // COMMENT ADDED
        newList.addAll(GenericUtils.nonNullList(changedComments.getAdded()));
        // COMMENT DELETED
        for (Comment commentToDelete : GenericUtils.nonNullList(changedComments.getDeleted())) {
            // Removal uses Comment.equals, so a deleted comment that is not in the list is
            // skipped.
            newList.remove(commentToDelete);
        }
        // COMMENT MODIFIED
        for (Comment commentToUpdate : GenericUtils.nonNullList(changedComments.getModified())) {
            // A modified comment replaces the entry equal to it and moves to the end; for example,
            // [A, B, C] with B deleted, D added and A modified gives [C, D, A].
            newList.remove(commentToUpdate); // first delete the object (old)
            newList.add(commentToUpdate); // then add the new object.
        }

        return newList;
    }

    /**
     * Updates the comment list with the comments contained in changedResponse
     */
    private void applyCommentChanges(CommentOperationResponse opResponse) {
        ChangedCommentResponse changedResponse = opResponse.getChangedResponse();

        // Without a change set the list is left as is and an error toast is shown.
        if (changedResponse != null) {
            List<Comment> newList = mergeComments(changedResponse, commentsAdapter.getComments());
            showComments(newList);
        } else {
            Toast.makeText(getActivity(), R.string.prv_cmt_err_loading_comments, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display new list of comment or "No Comments" if empty list
     */
    private void showComments(List<Comment> comments) {
        ViewSwitcher switcher = (ViewSwitcher) getView().findViewById(R.id.vs_load_comments);
        TextView tvNoComments = (TextView) getView().findViewById(R.id.tv_no_comments);

        // switch from loading to "NO comments"
        // or otherwise pending state
        if (comments == null || comments.size() <= 0) {
            switcher.setVisibility(View.GONE);
            tvNoComments.setVisibility(View.VISIBLE);
        } else {
            switcher.setVisibility(View.VISIBLE);
            switcher.setDisplayedChild(1);
            tvNoComments.setVisibility(View.GONE);
        }

        // The adapter takes the list as given, including null.
        commentsAdapter.setComments(comments);
        commentsAdapter.notifyDataSetChanged();
    }

    /**
     * Request load more comments
     */
    @Override
    public void onLoadMore() {
        ArrayList<String> commentIds = commentsAdapter.getCommentIds();
        // When a load-more is already flagged, the start is one below the adapter count, otherwise
        // it is the count; for example, a count of 51 gives 50 when flagged and 51 when not.
        int start = commentsAdapter.isLoadMoreRequested() ? commentsAdapter.getCount() - 1 : commentsAdapter.getCount();
        Intent intent = CommentIntentHelper.createLoadCommentsIntent(getActivity(), true, COMMENTS_PAGE_SIZE, commentIds, remotePath, commentsAdapter.getLastUpdateTime(), start);
        LoadCommentsIntentService.enqueueLoadComments(getActivity(), intent);
    }

    @Override
    public void onCommentDeleted(String commentId) {
        //mark comment as pending deletion until the service answers
        deletingCommentIds.add(commentId);
        ArrayList<String> commentIds = commentsAdapter.getCommentIds();
        //send server request
        Intent intent = CommentIntentHelper.createDeleteCommentIntent(getActivity(), commentId, commentIds, remotePath, commentsAdapter.getLastUpdateTime());
        DeleteCommentIntentService.enqueueDeleteComment(getActivity(), intent);
    }

    /**
     * @return true if a delete request for the comment is pending
     */
    @Override
    public boolean isCommentDeletePending(String commentId) {
        // Answers from ids saved across recreation as well, because deletingCommentIds is restored
        // in setupCommentsPanel.
        return deletingCommentIds.contains(commentId);
    }

    /**
     * Process comments load event
     */
    private void handleCommentsResult(CommentOperationResponse opResponse) {

        //list of comments returned by the service
        List<Comment> comments = opResponse.getComments();

        if (comments != null) {
            // When fewer comments come back than the response's start index, the adapter's loading
            // flag is set.
            if (comments.size() < opResponse.getStartComment()) {
                commentsAdapter.setLoading(true);
            }
        }

        // Remove loading spinner
        commentsAdapter.removeLoadingItem();

        //local copy of the current list of comments
        List<Comment> currentValue = commentsAdapter.getComments();

        // A check-changes response means a load-more: known comments are merged with the changes
        // and the new page is appended, while the scroll position is kept.
        if (opResponse.isCheckChanges()) {
            // Checks changes & keeps scroll position
            ListView lvCommentList = (ListView) getView().findViewById(R.id.lv_cmt_list);
            int position = lvCommentList.getFirstVisiblePosition();
            // The first visible row's pixel offset is kept so the list can be put back at the same
            // spot after the update.
            int offsetTop = lvCommentList.getChildAt(0).getTop();

            ChangedCommentResponse changedComments = opResponse.getChangedResponse();
            if (changedComments != null) {
                // Check position in the list of the item that was visible
                //  before the deleted items were removed
                List<Comment> deletedComments = changedComments.getDeleted();
                if (deletedComments != null) {
                    // Each deleted comment above the first visible row moves that row up by one;
                    // for example, a first visible row of 5 with two deleted comments above it
                    // becomes 3.
                    for (int i = 0; i < position; i++) {
                        if (deletedComments.contains(currentValue.get(i))) {
                            position--;
                        }
                    }
                }
            }

            // The previous item becomes first to appear again after added items are inserted
            position = position + GenericUtils.nonNullList(comments).size() - 1;

            //setup updated view
            List<Comment> newList = mergeComments(changedComments, currentValue);
            // The newly loaded page is appended after the merged list.
            newList.addAll(GenericUtils.nonNullList(comments));
            showComments(newList);

            lvCommentList.setSelectionFromTop(position, offsetTop);
            // Clears the flag that onLoadMore uses to pick its start, so the next load starts at
            // the full count.
            commentsAdapter.setLoadMoreRequested(false);
        } else {
            // display all comments returned by server
            showComments(comments);
        }
    }


    /**
     * Process the responses of the comment operations (load, add, delete)
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommentOperationResponseEvent(CommentOperationResponse opResponse) {

        // The operation type picks the branch: 2 for add, 3 for delete and 1 for load; any other
        // value only clears the sticky event.
        int operationType = opResponse.getOperationType();
        Bundle commentData = opResponse.getExtras();

        switch (operationType) {
            case 2:
                // comment added
                //reset sending flag
                commentSending = false;

                //set progress bar to gone, change to send button
                ImageButton sendButton = (ImageButton) getView().findViewById(R.id.img_send_cmt);
                ProgressBar sendProgress = (ProgressBar) getView().findViewById(R.id.cmt_pb_add_comment);
                // Ends the spinner that the send button's click listener started, then merges the
                // server's changes.
                sendButton.setVisibility(View.VISIBLE);
                sendProgress.setVisibility(View.INVISIBLE);

                applyCommentChanges(opResponse);
                break;
            case 3:
                // comment deleted
                //remove server request from pending list
                String commentIdPendingDeletion = commentData.getString("commentID");
                if (commentIdPendingDeletion != null) {
                    deletingCommentIds.remove(commentIdPendingDeletion);
                }
                applyCommentChanges(opResponse);
                break;
            case 1:
                // comments loaded
                handleCommentsResult(opResponse);
                break;
        }

        // The event is removed from EventBus's sticky store after handling, so it is not handled a
        // second time.
        EventBus.getDefault().removeStickyEvent(opResponse);
    }

    /**
     * Toggles the controls on a single tap, unless the comments drawer is open.
     */
    private void handleTap(MotionEvent event) {

        // While the drawer is visible, taps on the document do nothing.
        if (drawerLayout.isDrawerVisible(commentsDrawer)) {
            // Do nothing, just consume the event.
        } else {
            // A visible footer whose version list is not shown is toggled first; otherwise the tap
            // hides all chrome or shows it again, together with the comments button.
            if (!footerView.isListShown() && footerView.isVisible()) {
                handler.removeCallbacks(hideControlsRunnable);
                footerView.onVersionsToggle();
            } else if (actionBarProxy.isActionBarShowing()) {
                actionBarProxy.hideActionBar();
                hideControlsRunnable.run();
                // Hiding the chrome also hides the comments button, which onCommentsPanelClosed
                // shows again when the chrome returns.
                onChromeHidden();
                footerView.hide();
            } else {
                handler.removeCallbacks(hideControlsRunnable);
                actionBarProxy.showActionBar();
                showControlsRunnable.run();
                onCommentsPanelClosed();
                footerView.onVersionsToggle();
            }
        }
    }

    /**
     * Toggles the controls on tap and keeps them visible while scrolling.
     */
    @SuppressLint("ClickableViewAccessibility")
    class TouchListener2 implements View.OnTouchListener {

        /**
         * We keep track of the scroll in order to cancel the hide chrome when it is scrolling
         */
        boolean scrolling = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The end of a scroll, on up or cancel, queues the delayed hide again; every event
            // still goes to the gesture detector.
            if (scrolling) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    scrolling = false;
                    scheduleHideChrome();
                }
                return gestureDetector.onTouchEvent(event);
            }
            return gestureDetector.onTouchEvent(event);
        }

        /**
         * Built at construction from getActivity(), so the listener must be created while the
         * fragment is attached, as onCreateView does.
         */
        private final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only the first scroll event of a gesture cancels the hide, and returning false
                // leaves the scroll to the document view.
                if (!scrolling) {
                    scrolling = true;
                    cancelHideChrome();
                }

                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // The confirmed single tap, which excludes double taps, toggles the chrome through
                // handleTap.
                handleTap(event);
                return true;
            }
        });
    }

    class TouchListener implements View.OnTouchListener {

        private static final int INVALID_POINTER_ID = -1;

        private final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                int action = event.getActionMasked();
                return (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
            }
        });

        private final int touchSlop;
        private int activePointerId = INVALID_POINTER_ID;
        private float downX;
        private float downY;
        private boolean isDragging = false;

        public TouchListener() {
            ViewConfiguration vc = ViewConfiguration.get(getActivity());
            touchSlop = vc.getScaledTouchSlop();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            handler.removeCallbacks(hideControlsRunnable);
            if (gestureDetector.onTouchEvent(ev)) {
                if (isDragging) {
                    handler.postDelayed(hideControlsRunnable, HIDE_DELAY_MILLIS);
                    isDragging = false;
                }

                return false;
            }

            final int action = ev.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    activePointerId = ev.getPointerId(0);
                    downX = ev.getX();
                    downY = ev.getY();
                    isDragging = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    final int pointerIndex = ev.findPointerIndex(activePointerId);
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);
                    final float dist = (float) Math.sqrt((downX - x) * (downX - x) + (downY - y) * (downY - y));

                    // Moving beyond the touch slop starts a drag
                    if (dist > touchSlop && !isDragging) {
                        actionBarProxy.hideActionBar();
                        showControlsRunnable.run();
                        isDragging = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = ev.getActionIndex();
                    final int pointerId = ev.getPointerId(pointerIndex);

                    if (pointerId == activePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
                        activePointerId = ev.getPointerId(newPointerIndex);

                        downX = ev.getX(newPointerIndex);
                        downY = ev.getY(newPointerIndex);
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // A tap toggles the controls, the end of a drag schedules hiding them
                    if (!isDragging) {
                        if (actionBarProxy.isActionBarShowing()) {
                            actionBarProxy.hideActionBar();
                            hideControlsRunnable.run();
                        } else {
                            actionBarProxy.showActionBar();
                            showControlsRunnable.run();
                        }
                    } else {
                        handler.postDelayed(hideControlsRunnable, HIDE_DELAY_MILLIS);
                    }
                    activePointerId = INVALID_POINTER_ID;
                    isDragging = false;
                    break;
                }
            }
            return false;
        }
    }

    private void onCommentsPanelClosed() {
        // The comments button is shown again only when the file is remote, the same rule
        // setupCommentsPanel applies.
        commentsContainer.setVisibility(remotePath == null ? View.GONE : View.VISIBLE);
    }

    private void onFragmentCreated() {
        // Only a remote masterPath gets a remotePath; local files keep it null, so they have no
        // comments button and no comment requests.
        if (masterPath instanceof Path.AbstractRemote) {
            remotePath = (Path.AbstractRemote) masterPath;
        }
    }

    private void onChromeHidden() {
        // Hides the comments button together with the rest of the chrome; onCommentsPanelClosed
        // shows it again.
        commentsContainer.setVisibility(View.GONE);
    }

}

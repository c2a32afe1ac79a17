/*
 * Shows the user's favorite bookmarks in a filterable list with pull-to-refresh, per-item popup
 * actions and an optional shared-project listing. Data is asked of BrowsingService by starting
 * intents; each request id is recorded in pendingRequests, and replies arriving through a local
 * broadcast receiver registered between onResume and onPause are accepted only if their id is
 * found there. Whether that list is empty drives both the refresh spinner and the empty
 * placeholder. An enumerate reply rebuilds the adapter and, when rights allow, requests the
 * project list, which reaches the adapter through onRequestSuccess; a delete reply triggers a
 * fresh enumeration. Bookmarks, pending ids, search query and focus survive recreation through the
 * saved instance state, and the query is reapplied when the options menu is prepared.
 */
package com.vellevio.workplace.core.browsing.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.bookmark.Json;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.ListProjectResponse;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingActivity;
import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.filtering.FilterQueryCallback;
import com.vellevio.workplace.core.browsing.filtering.SearchFilterHelper;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.widget.FavoritesAdapter;
import com.vellevio.workplace.core.errorhandling.FeedbackToast;
import com.vellevio.workplace.core.preview.PreviewActivity;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectService;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectServiceManager;
import com.vellevio.workplace.core.utils.AccessRights;
import com.vellevio.workplace.core.utils.GraphicsUtils;
import com.vellevio.workplace.core.utils.RightsHelper;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        FavoritesAdapter.OnMenuClickedListener,
        DrawerLayout.DrawerListener,
        FavoritesAdapter.OnFilterIsChangedListener,
        SharedProjectService.SharedProjectRequestCallback,
        FilterQueryCallback,
        FavoritesAdapter.OnItemClickedListener,
        BrowsingActivity.NavigationEventListener {

    private final static String TAG = GenericUtils.getClassSimpleName(FavoritesFragment.class);
    /**
     * Bundle keys for state read back in onCreate and onCreateView; prefixing with the class name
     * keeps them distinct from other entries in the same bundle.
     */
    private static final String FAVORITES_KEY = TAG + ".favorites";
    private static final String PENDING_REQUESTS_KEY = TAG + ".currRequests";
    private static final String SEARCH_QUERY_KEY = TAG + ".searchQuery";
    private static final String SEARCH_FOCUS_KEY = TAG + ".searchViewHasFocus";

    /**
     * Minimum gap between accepted item clicks, measured against SystemClock.elapsedRealtime,
     * which is unaffected by wall-clock changes.
     */
    private static final long CLICK_DEBOUNCE_MS = 1000L;
    private final String logTag = GenericUtils.getClassSimpleName(FavoritesFragment.class);
    /**
     * Ids of BrowsingService requests sent but not yet answered; while non-empty the spinner stays
     * on and the empty placeholder stays hidden. Elements are boxed Integers, so removal must pass
     * Integer.valueOf to match by value instead of by index.
     */
    private final ArrayList<Integer> pendingRequests = new ArrayList<>();
    private SearchFilterHelper searchFilterHelper = new SearchFilterHelper();
    /**
     * Bookmarks restored from saved state; also what onSaveInstanceState saves when no adapter
     * exists yet.
     */
    private ArrayList<Json.EnumerateBookmarks.Bookmark> bookmarks = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private LinearLayout emptyView;
    private FavoritesAdapter adapter;
    private PopupMenu popupMenu;
    /**
     * Zero means no click yet, so the first click passes once the device has been up for at least
     * one second.
     */
    private long lastClickTime = 0;
    /**
     * Query to restore into the search view in onPrepareOptionsMenu; dropped by onFilterChanged()
     * when the user changes the search.
     */
    private String searchQuery;
    private boolean searchHasFocus;
    /**
     * Set by saveSearchState when leaving for another path; while true the captured query is
     * neither reapplied nor cleared.
     */
    private boolean searchStateSaved = false;
    private RightsHelper rightsHelper;
    private SharedProjectServiceManager sharedProjectManager;
    private List<Project> projects = new ArrayList<>();
    private ViewGroup searchEmptyView;

    public static FavoritesFragment newInstance() {
        FavoritesFragment fragment = new FavoritesFragment();
        return fragment;
    }

    /**
     * Captures query and focus before the flag-protected collapse, so the collapse cannot wipe the
     * captured values through onFilterChanged().
     */
    private void saveSearchState() {
        searchStateSaved = true;
        searchQuery = searchFilterHelper.getQuery();
        searchHasFocus = searchFilterHelper.isSearchFocused();
        searchFilterHelper.collapse();
    }

    private void dismissPopupMenu() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    /**
     * Records the new request's id before starting the service so the receiver accepts the
     * matching reply; the non-empty list then turns the spinner on.
     */
    private void requestFavorites() {
        Intent i = BrowsingService.Contract.createEnumerateFavoritesIntent(getActivity());

        pendingRequests.add(BrowsingService.Contract.getRequestId(i));
        getActivity().startService(i);
        updateRefreshIndicator();
    }

    // Suppresses repeated item clicks within the debounce interval
    private boolean isClickAllowed() {
        // With lastClickTime at 5000 ms, a click at 5800 is rejected (800 < 1000) and one at 6000
        // passes.
        return SystemClock.elapsedRealtime() - lastClickTime >= CLICK_DEBOUNCE_MS;
    }

    private void applyActionBarBackground() {
        getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.brw_ab)));
    }

    private void setupActionBarTitle() {
        FragmentActivity activity = getActivity();
        // The title is set only when hosted by BrowsingActivity; any other host's action bar is
        // left untouched.
        if (!(activity instanceof BrowsingActivity)) {
            return;
        }

        BrowsingActivity browsingActivity = (BrowsingActivity) activity;
        browsingActivity.setActionBarTitleRes(R.string.abt_favorites);
        browsingActivity.setActionBarSubtitle(null);
    }

    private void updateEmptyState() {
        // The placeholder shows only when the adapter is empty, no reply that could still fill it
        // is outstanding, and search is collapsed; an empty filtered result is handled instead by
        // the search empty view in onFilterChanged(String).
        if (adapter.isEmpty() && pendingRequests.size() == 0 && !searchFilterHelper.isExpanded()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void updateRefreshIndicator() {
        // The spinner mirrors pendingRequests: on while any id is outstanding, off once the last
        // is removed.
        if (pendingRequests.isEmpty()) {
            GraphicsUtils.setRefreshingSafely(swipeRefresh, false);
        } else {
            GraphicsUtils.setRefreshingSafely(swipeRefresh, true);
        }
    }

    @Override
    public void onTopLevelNavigation() {
        searchFilterHelper.collapse();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume; broadcasts sent while paused are not received.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        if (popupMenu != null) {
            popupMenu.dismiss();
        }

        // On a configuration change the ids survive through onSaveInstanceState until the recreated
        // fragment resumes. Otherwise they are dropped so the spinner does not wait for replies
        // that were missed.
        if (!getActivity().isChangingConfigurations()) {
            pendingRequests.clear();
        }

        // Detaches drawer and navigation listeners so a paused fragment gets no events; onResume
        // attaches them again.
        final BrowsingActivity ba = (BrowsingActivity) getActivity();
        ba.clearDrawerListener();
        ba.clearNavigationEventListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on each resume so the rights check and the project manager use the account
        // current at that time.
        rightsHelper = new RightsHelper(CCSAccountManager.getInstance().getCcsAccount(getActivity()));
        sharedProjectManager = new SharedProjectServiceManager(getActivity(), CCSAccountManager.getInstance(), 1, this);

        // Only the two reply actions this fragment sends requests for are received.
        IntentFilter i = new IntentFilter(BrowsingService.Contract.ACTION_RESPONSE_DELETE_FAVORITE);
        i.addAction(BrowsingService.Contract.ACTION_RESPONSE_ENUMERATE_FAVORITES);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, i);

        // Every resume issues a fresh listing, which also covers replies missed while paused, so
        // ids from before the pause are no longer awaited.
        pendingRequests.clear();
        requestFavorites();

        BrowsingActivity ba = (BrowsingActivity) getActivity();
        ba.setDrawerListener(this);
        ba.setNavigationEventListener(this);
        setupActionBarTitle();
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A value of -1 means the intent carries no request id.
            final int requestId = BrowsingService.Contract.getRequestId(intent);

            // Replies with no id or an id not awaited here are ignored, though the spinner is
            // still brought in line with the list; removal by Integer.valueOf matches the id by
            // value.
            if (requestId == -1 || !pendingRequests.remove(Integer.valueOf(requestId))) {
                updateRefreshIndicator();
                return;
            }

            final String action = intent.getAction();

            if (BrowsingService.Contract.ACTION_RESPONSE_ENUMERATE_FAVORITES.equals(action)) {
                ArrayList<Json.EnumerateBookmarks.Bookmark> favorites =
                        intent.getParcelableArrayListExtra(BrowsingService.Contract.EXTRA_FAVORITES);
                // A missing extra leaves adapter and projects unchanged, even though the request
                // id has already been consumed.
                if (favorites != null) {
                    // The project list is requested only when rightsHelper.canUseOps() allows; its
                    // outcome arrives in onRequestSuccess or onRequestFailed.
                    if (rightsHelper.canUseOps()) {
                        sharedProjectManager.getProjectList();
                    }
                    updateAdapter(favorites);
                }
            } else if (BrowsingService.Contract.ACTION_RESPONSE_DELETE_FAVORITE.equals(action)) {
                // A delete is reflected by relisting: removing id A and adding id B for the new
                // request keeps the spinner on until B's reply arrives.
                requestFavorites();
            }

            updateRefreshIndicator();
        }

        private void updateAdapter(ArrayList<Json.EnumerateBookmarks.Bookmark> favorites) {
            // An open popup belongs to a row of the old adapter, so it is closed before that
            // adapter is replaced.
            dismissPopupMenu();

            // The reply list is copied into a new ArrayList for the adapter, and this fragment
            // serves as all three of its listeners.
            adapter = new FavoritesAdapter(getActivity(), new ArrayList<>(favorites), FavoritesFragment.this, FavoritesFragment.this, FavoritesFragment.this);
            // Reapplying the current search text keeps the list filtered after a refresh.
            adapter.filter(searchFilterHelper.getQuery());

            listView.setAdapter(adapter);
            // The helper must be pointed at the new adapter, or later queries would filter the
            // discarded one.
            searchFilterHelper.setAdapter(adapter);

            updateEmptyState();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only query and focus are read here; bookmarks and pending ids are restored in
        // onCreateView.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString(SEARCH_QUERY_KEY);
            searchHasFocus = savedInstanceState.getBoolean(SEARCH_FOCUS_KEY, false);
        }
        // Cleared so a recreated fragment reapplies the restored query in onPrepareOptionsMenu.
        searchStateSaved = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter's bookmarks are saved when an adapter exists, otherwise the restored list,
        // so nothing is lost if the view was never created.
        if (adapter != null) {
            outState.putParcelableArrayList(FAVORITES_KEY, adapter.getBookmarks());
        } else {
            outState.putParcelableArrayList(FAVORITES_KEY, bookmarks);
        }
        // Saved so the recreated fragment knows requests were in flight until it resumes.
        outState.putIntegerArrayList(PENDING_REQUESTS_KEY, pendingRequests);
        outState.putString(SEARCH_QUERY_KEY, searchFilterHelper.getQuery());
        outState.putBoolean(SEARCH_FOCUS_KEY, searchFilterHelper.isSearchFocused());
    }

    @Override
    public void onFilterChanged() {
        // A filter change outside saveSearchState counts as the user's own edit, so the restored
        // query is dropped and onPrepareOptionsMenu will not reapply it over that edit.
        if (!searchStateSaved) {
            searchQuery = null;
        }
    }

    @Override
    public void onRequestSuccess(Object result) {
        // Only project-list responses are handled; the projects are kept and passed to the current
        // adapter.
        if (result instanceof ListProjectResponse) {
            projects = ((ListProjectResponse) result).getProjects();
            adapter.setProjects(projects);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fav_fragment, container, false);

        swipeRefresh = (SwipeRefreshLayout) result.findViewById(R.id.swiperefresh);
        listView = (ListView) result.findViewById(R.id.list);
        emptyView = (LinearLayout) result.findViewById(R.id.ll_empty_fav);
        searchEmptyView = (LinearLayout) result.findViewById(R.id.search_empty_state_layout);

        swipeRefresh.setOnRefreshListener(this);

        FragmentActivity activity = getActivity();
        // A fresh start shows an empty list until the listing requested in onResume replies; a
        // recreated fragment shows the saved bookmarks meanwhile.
        if (savedInstanceState == null) {
            adapter = new FavoritesAdapter(activity, new ArrayList<Json.EnumerateBookmarks.Bookmark>(), this, this, this);
        } else {
            bookmarks = savedInstanceState.getParcelableArrayList(FAVORITES_KEY);
            adapter = new FavoritesAdapter(activity, bookmarks, this, this, this);

            ArrayList<Integer> pr = savedInstanceState.getIntegerArrayList(PENDING_REQUESTS_KEY);
            pendingRequests.addAll(pr);

            // The restored ids may still be pending, which suppresses the placeholder until the
            // fragment resumes and relists.
            updateEmptyState();
        }

        listView.setAdapter(adapter);
        searchFilterHelper.setAdapter(adapter);
        searchFilterHelper.setQueryCallback(this);
        applyActionBarBackground();
        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search);
        // Runs only for a non-empty restored query not captured by saveSearchState; for a query
        // saved with focus false, shouldBeMinimized is true, so the query is applied with the
        // field minimized.
        if (!TextUtils.isEmpty(searchQuery) && !searchStateSaved) {
            searchFilterHelper.expand();
            boolean shouldBeMinimized = !searchHasFocus;
            searchFilterHelper.applyQuery(searchQuery, shouldBeMinimized, false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh() {
        // Each swipe adds a new pending id; with several outstanding, the spinner stays on until
        // all are answered.
        requestFavorites();
    }

    /**
     * The list is not changed locally; the entry disappears when the delete reply triggers a
     * relist.
     */
    private void removeFavorite(Path path) {
        Intent i = BrowsingService.Contract.createDeleteFavoriteIntent(getActivity(), path);

        pendingRequests.add(BrowsingService.Contract.getRequestId(i));
        getActivity().startService(i);
        updateRefreshIndicator();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fav_main_menu, menu);
        MenuItem search = menu.findItem(R.id.action_search);
        // Must follow inflation, since the search item comes from the inflated menu.
        searchFilterHelper.attach(getActivity(), search);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onMenuClicked(View v, Json.EnumerateBookmarks.Bookmark b, final Path p) {
        // Only one popup is kept; an earlier one is closed before a new one opens.
        dismissPopupMenu();
        popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.inflate(R.menu.fav_item_menu);
        popupMenu.show();

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Cleared on dismissal so dismissPopupMenu does not act on a menu that is already
                // closed.
                popupMenu = null;
            }
        });

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();

                if (itemId == R.id.action_unfavorite) {
                    removeFavorite(p);

                    return true;

                } else if (itemId == R.id.action_go_to_parent) {
                    Path parentPath = p.getParentPath();

                    // Search state is captured and the view collapsed before showing the parent
                    // folder.
                    FavoritesFragment.this.saveSearchState();
                    BrowsingActivity.showPath(getFragmentManager(), parentPath);

                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // Search collapses as soon as a drag starts, before the drawer finishes opening.
        if (newState == DrawerLayout.STATE_DRAGGING) {
            searchFilterHelper.collapse();
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onRequestFailed(Exception exception) {
        // Each known failure formats the same project-list message with a detail: the XCB status
        // code, nothing for a failed connection, or the HTTP code, so a 404 gives "(HTTP 404)";
        // anything else shows a generic error.
        if (exception instanceof XCBStatusException) {
            XCBStatusException xcbException = (XCBStatusException) exception;
            FeedbackToast.show(getActivity(), false, String.format(getString(R.string.sp_error_load_project_list_failed), "(XCB state " + xcbException.getStatusCode() + ")"));
        } else if (exception instanceof ConnectFailedException) {
            FeedbackToast.show(getActivity(), false, String.format(getString(R.string.sp_error_load_project_list_failed), ""));
        } else if (exception instanceof HttpResponseException) {
            HttpResponseException responseException = (HttpResponseException) exception;
            FeedbackToast.show(getActivity(), false, String.format(getString(R.string.sp_error_load_project_list_failed), "(HTTP " + responseException.getStatusCode() + ")"));
        } else {
            FeedbackToast.show(getActivity(), false, getString(R.string.sp_error_unknown_error));
        }
    }

    @Override
    public void onRequestUpdate(Object response) {
    }

    @Override
    public void onFilterChanged(String query) {
        // Bookmarks present but none shown and no reply pending shows the search empty view; some
        // shown, or none at all, hides it and defers to updateEmptyState. With bookmarks present,
        // none shown and a request pending, no branch runs and visibility stays as it was.
        if (adapter.hasItems() && adapter.getCount() == 0 && pendingRequests.size() == 0) {
            searchEmptyView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else if (adapter.hasItems() && adapter.getCount() > 0) {
            searchEmptyView.setVisibility(View.GONE);
            updateEmptyState();
        } else if (!adapter.hasItems()) {
            searchEmptyView.setVisibility(View.GONE);
            updateEmptyState();
        }
    }

    @Override
    public void onItemClicked(FileInfo f, int rights) {
        if (!isClickAllowed()) {
            return;
        }

        // The timestamp is updated only for accepted clicks, so rejected clicks do not extend the
        // window.
        lastClickTime = SystemClock.elapsedRealtime();

        // Browsable entries open inside the browsing screen after capturing search state; other
        // files open a preview whose result is handled in onActivityResult.
        if (f.isBrowsable()) {
            saveSearchState();
            BrowsingActivity.showPath(getFragmentManager(), f.getPath());
        } else {
            Intent intent = PreviewActivity.createIntent(getActivity(), f, true, false, new AccessRights(rights), "");
            startActivityForResult(intent, PreviewActivity.REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A preview result's intent is passed on to startService; results without data are
        // ignored.
        if (requestCode == PreviewActivity.REQUEST_CODE && data != null) {
            getActivity().startService(data);
        }
    }

}

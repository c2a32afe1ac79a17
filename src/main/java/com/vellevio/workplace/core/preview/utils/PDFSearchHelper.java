/*
 * Wraps a menu item whose action view is a SearchView to drive text search, and tracks the current
 * query, a last query and whether the search is expanded. bind stores the item and callback and,
 * for a non-null item, installs an expand/collapse listener. Until bind has been given an item,
 * expandSearch, search and applyQuery do nothing and isSearchFocused returns false. Expanding sets
 * the expanded flag and reports onSearchExpanded. Collapsing clears both queries, rebuilds the
 * activity's options menu, and reports onSearchReset and then onSearchCollapsed. applyQuery writes
 * text into the SearchView and records it as the current query.
 */
package com.vellevio.workplace.core.preview.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import com.vellevio.workplace.core.R;

public class PDFSearchHelper {
    private MenuItem menuItem;
    /**
     * Changed only by the expand listener, so it follows the menu item's real state and not calls
     * to expandSearch.
     */
    private boolean expanded;
    private SearchResultCallback callback;
    /**
     * Set by applyQuery and setQuery; lastQuery is set only through setLastQuery; the collapse
     * listener nulls both.
     */
    private String query;
    private String lastQuery;


    /**
     * On collapse, onSearchReset always fires before onSearchCollapsed, with the queries already
     * cleared.
     */
    public interface SearchResultCallback {
        void onSearchReset();
        void onSearchExpanded();
        void onSearchCollapsed();
    }

    /**
     * Finds the SearchView's internal plate by its platform id name and gives it the app's search
     * background; it runs once for each bind with a non-null item.
     */
    private void setPlateBackground(final SearchView searchView) {

        int searchHandlePlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchHandlePlateView = searchView.findViewById(searchHandlePlateId);

        searchHandlePlateView.setBackgroundResource(R.drawable.prv_search_bg);
    }

    public String getLastQuery() {
        return lastQuery;
    }
    public boolean isSearchFocused() {
        return menuItem == null ? false : ((SearchView) menuItem.getActionView()).hasFocus();
    }
    public boolean isExpanded() {
        return expanded;
    }

    private static void iconify(SearchView searchView) {
        searchView.setIconified(true);
    }

    /**
     * setIconified(false) comes after expandActionView because the expand listener iconifies the
     * view, so this order leaves the text field open.
     */
    public void expandSearch() {
        if (null != menuItem) {
            menuItem.expandActionView();
            SearchView searchView = (SearchView) menuItem.getActionView();
            searchView.setIconified(false);
        }
    }

    /**
     * A null item only replaces the stored fields and attaches nothing; an item whose action view
     * is not a SearchView makes attachExpandListener throw.
     */
    public void bind(Context context, final MenuItem menuItem, SearchResultCallback callback) {
        this.menuItem = menuItem;
        this.callback = callback;

        if (null != this.menuItem) {
             attachExpandListener(context);
        }
    }

    public String getQuery() {
        return query;
    }

    /**
     * Replaces the text without submitting it and without touching focus.
     */
    public void search(String query) {
        applyQuery(query, false, false);
    }

    public void setLastQuery(String lastQuery) {
        this.lastQuery = lastQuery;
    }

    /**
     * The SearchView check runs before any listener is set, so a bad item fails at bind time.
     */
    private void attachExpandListener(final Context context) {
        View actionView = menuItem.getActionView();
        if (!(actionView instanceof SearchView)) {
            throw new IllegalArgumentException("You must bind a MenuItem containing a valid android.widget.SearchView");
        }

        final SearchView searchView = (SearchView) actionView;
        setPlateBackground(searchView);

        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // State is reset before any callback runs, so callbacks already see null queries.
                expanded = false;
                query = null;
                lastQuery = null;
                iconify(searchView);

                // The context is cast to Activity for invalidateOptionsMenu, which runs between
                // the reset and collapsed callbacks.
                if (callback != null) {
                    callback.onSearchReset();
                }

                ((Activity) context).invalidateOptionsMenu();

                if (callback != null) {
                    callback.onSearchCollapsed();
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                expanded = true;
                // Leaves the view iconified on expand; expandSearch opens the field afterwards.
                iconify(searchView);

                if (callback != null) {
                    callback.onSearchExpanded();
                }

                return true;
            }
        });
    }

    public void clearSearchFocus() {
        ((SearchView) menuItem.getActionView()).clearFocus();
    }
    public void setQuery(String query) {
        this.query = query;
    }
    /**
     * Example: applyQuery("", true, false) leaves the iconified state as it is because the text is
     * empty, clears focus, sets "" without submitting, and stores "" as the query.
     */
    public void applyQuery(String query, boolean clearSearchViewFocus, boolean submit) {
        if (null != menuItem) {
            final SearchView searchView = (SearchView) menuItem.getActionView();

            if (!TextUtils.isEmpty(query)) {
                searchView.setIconified(false);
            }
            if (clearSearchViewFocus) {
                searchView.clearFocus();
            }
            searchView.setQuery(query, submit);
            setQuery(query);
        }
    }
}

package com.vellevio.workplace.core.browsing.filtering;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.SearchView;

import com.vellevio.workplace.core.R;

/**
 * Search View Filter Helper
 * 
 */
public class SearchFilterHelper {

	private String query;
	private MenuItem menuItem;
	private FilterableAdapter adapter;
	private FilterQueryCallback queryCallback;
	private boolean expanded;
	private MenuItem.OnActionExpandListener expandListener;

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Change the background of the SearchView
	 */
	private void styleSearchPlate(final SearchView searchView) {
		// Finds the framework's search plate view by resource name and gives it the app's own
		// background.
		int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		View searchPlateView = searchView.findViewById(searchPlateId);
		searchPlateView.setBackgroundResource(R.drawable.brw_search_bg);
	}

	/**
	 * Expand the search view (open up)
	 */
	public void expand() {
		if (menuItem != null) {
			menuItem.expandActionView();
			SearchView sv = (SearchView) menuItem.getActionView();
			sv.setIconified(false);
		}
	}

	/**
	 * @return True if the user is currently focused on search input field
	 */
	public boolean isSearchFocused() {
		if (menuItem == null) {
			return false;
		}
		SearchView sv = (SearchView) menuItem.getActionView();
		return sv.hasFocus();
	}

	public void setAdapter(FilterableAdapter adapter) {
		this.adapter = adapter;
	}

	public void setQueryCallback(FilterQueryCallback queryCallback) {
		this.queryCallback = queryCallback;
	}

	private static void iconify(SearchView sv) {
		sv.setIconified(true);
	}

	public void setExpandListener(MenuItem.OnActionExpandListener expandListener) {
		this.expandListener = expandListener;
	}

	public String getQuery() {
		return query;
	}

	/**
	 * Bind the helper to a menu item holding a SearchView
	 */
	public void attach(Context context, MenuItem menuItem) {
		// With a null menu item nothing is bound, and expand, isSearchFocused and applyQuery do
		// nothing.
		this.menuItem = menuItem;
		
		if (this.menuItem != null) {
			bindSearchView(context);
		}
	}

	public void setQuery(final String query) {
		applyQuery(query, false, false);
	}
	
	public void collapse() {
		if (menuItem != null) {
			menuItem.collapseActionView();
		}
	
		// The adapter must be set before collapse is called; unlike the listeners, this line does
		// not check for null.
		if (adapter.hasItems()) {
			adapter.refresh();
		}
	}

	/**
	 * Set up the expand, collapse and query listeners of the bound SearchView
	 */
	private SearchView bindSearchView(final Context context) {
		// Check whether we have a valid search view
        View view = menuItem.getActionView();
        // Only android.widget.SearchView or a subclass is accepted as the action view.
        if (!(view instanceof SearchView)) {
            throw new IllegalArgumentException("You must bind a MenuItem "
                    + "containing a valid android.widget.SearchView");
        }
 
        final SearchView searchView = (SearchView) view;
		styleSearchPlate(searchView); 
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
					expanded = true;
				// Both expand and collapse reset the view to iconified and refresh the adapter
				// when one is set.
				iconify(searchView);
				if (adapter != null) {
					// trigger refresh
					adapter.refresh();
				}

				if (expandListener != null) {
					expandListener.onMenuItemActionExpand(item);
				}

				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				expanded = false;
				iconify(searchView);
				if (adapter != null) {
					adapter.refresh();
				}
				if (queryCallback != null) {
					queryCallback.onFilterChanged();
				}
				// Force-refresh the ActionBar manually
				((Activity) context).invalidateOptionsMenu();

				// Forward this event
				if (expandListener != null) {
					expandListener.onMenuItemActionCollapse(item);
				}

				return true;
			}

		});

        // Customize search behaviour
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
			    if (adapter != null) {
					adapter.filter(newText);
					// The query is stored only when an adapter is set, so without one getQuery
					// keeps its earlier value.
					setQueryText(newText);
				}
			    return true;
			}
 
			@Override
			public boolean onQueryTextSubmit(String text) {
				((SearchView) menuItem.getActionView()).clearFocus();
		    	return true;
			}
		});

        // Submitting only clears focus, since filtering has already happened on each text change.
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		return searchView;
	}

	public void setQueryText(String query) {
		this.query = query;
	}

	/**
	 * @param query
	 *            Query to show in the search view
	 * @param changeFocus
	 *            Clears the focus of the input if true
	 * @param submitQuery
	 *            submit the query, results in a filtered state
	 */
	public void applyQuery(final String query, final boolean changeFocus, final boolean submitQuery) {
	
		if (menuItem != null) {
			SearchView sv = (SearchView) menuItem.getActionView();
			
			// Only a non-empty query opens the view. Null or "" is still passed to setQuery below.
			if (query != null && !query.equals("")) {
				sv.setIconified(false);
			}
			if (changeFocus) {
				sv.clearFocus();
			}
			// With submitQuery true the SearchView fires onQueryTextSubmit, which clears focus.
			sv.setQuery(query, submitQuery);
			setQueryText(query);
		}
	}
}

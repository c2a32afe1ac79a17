package com.vellevio.workplace.core.browsing.filtering;

/**
 * Interface definition used to propagate filter query changes back to the
 * activity
 */
public interface FilterQueryCallback {
	/**
	 * Called when the search view collapses, after the adapter has been refreshed.
	 */
	public void onFilterChanged();

}

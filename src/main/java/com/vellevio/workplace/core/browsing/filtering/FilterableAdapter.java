package com.vellevio.workplace.core.browsing.filtering;

/**
 * Interface for convenience wrapper on base adapters to handle
 * filtering
 */
public interface FilterableAdapter {

	/**
	 * Refresh the underlying data set according to the currently set query (if
	 * any)
	 */
	public void refresh();

	/**
	 * @param constraint Filter query string
	 */
	public void filter(String constraint);

	/**
	 * Will return true if folder has items, whether they are cached or asked
	 * from server
	 */
	public boolean hasItems();

}

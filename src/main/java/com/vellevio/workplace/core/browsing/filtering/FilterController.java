package com.vellevio.workplace.core.browsing.filtering;

import com.vellevio.android.utilslibrary.generic.GenericUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Convenience class to handle filtering of arbitrary item lists
 *
 * @param <T> The type of item the adapter will be responsible for
 */
public class FilterController<T> {

	/**
	 * All items from adapter
	 */
	private final List<T> items;
	/**
	 * Function object to retrieve relevant field from item
	 */
	private final ItemConverter<T> converter;
	/**
	 * Filter query string
	 */
	private String filter;

	/**
	 * @param items Reference to adapter data set
	 * @param converter Function object to retrieve relevant field from item
	 */
	public FilterController(final List<T> items, final ItemConverter<T> converter) {
		// The list is stored by reference, so later changes made by the adapter show up in the
		// next filter call.
		GenericUtils.checkNotNull((Object) items);
		GenericUtils.checkNotNull(converter);
		this.items = items;
		this.converter = converter;
	}

	/**
	 * Set filter query string (an empty string clears the filter)
	 *
	 * @param filter Filter query string
	 */
	public void setFilter(String filter) {
		// Null and "" both mean no filter, so isFiltering is false for either.
		this.filter = "".equals(filter) ? null : filter;
	}

	/**
	 * Cancel any active filter
	 */
	public void clearFilter() {
		setFilter(null);
	}

	/**
	 * Convenience method to test whether two strings match
	 *
	 * @param str1 String to search in
	 * @param str2 String to search for
	 * @return true if str1 contains str2, ignoring case
	 */
	private static boolean matches(String str1, String str2) {
		// Both sides are lowercased with Locale.US so matching does not depend on the device
		// locale, e.g. "Report.PDF" matches "pdf".
		str1 = str1.toLowerCase(Locale.US);
		str2 = str2.toLowerCase(Locale.US);
		return str1.contains(str2);
	}

	/**
	 * Get number of items which match the filter
	 *
	 * @return Number of filtered items
	 */
	public int getFilteredCount() {
		int size = items.size();

		// No filter means all items match
		if (filter == null) {
			return size;
		}

		// Filter is set, count number of matches
		int filteredCount = 0;
		T item;
		int i=0;
		while (i < size) {
			item = items.get(i);
			// The converter gets the item's index in the full list, not its filtered position.
			if (matches(converter.convert(item, i), filter)) {
				filteredCount++;
			}
			i++;
		}

		return filteredCount;
	}

	/**
	 * Get items currently matching the filter
	 *
	 * @return Filtered items
	 */
	public ArrayList<T> getFilteredItems() {
		ArrayList<T> filteredItems = new ArrayList<>();

		T item;
		int i=0;
		while (i < items.size()) {
			item = items.get(i);
			// Filter set, so check whether the item is a match
			if (filter != null) {
				if (matches(converter.convert(item, i), filter)) {
					filteredItems.add(item);
				}
			}
			// No filter, so all items match
			else {
				filteredItems.add(item);
			}
			i++;
		}

		return filteredItems;
	}

	/**
	 * Get the item at the given position among the items matching the filter
	 */
	public Object getItem(int position) {
		if (filter == null) {
			return items.get(position);
		}

		int size = items.size();

		int i=0;
		T item;
		while (i < size) {
			item = items.get(i);
			if (matches(converter.convert(item, i), filter)) {
				if (position == 0) {
					return item;
				}
				position--;
			}
			i++;
		}
		throw new IllegalStateException("Should not be reachable");
	}

	public void reset() {

	}

	/**
	 * Check whether the adapter is currently filtering
	 *
	 * @return True if filtering is active (query string is non-null/not empty)
	 */
	public boolean isFiltering() {
		return this.filter != null;
	}

	/**
	 * Get position of first occurrence of obj in the items matching the filter
	 *
	 * @param obj Item object
	 * @return Index of first occurrence or -1 if not present in the filtered items
	 */
	public int indexOf(T obj) {
		// Builds the whole filtered list on every call, then finds the first match by equals.
		List<T> filteredItems = getFilteredItems();
		return filteredItems.indexOf(obj);
	}

	/**
	 * Convert from a custom FilterableObject to plain String so as to match the string returned
	 * from a search
	 */
	public interface ItemConverter<E> {
		String convert(E item, int index);
	}
}

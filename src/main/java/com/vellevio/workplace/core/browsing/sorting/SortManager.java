package com.vellevio.workplace.core.browsing.sorting;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.path.Path;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The SortManager is able to 1. Store the sort preferences of a user persistently. 2. Load the
 * sort preferences of a user persistently. 3. Sort lists of servers and items.
 * <p>
 * The sort categories can be accessed by calling the {@code CATEGORY_} fields, while
 * the order can be specified by the {@code ORDER_} fields. The defaults for
 * category and order are also accessible.
 * <p>
 * The sort preferences are shared system-wide. As server lists and item lists are completely
 * different, all sort entries have to be made in relation to the respective {@link Path}.
 */
public class SortManager {

	/**
	 * The default category used as sort category.
	 */
	public static final int DEFAULT_CATEGORY = SortManager.CATEGORY_NAME;

	/**
	 * The default order used as sort order.
	 */
	public static final int DEFAULT_ORDER = SortManager.ORDER_ASCENDING;

	/**
	 * A {@link Comparator} that puts folders in front of files but does not sort anything else.
	 */
	public static Comparator<FileInfo> TYPE_COMPARATOR = new Comparator<FileInfo>() {
		// A null fi1 or fi2 is handled here, before getItemType is called.
		@Override
		public int compare(FileInfo fi1, FileInfo fi2) {

			// Null values sort first
			if (fi1 == null && fi2 == null) {
				return 0;
			} else if (fi1 == null && fi2 != null) {
				return -1;
			} else if (fi1 != null && fi2 == null) {
				return 1;
			}

			int type1 = fi1.getItemType();
			int type2 = fi2.getItemType();

			// Item types 11 and 12 go above all other item types
			if ((type1 != 11 && type1 != 12) || (type2 == 11 || type2 == 12)) {
				// Reaching here means type1 is not 11 or 12, or type2 is. The result is 0 when
				// both are on the same side and 1 when only fi2 is 11 or 12.
				if ((type1 == 11 || type1 == 12) || (type2 != 11 && type2 != 12)) {
					return 0;
				}
				return 1;
			}
			// Only fi1 is 11 or 12.
			return -1;
		}
	};

	/**
	 * A {@link Comparator} that puts parent folders in front of regular items but does not sort
	 * anything else.
	 */
	public static Comparator<FileInfo> PARENT_FIRST_COMPARATOR = new Comparator<FileInfo>() {
		@Override
		public int compare(FileInfo fi1, FileInfo fi2) {
			int result;

			// Type grouping wins over the type-10 rule, so a type-10 item still follows items of
			// type 11 or 12.
			if ((result = TYPE_COMPARATOR.compare(fi1, fi2)) != 0) {
				return result;
			}

			// Null values sort first
			if (fi1 == null && fi2 == null) {
				return 0;
			} else if (fi1 == null && fi2 != null) {
				return -1;
			} else if (fi1 != null && fi2 == null) {
				return 1;
			}

			int type1 = fi1.getItemType();
			int type2 = fi2.getItemType();

			// Parent goes above other items
			if (type1 == 10 && type2 != 10) {
				return -1;
			} else if (type1 != 10 && type2 == 10) {
				return 1;
			} else {
				return 0;
			}
		}
	};

	/**
	 * A {@link Comparator} that sorts regular items by name ascending, but still puts parent
	 * folders first and folders above any other files.
	 */
	public static Comparator<FileInfo> NAME_ASCENDING_COMPARATOR = new Comparator<FileInfo>() {
		@Override
		public int compare(FileInfo fi1, FileInfo fi2) {
			int result;
			if ((result = PARENT_FIRST_COMPARATOR.compare(fi1, fi2)) != 0) {
				return result;
			}

			String name1 = fi1.getName();
			String name2 = fi2.getName();

			// Names equal ignoring case compare as 0, so a stable sort keeps their earlier order.
			return String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
		}
	};

	/**
	 * A {@link Comparator} that sorts regular items by name descending, but still puts parent
	 * folders first and folders above any other files.
	 */
	public static Comparator<FileInfo> NAME_DESCENDING_COMPARATOR = new Comparator<FileInfo>() {
		@Override
		public int compare(FileInfo fi1, FileInfo fi2) {
			int result;
			if ((result = PARENT_FIRST_COMPARATOR.compare(fi1, fi2)) != 0) {
				return result;
			}

			String name1 = fi1.getName();
			String name2 = fi2.getName();

			// Swapping the arguments reverses only the name order; the type and parent grouping
			// above stays ascending.
			return String.CASE_INSENSITIVE_ORDER.compare(name2, name1);
		}
	};

	/**
	 * A {@link Comparator} that sorts regular items by size ascending, but still puts parent
	 * folders first and folders above any other files. If two items are folders, then it
	 * sorts them by name.
	 */
	public static Comparator<FileInfo> SIZE_ASCENDING_COMPARATOR = new Comparator<FileInfo>() {
		@Override
		public int compare(FileInfo fi1, FileInfo fi2) {
			int result;
			if ((result = PARENT_FIRST_COMPARATOR.compare(fi1, fi2)) != 0) {
				return result;
			}

			// Two folders are always ordered by name ascending, even for descending size. A mixed
			// folder-and-file pair still compares by size.
			if (fi1.isFolder() && fi2.isFolder()) {
				return NAME_ASCENDING_COMPARATOR.compare(fi1, fi2);
			}

			long size1 = fi1.getSize();
			long size2 = fi2.getSize();
			// Explicit comparison is used because subtracting longs and casting the result to int
			// can overflow and flip the sign.
			return (size1 < size2 ? -1 : (size1 == size2 ? 0 : 1));
		}
	};

	/**
	 * A {@link Comparator} that sorts regular items by size descending, but still puts parent
	 * folders first and folders above any other files. If two items are folders, then it
	 * sorts them by name.
	 */
	public static Comparator<FileInfo> SIZE_DESCENDING_COMPARATOR = new Comparator<FileInfo>() {
		@Override
		public int compare(FileInfo fi1, FileInfo fi2) {
			int result;
			if ((result = PARENT_FIRST_COMPARATOR.compare(fi1, fi2)) != 0) {
				return result;
			}

			if (fi1.isFolder() && fi2.isFolder()) {
				// Folders stay ascending by name here, just as in the ascending size order.
				return NAME_ASCENDING_COMPARATOR.compare(fi1, fi2);
			}

			long size1 = fi1.getSize();
			long size2 = fi2.getSize();
			return (size1 < size2 ? 1 : (size1 == size2 ? 0 : -1));
		}
	};

	/**
	 * A {@link Comparator} that sorts regular items by date ascending, but still puts parent
	 * folders first and folders above any other files.
	 */
	public static Comparator<FileInfo> DATE_ASCENDING_COMPARATOR = new Comparator<FileInfo>() {
		@Override
		public int compare(FileInfo fi1, FileInfo fi2) {
			int result;
			if ((result = PARENT_FIRST_COMPARATOR.compare(fi1, fi2)) != 0) {
				return result;
			}

			long date1 = fi1.getLastModifiedDate();
			long date2 = fi2.getLastModifiedDate();
			// Explicit comparison avoids overflow from subtracting the long timestamps.
			return (date1 < date2 ? -1 : (date1 == date2 ? 0 : 1));
		}
	};

	/**
	 * A {@link Comparator} that sorts regular items by date descending, but still puts parent
	 * folders first and folders above any other files.
	 */
	public static Comparator<FileInfo> DATE_DESCENDING_COMPARATOR = new Comparator<FileInfo>() {
		@Override
		public int compare(FileInfo fi1, FileInfo fi2) {
			int result;
			if ((result = PARENT_FIRST_COMPARATOR.compare(fi1, fi2)) != 0) {
				return result;
			}

			long date1 = fi1.getLastModifiedDate();
			long date2 = fi2.getLastModifiedDate();
			return (date1 < date2 ? 1 : (date1 == date2 ? 0 : -1));
		}
	};

	/**
	 * This category will sort by the name of the items.
	 */
	public static final int CATEGORY_NAME = 0;

	/**
	 * This category will sort by size of the items. Folders are sorted by name in this case.
	 */
	public static final int CATEGORY_SIZE = 1;

	/**
	 * This category will sort by the last modified date of the items.
	 */
	public static final int CATEGORY_DATE = 2;

	/**
	 * This order will sort in an ascending order.
	 */
	public static final int ORDER_ASCENDING = 10;

	/**
	 * This order will sort in an descending order.
	 */
	public static final int ORDER_DESCENDING = 11;

	/**
	 * Validates if a certain category has a valid value and throws a {@link IllegalArgumentException}
	 * if not.
	 *
	 * @param category The category to validate.
	 */
	public static void validateCategory(int category) {
		if (!isCategory(category)) {
			throw new IllegalArgumentException("The constant is not a category, was: " + category);
		}
	}

	/**
	 * Validates if a certain order has a valid value and throws a {@link IllegalArgumentException}
	 * if not.
	 *
	 * @param order The order to validate.
	 */
	public static void validateOrder(int order) {
		if (!isOrder(order)) {
			throw new IllegalArgumentException("The constant is not a order, was: " + order);
		}
	}

	/**
	 * Returns a {@link Comparator} for a certain {@code category} and {@code order}.
	 * All returned comparators are static and therefore comparable regardless of the instance.
	 *
	 * @param category The category for sorting. Must be one of the {@code CATEGORY_} constants.
	 * @param order    The order for sorting. Must be one of the {@code ORDER_} constants.
	 * @return The comparator that can be used to sort.
	 */
	public static Comparator<FileInfo> getComparator(int category, int order) {
		// Validation runs first, so the default branch below is reached only if a new constant is
		// added without a case.
		validateCategory(category);
		validateOrder(order);

		switch (category) {
			case CATEGORY_NAME:
				// Any valid order other than ascending means descending.
				return order == ORDER_ASCENDING ? NAME_ASCENDING_COMPARATOR : NAME_DESCENDING_COMPARATOR;
			case CATEGORY_SIZE:
				return order == ORDER_ASCENDING ? SIZE_ASCENDING_COMPARATOR : SIZE_DESCENDING_COMPARATOR;
			case CATEGORY_DATE:
				return order == ORDER_ASCENDING ? DATE_ASCENDING_COMPARATOR : DATE_DESCENDING_COMPARATOR;
			default:
				throw new RuntimeException("Should be unreachable");
		}
	}

	/**
	 * Sorts a list of {@link FileInfo} objects in place.
	 *
	 * @param items    The unsorted list of items. Must not be null.
	 * @param category The category for sorting. Must be one of the {@code CATEGORY_} constants.
	 * @param order    The order for sorting. Must be one of the {@code ORDER_} constants.
	 */
	public static void sort(List<FileInfo> items, int category, int order) {
		GenericUtils.checkNotNull((Object) items);
		validateCategory(category);
		validateOrder(order);

		// Sort by name first, so that items equal in the chosen category stay ordered by name
		Collections.sort(items, getComparator(DEFAULT_CATEGORY, DEFAULT_ORDER));
		// Relies on Collections.sort being stable. For example, "a.txt" and "B.txt" of equal size
		// keep their name order after the size pass.
		Collections.sort(items, getComparator(category, order));
	}

	/**
	 * Stores sort preferences for the given {@link Path}. If this path already had a sort preference before,
	 * then it is overwritten with the new data.
	 *
	 * @param context  The context for reading from the database.
	 * @param path     The path to save the entry for. Must not be null.
	 * @param category The category for sorting. Must be one of the {@code CATEGORY_} constants.
	 * @param order    The order for sorting. Must be one of the {@code ORDER_} constants.
	 */
	public static void saveSortPreference(Context context, Path path,
			int category, int order) {
		GenericUtils.checkNotNull(path);
		validateCategory(category);
		validateOrder(order);

		SQLiteDatabase db = SortDatabaseHelper.getInstance(context).getWritableDatabase();
		// An existing row for the path is replaced through the table's conflict clause.
		SortTable.saveSort(db, path, category, order);
	}

	/**
	 * Loads the sort preferences for a given {@link Path} from the persistent local database. The return
	 * {@link Pair} holds the category as first argument and the order as the second argument, if
	 * something can be found. If no entry for a given path is found, then a {@link Pair} with
	 * {@link #DEFAULT_CATEGORY} and {@link #DEFAULT_ORDER} is returned.
	 * <p>
	 * The operation can be called from any thread, but accessing the DB can be slow depending on the implementation,
	 * therefore calling the operation from the main thread is highly discouraged.
	 *
	 * @param context The context for reading from the database.
	 * @param path    The path to load the sort preference for. Must not be null.
	 * @return A {@link Pair} containing the category and order as above described.
	 */
	public static Pair<Integer, Integer> loadSortPreference(Context context, Path path) {
		GenericUtils.checkNotNull(path);
		SortDatabaseHelper databaseHelper = SortDatabaseHelper.getInstance(context);
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		// Returns the default pair when the path has no row.
		return SortTable.loadSort(db, path);
	}

	/**
	 * Clears the entire system-wide database of sort preferences from all users to its initial state.
	 *
	 * @param context The context for which to clear the database. Must not be null.
	 */
	public static void clearSortPreferences(Context context) {
		GenericUtils.checkNotNull((Object) context);
		SQLiteDatabase db = SortDatabaseHelper.getInstance(context).getWritableDatabase();
		// Only the rows are removed; the table and database file remain, unlike the
		// delete-database broadcast.
		SortTable.purgeTable(db);
	}

	/**
	 * Tests if a certain {@code constant} is a valid category.
	 *
	 * @param constant The constant to examine.
	 * @return {@code true} if the constant is a valid category and {@code false} if not.
	 */
	public static boolean isCategory(int constant) {
		switch (constant) {
			case CATEGORY_NAME:
			case CATEGORY_SIZE:
			case CATEGORY_DATE:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Tests if a certain {@code constant} is a valid order.
	 *
	 * @param constant The constant to examine.
	 * @return {@code true} if the constant is a valid order and {@code false} if not.
	 */
	public static boolean isOrder(int constant) {
		// Order constants 10 and 11 do not overlap the category constants 0 to 2, so swapped
		// arguments fail validation instead of passing.
		switch (constant) {
			case ORDER_ASCENDING:
			case ORDER_DESCENDING:
				return true;
			default:
				return false;
		}
	}

}

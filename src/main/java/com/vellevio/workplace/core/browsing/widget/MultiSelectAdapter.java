package com.vellevio.workplace.core.browsing.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingActivity;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.filtering.FilterController;
import com.vellevio.workplace.core.browsing.filtering.FilterableAdapter;
import com.vellevio.workplace.core.browsing.sorting.SortManager;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for a {@link MultiSelectListView}. It also implements
 * {@link FilterableAdapter}, meaning that it offers filtering of its data.<br>
 * <br>
 * <h2>Selection behavior:</h2> The adapter keeps a selected state for every
 * position. Toggling the selection of a visible item also updates its row and
 * flips its icon. While items are selected, a non-empty filter is ignored.
 * Sorting clears the selection.
 * 
 * <h2>Flip-animation behavior:</h2> A selected item shows the checkmark
 * instead of its icon. The pending state of the flip-animation of each row is
 * tracked through the flip callbacks; when a view is detached or its
 * animation ends or is cancelled, the icon is reset to match the selection
 * state.
 */
public class MultiSelectAdapter extends BaseAdapter implements FilterableAdapter {

	/** For debugging */
	private static final String logTag = GenericUtils.getClassSimpleName(MultiSelectAdapter.class);
	private final Context context;

	/**
	 * The complete list of files; what is shown is taken from it through
	 * {@link #filterController}
	 */
	final List<FileInfo> files;

	/** Information about all view items states */
	SparseBooleanArray selectedStates; //array[file position] -> state

	private final FilterController<FileInfo> filterController;

	private MultiSelectListView listView;

	private OnFilterIsChangedListener filterListener;
	private OnIconClickListener iconClickListener;
	private OnFavoriteCheckedChangeListener favoriteListener;

	private final boolean showFavorites;

	/**
	 * The animation listener is shared between all items of the view. There is
	 * no need for listener per view
	 */
	private final AnimationListener animationListener = new AnimationListener();

	/**
	 * Create a new adapter
	 * 
	 * @param context
	 * @param model
	 * @param showFavorites
	 *            whether the favorite icon is shown for the items
	 */
	public MultiSelectAdapter(Context context, List<FileInfo> model, boolean showFavorites) {
		this.context = context;
		this.files = model;
		// Selection is keyed by row position; a missing key reads as false, so the array starts
		// empty and grows as rows are toggled.
		this.selectedStates = new SparseBooleanArray(model.size());
		this.showFavorites = showFavorites;

		// Filtering matches against getName(), not the display name shown in the row.
		filterController = new FilterController<FileInfo>(model, new FilterController.ItemConverter<FileInfo>() {
			@Override
			public String convert(FileInfo item, int position) {
				return item.getName();
			}
		});
	}

	/** Deselects all selected elements */
	private void clearChecked() {
		// Entries are set to false rather than removed, so the size and indices of the array stay
		// fixed while it is walked.
		for (int i = 0; i < selectedStates.size(); i++) {
			boolean isSelected = selectedStates.valueAt(i);
			if (isSelected) {
				int pos = selectedStates.keyAt(i);
				selectedStates.put(pos, false);
			}
		}
	}

	/** @return True, if a filter is currently applied */
	@Override
	public boolean hasItems() {
		// Reports whether the controller is filtering; hasStableIds() relies on this.
		boolean hasItems = filterController.isFiltering();
		return hasItems;
	}

	/** @return The number of selected items in the list */
	public int getSelectedCount() {
		filterController.reset();
		return getSelectedPositions().size();
	}

	/**
	 * @return The items that are selected
	 */
	public ArrayList<FileInfo> getSelectedItems() {
		filterController.reset();
		ArrayList<Integer> positions = getSelectedPositions();
		ArrayList<FileInfo> ret = new ArrayList<FileInfo>();
		for (int i = 0; i < getCount(); i++) {
			if (positions.contains(i)) {
				FileInfo item = getItem(i);
				ret.add(item);
			}
		}
		return ret;
	}

	/** @return The positions of the selected items. */
	public ArrayList<Integer> getSelectedPositions() {
		filterController.reset();
		ArrayList<Integer> positions = new ArrayList<Integer>();
		// The index i walks the entries of selectedStates in key order, bounded by both the row
		// count and the number of entries; the key, not i, is the position returned.
		for (int i = 0; i < getCount(); i++) {
			if (i < selectedStates.size()) {
				boolean isSelected = selectedStates.valueAt(i);
				if (isSelected) {
					int pos = selectedStates.keyAt(i);
					positions.add(pos);
				}
			}
		}

		return positions;
	}

	/**
	 * @return A new list containing all files as shown at the time of this
	 *         call
	 */
	public ArrayList<FileInfo> getAllItems() {
		ArrayList<FileInfo> ret = new ArrayList<FileInfo>();
		for (int i = 0; i < getCount(); i++) {
			FileInfo item = getItem(i);
			ret.add(item);
		}
		return ret;
	}

	@Override
	public int getCount() {
		return filterController.getFilteredCount();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup container) {
		ViewHolder holder;
		boolean isRecycled = (v != null);
		// Ids equal positions, so selection is looked up by the shown position.
		int itemId = (int) getItemId(position);
		boolean isChecked = selectedStates.get(itemId);
		final FileInfo item = getItem(position);

		if (isRecycled) {
			holder = (ViewHolder) v.getTag();

			//register the new position
			holder.itemId = itemId;
			holder.position = position;

			//drop the data from the recycled view
			//this way the data from the recycled view do not collide with the logic below
			//but be careful to subsequently set all fields !
			holder.flipPending = false;
			// Detached before the favorite value is restored, so that cannot notify the listener
			// bound to the row's previous item.
			holder.favoriteView.setOnCheckedChangeListener(null);
		} else {//inflate root layout
			v = LayoutInflater.from(context).inflate(R.layout.brw_default_item, container, false);

			//Hold references for later use
			TextView nameText = (TextView) v.findViewById(R.id.name);
			TextView sizeText = (TextView) v.findViewById(R.id.size);
			TextView lastModifiedDateText = (TextView) v.findViewById(R.id.last_modified_date);
			FlipLayout flipLayout = (FlipLayout) v.findViewById(R.id.flip_layout);
			ImageView frontImage = (ImageView) flipLayout.findViewById(R.id.front_view);
			CheckableImageView favoriteLayout = (CheckableImageView) v.findViewById(R.id.favorite);
			FrameLayout busy = (FrameLayout) v.findViewById(R.id.fl_busy_progress);

			//~~~~~~~~~~~~~~~~~~~~~~~~~~~~
			//Listen for flip-animation progress	 
			((CheckableRelativeLayout) v).setOnAttachStateChangeListener(this.animationListener);
			flipLayout.setOnFlipListener(this.animationListener);
			//~~~~~~~~~~~~~~~~~~~~~~~~~~~~

			holder = new ViewHolder(position, itemId, false);
			holder.nameView = nameText;
			holder.sizeView = sizeText;
			holder.dateView = lastModifiedDateText;
			holder.flipLayout = flipLayout;
			holder.frontView = frontImage;
			holder.favoriteView = favoriteLayout;
			holder.busyView = busy;
			v.setTag(holder);
		}

		((CheckableRelativeLayout) v).setChecked(isChecked);

		//favorite
		if (showFavorites && !item.isBusy()) {
			holder.favoriteView.setVisibility(View.VISIBLE);

			//set old value
			holder.favoriteView.setChecked(item.isFavorite());
			final CheckableImageView favorite = holder.favoriteView;
			holder.favoriteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					favorite.toggle();
				}
			});

			// Attached only after setChecked(), so restoring the stored value is not reported as a
			// change.
			holder.favoriteView.setOnCheckedChangeListener(new CheckableImageView.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CheckableImageView v, boolean isChecked) {
					Logz.logDebug(logTag, "onCheckedChanged(), is: " + isChecked);
					// Only a real change is passed on; toggling back to the stored value does not
					// notify.
					if (item.isFavorite() != isChecked) {
						item.setFavorite(isChecked);
						favoriteListener.onFavoriteChanged(item, isChecked);
					}
				}
			});
		} else {//hide 
			holder.favoriteView.setVisibility(View.GONE);
		}

		long modifiedDate = item.getLastModifiedDate();
		long size = item.getSize();

		holder.nameView.setText(item.getDisplayName());
		holder.dateView.setText(GenericUtils.formatDateTime(context, modifiedDate));
		holder.sizeView.setText(GenericUtils.formatFileSize(context, size));
		holder.sizeView.setVisibility(item.isFolder() ? View.GONE : View.VISIBLE);

		// Busy rows hide the icon and the favorite, so neither can be clicked while the item is
		// busy.
		if (item.isBusy()) { // Busy state
			// Let's hide icon and clickable stuff
			holder.flipLayout.setVisibility(View.INVISIBLE);
			holder.busyView.setVisibility(View.VISIBLE);
			holder.nameView.setAlpha(0.5f);
			holder.dateView.setAlpha(0.5f);
			holder.sizeView.setAlpha(0.5f);

		} else { // Show icon and clickable body
			// Show icon
			holder.flipLayout.setVisibility(View.VISIBLE);
			holder.busyView.setVisibility(View.INVISIBLE);
			holder.nameView.setAlpha(1f);
			holder.dateView.setAlpha(1f);
			holder.sizeView.setAlpha(1f);
			holder.frontView.setBackgroundResource(item.getIconResId());

			// The front icon shows only for unselected items; a selected row shows the checkmark
			// side.
			holder.flipLayout.showView(!isChecked);

			holder.flipLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onIconClicked(v);
				}
			});

		}

		return v;
	}

	/** @return True, if any file is selected */
	public boolean hasSelection() {
		for (int i = 0; i < selectedStates.size(); i++) {
			boolean isSelected = selectedStates.valueAt(i);
			if (isSelected) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasStableIds() {
		//items in the adapter keep their id unless a filter is applied
		boolean stable = !hasItems();
		return stable;
	}

	/** Detach the adapter from an old listview before setting a new listview */
	void detachListView() {
		listView = null;
	}

	/**
	 * Deselect all elements
	 */
	public void deselectAll() {
		filterController.reset();
		ArrayList<Integer> selected = getSelectedPositions();
		// Positions are collected first; each one is selected, so toggling deselects it and flips
		// its visible row.
		for (int pos : selected) {
			toggleSelection(pos);
		}
	}

	/**
	 * Toggles the checked state of the row at the position, if it is visible,
	 * and flips its icon
	 * 
	 * @param position
	 */
	private void refreshItemChecked(int position) {
		// Rows off screen need no update: getView() reads their state from selectedStates when
		// they are shown.
		if (listView == null) {
			return;
		}
		//if position is inside of the visible part of the dataset, then check its state too
		int firstVisiblePos = listView.getFirstVisiblePosition();
		// For example, position 12 with first visible position 10 is child 2, provided there are
		// at least 3 children.
		int delta = position - firstVisiblePos;
		if (delta >= 0 && delta <= listView.getChildCount() - 1) {
			CheckableRelativeLayout checkable = (CheckableRelativeLayout) listView.getChildAt(delta);
			// This flips the row's current state instead of reading selectedStates, so it must run
			// exactly once per state change or the row and the state drift apart.
			checkable.setChecked(!checkable.isChecked());
			ViewHolder holder = (ViewHolder) checkable.getTag();
			holder.flipLayout.flip();
		}
	}

	/**
	 * @param items
	 * @return The positions of the parameter files in the current state of this
	 *         adapter. Files not in this instance are ignored. The positions
	 *         may be affected by filtering
	 */
	public List<Integer> getPositionsOf(List<FileInfo> items) {
		List<Integer> positions = new ArrayList<Integer>();
		ArrayList<FileInfo> filteredItems = filterController.getFilteredItems();
		for (FileInfo item : items) {
			// indexOf() compares with equals(); the positions are those in the filtered list.
			Integer pos = filteredItems.indexOf(item);
			if (pos != -1) {
				positions.add(pos);
			}
		}
		return positions;
	}

	@Override
	public FileInfo getItem(int position) {
		FileInfo item = (FileInfo) filterController.getItem(position);
		return item;
	}

	/**
	 * Marks the given positions as selected
	 * 
	 * @param positions
	 */
	private void selectPositions(List<Integer> positions) {
		for (Integer pos : positions) {
			selectedStates.put(pos, true);
		}
	}

	/** @return The position of the parameter item (in the current state) */
	public int positionOf(FileInfo item) {
		int index = filterController.indexOf(item);
		return index;
	}

	/**
	 * @return True, if the item at the position is selected
	 */
	public boolean isSelected(int position) {
		filterController.reset();
		return selectedStates.get(position);
	}

	/**
	 * @param v
	 *            a View that is retrieved by {@link BaseAdapter#getView(int, View, ViewGroup)}
	 * @return True, if the view has a pending flip-animation. False otherwise
	 */
	public boolean isFlipPending(View v) {
		// Only row views from getView() carry a ViewHolder tag; anything else throws instead of
		// returning false.
		if (!(v instanceof CheckableRelativeLayout)) {
			throw new IllegalArgumentException("v must be a View returned by getView()");
		}
		ViewHolder holder = (ViewHolder) v.getTag();
		if (holder == null) {
			throw new IllegalArgumentException("v must be a View returned by getView(). Do not remove its tag");
		}
		boolean pending = holder.flipPending;
		return pending;
	}

	public MultiSelectAdapter(Context context, List<FileInfo> model, boolean showFavorites,
			OnIconClickListener iconClickL, OnFavoriteCheckedChangeListener favoriteListener, OnFilterIsChangedListener filterListener) {
		this(context, model, showFavorites);
		setIconClickListener(iconClickL);
		setFavoriteListener(favoriteListener);
		this.filterListener = filterListener;
	}

	/**
	 * Toggles the selection state of the item and updates its visible row
	 * 
	 * @param position
	 * @return The state of the item after the operation. True - selected, false -
	 *         deselected
	 */
	public boolean toggleSelection(int position) {
		filterController.reset();
		// Valid positions are 0 to getCount() - 1; on an empty list every position throws.
		if (position < 0 || position > getCount() - 1) {
			throw new IllegalArgumentException("id must be a valid position in the dataset");
		}

		boolean newValue = !isSelected(position);
		// The state is stored before the row is refreshed.
		selectedStates.put(position, newValue);
		refreshItemChecked(position);
		return newValue;
	}

	/** Register listener for icon clicking */
	public void setIconClickListener(OnIconClickListener l) {
		this.iconClickListener = l;
	}

	/**
	 * Sets the checked state of the visible rows to match the given positions
	 */
	private void refreshVisibleChecked(List<Integer> positions) {
		if (listView == null) {
			return;
		}
		int firstVisiblePos = listView.getFirstVisiblePosition();
		int childCount = listView.getChildCount();
		// Checks the rows of the given positions and unchecks every other visible row.
		for (int i = 0; i < childCount; i++) {
			int itemPos = firstVisiblePos + i;
			((CheckableRelativeLayout) listView.getChildAt(i)).setChecked(positions.contains(itemPos));
		}
	}

	/**
	 * Set a new selected positions to this adapter, replacing the previous
	 * selection. The visible rows are updated immediately
	 * 
	 * @param positions
	 *            A non-null list
	 */
	public void setSelectedPositions(List<Integer> positions) {
		filterController.reset();

		if (positions == null) {
			throw new IllegalArgumentException("ids must be non-null");
		}

		// Clearing first replaces the old selection; duplicate positions simply put true again.
		clearChecked();
		selectPositions(positions);
		refreshVisibleChecked(positions);
	}

	/** Register listener for favorite clicking */
	public void setFavoriteListener(OnFavoriteCheckedChangeListener listener) {
		favoriteListener = listener;
	}

	/** Attaches the list view that shows this adapter */
	void setListView(MultiSelectListView listView) {
		this.listView = listView;
	}

	public interface OnFilterIsChangedListener {

		/** Notify that a new filter is active now */
		void onFilterChanged(String filter);
	}

	public interface OnIconClickListener {
		/** Called when a row icon is clicked */
		public void onIconClick(View iconView, ViewGroup row, int position, int id);
	}

	public interface OnFavoriteCheckedChangeListener {
		/**
		 * Called when a favorite icon gets checked. Called though the interface
		 * {@link CheckableImageView.OnCheckedChangeListener}
		 */
		public void onFavoriteChanged(FileInfo item, boolean isChecked);
	}

	/** A set of object containing view GUI element important for this adapter */
	private static class ViewHolder {
		int position;
		int itemId;
		TextView nameView;
		TextView sizeView;
		TextView dateView;
		FlipLayout flipLayout;
		ImageView frontView;
		CheckableImageView favoriteView;
		FrameLayout busyView;
		/**
		 * Tracks whether flip-animation is pending or not, based on animation
		 * callbacks
		 */
		boolean flipPending = false;

		ViewHolder(int position, int itemId, boolean flipPending) {
			this.position = position;
			this.itemId = itemId;
			this.flipPending = flipPending;
		}
	}

	/**
	 * Tracks the flip-animation state of the rows
	 */
	class AnimationListener implements CheckableRelativeLayout.OnAttachStateChangeListener, FlipLayout.OnFlipListener {
		@Override
		public void onViewAttachedToWindow(View v) {

		}

		@Override
		public void onViewDetachedFromWindow(View v) {
			//from the perspective of the adapter, this view no longer exists: we want to reset its flip state
			resetFlip(v);
		}

		@Override
		public void onFlipCompleted(View layout, View visible, View notVisible) {
			//we want to clean the flipPending for the view
			resetFlip((View) layout.getParent());
		}

		@Override
		public void onFlipStarted(View layout, View visible, View notVisible) {
			//flip animation is about to be executed. 
			markFlipping((View) layout.getParent());

		}

		@Override
		public void onFlipCancelled(View layout, View visible, View notVisible) {
			//we want to clean the flipPending for the view
			resetFlip((View) layout.getParent());
		}

		private void markFlipping(final View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			holder.flipPending = true;
		}

		private void resetFlip(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			holder.flipPending = false;

			// Shows the front icon only when unselected, so a row whose animation ended or was
			// cancelled matches its selection.
			boolean selected = selectedStates.get(holder.itemId);
			holder.flipLayout.showView(!selected);
		}

	}

	@Override
	public void filter(String filter) {
		// Selection is keyed by position and getView() looks it up by filtered position, so
		// filtering with a selection would mark other files; an empty filter is still accepted.
		if (hasSelection() && !TextUtils.isEmpty(filter)) {
			//prevent filtering a list that has selected items
			return;
		}

		filterController.setFilter(filter);
		notifyDataSetChanged();//this will recreate the dataset
		if (filterListener != null) {
			filterListener.onFilterChanged(filter);
		}
	}

	/**
	 * Clear filter!
	 */
	@Override
	public void refresh() {
		filterController.clearFilter();
		notifyDataSetChanged();
	}

	/** Sorts the files, clearing any selection first, then re-creates the content view */
	public void sort(int sortedBy, int sortOrder) {
		// Sorting reorders files, which would move position-keyed selection onto other files, so
		// it is cleared first. The context must be a BrowsingActivity when anything is selected.
		if (hasSelection()) {
			deselectAll();
			((BrowsingActivity) this.context).finishActionMode();

		}

		filterController.reset();
		SortManager.sort(files, sortedBy, sortOrder);
		notifyDataSetChanged();
	}

	private void onIconClicked(View v) {

		if (iconClickListener != null) {
			CheckableRelativeLayout parent = (CheckableRelativeLayout) v.getParent();
			ViewHolder holder = (ViewHolder) parent.getTag();
			// The icon's parent is the row view; its holder gives the position and the id, which
			// are equal.
			iconClickListener.onIconClick(v, parent, holder.position, holder.itemId);

		}

	}
}

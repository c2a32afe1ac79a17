/*
 * Builds the drawer menu from the brw_drawer layout, keeps at most one of its checkable items
 * checked, and reports the chosen item to a registered Callback as a TopLevel value. User clicks
 * and programmatic navigateTo calls both go through onItemClicked, which updates the check state,
 * then dispatchSelection, which maps the view ID to a TopLevel. setupItems rebuilds the checkables
 * list from the container's children and uses RightsHelper to show or hide items; it runs when the
 * view is created and again on refresh. The checked index is saved in the instance state and
 * restored once the activity is created.
 */
package com.vellevio.workplace.core.browsing.navigation;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import androidx.fragment.app.Fragment;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.utils.RightsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation component.
 * If you change menu item you need also to change {@link Navigation.TopLevel} and {@link Navigation.Callback#onTopLevelSelected(Navigation.TopLevel)}.
 * Check it once again on navigateTo() and findViewFor() methods of this class.  
 * 
 * 
 */
public class NavigationFragment extends Fragment implements Navigation, UpdateNavigation {

	// MEMBERS

	private static final int NO_POSITION = -1;

	private static final String LOG_TAG = GenericUtils.getPackageDescription(NavigationFragment.class);
	public static final String TAG = GenericUtils.getClassSimpleName(NavigationFragment.class);
	
	/**
	 * Bundle keys are prefixed with LOG_TAG so they do not clash with other entries in the same
	 * saved state.
	 */
	private static final String CHECKED_POS_KEY = LOG_TAG + ".checkedPos";
	private static final String REMOTE_COLLAPSED_KEY = LOG_TAG + ".remoteCollapsed";
	
	private Callback callback;

	/** The number of the menu item that is currently checked/selected */
	private int checkedPos = NO_POSITION;
	
	/** Saves all the menu items potentially checkable/selectable */
	private final List<Checkable> checkables = new ArrayList<Checkable>();
	
	private RightsHelper rightsHelper;

	// METHODS

	/**
	 * The remote tree's top-level view is the remote_main_item.
	 * This method returns the view having the remote_main_item ID (if there is one),
	 * or the view having the remote ID.
	 */
	private View findRemoteView() {
		// Requires the fragment's view to exist, so this only works after onCreateView; a layout
		// with a remote_main_item takes precedence over the plain remote item.
		View view = getView();
		View remoteMainItem = view.findViewById(R.id.remote_main_item);
		return remoteMainItem == null ? view.findViewById(R.id.remote) : remoteMainItem;
	}

	/**
	 * Receives clicks from menu items. 
	 */
	private void onItemClicked(View v) {
		// Non-checkable views are never added to checkables, so they could not be tracked or
		// dispatched anyway.
		if (!(v instanceof Checkable)) return;
		
		// indexOf returns -1 for a view that is not in the list, which equals NO_POSITION, so
		// views outside the current checkables are dropped here.
		int pos = checkables.indexOf(v);
		if (pos == NO_POSITION) return;
		
		// The new item is checked before the old one is unchecked; when the same item is clicked
		// again (checkedPos == pos) it stays checked and the selection is still dispatched.
		// Example: with checkables [favorites, remote, local] and favorites checked, clicking
		// local gives pos 2, unchecks index 0 and stores 2.
		checkables.get(pos).setChecked(true);
		
		if (checkedPos != NO_POSITION && checkedPos != pos) {
			checkables.get(checkedPos).setChecked(false);
		}
		
		checkedPos = pos;
		dispatchSelection(v.getId());
	}

	/**
	 * This method dispatches the selection to the callback.
	 */
	private void dispatchSelection(int id) {
		// Without a callback the check state still changes, and only the notification is skipped.
		if (callback == null) return;
		
		if (id == R.id.favorites) {
			callback.onTopLevelSelected(TopLevel.FAVORITES);
		} else if (id == R.id.remote || id == R.id.remote_main_item) {
			callback.onTopLevelSelected(TopLevel.REMOTE);
		} else if (id == R.id.local) {
			callback.onTopLevelSelected(TopLevel.LOCAL);
		} else if (id == R.id.secure) {
			callback.onTopLevelSelected(TopLevel.SECURE);
		} else if (id == R.id.settings) {
			callback.onTopLevelSelected(TopLevel.SETTINGS);
		} else if (id == R.id.shared_projects) {
			callback.onTopLevelSelected(TopLevel.SHARED_PROJECTS);
		}
	}
	
	private void restoreCheckedState(Bundle savedInstanceState) {
		// The index points into checkables as built by setupItems, so it is valid only if the
		// layout yields the same checkable children in the same order as when it was saved.
		checkedPos = savedInstanceState.getInt(CHECKED_POS_KEY, NO_POSITION);
		
		if (checkedPos != NO_POSITION) {
			checkables.get(checkedPos).setChecked(true);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			restoreCheckedState(savedInstanceState);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper is created before onCreateView runs, so setupItems can apply rights on the
		// first build.
		rightsHelper = new RightsHelper(CCSAccountManager.getInstance().getCcsAccount(getContext()));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(CHECKED_POS_KEY, checkedPos);
	}

	@Override
	public void refresh() {
		// The account is read again so rights changes are picked up; visibility is reapplied only
		// when the view already exists, and otherwise the next onCreateView does it.
		rightsHelper = new RightsHelper(CCSAccountManager.getInstance().getCcsAccount(getContext()));
		if(null != getView()) {
			ViewGroup navigation_container = (ViewGroup) getView().findViewById(R.id.navigation_container);
			setupItems(navigation_container);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View menu = inflater.inflate(R.layout.brw_drawer, container, false);
		ViewGroup navigation_container = (ViewGroup) menu.findViewById(R.id.navigation_container);

		// Enables change animations so sibling items move smoothly when setupItems shows or hides
		// items with VISIBLE and GONE.
		LayoutTransition lt = new LayoutTransition();
		lt.enableTransitionType(LayoutTransition.CHANGING);
		lt.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
		lt.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		navigation_container.setLayoutTransition(lt);

		setupItems(navigation_container);
		
		return menu;
	}

	/**
	 * Returns the view associated with the given top-level.
	 */
	private View findViewFor(TopLevel topLevel) {
		View view = getView();
		View result = null;
		switch (topLevel) {
		case FAVORITES:
			result = view.findViewById(R.id.favorites);
			break;
		case REMOTE:
			result = findRemoteView();
			break;
		case LOCAL:
			result = view.findViewById(R.id.local);
			break;
		case SETTINGS:
			result = view.findViewById(R.id.settings);
			break;
		case SECURE:
			result = view.findViewById(R.id.secure);
			break;
		case SHARED_PROJECTS:
			result = view.findViewById(R.id.shared_projects);
			break;
		}
		// Fails when the layout lacks the item for this TopLevel, which keeps this switch in step
		// with the layout.
		GenericUtils.checkState(result != null,
				"Check that NavigationFragment be in sync with the navigation items in its layout");
		return result;
	}
	
	// /////////////////////////////////
	// Navigation overrides
	// /////////////////////////////////

	@Override
	public void setCallback(Callback callback) {
		this.callback = callback;
		}

	@Override
	public void navigateTo(TopLevel topLevel) {
		// Reuses the click path, so programmatic navigation both checks the item and notifies the
		// callback.
		onItemClicked(findViewFor(topLevel));
	}

	// /////////////////////////////////////
	// Non-public stuff (layout and helpers)
	// /////////////////////////////////////

	private final View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onItemClicked(v);
		}
	};

	private void setupItems(ViewGroup navigation_container) {
		// The list is cleared first because refresh calls this again on the same container;
		// positions therefore follow the order of the checkable children.
		checkables.clear();
		int childCount = navigation_container.getChildCount();
		for (int i = 0; i < childCount; i += 1) {
			View item = navigation_container.getChildAt(i);
			int id = item.getId();
			// Only children with a positive ID get the click listener and the rights checks, but
			// every Checkable child is still added below, including items hidden with GONE, so
			// hiding an item never shifts the indexes.
			if (id > 0) {
				item.setOnClickListener(itemClickListener);

				if (rightsHelper != null && (id == R.id.remote || id == R.id.favorites)) {
					boolean enabled = rightsHelper.canUseRemoteDirectory();
					if (enabled) {
						item.setVisibility(View.VISIBLE);
					} else {
						item.setVisibility(View.GONE);
					}
				}

				if (rightsHelper != null && id == R.id.shared_projects) {
					boolean enabled = rightsHelper.canUseOps();
					if (enabled) {
						item.setVisibility(View.VISIBLE);
					} else {
						item.setVisibility(View.GONE);
					}
				}
			}

			if (item instanceof Checkable) {
				checkables.add((Checkable) item);
			}
		}

		// Reapplies the stored check after the list is rebuilt, for example after refresh.
		if (checkedPos != NO_POSITION) {
			checkables.get(checkedPos).setChecked(true);
		}
	}
}

/*
 * Shows the account's shared projects in a swipe-to-refresh list with a search filter, and sends
 * taps to creating, managing or opening a project. Each onStart builds a request callback and a
 * SharedProjectServiceManager, then asks for the project list, and onStop releases that manager.
 * The callback fills the adapter and reapplies the current query, shows an error toast, or
 * replaces this fragment with the tutorial when the list is empty. The filter query and search
 * focus are kept across recreation and across opening a project, then restored in
 * onPrepareOptionsMenu. The fragment receives project-deletion events from the EventBus and, while
 * resumed, drawer and navigation events from the host BrowsingActivity.
 */
package com.vellevio.workplace.core.sharedprojects;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.ListProjectResponse;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingActivity;
import com.vellevio.workplace.core.browsing.filtering.SearchFilterHelper;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.errorhandling.ExceptionManager;
import com.vellevio.workplace.core.errorhandling.FeedbackToast;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.AddProjectListViewHolder;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.ItemProjectListViewHolder;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.ProjectListRecyclerViewAdapter;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.ViewHolderOnClickListener;
import com.vellevio.workplace.core.sharedprojects.events.SharedProjectDeletedEvent;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectService;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectServiceManager;
import com.vellevio.workplace.core.utils.GraphicsUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SharedProjectsFragment extends Fragment
		implements DrawerLayout.DrawerListener, BrowsingActivity.NavigationEventListener
{
	public interface OnFragmentInteractionListener
	{
		void onFragmentInteraction();
	}

	private static final String TAG = "SharedProjectsFragment";

	/**
	 * Request code handed to SharedProjectServiceManager together with the callback in onStart.
	 */
	private static final int projectRequestCode = 12107;

	private OnFragmentInteractionListener interactionListener;
	private SharedProjectService.SharedProjectRequestCallback requestCallback;
	private SharedProjectServiceManager serviceManager;
	/**
	 * Owns the search menu item and filters projectAdapter; it exists from construction, so
	 * onSaveInstanceState can read its query even before the menu is built.
	 */
	private SearchFilterHelper filterHelper = new SearchFilterHelper();
	public static final String FILTER_QUERY_KEY = "SharedProjectsFragment_SAVE_INSTANCE_FOR_FILTER_QUERY";
	public static final String SEARCH_VIEW_HAS_FOCUS_KEY = "SharedProjectsFragment_SAVE_INSTANCE_FOR_SEARCH_VIEW_HAS_FOCUS";

	private SwipeRefreshLayout refreshLayout;
	/**
	 * Mirrors the spinner state so that setRefreshing only touches the layout when the state
	 * really changes.
	 */
	private boolean refreshing = false;
	/**
	 * Set when a project row is tapped and reset in onActivityCreated; while it is true,
	 * collapsing the search keeps savedFilterQuery and onPrepareOptionsMenu does not restore it
	 * yet.
	 */
	private boolean itemClicked = false;

	private ProjectListRecyclerViewAdapter projectAdapter;
	private RecyclerView projectRecyclerView;

	/**
	 * The list from the last successful load, null before the first one; findProjectByGuid
	 * searches it when a row is tapped.
	 */
	private List<Project> projects;
	/**
	 * Query to put back into the search view on the next onPrepareOptionsMenu; it is cleared once
	 * applied, or when the search collapses without a row tap.
	 */
	private String savedFilterQuery;
	private boolean savedSearchHasFocus;

	public static SharedProjectsFragment newInstance()
	{
		return new SharedProjectsFragment();
	}

	/**
	 * Making this fragment the target sends the dialog's result to onActivityResult, which reloads
	 * the list on RESULT_OK.
	 */
	private void showNewProjectDialog()
	{
		NewSharedProjectDialogFragment dialog = NewSharedProjectDialogFragment.newInstance();
		dialog.setTargetFragment(SharedProjectsFragment.this, NewSharedProjectDialogFragment.REQUEST_CODE);
		dialog.show(getFragmentManager(), NewSharedProjectDialogFragment.TAG);
	}

	/**
	 * Fades the tutorial into R.id.container in place of this fragment; called when a load returns
	 * zero projects.
	 */
	private void showTutorialFragment()
	{
		SharedProjectsTutorialFragment fragment = SharedProjectsTutorialFragment.newInstance();
		FragmentTransaction transaction = getActivity().getSupportFragmentManager()
			.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.replace(R.id.container, fragment);
		transaction.commit();
	}

	/**
	 * Only a BrowsingActivity host gets its title set; the subtitle is cleared so that text from
	 * an earlier screen does not remain.
	 */
	private void updateToolbarTitle()
	{
		FragmentActivity activity = getActivity();
		if (!(activity instanceof BrowsingActivity))
		{
			return;
		}

		BrowsingActivity browsingActivity = (BrowsingActivity) activity;
		browsingActivity.setActionBarTitleRes(R.string.abt_shared_projects);
		browsingActivity.setActionBarSubtitle(null);
	}

	@Override
	public void onTopLevelNavigation()
	{
		filterHelper.collapse();
	}

	/**
	 * Does nothing when the state is unchanged; for example, a second loadProjects(true) while the
	 * first is pending leaves the spinner as it is.
	 */
	private void setRefreshing(boolean refreshing)
	{
		if (this.refreshing == refreshing)
		{
			return;
		}

		GraphicsUtils.setRefreshingSafely(refreshLayout, refreshing);
		this.refreshing = refreshing;
	}

	/**
	 * The result arrives later through requestCallback, which also stops the spinner.
	 */
	private void loadProjects(boolean showRefreshAnimation)
	{
		if (showRefreshAnimation)
		{
			setRefreshing(true);
		}

		serviceManager.getProjectList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		// The guard prevents a second registration, which EventBus rejects with an exception.
		if(!EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().register(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy()
	{
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Runs on the main thread because it changes the adapter; removing the sticky event afterwards
	 * stops it being delivered again to later subscribers.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSharedProjectDeletedEvent(SharedProjectDeletedEvent message)
	{
		//Remove deleted Project from the list
		projectAdapter.removeProject(message.getProjectId());
		EventBus.getDefault().removeStickyEvent(message);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The saved query and focus are only stored here; onPrepareOptionsMenu applies them once
		// the search item exists.
		if (savedInstanceState != null)
		{
			savedFilterQuery = savedInstanceState.getString(FILTER_QUERY_KEY, "");
			savedSearchHasFocus = savedInstanceState.getBoolean(SEARCH_VIEW_HAS_FOCUS_KEY, false);
		}
		// Reset whenever the view is created again, for example on returning from a project opened
		// through showPath, so that onPrepareOptionsMenu restores the query saved at the tap.
		itemClicked = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString(FILTER_QUERY_KEY, filterHelper.getQuery());
		outState.putBoolean(SEARCH_VIEW_HAS_FOCUS_KEY, filterHelper.isSearchFocused());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		interactionListener = null;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		((BrowsingActivity) getActivity()).clearDrawerListener();
		((BrowsingActivity) getActivity()).clearNavigationEventListener();
	}

	/**
	 * Attaches this fragment as the drawer and navigation listener for as long as it is resumed;
	 * onPause detaches both, and both casts assume a BrowsingActivity host.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		updateToolbarTitle();
		((BrowsingActivity) getActivity()).setDrawerListener(this);
		((BrowsingActivity) getActivity()).setNavigationEventListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful result from the new-project dialog triggers a reload with the spinner.
		if(requestCode == NewSharedProjectDialogFragment.REQUEST_CODE && resultCode == 	FragmentActivity.RESULT_OK)
		{
			loadProjects(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_shared_projects, container, false);

		refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.srl_shared_projects);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				loadProjects(true);
			}
		});

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		// Click events are told apart by their type: the add row opens the new-project dialog, the
		// manage button starts ManageSharedProjectActivity, and a row tap opens the project's root
		// path.
		projectAdapter =
			new ProjectListRecyclerViewAdapter(getActivity().getApplicationContext(), new ViewHolderOnClickListener()
			{
				@Override
				public void onClick(Object clickEvent)
				{
					if(clickEvent instanceof AddProjectListViewHolder.AddProjectListViewHolderClickEvent)
					{
						showNewProjectDialog();
					}

					if ((clickEvent instanceof ItemProjectListViewHolder.ItemProjectListViewHolderManageClickEvent))
					{
						String projectId =
								((ItemProjectListViewHolder.ItemProjectListViewHolderManageClickEvent) clickEvent)
										.getProjectId();
						Bundle data = new Bundle();
						data.putString("bundle_data_string_guid", projectId);
						// The project is passed both as its GUID and as a parcelable taken from
						// the current list; the parcelable is null when the GUID is not in
						// projects.
						data.putParcelable("bundle_data_parcelable_project", findProjectByGuid(projectId));
						Intent intent = new Intent(getActivity(), ManageSharedProjectActivity.class);
						intent.putExtra("bundle_data", data);
						startActivity(intent);
					}

					if ((clickEvent instanceof ItemProjectListViewHolder.ItemProjectListViewHolderItemClickEvent))
					{
						// Set before collapse() runs, so the collapse listener keeps
						// savedFilterQuery for restoring when the user comes back.
						itemClicked = true;
						String projectId =
								((ItemProjectListViewHolder.ItemProjectListViewHolderItemClickEvent) clickEvent).getProjectId();
						savedFilterQuery = filterHelper.getQuery();
						savedSearchHasFocus = filterHelper.isSearchFocused();
						filterHelper.collapse();
						BrowsingActivity.showPath(getFragmentManager(), Path.sharedProjectRoot(findProjectByGuid(projectId)));
					}
				}

				@Override
				public void onLongClick(Object clickEvent)
				{
					//not needed at this time
				}
			});

		projectRecyclerView = (RecyclerView) v.findViewById(R.id.rv_project_list);
		// Pull-to-refresh is enabled only while item 0 is fully visible, so a downward swipe in
		// the middle of the list scrolls it instead of refreshing; with item 3 at the top, refresh
		// is disabled.
		projectRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);

				int firstCompletelyVisibleItem = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
				if (firstCompletelyVisibleItem == 0)
				{
					refreshLayout.setEnabled(true);
				}
				else
				{
					refreshLayout.setEnabled(false);
				}
			}
		});

		projectRecyclerView.setLayoutManager(linearLayoutManager);
		projectRecyclerView.setAdapter(projectAdapter);
		// The search helper filters the same adapter that the list displays.
		filterHelper.setAdapter(projectAdapter);

		filterHelper.setExpandListener(new MenuItem.OnActionExpandListener()
		{
			@Override
			public boolean onMenuItemActionExpand(MenuItem item)
			{
				return false;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item)
			{
				/* Don't clear text when app resumes after viewing shared project */
				if(!itemClicked)
				{
					// A collapse that did not come from a row tap drops the saved query, so it is
					// not brought back later.
					savedFilterQuery = null;
				}

				return false;
			}
		});
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId == R.id.action_new)
		{
			showNewProjectDialog();
		}

		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.sp_shared_projects_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		// The search item must reach the helper before onPrepareOptionsMenu tries to expand it.
		filterHelper.attach(getActivity(), searchItem);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Restores a saved query once: it expands the search, applies the text, then clears
		// savedFilterQuery so later menu preparations skip this step; the second argument to
		// applyQuery is the inverse of the saved focus flag.
		if (!TextUtils.isEmpty(savedFilterQuery) && (!itemClicked))
		{
			filterHelper.expand();
			boolean needInitialQueryFocus = (!savedSearchHasFocus);
			filterHelper.applyQuery(savedFilterQuery, needInitialQueryFocus, false);
			savedFilterQuery = null;
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		Logz.logDebug(TAG, "SharedProjectsFragment onStart");
		// A new callback and service manager are built on every start because onStop releases the
		// previous manager.
		requestCallback = new SharedProjectService.SharedProjectRequestCallback() {

			@Override
			public void onRequestFailed(Exception error)
			{
				// Every failure stops the spinner first, then picks a toast by exception type, and
				// at the end hands the error to ExceptionManager.
				setRefreshing(false);
				if (error instanceof XCBStatusException)
				{
					XCBStatusException xcbStatusException = (XCBStatusException) error;
					// A status code of 5 gets its own message; any other XCB code goes into the
					// load-failed text, for example "(XCB state 3)".
					if (xcbStatusException.getStatusCode() == 5)
					{
						FeedbackToast.show(getActivity(), false,
							getString(R.string.sp_error_projects_access_denied));
					}
					else
					{
						FeedbackToast.show(getActivity(), false,
							String.format(getString(R.string.sp_error_load_project_list_failed),
								"(XCB state " + xcbStatusException.getStatusCode() + ")"));
					}
				}
				else if (error instanceof ConnectFailedException)
				{
					// A connection failure fills the placeholder of the load-failed text with an
					// empty string.
					FeedbackToast.show(getActivity(), false,
						String.format(getString(R.string.sp_error_load_project_list_failed), ""));
				}
				else if (error instanceof HttpResponseException)
				{
					// The HTTP status is added to the message; a 404 gives the load-failed text
					// with "(HTTP 404)".
					FeedbackToast.show(getActivity(), false,
						String.format(getString(R.string.sp_error_load_project_list_failed),
							"(HTTP " + ((HttpResponseException) error).getStatusCode() + ")"));
				}
				else if(error instanceof ServerLicenseException)
				{
					FeedbackToast.show(getActivity(), false, getString(R.string.error_no_license_found));
				}
				else
				{
					FeedbackToast.show(getActivity(),
							false,
							getString(R.string.sp_error_unknown_error));
				}

				ExceptionManager.getInstance().handleException(getActivity(), error);
			}

			@Override
			public void onRequestSuccess(Object result)
			{
				// Results of any other type are ignored.
				if (result instanceof ListProjectResponse)
				{
					projects = ((ListProjectResponse) result).getProjects();
					projectAdapter.setProjects(projects);
					// The current query is applied again so that a refresh keeps the list
					// filtered.
					projectAdapter.filter(filterHelper.getQuery());

					// An empty list replaces this fragment with the tutorial.
					if(projects.size() == 0)
					{
						showTutorialFragment();
					}

					setRefreshing(false);
				}
			}

			@Override
			public void onRequestUpdate(Object response)
			{
			}
		};

		serviceManager = new SharedProjectServiceManager(getActivity(), CCSAccountManager.getInstance(), projectRequestCode, requestCallback);
		loadProjects(true);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Pairs with the manager created in onStart.
		serviceManager.release();
	}

	/**
	 * Linear scan of the last loaded list that skips null entries; returns the first project whose
	 * GUID matches, or null.
	 */
	private Project findProjectByGuid(String guid)
	{
		for(int i = 0; i < projects.size(); i++)
		{
			if(projects.get(i) != null && projects.get(i).getGuid().equals(guid))
			{
				return projects.get(i);
			}
		}
		return null;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
	}

	@Override
	public void onDrawerStateChanged(int newState)
	{
		// Starting to drag the drawer collapses the search view.
		if(newState == DrawerLayout.STATE_DRAGGING)
		{
			filterHelper.collapse();
		}
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset)
	{
		//not needed at the time
	}

	@Override
	public void onDrawerOpened(View drawerView)
	{
		//not needed at the time
	}

	@Override
	public void onDrawerClosed(View drawerView)
	{
		//not needed at the time
	}
}

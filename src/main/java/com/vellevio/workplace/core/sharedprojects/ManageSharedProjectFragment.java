/*
 * Shows one shared project's members and lets the current user act on it: an owner can rename it,
 * remove members, add members, close it or resend invitations, and any other user can leave it.
 * loadProject asks serviceManager for a fresh copy; onRequestSuccess stores it and refreshViews
 * pushes it into the adapter and rebuilds the options menu, while onRequestFailed turns each error
 * type into a toast. Each confirmation goes through a dialog fragment that targets this fragment,
 * and its answer comes back through onActivityResult keyed by request code. The flags editMode,
 * loadPending and changesSaved coordinate reloads, menu clicks and the end of the action mode. A
 * project must be supplied through newInstance or the saved state before the view and the menu are
 * built.
 */
package com.vellevio.workplace.core.sharedprojects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.GetSingleProjectResponse;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.ProjectUser;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.RemoveMyselfResponse;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.RemoveUserResponse;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.ResendInviteResponse;
import com.vellevio.android.sharedprojects.SharedProjectArchiveBlockingDialogFragment;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.errorhandling.FeedbackToast;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.ActionModeManager;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.AddMemberListViewHolder;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.ItemMemberListViewHolder;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.MemberListRecyclerViewAdapter;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.ViewHolderOnClickListener;
import com.vellevio.workplace.core.sharedprojects.events.SharedProjectDeletedEvent;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectService;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectServiceManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * {@link Fragment} subclass for Managing a Shared Project.
 * <p>
 * Activities containing this fragment must implement the
 * {@link ManageSharedProjectFragment.OnFragmentInteractionListener} interface.
 */
public class ManageSharedProjectFragment extends Fragment implements
		SharedProjectService.SharedProjectRequestCallback {

	public static final String TAG = "ManageSharedProjectFragment";

	public static final String LOG_TAG = GenericUtils.getClassSimpleName(ManageSharedProjectFragment.class);

	/**
	 * Passed to the SharedProjectServiceManager built in onCreate together with this fragment as
	 * the callback.
	 */
	public static final int REQUEST_CODE_SERVICE = 0xECE9;

	/**
	 * Bundle keys for onSaveInstanceState and restoreState, each prefixed with the class's simple
	 * name.
	 */
	private static final String EXTRA_EDIT_MODE_ENABLED = LOG_TAG
			+ ".editModeEnabled";

	private static final String EXTRA_PROJECT_NAME = LOG_TAG
			+ ".projectName";

	/**
	 * Despite the key's name, the values stored under it are whatever the adapter's getRemovedIds
	 * returns, and they are replayed through removeUser when edit mode is restored.
	 */
	private static final String EXTRA_LIST_REMOVED_EMAILS = LOG_TAG
			+ ".listRemovedEmails";

	private static final String EXTRA_SHARED_PROJECT = LOG_TAG
			+ ".sharedProject";

	private SharedProjectServiceManager serviceManager;

	private Project project;

	private RecyclerView memberListView;
	private MemberListRecyclerViewAdapter memberListAdapter;

	private OnFragmentInteractionListener listener;

	private ActionMode.Callback actionModeCallback;
	private ActionModeManager actionModeManager;
	/**
	 * While true, onResume skips the reload, so server data does not overwrite edits in progress.
	 */
	private boolean editMode;
	private String projectName;
	private ArrayList<String> removedEmails = new ArrayList<>();

	/**
	 * Set by saveChanges so that onDestroyActionMode skips its refreshViews, then reset there to
	 * false.
	 */
	private boolean changesSaved = false;
	/**
	 * True from loadProject until a GetSingleProjectResponse arrives or any request fails; while
	 * it is true, onOptionsItemSelected ignores every item.
	 */
	private boolean loadPending = false;

	private Bundle savedState;

	private View progressIndicator;

	public ManageSharedProjectFragment() {
		// Required empty public constructor
	}

	private void exitEditMode() {
		editMode = false;
		actionModeManager.dismiss();
	}

	/**
	 * The action mode is started before the adapter switches, and the save button that leads to
	 * saveChanges lives in that action mode.
	 */
	private void enterEditMode() {
		editMode = true;
		actionModeManager.toggle();
		memberListAdapter.enterEditMode();
	}

	/**
	 * Returns on the first user whose flags equal exactly 2; an empty user list gives false. It is
	 * used only to hide the resend item.
	 */
	private boolean hasAdminUser() {
		for (ProjectUser projectUser : project.getProjectUserList()) {
			if (projectUser.getFlags() == 2) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Reads the version as a decimal, so "9.1" gives 9.1 and passes while "8.5" fails;
	 * Double.parseDouble throws NumberFormatException for text that is not a single decimal
	 * number.
	 */
	private boolean isServerVersionSupported() {
		double serverVersion = Double.parseDouble(CCSAccountManager.getInstance()
				.getCcsAccount(getActivity())
				.getConfiguration()
				.getServerInformation()
				.getVersion());

		return serverVersion >= 9.0;
	}

	private void leaveProject() {
		// The spinner is hidden again only by onRequestFailed, since a RemoveMyselfResponse hands
		// control to the listener instead.
		setProgressVisible(true);

		serviceManager.removeMyself(project.getGuid());
	}

	private void resendInvitation() {
		// Hidden again on a ResendInviteResponse or on any failure.
		setProgressVisible(true);

		serviceManager.resendInvite(project.getGuid());
	}

	/**
	 * Sends a rename only when the name differs and a remove only when at least one member was
	 * removed, then updates the local project right away without waiting for either response.
	 */
	private void saveChanges() {
		String projectName = project.getDisplayName();
		String projectNameFromListAdapter = memberListAdapter.getProjectName();

		// update the action bar title
		getActivity()
				.getActionBar()
				.setTitle(projectNameFromListAdapter);

		// rename the project on the server if the name has changed
		if (!projectName.equals(projectNameFromListAdapter)) {
			// The name is trimmed before it is sent to the server.
			serviceManager.renameProject(project.getGuid(),
					projectNameFromListAdapter.trim());
		}

		List<String> removedMembers = memberListAdapter.getRemovedIds();

		if (removedMembers.size() > 0) {
			serviceManager.removeUser(project.getGuid(), removedMembers);
		}

		// Storing the edits locally means a later refreshViews shows the saved state even before a
		// reload.
		project.setDisplayName(projectNameFromListAdapter);
		project.setProjectUserList(memberListAdapter.getRemainingUsers());
		changesSaved = true;
		// Ends the action mode; its onDestroyActionMode then sees changesSaved and does not reset
		// the adapter.
		actionModeManager.toggle();
		memberListAdapter.exitEditMode(true);
	}

	/**
	 * Each of these dialog helpers registers this fragment as the target, so the user's choice
	 * returns through onActivityResult under that dialog's REQUEST_CODE.
	 */
	private void showCloseProjectDialog() {
		CloseSharedProjectDialogFragment dialog = CloseSharedProjectDialogFragment
				.newInstance(project);

		dialog.setTargetFragment(this, CloseSharedProjectDialogFragment.REQUEST_CODE);

		dialog.show(getFragmentManager(), CloseSharedProjectDialogFragment.TAG);
	}

	private void showSaveChangesDialog() {
		SaveSharedProjectChangesDialogFragment dialog = SaveSharedProjectChangesDialogFragment.newInstance();

		dialog.setTargetFragment(this, SaveSharedProjectChangesDialogFragment.REQUEST_CODE);

		dialog.show(getFragmentManager(),
				SaveSharedProjectChangesDialogFragment.TAG);
	}

	private void showLeaveProjectDialog() {
		LeaveSharedProjectDialogFragment dialog = LeaveSharedProjectDialogFragment.newInstance(project);

		dialog.setTargetFragment(this, LeaveSharedProjectDialogFragment.REQUEST_CODE);

		dialog.show(getFragmentManager(), LeaveSharedProjectDialogFragment.TAG);
	}

	private void showResendInvitationDialog() {
		ResendInvitationDialogFragment dialog = ResendInvitationDialogFragment
				.newInstance(project);

		dialog.setTargetFragment(this, ResendInvitationDialogFragment.REQUEST_CODE);

		dialog.show(getFragmentManager(), ResendInvitationDialogFragment.TAG);
	}

	/**
	 * The project is read back from the Bundle here, replacing the one given to newInstance. This
	 * runs in both onCreate and onActivityCreated.
	 */
	private void restoreState(Bundle savedInstanceState) {
		this.savedState = savedInstanceState;

		// With no bundle, the project passed to newInstance is kept and edit mode starts off.
		if (savedInstanceState != null) {
			editMode = savedInstanceState
					.getBoolean(EXTRA_EDIT_MODE_ENABLED, false);

			projectName = savedInstanceState
					.getString(EXTRA_PROJECT_NAME);

			// onSaveInstanceState always writes this key, so a restored list is not null.
			removedEmails = savedInstanceState
					.getStringArrayList(EXTRA_LIST_REMOVED_EMAILS);

			project = savedInstanceState
					.getParcelable(EXTRA_SHARED_PROJECT);

		} else {
			editMode = false;
		}
	}

	private void setProgressVisible(boolean isVisible) {
		if (isVisible) {
			progressIndicator.setVisibility(View.VISIBLE);

		} else {
			progressIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * The dialog cannot be cancelled, and its result returns under request code 61580, which
	 * onActivityResult checks for.
	 */
	private void showArchiveBlockingDialog(boolean deleteProject) {
		SharedProjectArchiveBlockingDialogFragment dialog = SharedProjectArchiveBlockingDialogFragment.Companion
				.newInstance(
						project.getGuid(), deleteProject);

		dialog.setTargetFragment(this, 61580);

		dialog.setCancelable(false);

		dialog.show(getFragmentManager(), SharedProjectArchiveBlockingDialogFragment.Companion.getTAG());
	}

	/**
	 * The answer arrives in onRequestSuccess or onRequestFailed, and either one clears
	 * loadPending.
	 */
	private void loadProject(boolean showProgress) {
		loadPending = true;

		if (showProgress) {
			setProgressVisible(true);
		}

		serviceManager.getSingleProject(project.getGuid());
	}

	/**
	 * Does nothing while project is null; the menu is invalidated so onCreateOptionsMenu runs
	 * again with the new owner, user and version data.
	 */
	public void refreshViews() {
		if (project != null) {
			memberListAdapter.setProject(project);
			memberListAdapter.setUsers(project.getProjectUserList());
			getActivity()
					.invalidateOptionsMenu();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the service manager created in onCreate.
		serviceManager.release();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Reloads on every resume unless edit mode is on, which also covers returning from the
	 * add-member screen.
	 */
	@Override
	public void onResume() {
		if (!editMode) {
			loadProject(true);
		}
		super.onResume();
	}



	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Built here, before restoreState, and released in onDestroy; it needs the host activity.
		serviceManager = new SharedProjectServiceManager(
				getActivity(),
				CCSAccountManager.getInstance(), REQUEST_CODE_SERVICE, this);
		restoreState(savedInstanceState);
	}

	/**
	 * The project is always saved; name and removed ids come from the adapter when the view
	 * exists, otherwise an empty name and an empty list are written so restore always finds the
	 * keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(EXTRA_SHARED_PROJECT, project);
		outState.putBoolean(EXTRA_EDIT_MODE_ENABLED, editMode);

		if (memberListAdapter != null) {
			outState.putString(EXTRA_PROJECT_NAME,
					memberListAdapter
					.getProjectName());

			// The cast requires getRemovedIds to return an ArrayList.
			ArrayList<String> removedIds = (ArrayList<String>) memberListAdapter
					.getRemovedIds();

			outState.putStringArrayList(EXTRA_LIST_REMOVED_EMAILS, removedIds);

		} else {
			outState.putString(EXTRA_PROJECT_NAME, "");


			outState.putStringArrayList(EXTRA_LIST_REMOVED_EMAILS,
					new ArrayList<String>());
		}

	}

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 *
	 * @return A new instance of fragment ManageSharedProjectFragment.
	 */
	public static ManageSharedProjectFragment newInstance(Project project) {
		ManageSharedProjectFragment fragment = new ManageSharedProjectFragment();
		fragment.project = project;

		return fragment;
	}

	/**
	 * On recreation, if edit mode was saved and no action mode is active yet, edit mode is
	 * re-entered, then the saved name and each removed id are applied to the adapter in that
	 * order.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		restoreState(savedInstanceState);

		if (savedInstanceState != null) {
			refreshViews();

			if (editMode && !actionModeManager.isActive()) {
				enterEditMode();
				memberListAdapter.setProjectName(projectName);

				for (String removedEmail : removedEmails) {
					memberListAdapter.removeUser(removedEmail);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_manage_shared_project,
				container,
				false);

		progressIndicator = view.findViewById(R.id.rl_fragment_manage_shared_project_progress_indicator);

		// Handles the edit action mode: save opens the confirmation only when
		// SharedProjectNameValidator accepts the typed name, and ending the mode hides the
		// keyboard and leaves edit mode.
		actionModeCallback = new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.sp_member_context_menu, menu);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem
					item) {
				if (item.getItemId() == R.id.action_sp_manage_save) {

					if (SharedProjectNameValidator.isValid(
							memberListAdapter
									.getProjectName())) {

						showSaveChangesDialog();
					}
				}


				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(memberListView.getWindowToken(), 0);

				// Unless changes were just saved, the adapter is reset from the stored project,
				// dropping unsaved edits.
				if (!changesSaved) {
					refreshViews();
				}

				changesSaved = false;
				editMode = false;
				memberListAdapter.exitEditMode(false);
			}
		};

		actionModeManager = new ActionModeManager(actionModeCallback,
				getActivity());

		LinearLayoutManager layoutManager = new LinearLayoutManager(
				getActivity());
		layoutManager.setOrientation(RecyclerView.VERTICAL);

		// Add-member clicks open AddMemberToProjectFragment on the back stack; remove clicks only
		// drop the row from the adapter, and the server is told only when the changes are saved.
		memberListAdapter = new MemberListRecyclerViewAdapter(getActivity()
				.getApplicationContext(),
				new ViewHolderOnClickListener() {
					@Override
					public void onClick(Object eventObject) {
						if (eventObject instanceof AddMemberListViewHolder.AddMemberListViewHolderClickEvent) {
							FragmentTransaction transaction =
									getActivity().getSupportFragmentManager()
											.beginTransaction();

							transaction.addToBackStack((String) null);
							transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							transaction.replace(R.id.activity_manage_shared_project_container,
									AddMemberToProjectFragment.newInstance(project));

							transaction.commit();
						}

						if (eventObject
								instanceof ItemMemberListViewHolder.ItemMemberListViewHolderMemberRemoveClickEvent) {
							int position = ((ItemMemberListViewHolder.ItemMemberListViewHolderMemberRemoveClickEvent)
									eventObject)
									.getPosition();

							memberListAdapter.removeItem(position);

						}
					}

					@Override
					public void onLongClick(Object eventObject) {

					}
				});

		memberListView = (RecyclerView) view.findViewById(R.id.rv_project_member_list);
		memberListView.setLayoutManager(layoutManager);
		memberListView.setAdapter(memberListAdapter);

		refreshViews();

		return view;
	}


	@Override
	public void onRequestSuccess(Object o) {
		// Handles each response type independently; a RemoveUserResponse needs no action here.
		if (o instanceof GetSingleProjectResponse) {
			project = ((GetSingleProjectResponse) o).getProject();
			loadPending = false;
			refreshViews();

			setProgressVisible(false);
		}

		if (o instanceof RemoveUserResponse) {

		}

		// Leaving succeeded, so the host is told the project is no longer available.
		if (o instanceof RemoveMyselfResponse) {
			listener.onProjectUnavailable();
		}

		if (o instanceof ResendInviteResponse) {
			setProgressVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returning false here means no dialog or edit mode can start while the project is being
		// reloaded.
		if (loadPending) {
			return false;
		}

		if (item.getItemId() == R.id.action_sp_manage_start_edit_mode) {
			enterEditMode();
		}

		if (item.getItemId() == R.id.action_sp_manage_close_project) {
			showCloseProjectDialog();
		}

		if (item.getItemId() == R.id.action_sp_manage_resend_invitation) {
			showResendInvitationDialog();
		}

		if (item.getItemId() == R.id.action_sp_manage_leave_project) {
			showLeaveProjectDialog();
		}

		// Reports true once no load is pending, whichever item was chosen.
		return true;
	}

	/**
	 * Requires a non-null project. Owners get the manage menu, whose resend item stays only when
	 * the server version is at least 9.0 and some user has flags 2; other users get the info menu,
	 * whose leave item needs only the version check.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (project.currentUserIsOwner()) {
			inflater.inflate(R.menu.sp_manage_member_main_menu, menu);

			MenuItem resendItem = menu.findItem(R.id.action_sp_manage_resend_invitation);

			if (!isServerVersionSupported() || !hasAdminUser()) {
				resendItem.setVisible(false);
			}

		} else {
			inflater.inflate(R.menu.sp_project_info_main_menu,
					menu);

			MenuItem leaveItem = menu.findItem(R.id.action_sp_manage_leave_project);

			if (!isServerVersionSupported()) {
				leaveItem.setVisible(false);
			}
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Both attach overloads require the host to implement OnFragmentInteractionListener and throw
	 * otherwise.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnFragmentInteractionListener) {
			listener = (OnFragmentInteractionListener) activity;
		} else {
			throw new RuntimeException(
					activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnFragmentInteractionListener) {
			listener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(
					context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	/**
	 * Routes each dialog's answer by request code: close, save, the archive blocking step, leave
	 * and resend.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == CloseSharedProjectDialogFragment.REQUEST_CODE) {
			// The close dialog's delete flag defaults to true when the extra is missing; the
			// activity check avoids showing a dialog while detached.
			if (resultCode == Activity.RESULT_OK && null != getActivity()) {
				boolean delete = data.getBooleanExtra(CloseSharedProjectDialogFragment.EXTRA_DELETE_BACKUP,
						true);

				showArchiveBlockingDialog(delete);
			}
		}

		if (requestCode == SaveSharedProjectChangesDialogFragment.REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				saveChanges();
			}

			// Cancelling the save toggles the action mode and resets the adapter to the stored
			// project.
			if (resultCode == Activity.RESULT_CANCELED) {
				actionModeManager.toggle();
				refreshViews();
			}
		}

		if (requestCode == 61580) {
			if (resultCode == Activity.RESULT_OK) {
				// The sticky event carries the project's guid, then the host is told the project
				// is gone.
				EventBus.getDefault().postSticky(new SharedProjectDeletedEvent(project.getGuid()));
				listener.onProjectUnavailable();
			}

			if (resultCode == Activity.RESULT_CANCELED) {
				FeedbackToast.show(getActivity(),
						false,
						getActivity()
								.getString(R.string
								.sp_error_delete_project));
			}
		}

		if (requestCode == LeaveSharedProjectDialogFragment.REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				leaveProject();
			}
		}

		if (requestCode == ResendInvitationDialogFragment.REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				resendInvitation();
			}
		}
	}

	/**
	 * Every failure clears loadPending and the spinner first. A status of 4312 shows the closed
	 * message and notifies the host; other status codes fill the message suffix, for example "(XCB
	 * state 17)" or "(HTTP 404)", and a connection failure leaves it empty.
	 */
	@Override
	public void onRequestFailed(Exception e) {
		loadPending = false;
		setProgressVisible(false);

		if (e instanceof XCBStatusException) {
			XCBStatusException exception = (XCBStatusException) e;

			if (exception.getStatusCode() == 4312L) {
				FeedbackToast.show(getActivity(),
						false,
						getString(R.string.sp_error_project_was_closed));
				listener.onProjectUnavailable();

			} else {
				FeedbackToast.show(getActivity(),
						false,
						String.format(getString(R.string
										.sp_error_load_project_single_failed),
								"(XCB state " + exception.getStatusCode() + ")"));
			}

		} else if (e instanceof ConnectFailedException) {
			FeedbackToast.show(getActivity(),
					false,
					String.format(getString(R.string.sp_error_load_project_single_failed),
							""));

		} else if (e instanceof HttpResponseException) {
			FeedbackToast.show(getActivity(),
					false,
					String.format(getString(R.string
							.sp_error_load_project_single_failed),
							"(HTTP " + ((HttpResponseException) e)
									.getStatusCode() + ")"));

		} else if (e instanceof ServerLicenseException) {
			FeedbackToast.show(getActivity(),
					false,
					getString(R.string.error_no_license_found));

		} else {
			FeedbackToast.show(getActivity(),
					false,
					getString(R.string.sp_error_unknown_error));
		}

	}

	@Override
	public void onRequestUpdate(Object response) {
	}

	/**
	 * This interface must be implemented by activities that contain this fragment to allow an
	 * interaction in this fragment to be communicated to the activity and potentially other
	 * fragments contained in that activity.
	 */
	public interface OnFragmentInteractionListener {

		/**
		 * Called after leaving, after the close flow succeeds, or when a request fails with status
		 * 4312.
		 */
		void onProjectUnavailable();
	}


}

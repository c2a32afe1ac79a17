/*
 * Lets the user enter recipient chips and asks the shared-project service to add those email
 * addresses to the project passed in the arguments. The invite menu item parses the chips, drops
 * addresses that are already members, shows the progress overlay and calls serviceManager.addUser.
 * Results come back through the SharedProjectRequestCallback methods. A partial failure arrives as
 * a MultiSelectException: each user's result goes either into failedUsers, which is later grouped
 * into toasts, or into pendingMoveEmails, which starts a two-dialog move flow that ends in
 * onActivityResult retrying those addresses. The service manager is created in onStart and
 * released in onStop.
 */
package com.vellevio.workplace.core.sharedprojects;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.InvalidEmailException;
import com.vellevio.android.httplibrary.exception.MultiSelectException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.AddUserResponse;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.ProjectUser;
import com.vellevio.android.sharedprojects.SharedProjectMoveBlockingDialogFragment;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.commons.utils.RuntimePermission.CheckRuntimePermission;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.errorhandling.FeedbackToast;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectService;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectServiceManager;
import com.vellevio.workplace.core.utils.RightsHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddMemberToProjectFragment extends Fragment implements SharedProjectService.SharedProjectRequestCallback
{
	public static final String TAG = GenericUtils.getClassSimpleName(AddMemberToProjectFragment.class);
	public static final String PACKAGE_NAME = GenericUtils.getPackageDescription(AddMemberToProjectFragment.class);

	/**
	 * Argument key written by newInstance and read in onCreate.
	 */
	public static final String BUNDLE_SHARED_PROJECT = PACKAGE_NAME + ".bundleSharedProject";

	/**
	 * Saved-state keys. FILTERED_EMAIL_LIST holds pendingMoveEmails, and GUI_DISABLED holds the
	 * progress flag.
	 */
	public static final String SHARED_PROJECT = PACKAGE_NAME + ".sharedProject";
	public static final String EMAIL_LIST = PACKAGE_NAME + ".emailList";
	public static final String FILTERED_EMAIL_LIST = PACKAGE_NAME + ".filteredEmailList";
	public static final String GUI_DISABLED = PACKAGE_NAME + ".guiDisabled";

	/**
	 * Request code handed to every SharedProjectServiceManager this fragment builds.
	 */
	public static final int SHARED_PROJECT_REQUEST_CODE = 63724;

	/**
	 * Requested in onCreateView. Contact suggestions are attached to the chips field only when it
	 * is granted.
	 */
	public final static String[] CONTACTS_PERMISSIONS = {Manifest.permission.READ_CONTACTS};
	private SharedProjectServiceManager serviceManager;

	private RecipientEditTextView etEmail;		//TextView where the email addresses are added to invite users
	private RelativeLayout rlProgressIndicator;	//Progress indicator

	private ArrayList<String> emailList = new ArrayList<>();		// Emails that have to be added to the project
	private ArrayList<ProjectUser> failedUsers = new ArrayList<>();	// Users that could not be added to the project
	private ArrayList<String> pendingMoveEmails = new ArrayList<>();	// Emails that have to be added after successful move of private data

	/**
	 * True while an add request is in flight. It is saved and restored so that onResume can show
	 * the overlay again and onCreateOptionsMenu can disable the invite item.
	 */
	private boolean guiDisabled = false;

	private Project project;

	/**
	 * Null until onCreateOptionsMenu runs, which is why showProgress and hideProgress check it
	 * before touching the invite item.
	 */
	private Menu menu;

	/**
	 * Set in onAttach only when the host implements the interface, and cleared in onDetach.
	 */
	private OnFragmentInteractionListener mListener;

	public AddMemberToProjectFragment() {}

	/* Go back to project management */
	private void dismissSelf()
	{
		getFragmentManager().popBackStack();
	}

	private void showProgress()
	{
		// The flag is set before the views change, so a state save taken during a request records
		// it.
		guiDisabled = true;
		if (menu != null)
			menu.findItem(R.id.action_sp_add_member_to_project_invite).setEnabled(false);
		// Needs onCreateView to have run first. onResume, the only lifecycle caller, comes after
		// it.
		rlProgressIndicator.setVisibility(View.VISIBLE);
	}

	private void hideProgress()
	{
		guiDisabled = false;
		if (menu != null)
			menu.findItem(R.id.action_sp_add_member_to_project_invite).setEnabled(true);
		rlProgressIndicator.setVisibility(View.GONE);
	}

	private void hideKeyboard()
	{
		// Uses the chips field's window token, so it only works while that view exists. onStop and
		// both dialog launchers call it.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
	}

	private void showMoveBlockingDialog()
	{
		hideKeyboard();
		SharedProjectMoveBlockingDialogFragment newFragment = SharedProjectMoveBlockingDialogFragment
				.Companion.newInstance(project.getGuid());
		// 8833 must match the request code checked in onActivityResult, where an OK result
		// retries pendingMoveEmails.
		newFragment.setTargetFragment(this, 8833);
		// Back press and outside touches cannot dismiss it, so the flow finishes only when the
		// dialog itself reports to this fragment.
		newFragment.setCancelable(false);
		newFragment.show(getFragmentManager(), SharedProjectMoveBlockingDialogFragment.Companion.getTAG());
	}

	private void showMoveProjectDialog()
	{
		hideKeyboard();
		MoveProjectDialogFragment newFragment = MoveProjectDialogFragment.newInstance();
		// The request code must match the one checked in onActivityResult, where OK opens the
		// blocking dialog and cancel closes this screen.
		newFragment.setTargetFragment(this, MoveProjectDialogFragment.REQUEST_CODE);
		newFragment.setCancelable(false);
		newFragment.show(getFragmentManager(), MoveProjectDialogFragment.TAG);
	}

	private void reportFailedUsers()
	{
		// Nothing is shown when no user failed. Each of the four groups below produces at most one
		// toast, because showFailureMessage skips empty lists.
		if (failedUsers.size() > 0)
		{
			List<String> externalUserEmails = new LinkedList<>();
			List<String> externalUserProjectEmails = new LinkedList<>();
			List<String> unknownCcsUserEmails = new LinkedList<>();
			List<String> genericErrorEmails = new LinkedList<>();

			for (ProjectUser user : failedUsers)
			{
				// Example: with failures for two external users and one user with result 1317, two
				// toasts appear, one listing both external addresses and one listing the third.
				switch (user.getResult())
				{
					case 1317:
					case 1373:
						unknownCcsUserEmails.add(user.getEmail());
						break;
					case ProjectUser.RESULT_EXTERNAL_USER:
						externalUserEmails.add(user.getEmail());
						break;
					case ProjectUser.RESULT_EXTERNAL_PROJECT_USER:
						externalUserProjectEmails.add(user.getEmail());
						break;
					default:
						genericErrorEmails.add(user.getEmail());
						break;
				}
			}

			showFailureMessage(externalUserEmails, getString(R.string.sp_error_add_member_failed_external_user_not_allowed));
			showFailureMessage(externalUserProjectEmails, getString(R.string.sp_error_add_member_failed_external_projects_not_allowed));
			showFailureMessage(unknownCcsUserEmails, getString(R.string.sp_error_add_member_failed_internal_non_ccs_user));
			showFailureMessage(genericErrorEmails, getString(R.string.sp_error_add_member_failed));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true for every item, so no selection passes on to other handlers.
		if (item.getItemId() == R.id.action_sp_add_member_to_project_invite)
		{
			try
			{
				// Yields a ';'-joined list such as "a;b", or null for an empty field. Null is
				// treated like an invalid address, so an empty field shows the invalid-email
				// toast.
				String CSV_email = parseRecipients(etEmail.getText());
				if (CSV_email != null)
				{
					emailList = new ArrayList<>(Arrays.asList(CSV_email.split(";")));
				}
				else
				{
					throw new InvalidEmailException();
				}

				boolean dismissSelf = false;
				// Drops addresses that are already members. Because remove(indexOf) removes only
				// the first match, an address typed twice and already a member still leaves one
				// copy in the request.
				for (ProjectUser user : project.getProjectUserList())
				{
					if (emailList.contains(user.getEmail()))
					{
						Log.d(TAG, "email already added to project");
						emailList.remove(emailList.indexOf(user.getEmail()));
						dismissSelf = true;
					}
				}

				// Clears the results of any earlier attempt before the new request, so that old
				// pending or failed users don't mix into this round.
				if (emailList.size() > 0)
				{
					showProgress();
					pendingMoveEmails.clear();
					failedUsers.clear();
					serviceManager.addUser(project.getGuid(), emailList);
				}
				else
				{
					// Reached only when every entered address was already a member, so the screen
					// closes without sending a request.
					if (dismissSelf)
					{
						dismissSelf();
					}
				}
			}
			catch (InvalidEmailException ex)
			{
				FeedbackToast.show(getActivity(), false,
						getActivity().getString(R.string.shr_invalid_email_address));
			}
		}
		return true;
	}


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment AddMemberToProjectFragment.
     */
    public static AddMemberToProjectFragment newInstance(Project project)
    {
        AddMemberToProjectFragment fragment = new AddMemberToProjectFragment();
        Bundle args = new Bundle();
        // Read back under the same key in onCreate.
        args.putParcelable(BUNDLE_SHARED_PROJECT, project);
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called and the invite item appears.
		setHasOptionsMenu(true);

		if (getArguments() != null)
		{
			project = getArguments().getParcelable(BUNDLE_SHARED_PROJECT);
		}

		// Saved state, when present, replaces the argument project and restores the lists and
		// progress flag written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			project = savedInstanceState.getParcelable(SHARED_PROJECT);
			emailList = savedInstanceState.getStringArrayList(EMAIL_LIST);
			pendingMoveEmails = savedInstanceState.getStringArrayList(FILTERED_EMAIL_LIST);
			guiDisabled = savedInstanceState.getBoolean(GUI_DISABLED);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// failedUsers is not saved, so failures collected before recreation are not reported
		// afterwards.
		outState.putParcelable(SHARED_PROJECT, project);
		outState.putStringArrayList(EMAIL_LIST, emailList);
		outState.putStringArrayList(FILTERED_EMAIL_LIST, pendingMoveEmails);
		outState.putBoolean(GUI_DISABLED, guiDisabled);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_add_member_to_project, container, false);
		rlProgressIndicator = (RelativeLayout)view.findViewById(R.id.rl_fragment_add_member_to_project_progress_indicator);
		etEmail = (RecipientEditTextView)view.findViewById(R.id.et_fragment_add_member_to_project_email);

		// Separates chips with ", ", which matches parseRecipients splitting the text on commas.
		etEmail.setTokenizer(new Rfc822Tokenizer());
		CheckRuntimePermission.getInstance().checkPermissions(getActivity(), CONTACTS_PERMISSIONS, 1, new CheckRuntimePermission.CheckRuntimePermissionCallback()
		{
			@Override
			public void onPermissionsResult(String[] permissionsWhichWereGranted, int[] permissionsResults, int requestCode)
			{
				// Only one permission is requested, so index 0 is its result. Without the grant
				// the field still accepts typed addresses but gives no suggestions.
				if (permissionsResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					etEmail.setAdapter(new BaseRecipientAdapter(getActivity()) {});
				}
			}
		});
		return view;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Restores the overlay after recreation when a request was still in flight.
		if (guiDisabled)
			showProgress();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// A new manager is built each time this runs, and onStop unbinds it, so the two must stay
		// paired.
		serviceManager = new SharedProjectServiceManager(getActivity(), CCSAccountManager.getInstance(), SHARED_PROJECT_REQUEST_CODE, this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		hideKeyboard();
		// Pairs with the manager built in onStart. Each start creates a fresh one.
		serviceManager.release();
	}

	@Override
	public void onRequestSuccess(Object response)
	{
		// A full success also reports failedUsers. After a move retry these are the failures kept
		// from the first round, because the retry does not clear the list.
		if (response instanceof AddUserResponse)
		{
			reportFailedUsers();
			dismissSelf();
		}
	}

	@Override
	public void onRequestFailed(Exception e)
	{
		if (e instanceof MultiSelectException)
		{
			try
			{
				//Determine if user is moving OR if the owner has an invalid licence
				AddUserResponse response = AddUserResponse.fromJson(((MultiSelectException) e).getSelectedItems());
				boolean moveRequired = false;
				// Decides whether move-required users wait for a move (pendingMoveEmails) or count
				// as failed.
				boolean canUseOps = new RightsHelper(CCSAccountManager.getInstance().getCcsAccount(getActivity())).canUseOps();
				// Failures from earlier rounds are subtracted below so that the "all failed" test
				// counts only this response. Example: 1 earlier failure plus 2 failing users out
				// of 2 gives 3 - 1 == 2, so the screen stays open.
				int previousFailures = failedUsers.size();

				for (ProjectUser user : response.getUsers())
				{
					if (user.getResult() == 0)
					{
						// No problem
						continue;
					}
					else if (user.getResult() == ProjectUser.RESULT_MOVE_REQUIRED && canUseOps)
					{
						pendingMoveEmails.add(user.getEmail());
						moveRequired = true;
					}
					else if (user.getResult() == ProjectUser.RESULT_MOVE_REQUIRED && !canUseOps)
					{
						failedUsers.add(user);
					}
					else if ((user.getResult() == 1373 || user.getResult() == 1317))
					{
						// \todo: handle somehow
						failedUsers.add(user);
					}
					else
					{
						// \todo: what other error could happen?
						failedUsers.add(user);
					}
				}

				// Any move-required user starts the move dialog. This round's other failures are
				// reported only when a later result calls reportFailedUsers.
				if (moveRequired)
				{
					showMoveProjectDialog();
				}
				else
				{
					// When every user in this response failed, the screen stays open with its
					// input so the user can correct it. Otherwise the failures are reported and
					// the screen closes. Users with result 0 count as successes.
					if (failedUsers.size() - previousFailures == response.getUsers().size())
					{
						hideProgress();
						reportFailedUsers();
					}
					else
					{
						reportFailedUsers();
						dismissSelf();
					}
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				hideProgress();
				FeedbackToast.show(getActivity(), false, getString(R.string.sp_error_unknown_error));
			}
		}
		else
		{
			if (e instanceof com.vellevio.android.httplibrary.exception.XCBStatusException)
			{
				// The empty string fills the message's placeholder, and the XCB status code is
				// appended for diagnosis.
				FeedbackToast.show(getActivity(), false, String.format(getString(R.string.sp_error_add_member_failed), ""
				) + "(XCB state " + ((com.vellevio.android.httplibrary.exception.XCBStatusException) e).getStatusCode() + ")"
				);
			}
			else if (e instanceof ConnectFailedException)
			{
				FeedbackToast.show(getActivity(), false, String.format(getString(R.string.sp_error_add_member_failed), ""
				)
				);
			}
			else if (e instanceof HttpResponseException)
			{
				FeedbackToast.show(getActivity(), false, String.format(getString(R.string.sp_error_add_member_failed), ""
				) + "(HTTP " + ((HttpResponseException) e).getStatusCode() + ")"
				);
			}
			else
			{
				FeedbackToast.show(getActivity(), false, getString(R.string.sp_error_unknown_error)
				);
			}
			// Every failure other than a multi-select failure leaves the screen open for another
			// try.
			hideProgress();
		}
	}

	@Override
	public void onRequestUpdate(Object response)
	{
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.sp_add_member_to_project_menu, menu);
		this.menu = menu;
		// Keeps the invite item disabled when the menu is rebuilt while a request is running.
		menu.findItem(R.id.action_sp_add_member_to_project_invite).setEnabled(!guiDisabled);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof OnFragmentInteractionListener)
		{
			mListener = (OnFragmentInteractionListener) context;
		}
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Move-confirmation result: OK starts the blocking move, and cancel closes this screen
		// without sending pendingMoveEmails.
		if (requestCode == MoveProjectDialogFragment.REQUEST_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				showMoveBlockingDialog();
			}
			if (resultCode == Activity.RESULT_CANCELED)
			{
				dismissSelf();
			}
		}
		// Blocking-move result: on OK, only the move-pending addresses are sent again. The
		// progress overlay from the original invite is still showing.
		if (requestCode == 8833)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				serviceManager.addUser(project.getGuid(), pendingMoveEmails);
			}
			if (resultCode == Activity.RESULT_CANCELED)
			{
				hideProgress();

				if(data != null)
				{
					// The move dialog can return its failure under this extra. License exceptions
					// and the two listed XCB status codes produce the license message, and
					// anything else produces the generic move error.
					Exception e = (Exception)data.getSerializableExtra(SharedProjectMoveBlockingDialogFragment.Companion.getExceptionExtraKey());
					if(e instanceof ServerLicenseException)
					{
						FeedbackToast.show(getActivity(), false, getActivity().getString(R.string.error_no_license_found));
					}
					else if (e instanceof XCBStatusException && (((XCBStatusException) e).getStatusCode() == 1395 || ((XCBStatusException) e).getStatusCode() == 7056))
					{
						FeedbackToast.show(getActivity(), false, getActivity().getString(R.string.error_no_license_found));
					}
					else
					{
						FeedbackToast.show(getActivity(), false, getActivity().getString(R.string.sp_error_move_project));
					}
				}
				else
				{
					FeedbackToast.show(getActivity(), false, getActivity().getString(R.string.sp_error_move_project));
				}
			}
		}
	}

	private void showFailureMessage(List<String> failedUsers, String message)
	{
		// The parameter shadows the field, so this works on whichever group it is given. Example:
		// ["a", "b"] becomes "a, b" and is inserted into the message's format placeholder.
		if (!failedUsers.isEmpty())
		{
			String delimitedEmailList = "";
			for (String email : failedUsers)
			{
				delimitedEmailList +=
						(!TextUtils.isEmpty(delimitedEmailList) ? ", " : "") + email;
			}
			FeedbackToast.show(getActivity(), false, String.format(message, delimitedEmailList));
		}
	}

	public interface OnFragmentInteractionListener
	{
		void onFragmentInteraction(Uri uri);
	}

	//############################### Chips Utils ##############################//

	private String parseRecipients(CharSequence text) throws InvalidEmailException
	{
		// Return value here is a ;-delimited member mail list.

		String recipientText = text.toString().trim();
		// An empty or whitespace-only field gives null, which the caller turns into an
		// invalid-email toast.
		if (TextUtils.isEmpty(recipientText))
		{
			return null;
		}

		StringBuilder builder = new StringBuilder();
		// Items are separated by commas. Blank items, such as those left by a trailing ", ", are
		// skipped.
		String[] recipientList = recipientText.split(",");
		for (String aRecipientList : recipientList)
		{
			String item = aRecipientList.trim();
			if (!TextUtils.isEmpty(item))
			{
				// A plain valid address is used as is. Otherwise the text inside the first angle
				// brackets must be a valid address.
				if (!GenericUtils.isValidEmail(item))
				{
					// Kein reiner Mail-Name: die Adresse in spitzen Klammern suchen, z.B. "Name <adresse>"

					Pattern p = Pattern.compile(".*?<(.*?)>");
					Matcher m = p.matcher(item);
					if (m.find() && GenericUtils.isValidEmail(m.group(1)))
					{
						item = m.group(1);
					}
					else
					{
						item = null;
					}

					if (item == null)
					{
						// A single bad item aborts the whole parse, so no addresses are sent.
						throw new InvalidEmailException("Wrong format in Chips? Was: " + text.toString());
					}
				}
				builder.append(item + ";");
			}
		}
		String email = builder.toString();
		// Happens when every item was blank, for example the text ", ,".
		if (email.isEmpty())
		{
			return null;
		}
		// Removes the trailing ';': items a and b build "a;b;", which becomes "a;b".
		return email.substring(0, email.length() - 1);
	}
}

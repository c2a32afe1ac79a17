/*
 * Hosts ManageSharedProjectFragment for the project passed in the launching intent. On a first
 * creation it adds the fragment under a fixed tag, and after recreation it finds that fragment
 * again by the same tag. The action bar shows the project's display name, with a subtitle chosen
 * by whether the current user owns the project. The activity finishes when the fragment reports
 * the project as unavailable, and the home button either pops a back-stack entry or finishes.
 */
package com.vellevio.workplace.core.sharedprojects;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.configuration.managed.ManagedConfigurationFragmentActivity;

public class ManageSharedProjectActivity extends ManagedConfigurationFragmentActivity implements ManageSharedProjectFragment.OnFragmentInteractionListener
{
    /**
     * The intent must carry a bundle under EXTRA_BUNDLE that holds the guid and the project under
     * the two keys below.
     */
    public static final String EXTRA_BUNDLE = "bundle_data";
    public static final String EXTRA_GUID = "bundle_data_string_guid";
    public static final String EXTRA_PROJECT = "bundle_data_parcelable_project";

    private Fragment fragment;
	private String guid;
	private Project project;

	private void navigateBack()
    {
    	GenericUtils.finishWithResult(this, null);
    }
	
	private void readIntentExtras()
    {
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);

		// Assumes the bundle extra is present. Without it, this line has a null bundle to read
		// from.
		guid = bundle.getString(EXTRA_GUID, null);
		project = bundle.getParcelable(EXTRA_PROJECT);
    }

	@Override
	public void applyManagedConfiguration()
	{
        
	}

	@Override
	public void onProjectUnavailable()
	{
		 navigateBack();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_shared_project);

		readIntentExtras();

		if (savedInstanceState != null)
		{
			// After recreation the framework has already restored the fragment, so it is looked up
			// instead of adding a second copy. The tag must match the one used in the replace
			// below.
			fragment = getSupportFragmentManager().findFragmentByTag("ManageSharedProjectFragment");
		}
		else
		{
			FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();

			fragment = ManageSharedProjectFragment.newInstance(project);
			fragTrans.replace(R.id.activity_manage_shared_project_container, fragment, "ManageSharedProjectFragment");
			fragTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragTrans.commit();
		}
		
		ActionBar actionBar = getActionBar();

		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		// The project from the intent must be non-null here, since both the title and the subtitle
		// read it.
		actionBar.setTitle(project.getDisplayName());
		// Owners get the "manage" subtitle, and other members get the "overview" subtitle.
		if (project.currentUserIsOwner())
		{
			actionBar.setSubtitle(getString(R.string.sp_actionbar_subtitle_manage_project));
		}
		else
		{
			actionBar.setSubtitle(getString(R.string.sp_actionbar_subtitle_overview_project));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
            // Pops one back-stack entry when there is one, and otherwise finishes this activity
            // through navigateBack.
            if (getFragmentManager().getBackStackEntryCount() > 0)
            {
                getFragmentManager().popBackStack();
            }
			else navigateBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

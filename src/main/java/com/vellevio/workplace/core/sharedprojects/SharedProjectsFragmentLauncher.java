/*
 * Picks the fragment for the shared-projects screen; the enabled check returns true, so
 * createFragment always returns the project list.
 */
package com.vellevio.workplace.core.sharedprojects;

import androidx.fragment.app.Fragment;

public class SharedProjectsFragmentLauncher
{
	public static Fragment createFragment()
	{
		return isSharedProjectsEnabled() ? SharedProjectsFragment.newInstance() : SharedProjectsTutorialFragment.newInstance();
	}

	public static boolean isSharedProjectsEnabled()
	{
		return true;
	}
}

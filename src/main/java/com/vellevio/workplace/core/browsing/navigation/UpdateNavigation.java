package com.vellevio.workplace.core.browsing.navigation;

/**
 * Navigation component that shows or hides navigation choices depending on rights
 * 
 *
 */
public interface UpdateNavigation {

	/**
	 *  Refresh the navigation. For example show/hide some navigation items due to rights changes  
	 * 
	 */
	void refresh();
}

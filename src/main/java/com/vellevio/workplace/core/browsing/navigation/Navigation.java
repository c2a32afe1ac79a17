package com.vellevio.workplace.core.browsing.navigation;

/**
 * Navigation component.
 * 
 */
public interface Navigation {

	/**
	 * Each constant must match a menu item in NavigationFragment, with a case in both
	 * dispatchSelection and findViewFor.
	 */
	enum TopLevel {
		FAVORITES,
		REMOTE,
		LOCAL,
		SETTINGS,
		SECURE,
		SHARED_PROJECTS
	};

	/**
	 * Callback interface.
	 * 
	 */
	interface Callback {
		/**
		 * A navigation item (top level) has been selected.
		 */
		void onTopLevelSelected(TopLevel topLevel);
	};

	/**
	 * Register a callback instance.
	 * 
	 * @param callback
	 *            a callback instance
	 */
	void setCallback(Callback callback);

	/**
	 * Select the given navigation item.
	 * 
	 * @param topLevel
	 *            the navigation item being selected
	 * 
	 */
	void navigateTo(TopLevel topLevel);
}

/*
 * Runs the main browsing screen: it shows one content fragment at a time in the container, keeps a
 * navigation drawer in step with the action bar, and turns file job events into toast messages. At
 * startup it opens either a path passed in the intent or a root folder, then wires the navigation
 * fragment so that top-level choices replace the content. While the drawer is open, the action bar
 * title and subtitle are parked in fields and put back when it closes. File job events arrive over
 * EventBus between onStart and onStop, and each finished job state is shown at most once, tracked
 * by keys that survive activity recreation.
 */
package com.vellevio.workplace.core.browsing;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.request.configuration.ConfigurationUpdateEvent;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.commons.application.App;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.database.FileJobInfo;
import com.vellevio.workplace.core.browsing.database.FileJobInfo.PathStateInfo;
import com.vellevio.workplace.core.browsing.dialog.DialogCloseEvent;
import com.vellevio.workplace.core.browsing.navigation.Navigation;
import com.vellevio.workplace.core.browsing.navigation.NavigationFragment;
import com.vellevio.workplace.core.browsing.navigation.UpdateNavigation;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathOperation;
import com.vellevio.workplace.core.browsing.ui.ActionModeCallbackWrapper;
import com.vellevio.workplace.core.browsing.ui.BrowsingFragment;
import com.vellevio.workplace.core.browsing.ui.FavoritesFragment;
import com.vellevio.workplace.core.browsing.ui.NotificationHelper;
import com.vellevio.workplace.core.configuration.managed.ManagedConfigurationFragmentActivity;
import com.vellevio.workplace.core.errorhandling.FeedbackToast;
import com.vellevio.workplace.core.settings.SettingsFragment;
import com.vellevio.workplace.core.sharedprojects.SharedProjectsFragment;
import com.vellevio.workplace.core.utils.RightsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BrowsingActivity extends ManagedConfigurationFragmentActivity implements DrawerLayout.DrawerListener, Navigation.Callback
{

    private static final String BROWSING_FRAGMENT_TAG = "BrowsingFragment";

    /**
     * Every saved-state and intent key below starts with this class-derived prefix, which keeps
     * them apart from other extras in the same bundle.
     */
    private static final String KEY_PREFIX = GenericUtils.getPackageDescription(BrowsingActivity.class);
    private static final String CLASS_TAG = GenericUtils.getClassSimpleName(BrowsingActivity.class);

    public static final String KEY_BROWSE_FROM_PATH = KEY_PREFIX + ".browseFromPath";
    public static final String KEY_PREVIEW_FILE = KEY_PREFIX + ".previewFile";
    private static final String KEY_IS_DRAWER_ACTIVE = KEY_PREFIX + ".isDrawerActive";
    private static final String KEY_SAVED_AB_TITLE = KEY_PREFIX + ".savedAbTitle";
    private static final String KEY_SAVED_AB_SUBTITLE = KEY_PREFIX + ".savedAbSubtitle";
    private static final String KEY_SHOWN_MESSAGES = KEY_PREFIX + ".shownMessages";

    /**
     * Static, so toasts outlive a single activity instance until onDestroy clears the map;
     * getToast fills it keyed by type and state.
     */
    private static final Map<String, FeedbackToast> toasts = new HashMap<>();

    private DrawerLayout.DrawerListener drawerListener;
    private NavigationEventListener navigationEventListener;
    private ActionBarDrawerToggle drawerToggle;
    private boolean hasDrawer; // false when the layout has no drawer
    private boolean drawerOpen = false;
    /**
     * Set by startActionMode and reset to null by the wrapper when the mode is destroyed, so
     * finishActionMode only acts on a live mode.
     */
    private ActionMode actionMode;
    /**
     * While the drawer is open these hold the real title and subtitle that the blanked action bar
     * is not showing; outside that time they are normally null.
     */
    private String savedActionBarTitle;
    private String savedActionBarSubtitle;
    private RightsHelper rightsHelper;
    private UpdateNavigation updateNavigation;
    /**
     * Keys built by messageKey for job states already shown as toasts; saved in
     * onSaveInstanceState so a recreated activity does not show them again.
     */
    private final ArrayList<String> shownMessages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brw_activity);
        // rightsHelper is built before initState, because openInitialPage uses it to pick the
        // remote or local root.
        rightsHelper = new RightsHelper(CCSAccountManager.getInstance().getCcsAccount(this));
        // setupDrawer must run before setupActionBar, which reads hasDrawer to decide whether the
        // home button toggles the drawer.
        setupDrawer();
        setupActionBar();
        initState(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels every notification posted through NotificationHelper and drops the cached
        // toasts, which were created with this activity as context.
        NotificationHelper.getInstance().cancelAll(this);
        toasts.clear();
    }

    private void setupDrawer()
    {
        // Some layouts have no drawer, so every later drawer call checks hasDrawer or drawerToggle
        // being non-null first.
        hasDrawer = findViewById(R.id.drawer_layout) != null;
        if(!hasDrawer)
        {
            return;
        }
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.brw_ab_drawer, R.string.brw_drawer_open, R.string.brw_drawer_close);
        // The activity is the only registered listener; it forwards each drawer event to the
        // toggle and to an optional drawerListener.
        drawerLayout.setDrawerListener(this);
    }

    private void setupActionBar()
    {
        ActionBar actionBar = getActionBar();
        actionBar.setLogo(R.drawable.app_logo);
        actionBar.setDisplayHomeAsUpEnabled(hasDrawer);
        actionBar.setHomeButtonEnabled(hasDrawer);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * Called when the drawer opens: copies the current title and subtitle into fields, then blanks
     * the bar and swaps in the line logo. restoreActionBar reverses this.
     */
    private void saveActionBar()
    {
        ActionBar actionBar = getActionBar();
        CharSequence title = actionBar.getTitle();
        savedActionBarTitle = title == null? null : title.toString();
        CharSequence subtitle = actionBar.getSubtitle();
        savedActionBarSubtitle = subtitle == null? null : subtitle.toString();
        actionBar.setLogo(R.drawable.logo_line);
        actionBar.setTitle(null);
        actionBar.setSubtitle(null);
    }

    /**
     * Puts the parked text back and clears the fields, so a second restore without a new save
     * would set both to null.
     */
    private void restoreActionBar()
    {
        ActionBar actionBar = getActionBar();
        actionBar.setLogo(R.drawable.app_logo);
        actionBar.setTitle(savedActionBarTitle);
        actionBar.setSubtitle(savedActionBarSubtitle);
        savedActionBarTitle = null;
        savedActionBarSubtitle = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if(drawerToggle != null)
        {
            // Syncs the toggle icon with the drawer state that the layout restored after onCreate.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(drawerToggle != null)
        {
            drawerToggle.onConfigurationChanged(newConfig);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if(hasDrawer)
        {
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Called again after each invalidateOptionsMenu in onDrawerOpened and onDrawerClosed,
            // so every menu item is hidden while the drawer is open and shown again when it
            // closes.
            boolean isDrawerOpen = drawerLayout.isDrawerOpen(findViewById(R.id.navigation));

            int n = menu.size();
            for(int i = 0; i < n; i++)
            {
                MenuItem menuItem = menu.getItem(i);
                menuItem.setVisible(!isDrawerOpen);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Lets the toggle handle the home button first; a true result means it opened or closed
        // the drawer.
        if(drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open drawer and does nothing else; only when it is closed does the
        // fragment back stack pop.
        if(hasDrawer && drawerOpen)
        {
            ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawers();
        }
        else
        {
            // Finds the fragment last shown by showPathFrom, which carries that tag. If it has a
            // parent set as its target fragment, the parent is marked as not loaded before the
            // back stack returns to it. The cast assumes that target is a BrowsingFragment.
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag(BROWSING_FRAGMENT_TAG);
            if (fragment != null) {
                Fragment childFragment = fragment.getTargetFragment();
                if (childFragment != null) {
                    ((BrowsingFragment) childFragment).setFolderLoaded(false);
                }
            }
            super.onBackPressed();
        }
    }

    private void closeDrawerIfOpen()
    {
        if(hasDrawer && drawerOpen)
        {
            ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawers();
        }
    }

    /**
     * The navigation fragment reports top-level choices to this activity through the callback; the
     * same fragment is also kept as UpdateNavigation so configuration updates can refresh it.
     */
    private void setupNavigation()
    {
        FragmentManager fm = getSupportFragmentManager();
        ((NavigationFragment)fm.findFragmentById(R.id.navigation)).setCallback(this);
        updateNavigation = (NavigationFragment) fm.findFragmentById(R.id.navigation);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_DRAWER_ACTIVE, drawerOpen);
        outState.putString(KEY_SAVED_AB_TITLE, savedActionBarTitle);
        outState.putString(KEY_SAVED_AB_SUBTITLE, savedActionBarSubtitle);
        outState.putStringArrayList(KEY_SHOWN_MESSAGES, shownMessages);
        // Marks a pending restart once state is saved; onResume clears the mark again when the
        // activity comes back to the front.
        App.setRestartPending(true);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState == null) return;

        drawerOpen = savedInstanceState.getBoolean(KEY_IS_DRAWER_ACTIVE);
        savedActionBarTitle = savedInstanceState.getString(KEY_SAVED_AB_TITLE);
        savedActionBarSubtitle = savedInstanceState.getString(KEY_SAVED_AB_SUBTITLE);

        // Merges the saved keys into the existing list, so toasts shown before recreation stay
        // suppressed.
        shownMessages.addAll(savedInstanceState.getStringArrayList(KEY_SHOWN_MESSAGES));

        // Parked text exists only if the drawer was open or a title was set while it was open. If
        // the drawer is still open, the bar is blanked as saveActionBar would do, but the restored
        // fields are kept for the later close. Otherwise the text goes straight back onto the bar.
        if(savedActionBarTitle != null || savedActionBarSubtitle != null)
        {
            if(drawerOpen)
            {
                ActionBar actionBar = getActionBar();
                actionBar.setLogo(R.drawable.logo_line);
                actionBar.setTitle(null);
                actionBar.setSubtitle(null);
            }
            else
            {
                restoreActionBar();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        App.setRestartPending(false);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Registration spans onStart to onStop, so file job and configuration events posted while
        // the activity is stopped do not reach these handlers.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop()
    {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void initState(Bundle savedInstanceState)
    {
        // On recreation the fragment manager restores the content fragments itself, so the initial
        // page opens only on a fresh start. Navigation is wired in both cases.
        if(savedInstanceState == null)
        {
            openInitialPage();
        }
        setupNavigation();
    }

    private void openInitialPage()
    {
        // An intent path takes priority over the roots; it is rebuilt as a full back stack by
        // openPath.
        Path browseFromPath = getIntent().getParcelableExtra(KEY_BROWSE_FROM_PATH);
        if(browseFromPath != null)
        {
            openPath(browseFromPath);
            return;
        }

        // The remote root is the default start page only when the account rights allow the remote
        // directory; otherwise the local root is opened.
        if (rightsHelper.canUseRemoteDirectory())
        {
            openRemoteRoot();
        }
        else
        {
            openLocalRoot();
        }
    }

    private void openRemoteRoot()
    {
        showFragment(BrowsingFragment.createForPath(Path.remoteRoot()));
        showTopLevel(Navigation.TopLevel.REMOTE);
    }

    private void openLocalRoot()
    {
        showFragment(BrowsingFragment.createForPath(Path.localRoot()));
        showTopLevel(Navigation.TopLevel.LOCAL);
    }

    /**
     * Builds the fragment chain for the path and highlights the matching top-level entry in the
     * drawer.
     */
    private void openPath(Path path)
    {
        showPathStack(getSupportFragmentManager(), path);
        showTopLevel(topLevelOf(path));
    }

    private void showFragment(Fragment fragment)
    {
        // Posts a close event for open dialogs before the content is swapped, then pops the entire
        // back stack so the new fragment becomes the bottom entry. Back from it therefore leaves
        // the activity instead of returning to earlier content.
        EventBus.getDefault().post(new DialogCloseEvent());
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction t = fm.beginTransaction();
        t.replace(R.id.container, fragment);
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // setReorderingAllowed only exists from API 26 onward, so it is called only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            t.setReorderingAllowed(false);
        }
        t.commit();
    }
    private void showTopLevel(Navigation.TopLevel topLevel)
    {
        ((NavigationFragment)getSupportFragmentManager().findFragmentById(R.id.navigation)).navigateTo(topLevel);
    }

    /**
     * Rebuilds a back stack from root to path, so Back walks up one folder at a time. The walk
     * pushes the path and each ancestor until it reaches the root. For example, for a path c
     * inside b inside root, the stack holds c then b, and path ends as the root. The root fragment
     * is committed with no back stack entry. Then b and c are each added as an entry, and c also
     * gets the preview file from the intent. If the path is already a root, only the root fragment
     * is shown.
     */
    private void showPathStack(FragmentManager fm, Path path)
    {
        Stack<Path> paths = new Stack<>();
        while(!path.isRoot())
        {
            paths.push(path);
            path = path.getParentPath();
        }

        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction t = fm.beginTransaction();
        t.replace(R.id.container, BrowsingFragment.createForPath(path));
        t.commit();

        while(!paths.isEmpty())
        {
            Path next = paths.pop();
            t = fm.beginTransaction();
            // An empty stack after the pop means next is the requested path itself; only that
            // fragment receives the intent's preview file name, which may be null.
            if(paths.isEmpty())
            {
                Fragment browsingFragment = BrowsingFragment.newInstance(next, getIntent().getStringExtra(KEY_PREVIEW_FILE));
                t.replace(R.id.container, browsingFragment);
            }
            else
            {
                t.replace(R.id.container, BrowsingFragment.createForPath(next));
            }
            t.addToBackStack((String)null);
            t.commit();
        }
    }

    /**
     * Maps a path to the drawer section that owns it by visiting its concrete kind; project remote
     * paths belong to the remote section as well.
     */
    private static Navigation.TopLevel topLevelOf(Path path)
    {
        return path.execute(new PathOperation<Navigation.TopLevel>() {
            @Override
            public Navigation.TopLevel visitLocal(Path.Local local)
            {
                return Navigation.TopLevel.LOCAL;
            }

            @Override
            public Navigation.TopLevel visitSecure(Path.Secure secure)
            {
                return Navigation.TopLevel.SECURE;
            }

            @Override
            public Navigation.TopLevel visitRemote(Path.Remote remote)
            {
                return Navigation.TopLevel.REMOTE;
            }

            @Override
            public Navigation.TopLevel visitProjectRemote(Path.ProjectRemote remote)
            {
                return Navigation.TopLevel.REMOTE;
            }
        });
    }

    public void setDrawerListener(DrawerLayout.DrawerListener drawerListener)
    {
        this.drawerListener = drawerListener;
    }

    public void clearDrawerListener()
    {
        drawerListener = null;
    }

    public void setNavigationEventListener(NavigationEventListener navigationEventListener)
    {
        this.navigationEventListener = navigationEventListener;
    }

    public void clearNavigationEventListener()
    {
        this.navigationEventListener = null;
    }

    /**
     * Runs the listener hook before the swap, replaces the content with the section's fresh
     * fragment, ends any action mode, and then closes the drawer.
     */
    @Override
    public void onTopLevelSelected(Navigation.TopLevel topLevel)
    {
        if(navigationEventListener != null)
        {
            navigationEventListener.onTopLevelNavigation();
        }
        showFragment(fragmentFor(topLevel));
        finishActionMode();
        closeDrawerIfOpen();
    }

    /**
     * Every top-level choice creates a new fragment; a TopLevel value without a case here throws
     * IllegalArgumentException instead of showing nothing.
     */
    private static Fragment fragmentFor(Navigation.TopLevel topLevel)
    {
        switch (topLevel)
        {
            case REMOTE:
                return BrowsingFragment.createForPath(Path.remoteRoot());
            case LOCAL:
                return BrowsingFragment.createForPath(Path.localRoot());
            case SECURE:
                return BrowsingFragment.createForPath(Path.secureRoot());
            case FAVORITES:
                return FavoritesFragment.newInstance();
            case SHARED_PROJECTS:
                return SharedProjectsFragment.newInstance();
            case SETTINGS:
                return SettingsFragment.newInstance();
            default:
                throw new IllegalArgumentException("Not implemented: " + topLevel);
        }
    }

    @Override
    public void onDrawerSlide(View view, float v)
    {
        if(drawerToggle != null)
        {
            drawerToggle.onDrawerSlide(view, v);
        }
        if(drawerListener != null)
        {
            drawerListener.onDrawerSlide(view, v);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState)
    {
        if(drawerToggle != null)
        {
            drawerToggle.onDrawerStateChanged(newState);
        }
        if(drawerListener != null)
        {
            drawerListener.onDrawerStateChanged(newState);
        }
    }

    /**
     * The flag is set before invalidateOptionsMenu so onPrepareOptionsMenu hides the items. The
     * listener runs before saveActionBar, so it still sees the original title.
     */
    @Override
    public void onDrawerOpened(View drawerView)
    {
        if(drawerToggle != null)
        {
            drawerToggle.onDrawerOpened(drawerView);
        }
        drawerOpen = true;
        invalidateOptionsMenu();
        if(drawerListener != null)
        {
            drawerListener.onDrawerOpened(drawerView);
        }
        saveActionBar();
    }

    /**
     * In reverse of opening, the action bar is restored before the listener runs, so the listener
     * sees the real title again.
     */
    @Override
    public void onDrawerClosed(View drawerView)
    {
        if(drawerToggle != null)
        {
            drawerToggle.onDrawerClosed(drawerView);
        }
        drawerOpen = false;
        invalidateOptionsMenu();
        restoreActionBar();
        if(drawerListener != null)
        {
            drawerListener.onDrawerClosed(drawerView);
        }
    }

    /**
     * While the drawer is open the new title is parked and the bar stays blank; restoreActionBar
     * applies it on close.
     */
    public void setActionBarTitle(String title)
    {
        if(drawerOpen)
        {
            savedActionBarTitle = title;
        }
        else
        {
            getActionBar().setTitle(title);
        }
    }

    public void setActionBarTitleRes(int titleRes)
    {
        setActionBarTitle(getString(titleRes));
    }

    public void setActionBarSubtitle(String subtitle)
    {
        if(drawerOpen)
        {
            savedActionBarSubtitle = subtitle;
        }
        else
        {
            getActionBar().setSubtitle(subtitle);
        }
    }

    public void setActionBarSubtitleRes(int subtitleRes)
    {
        setActionBarSubtitle(getString(subtitleRes));
    }

    /**
     * Static helpers that push one browsing fragment onto the back stack of any given fragment
     * manager; showPath has no parent fragment and an unnamed back stack entry.
     */
    public static void showPath(FragmentManager fm, final Path path)
    {
        showPathWithParent(fm, path, null);
    }

    public static void showPathWithParent(FragmentManager fm, final Path path, Fragment fragment)
    {
        showPathFrom(fm, path, fragment, null);
    }

    public static void showPathFrom(FragmentManager fm, final Path path, Fragment parent, String backStackName)
    {
        // fm and path must be non-null; parent and backStackName may be null.
        GenericUtils.checkNotNull(new Object[]{fm, path});

        Fragment fragment = BrowsingFragment.createForPath(path);
        FragmentTransaction t = fm.beginTransaction();
        if(parent != null)
        {
            // The parent becomes the new fragment's target fragment, which onBackPressed later
            // reads through the tagged fragment.
            fragment.setTargetFragment(parent, 0 /*requestCode*/);
        }
        // The tag lets onBackPressed find the most recently shown fragment. A named entry can
        // later be popped, along with everything above it, by popBackStackByName.
        t.replace(R.id.container, fragment, BROWSING_FRAGMENT_TAG);
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        t.addToBackStack(backStackName);
        t.commit();
    }

    public static void popBackStackByName(FragmentManager fm, String name)
    {
        // Pops every entry down to and including the one added under this name; a null name pops
        // the whole back stack.
        fm.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void applyManagedConfiguration()
    {

    }

    /**
     * Runs on the main thread for each posted array of job infos. Only finished jobs go into the
     * notifications, while the browse failure check scans every job. Each showNotification call
     * filters by its own type and state pair, passes over states already shown, and updates one
     * toast per pair. The two success calls use a bare placeholder, so their text is just the
     * joined file names.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileJobInfoEvent(FileJobInfo[] fileJobInfos)
    {
        List<FileJobInfo> finishedJobs = new ArrayList<>();
        for(FileJobInfo fileJobInfo : fileJobInfos)
        {
            if(fileJobInfo.isFinished())
            {
                finishedJobs.add(fileJobInfo);
            }
        }
        // toArray() without an argument yields Object[]; copyOf with the array class converts it
        // to FileJobInfo[] of the same length.
        FileJobInfo[] finishedJobInfos = Arrays.copyOf(finishedJobs.toArray(), finishedJobs.size(), FileJobInfo[].class);

        showNotification(finishedJobInfos, R.drawable.delete, R.drawable.brw_error_circle, getString(R.string.ntf_copying_failed), getString(R.string.ntf_title_error), 103, 4);
        showNotification(finishedJobInfos, R.drawable.delete, R.drawable.brw_error_circle, getString(R.string.ntf_moving_failed), getString(R.string.ntf_title_error), 104, 4);
        showNotification(finishedJobInfos, R.drawable.delete, R.drawable.brw_error_circle, getString(R.string.ntf_delete_failed), getString(R.string.ntf_title_error), 102, 4);
        showNotification(finishedJobInfos, R.drawable.delete, R.drawable.brw_error_circle, getString(R.string.ntf_create_folder_failed), getString(R.string.ntf_title_error), 101, 4);
        showNotification(finishedJobInfos, R.drawable.delete, R.drawable.brw_error_circle, getString(R.string.ntf_rename_failed), getString(R.string.ntf_title_error), 106, 4);
        showNotification(finishedJobInfos, R.drawable.delete, R.drawable.brw_error_circle, getString(R.string.ntf_zip_export_failed), getString(R.string.ntf_title_error), 108, 4);
        showNotification(finishedJobInfos, R.drawable.delete, R.drawable.brw_error_circle, getString(R.string.ntf_pdf_export_failed), getString(R.string.ntf_title_error), 107, 4);
        showNotification(finishedJobInfos, R.drawable.delete, R.drawable.brw_error_circle, getString(R.string.ntf_unzip_export_failed), getString(R.string.ntf_title_error), 117, 4);

        showBrowseFailure(fileJobInfos, finishedJobInfos);

        showNotification(finishedJobInfos, R.drawable.checkmark, R.drawable.brw_success_circle, "%1$s", getString(R.string.ntf_title_done), 103, 3);
        showNotification(finishedJobInfos, R.drawable.checkmark, R.drawable.brw_success_circle, "%1$s", getString(R.string.ntf_title_done), 104, 3);
    }

    /**
     * Wraps the caller's callback so the field is cleared when the mode ends, whichever side ends
     * it; the wrapped mode is returned unchanged to the caller.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback)
    {
        actionMode = super.startActionMode(new ActionModeCallbackWrapper(callback)
        {
            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
                super.onDestroyActionMode(mode);
                actionMode = null;
            }
        });
        return actionMode;
    }

    public void finishActionMode()
    {
        if(actionMode != null)
        {
            actionMode.finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConfigurationUpdateEvent(ConfigurationUpdateEvent event) {
        if (updateNavigation != null)
        {
            updateNavigation.refresh();
        }
        // Removes the event from the bus's sticky store after the refresh, so it is not delivered
        // again to later registrations.
        EventBus.getDefault().removeStickyEvent(event);
    }

    public interface NavigationEventListener
    {
        void onTopLevelNavigation();
    }

    /**
     * Returns a new list of the pairs whose key is not yet in shownMessages. A null input is
     * treated as empty and gives an empty list.
     */
    private List<Pair<PathStateInfo, Long>> filterUnshown(List<Pair<PathStateInfo, Long>> shownNotifications)
    {
        ArrayList<Pair<PathStateInfo, Long>> ret = new ArrayList<>();

        for(Pair<PathStateInfo, Long> shownNotification : com.vellevio.android.httplibrary.util.GenericUtils.nullToEmpty(shownNotifications))
        {
            String messageKey = messageKey(shownNotification);
            if(!shownMessages.contains(messageKey))
            {
                ret.add(shownNotification);
            }
        }

        return ret;
    }

    private static String messageKey(Pair<PathStateInfo, Long> shownNotification)
    {
        PathStateInfo psi = shownNotification.first;
        long jobId = shownNotification.second.longValue();
        // The key joins path text, job id and state with the two characters backslash and pipe.
        // The same path in another job, or in another state, counts as a different message.
        return psi.getPath().toString() + "\\|" + jobId + "\\|" + psi.getState();
    }

    /**
     * Must run only on pairs that will really be shown; showNotification calls it after the empty
     * check and before building the toast.
     */
    private void markShown(List<Pair<PathStateInfo, Long>> notifications)
    {
        for(Pair<PathStateInfo, Long> notification : com.vellevio.android.httplibrary.util.GenericUtils.nullToEmpty(notifications))
        {
            String messageKey = messageKey(notification);
            shownMessages.add(messageKey);
        }
    }

    private void showNotification(FileJobInfo[] fileJobInfos, int iconResId, int iconBgResId, String formaterString, String title, int type, int state)
    {
        // Narrows the job infos to path states matching the type and state pair, then drops those
        // already shown. When nothing new is left, no toast appears and nothing is recorded.
        List<Pair<PathStateInfo, Long>> shownNotifications = NotificationHelper.filterByState(fileJobInfos, type, state);
        shownNotifications = filterUnshown(shownNotifications);
        if (shownNotifications.size() == 0)
        {
            return;
        }
        markShown(shownNotifications);

        String finalMessage = formatMessage(formaterString, shownNotifications);
        FeedbackToast feedbackToast = getToast(type, state);
        feedbackToast.setIconBackground(iconBgResId);
        feedbackToast.setIconImage(iconResId);
        feedbackToast.setTitle(title);
        feedbackToast.setDetails(finalMessage);

        feedbackToast.show();
    }

    /**
     * Joins the path names of all pairs with a comma and a space, for example a.txt and b.txt
     * become "a.txt, b.txt". That text fills the first format argument. A format string without a
     * placeholder comes back unchanged. A malformed one throws IllegalFormatException and is
     * returned as given.
     */
    private String formatMessage(String formaterString, List<Pair<PathStateInfo, Long>> shownNotifications)
    {
        try
        {
            StringBuilder stringBuilder = new StringBuilder();
            int length = shownNotifications.size();
            for(int i = 0; i < length; i++)
            {
                stringBuilder.append(shownNotifications.get(i).first.getPath().getName());
                if(i < length - 1)
                {
                    stringBuilder.append(", ");
                }
            }
            formaterString = String.format(formaterString, stringBuilder.toString());
        }
        catch (IllegalFormatException e)
        {
            // fall back to the unformatted message
        }
        return formaterString;
    }

    /**
     * One toast per type and state pair. Both numbers are joined as decimal text, so type 103 with
     * state 4 gives "1034". Repeated events update that toast instead of creating another. The map
     * is static and is cleared when an activity instance is destroyed.
     */
    private FeedbackToast getToast(int type, int state)
    {
        // Plain string concatenation can map different pairs to one key, for example type 10 with
        // state 34 and type 103 with state 4 both give "1034".
        String key = "" + type + state;
        FeedbackToast feedbackToast = toasts.get(key);

        if(feedbackToast == null)
        {
            feedbackToast = new FeedbackToast(this);
            toasts.put(key, feedbackToast);
        }
        return feedbackToast;
    }

    /**
     * Takes the exception from path states across all jobs, including unfinished ones. Because
     * each state overwrites e, the result is the last path state's value, which can be null. The
     * notification itself is built from unseenInfos, the finished jobs only.
     */
    private void showBrowseFailure(FileJobInfo[] fileJobInfoEvent, FileJobInfo[] unseenInfos)
    {
        Exception e = null;
        for(FileJobInfo jobInfo : fileJobInfoEvent)
        {
            for (PathStateInfo s : jobInfo.getPathStates())
            {
                e = s.getException();
            }
        }

        String errorMessage = getString(R.string.ntf_browse_failed);

        // A status exception with this code swaps the generic browse failure text for the access
        // denied text; any other exception keeps the generic text.
        if(e != null && e instanceof XCBStatusException)
        {
            if(((XCBStatusException) e).getStatusCode() == 5)
            {
                errorMessage = getString(R.string.ntf_browse_err_access_denied);
            }
        }

        showNotification(unseenInfos, R.drawable.delete, R.drawable.brw_error_circle, errorMessage, getString(R.string.ntf_title_error), 100, 4);
    }

}

/*
 * Shared base for document preview screens: it binds to PreviewService, asks it for a preview of
 * the current file, and fades the on-screen controls and action bar in and out on timers. It
 * builds the options menu from the user's rights and the folder's settings, and turns menu choices
 * and dialog results into actions or BrowsingService requests. State moves through onCreate
 * (document info and account), restoreViewState (controls and pending requests), onStart/onStop
 * (service binding) and onResume/onPause (local broadcasts and the hide timer). Subclasses render
 * the document and supply paging, version selection and the reaction to binding changes.
 */
package com.vellevio.workplace.core.preview.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vellevio.account.ccs.CCSAccount;
import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.account.ccs.configuration.FolderType;
import com.vellevio.account.ccs.configuration.UserRights;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.commons.utils.RuntimePermission.CheckRuntimePermission;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.action.Action;
import com.vellevio.workplace.core.action.ActionFactory;
import com.vellevio.workplace.core.action.BaseActionFactory;
import com.vellevio.workplace.core.action.DeleteAction;
import com.vellevio.workplace.core.action.DeleteVersionAction;
import com.vellevio.workplace.core.action.MailAction;
import com.vellevio.workplace.core.action.OpenInAction;
import com.vellevio.workplace.core.action.PreviewExportToPdfAction;
import com.vellevio.workplace.core.action.PreviewExtractVersionAction;
import com.vellevio.workplace.core.action.PreviewZipAction;
import com.vellevio.workplace.core.action.PrintAction;
import com.vellevio.workplace.core.action.PublicLinkAction;
import com.vellevio.workplace.core.action.RenameAction;
import com.vellevio.workplace.core.action.SmartfileAction;
import com.vellevio.workplace.core.action.StartSharedProjectAction;
import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.dialog.DialogCloseEvent;
import com.vellevio.workplace.core.browsing.dialog.EditTextDialogFragment;
import com.vellevio.workplace.core.browsing.dialog.SmartfileDialogFragment;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.errorhandling.FeedbackToast;
import com.vellevio.workplace.core.preview.BackPressManager;
import com.vellevio.workplace.core.preview.PreviewActivity;
import com.vellevio.workplace.core.preview.PreviewService;
import com.vellevio.workplace.core.preview.dialog.GoToPageDialogFragment;
import com.vellevio.workplace.core.preview.widget.PageNumberView;
import com.vellevio.workplace.core.preview.widget.PreviewFooterView;
import com.vellevio.workplace.core.preview.widget.VersionItem;
import com.vellevio.workplace.core.utils.AccessRights;
import com.vellevio.workplace.core.utils.RightsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import com.vellevio.workplace.core.browsing.dialog.delete.ConfirmDeleteDialogFragment;

/**
 * Base fragment holding the logic shared by the preview fragments.
 */
public abstract class AbstractPreviewFragment extends Fragment implements PreviewFooterView.OnVersionClickListener, BackPressManager {

  /**
   * Tag passed to Logz by the service connection callbacks.
   */
  private static final String LOG_TAG = GenericUtils.getClassSimpleName(AbstractPreviewFragment.class);

  /**
   * Every bundle key below starts with this package-derived prefix. MASTER_DOC_INFO_KEY and
   * SHOW_FILE_OPERATIONS_KEY are read from the arguments on first creation and from the saved
   * state afterwards.
   */
  private static final String KEY_PREFIX                = GenericUtils.getPackageDescription(AbstractPreviewFragment.class);
  protected static final String MASTER_DOC_INFO_KEY      = KEY_PREFIX + ".masterDocInfo";
  /**
   * Despite its name, this key stores masterPath, and DISPLAYING_DATE_KEY stores
   * masterLastModified.
   */
  protected static final String DISPLAYING_PATH_KEY         = KEY_PREFIX + ".displayingPath";
  protected static final String DISPLAYING_DATE_KEY         = KEY_PREFIX + ".displayingDate";
  protected static final String ACTION_BAR_VISIBLE_KEY  = KEY_PREFIX + ".isActionBarVisible";
  protected static final String PAGE_NUMBER_VISIBLE_KEY = KEY_PREFIX + ".isPageNumberVisible";
  protected static final String PAGE_COUNT_KEY     = KEY_PREFIX + ".pageCount";
  protected static final String PAGE_COUNT_KNOWN_KEY     = KEY_PREFIX + ".isPageCountKnown";
  protected static final String CURRENT_REQUESTS_KEY     = KEY_PREFIX + ".currRequests";
  protected static final String FAVORITE_REQUEST_IN_PROGRESS_KEY = KEY_PREFIX + ".isFavoriteRequestInProgress";
  protected static final String SHOW_FILE_OPERATIONS_KEY = KEY_PREFIX + ".showFileOperations";
  /**
   * ALLOW_RENAME_KEY and FOLDER_ACCESS_RIGHTS_KEY are only read from the fragment arguments, in
   * onPrepareOptionsMenu, and are never saved to the instance state.
   */
  protected static final String ALLOW_RENAME_KEY = KEY_PREFIX + ".allowRename";
  protected static final String FOLDER_ACCESS_RIGHTS_KEY = KEY_PREFIX + ".folderAccessRights";

  /**
   * Delays in milliseconds before hideControlsRunnable runs. The longer one is used after a page
   * jump while the document is still loading.
   */
  protected static final int HIDE_DELAY_MILLIS = 1500;
  protected static final int LONG_HIDE_DELAY_MILLIS = 2500;

  /**
   * True only between onServiceConnected and a disconnect or onStop. startPreviewRequest checks it
   * before touching the binder.
   */
  protected boolean serviceBound = false;
  /**
   * Set when onStart calls bindService, so that onStop unbinds exactly once per bind, even if the
   * connection never came up.
   */
  private boolean bindRequested = false;
  protected final PreviewServiceConnectionWrapper serviceConnection = new PreviewServiceConnectionWrapper();


  /**
   * Kept in step with the real action bar by ActionBarProxy. Together with pageNumberVisible, it
   * decides whether the hide timer is restarted.
   */
  protected boolean actionBarVisible = true;

  /**
   * True from the moment a favorite or unfavorite request is sent until its response broadcast
   * reaches setFavoriteState. While true, both favorite menu items stay disabled.
   */
  protected boolean favoriteRequestInProgress = false;
  /**
   * Request ids of service calls started here. The list is saved under CURRENT_REQUESTS_KEY and
   * refilled by restoreViewState.
   */
  protected final ArrayList<Integer> currentRequests = new ArrayList<Integer>();
  protected RelativeLayout topLayout;
  protected RelativeLayout bottomLayout;
  protected LinearLayout footerContainer;
  protected View controlsView;
  protected ActionBarProxy actionBarProxy;
  /**
   * Runs the show and hide runnables on the looper of the thread that builds the fragment. onPause
   * removes the pending hide.
   */
  protected final Handler handler = new Handler();;
  protected boolean pageNumberVisible = true;
  protected final ActionFactory actionFactory = new PreviewActionFactory();
  protected FolderType folderType;
  protected RightsHelper rightsHelper;
  protected UserRights userRights;
  protected boolean isLocalPath = false;
  protected PageNumberView pageNumberView;
  protected PreviewFooterView footerView;
  protected ProgressBar progressBar;
  protected boolean fileOperationsShown;
  protected boolean suppressControls = false;
  protected boolean previewStarted = false;
  protected FileInfo fileInfo;
  protected Path masterPath;
  protected long masterLastModified;

  /**
   * Registered in onResume and unregistered in onPause, so broadcasts only arrive while the
   * fragment is resumed.
   */
  protected final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      handleBroadcast(intent);
    }
  };

  /**
   * Opens the page picker. It first closes other dialogs and keeps the controls on screen by
   * cancelling any pending hide. The chosen page comes back through onActivityResult.
   */
  protected final View.OnClickListener goToPageClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // ask open dialogs to close
      EventBus.getDefault().post(new DialogCloseEvent());

      // put back the ActionBar proxy in show mode and make sure the controls stay on screen
      handler.removeCallbacks(hideControlsRunnable);
      actionBarVisible = true;
      actionBarProxy.showActionBar();

      // display the GoToPageDialogFragment
      GoToPageDialogFragment dialog = GoToPageDialogFragment.newInstance(getPageCount());
      // The target fragment receives the result in onActivityResult under
      // GoToPageDialogFragment.requestCode.
      dialog.setTargetFragment(AbstractPreviewFragment.this, GoToPageDialogFragment.requestCode);
      dialog.show(getActivity().getSupportFragmentManager(), GoToPageDialogFragment.className);
    }
  };

  /**
   * Fades the controls to transparent and only marks them GONE when the fade ends. The
   * animationRunning flag keeps repeated posts from starting overlapping fades.
   */
  protected final Runnable hideControlsRunnable = new Runnable() {
    boolean animationRunning = false;

    @Override
    public void run() {
      // Already hidden: nothing to fade.
      if (controlsView.getVisibility() == View.GONE) {
        return;
      }

      if (!animationRunning) {
        // Cleared before the fade starts, so state saved during the animation already counts the
        // page number as hidden.
        pageNumberVisible = false;
        ObjectAnimator animator = ObjectAnimator.ofFloat(controlsView, View.ALPHA, .0f);
        animator.addListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animator) {
            animationRunning = true;
          }

          @Override
          public void onAnimationEnd(Animator animator) {
            controlsView.setVisibility(View.GONE);
            animationRunning = false;
          }

          @Override
          public void onAnimationCancel(Animator animator) {
          }

          @Override
          public void onAnimationRepeat(Animator animator) {
          }
        });

        animator.start();
      }
    }
  };

  /**
   * Reverse of hideControlsRunnable. It does nothing while suppressControls is set or a fade-in is
   * in progress.
   */
  protected final Runnable showControlsRunnable = new Runnable() {
    boolean animationRunning = false;

    @Override
    public void run() {
      if (controlsView.getVisibility() == View.VISIBLE) {
        return;
      }
      if (!animationRunning && !suppressControls) {
        pageNumberVisible = true;
        // The view must be VISIBLE before the fade, or the alpha change from its current value up
        // to 1 would not be seen.
        controlsView.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(controlsView, View.ALPHA, 1.0f);
        animator.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationStart(Animator animator) {
            animationRunning = true;
          }

          @Override
          public void onAnimationEnd(Animator animator) {
            animationRunning = false;
          }

          @Override
          public void onAnimationCancel(Animator animator) {
            animationRunning = false;
          }
        });
        animator.start();
      }
    }
  };

  /**
   * Passing null empties the version list in the footer.
   */
  protected void clearVersionItems() {
    this.footerView.setVersionItems(null);
  }

  /**
   * False while a version other than the one at masterPath is shown. This choice switches the menu
   * between prv_context_menu and prv_versions_menu.
   */
  protected boolean isMasterDocument() {
    return this.fileInfo.getPath().equals(this.masterPath);
  }

  abstract void onPreviewServiceUnbound();

  protected abstract void onFileUpdated();

  /**
   * Copies name, modification date, size and icon from fileInfo into the footer. Call it again
   * whenever fileInfo changes.
   */
  protected void updateDocumentHeader() {
    this.footerView.setDocumentName(this.fileInfo.getName());
    this.footerView.setDocumentLastModifiedDate(this.fileInfo.getLastModifiedDate());
    this.footerView.setDocumentSize(this.fileInfo.getSize());
    this.footerView.setDocumentIcon(this.fileInfo.getIconResId());
  }

  protected abstract boolean isDocumentLoaded();

  /**
   * Local files and an unbound service produce no request. Otherwise the request code is recorded
   * before the intent goes to the binder, which is only valid while serviceBound is true.
   */
  protected void startPreviewRequest() {
    if(!isLocalPath && this.serviceBound) {
      Intent intent = PreviewService.Contract.createIntent(getActivity(), this.fileInfo.getPath());
      this.currentRequests.add(PreviewService.Contract.getRequestCode(intent));
      this.serviceConnection.binder.postRequest(intent);
    }
  };

  abstract void onPreviewServiceBound(PreviewService.PreviewServiceBinder previewServiceBinder);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      // read the document info from the arguments
      final Bundle args = getArguments();
      this.fileInfo = args.getParcelable(MASTER_DOC_INFO_KEY);
      this.fileOperationsShown = args.getBoolean(SHOW_FILE_OPERATIONS_KEY);
      this.masterPath = this.fileInfo.getPath();
      this.masterLastModified = this.fileInfo.getLastModifiedDate();
    }
    else {
      // restore the document info and the displayed version from the saved state
      this.fileInfo = savedInstanceState.getParcelable(MASTER_DOC_INFO_KEY);
      this.fileOperationsShown = savedInstanceState.getBoolean(SHOW_FILE_OPERATIONS_KEY);
      this.masterPath = savedInstanceState.getParcelable(DISPLAYING_PATH_KEY);
      this.masterLastModified = savedInstanceState.getLong(DISPLAYING_DATE_KEY);
    }

    // Account lookups depend on fileInfo, so they run after either branch has filled it.
    CCSAccount account = CCSAccountManager.getInstance().getCcsAccount(getActivity());
    this.folderType = account.getConfiguration().getFolderTypeObjectForType(this.fileInfo.getParentFolderType());
    this.rightsHelper = new RightsHelper(account);
    this.userRights = account.getConfiguration().getUserRights();
    // Derived from masterPath, so after recreation it follows the saved path rather than
    // fileInfo's path.
    this.isLocalPath = this.masterPath instanceof  Path.Local;

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(ACTION_BAR_VISIBLE_KEY, this.actionBarVisible);
    // Non-short-circuit operators. For example, controls faded out (false), controls not
    // suppressed (true) and preview started (true) give false | (true & true) = true, so the
    // controls reappear after recreation.
    outState.putBoolean(PAGE_NUMBER_VISIBLE_KEY, this.pageNumberVisible |  (!suppressControls & previewStarted));
    outState.putParcelable(MASTER_DOC_INFO_KEY, this.fileInfo);
    outState.putParcelable(DISPLAYING_PATH_KEY, this.masterPath);
    outState.putLong(DISPLAYING_DATE_KEY, this.masterLastModified);
    outState.putIntegerArrayList(CURRENT_REQUESTS_KEY, this.currentRequests);
    outState.putBoolean(FAVORITE_REQUEST_IN_PROGRESS_KEY, this.favoriteRequestInProgress);
    outState.putBoolean(SHOW_FILE_OPERATIONS_KEY, this.fileOperationsShown);
  }

  @Override
  public void onPause() {
    super.onPause();
    // A hide posted while paused would touch the view after the user left. onResume reposts it
    // when needed.
    handler.removeCallbacks(hideControlsRunnable);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
  }

  @Override
  public void onResume() {
    super.onResume();

    // restart controls hide timer if required
    if (!actionBarVisible && pageNumberVisible) {
      handler.postDelayed(hideControlsRunnable, HIDE_DELAY_MILLIS);
    }

    // register local broadcast listeners
    FragmentActivity activity = getActivity();
    // The base handleBroadcast acts on the versions, delete and favorite responses. The rename and
    // page load actions are also received, but the base method takes no action on them.
    IntentFilter filter = new IntentFilter(BrowsingService.Contract.ACTION_RESPONSE_RENAME);
    filter.addAction(PreviewService.Contract.ACTION_RESPONSE_VERSIONS);
    filter.addAction(PreviewService.Contract.ACTION_PAGE_LOADED);
    filter.addAction(PreviewService.Contract.ACTION_PAGE_LOAD_ERROR);
    filter.addAction(BrowsingService.Contract.ACTION_RESPONSE_DELETE);
    filter.addAction(BrowsingService.Contract.ACTION_RESPONSE_ADD_FAVORITE);
    filter.addAction(BrowsingService.Contract.ACTION_RESPONSE_DELETE_FAVORITE);
    LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, filter);
  }

  @Override
  public void onStart() {
    super.onStart();

    // bind to PreviewService
    Activity activity = getActivity();
    Intent serviceIntent = new Intent(activity, PreviewService.class);
    // BIND_AUTO_CREATE starts the service if needed. The connection then calls back into
    // serviceConnection, which fires the first preview request.
    activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    bindRequested = true;
  }

  @Override
  public void onStop() {
    super.onStop();
    // Unbinding happens whenever a bind was requested. The flag is reset before the subclass
    // callback runs.
    if (this.bindRequested) {
      getActivity().unbindService(serviceConnection);
      bindRequested = false;
      if (this.serviceBound) {
        serviceBound = false;
        onPreviewServiceUnbound();
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
    // Which menu is inflated depends on whether the shown file is the one at masterPath.
    inflater.inflate(isMasterDocument() ? R.menu.prv_context_menu : R.menu.prv_versions_menu, menu);
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Runs here because setPreviewLogo needs the activity's action bar.
    setPreviewLogo();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled dialogs or failures change nothing. Every branch below assumes data is not null.
    if (resultCode != Activity.RESULT_OK) {
      return;
    }

    if (requestCode == GoToPageDialogFragment.requestCode) {
      // The dialog returns a 1-based page, and goToPage takes a 0-based index. For example, page 5
      // becomes 4, and a missing extra defaults to 1, which becomes 0.
      final int targetPageNumber = data.getIntExtra(GoToPageDialogFragment.extraPage, 1);
      goToPage(targetPageNumber - 1);

      // While the document is still loading, everything is hidden, and the controls fade after the
      // longer 2500 ms delay.
      if(!isDocumentLoaded()) {
        actionBarProxy.hideActionBar();
        handler.postDelayed(hideControlsRunnable, LONG_HIDE_DELAY_MILLIS);
        footerView.hide();
      }
    }
    else if (requestCode == SmartfileDialogFragment.TARGET_REQUEST_CODE) {
      Path targetFolder = data.getParcelableExtra(SmartfileDialogFragment.EXTRA_TARGET);
      // Only the currently shown file is smartfiled.
      Path[] paths = {fileInfo.getPath()};
      PreviewActivity context = (PreviewActivity) getActivity();

      // Action 1 smartfiles the file and finishes the activity, with a null intent when no target
      // folder came back. Action 2 starts a copy under the name from EXTRA_DEST_FILE_NAME. Any
      // other value throws.
      final int action = data.getIntExtra(SmartfileDialogFragment.EXTRA_ACTION, 0);
      switch (action) {
        case 1:
          Intent intent = null;
          if (targetFolder == null) {
            FeedbackToast.show(getActivity(), false, getString(R.string.error_connection_failed));
          } else  {
             intent = BrowsingService.Contract.createDefaultMoveIntent(context, paths, targetFolder);
          }

          // The activity finishes even when the toast reported a missing folder. In that case the
          // result intent is null.
          GenericUtils.finishWithResult(context, intent);
          break;
        case 2:
          if (targetFolder == null) {
            FeedbackToast.show(getActivity(), false, getString(R.string.error_connection_failed));
          } else  {
            // Case 2 leaves the preview open and starts the copy directly.
            context.startService(BrowsingService.Contract.createNamedCopyIntent(
                    context, paths, targetFolder, data.getStringExtra(BrowsingService.EXTRA_DEST_FILE_NAME)));
          }
          break;
        default:
          throw new IllegalArgumentException("Action non recognized");
      }
    }
    else if (requestCode == 9187) {
      // This branch takes the text entered in EditTextDialogFragment as the new name, renames the
      // file at masterPath, records the request id, and closes the preview with a null result.
      String newFilename = data.getCharSequenceExtra(EditTextDialogFragment.RESULT_TEXT_KEY).toString();
      Activity activity = getActivity();

      Intent intent = BrowsingService.Contract.createRenameIntent(activity, this.masterPath, newFilename);
      currentRequests.add(BrowsingService.Contract.getRequestId(intent));
      activity.startService(intent);

      Toast.makeText(activity, R.string.prv_rename_in_progress, Toast.LENGTH_SHORT).show();
      GenericUtils.finishWithResult(activity, null);
    }
    else if(requestCode == ConfirmDeleteDialogFragment.deleteRequestCode) {
      List<Path> pathsToDelete = data.getParcelableArrayListExtra("pathsToDelete");
      // The delete intent is not started here. It goes back to the calling activity as the result,
      // and the preview closes.
      Intent intent = BrowsingService.Contract.createDefaultDeleteIntent(getActivity(), pathsToDelete.toArray(new Path[pathsToDelete.size()]));
      GenericUtils.finishWithResult(getActivity(), intent);

    } else if ( requestCode == ConfirmDeleteDialogFragment.otherRequestCode) {
      List<Path> pathsToDelete = data.getParcelableArrayListExtra("pathsToDelete");
      Activity activity = getActivity();

      // This delete runs from the preview itself. Afterwards masterPath and its date are reset to
      // fileInfo's values and the version list is cleared, so isMasterDocument becomes true again.
      Intent intent = BrowsingService.Contract.createDeleteIntent(activity, pathsToDelete.toArray(new Path[pathsToDelete.size()]), true);
      currentRequests.add(BrowsingService.Contract.getRequestId(intent));
      activity.startService(intent);
      this.masterPath = this.fileInfo.getPath();
      this.masterLastModified = this.fileInfo.getLastModifiedDate();
      this.clearVersionItems();
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu){
    super.onPrepareOptionsMenu(menu);
    // The search item is shown only for PDFPreviewFragment.
    menu.findItem(R.id.action_search).setVisible(this instanceof PDFPreviewFragment);

    // The versions menu keeps its inflated items. Only the master document's menu is filtered by
    // rights.
    if(!isMasterDocument()) {
      return;
    }

    List<FileInfo> selectedFiles = new ArrayList<FileInfo>();
    selectedFiles.add(fileInfo);

    // Missing arguments fall back to permissive values: rename is allowed, and folder rights
    // become ALL_RIGHTS.
    boolean allowRename = getArguments().getBoolean(ALLOW_RENAME_KEY, true);
    AccessRights folderAccessRights = getArguments().getParcelable(FOLDER_ACCESS_RIGHTS_KEY);
    if (folderAccessRights == null) {
      folderAccessRights = new AccessRights(AccessRights.ALL_RIGHTS);
    }

    // show the file operations according to the user's rights
    menu.findItem(R.id.action_mail_and_share).setVisible(this.rightsHelper.canSendFilesByMail(selectedFiles)
            && !this.isLocalPath);
    menu.findItem(R.id.action_smartfile).setVisible(this.fileOperationsShown);
    menu.findItem(R.id.action_print).setVisible(this.rightsHelper.canPrint(selectedFiles) && this.fileOperationsShown);
    menu.findItem(R.id.action_create_link).setVisible(this.rightsHelper.canGeneratePublicLinks(selectedFiles));
    menu.findItem(R.id.action_open_in).setVisible(this.rightsHelper.canDownload(selectedFiles));
    menu.findItem(R.id.action_zip).setVisible(false);
    menu.findItem(R.id.action_export_to_pdf).setVisible(folderType.allowExport() && this.rightsHelper.canExportPdf(selectedFiles)
            && this.fileOperationsShown && !this.isLocalPath && folderAccessRights.canWrite());
    menu.findItem(R.id.action_rename).setVisible(folderType.allowRename() && this.rightsHelper.canEdit(selectedFiles)
            && this.fileOperationsShown && allowRename);

    menu.findItem(R.id.action_delete).setVisible(folderType.allowDelete() && this.rightsHelper.canDeleteRemoteFiles(selectedFiles) && this.fileOperationsShown);
    // Offered only outside shared projects and archive contexts, and only when the user may use
    // shared projects.
    menu.findItem(R.id.action_start_shared_project).setVisible(!this.masterPath.isSharedProject() && this.rightsHelper.canUseOps() && !this.masterPath.isArchiveContext());

    final boolean isFavorite = this.fileInfo.isFavorite();
    final boolean isFavoriteRequestInProgress = this.favoriteRequestInProgress;

    MenuItem favoriteItem = menu.findItem(R.id.action_favorite);
    MenuItem unfavoriteItem = menu.findItem(R.id.action_unfavorite);

    final boolean isArchive = fileInfo.getPath().isArchiveContext();
    // Visibility follows the stored favorite flag. Enabled state also turns off while a request is
    // pending, so the item shows but cannot be pressed twice.
    favoriteItem.setVisible(!isFavorite && !isArchive && fileOperationsShown && !isLocalPath);
    favoriteItem.setEnabled(!isFavorite && !isFavoriteRequestInProgress && !isArchive);

    unfavoriteItem.setVisible(isFavorite && !isArchive && fileOperationsShown && !isLocalPath);
    unfavoriteItem.setEnabled(isFavorite && !isFavoriteRequestInProgress && !isArchive);

  }

  /**
   * Call this after controlsView and actionBarProxy are assigned, because restoreControlsState
   * uses both even when savedInstanceState is null. The subclass restoreState runs first.
   */
  protected void restoreViewState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      restoreState(savedInstanceState);

      ArrayList<Integer> requests = savedInstanceState.getIntegerArrayList(CURRENT_REQUESTS_KEY);
      if (requests != null) {
        // Appended, not replaced, so any ids already in the list remain.
        this.currentRequests.addAll(requests);
      }

      this.favoriteRequestInProgress =savedInstanceState.getBoolean(FAVORITE_REQUEST_IN_PROGRESS_KEY);
    }

    restoreControlsState(savedInstanceState);
  }

  /**
   * With null state, the field defaults (both true) apply. The real action bar and the controls
   * view are then forced to match the flags.
   */
  private void restoreControlsState(Bundle savedInstanceState) {

    if (savedInstanceState != null) {
      this.actionBarVisible = savedInstanceState.getBoolean(ACTION_BAR_VISIBLE_KEY);
      this.pageNumberVisible = savedInstanceState.getBoolean(PAGE_NUMBER_VISIBLE_KEY);
    }

    // restore action bar state
    if (this.actionBarVisible && !this.actionBarProxy.isActionBarShowing()) {
      this.actionBarProxy.showActionBar();
    }
    else if (!this.actionBarVisible && this.actionBarProxy.isActionBarShowing()) {
      this.actionBarProxy.hideActionBar();
    }

    // restore controls visibility and timeout
    if (this.pageNumberVisible) {
      if (this.controlsView.getVisibility() != View.VISIBLE) {
        this.controlsView.setVisibility(View.VISIBLE);
      }

      // re-launch the hide timeout
      if (!this.actionBarVisible) {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, HIDE_DELAY_MILLIS);
      }
    }
    else if (this.controlsView.getVisibility() == View.VISIBLE) {
      this.controlsView.setVisibility(View.GONE);
    }

  }

  protected abstract void restoreState(Bundle savedInstanceState);

  protected void updateVersionItems(Intent intent) {

    // The list comes from the PreviewService versions response. A missing extra gives null, which
    // empties the footer.
    ArrayList<VersionItem> versions =intent.getParcelableArrayListExtra(PreviewService.Contract.EXTRA_VERSIONS_LIST);
    this.footerView.setVersionItems(versions);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // ask open dialogs to close
    EventBus.getDefault().post(new DialogCloseEvent());

    int id = item.getItemId();
    this.actionFactory.create(id).execute();
    return true;
  }

  /**
   * Subclasses may override this to handle other actions. Responses for favorites update the flag
   * and menu through setFavoriteState.
   */
  protected void handleBroadcast(final Intent intent) {
    String action = intent.getAction();

    if (PreviewService.Contract.ACTION_RESPONSE_VERSIONS.equals(action)) {

      updateVersionItems(intent);
    } else if (BrowsingService.Contract.ACTION_RESPONSE_DELETE.equals(action)) {
      onFileUpdated();

    } else if (BrowsingService.Contract.ACTION_RESPONSE_ADD_FAVORITE.equals(action)) {
      setFavoriteState(true);

    } else if (BrowsingService.Contract.ACTION_RESPONSE_DELETE_FAVORITE.equals(action)) {
        setFavoriteState(false);
    }
  }

  @Override
  public void onVersionClick(VersionItem item) {
    onVersionSelected(item);
  }

  protected abstract void onVersionSelected(VersionItem item);

  protected abstract void goToPage(int targetPageNumber);

  protected abstract int getPageCount();

  /**
   * markFavorite and unmarkFavorite both record the request id and start BrowsingService. The
   * response arrives as a broadcast handled in handleBroadcast.
   */
  private void markFavorite() {
    Activity activity = getActivity();
    Intent intent  = BrowsingService.Contract.createAddFavoriteIntent(activity, this.fileInfo.getPath());
    this.currentRequests.add(BrowsingService.Contract.getRequestId(intent));
    activity.startService(intent);
  }

  private void unmarkFavorite() {
    Activity activity = getActivity();
    Intent intent = BrowsingService.Contract.createDeleteFavoriteIntent(activity, this.fileInfo.getPath());
    this.currentRequests.add(BrowsingService.Contract.getRequestId(intent));
    activity.startService(intent);
  }

  private void setPreviewLogo() {
    getActivity().getActionBar().setIcon(R.drawable.preview_logo);
  }

  /**
   * Called when a favorite response arrives. It clears the in-progress flag and rebuilds the menu,
   * so the matching item becomes enabled again.
   */
  private void setFavoriteState(boolean isFavorite) {
    this.favoriteRequestInProgress = false;
    this.fileInfo.setFavorite(isFavorite);
    getActivity().invalidateOptionsMenu();
  }

  /**
   * Wraps the activity's framework action bar and keeps actionBarVisible in step. The flag is
   * updated even when the activity has no action bar.
   */
  protected class ActionBarProxy {

    private final Activity activity;

    public ActionBarProxy(Activity activity) {
      GenericUtils.checkNotNull(activity);
      this.activity = activity;
    }

    public void hideActionBar() {
      actionBarVisible = false;
      ActionBar ab = activity.getActionBar();
      if (ab != null) {
        ab.hide();
      }
    }

    public boolean isActionBarShowing() {
      return activity.getActionBar() != null && activity.getActionBar().isShowing();
    }

    public void showActionBar() {
      actionBarVisible = true;
      ActionBar ab = activity.getActionBar();
      if (ab != null) {
        ab.show();
      }
    }
  }

  /**
   * Supplies the preview's actions. Most of them act on the shown fileInfo, while deleteVersion,
   * extractVersion and startSharedProject act on masterPath.
   */
  protected class PreviewActionFactory extends BaseActionFactory {

    @Override
    protected Action createLink() {
      return new PublicLinkAction(AbstractPreviewFragment.this, fileInfo);
    }

    @Override
    public Action delete() {
      ArrayList<FileInfo> files = new ArrayList<FileInfo>();
      files.add(fileInfo);
      return new DeleteAction(AbstractPreviewFragment.this,files);
    }

    @Override
    public Action deleteVersion() {
      ArrayList<FileInfo> files = new ArrayList<FileInfo>();
      // Builds a FileInfo around masterPath alone, because DeleteVersionAction needs a list of
      // FileInfo rather than a path.
      files.add(new FileInfo(masterPath, 0, 0, false, -1, -1, 10));
      return new DeleteVersionAction(AbstractPreviewFragment.this, files);
    }

    @Override
    public Action exportToPdf() {
      return new PreviewExportToPdfAction(AbstractPreviewFragment.this.getActivity(), fileInfo.getPath());
    }

    @Override
    public Action extractVersion() {
      return new PreviewExtractVersionAction(AbstractPreviewFragment.this.getActivity(),masterPath, masterLastModified);
    }

    @Override
    public Action favorite() {
      // Sends the request, then marks it pending and rebuilds the menu so the item is disabled
      // until the response broadcast arrives.
      return new Action() {
        @Override
        public void execute() {
          AbstractPreviewFragment.this.markFavorite();
          favoriteRequestInProgress = true;
          AbstractPreviewFragment.this.getActivity().invalidateOptionsMenu();
        }
      };
    }

    @Override
    public Action mailAndShare() {
      return new MailAction(AbstractPreviewFragment.this.getActivity(), fileInfo);
    }

    @Override
    public Action openIn() {
      return new OpenInAction(AbstractPreviewFragment.this.getFragmentManager(), fileInfo);
    }

    @Override
    public Action print() {
      return new PrintAction(AbstractPreviewFragment.this.getActivity(), fileInfo);
    }

    @Override
    public Action rename() {
      // Arguments stored under "illegalInputs" are handed to RenameAction as they are. A missing
      // entry gives null.
      HashMap illegalInputs = (HashMap) AbstractPreviewFragment.this.getArguments().getSerializable("illegalInputs");
      return new RenameAction(AbstractPreviewFragment.this, fileInfo.getName(), false, illegalInputs);
    }

    @Override
    public Action smartfile() {
      ArrayList<FileInfo> files = new ArrayList<FileInfo>(1);
      files.add(fileInfo);
      return new SmartfileAction(AbstractPreviewFragment.this, files);
    }

    @Override
    public Action startSharedProject() {
      ArrayList<Path> paths = new ArrayList<Path>();
      paths.add(masterPath);
      return new StartSharedProjectAction(AbstractPreviewFragment.this, paths);
    }

    @Override
    public Action unfavorite() {
      return new Action() {
        @Override
        public void execute() {
          AbstractPreviewFragment.this.unmarkFavorite();
          favoriteRequestInProgress = true;
          AbstractPreviewFragment.this.getActivity().invalidateOptionsMenu();
        }
      };
    }

    @Override
    public Action zip() {
      ArrayList<FileInfo> files = new ArrayList<FileInfo>();
      files.add(fileInfo);
      return new PreviewZipAction(AbstractPreviewFragment.this.getActivity(), files);
    }
  }

  /**
   * Holds the binder for the life of the connection. Both callbacks update serviceBound before
   * notifying the subclass.
   */
  protected class PreviewServiceConnectionWrapper implements ServiceConnection {

    PreviewService.PreviewServiceBinder binder;

    @Override
    public void onServiceConnected(ComponentName component, IBinder service) {
      Logz.logDebug(LOG_TAG, "onServiceConnected()");
      this.binder = (PreviewService.PreviewServiceBinder) service;
      // Set before startPreviewRequest, which returns without doing anything while serviceBound is
      // false.
      AbstractPreviewFragment.this.serviceBound = true;

      startPreviewRequest();

      // The preview request is already queued when the subclass hears of the binding.
      onPreviewServiceBound(binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
      Logz.logDebug(LOG_TAG, "onServiceDisconnected()");
      // Cleared so that no request is sent to a service that has gone away. onStop only reports an
      // unbind when serviceBound is still true.
      this.binder = null;
      AbstractPreviewFragment.this.serviceBound = false;
      onPreviewServiceUnbound();
    }
  };

  /**
   * Open-in needs WRITE_EXTERNAL_STORAGE, requested with request code 1. The action runs only when
   * the first result is granted; a denial does nothing.
   */
  protected final View.OnClickListener openInClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      CheckRuntimePermission.getInstance().checkPermissions(getActivity(), new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1,
              new CheckRuntimePermission.CheckRuntimePermissionCallback() {
                @Override
                public void onPermissionsResult(final String[] permissions, final int[] results, final int requestCode) {
                  if (results[0] == PackageManager.PERMISSION_GRANTED) {
                    actionFactory.create(R.id.action_open_in).execute();
                    return;
                  }
                }
              });
    }
  };

}

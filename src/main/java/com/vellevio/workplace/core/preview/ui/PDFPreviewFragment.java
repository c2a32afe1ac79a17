/*
 * Shows a PDF preview with the Radaee reader, and handles downloading, caching, passwords, version
 * switching and text search. onCreateView chooses how to start: the no-rights layout, a stored
 * error, reattaching a document that survived recreation, a local file, a valid cache copy, or a
 * silent download through BrowsingService that ends in a BlockingDownloadRequest event.
 * openDocument opens the file, asks for a password through a dialog and onActivityResult if
 * needed, then runs OpenTask before onDocumentLoaded attaches the document to the view. A
 * submitted search counts matches on a background task, then steps through results with the view's
 * finder. PDFDocumentState is carried across recreation as a sticky EventBus event, and EventBus
 * subscriptions are active only between onResume and onPause.
 */
package com.vellevio.workplace.core.preview.ui;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.path.LocalPathNotRecognizedException;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.errorhandling.FeedbackToast;
import com.vellevio.workplace.core.preview.PreviewService;
import com.vellevio.workplace.core.preview.database.CacheTimestampRepository;
import com.vellevio.workplace.core.preview.dialog.PDFPasswordDialogFragment;
import com.vellevio.workplace.core.preview.utils.PDFSearchHelper;
import com.vellevio.workplace.core.preview.utils.PreviewHelper;
import com.vellevio.workplace.core.preview.widget.CustomPDFLayoutView;
import com.vellevio.workplace.core.preview.widget.PageNumberView;
import com.vellevio.workplace.core.preview.widget.PreviewFooterView;
import com.vellevio.workplace.core.preview.widget.SearchResultView;
import com.vellevio.workplace.core.preview.widget.VersionItem;
import com.vellevio.workplace.core.utils.AccessRights;
import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// Implement OnPDFLayoutListener to handle pdf tap events, load/close events and search events.
public class PDFPreviewFragment extends AbstractPreviewFragment implements PDFLayoutView.PDFLayoutListener,
		CustomPDFLayoutView.OnFoundListener, SearchView.OnQueryTextListener, PDFSearchHelper.SearchResultCallback,
		SearchResultView.OnClickSearchControlCallback
{
	/**
	 * Log tag used by goToPage.
	 */
	public static final String TAG = GenericUtils.getClassSimpleName(PDFPreviewFragment.class);

	/**
	 * Holds the open Document and its flags so they survive fragment recreation;
	 * onSaveInstanceState posts it as a sticky event and onCreateView takes it back.
	 */
	public static class PDFDocumentState
	{
		/**
		 * Closed and replaced when the file is updated, a new version is chosen, or the download
		 * state is reset.
		 */
		Document document = null;
		/**
		 * Set when Document.Open asks for a password; while it is true and the document is not
		 * open, onPrepareOptionsMenu shows an empty menu.
		 */
		boolean passwordRequired = false;
		/**
		 * Null until the password dialog returns one; passed to Document.Open on every attempt.
		 */
		String password = null;
		/**
		 * Set true only in OpenTask.onPostExecute, after page sizes are loaded.
		 */
		boolean isOpen = false;
		/**
		 * When true, resetToDownloadState shows the start button instead of starting a download by
		 * itself.
		 */
		boolean downloadCancelled = false;
		/**
		 * Set only when showError gets a message, so after recreation the error layout comes back
		 * without a second toast.
		 */
		boolean errorShown = false;
		/**
		 * 1-based number of the shown page, or 0 before any page change; callers subtract 1 to get
		 * the engine's 0-based index.
		 */
		int currentPage = 0;
	}

	private LinearLayout loadPdfLayout;
	private LinearLayout progressLayout;
	private ImageView downloadIcon;
	private ProgressBar downloadProgressBar;
	private TextView cancelDownloadButton;
	private TextView startDownloadButton;
	private CustomPDFLayoutView pdfView;
	/**
	 * Shown while OpenTask loads page sizes.
	 */
	private LinearLayout loadCachedPdfLayout;
	/**
	 * Local file handed to Document.Open: the local path itself, the cache path, or the path a
	 * finished download reports.
	 */
	private String filePath;
	/**
	 * Shown while a find step runs, and hidden again 200 ms after onMatchFound.
	 */
	private RelativeLayout stepSearchLayout;
	/**
	 * Direction of the last find step, +1 or -1, added to the result index when a match is found.
	 */
	private int searchStep;
	private SearchResultView searchResultView;

	/**
	 * Bundle keys for search state, written in onSaveInstanceState and read in onCreate and
	 * onCreateView.
	 */
	private final String currentSearchQueryKey = "keyCurrentSearchQuery";
	private final String lastSubmittedSearchQueryKey = "keyLastSubmittedSearchQuery";
	private final String searchViewHasFocusKey = "keySearchViewHasFocus";
	private final String currentSearchIndexKey = "keyCurrentSearchIndex";
	private final String maxSearchResultsKey = "keyMaxSearchResults";
	private final String isSearchingKey = "keyIsSearching";

	// Document.Open result codes
	private final int passwordRequiredCode = -1;
	private final int unknownEncryptionCode = -2;
	private final int damagedCode = -3;
	/**
	 * Any other nonzero result from Document.Open falls through to the generic error in
	 * openDocument.
	 */
	private final int accessDeniedCode = -10;

	/**
	 * Saved query restored in onCreate; a non-empty value makes onPrepareOptionsMenu expand the
	 * search view again. onSearchReset clears it.
	 */
	private String currentSearchQuery;
	/**
	 * Replaced in onCreateView by the sticky instance when one was saved.
	 */
	private PDFDocumentState documentState = new PDFDocumentState();
	private PDFSearchHelper searchHelper = new PDFSearchHelper();
	private boolean searchViewHasFocus = false;
	/**
	 * Set when matches exist but another page is shown; OnPDFPageChanged starts the find once the
	 * jump to the first page arrives.
	 */
	private boolean pendingFindRestart = false;
	/**
	 * True from submit until the match count arrives; saved so that onDocumentLoaded can show the
	 * result view again for a count that was still running.
	 */
	private boolean isSearching = false;
	private boolean isLoading = false;


	/**
	 * Result index restored from the Bundle; startSearchHighlighting steps forward this many
	 * matches.
	 */
	private int savedSearchIndex;

	/**
	 * Carries the total match count from GetTotalSearchResultsTask to onSearchFinishedEvent on the
	 * main thread.
	 */
	private class SearchFinishedEvent
	{
		private int resultCount;

		SearchFinishedEvent(int result)
		{
			this.resultCount = result;
		}

		int getResultCount()
		{
			return this.resultCount;
		}
	}

	public PDFPreviewFragment()
	{

	}

	/**
	 * Listener callbacks this fragment does not act on are left empty.
	 */
	@Override
	public void onPDFSearchFinished(boolean b)
	{

	}

	@Override
	void onPreviewServiceUnbound()
	{

	}

	@Override
	protected void restoreState(Bundle savedInstanceState)
	{

	}

	@Override
	public void onPDFCacheRendered(int i)
	{

	}

	@Override
	public void onPDFPageDisplayed(Canvas canvas, VPage vPage)
	{

	}

	@Override
	public void onPDFPageRendered(int i)
	{

	}

	@Override
	public void OnPDFAnnotTapped(VPage vPage, Page.Annotation annotation)
	{

	}

	@Override
	public void OnPDFBlankTapped()
	{
		// While the footer is visible with its version list closed, a tap only toggles the
		// versions and cancels the pending auto-hide.
		if (!footerView.isListShown() && footerView.isVisible())
		{
			handler.removeCallbacks(hideControlsRunnable);
			footerView.onVersionsToggle();
			return;
		}

		// Taps are ignored while search is expanded, so the action bar and search field stay on
		// screen.
		if (searchHelper.isExpanded())
		{
			return;
		}

		if (actionBarProxy.isActionBarShowing())
		{
			actionBarProxy.hideActionBar();
			hideControlsRunnable.run();
			footerView.hide();
		}
		else
		{
			// The pending hide is cancelled first so it cannot undo the controls being shown.
			handler.removeCallbacks(hideControlsRunnable);
			actionBarProxy.showActionBar();
			showControlsRunnable.run();
			footerView.onVersionsToggle();
		}
	}

	@Override
	public boolean OnPDFDoubleTapped(PDFLayout pdfLayout, float v, float v1)
	{
		return false;
	}

	@Override
	public void OnPDFLongPressed(PDFLayout pdfLayout, float v, float v1)
	{

	}

	@Override
	public void OnPDFOpenURI(String s)
	{

	}

	@Override
	public void OnPDFOpenJS(String s)
	{

	}

	@Override
	public void OnPDFOpenMovie(String s)
	{

	}

	@Override
	public void OnPDFOpen3D(String s)
	{

	}

	@Override
	public void OnPDFOpenSound(int[] ints, String s)
	{

	}

	@Override
	public void OnPDFOpenAttachment(String s)
	{

	}

	@Override
	public void OnPDFPageModified(int i)
	{

	}

	@Override
	public void OnPDFZoomStart()
	{

	}

	@Override
	public void OnPDFZoomEnd()
	{

	}

	@Override
	public void OnPDFPageChanged(int i)
	{
		// The engine reports a 0-based index and the page view counts from 1; for example i = 0
		// shows and stores page 1.
		pageNumberView.setCurrentPage(i + 1);
		documentState.currentPage = i + 1;

		// Second half of onSearchFinishedEvent: after the jump to the first page, the find starts
		// there and steps to the first match.
		if (pendingFindRestart)
		{
			pendingFindRestart = false;
			pdfView.PDFFindStart(searchHelper.getQuery(), false, false);
			this.onNextClicked();
		}
	}

	@Override
	public void OnPDFSelectEnd(String s)
	{

	}

	@Override
	protected void onFileUpdated()
	{
		// The open document is closed before its cache entry is removed. The entry is keyed by the
		// file name after the last slash, so "/cache/a.pdf" removes "a.pdf".
		startPreviewRequest();
		getActivity().invalidateOptionsMenu();

		if (documentState.isOpen)
		{
			if (pdfView.PDFIsOpen())
			{
				pdfView.PDFClose();
			}
			documentState.document.Close();
			documentState.isOpen = false;
			documentState.currentPage = 0;
		}

		String fileName = this.filePath.substring(filePath.lastIndexOf('/') + 1);
		PreviewHelper.removeCacheEntry(getActivity(), fileName);

		// The same cache-or-download choice as in onCreateView, made again for the updated file.
		if (PreviewHelper.isCacheValid(getActivity(), masterPath, masterLastModified))
		{
			this.filePath = PreviewHelper.getCachePath(this.masterPath);
			openDocument();
		}
		else
		{
			resetToDownloadState();
		}
	}

	@Override
	protected boolean isDocumentLoaded()
	{
		return searchHelper.isExpanded();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBlockingDownloadRequestEvent(BrowsingService.BlockingDownloadRequest blockingDownloadRequest)
	{
		// Only downloads of the file shown here are handled. A null local path leaves the download
		// UI as it is.
		if (blockingDownloadRequest.getPath().equals(masterPath))
		{
			this.filePath = blockingDownloadRequest.getLocalPath();

			if (this.filePath != null)
			{
				// Stores the master's last-modified time for the cache file, so later isCacheValid
				// checks accept this copy.
				CacheTimestampRepository.getInstance(getActivity()).saveTimestamp(PreviewHelper.getCacheFileName(masterPath),
				                                                                  masterLastModified);

				this.loadPdfLayout.setVisibility(View.GONE);
				openDocument();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProgressEvent(BrowsingService.ProgressEvent progressEvent)
	{
		// Progress events for other paths are ignored.
		if (progressEvent.getPath().equals(masterPath))
		{
			int progress = progressEvent.getProgress();
			downloadProgressBar.setProgress(progress);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Queries are cut to 100 characters; a 120-character entry is cut to its first 100 and
		// passed to search before being stored as the query.
		if (newText.length() > 100)
		{
			newText = newText.substring(0, 100);
			searchHelper.search(newText);
		}

		searchHelper.setQuery(newText);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// The result view slides in after 350 ms if it is hidden; the steps below run at once.
		if (searchResultView.getVisibility() != View.VISIBLE)
		{
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					searchResultView.animateShow();

				}
			}, 350L);
		}

		// The submitted query is stored as the last query, which later find restarts and saved
		// state use.
		searchHelper.setLastQuery(searchHelper.getQuery());
		searchHelper.clearSearchFocus();
		searchResultView.reset();
		searchResultView.showLoading();

		isSearching = true;

		GetTotalSearchResultsTask getTotalSearchResultsTask = new GetTotalSearchResultsTask(documentState.document,
		                                                                                          searchHelper.getLastQuery());
		getTotalSearchResultsTask.execute();
		// Returning false lets the SearchView also run its default submit handling.
		return false;
	}

	/**
	 * Counts matches of a query over every page off the main thread; the result reaches the
	 * fragment only through the EventBus.
	 */
	class GetTotalSearchResultsTask extends AsyncTask<Void, Void, Void>
	{
		private Document document;
		private String searchText;
		private int totalResults = 0;

		public GetTotalSearchResultsTask(Document document, String searchText)
		{
			this.document = document;
			this.searchText = searchText;
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			// Each page is opened, has its objects loaded before FindOpen, and is closed again. A
			// null finder adds nothing; pages with 2, 0 and 5 matches give 7.
			for (int i = 0; i < document.GetPageCount(); i++)
			{
				Page page = document.GetPage(i);
				page.ObjsStart();
				Page.Finder finder = page.FindOpen(searchText, false, false);

				if (finder != null)
				{
					this.totalResults += finder.GetCount();
					finder.Close();
				}

				page.Close();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Runs on the main thread; the event is delivered only while the fragment is
			// registered.
			EventBus.getDefault().post(new SearchFinishedEvent(totalResults));
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSearchFinishedEvent(SearchFinishedEvent searchFinishedEvent)
	{
		isSearching = false;
		int resultCount = searchFinishedEvent.getResultCount();
		searchResultView.setMaxSearchResultCount(resultCount);

		if (resultCount == 0)
		{
			searchResultView.showNoResult();
		}
		else
		{
			// The count covers the whole document, so stepping starts from the first page: the
			// page is changed first and OnPDFPageChanged starts the find. On page 0 or 1 the find
			// starts here.
			if (documentState.currentPage > 1)
			{
				pendingFindRestart = true;
				goToPage(0);
			}
			else
			{
				pdfView.PDFFindStart(searchHelper.getQuery(), false, false);
				this.onNextClicked();
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		// Only the view lets go of the document. documentState.document stays open so a recreated
		// view can attach it again.
		if (pdfView.PDFIsOpen())
		{
			pdfView.PDFClose();
		}

		super.onDestroyView();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		EventBus.getDefault().register(this);
	}

	public static PDFPreviewFragment newInstance(FileInfo fileInfo, boolean showFileOperations,
	                                             HashMap<String, String> illegalFileNames, boolean allowRename,
	                                             AccessRights folderAccessRights)
	{
		// Packs the file, option flags, names map and folder rights into the argument Bundle.
		PDFPreviewFragment fragment = new PDFPreviewFragment();

		Bundle args = new Bundle();
		args.putParcelable(MASTER_DOC_INFO_KEY, fileInfo);
		args.putBoolean(SHOW_FILE_OPERATIONS_KEY, showFileOperations);
		args.putSerializable("illegalInputs", illegalFileNames);
		args.putBoolean(AbstractPreviewFragment.ALLOW_RENAME_KEY, allowRename);
		args.putParcelable(AbstractPreviewFragment.FOLDER_ACCESS_RIGHTS_KEY, folderAccessRights);
		fragment.setArguments(args);

		return fragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Binds every view, then restores saved search counters before choosing how to show the
		// file.
		View root = inflater.inflate(R.layout.prv_pdf_preview_fragment, container, false);
		loadPdfLayout = (LinearLayout) root.findViewById(R.id.layout_load_pdf);
		footerContainer = (LinearLayout) root.findViewById(R.id.ll_no_preview_available);
		topLayout = (RelativeLayout) root.findViewById(R.id.rl_cannot_previewed);
		bottomLayout = (RelativeLayout) root.findViewById(R.id.rl_extract_version);
		progressLayout = (LinearLayout) root.findViewById(R.id.ll_progress);
		downloadIcon = (ImageView) root.findViewById(R.id.iv_download);

		downloadProgressBar = (ProgressBar) root.findViewById(R.id.pb_download_pdf);

		cancelDownloadButton = (TextView) root.findViewById(R.id.btn_cancel_download);
		cancelDownloadButton.setOnClickListener(onCancelDownloadClickListener);

		startDownloadButton = (TextView) root.findViewById(R.id.btn_start_download);
		startDownloadButton.setOnClickListener(onStartDownloadClickListener);

		pdfView = (CustomPDFLayoutView) root.findViewById(R.id.pdf_view);
		controlsView = root.findViewById(R.id.page_number_view_container);
		pageNumberView = (PageNumberView) controlsView.findViewById(R.id.page_number_view);

		footerView = (PreviewFooterView) root.findViewById(R.id.footer_view);
		progressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
		loadCachedPdfLayout = (LinearLayout) root.findViewById(R.id.layout_load_cached_pdf);

		stepSearchLayout = (RelativeLayout) root.findViewById(R.id.rl_step_search);
		searchResultView = (SearchResultView) root.findViewById(R.id.search_result_view);
		searchResultView.setOnClickSearchControlCallback(this);

		if (savedInstanceState != null)
		{
			// Takes back the state posted in onSaveInstanceState and removes it, so no later
			// fragment picks it up.
			PDFDocumentState restoredState = EventBus.getDefault().removeStickyEvent(PDFDocumentState.class);
			if (restoredState != null)
			{
				this.documentState = restoredState;
			}
			searchResultView.setMaxSearchResultCount(savedInstanceState.getInt(maxSearchResultsKey, 0));
			savedSearchIndex = savedInstanceState.getInt(currentSearchIndexKey, 0);
			isSearching = savedInstanceState.getBoolean(isSearchingKey, false);
		}

		// User has no permission to preview the document
		if (!userRights.isPreviewAllowed())
		{
			// Checked first so that no file is opened or downloaded without preview rights.
			showPreviewUnsupported();
		}
		else if (documentState.errorShown)
		{
			// Null text shows the error layout again without a toast.
			showError(null);
		}
		else if (documentState.isOpen)
		{
			// The document survived recreation and is only reattached to the new view.
			onDocumentLoaded();
		}
		else if (isLocalPath)
		{
			// Local files are opened in place, with no cache or download.
			filePath = ((Path.AbstractLocal) fileInfo.getPath()).getFullPath();
			openDocument();
		}
		else if (PreviewHelper.isCacheValid(getActivity(), masterPath, masterLastModified))
		{
			this.filePath = PreviewHelper.getCachePath(this.masterPath);
			openDocument();
		}
		else
		{
			// No valid cache copy exists, so the download UI is shown and a download may start.
			resetToDownloadState();
		}

		footerView.setOnVersionClickListener(this);
		updateDocumentHeader();
		// Runs after the branch above, so saved view state is applied on top of the chosen layout.
		restoreViewState(savedInstanceState);

		return root;
	}

	@Override
	void onPreviewServiceBound(PreviewService.PreviewServiceBinder binder)
	{
	}

	/**
	 * Switches back to the start-download UI, sets the flag that stops automatic restarts, and
	 * asks BrowsingService to cancel.
	 */
	private View.OnClickListener onCancelDownloadClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			cancelDownloadButton.setVisibility(View.GONE);
			progressLayout.setVisibility(View.GONE);
			downloadIcon.setVisibility(View.VISIBLE);
			startDownloadButton.setVisibility(View.VISIBLE);

			documentState.downloadCancelled = true;
			Intent intent = BrowsingService.Contract.createCancelIntent(getActivity());
			getActivity().startService(intent);
		}
	};

	/**
	 * Starts a silent copy of the master file into the cache directory under its cache file name;
	 * the result arrives as a BlockingDownloadRequest event.
	 */
	private View.OnClickListener onStartDownloadClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			startDownloadButton.setVisibility(View.GONE);
			downloadIcon.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);
			cancelDownloadButton.setVisibility(View.VISIBLE);

			documentState.downloadCancelled = false;
			try
			{
				Intent intent = BrowsingService.Contract.createSilentCopyIntent(getActivity(),
				                                                                     new Path[]{masterPath},
				                                                                     PreviewHelper.getCacheDirPath(),
				                                                                     PreviewHelper.getCacheFileName(
						                                                                     masterPath), true);
				getActivity().startService(intent);
			}
			catch (LocalPathNotRecognizedException e)
			{
				// A path that cannot be resolved is only logged.
				e.printStackTrace();
			}
		}
	};

	/**
	 * Hides the reader, closes any open document, then either waits for the user (after a cancel)
	 * or starts the cache download at once.
	 */
	private void resetToDownloadState()
	{
		this.pdfView.setVisibility(View.GONE);
		this.isLoading = false;
		loadPdfLayout.setVisibility(View.VISIBLE);

		if (documentState.isOpen)
		{
			if (this.pdfView.PDFIsOpen())
			{
				this.pdfView.PDFClose();
			}

			this.documentState.document.Close();
			this.documentState.isOpen = false;
			this.documentState.currentPage = 0;
		}

		if (documentState.downloadCancelled)
		{
			cancelDownloadButton.setVisibility(View.GONE);
			progressLayout.setVisibility(View.GONE);
			downloadIcon.setVisibility(View.VISIBLE);
			startDownloadButton.setVisibility(View.VISIBLE);
		}
		else
		{
			try
			{
				ContextWrapper ctx = getActivity();
				Intent intent = BrowsingService.Contract.createSilentCopyIntent(ctx, new Path[]{masterPath},
				                                                                     PreviewHelper.getCacheDirPath(),
				                                                                     PreviewHelper.getCacheFileName(
						                                                                     masterPath), true);
				ctx.startService(intent);
			}
			catch (LocalPathNotRecognizedException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result of the password dialog: OK stores the password and tries the open again, so a
		// wrong password prompts again; any other result finishes the activity.
		if (requestCode == PDFPasswordDialogFragment.requestCode)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				this.documentState.password = data.getStringExtra(PDFPasswordDialogFragment.extraPassword);
				openDocument();
			}
			else
			{
				getActivity().finish();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Decrpyt encrypted pdfs with passwords if necessary.
	private void openDocument()
	{
		this.isLoading = false;
		// A new Document is made on every attempt, including each password retry.
		documentState.document = new Document();
		int result = documentState.document.Open(this.filePath, documentState.password);

		if (result == accessDeniedCode)
		{
			showError(this.getString(R.string.prv_pdf_error_access_denied));
		}
		else if (result == damagedCode)
		{
			showError(this.getString(R.string.prv_pdf_error_damaged));
		}
		else if (result == unknownEncryptionCode)
		{
			showError(this.getString(R.string.prv_pdf_error_unknown_encryption));
		}
		else if (result == passwordRequiredCode)
		{
			// The menu is invalidated so onPrepareOptionsMenu clears it, and the dialog cannot be
			// dismissed. The flag passed to newInstance is true only before any password was
			// entered.
			documentState.passwordRequired = true;
			getActivity().invalidateOptionsMenu();
			footerView.hide();

			PDFPasswordDialogFragment fragment = PDFPasswordDialogFragment.newInstance(documentState.password == null);
			fragment.setTargetFragment(this, PDFPasswordDialogFragment.requestCode);
			fragment.setCancelable(false);
			fragment.show(getActivity().getSupportFragmentManager(), PDFPasswordDialogFragment.className);
		}
		else if (result == 0)
		{
			// Success: the reader stays hidden behind the loading layout until OpenTask finishes.
			pdfView.setVisibility(View.GONE);
			loadCachedPdfLayout.setVisibility(View.VISIBLE);
			OpenTask openTask = new OpenTask();
			openTask.execute();
		}
		else
		{
			showError(this.getString(R.string.sp_error_unknown_error));
		}
	}

	/**
	 * Displays error text when the PDF file can't be opened
	 */
	private void showError(String text)
	{
		// With null text only the error layout is shown, and errorShown is left unchanged.
		pdfView.setVisibility(View.GONE);
		footerContainer.setVisibility(View.VISIBLE);

		if (text != null)
		{
			documentState.errorShown = true;
			FeedbackToast.show(getActivity(), false, text);
		}
	}

	/**
	 * Display preview layout with "Open in ..." button
	 */
	private void showPreviewUnsupported()
	{
		// A master document gets the top layout with the open-in action; a version gets the bottom
		// layout.
		pdfView.setVisibility(View.GONE);
		topLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.GONE);
		controlsView.setVisibility(View.GONE);
		isLoading = false;

		if (isMasterDocument())
		{
			topLayout.setVisibility(View.VISIBLE);
			topLayout.setOnClickListener(openInClickListener);
		}
		else
		{
			bottomLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads page sizes in the background before the view attaches the document. isOpen is set even
	 * if the fragment has lost its activity, but view updates run only while it still has one.
	 */
	class OpenTask extends AsyncTask<Void, Integer, Integer>
	{
		@Override
		protected Integer doInBackground(Void... unused)
		{
			// Loads the page sizes off the main thread
			documentState.document.GetPagesMaxSize();

			return null;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			documentState.isOpen = true;
			if (getActivity() != null)
			{
				getActivity().invalidateOptionsMenu();
				if (documentState.passwordRequired)
				{
					// The footer was hidden at the password prompt and is toggled back here.
					footerView.onVersionsToggle();
				}
				pdfView.setVisibility(View.VISIBLE);
				loadCachedPdfLayout.setVisibility(View.GONE);
				onDocumentLoaded();
			}
		}
	}

	private void onDocumentLoaded()
	{
		// Attaches the open document with this fragment as listener, then restores the search UI
		// from the saved result count.
		pdfView.openDocument(documentState.document, this, this);
		controlsView.setOnClickListener(goToPageClickListener);
		pageNumberView.setPageCount(getPageCount());

		showControlsRunnable.run();

		int maxSearchResults = searchResultView.getMaxSearchResultsCount();

		// A result count of -1 together with isSearching means a count was still running at
		// recreation, so the result view is shown again.
		if (maxSearchResults == -1 && isSearching)
		{
			searchResultView.setVisibility(View.VISIBLE);
			gotoPreviousPage();
		}
		else if (maxSearchResults == 0)
		{
			searchResultView.setVisibility(View.VISIBLE);
			searchResultView.showNoResult();
			gotoPreviousPage();
		}
		else if (maxSearchResults > 0)
		{
			// Matches were found before recreation, so highlighting is rebuilt; this path handles
			// its own page restore.
			startSearchHighlighting();
		}
		else
		{
			gotoPreviousPage();
		}
	}


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Created here so the action bar proxy exists before onCreateView and the tap handlers use
		// it.
		actionBarProxy = new ActionBarProxy(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		if (savedInstanceState != null)
		{
			this.currentSearchQuery = savedInstanceState.getString(currentSearchQueryKey);
			this.searchViewHasFocus = savedInstanceState.getBoolean(searchViewHasFocusKey, false);
			// Restores the typed query and last submitted query; the focus flag decides later
			// whether applyQuery collapses the keyboard.
			searchHelper.setQuery(currentSearchQuery);
			searchHelper.setLastQuery(savedInstanceState.getString(lastSubmittedSearchQueryKey));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = menu.findItem(R.id.action_search);
		// Binds the search helper to the search menu item with this fragment as its callback.
		searchHelper.bind(getActivity(), item, this);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// No actions at all while the password prompt is pending.
		if (documentState.passwordRequired && !documentState.isOpen)
		{
			menu.clear();
			return;
		}

		MenuItem searchItem = menu.findItem(R.id.action_search);
		((SearchView) searchItem.getActionView()).setOnQueryTextListener(this);

		//search view is expanded before the other items' visibility is set
		if (!TextUtils.isEmpty(currentSearchQuery))
		{
			searchHelper.expandSearch();
			searchHelper.applyQuery(currentSearchQuery, !searchViewHasFocus, false);
		}

		//search is expanded or a query is pending
		if (searchHelper.isExpanded() || !TextUtils.isEmpty(currentSearchQuery))
		{
			// While searching, only the search is left: a master document hides its file actions,
			// a version hides its version actions.
			if (isMasterDocument())
			{
				// hide all other actions
				MenuItem mailItem = menu.findItem(R.id.action_mail_and_share);
				mailItem.setVisible(false);

				MenuItem smartfileItem = menu.findItem(R.id.action_smartfile);
				smartfileItem.setVisible(false);

				MenuItem printItem = menu.findItem(R.id.action_print);
				printItem.setVisible(false);

				MenuItem openInItem = menu.findItem(R.id.action_open_in);
				openInItem.setVisible(false);

				MenuItem zipItem = menu.findItem(R.id.action_zip);
				zipItem.setVisible(false);

				MenuItem exportToPdfItem = menu.findItem(R.id.action_export_to_pdf);
				exportToPdfItem.setVisible(false);

				MenuItem renameItem = menu.findItem(R.id.action_rename);
				renameItem.setVisible(false);

				MenuItem deleteItem = menu.findItem(R.id.action_delete);
				deleteItem.setVisible(false);

				MenuItem shareItem = menu.findItem(R.id.action_start_shared_project);
				shareItem.setVisible(false);

				MenuItem favoriteItem = menu.findItem(R.id.action_favorite);
				favoriteItem.setVisible(false);

				MenuItem unfavoriteItem = menu.findItem(R.id.action_unfavorite);
				unfavoriteItem.setVisible(false);

				MenuItem createLinkItem = menu.findItem(R.id.action_create_link);
				createLinkItem.setVisible(false);
			}
			else
			{
				MenuItem extractVersionItem = menu.findItem(R.id.action_extract_version);
				extractVersionItem.setVisible(false);

				MenuItem deleteVersionItem = menu.findItem(R.id.action_delete_version);
				deleteVersionItem.setVisible(false);
			}
		}
		else
		{
			super.onPrepareOptionsMenu(menu);
			//disallow search when document is not yet open
			searchItem.setVisible(documentState.isOpen);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_search:
				// Invalidating the menu makes onPrepareOptionsMenu set visibilities for the
				// expanded search.
				getActivity().invalidateOptionsMenu();
				return false;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSearchReset()
	{
		// Clears the query, resets the result view and ends the finder's highlighting.
		this.currentSearchQuery = null;
		searchResultView.reset();
		pdfView.PDFFindEnd();
	}

	/**
	 * Restarts the search for the last submitted query, steps forward to the saved result index
	 * and returns to the page that was shown before.
	 */
	private void startSearchHighlighting()
	{
		this.pdfView.post(new Runnable()
		{
			@Override
			public void run()
			{
				int currentPage = documentState.currentPage;
				searchResultView.setVisibility(View.VISIBLE);
				pdfView.PDFFindStart(searchHelper.getLastQuery(), false, false);

				for (int i = 0; i < savedSearchIndex; i++)
				{
					onNextClicked();
				}

				goToPage(currentPage - 1);
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The Document cannot go into a Bundle, so the whole state is posted as a sticky event and
		// taken back in onCreateView.
		EventBus.getDefault().postSticky(this.documentState);

		outState.putString(currentSearchQueryKey, searchHelper.getQuery());
		outState.putString(lastSubmittedSearchQueryKey, searchHelper.getLastQuery());
		outState.putBoolean(searchViewHasFocusKey, searchHelper.isSearchFocused());
		outState.putInt(maxSearchResultsKey, searchResultView.getMaxSearchResultsCount());
		outState.putInt(currentSearchIndexKey, searchResultView.getCurrentSearchResultIndex());
		outState.putBoolean(isSearchingKey, isSearching);
	}

	@Override
	protected int getPageCount()
	{
		// Needs an open document; documentState.document must be set.
		return documentState.document.GetPageCount();
	}

	@Override
	protected void goToPage(final int page)
	{
		// Takes a 0-based index and runs after 25 ms on the view's queue, so it follows any
		// pending attach or layout.
		this.pdfView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				Logz.logDebug(TAG, "Go to page: " + page);
				pdfView.PDFGotoPage(page);
			}
		}, 25l);
	}

	@Override
	public boolean handleBackPress()
	{
		// Closes the document on back unless search is expanded. Returns false in every case.
		if (documentState.isOpen)
		{
			if (!searchHelper.isExpanded())
			{
				if (pdfView.PDFIsOpen())
				{
					pdfView.PDFClose();
				}

				this.documentState.document.Close();
			}
		}

		return false;
	}

	@Override
	public void onSearchCollapsed()
	{
		// Restores the controls, action bar and footer that the search hid, and cancels any
		// pending auto-hide.
		this.stepSearchLayout.setVisibility(View.GONE);
		this.searchResultView.setVisibility(View.INVISIBLE);
		this.searchResultView.setClickable(false);
		this.handler.removeCallbacks(hideControlsRunnable);
		this.actionBarProxy.showActionBar();
		this.showControlsRunnable.run();
		this.footerView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSearchExpanded()
	{
		this.footerView.setVisibility(View.GONE);
	}

	@Override
	public void onPreviousClicked()
	{
		// Shows the step indicator until onMatchFound hides it; the -1 step is subtracted from the
		// result index when a match is found.
		this.stepSearchLayout.setVisibility(View.VISIBLE);
		this.searchStep = -1;
		this.pdfView.PDFFind(-1);
	}

	@Override
	protected void onVersionSelected(VersionItem versionItem)
	{
		// Resolves the chosen version's path under the master path; choosing the shown path again
		// does nothing.
		Path newPath = PathUtils.resolveChild(masterPath, versionItem.getFullName());

		if (newPath.equals(masterPath))
		{
			//do nothing if the same version has been selected
			return;
		}

		this.masterPath = newPath;
		// The original file takes its own last-modified date and any other version its edit date,
		// so the cache check matches the chosen file.
		this.masterLastModified = newPath.equals(fileInfo.getPath()) ? fileInfo.getLastModifiedDate()
		                                                             : versionItem.getLastEditDate();

		// The same rights, cache and download choice as onCreateView, but a document is closed
		// only on the cache path, since resetToDownloadState closes its own.
		if (!userRights.isPreviewAllowed())
		{
			//if user has no rights to preview version then we don't even have to download the file
			showPreviewUnsupported();
		}
		else if (PreviewHelper.isCacheValid(getActivity(), masterPath, masterLastModified))
		{
			if (documentState.isOpen)
			{
				if (pdfView.PDFIsOpen())
				{
					pdfView.PDFClose();
				}
				documentState.document.Close();
				documentState.isOpen = false;
				documentState.currentPage = 0;
			}
			this.filePath = PreviewHelper.getCachePath(this.masterPath);
			openDocument();
		}
		else
		{
			resetToDownloadState();
		}

		this.getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onNextClicked()
	{
		// Shows the step indicator until onMatchFound hides it; the +1 step is added to the result
		// index when a match is found.
		this.stepSearchLayout.setVisibility(View.VISIBLE);
		this.searchStep = 1;
		this.pdfView.PDFFind(1);
	}

	private void gotoPreviousPage()
	{
		// Returns to the stored page rather than stepping back: page 4 becomes goToPage(3), and 0
		// (no page yet) does nothing.
		int currentPage = documentState.currentPage;
		if (currentPage != 0)
		{
			currentPage = currentPage - 1;
			goToPage(currentPage);
		}
	}

	@Override
	public void onMatchFound(final boolean found)
	{
		// After 200 ms the indicator is hidden, and the index moves by searchStep only if a match
		// was found; index 2 after a previous step becomes 1.
		this.stepSearchLayout.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				stepSearchLayout.setVisibility(View.GONE);

				if (found)
				{
					searchResultView.setCurrentSearchResultIndex(
							searchResultView.getCurrentSearchResultIndex() + searchStep);
				}
			}
		}, 200l);
	}

}

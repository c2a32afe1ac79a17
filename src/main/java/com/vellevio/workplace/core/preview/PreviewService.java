/*
 * Loads document pages in the background and answers file-version requests for clients that bind
 * to it or start it with an intent. Version requests, whether started or posted through
 * PreviewServiceBinder, are queued to a HandlerThread, fetched with FileRequester and returned as
 * a local broadcast that wraps the request extras, so Contract.getRequestCode can match them. Page
 * loads take another path: queuePage pushes a Key.Page onto pendingPages, and loadNextPage starts
 * a load task only while runningTasks holds fewer than TASK_LIMIT entries. The task callbacks
 * store finished pages and counts in the memory cache, broadcast the outcome and pull the next
 * pending page. Cache sizes come from the device memory class in onCreate, and each task gets the
 * current bitmap pool and the disk cache.
 */
package com.vellevio.workplace.core.preview;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.CortadoException;
import com.vellevio.android.httplibrary.file.FileInfoRequestEntity;
import com.vellevio.android.httplibrary.file.FileInfoResponse;
import com.vellevio.android.httplibrary.file.FileVersion;
import com.vellevio.android.httplibrary.request.files.FileRequester;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.android.utilslibrary.notifications.NotificationHelper;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.browsing.utils.IdGenerator;
import com.vellevio.workplace.core.notifications.WorkplaceNotificationChannels;
import com.vellevio.workplace.core.preview.cache.BitmapPool;
import com.vellevio.workplace.core.preview.cache.DocumentsDiskCache;
import com.vellevio.workplace.core.preview.cache.DocumentsMemoryCache;
import com.vellevio.workplace.core.preview.cache.Key;
import com.vellevio.workplace.core.preview.tasks.LoadImagesPageTask;
import com.vellevio.workplace.core.preview.tasks.LoadTPM3PageTask;
import com.vellevio.workplace.core.preview.ui.DefaultDocumentPage;
import com.vellevio.workplace.core.preview.utils.PreviewHelper;
import com.vellevio.workplace.core.preview.utils.ReorderingStack;
import com.vellevio.workplace.core.preview.widget.VersionItem;
import com.vellevio.workplace.core.utils.LoggingService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

/**
 * Passes itself to each page task it creates, so the listener callbacks below are what move the
 * pending queue forward.
 */
public class PreviewService extends LoggingService implements OnLoadPageTaskFinishedListener {

    /**
     * Intent actions, extra keys and request codes that clients use to talk to the service; every
     * string key is prefixed with the outer TAG.
     */
    public static class Contract {
        /**
         * Action of the response broadcast for a versions request; it carries
         * {@link Contract#EXTRA_VERSIONS_LIST} and {@link Contract#EXTRA_REQUEST_EXTRAS}.
         */
        public static final String ACTION_RESPONSE_VERSIONS = TAG + ".ACTION_RESPONSE_VERSIONS";
        /**
         * Sent after a page is cached; carries EXTRA_PATH, EXTRA_NOTIFICATION_POSITION holding the
         * page index, and EXTRA_TOTAL_PAGES, which may be -1.
         */
        public static final String ACTION_PAGE_LOADED = TAG + ".ACTION_PAGE_LOADED";
        /**
         * Sent when a page cannot be loaded; it carries no extras, so receivers cannot tell which
         * page failed.
         */
        public static final String ACTION_PAGE_LOAD_ERROR = TAG + ".ACTION_PAGE_LOAD_ERROR";
        public static final String EXTRA_NOTIFICATION_POSITION = TAG + ".NOTIFICATION_POSITION_LOADED_PAGE";
        public static final String EXTRA_TOTAL_PAGES = TAG + "NOTIFICATION_TOTAL_PAGE_NUMBER";
        public static final String EXTRA_PATH = TAG + "NOTIFICATION_PATH";

        /**
         * Type of a service request, see {@link Contract#REQUEST_TYPE_VERSIONS}
         */
        public static final String EXTRA_REQUEST_CODE = TAG + ".requestCode";
        /**
         * Unique ID for matching requests to responses. Responses carry it inside the bundle sent as
         * the value of {@link Contract#EXTRA_REQUEST_EXTRAS}
         */
        public static final String EXTRA_ID = TAG + ".id";

        public static final String EXTRA_REQUEST_EXTRAS = TAG + ".requestExtras";
        public static final String EXTRA_VERSIONS_LIST = TAG + ".versionsList";

        /**
         * The only type handleVersionsRequest accepts; any other code makes it throw on the worker
         * thread.
         */
        public static final int REQUEST_TYPE_VERSIONS = 100;
        /**
         * Returned by getRequestCode when no id is found, and used as the default when
         * handleStartCommand reads EXTRA_REQUEST_CODE.
         */
        public static final int INVALID_ID = -1;

        /**
         * Builds an explicit start intent for a versions request on the given path, tagged with a
         * fresh id from IdGenerator; the client keeps that id to pick out its
         * ACTION_RESPONSE_VERSIONS broadcast.
         */
        public static Intent createIntent(Context context, Path path) {
            GenericUtils.checkAllNotNull(context, path);

            Intent intent = new Intent(context, PreviewService.class);
            intent.putExtra(EXTRA_REQUEST_CODE, REQUEST_TYPE_VERSIONS);
            intent.putExtra(EXTRA_ID, IdGenerator.nextId());
            intent.putExtra(PATH_EXTRA, path);
            return intent;
        }

        /**
         * Returns the unique request id contained by the internal service request intent
         */
        public static int getRequestCode(Intent serviceRequestIntent) {
            if (serviceRequestIntent == null) {
                return INVALID_ID;
            }

            //search for the id directly in the intent
            int requestCode = serviceRequestIntent.getIntExtra(EXTRA_ID, INVALID_ID);
            // An intent built by createIntent stops here; a response intent has no top-level
            // EXTRA_ID and goes on to the nested bundle.
            if (requestCode != INVALID_ID) {
                return requestCode;
            }

            //not there? search for a bundle which contains the id
            Bundle requestExtrasBundle = serviceRequestIntent.getBundleExtra(EXTRA_REQUEST_EXTRAS);
            if (requestExtrasBundle == null) {
                return INVALID_ID;
            }
            // Also INVALID_ID when the nested bundle lacks the id.
            return requestExtrasBundle.getInt(EXTRA_ID, INVALID_ID);
        }
    }

    private static final int NOTIFICATION_ID = 307;
    /**
     * loadNextPage gives each task memoryCacheBytes divided by this as its memory budget.
     */
    private static final int PAGE_BUDGET_DIVISOR = 3;

    /**
     * With a limit of 1, a second page waits on pendingPages until a callback removes the running
     * entry.
     */
    private static final int TASK_LIMIT = 1;
    /**
     * Shares of the memory class for the memory cache and the bitmap pool; a 256 MB class gives
     * about 102 MiB and 51 MiB.
     */
    private static final float MEMORY_CACHE_RATIO = 0.4f;
    private static final float BITMAP_POOL_RATIO = 0.2f;
    /**
     * 50 MiB, that is 52,428,800 bytes, for the disk cache under CACHE_DIR_NAME.
     */
    private static final int DISK_CACHE_SIZE = 50 * 1024 * 1024;
    private static final String CACHE_DIR_NAME = "preview_cache";
    /**
     * Prefix of every Contract key and of PATH_EXTRA, computed from BrowsingService.class.
     */
    private static final String TAG = GenericUtils.getPackageDescription(BrowsingService.class);
    /**
     * Holds the Path of a versions request; private, so only createIntent and
     * handleVersionsRequest read or write it.
     */
    private static final String PATH_EXTRA = TAG + ".path";

    private static final long SHUTDOWN_DELAY_MS = 5000L;
    /**
     * The what value of every message posted to workerHandler; handleMessage ignores it, and
     * hasMessages uses it to see whether more requests are queued.
     */
    private static final int MSG_HANDLE_INTENT = 0;

    static {
        // Sets the static logTag of LoggingService, which the Logz calls in this class read, when
        // this class is first initialised.
        LoggingService.logTag = GenericUtils.getClassSimpleName(PreviewService.class);
    }

    /**
     * Set once in onCreate and read again by initCaches each time the caches are rebuilt.
     */
    private int memoryClassMb;
    private int memoryCacheBytes;
    private final ShutDownTimer shutDownTimer = new ShutDownTimer(this);
    private volatile boolean bound;
    /**
     * Set true when a started request is posted and recomputed on the worker thread after each
     * request, hence volatile.
     */
    private volatile boolean hasPendingRequests;
    /**
     * Replaced by onAllPagesFinished; each task keeps the pool that was current when loadNextPage
     * created it.
     */
    private volatile BitmapPool bitmapPool;
    private volatile DocumentsDiskCache diskCache;
    private DocumentsMemoryCache memoryCache;
    /**
     * Page key to its load task; an entry is removed when the task reports start, finish or
     * failure, and the map size is what loadNextPage compares with TASK_LIMIT.
     */
    private final HashMap<Key, AsyncTask<?, ?, ?>> runningTasks = new HashMap<>();
    /**
     * Pages requested but not started; loadNextPage pops from it and pushes a page back when no
     * task slot is free.
     */
    private final ReorderingStack<Key.Page> pendingPages = new ReorderingStack<>();
    private Looper workerLooper;
    /**
     * Bound to the HandlerThread made in onCreate; versions requests are handled on it one at a
     * time, in posting order.
     */
    private Handler workerHandler;

    /**
     * An indeterminate progress notification on the file operations channel, titled with
     * prv_notification_title.
     */
    @NotNull
    @Override
    public Notification getNotification() {
        Context ctx = PreviewService.this;
        return NotificationHelper.createBuilder(ctx, WorkplaceNotificationChannels.FILE_OPERATIONS)
                .setProgress(0, 0, true)
                .setContentTitle(ctx.getString(R.string.prv_notification_title))
                .build();
    }

    @Override
    public int getNotificationId() {
        return NOTIFICATION_ID;
    }

    /**
     * Returned to bound clients by onBind. isCached, queuePage and fetchResult run directly on the
     * caller's thread; only postRequest hands work to the worker thread.
     */
    public class PreviewServiceBinder extends Binder {

        /**
         * Throws IllegalArgumentException for any key that is not a Key.Page.
         */
        public boolean isCached(Key key) {
            return PreviewService.this.isInMemoryCache(key);
        }

        /**
         * Results come back as ACTION_PAGE_LOADED or ACTION_PAGE_LOAD_ERROR broadcasts, not as a
         * return value.
         */
        public void queuePage(Key key) {
            PreviewService.this.queuePage(key);
        }

        /**
         * Returns null while the page is not in the memory cache; queue the page and wait for
         * ACTION_PAGE_LOADED first.
         */
        public Result fetchResult(Key key) {
            return PreviewService.this.fetchResult(key);
        }

        /**
         * Relays the request to the {@link HandlerThread} responsible for handling the requests of
         * holders of {@link PreviewServiceBinder}.
         * <p>
         * The request will be handled asynchronously on the background thread of the service,
         * regardless to whether it is started or not.
         * <p>
         * Results will be broadcasted locally. To receive them, register a local receiver for the
         * corresponding response action.
         */
        public void postRequest(Intent request) {
            PreviewService.this.postToWorker(request);
        }

    }

    //Binder related methods
    private final IBinder binder = new PreviewServiceBinder();

    /**
     * Every client gets the same binder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    @Override
    public void onCreate() {
        // getMemoryClass gives the per-app heap limit in megabytes; memoryCacheBytes must be set
        // before initCaches reads it.
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        memoryClassMb = activityManager.getMemoryClass();
        memoryCacheBytes = Math.round(memoryClassMb * MEMORY_CACHE_RATIO * 1024 * 1024);
        //create memory cache, allocate some size for the bitmap pool too
        initCaches();
        //create the disk cache
        diskCache = new DocumentsDiskCache(ensureCacheDir(), DISK_CACHE_SIZE);

        //create the requests worker background thread for this service
        HandlerThread workerThread = new HandlerThread("PreviewServiceFastWorker");
        //the worker thread will handle requests on its own
        workerThread.start();
        // getLooper blocks until the thread has prepared its looper, so the handler can be built
        // right after start.
        workerLooper = workerThread.getLooper();
        workerHandler = new Handler(workerLooper) {
            @Override
            public void handleMessage(Message msg) {
                // Every message is treated as a request intent, whatever its what value.
                handleVersionsRequest((Intent) msg.obj);
                // Becomes false only when no further request message waits on this handler.
                hasPendingRequests = hasMessages(MSG_HANDLE_INTENT);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels unfinished tasks and empties runningTasks and pendingPages before the disk cache
        // those tasks use is closed.
        boolean allCanceled = cancelAllTasks();
        Logz.logInfo(logTag, "onDestroy(), allCanceled: " + allCanceled + ", inst: " + this);
        diskCache.close();
        //stop handling the requests
        workerLooper.quit();

        cancelRunningTasks();
        // Drops and rebuilds the memory cache and bitmap pool, so no cached page outlives the
        // service.
        onAllPagesFinished();
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    /**
     * Called once all clients have unbound; stopSelf ends any started state, and returning true
     * asks the system to call onRebind on a later bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        stopSelf();
        return true;
    }

    /**
     * Returns false if any cancel(true) fails, as it does for a task that completed in between;
     * tasks already FINISHED are skipped and do not affect the result.
     */
    private boolean cancelAllTasks() {
        boolean allCanceled = true;
        for (AsyncTask task : runningTasks.values()) {
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                allCanceled &= task.cancel(true);
            }
        }
        // Cleared even when some cancels failed, so later callbacks from those tasks find no
        // entry.
        runningTasks.clear();
        pendingPages.clear();
        return allCanceled;
    }

    private void initCaches() {
        // For a 256 MB memory class this is about 51 MiB, half the memory cache's share.
        int bitmapPoolSize = Math.round(memoryClassMb * BITMAP_POOL_RATIO * 1024 * 1024);
        Logz.logDebug(logTag, "alloc stats: memory class: " + memoryClassMb + " mb, bitmap pool: " + bitmapPoolSize + " bytes, memory cache: " + memoryCacheBytes + " bytes");
        //create bitmap pool
        bitmapPool = new BitmapPool(bitmapPoolSize);
        //pass the bitmap pool to the cache
        memoryCache = new DocumentsMemoryCache(memoryCacheBytes, bitmapPool);
    }

    /**
     * Creates preview_cache inside the app's cache directory on first use; a failed mkdir throws
     * and so aborts onCreate.
     */
    private File ensureCacheDir() {
        Context applicationContext = getApplicationContext();
        File cacheDir = new File(applicationContext.getCacheDir(), CACHE_DIR_NAME);

        if (!cacheDir.exists()) {
            boolean isDirCreated = cacheDir.mkdir();
            if (!isDirCreated) {
                throw new RuntimeException("Cannot create internal cache directory for the Preview component");
            }
        }

        return cacheDir;
    }

    private boolean isInMemoryCache(Key key) {
        // Only page keys can be looked up; Key.Count and any other key throw.
        if (!(key instanceof Key.Page)) {
            throw new IllegalArgumentException("Key not recognized");
        }

        Key.Page pageKey = (Key.Page) key;
        return memoryCache.isPageLoaded(pageKey);
    }

    /**
     * Only intents whose extras carry EXTRA_REQUEST_CODE are queued; others are ignored.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start intents arrive.
     */
    @Override
    public int handleStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int reqCode = extras.getInt(PreviewService.Contract.EXTRA_REQUEST_CODE, PreviewService.Contract.INVALID_ID);
            if (reqCode != Contract.INVALID_ID) {
                // Set before posting so the flag is already true while the message waits in the
                // queue.
                hasPendingRequests = true;
                postToWorker(intent);
            }
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Posts the request to the {@link #workerHandler}.
     */
    private void postToWorker(Intent serviceRequestIntent) {
        // Message.obtain reuses a pooled Message, and sendToTarget enqueues it so handleMessage
        // runs handleVersionsRequest on the worker thread.
        Message.obtain(workerHandler, MSG_HANDLE_INTENT, serviceRequestIntent).sendToTarget();
    }

    /**
     * Runs on the worker thread. The response always carries the whole request bundle, so the
     * client reads EXTRA_ID back from it; the list is null when the fetch failed and empty when no
     * versions were listed.
     */
    private void handleVersionsRequest(Intent requestIntent) {
        Bundle requestBundle = requestIntent.getExtras();
        // getInt defaults to 0 here, so a bundle without a request code reaches the default branch
        // and throws.
        int requestType = requestBundle.getInt(PreviewService.Contract.EXTRA_REQUEST_CODE);
        switch (requestType) {
            case Contract.REQUEST_TYPE_VERSIONS:
                Path path = requestBundle.getParcelable(PATH_EXTRA);
                ArrayList<VersionItem> versionItems = fetchVersions(path);
                //nulls will be passed in case of failures - no differences
                //between responses not handled and errors
                Intent responseIntent = new Intent(PreviewService.Contract.ACTION_RESPONSE_VERSIONS);
                responseIntent.putParcelableArrayListExtra(PreviewService.Contract.EXTRA_VERSIONS_LIST, versionItems);
                //wrap the request extras for the client
                responseIntent.putExtra(PreviewService.Contract.EXTRA_REQUEST_EXTRAS, requestBundle);
                broadcastLocally(responseIntent);
                break;
            default:
                throw new IllegalArgumentException("Request type not recognized");
        }
    }

    /**
     * Delivered only to receivers registered with LocalBroadcastManager in this process.
     */
    private void broadcastLocally(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Requests file info by the path's parent folder and name, adding the project GUID only for
     * Path.ProjectRemote paths, then converts each listed version; returns null on
     * CortadoException or IOException.
     */
    private ArrayList<VersionItem> fetchVersions(Path currentPath) {
        ArrayList<FileVersion> fileVersions = null;
        try {
            // The parent folder is passed in backslash form, and the same string is stored in each
            // FileVersion.
            String folder = PathUtils.toBackslashPath(currentPath.getParentPath());
            String fileName = currentPath.getName();
            FileRequester fileRequester = new FileRequester(this, CCSAccountManager.getInstance());
            String projectGuid = currentPath instanceof Path.ProjectRemote ? ((Path.ProjectRemote) currentPath).getProjectGuid() : null;
            FileInfoResponse versionsResponse = fileRequester.getFileInfo(folder, fileName, projectGuid);
            fileVersions = new ArrayList<>();

            List<FileInfoRequestEntity.Versions> versions = versionsResponse.getEntity().getVersionsList();
            if (versions != null) {
                for (FileInfoRequestEntity.Versions version : versions) {
                    // The date is multiplied by 1000L, so the product is computed as a long;
                    // 1,000,000 becomes 1,000,000,000.
                    FileVersion fileVersion = new FileVersion(currentPath.getName(), folder,
                            version.getSize(), version.getFullName(), version.getCreator(),
                            version.getVersion(), version.getDate() * 1000L, version.getName());
                    fileVersions.add(fileVersion);
                }
            }
        } catch (CortadoException | IOException ex) {
            Logz.logErrorWithThrowable(logTag, "Exception requesting versions", ex);
            return null;
        }

        return toVersionItems(fileVersions);
    }

    /**
     * Keeps the order of fileVersions; the list is not null here because fetchVersions returns
     * early on failure.
     */
    private ArrayList<VersionItem> toVersionItems(ArrayList<FileVersion> fileVersions) {
        ArrayList<VersionItem> versionItems = new ArrayList<>(fileVersions.size());
        for (FileVersion fileVersion : fileVersions) {
            VersionItem versionItem = new VersionItem(fileVersion.getFullName(),
                    fileVersion.getSize(), fileVersion.getDateModified(),
                    fileVersion.getCreatorSID(), fileVersion.getVersionNumber());
            versionItems.add(versionItem);
        }
        return versionItems;
    }

    /**
     * Pairs a loaded page, which may be null, with the document's total page count;
     * onPageLoadFinished does not cache a count of -1.
     */
    public static class Result {

        private final DefaultDocumentPage page;
        private final int pageCount;

        public Result(DefaultDocumentPage page, int pageCount) {
            this.page = page;
            this.pageCount = pageCount;
        }

        public DefaultDocumentPage getPage() {
            return page;
        }

        public int getPageCount() {
            return pageCount;
        }
    }

    /**
     * Removes the task's entry so loadNextPage can start the next pending page; onPageLoadFailed
     * reuses this for the same purpose.
     */
    @Override
    public void onPageLoadStarted(Key.Page pageKey) {
        runningTasks.remove(pageKey);
        loadNextPage();
    }

    @Override
    public void onPageLoadFinished(Key.Page pageKey, Result result) {
        // Removed first so the TASK_LIMIT check in loadNextPage below sees a free slot.
        runningTasks.remove(pageKey);
        DefaultDocumentPage documentPage = result.getPage();
        // A null page is neither cached nor broadcast, but the queue still moves on.
        if (documentPage != null) {
            //add the page to the cache
            memoryCache.putPage(pageKey, documentPage);
            int pageCount = result.getPageCount();

            if (pageCount != -1) {
                //add the total page count to the cache
                Key.Count countKey = Key.createCountKeyForPage(pageKey);
                // fetchResult rebuilds this key with createCountKey from the same path and id;
                // both must give equal keys for the count to be found.
                memoryCache.putPageCount(countKey, pageCount);
            }

            //broadcast locally that the page loaded
            Intent pageLoadedIntent = new Intent(PreviewService.Contract.ACTION_PAGE_LOADED);
            Path sourcePath = pageKey.getPath();
            pageLoadedIntent.putExtra(PreviewService.Contract.EXTRA_PATH, sourcePath);
            pageLoadedIntent.putExtra(PreviewService.Contract.EXTRA_NOTIFICATION_POSITION, pageKey.getPageIndex());
            // Sent even when the count is -1.
            pageLoadedIntent.putExtra(PreviewService.Contract.EXTRA_TOTAL_PAGES, pageCount);
            broadcastLocally(pageLoadedIntent);
        }

        //notify that we can queue new tasks
        loadNextPage();
    }

    /**
     * Broadcasts with no page details, then removes the entry and continues with the next pending
     * page through onPageLoadStarted.
     */
    @Override
    public void onPageLoadFailed(Key.Page pageKey) {
        //broadcast locally that the page load failed
        Intent pageLoadedIntent = new Intent(PreviewService.Contract.ACTION_PAGE_LOAD_ERROR);
        broadcastLocally(pageLoadedIntent);
        //Goes forward with task progress.
        onPageLoadStarted(pageKey);
    }

    /**
     * Every cached page is lost, so isCached is false for it until it is queued and loaded again.
     * System.gc only requests a collection. The new caches get the same sizes, from memoryClassMb
     * and memoryCacheBytes.
     */
    @Override
    public void onAllPagesFinished() {
        //release the references held on the bitmap pool and the cache, then recreate them
        bitmapPool = null;
        memoryCache = null;

        // Force GC
        System.gc();

        initCaches();
    }

    /**
     * Skips pages already cached or already holding an entry in runningTasks, so repeated requests
     * for one page do not start duplicate loads.
     */
    private void queuePage(Key key) {
        if (!(key instanceof Key.Page)) {
            throw new IllegalArgumentException("Key not recognized");
        }

        if (!isInMemoryCache(key) && runningTasks.get(key) == null) {
            Key.Page pageKey = (Key.Page) key;
            //always push the requested page on top of the stack
            pendingPages.push(pageKey);
            loadNextPage();
        }
    }

    /**
     * Reads page and page count from the memory cache; returns null when the page is not cached
     * yet.
     */
    private Result fetchResult(Key key) {
        if (!isInMemoryCache(key)) {
            return null;
        }

        if (!(key instanceof Key.Page)) {
            throw new IllegalArgumentException("Key not recognized");
        }

        Key.Page pageKey = (Key.Page) key;
        Key.Count countKey = Key.createCountKey(key.getPath(), key.getId());
        DefaultDocumentPage documentPage = memoryCache.getPage(pageKey);
        int pageCount = memoryCache.getPageCount(countKey);
        return new Result(documentPage, pageCount);
    }

    /**
     * Pops until it finds a page not in the memory cache, then starts a task for it if a slot is
     * free or pushes it back if not. Example: page 3 below page 5, page 5 cached, one task
     * running: page 5 is dropped, page 3 is popped and pushed back to wait.
     */
    private void loadNextPage() {
        //try to pop one available page from the pending pages stack
        if (pendingPages.isEmpty()) {
            return;
        }

        Key.Page poppedKey = pendingPages.pop();
        //skip pages that are already in the cache
        while (isInMemoryCache(poppedKey)) {
            //empty stack => no page to load
            if (pendingPages.isEmpty()) {
                return;
            }

            poppedKey = pendingPages.pop();
        }

        //check if there is room to launch another concurrent page load task
        if (runningTasks.size() < TASK_LIMIT) {
            // Integer division; for example 90,000,000 / 3 gives 30,000,000 bytes.
            int memoryBudget = memoryCacheBytes / PAGE_BUDGET_DIVISOR;
            Path requestedPath = poppedKey.getPath();
            AsyncTask<Void, Void, Result> task = null;
            // Local files get a task only when PreviewHelper reports type 1; other local types
            // leave task null. Every non-local path uses LoadTPM3PageTask.
            if (requestedPath instanceof Path.Local) {
                //1 is the image file type
                if (PreviewHelper.getFileType(poppedKey.getPath()).intValue() == 1) {
                    task = new LoadImagesPageTask(PreviewService.this, poppedKey, bitmapPool, diskCache, PreviewService.this, memoryBudget);
                }
            } else {
                task = new LoadTPM3PageTask(PreviewService.this, poppedKey, bitmapPool, diskCache, PreviewService.this, memoryBudget);
            }
            // An unsupported local file is reported as a load error; onPageLoadFailed then calls
            // back into loadNextPage, so the next pending page is tried.
            if (task == null) {
                onPageLoadFailed(poppedKey);
                return;
            }
            // Put in the map before execute, so a listener callback made while the task starts
            // finds the entry to remove.
            runningTasks.put(poppedKey, task);
            task.execute();

            Logz.logDebug(logTag, "** Requesting page: " + poppedKey.getPageIndex());
        } else {
            //put the consumed page again in the stack
            pendingPages.push(poppedKey);
        }
    }

    /**
     * Cancels each task with interruption but leaves the map entries in place; an exception from
     * one cancel is swallowed so the rest are still tried.
     */
    private void cancelRunningTasks() {
        if (runningTasks.isEmpty()) {
            return;
        }

        Set<Key> keys = runningTasks.keySet();
        for (Key key : keys) {
            try {
                AsyncTask task = runningTasks.get(key);
                task.cancel(true);
            } catch (Exception e) {
                //ignored
            }
        }
    }

    /**
     * Manages the lifetime of the service, through much simpler contract
     * {@link #scheduleShutdown(long)},
     * {@link #cancelPending()}
     */
    private static class ShutDownTimer {

        private static final String TIMER_TAG = "ShutDownTimer";
        /**
         * A daemon Timer thread, so it does not keep the process alive; every ShutDownTask runs on
         * it.
         */
        private final Timer timer = new Timer(TIMER_TAG, true);
        /**
         * Holds only the task scheduled last; cancelPending acts on this one.
         */
        private TimerTask task;
        private PreviewService service;

        private ShutDownTimer(PreviewService service) {
            this.service = service;
        }

        /**
         * Schedules one stopSelf on the service after delay milliseconds.
         */
        public void scheduleShutdown(long delay) {
            task = new ShutDownTask(service);
            timer.schedule(task, delay);
        }

        /**
         * @return true if a pending task was canceled or there is no task to cancel, false if the
         * task could not be cancelled ( a shutDown might already be taking place )
         */
        public boolean cancelPending() {
            if (task != null) {
                //true if this call prevented the scheduled shutdown
                boolean allowUnBind = task.cancel();
                task = null;
                //required, otherwise cancelled tasks will not release the object that hold
                timer.purge();
                return allowUnBind;
            }

            return true;
        }

        /**
         * Stops the service when the timer fires and then drops its reference; run and cancel both
         * lock on the service instance.
         */
        private static class ShutDownTask extends TimerTask {

            private PreviewService service;

            private ShutDownTask(PreviewService service) {
                this.service = service;
            }

            @Override
            public void run() {
                // The lock keeps run and cancel from interleaving; after either one, the reference
                // is null.
                synchronized (service) {
                    service.stopSelf();
                    service = null;
                }
            }

            @Override
            public boolean cancel() {
                // Drops the reference so the timer queue no longer holds the service, then lets
                // TimerTask.cancel report whether the run was prevented.
                synchronized (service) {
                    service = null;
                }
                return super.cancel();
            }
        }
    }
}

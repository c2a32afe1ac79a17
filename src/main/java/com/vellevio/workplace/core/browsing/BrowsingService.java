/*
 * Runs file-browsing work in a background IntentService. Callers build request Intents with the
 * Contract factories. onStart handles cancel requests at once and registers copy and move jobs,
 * and onHandleIntent sends each queued request to a handler on the single worker thread. Handlers
 * call the server through requesters from Dependencies or the device through FileSystem, then
 * broadcast an ACTION_RESPONSE_* Intent that carries the original request bundle. Transfer
 * progress lives in the static jobInfos map, guarded by the BrowsingService.class lock, and feeds
 * NotificationHelper; per-path failures go out on the EventBus as FileJobInfo arrays.
 */
package com.vellevio.workplace.core.browsing;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.account.ccs.configuration.FolderType;
import com.vellevio.android.httplibrary.bookmark.Json;
import com.vellevio.android.httplibrary.exception.MultiSelectException;
import com.vellevio.android.httplibrary.exception.StatusRequestException;
import com.vellevio.android.httplibrary.file.RemoteArchive;
import com.vellevio.android.httplibrary.file.RemoteFile;
import com.vellevio.android.httplibrary.file.RemoteFolder;
import com.vellevio.android.httplibrary.request.browse.BrowseRequester;
import com.vellevio.android.httplibrary.request.export.ExportRequester;
import com.vellevio.android.httplibrary.request.faulttolerant.NetworkUpdateCallback;
import com.vellevio.android.httplibrary.request.faulttolerant.download.FaultTolerantDownloadManager;
import com.vellevio.android.httplibrary.request.faulttolerant.upload.FaultTolerantUploadManager;
import com.vellevio.android.httplibrary.request.files.FileOperationResponse;
import com.vellevio.android.httplibrary.request.files.FileRequester;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.vellevio.android.httplibrary.request.smartfiling.SmartFilingLocation;
import com.vellevio.android.httplibrary.request.smartfiling.SmartFilingRequester;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.database.FileJobInfo;
import com.vellevio.workplace.core.browsing.filestatus.FileStatusHelper;
import com.vellevio.workplace.core.browsing.path.FileSystem;
import com.vellevio.workplace.core.browsing.path.FileSystemImpl;
import com.vellevio.workplace.core.browsing.path.LocalPathNotRecognizedException;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathOperation;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.browsing.sorting.SortManager;
import com.vellevio.workplace.core.browsing.ui.NotificationHelper;
import com.vellevio.workplace.core.browsing.utils.IdGenerator;
import com.vellevio.workplace.core.browsing.utils.MediaStoreManager;
import com.vellevio.workplace.core.content.IntentBus;
import com.vellevio.workplace.core.content.IntentBusImpl;
import com.vellevio.workplace.core.errorhandling.ExceptionManager;
import com.vellevio.workplace.core.errorhandling.FeedbackToast;
import com.vellevio.workplace.core.printing.ui.UploadFileDialogFragment;
import com.vellevio.workplace.core.providers.http.BrowseRequesterProvider;
import com.vellevio.workplace.core.providers.http.ExportRequesterProvider;
import com.vellevio.workplace.core.providers.http.FileRequesterProvider;
import com.vellevio.workplace.core.providers.http.SmartFilingRequesterProvider;
import com.vellevio.workplace.core.time.SystemTimeSource;
import com.vellevio.workplace.core.time.TimeSource;
import com.vellevio.workplace.core.utils.AccessRights;
import com.vellevio.workplace.core.utils.RightsHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.greenrobot.eventbus.EventBus;

public class BrowsingService extends IntentService {

    /**
     * Common prefix of every extra key and response action name declared in this class, including
     * those in Contract.
     */
    private static final String NAME_PREFIX = GenericUtils.getPackageDescription(BrowsingService.class);

    private static final String TAG = GenericUtils.getClassSimpleName(BrowsingService.class);

    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread that runs
     * onHandleIntent.
     */
    private static final String WORKER_NAME = "worker";

    private static final String KEY_PATH = NAME_PREFIX + ".path";

    private static final String KEY_PATHS = NAME_PREFIX + ".paths";

    private static final String KEY_FILE_INFOS = NAME_PREFIX + ".fileInfos";

    private static final String KEY_PATH_DEST = NAME_PREFIX + ".pathDest";

    private static final String KEY_NEW_NAME = NAME_PREFIX + ".newName";

    private static final String KEY_CATEGORY = NAME_PREFIX + ".category";

    private static final String KEY_ORDER = NAME_PREFIX + ".order";

    private static final String KEY_DATE = NAME_PREFIX + ".date";

    private static final String KEY_JOB_ID = NAME_PREFIX + ".jobId";

    private static final String KEY_SHOW_NOTIFICATION = NAME_PREFIX + ".showNotification";

    private static final String KEY_SHARED_PROJECT_GUID = NAME_PREFIX + ".sharedProjectGuid";

    private static final String KEY_IS_VERSION = NAME_PREFIX + ".isVersion";

    /**
     * Public because it is used in two places: a copy request reads it as the name for the copied
     * file, and the check-upload-location response uses it to return the name with any copy suffix
     * removed.
     */
    public static final String EXTRA_DEST_FILE_NAME = NAME_PREFIX + ".destFileName";

    /**
     * Read only by the remote-to-local branch of handleTransfer, which hands it to
     * FaultTolerantDownloadManager.startDownload. Requests built without it default to false.
     */
    private static final String KEY_CACHE_FILE = NAME_PREFIX + ".cacheFile";

    private static final int FLAG_OFF = 0;
    private static final int FLAG_ON = 1;
    private static final int OPERATION_FLAGS_NONE = 0;
    private static final int OPERATION_FLAGS_DEFAULT = 1;
    private static final int OPERATION_FLAGS_EXPORT = 2;
    private static final int OPERATION_FLAGS_TRANSFER = 3;

    private static final int PROGRESS_START = 0;
    private static final int PROGRESS_DONE = 100;

    /**
     * Used by browseLocal to order a local listing before it is turned into FileInfo items.
     */
    private static final Path.AbstractLocal.FolderFirstComparator FOLDER_FIRST_COMPARATOR =
            new Path.AbstractLocal.FolderFirstComparator();
    /**
     * Orders smart-filing suggestions: a location flagged as origin comes before one that is not,
     * and otherwise the larger access value comes first. Example: accessed values 500 and 300 give
     * compare(500, 300) = -1, so 500 is listed first.
     */
    private static final Comparator<SmartFilingLocation> LOCATION_COMPARATOR = new Comparator<SmartFilingLocation>() {
        @Override
        public int compare(SmartFilingLocation lhs, SmartFilingLocation rhs) {
            boolean lhsOrigin = lhs.isOrigin();
            boolean rhsOrigin = rhs.isOrigin();

            if (lhsOrigin && !rhsOrigin) {
                return -1;
            } else if (!lhsOrigin && rhsOrigin) {
                return 1;
            }

            long lhsAccessed = lhs.getAccessed();
            long rhsAccessed = rhs.getAccessed();

            // Equal access values compare as 0, and Collections.sort is stable, so such locations
            // keep the order the server returned them in.
            if (lhsAccessed == rhsAccessed) {
                return 0;
            }

            // most recently accessed first
            return lhsAccessed <= rhsAccessed ? 1 : -1;
        }
    };

    /**
     * Builds DependenciesImpl on first use and returns the same static instance until
     * setDependencies replaces it. Every requester, the event bus, notifications, time and file
     * system go through this accessor.
     */
    private static synchronized Dependencies getDependencies() {
        if (dependencies == null) {
            dependencies = new DependenciesImpl();
        }

        return dependencies;
    }

    /**
     * Static, so one set of dependencies serves every instance of the service and every transfer
     * callback.
     */
    private static Dependencies dependencies;

    /**
     * Built in the constructor. Later it posts error toasts from deleteRemotePaths, so that UI
     * work leaves the worker thread.
     */
    private Handler handler;

    /**
     * Reset at the start of each downloadFiles or uploadLocalFiles call. A success callback writes
     * it, and the worker reads it after the latch is released. So it holds the result of the last
     * file that succeeded, or null if none did.
     */
    private String lastDownloadedPath;
    private String lastUploadedPath;

    /**
     * Keyed by the job id that onStart derives from the time source. Every read and write happens
     * under the BrowsingService.class lock, because the main thread (onStart), the worker and the
     * transfer callbacks all touch it. An entry leaves the map when every one of its paths reaches
     * progress 100, or when a cancel drops it.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Long, FileJobInfo> jobInfos = new HashMap<>();

    /**
     * Set by handleTransfer on the worker thread. The progress helpers use it to find the job that
     * the running transfer belongs to.
     */
    private static long currentJobId;

    /**
     * Set by a cancel request on the main thread in onStart. It is cleared when the next copy,
     * move or picture upload is started. The worker loops read it between files, and the transfer
     * callbacks read it during a file, to stop early.
     */
    private static final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * new Handler() with no arguments binds to the looper of the creating thread. The system
     * builds the service on the main thread, so posted runnables run there and not on the worker.
     */
    public BrowsingService() {
        super(WORKER_NAME);

        handler = new Handler();
    }

    /**
     * EventBus payload posted by downloadFiles while a download runs. It carries the first source
     * path and the percent reported by the download manager.
     */
    public static class ProgressEvent {

        private final Path path;

        private final int progress;

        public ProgressEvent(Path path, int progress) {
            this.path = path;
            this.progress = progress;
        }

        public int getProgress() {
            return progress;
        }

        public Path getPath() {
            return path;
        }
    }

    /**
     * EventBus payload posted by handleTransfer after a single remote file has been downloaded.
     * The local path is null when the download failed, was cancelled or was interrupted.
     */
    public static class BlockingDownloadRequest {

        private final Path path;

        private final String localPath;

        public BlockingDownloadRequest(Path path, String fullLocalFilePath) {
            this.path = path;
            localPath = fullLocalFilePath;
        }

        public String getLocalPath() {
            return localPath;
        }

        public Path getPath() {
            return path;
        }
    }

    /**
     * Mutable box that lets an anonymous transfer callback reach the manager object. The callback
     * must be written before the manager is constructed, so it cannot capture the manager
     * directly.
     */
    private static class AnythingHolder<T> {

        private T value;
    }

    /**
     * Runs on the IntentService worker thread, one request at a time in queue order, so the
     * handlers never run concurrently with each other. REQUEST_CANCEL never arrives here because
     * onStart returns before queuing it. Any other unknown code throws IllegalArgumentException.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent workIntent) {
        Bundle requestBundle = workIntent.getExtras();
        int requestCode = requestBundle.getInt(Contract.EXTRA_REQUEST_CODE);

        if (requestCode == Contract.REQUEST_BROWSE) {
            handleBrowse(requestBundle);
        } else if (requestCode == Contract.REQUEST_MKDIR) {
            handleMkdir(requestBundle);
        } else if (requestCode == Contract.REQUEST_RENAME) {
            handleRename(requestBundle);
        } else if (requestCode == Contract.REQUEST_DELETE) {
            handleDelete(requestBundle);
        } else if (requestCode == Contract.REQUEST_COPY) {
            handleCopy(requestBundle);
        } else if (requestCode == Contract.REQUEST_MOVE) {
            handleMove(requestBundle);
        } else if (requestCode == Contract.REQUEST_EXPORT_TO_PDF) {
            handleExportPdf(requestBundle);
        } else if (requestCode == Contract.REQUEST_EXPORT_TO_ZIP) {
            handleExportZip(requestBundle);
        } else if (requestCode == Contract.REQUEST_EXPORT_TO_UNZIP) {
            handleExportUnzip(requestBundle);
        } else if (requestCode == Contract.REQUEST_CHECK_UPLOAD_LOCATION) {
            checkUploadLocation(requestBundle);
        } else if (requestCode == Contract.REQUEST_UPLOAD_PICTURE) {
            handleUploadPicture(requestBundle);
        } else if (requestCode == Contract.REQUEST_ADD_FAVORITE) {
            handleAddFavorite(requestBundle);
        } else if (requestCode == Contract.REQUEST_DELETE_FAVORITE) {
            handleDeleteFavorite(requestBundle);
        } else if (requestCode == Contract.REQUEST_ENUMERATE_FAVORITES) {
            handleEnumerateFavorites(requestBundle);
        } else if (requestCode == Contract.REQUEST_SET_SORT) {
            handleSetSort(requestBundle);
        } else if (requestCode == Contract.REQUEST_GET_SORT) {
            handleGetSort(requestBundle);
        } else if (requestCode == Contract.REQUEST_EXTRACT_VERSION) {
            handleExtractVersion(requestBundle);
        } else {
            throw new IllegalArgumentException("Request type: " + requestCode + " not recognized");
        }
    }

    /**
     * Runs on the main thread before the IntentService queues the intent for the worker. Because
     * of that, a cancel takes effect immediately instead of waiting behind queued transfers, and a
     * copy or move job is registered as soon as it is requested.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        int requestCode = intent.getIntExtra(Contract.EXTRA_REQUEST_CODE, -1);
        if (requestCode == Contract.REQUEST_CANCEL) {
            // The class lock is needed because the worker and transfer callbacks change jobInfos
            // and read currentJobId at the same time.
            synchronized (BrowsingService.class) {
                cancelled.set(true);

                // only the job that is currently running is kept
                Iterator<Map.Entry<Long, FileJobInfo>> jobInfoEntryIterator = jobInfos.entrySet().iterator();

                while (jobInfoEntryIterator.hasNext()) {
                    if (jobInfoEntryIterator.next().getKey() != currentJobId) {
                        jobInfoEntryIterator.remove();
                    }
                }

                // Clears the progress notification. The running transfer notices the flag on its
                // next progress callback or before its next file.
                getDependencies().getNotificationHelper().cancelProgress(getApplicationContext());

                // Returning before super.onStart means the cancel intent is never queued, so
                // onHandleIntent does not see it.
                return;
            }
        } else if (requestCode == Contract.REQUEST_MOVE || requestCode == Contract.REQUEST_COPY) {
            // A new copy or move clears a previous cancel, so this job and any still-queued
            // transfers run when the worker reaches them.
            cancelled.set(false);

            Parcelable[] paths = intent.getParcelableArrayExtra(KEY_PATHS);
            long jobId = getDependencies().getTimeSource().currentTimeMillis();

            synchronized (BrowsingService.class) {
                Path destPath = intent.getParcelableExtra(KEY_PATH_DEST);
                // Every source path gets an initial state built with createStates(paths, 1, 0).
                // This puts the job into jobInfos, which the notification helpers read, before the
                // worker starts it.
                FileJobInfo.PathStateInfo[] pathStateIdInfos = FileJobInfo.createStates(
                        Arrays.copyOf(paths, paths.length, Path[].class), 1, 0);

                FileJobInfo fileJobInfo = new FileJobInfo(jobId, requestCode, pathStateIdInfos, destPath);

                jobInfos.put(jobId, fileJobInfo);
            }

            // The worker reads the job id back in handleTransfer to set currentJobId. Because it
            // sits in the request bundle, it is also echoed in the response.
            intent.putExtra(KEY_JOB_ID, jobId);
        } else if (requestCode == Contract.REQUEST_UPLOAD_PICTURE) {
            // An upload of pictures is a new transfer too.
            cancelled.set(false);
        }

        // Queues every request except a cancel for onHandleIntent on the worker thread.
        super.onStart(intent, startId);
    }

    /**
     * Stores the sort choice for this path. When the request leaves out category or order, the
     * values 0 and 10 are used. The response only echoes the request.
     */
    private void handleSetSort(Bundle requestBundle) {
        Path path = requestBundle.getParcelable(KEY_PATH);
        int category = requestBundle.getInt(KEY_CATEGORY, 0);
        int order = requestBundle.getInt(KEY_ORDER, 10);

        SortManager.saveSortPreference(this, path, category, order);

        sendResponse(buildRequestIntent(Contract.ACTION_RESPONSE_SET_SORT, requestBundle));
    }

    /**
     * Reads the stored (category, order) pair for the path through SortManager and returns both
     * values as extras.
     */
    private void handleGetSort(Bundle requestBundle) {
        Path path = requestBundle.getParcelable(KEY_PATH);

        Pair<Integer, Integer> categoryOrPair = SortManager.loadSortPreference(this, path);
        int category = categoryOrPair.first;
        int order = categoryOrPair.second;

        Intent result = buildRequestIntent(Contract.ACTION_RESPONSE_GET_SORT, requestBundle);
        result.putExtra(Contract.EXTRA_CATEGORY, category);
        result.putExtra(Contract.EXTRA_ORDER, order);

        sendResponse(result);
    }

    /**
     * Bookmarks are server-side, so GenericUtils.checkState is given a false condition for a local
     * path. Errors raised while adding are handled inside addFavorite, so the response is
     * broadcast whether or not the server call worked.
     */
    private void handleAddFavorite(Bundle requestBundle) {
        Path path = requestBundle.getParcelable(KEY_PATH);
        GenericUtils.checkState(!(path instanceof Path.AbstractLocal),
                "Can't add a bookmark of a local path, was: " + path);
        addFavorite(path);
        sendResponse(buildRequestIntent(Contract.ACTION_RESPONSE_ADD_FAVORITE, requestBundle));
    }

    private void handleDeleteFavorite(Bundle requestBundle) {
        Path path = requestBundle.getParcelable(KEY_PATH);
        GenericUtils.checkState(!(path instanceof Path.AbstractLocal),
                "Can't delete a bookmark of a local path, was: " + path);
        deleteFavorite(path);
        sendResponse(buildRequestIntent(Contract.ACTION_RESPONSE_DELETE_FAVORITE, requestBundle));
    }

    /**
     * getFavorites returns null after a failed request, so the EXTRA_FAVORITES extra may be null
     * in the response.
     */
    private void handleEnumerateFavorites(Bundle requestBundle) {
        ArrayList<Json.EnumerateBookmarks.Bookmark> favorites = getFavorites();
        Intent result = buildRequestIntent(Contract.ACTION_RESPONSE_ENUMERATE_FAVORITES, requestBundle);
        result.putParcelableArrayListExtra(Contract.EXTRA_FAVORITES, favorites);
        sendResponse(result);
    }

    /**
     * The sources arrive as full path strings, not as Path parcelables, and are turned into local
     * paths here before uploading.
     */
    private void handleUploadPicture(Bundle requestBundle) {
        Path destPath = requestBundle.getParcelable(KEY_PATH_DEST);
        GenericUtils.checkState(!(destPath instanceof Path.AbstractLocal),
                "Can't upload picture to local path, was: " + destPath);

        try {
            ArrayList<String> srcFilesPathString = requestBundle.getStringArrayList(KEY_PATHS);
            ArrayList<Path.AbstractLocal> srcPaths = new ArrayList<>();
            // If any string cannot be recognised as a local path, LocalPathNotRecognizedException
            // skips the whole upload, including the files before it. The response is still
            // broadcast below.
            for (String pathString : srcFilesPathString) {
                srcPaths.add(Path.AbstractLocal.fromFullPath(pathString));
            }

            // Pictures are copied, not moved (deleteSource false), with a notification shown. A
            // null destination name lets each file keep its own name.
            uploadLocalFiles(
                    srcPaths.toArray(new Path.AbstractLocal[srcPaths.size()]),
                    destPath, false, true, null);
        } catch (LocalPathNotRecognizedException ignored) {
        }

        sendResponse(buildRequestIntent(Contract.ACTION_RESPONSE_UPLOAD_PICTURE, requestBundle));
    }

    /**
     * exportFile handles its own failures, so the response is always broadcast. Listeners learn
     * about failures through the EventBus path-failure report, not through this Intent.
     */
    private void handleExportPdf(Bundle requestBundle) {
        Path path = requestBundle.getParcelable(KEY_PATH);

        exportFile(path, "pdf");

        sendResponse(buildRequestIntent(Contract.ACTION_RESPONSE_EXPORT_TO_PDF, requestBundle));
    }

    private void handleExportUnzip(Bundle requestBundle) {
        Path path = requestBundle.getParcelable(KEY_PATH);

        exportFile(path, "unzip");

        sendResponse(buildRequestIntent(Contract.ACTION_RESPONSE_EXPORT_TO_UNZIP, requestBundle));
    }

    /**
     * Every selected entry is zipped into one archive. Only bare names go to the server, and they
     * are resolved against the parent folder of the first entry.
     */
    private void handleExportZip(Bundle requestBundle) {
        ArrayList<FileInfo> fileInfos = requestBundle.getParcelableArrayList(KEY_FILE_INFOS);

        ArrayList<String> filenames = new ArrayList<>();
        ArrayList<Path> paths = new ArrayList<>();

        for (FileInfo fileInfo : fileInfos) {
            paths.add(fileInfo.getPath());
            filenames.add(fileInfo.getPath().getName());
        }

        try {
            // The first entry names the archive and decides where it goes. A folder gets its own
            // name plus ".zip"; a file gets its name passed through FilenameUtils.removeExtension plus ".zip".
            // The archive goes into that entry's parent folder. An empty list throws here and ends
            // in the outer catch with no paths to report.
            FileInfo file = fileInfos.get(0);
            Path path = file.getPath();

            String zipPathName = file.isFolder() ? (path.getName() + ".zip") :
                    (FilenameUtils.removeExtension(path.getName()) + ".zip");

            Path exportFilePath = Path.valueOf(path.getParentPath(), zipPathName);
            String exportFilePathBackSlash = PathUtils.toBackslashPath(exportFilePath);

            // projectGuid, taken from the first entry, is non-null only for a Path.ProjectRemote,
            // which sends the request to that project's storage.
            ExportRequester requester = getDependencies().createExportRequester(this);

            String projectGuid = path instanceof Path.ProjectRemote ?
                    ((Path.ProjectRemote) path).getProjectGuid() : null;

            // A file-status row is stored before the server call. Its id lets the outcome either
            // remove the row or replace it with the failure detail.
            long repoExportId = FileStatusHelper.insertFileStatus(this, "zip", exportFilePath, false, filenames);

            boolean fileStatusHelperSuccess = true;

            try {
                String[] filenameArray = new String[filenames.size()];
                filenameArray = filenames.toArray(filenameArray);

                // The arguments 0 and 2 are passed exactly as they stand. The source folder is the
                // first entry's parent, in backslash form.
                requester.exportZip(
                        0,
                        exportFilePathBackSlash,
                        2,
                        filenameArray,
                        PathUtils.toBackslashPath(path.getParentPath()),
                        projectGuid);
            } catch (StatusRequestException e) {
                // answer right away without asking for a content refresh
                Intent response = buildRequestIntent(Contract.ACTION_RESPONSE_EXPORT_TO_ZIP, requestBundle);
                response.putExtra("keyRefreshContent", false);
                sendResponse(response);

                // Clearing the flag keeps the status row, which now holds the request detail, and
                // the return skips the final response. A StatusRequestException therefore produces
                // exactly one response, and that one has keyRefreshContent set to false.
                fileStatusHelperSuccess = false;

                FileStatusHelper.updateFileStatus(this, repoExportId, e.getRequestDetail());
                return;
            } finally {
                // The finally block also runs after the return in the catch. The flag makes sure
                // the status row is deleted only when the export call returned normally.
                if (fileStatusHelperSuccess) {
                    FileStatusHelper.deleteFileStatus(this, repoExportId);
                }
            }
        } catch (Exception e) {
            Logz.logWarnWithThrowable(TAG, "Exception in export()", e);
            Path[] paths2 = paths.toArray(new Path[paths.size()]);
            int requestCode = getRequestCodeForOperation("zip");
            reportPathsFailure(paths2, requestCode, e);
            ExceptionManager.getInstance().handleException(this, e);
        }

        sendResponse(buildRequestIntent(Contract.ACTION_RESPONSE_EXPORT_TO_ZIP, requestBundle));
    }

    /**
     * The date given in the request becomes part of the copy's name through buildVersionName.
     * Failures go only to ExceptionManager.
     */
    private void handleExtractVersion(Bundle requestBundle) {
        Path path = requestBundle.getParcelable(KEY_PATH);
        long dateMillis = requestBundle.getLong(KEY_DATE);

        extractVersion(path, dateMillis);

        sendResponse(buildRequestIntent(Contract.ACTION_RESPONSE_EXTRACT_VERSION, requestBundle));
    }

    /**
     * Sends the path in backslash form, and adds the project GUID when the path belongs to a
     * shared project. Errors are logged and passed to ExceptionManager, never rethrown.
     */
    private void addFavorite(Path path) {
        try {
            String pathString = PathUtils.toBackslashPath(path);

            String projectGuid = path instanceof Path.ProjectRemote ?
                    ((Path.ProjectRemote) path).getProjectGuid() : null;

            getDependencies().createBrowseRequester(this).addBookmark(pathString, projectGuid);
        } catch (Exception e) {
            Logz.logErrorWithThrowable(TAG, "Exception during addFavorite() for path: " + path, e);
            ExceptionManager.getInstance().handleException(this, e);
        }
    }

    /**
     * Returns the server's bookmark list, or null if the request threw.
     */
    private ArrayList<Json.EnumerateBookmarks.Bookmark> getFavorites() {
        try {
            ArrayList<Json.EnumerateBookmarks.Bookmark> bookmarks =
                    getDependencies().createBrowseRequester(this).enumerateBookmarks();

            return bookmarks;
        } catch (Exception e) {
            Logz.logErrorWithThrowable(TAG, "Exception during enumerateFavorites()", e);
            ExceptionManager.getInstance().handleException(this, e);
        }

        return null;
    }

    /**
     * Mirrors addFavorite, with the same path conversion and error handling, but calls
     * deleteBookmark.
     */
    private void deleteFavorite(Path path) {
        try {
            String pathString = PathUtils.toBackslashPath(path);

            String projectGuid = path instanceof Path.ProjectRemote ?
                    ((Path.ProjectRemote) path).getProjectGuid() : null;

            getDependencies().createBrowseRequester(this).deleteBookmark(pathString, projectGuid);
        } catch (Exception e) {
            Logz.logErrorWithThrowable(TAG, "Exception during deleteFavorite() for path: " + path, e);
            ExceptionManager.getInstance().handleException(this, e);
        }
    }

    /**
     * Builds a list of suggested remote upload folders for a file. Each server suggestion becomes
     * either a shared-project path or a plain remote path, in the order set by
     * LOCATION_COMPARATOR.
     */
    private void checkUploadLocation(Bundle requestBundle) {
        ArrayList<Path> paths = new ArrayList<>();
        String newName = null;

        try {
            Path srcPath = requestBundle.getParcelable(KEY_PATH);

            SmartFilingRequester smartFilingRequester = getDependencies()
                    .createSmartFilingRequester(this);
            // The query uses the name with any copy suffix removed. The same name goes back as
            // EXTRA_DEST_FILE_NAME, so a follow-up upload can use it. Example: Report - 2.docx is
            // looked up as Report.docx.
            newName = stripCopySuffix(srcPath.getName());
            List<SmartFilingLocation> smartFilingLocations = smartFilingRequester
                    .requestFileLocations(newName);

            Collections.sort(smartFilingLocations, LOCATION_COMPARATOR);

            for (SmartFilingLocation location : GenericUtils.nonNullList(smartFilingLocations)) {
                // A GUID that is null, empty or "." counts as no project, and the location falls
                // to the plain remote branch.
                if (location.getProjectGuid() != null && !location.getProjectGuid().isEmpty()
                        && !location.getProjectGuid().equals(".")) {
                    Project project = new Project();
                    project.setGuid(location.getProjectGuid());
                    project.setDisplayName(getApplicationContext().getString(R.string.sp_place_holder_project_name));

                    // backslashes become slashes and the leading separator is dropped
                    String path = location.getPath().replaceAll("\\\\", "/").substring(1);
                    // Example: the location \Team\Specs becomes the project path Team/Specs. The
                    // Project gets the GUID and a placeholder display name from resources, not the
                    // project's real name.
                    Path remote = new Path.ProjectRemote(path, project);
                    paths.add(remote);
                } else {
                    // Non-project locations are converted by PathUtils.fromLocationPath with the
                    // "remote" kind.
                    paths.add(PathUtils.fromLocationPath("remote", location.getPath()));
                }
            }

        } catch (Exception e) {
            ExceptionManager.getInstance().handleException(this, e);
        }

        Intent response = buildRequestIntent(Contract.ACTION_RESPONSE_CHECK_UPLOAD_LOCATION, requestBundle);
        response.putParcelableArrayListExtra(Contract.EXTRA_TARGETS, paths);
        response.putExtra(EXTRA_DEST_FILE_NAME, newName);

        sendResponse(response);
    }

    /**
     * Lists a folder, sorts the items with the sort preference stored for that path, and returns
     * the category and order too, so the receiver knows which sort was applied.
     */
    private void handleBrowse(Bundle requestBundle) {
        Path path = requestBundle.getParcelable(KEY_PATH);
        Pair<Integer, Integer> categoryOrPair = SortManager.loadSortPreference(this, path);
        int category = categoryOrPair.first;
        int order = categoryOrPair.second;

        // buildRequestedItem picks a local listing or a server browse from the path type. A failed
        // server browse gives an item with type -1 and no entries.
        RequestedRemoteItem remoteItem = buildRequestedItem(path);
        ArrayList<FileInfo> fileInfos = remoteItem.getItems();

        SortManager.sort(fileInfos, category, order);

        Intent response = buildRequestIntent(Contract.ACTION_RESPONSE_BROWSE, requestBundle);

        response.putExtra(Contract.EXTRA_CATEGORY, category);
        response.putExtra(Contract.EXTRA_ORDER, order);
        response.putExtra(Contract.EXTRA_FOLDER_CONTENT, remoteItem);
        sendResponse(response);
    }

    /**
     * Errors in mkdir are reported as path failures on the EventBus. The response only confirms
     * that the request was processed.
     */
    private void handleMkdir(Bundle requestBundle) {
        Path path = requestBundle.getParcelable(KEY_PATH);
        mkdir(path);

        sendResponse(buildRequestIntent(Contract.ACTION_RESPONSE_MKDIR, requestBundle));
    }

    /**
     * renamePath does nothing when newName equals the current name, but the response is sent
     * anyway.
     */
    private void handleRename(Bundle requestBundle) {
        Path path = requestBundle.getParcelable(KEY_PATH);
        String newName = requestBundle.getString(KEY_NEW_NAME);

        renamePath(path, newName);

        sendResponse(buildRequestIntent(Contract.ACTION_RESPONSE_RENAME, requestBundle));
    }

    private void handleCopy(Bundle requestBundle) {
        handleTransfer(requestBundle, Contract.REQUEST_COPY);
    }

    private void handleMove(Bundle requestBundle) {
        handleTransfer(requestBundle, Contract.REQUEST_MOVE);
    }

    /**
     * Shared by copy and move, which differ only in removeSource. The source and destination kinds
     * pick one of four strategies: remote to remote on the server, local to local on the device,
     * local to remote by upload, and remote to local by download.
     */
    private void handleTransfer(Bundle requestBundle, int requestCode) {
        boolean removeSource = requestCode == Contract.REQUEST_MOVE;

        // A cancel that arrived after this job was queued makes the job answer at once without
        // transferring anything.
        if (cancelled.get()) {
            sendResponse(buildRequestIntent(removeSource ?
                    Contract.ACTION_RESPONSE_MOVE : Contract.ACTION_RESPONSE_COPY, requestBundle));
            return;
        }

        currentJobId = requestBundle.getLong(KEY_JOB_ID);

        Parcelable[] parcelables = requestBundle.getParcelableArray(KEY_PATHS);

        // A missing or empty source array ends the request without broadcasting a response.
        if (parcelables == null || parcelables.length == 0) {
            return;
        }

        Path[] srcPaths = Arrays.copyOf(parcelables, parcelables.length, Path[].class);

        // The first source alone decides below whether the whole batch is local, so the paths are
        // checked against each other first.
        PathUtils.validateSameLocation(srcPaths);

        Path destPath = requestBundle.getParcelable(KEY_PATH_DEST);

        boolean isDestLocal = destPath instanceof Path.AbstractLocal;

        boolean isSrcLocal = srcPaths[0] instanceof Path.AbstractLocal;

        // Defaults to true, so requests built without the flag show progress notifications.
        boolean showNotification = requestBundle.getBoolean(KEY_SHOW_NOTIFICATION, true);

        String destFileName = requestBundle.getString(EXTRA_DEST_FILE_NAME);

        boolean cacheFile = requestBundle.getBoolean(KEY_CACHE_FILE, false);

        // Both remote: one server-side copy or move call, with no bytes passing through the
        // device.
        if (!isSrcLocal && !isDestLocal) {
            copyOrMoveRemote(srcPaths, destPath, removeSource);
        } else if (isSrcLocal && isDestLocal) {
            Path.AbstractLocal[] localPaths = Arrays.copyOf(srcPaths, srcPaths.length, Path.AbstractLocal[].class);
            copyOrMoveLocals(localPaths, (Path.AbstractLocal) destPath, removeSource);
        } else if (isSrcLocal) {
            Path.AbstractLocal[] srcLocalPaths = Arrays.copyOf(srcPaths, srcPaths.length, Path.AbstractLocal[].class);
            String uploadedPath = uploadLocalFiles(srcLocalPaths, destPath, removeSource, showNotification, destFileName);

            EventBus eventBus = getDependencies().getEventBus();

            // A single-file upload also wakes a waiting UploadFileDialogFragment, if one is
            // subscribed, with the remote path the server returned. That path is null when the
            // upload failed or was cancelled.
            if (srcPaths.length == 1 &&
                    srcPaths[0] instanceof Path.AbstractLocal) {

                if (eventBus.hasSubscriberForEvent(UploadFileDialogFragment.BlockingUploadRequest.class)) {
                    Path blockingSrc = srcPaths[0];
                    eventBus.post(new UploadFileDialogFragment.BlockingUploadRequest(blockingSrc, uploadedPath));
                }
            }
        } else {
            // The download writes into destPath. destFileName renames the file and cacheFile is
            // passed on to the download manager.
            String downloadedPath = downloadFiles(srcPaths, (Path.AbstractLocal) destPath, destFileName,
                    removeSource, showNotification, cacheFile);

            EventBus eventBus = getDependencies().getEventBus();

            // Same for downloads: a single remote source posts a BlockingDownloadRequest, but only
            // when something is subscribed for that event type.
            if (srcPaths.length == 1 &&
                    !(srcPaths[0] instanceof Path.AbstractLocal)) {

                if (eventBus.hasSubscriberForEvent(BlockingDownloadRequest.class)) {
                    Path blockingSrc = srcPaths[0];
                    eventBus.post(new BlockingDownloadRequest(blockingSrc, downloadedPath));
                }
            }
        }

        sendResponse(buildRequestIntent(removeSource ? Contract.ACTION_RESPONSE_MOVE : Contract.ACTION_RESPONSE_COPY,
                requestBundle));
    }

    /**
     * Deletes a mixed selection. Local and remote paths are split into two typed arrays, the
     * remote batch is deleted on the server, and then the local files are deleted from the device.
     */
    private void handleDelete(Bundle requestBundle) {

        Parcelable[] parcelables = requestBundle.getParcelableArray(KEY_PATHS);
        Path[] paths = Arrays.copyOf(parcelables, parcelables.length, Path[].class);

        if (paths == null || paths.length == 0) {
            return;
        }

        PathUtils.validateSameLocation(paths);
        // The locals are counted first so that both arrays can be sized exactly before they are
        // filled.
        int numberOfLocals = 0;
        for (Path path : paths) {
            if (path instanceof Path.AbstractLocal) {
                numberOfLocals++;
            }
        }

        Path.AbstractLocal[] localPaths = new Path.AbstractLocal[numberOfLocals];
        Path[] remotePaths = new Path[paths.length - numberOfLocals];
        int remoteIndex = 0;
        int localIndex = 0;
        for (int i = 0; i < paths.length; i++) {
            if (paths[i] instanceof Path.AbstractLocal) {
                localPaths[localIndex++] = (Path.AbstractLocal) paths[i];
            } else {
                remotePaths[remoteIndex++] = paths[i];
            }
        }

        // The version flag becomes the notify argument. For version deletes, a multi-select server
        // error is shown as a toast instead of a path-failure report.
        boolean isVersion = requestBundle.getBoolean(KEY_IS_VERSION, false);
        deleteRemotePaths(remotePaths, isVersion);
        deleteLocals(localPaths);

        sendResponse(buildRequestIntent(Contract.ACTION_RESPONSE_DELETE, requestBundle));
    }

    /**
     * Dispatches on the path type: local and secure paths create a directory on the device, remote
     * and project paths ask the server. Every branch returns null.
     */
    private ArrayList<FileInfo> mkdir(Path path) {
        return path.execute(new PathOperation<ArrayList<FileInfo>>() {
            @Override
            public ArrayList<FileInfo> visitLocal(Path.Local path) {
                mkdirLocal(path);
                return null;
            }

            @Override
            public ArrayList<FileInfo> visitSecure(Path.Secure path) {
                mkdirLocal(path);
                return null;
            }

            @Override
            public ArrayList<FileInfo> visitRemote(Path.Remote path) {
                mkdirRemote(path);
                return null;
            }

            @Override
            public ArrayList<FileInfo> visitProjectRemote(Path.ProjectRemote path) {
                mkdirRemote(path);
                return null;
            }
        });
    }

    /**
     * Asks the server to create the entry under the parent folder, with the last argument 0 as
     * passed. Errors are reported as a REQUEST_MKDIR path failure and passed to ExceptionManager.
     */
    private void mkdirRemote(Path path) {
        try {
            String parentPath = PathUtils.toBackslashPath(path.getParentPath());
            FileRequester fileRequester = getDependencies().createFileRequester(this);
            String projectGuid = path instanceof Path.ProjectRemote ?
                    ((Path.ProjectRemote) path).getProjectGuid() : null;
            fileRequester.createFile(parentPath, path.getName(),
                    projectGuid,
                    0);
        } catch (Exception e) {
            Logz.logErrorWithThrowable(TAG, "Error during mkdirRemote request", e);
            reportPathFailure(path, Contract.REQUEST_MKDIR, e);
            ExceptionManager.getInstance().handleException(this, e);
        }
    }

    /**
     * FileSystem.createDirectory reports failure by returning false, not by throwing, so an
     * IOException is built here to carry the failure to listeners.
     */
    private void mkdirLocal(Path.AbstractLocal path) {
        FileSystem fileSystem = getDependencies().getFileSystem();
        boolean mkdirSuccess = fileSystem.createDirectory(path);
        if (!mkdirSuccess) {
            reportPathFailure(path, Contract.REQUEST_MKDIR, new IOException("local mkdir failed"));
        }
    }


    /**
     * Replaces the static dependencies used by every instance of the service and by later
     * getDependencies calls.
     */
    public synchronized void setDependencies(Dependencies dependencies) {
        BrowsingService.dependencies = dependencies;
    }

    /**
     * After a successful local rename, both the old and the new full paths are handed to
     * MediaStoreManager, so that both entries are scanned.
     */
    private void renameLocal(Path.AbstractLocal path, String newName) {
        FileSystem fileSystem = getDependencies().getFileSystem();
        boolean mkFile = fileSystem.rename(path, newName);
        if (!mkFile) {
            reportPathFailure(path, Contract.REQUEST_RENAME, new IOException("local rename failed"));
        } else {
            String modifiedFileContextPath = path.getFullPath();
            // Example: /storage/docs/a.txt renamed to b.txt gives the parent /storage/docs and the
            // new path /storage/docs/b.txt. This assumes the full path contains a slash.
            int i = modifiedFileContextPath.lastIndexOf("/");
            String parentPath = modifiedFileContextPath.substring(0, i);

            String[] updateFileNames = new String[2];
            updateFileNames[0] = path.getFullPath();
            updateFileNames[1] = parentPath + "/" + newName;


            MediaStoreManager.scanFiles(getApplicationContext(), updateFileNames);
        }
    }

    /**
     * A remote rename is sent as a move inside the same folder, with newName as the target name
     * and the last argument 1.
     */
    private void renameRemote(Path path, String newName) {
        try {
            String projectGuid = path instanceof Path.ProjectRemote ?
                    ((Path.ProjectRemote) path).getProjectGuid() : null;

            FileRequester fileRequester = getDependencies().createFileRequester(getApplicationContext());

            // Shared-project paths use the overload that takes the project GUID for both source
            // and destination. Other remote paths use the overload without GUIDs.
            if (path.isSharedProject()) {
                fileRequester.moveFiles(
                        PathUtils.toBackslashPath(path.getParentPath()),
                        new String[]{path.getName()},
                        PathUtils.toBackslashPath(path.getParentPath()),
                        newName,
                        projectGuid, projectGuid, 1);
            } else {
                fileRequester.moveFiles(
                        PathUtils.toBackslashPath(path.getParentPath()),
                        new String[]{path.getName()},
                        PathUtils.toBackslashPath(path.getParentPath()),
                        newName, 1);
            }
        } catch (Exception e) {
            Logz.logErrorWithThrowable(TAG, "Error during renameRemote request", e);
            reportPathFailure(path, Contract.REQUEST_RENAME, e);
            ExceptionManager.getInstance().handleException(this, e);
        }
    }

    /**
     * All the source paths are handled as one unit. They are all marked at progress 0, moved in a
     * single FileSystem call, and then all completed or all failed.
     */
    private void moveLocals(Path.AbstractLocal[] src, Path.AbstractLocal destDir) {
        try {
            markPending(src);
            getDependencies().getFileSystem().moveFiles(src, destDir);
            markLocalsDone(src);
        } catch (IOException e) {
            failLocals(src, e);
        }
    }

    /**
     * Sets progress 0 on the current job for these paths and always allows the notification.
     */
    private void markPending(Path.AbstractLocal[] paths) {
        updateJobProgress(currentJobId, 0, true, paths);
    }

    /**
     * Same flow as moveLocals, but the sources stay in place.
     */
    private void copyLocals(Path.AbstractLocal[] src, Path.AbstractLocal destDir) {
        try {
            markPending(src);
            getDependencies().getFileSystem().copyFiles(src, destDir);
            markLocalsDone(src);
        } catch (IOException e) {
            failLocals(src, e);
        }
    }

    private void copyOrMoveLocals(Path.AbstractLocal[] src, Path.AbstractLocal destDir, boolean deleteSource) {
        if (deleteSource) {
            moveLocals(src, destDir);
        } else {
            copyLocals(src, destDir);
        }
    }

    /**
     * Deletes recursively one path at a time and stops at the first failure. That failure reports
     * every path in the batch as failed, including any already deleted. Each path that is removed
     * is then scanned so the media store can update.
     */
    private boolean deleteLocals(Path.AbstractLocal[] paths) {
        if (paths == null || paths.length == 0) {
            return true;
        }

        FileSystem fileSystem = getDependencies().getFileSystem();
        for (Path.AbstractLocal path : paths) {
            boolean deleteSuccess = fileSystem.delete(path, true);

            if (!deleteSuccess) {
                reportPathsFailure(paths, Contract.REQUEST_DELETE, new IOException("local delete failed"));
                return false;
            }

            MediaStoreManager.scanFile(getApplicationContext(), path.getFullPath());
        }
        return true;
    }

    /**
     * Used by the download flow to remove a remote source after a move. A failure there is
     * reported as a path failure, never as a toast.
     */
    private void deletePaths(Path[] paths) {
        deleteRemotePaths(paths, false);
    }

    /**
     * One server call deletes the whole batch. The parent folder and project GUID come from the
     * first path, which depends on the batch sharing one location, as handleDelete checks.
     */
    private void deleteRemotePaths(Path[] paths, final boolean notify) {
        if (paths == null || paths.length == 0) {
            return;
        }

        try {
            String projectGuid = paths[0] instanceof Path.ProjectRemote ?
                    ((Path.ProjectRemote) paths[0]).getProjectGuid() : null;
            String path = PathUtils.toBackslashPath(paths[0].getParentPath());
            String[] filenames = getPathNames(paths);

            FileRequester fileRequester = getDependencies().createFileRequester(this);
            fileRequester.deleteFiles(path, filenames, projectGuid, 1);
        } catch (Exception e) {
            Logz.logErrorWithThrowable(TAG, "Error during delete request", e);
            // Only notify requests (version deletes) that fail with MultiSelectException parse the
            // per-item results. The first result picks the toast text, and no path failure is
            // reported on this branch.
            if (notify && e instanceof MultiSelectException) {
                FileOperationResponse response;
                try {
                    response = FileOperationResponse
                            .createFileOperationResponseFromJSON(((MultiSelectException) e)
                                    .getSelectedItems());

                    if (response != null && response.getResults().length > 0) {
                        if (response.getResults()[0].getResult() == 288) { //288 => not owner of the file
                            final String message = getString(R.string.prv_error_user_not_owner);

                            // Posted through the Handler built in the constructor, so the toast is
                            // created away from the worker thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    FeedbackToast toast = new FeedbackToast(BrowsingService.this);
                                    toast.setIconBackground(R.drawable.brw_error_circle);
                                    toast.setIconImage(R.drawable.delete);
                                    toast.setTitle(getString(R.string.ntf_title_error));
                                    toast.setDetails(message);
                                    toast.show();
                                }
                            });

                        } else {
                            final String message = getString(R.string.error_unknown);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    FeedbackToast toast = new FeedbackToast(BrowsingService.this);
                                    toast.setIconBackground(R.drawable.brw_error_circle);
                                    toast.setIconImage(R.drawable.delete);
                                    toast.setTitle(getString(R.string.ntf_title_error));
                                    toast.setDetails(message);
                                    toast.show();
                                }
                            });
                        }
                    }
                } catch (IOException e2) {
                    // A failure to parse the selected-items JSON only prints the stack trace.
                    // ExceptionManager still receives the original exception below.
                    e2.printStackTrace();
                }
            } else {
                // All other errors, and multi-select errors on non-version deletes, report every
                // path in the batch as a REQUEST_DELETE failure.
                reportPathsFailure(paths, Contract.REQUEST_DELETE, e);
            }
            ExceptionManager.getInstance().handleException(this, e);
        }
    }


    /**
     * Server-side copy or move of names from the first path's parent into destPath. Progress is
     * set to 0 before the call and to 100 after it, and the job is then completed or failed.
     * Notifications are always on.
     */
    private void copyOrMoveRemote(Path[] paths, Path destPath, boolean deleteSource) {
        updateJobProgress(currentJobId, 0, true, paths);

        final FileRequester fileRequester = getDependencies()
                .createFileRequester(getApplicationContext());

        final String[] filenames = new String[paths.length];
        for (int i = 0; i < filenames.length; i++) {
            filenames[i] = paths[i].getName();
        }

        try {
            String srcProjectGuid = paths[0] instanceof Path.ProjectRemote ?
                    ((Path.ProjectRemote) paths[0]).getProjectGuid() : null;
            String destProjectGuid = destPath instanceof Path.ProjectRemote ?
                    ((Path.ProjectRemote) destPath).getProjectGuid() : null;
            String srcPathBackSlash = PathUtils.toBackslashPath(paths[0].getParentPath());
            String destPathBackSlash = PathUtils.toBackslashPath(destPath);

            if (deleteSource) {
                // A null new name and the last argument 3 are passed as they stand. The GUIDs let
                // the server move between projects, or between a project and personal storage.
                fileRequester.moveFiles(srcPathBackSlash, filenames, destPathBackSlash,
                        null, srcProjectGuid, destProjectGuid, 3);
            } else {
                fileRequester.copyFiles(srcPathBackSlash, filenames, destPathBackSlash,
                        null, srcProjectGuid, destProjectGuid, 3);
            }

            updateJobProgress(currentJobId, 100, true, paths);
            completeJob(currentJobId, true, paths);
        } catch (Exception e) {
            Logz.logErrorWithThrowable(TAG, "Exception in copyOrMoveRemoteRemote", e);
            // Progress is set to 100 even on failure. That lets removeJobIfDone, called from
            // failJob, see every path as finished and drop the job.
            updateJobProgress(currentJobId, 100, true, paths);
            failJob(currentJobId, e, paths);
            ExceptionManager.getInstance().handleException(this, e);
        }
    }

    /**
     * Uploads the files one after another. FaultTolerantUploadManager runs each upload
     * asynchronously, so the worker waits on a latch until the upload's success or error callback
     * releases it. Returns the remote path of the last successful upload, or null after a cancel
     * or an interrupt.
     */
    private String uploadLocalFiles(final Path.AbstractLocal[] paths, Path dest, final boolean deleteSource,
                                    final boolean showNotification, String destFileName) {
        lastUploadedPath = null;

        // Error callbacks add to this list from the manager's thread while the worker waits, so
        // the list is synchronized.
        final List<Pair<Path, Exception>> failures = Collections.synchronizedList(
                new ArrayList<Pair<Path, Exception>>(0));

        String projectGuid = dest instanceof Path.ProjectRemote ?
                ((Path.ProjectRemote) dest).getProjectGuid() : null;

        for (final Path.AbstractLocal path : paths) {
            // Checked before each file. A cancel stops the batch between files and returns null
            // without reporting failures collected so far.
            if (cancelled.get()) {
                getDependencies().getNotificationHelper().cancelProgress(getApplicationContext());

                return null;
            }

            // the upload runs asynchronously, wait for it before starting the next one
            final CountDownLatch latch = new CountDownLatch(1);

            // Progress calls for a path only change jobInfos if currentJobId names a registered
            // job. Otherwise updateJobPaths finds nothing and no notification is shown.
            updateJobProgress(currentJobId, 0, showNotification, path);

            final AnythingHolder<FaultTolerantUploadManager> holder = new AnythingHolder<>();

            FaultTolerantUploadManager uploadManager = new FaultTolerantUploadManager(
                    getApplicationContext(), new NetworkUpdateCallback() {
                @Override
                public void onProgress(int percent) {
                    // On cancel, the manager is asked to stop and the notification is cleared. The
                    // progress update below still runs for this callback.
                    if (cancelled.get()) {
                        if (holder.value != null) {
                            holder.value.stopUpload();
                        }
                        getDependencies().getNotificationHelper().cancelProgress(getApplicationContext());
                    }

                    updateJobProgress(currentJobId, percent, showNotification, path);

                    EventBus eventBus = getDependencies().getEventBus();

                    if (eventBus.hasSubscriberForEvent(UploadFileDialogFragment.ProgressEvent.class)) {
                        eventBus.post(new UploadFileDialogFragment.ProgressEvent(paths[0], percent));
                    }
                }

                @Override
                public void onMessage(String remotePath) {
                    // For a move, the local source is deleted only after the server has confirmed
                    // the upload.
                    if (deleteSource) {
                        deleteLocals(new Path.AbstractLocal[]{path});
                    }

                    lastUploadedPath = remotePath;

                    updateJobProgress(currentJobId, 100, showNotification, path);
                    completeJob(currentJobId, showNotification, path);
                    // The latch is released after the job update above, so the worker goes on to
                    // the next file only once this callback has finished it.
                    latch.countDown();
                }

                @Override
                public void onError(Exception e) {
                    // Failures are only collected here. They are written to the job once, in
                    // reportFailures, after the whole batch has run.
                    failures.add(new Pair<Path, Exception>(path, e));

                    updateJobProgress(currentJobId, 100, showNotification, path);

                    latch.countDown();
                }

            }, CCSAccountManager.getInstance());
            // Assigned after construction, so a callback arriving before this line finds null,
            // which the check in onProgress guards against.
            holder.value = uploadManager;


            // The parent of a local path is cast back to a local path to get its full folder path.
            // A destFileName, when given, names every file in the batch. The last argument is 3.
            uploadManager.startUpload(((Path.AbstractLocal) path.getParentPath()).getFullPath(),
                    path.getName(),
                    PathUtils.toBackslashPath(dest),
                    destFileName != null ? destFileName : path.getName(),
                    projectGuid, 3);

            try {
                // An interrupt restores the thread's interrupt flag and abandons the rest of the
                // batch, returning null.
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Logz.logWtfWithThrowableTo(TAG, "Current thread has been interrupted during an upload", e, true, true);
                return null;
            }
        }

        // Every failure is written to the job in one pass, so the error notification shows them
        // all together.
        if (!failures.isEmpty()) {
            reportFailures(failures, showNotification);
        }

        return lastUploadedPath;
    }

    /**
     * Downloads each remote path into dest one after another, waiting on a latch per file, like
     * uploadLocalFiles. Failures are marked on the job as they happen, and reported together at
     * the end.
     */
    private String downloadFiles(final Path[] paths, Path.AbstractLocal dest, final String destFileName,
                               final boolean deleteSource, final boolean showNotification,
                                 final boolean cacheFile) {
        lastDownloadedPath = null;
        final List<Pair<Path, Exception>> failures = Collections.synchronizedList(
                new ArrayList<Pair<Path, Exception>>(0));

        for (final Path path : paths) {
            if (cancelled.get()) {
                getDependencies().getNotificationHelper().cancelProgress(getApplicationContext());

                return null;
            }

            // the download runs asynchronously, wait for it before starting the next one
            final CountDownLatch latch = new CountDownLatch(1);

            updateJobProgress(currentJobId, 0, showNotification, path);

            final AnythingHolder<FaultTolerantDownloadManager> holder =
                    new AnythingHolder<>();

            FaultTolerantDownloadManager downloadManager = new FaultTolerantDownloadManager(
                    getApplicationContext(), new NetworkUpdateCallback() {
                @Override
                public void onProgress(int percent) {
                    // After a cancel, the download is stopped and the progress update is skipped,
                    // so the notification is not brought back.
                    if (cancelled.get()) {
                        if (holder.value != null) {
                            holder.value.stop();
                        }
                        getDependencies().getNotificationHelper().cancelProgress(getApplicationContext());
                    } else {
                        updateJobProgress(currentJobId, percent, showNotification, path);
                        EventBus eventBus = getDependencies().getEventBus();

                        if (eventBus.hasSubscriberForEvent(BrowsingService.ProgressEvent.class)) {
                            // Progress events are posted only when the first source is a
                            // Path.Remote instance, and they always carry that first path.
                            if (paths[0] instanceof Path.Remote) {
                                eventBus.post(new BrowsingService.ProgressEvent(paths[0], percent));
                            }
                        }
                    }
                }

                @Override
                public void onMessage(String localPath) {
                    // For a move, the remote source is deleted only after the local file has been
                    // written.
                    if (deleteSource) {
                        deletePaths(new Path[]{path});
                    }

                    lastDownloadedPath = localPath;

                    // The new file is handed to MediaScannerConnection so the media store can pick
                    // it up.
                    MediaScannerConnection.scanFile(getApplicationContext(),
                            new String[]{lastDownloadedPath}, null, null);

                    updateJobProgress(currentJobId, 100, showNotification, path);
                    completeJob(currentJobId, showNotification, path);

                    latch.countDown();
                }

                @Override
                public void onError(Exception e) {
                    failures.add(new Pair<Path, Exception>(path, e));

                    // The class lock is taken because failPaths changes jobInfos from the
                    // callback's thread while the worker is blocked.
                    synchronized (BrowsingService.class) {
                        failPaths(currentJobId, e, path);
                    }
                    getDependencies().getNotificationHelper().cancelProgress(getApplicationContext());

                    latch.countDown();
                }
            }, CCSAccountManager.getInstance());
            holder.value = downloadManager;

            String projectGuid = path instanceof Path.ProjectRemote ?
                    ((Path.ProjectRemote) path).getProjectGuid() : null;

            // Without destFileName the file keeps its remote name. With one, every file in the
            // batch uses that name.
            String fileName = destFileName != null ? destFileName : path.getName();

            downloadManager.startDownload(PathUtils.toBackslashPath(path.getParentPath()),
                    path.getName(), dest.getFullPath(), fileName, projectGuid, cacheFile);

            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Logz.logWtfWithThrowableTo(TAG, "Current thread has been interrupted during a download", e, true, true);
                return null;
            }
        }

        if (!failures.isEmpty()) {
            reportFailures(failures, showNotification);
        }

        return lastDownloadedPath;
    }

    /**
     * Removes a trailing copy marker, keeping the extension. Example: Report - 2.docx splits into
     * Report - 2 and .docx, the pattern matches, the text is cut one character before the last
     * hyphen, and the result is Report.docx. Report - 12.docx does not match, because only one
     * digit may follow the spaced hyphen, so it is returned unchanged.
     */
    private String stripCopySuffix(String fileName) {
        String newName;
        String suffix;
        final int indexOfExtension = fileName.lastIndexOf('.');

        if (indexOfExtension != -1) {
            suffix = fileName.substring(indexOfExtension);
            newName = fileName.substring(0, indexOfExtension);
        } else {
            suffix = null;
            newName = fileName;
        }

        // only a hyphen between spaces followed by a single digit at the end counts as copy suffix
        return Pattern.compile("\\S+\\s[-]\\s\\d\\z").matcher(newName).find()
                ? newName.substring(0, newName.lastIndexOf('-') - 1) + (suffix == null ? "" : suffix)
                : fileName;
    }

    /**
     * An unchanged name returns at once, and no server or file-system call is made.
     */
    private void renamePath(final Path path, final String newName) {
        if (path.getName().equals(newName)) {
            return;
        }

        path.execute(new PathOperation<Void>() {
            @Override
            public Void visitRemote(Path.Remote path) {
                renameRemote(path, newName);
                return null;
            }

            @Override
            public Void visitLocal(Path.Local path) {
                renameLocal(path, newName);
                return null;
            }

            @Override
            public Void visitSecure(Path.Secure path) {
                renameLocal(path, newName);
                return null;
            }

            @Override
            public Void visitProjectRemote(Path.ProjectRemote path) {
                renameRemote(path, newName);
                return null;
            }
        });
    }

    /**
     * Browses one level of a remote folder. Returns null on any error, after reporting a
     * REQUEST_BROWSE path failure, and buildRemoteItem turns that null into an empty item.
     */
    private RemoteFolder fetchRemoteFolder(Path path) {
        try {
            Logz.logInfo(TAG, "fetchRemoteFolder, start: " + path);

            String pathBackSlash = PathUtils.toBackslashPath(path);

            BrowseRequester browseRequester = getDependencies().createBrowseRequester(this);

            String projectGuid = path instanceof Path.ProjectRemote ?
                    ((Path.ProjectRemote) path).getProjectGuid() : null;

            // The server-version check reads the current account, and its result is passed to both
            // browse calls below.
            RightsHelper rightsHelper = new RightsHelper(CCSAccountManager.getInstance().getCcsAccount(this));
            boolean isGreaterOrEqualVersion9 = rightsHelper.isServerVersion9OrLater();

            RemoteFolder remoteFolder;
            // Paths inside an archive are listed with browseArchive. Other paths use
            // browseFolderAtDepth, both at depth 1.
            if (path.isArchiveContext()) {
                remoteFolder = browseRequester.browseArchive(pathBackSlash, 1,
                        false, projectGuid, isGreaterOrEqualVersion9).getBrowsedArchive();
            } else {
                remoteFolder = browseRequester.browseFolderAtDepth(
                        pathBackSlash, 1, false, projectGuid, isGreaterOrEqualVersion9).getBrowsedFolder();
            }

            Logz.logInfo(TAG, "fetchRemoteFolder, done: " + path);
            return remoteFolder;
        } catch (Exception e) {
            e.printStackTrace();
            Logz.logErrorWithThrowable(TAG, "fetchRemoteFolder, exception: " + path, e);
            reportPathFailure(path, Contract.REQUEST_BROWSE, e);
            ExceptionManager.getInstance().handleException(this, e);
        }

        return null;
    }

    /**
     * Turns a fetched folder into a RequestedRemoteItem. A failed fetch still produces an item,
     * never null.
     */
    private RequestedRemoteItem fetchRemoteItem(Path dir) {
        return buildRemoteItem(dir, fetchRemoteFolder(dir));
    }

    /**
     * Local and secure paths are listed on the device, while remote and project paths are browsed
     * on the server.
     */
    private RequestedRemoteItem buildRequestedItem(Path path) {
        return path.execute(new PathOperation<RequestedRemoteItem>() {
            @Override
            public RequestedRemoteItem visitLocal(Path.Local path) {
                return browseLocal(path);
            }

            @Override
            public RequestedRemoteItem visitSecure(Path.Secure path) {
                return browseLocal(path);
            }

            @Override
            public RequestedRemoteItem visitRemote(Path.Remote path) {
                return fetchRemoteItem(path);
            }

            @Override
            public RequestedRemoteItem visitProjectRemote(Path.ProjectRemote path) {
                return fetchRemoteItem(path);
            }
        });
    }

    private String[] getPathNames(Path[] paths) {
        int pathNum = paths.length;
        String[] names = new String[pathNum];
        for (int i = 0; i < pathNum; i++) {
            names[i] = paths[i].getName();
        }

        return names;
    }

    /**
     * The response action carries the whole request bundle under EXTRA_REQUEST_EXTRAS. That is how
     * Contract.getRequestId and getNewName can read the id and name back from a response.
     */
    private static Intent buildRequestIntent(String action, Bundle requestBundle) {
        Intent intent = new Intent(action);
        intent.putExtra(Contract.EXTRA_REQUEST_EXTRAS, requestBundle);

        return intent;
    }

    /**
     * The listing is passed to GenericUtils.checkNotNullWithMessage, so an unreadable directory
     * fails there instead of producing an item.
     */
    private RequestedRemoteItem browseLocal(Path.AbstractLocal dir) {
        FileSystem fileSystem = getDependencies().getFileSystem();
        Path.AbstractLocal[] paths = fileSystem.listFiles(dir);

        GenericUtils.checkNotNullWithMessage(paths, "The file " + dir.getFullPath() + " is not browsable");

        Arrays.sort(paths, FOLDER_FIRST_COMPARATOR);

        return buildLocalItem(fileSystem, paths);
    }

    /**
     * Builds the name of a version copy. Anything from the last colon onward is dropped, and the
     * formatted date goes before the extension. Example: plan.docx:3 becomes plan_ + date + .docx.
     * A name without a dot gets no extension.
     */
    private static String buildVersionName(Path path, long dateMillis) {
        String name = path.getName();

        int colonIndex = name.lastIndexOf(':');
        if (colonIndex != -1) {
            name = name.substring(0, colonIndex);
        }

        int extensionIndex = name.lastIndexOf('.');
        String extension;
        if (extensionIndex != -1) {
            extension = name.substring(extensionIndex);
            name = name.substring(0, extensionIndex);
        } else {
            extension = "";
        }

        return name + "_" + new SimpleDateFormat("yyyy-MM-dd_hh-mm", Locale.getDefault())
                .format(Long.valueOf(dateMillis)) + extension;
    }

    /**
     * Marks the given paths on the running job with createStates values 4 and 100 and the cause.
     * Callers hold the class lock.
     */
    private void failPaths(long id, Exception cause, Path... paths) {
        FileJobInfo fileJobInfo = jobInfos.get(currentJobId);

        if (fileJobInfo != null) {
            fileJobInfo.updateStates(paths, 4, 100, cause);
        }
    }

    /**
     * Local transfers are one unit, so every path reaches 100 and completeJob is called once for
     * the batch.
     */
    private void markLocalsDone(Path.AbstractLocal[] paths) {
        updateJobProgress(currentJobId, 100, true, paths);
        completeJob(currentJobId, true, paths);
    }

    private void failLocals(Path.AbstractLocal[] paths, IOException cause) {
        updateJobProgress(currentJobId, 100, true, paths);
        failJob(currentJobId, cause, paths);
    }

    /**
     * Updates the paths and, when notifications are wanted, shows a snapshot of every job still in
     * jobInfos. No notification appears if the job is no longer registered.
     */
    private void updateJobProgress(long id, int progress, boolean showNotification, Path... paths) {
        synchronized (BrowsingService.class) {
            if (updateJobPaths(id, progress, paths) && showNotification) {
                FileJobInfo[] currentJobInfos = Arrays.copyOf(jobInfos.values().toArray(),
                        jobInfos.size(), FileJobInfo[].class);

                getDependencies().getNotificationHelper().updateProgress(this, currentJobInfos);
            }
        }
    }

    /**
     * Sets the paths to 100, shows the done notification when wanted, and drops the job once none
     * of its paths is below 100.
     */
    private void completeJob(long id, boolean showNotification, Path... paths) {
        synchronized (BrowsingService.class) {
            updateJobPaths(id, 100, paths);
            if (showNotification) {
                getDependencies().getNotificationHelper().showDone(getApplicationContext(),
                        Arrays.copyOf(jobInfos.values().toArray(), jobInfos.size(), FileJobInfo[].class));
            }

            removeJobIfDone(id);
        }
    }

    /**
     * Writes each collected failure onto the running job, shows the error notification when
     * wanted, and then tries to drop the finished job.
     */
    private void reportFailures(List<Pair<Path, Exception>> failures, boolean showNotification) {
        synchronized (BrowsingService.class) {
            reportPathErrors(currentJobId, failures);
            if (showNotification) {
                getDependencies().getNotificationHelper().showErrors(getApplicationContext(),
                        Arrays.copyOf(jobInfos.values().toArray(), jobInfos.size(), FileJobInfo[].class));
            }

            removeJobIfDone(currentJobId);
        }
    }

    /**
     * The error notification is shown even when the request asked for no notifications.
     */
    private void failJob(long id, Exception cause, Path... paths) {
        synchronized (BrowsingService.class) {
            failPaths(id, cause, paths);

            getDependencies().getNotificationHelper().showErrors(getApplicationContext(),
                    Arrays.copyOf(jobInfos.values().toArray(), jobInfos.size(), FileJobInfo[].class));

            removeJobIfDone(id);
        }
    }

    /**
     * Progress below 100 stores state 0 and anything from 100 up stores state 3. Example: 40 gives
     * state 0 and 100 gives state 3. Returns false when the job is not in jobInfos, which is the
     * case after a cancel removed it.
     */
    private boolean updateJobPaths(long id, int progress, Path... paths) {
        FileJobInfo fileJobInfo = jobInfos.get(id);
        if (fileJobInfo != null) {
            fileJobInfo.updateStates(paths,
                    progress < 100 ? 0 : 3, progress);
            return true;
        }

        return false;
    }

    /**
     * Each failed path is updated on its own, so each one keeps its own exception.
     */
    private void reportPathErrors(long id, List<Pair<Path, Exception>> failures) {
        FileJobInfo jobInfo = jobInfos.get(currentJobId);

        if (jobInfo == null) {
            return;
        }

        for (Pair<Path, Exception> pathExceptionPair : failures) {
            jobInfo.updateStates(new Path[] { pathExceptionPair.first },
                    4, 100, pathExceptionPair.second);
        }
    }

    /**
     * A job counts as done only when every path state has progress of at least 100. A missing job
     * is left alone.
     */
    private void removeJobIfDone(long id) {
        FileJobInfo fileJobInfo = jobInfos.get(id);

        boolean jobDone = false;

        if (fileJobInfo != null) {
            jobDone = true;

            for (FileJobInfo.PathStateInfo pathState : fileJobInfo.getPathStates()) {
                if (pathState.getProgress() < 100) {
                    jobDone = false;
                    break;
                }
            }
        }

        if (jobDone) {
            jobInfos.remove(id);
        }
    }

    /**
     * Responses go out through the IntentBus from Dependencies, not through EventBus.
     */
    private void sendResponse(Intent result) {
        getDependencies().getIntentBus(this).sendBroadcast(result);
    }

    /**
     * Builds items for local entries. Directories get size 0 and item type 0, files get their real
     * size and type -1. The favorite flag is always false, and the remaining two values are -1.
     */
    private RequestedRemoteItem buildLocalItem(FileSystem fs, final Path.AbstractLocal[] paths) {
        int fileCount = paths.length;
        int fileType;
        boolean directory;
        long size;
        Path.AbstractLocal path;

        ArrayList<FileInfo> files = new ArrayList<>();

        for (int i = 0; i < fileCount; i++) {
            path = paths[i];

            directory = fs.isDirectory(path);

            if (!directory) {
                size = fs.getSize(path);
                fileType = -1;
            } else {
                size = 0;
                fileType = 0;
            }

            files.add(new FileInfo(path, fs.getLastModified(path), size, false,
                    fileType, -1, -1));
        }

        // -2 is the folder type for every local listing.
        return new RequestedRemoteItem(-2, files);
    }

    /**
     * Turns a server folder into items: subfolders first, then archives, then files. Arrays
     * missing from the response count as empty.
     */
    private RequestedRemoteItem buildRemoteItem(Path dir, RemoteFolder folder) {
        if (folder == null) {
            return new RequestedRemoteItem(-1, new ArrayList<FileInfo>());
        }

        RemoteFolder[] folders = folder.getFolders();
        RemoteArchive[] archives = folder.getArchives();
        RemoteFile[] files = folder.getFiles();

        int folderCount = folders == null ? 0 : folders.length;
        int archiveCount = archives == null ? 0 : archives.length;
        int fileCount = files == null ? 0 : files.length;
        ArrayList<FileInfo> fileInfos = new ArrayList<>();
        RemoteFolder currentFolder;
        int fileType;

        for (int i = 0; i < folderCount; i++) {
            currentFolder = folders[i];
            fileType = currentFolder.getType();
            Path path = Path.valueOf(dir, currentFolder.getName());

            if (fileType == 1) {
                path.addPathContext(1);
                // Server times are multiplied by 1000, which turns seconds into milliseconds. For
                // example, 120 becomes 120000. Folders of type 1 and drives get path context 1, so
                // browsing into them behaves differently. Their item types are 1 and 4, and other
                // folders get 0.
                fileInfos.add(new FileInfo(path, currentFolder.getModificationDate() * 1000L,
                        currentFolder.getSize(),
                        currentFolder.isFavorite(), 1,
                        folder.getType(), fileType,
                        new AccessRights(currentFolder.getRights())));
            } else if (currentFolder.isDrive()) {
                path.addPathContext(1);
                fileInfos.add(new FileInfo(path, currentFolder.getModificationDate() * 1000L, currentFolder.getSize(),
                        currentFolder.isFavorite(),
                        4, folder.getType(), fileType,
                        new AccessRights(currentFolder.getRights())));
            } else {
                fileInfos.add(new FileInfo(path,
                        currentFolder.getModificationDate() * 1000L,
                        currentFolder.getSize(),
                        currentFolder.isFavorite(),
                        0, folder.getType(),
                        fileType,
                        new AccessRights(currentFolder.getRights())));
            }
        }


        // The FolderType comes from the account configuration for the parent folder's type. It is
        // passed into the archive path with context 2.
        for (int i = 0; i < archiveCount; i++) {
            FolderType fileFolderType = CCSAccountManager.getInstance()
                    .getCcsAccount(this).getConfiguration()
                    .getFolderTypeObjectForType(folder.getType());
            RemoteArchive currentArchive = archives[i];
            Path path = Path.valueOf(dir, currentArchive.getName(),
                    2, fileFolderType);

            fileInfos.add(new FileInfo(path,
                    currentArchive.getModificationDate() * 1000L,
                    currentArchive.getSize(),
                    currentArchive.isFavorite(),
                    2, folder.getType(),
                    currentArchive.getType(),
                    new AccessRights(currentArchive.getRights())));
        }

        for (int i = 0; i < fileCount; i++) {
            RemoteFile remoteFile = files[i];
            Path path = Path.valueOf(dir, remoteFile.getName());
            fileInfos.add(new FileInfo(path,
                    remoteFile.getModificationDate() * 1000L,
                    remoteFile.getSize(),
                    remoteFile.isFavorite(),
                    -1, folder.getType(), -1,
                    new AccessRights(remoteFile.getRights())));
        }

        // Before returning, the list is passed to FileStatusHelper.loadFileStatuses together with
        // the folder.
        FileStatusHelper.loadFileStatuses(this, dir, fileInfos);

        return new RequestedRemoteItem(folder.getType(), fileInfos,
                new AccessRights(folder.getRights()));
    }

    /**
     * Asks the server to export path into the same folder, named FilenameUtils.removeExtension of its name plus
     * "." and the mode, such as ".pdf" or ".unzip". The status is registered first and then
     * finished or failed. Other errors become a path failure under the matching request code.
     */
    private void exportFile(Path path,
                            String exportMode) {
        try {
            String filename = FilenameUtils.removeExtension(path.getName());
            Path exportFilePath = Path.valueOf(path.getParentPath(), filename + "." + exportMode);

            String pathBackSlash = PathUtils.toBackslashPath(path.getParentPath());
            String exportFilePathBackSlash = PathUtils.toBackslashPath(exportFilePath);

            ExportRequester exportRequester = getDependencies().createExportRequester(this);

            String projectGuid = path instanceof Path.ProjectRemote ?
                    ((Path.ProjectRemote) path).getProjectGuid() : null;

            ArrayList<String> filenames = new ArrayList<>();
            filenames.add(path.getName());

            // For unzip exports the status row is flagged, so the pending entry can be told apart
            // from pdf exports.
            boolean toUnzip = exportMode.equals("unzip");

            long repoExportId = FileStatusHelper.insertFileStatus(this, exportMode, exportFilePath, toUnzip, filenames);
            boolean fileStatusHelperSuccess = true;

            try {
                exportRequester.export(pathBackSlash, path.getName(),
                        exportFilePathBackSlash, projectGuid, exportMode, 2);
            } catch (StatusRequestException e) {
                // As in handleExportZip, a status failure keeps the row and records the server's
                // request detail. Here no early response is sent, because the caller broadcasts
                // the response in every case.
                fileStatusHelperSuccess = false;
                FileStatusHelper.updateFileStatus(this, repoExportId, e.getRequestDetail());
            } finally {
                if(fileStatusHelperSuccess){
                    FileStatusHelper.deleteFileStatus(this, repoExportId);
                }
            }
        } catch (Exception e) {
            Logz.logWarnWithThrowable(TAG, "Exception in export()", e);
            int requestCode = getRequestCodeForOperation(exportMode);
            reportPathFailure(path, requestCode, e);
            ExceptionManager.getInstance().handleException(this, e);
        }
    }

    /**
     * The version is copied into the same folder under the name from buildVersionName, with the
     * project GUID for both source and destination.
     */
    private void extractVersion(Path path,
                                 long dateMillis) {
        try {
            String srcFilename = path.getName();
            String destFilename = buildVersionName(path, dateMillis);
            String pathBackSlash = PathUtils.toBackslashPath(path.getParentPath());
            FileRequester fileRequester = getDependencies().createFileRequester(getApplicationContext());

            String projectGuid = path instanceof Path.ProjectRemote ?
                    ((Path.ProjectRemote) path).getProjectGuid() : null;

            fileRequester.copyFiles(pathBackSlash,
                    new String[]{srcFilename}, pathBackSlash, destFilename,
                    projectGuid, projectGuid, 1);
        } catch (Exception e) {
            Logz.logErrorWithThrowable(TAG, "Exception in extractVersion()", e);
            ExceptionManager.getInstance().handleException(this, e);
        }
    }

    /**
     * Returns 0 for any mode other than unzip, zip or pdf.
     */
    private int getRequestCodeForOperation(String operationType) {
        switch (operationType) {
            case "unzip":
                return Contract.REQUEST_EXPORT_TO_UNZIP;
            case "zip":
                return Contract.REQUEST_EXPORT_TO_ZIP;
            case "pdf":
                return Contract.REQUEST_EXPORT_TO_PDF;
            default:
                return 0;
        }
    }

    private void reportPathFailure(Path path, int requestCode, Exception cause) {
        reportPathsFailure(new Path[]{path}, requestCode, cause);
    }

    /**
     * Sends a one-off FileJobInfo with a fresh time-based id, every path at createStates values 4
     * and 100, the cause, and no destination. It is posted on the EventBus and never added to
     * jobInfos.
     */
    private void reportPathsFailure(Path[] paths, int requestCode, Exception cause) {
        TimeSource timeSource = getDependencies().getTimeSource();
        EventBus eventBus = getDependencies().getEventBus();
        FileJobInfo.PathStateInfo[] pathStates = FileJobInfo.createStates(paths, 4, 100, cause);
        long jobId = timeSource.currentTimeMillis();
        eventBus.post(new FileJobInfo[]{new FileJobInfo(jobId, requestCode, pathStates, null)});
    }

    /**
     * Public API of the service: request codes, extra keys and response actions, plus factories
     * that build each request Intent and helpers that read fields back from responses.
     */
    public static class Contract {

        public static final int REQUEST_INVALID = -1;
        public static final int REQUEST_BROWSE = 100;
        public static final int REQUEST_MKDIR = 101;
        public static final int REQUEST_DELETE = 102;
        public static final int REQUEST_COPY = 103;
        public static final int REQUEST_MOVE = 104;
        public static final int REQUEST_CHECK_UPLOAD_LOCATION = 105;
        public static final int REQUEST_RENAME = 106;
        public static final int REQUEST_EXPORT_TO_PDF = 107;
        public static final int REQUEST_EXPORT_TO_ZIP = 108;
        public static final int REQUEST_UPLOAD_PICTURE = 109;
        public static final int REQUEST_ADD_FAVORITE = 110;
        public static final int REQUEST_DELETE_FAVORITE = 111;
        public static final int REQUEST_ENUMERATE_FAVORITES = 112;
        public static final int REQUEST_SET_SORT = 113;
        public static final int REQUEST_GET_SORT = 114;
        public static final int REQUEST_CANCEL = 115;
        public static final int REQUEST_EXTRACT_VERSION = 116;
        public static final int REQUEST_EXPORT_TO_UNZIP = 117;

        public static final String EXTRA_REQUEST_CODE = BrowsingService.NAME_PREFIX + ".requestCode";

        /**
         * Every factory stamps a fresh IdGenerator id here, so a caller can match a response to
         * its request through getRequestId.
         */
        public static final String EXTRA_ID = BrowsingService.NAME_PREFIX + ".id";

        public static final String ACTION_RESPONSE_BROWSE = BrowsingService.NAME_PREFIX + ".ACTION_RESPONSE_BROWSE";
        public static final String ACTION_RESPONSE_MKDIR = BrowsingService.NAME_PREFIX + ".ACTION_RESPONSE_MKDIR";
        public static final String ACTION_RESPONSE_DELETE = BrowsingService.NAME_PREFIX + ".ACTION_RESPONSE_DELETE";
        public static final String ACTION_RESPONSE_COPY = BrowsingService.NAME_PREFIX + ".ACTION_RESPONSE_COPY";
        public static final String ACTION_RESPONSE_MOVE = BrowsingService.NAME_PREFIX + ".ACTION_RESPONSE_MOVE";
        public static final String ACTION_RESPONSE_CHECK_UPLOAD_LOCATION =
                BrowsingService.NAME_PREFIX + ".ACTION_RESPONSE_CHECK_UPLOAD_LOCATION";
        public static final String ACTION_RESPONSE_UPLOAD_PICTURE =
                BrowsingService.NAME_PREFIX + ".ACTION_RESPONSE_UPLOAD_PICTURE";
        public static final String ACTION_RESPONSE_RENAME = BrowsingService.NAME_PREFIX + ".ACTION_RESPONSE_RENAME";
        public static final String ACTION_RESPONSE_EXPORT_TO_PDF =
                BrowsingService.NAME_PREFIX + ".ACTION_RESPONSE_EXPORT_TO_PDF";
        public static final String ACTION_RESPONSE_EXPORT_TO_ZIP =
                BrowsingService.NAME_PREFIX + ".ACTION_RESPONSE_EXPORT_TO_ZIP";
        public static final String ACTION_RESPONSE_EXPORT_TO_UNZIP =
                BrowsingService.NAME_PREFIX + ".ACTION_RESPONSE_EXPORT_TO_UNZIP";
        public static final String ACTION_RESPONSE_ADD_FAVORITE =
                BrowsingService.NAME_PREFIX + ".ACTION_RESPONSE_ADD_FAVORITE";
        public static final String ACTION_RESPONSE_DELETE_FAVORITE =
                BrowsingService.NAME_PREFIX + ".ACTION_RESPONSE_DELETE_FAVORITE";
        public static final String ACTION_RESPONSE_ENUMERATE_FAVORITES =
                BrowsingService.NAME_PREFIX + ".ACTION_RESPONSE_ENUMERATE_FAVORITES";
        public static final String ACTION_RESPONSE_SET_SORT = BrowsingService.NAME_PREFIX + ".ACTION_RESPONSE_SET_SORT";
        public static final String ACTION_RESPONSE_GET_SORT = BrowsingService.NAME_PREFIX + ".ACTION_RESPONSE_GET_SORT";
        public static final String ACTION_RESPONSE_EXTRACT_VERSION =
                BrowsingService.NAME_PREFIX + ".ACTION_RESPONSE_EXTRACT_VERSION";

        /**
         * Key under which each response carries the full request bundle it answers.
         */
        public static final String EXTRA_REQUEST_EXTRAS = BrowsingService.NAME_PREFIX + ".requestExtras";

        public static final String EXTRA_FOLDER_CONTENT = BrowsingService.NAME_PREFIX + ".folderContent";

        public static final String EXTRA_FAVORITES = BrowsingService.NAME_PREFIX + ".favorites";

        public static final String EXTRA_CATEGORY = BrowsingService.NAME_PREFIX + ".category";

        public static final String EXTRA_ORDER = BrowsingService.NAME_PREFIX + ".order";

        public static final String EXTRA_TARGETS = BrowsingService.NAME_PREFIX + ".mTargets";


        /**
         * Requires a non-empty new name. A rename to the current name is accepted but does nothing
         * in the service.
         */
        public static Intent createRenameIntent(Context context, Path oldPath, String newName) {
            GenericUtils.checkAllNotNull(new Object[]{context, oldPath});
            GenericUtils.checkCondition(!TextUtils.isEmpty(newName));

            Intent requestIntent = new Intent(context, BrowsingService.class);
            requestIntent.putExtra(EXTRA_REQUEST_CODE, REQUEST_RENAME);
            requestIntent.putExtra(EXTRA_ID, IdGenerator.nextId());
            requestIntent.putExtra(KEY_PATH, oldPath);
            requestIntent.putExtra(KEY_NEW_NAME, newName);

            return requestIntent;
        }

        public static Intent createBrowseIntent(Context context, Path path) {
            GenericUtils.checkAllNotNull(new Object[]{context, path});

            Intent requestIntent = new Intent(context, BrowsingService.class);
            requestIntent.putExtra(EXTRA_REQUEST_CODE, REQUEST_BROWSE);
            requestIntent.putExtra(EXTRA_ID, IdGenerator.nextId());
            requestIntent.putExtra(KEY_PATH, path);

            return requestIntent;
        }

        public static Intent createCheckUploadLocationIntent(Context context, Path path) {
            GenericUtils.checkAllNotNull(new Object[]{context, path});

            Intent requestIntent = new Intent(context, BrowsingService.class);
            requestIntent.putExtra(EXTRA_REQUEST_CODE, REQUEST_CHECK_UPLOAD_LOCATION);
            requestIntent.putExtra(EXTRA_ID, IdGenerator.nextId());
            requestIntent.putExtra(KEY_PATH, path);

            return requestIntent;
        }

        public static Intent createDeleteFavoriteIntent(Context context, Path path) {
            GenericUtils.checkAllNotNull(new Object[]{context, path});

            Intent intent = new Intent(context, BrowsingService.class);
            intent.putExtra(EXTRA_REQUEST_CODE, REQUEST_DELETE_FAVORITE);
            intent.putExtra(EXTRA_ID, IdGenerator.nextId());
            intent.putExtra(KEY_PATH, path);

            return intent;
        }

        public static Intent createExportToPdfIntent(Context context, Path srcPath) {
            GenericUtils.checkAllNotNull(new Object[]{context, srcPath});

            Intent requestIntent = new Intent(context, BrowsingService.class);
            requestIntent.putExtra(EXTRA_REQUEST_CODE, REQUEST_EXPORT_TO_PDF);
            requestIntent.putExtra(EXTRA_ID, IdGenerator.nextId());
            requestIntent.putExtra(KEY_PATH, srcPath);

            return requestIntent;
        }

        public static Intent createExportToUnzipIntent(Context context, Path srcPath) {
            GenericUtils.checkAllNotNull(new Object[]{context, srcPath});

            Intent requestIntent = new Intent(context, BrowsingService.class);
            requestIntent.putExtra(EXTRA_REQUEST_CODE, REQUEST_EXPORT_TO_UNZIP);
            requestIntent.putExtra(EXTRA_ID, IdGenerator.nextId());
            requestIntent.putExtra(KEY_PATH, srcPath);

            return requestIntent;
        }

        public static Intent createGetSortIntent(Context context, Path path) {
            GenericUtils.checkAllNotNull(new Object[]{context, path});

            Intent requestIntent = new Intent(context, BrowsingService.class);
            requestIntent.putExtra(EXTRA_REQUEST_CODE, REQUEST_GET_SORT);
            requestIntent.putExtra(EXTRA_ID, IdGenerator.nextId());
            requestIntent.putExtra(KEY_PATH, path);

            return requestIntent;
        }

        public static Intent createMkdirIntent(Context context, Path path) {
            GenericUtils.checkAllNotNull(new Object[]{context, path});

            Intent requestIntent = new Intent(context, BrowsingService.class);
            requestIntent.putExtra(EXTRA_REQUEST_CODE, REQUEST_MKDIR);
            requestIntent.putExtra(EXTRA_ID, IdGenerator.nextId());
            requestIntent.putExtra(KEY_PATH, path);

            return requestIntent;
        }

        /**
         * A move that always shows notifications.
         */
        public static Intent createDefaultMoveIntent(Context context, Path[] paths, Path destDir) {
            return createMoveIntent(context, paths, destDir, true);
        }

        public static Intent createEnumerateFavoritesIntent(Context context) {
            GenericUtils.checkNotNull(context);

            Intent intent = new Intent(context, BrowsingService.class);
            intent.putExtra(EXTRA_REQUEST_CODE, REQUEST_ENUMERATE_FAVORITES);
            intent.putExtra(EXTRA_ID, IdGenerator.nextId());

            return intent;
        }

        public static Intent createDefaultDeleteIntent(Context context, Path[] paths) {
            return createDeleteIntent(context, paths, false);
        }

        /**
         * isVersion switches the failure handling in deleteRemotePaths to toasts for multi-select
         * errors.
         */
        public static Intent createDeleteIntent(Context context, Path[] paths, boolean isVersion) {
            GenericUtils.checkAllNotNull(new Object[]{context, paths});

            Intent requestIntent = new Intent(context, BrowsingService.class);
            requestIntent.putExtra(EXTRA_REQUEST_CODE, REQUEST_DELETE);
            requestIntent.putExtra(EXTRA_ID, IdGenerator.nextId());
            requestIntent.putExtra(KEY_IS_VERSION, isVersion);
            requestIntent.putExtra(KEY_PATHS, paths);

            return requestIntent;
        }

        /**
         * Checks the id directly on the Intent first, which covers request intents, and then
         * inside the echoed request bundle, which covers responses. Returns -1 when neither has
         * one.
         */
        public static int getRequestId(Intent intent) {
            if (intent == null) {
                return -1;
            }

            int id = intent.getIntExtra(EXTRA_ID, -1);

            if (id != -1) {
                return id;
            }

            final Bundle bundle = intent.getBundleExtra(EXTRA_REQUEST_EXTRAS);

            if (bundle == null) {
                return -1;
            }

            return bundle.getInt(EXTRA_ID, -1);
        }

        /**
         * The full copy request. The destination name and cache flag are only used by downloads,
         * while the notification flag applies to every strategy.
         */
        public static Intent createCopyIntent(Context context, Path[] paths,
                               Path destDir, boolean showNotification, String destFileName, boolean cacheFile) {
            GenericUtils.checkAllNotNull(new Object[]{context, paths, destDir});

            Intent requestIntent = new Intent(context, BrowsingService.class);
            requestIntent.putExtra(EXTRA_REQUEST_CODE, REQUEST_COPY);
            requestIntent.putExtra(EXTRA_ID, IdGenerator.nextId());
            requestIntent.putExtra(KEY_PATHS, paths);
            requestIntent.putExtra(KEY_PATH_DEST, destDir);
            requestIntent.putExtra(KEY_SHOW_NOTIFICATION, showNotification);
            requestIntent.putExtra(EXTRA_DEST_FILE_NAME, destFileName);
            requestIntent.putExtra(KEY_CACHE_FILE, cacheFile);

            return requestIntent;
        }

        public static Intent createDefaultCopyIntent(Context context, Path[] paths, Path destDir) {
            return createCopyIntent(context, paths, destDir, true, null, false);
        }

        public static Intent createNamedCopyIntent(Context context, Path[] paths, Path destDir, String destFileName) {
            return createCopyIntent(context, paths, destDir, true, destFileName, false);
        }

        /**
         * A copy with no notifications. Progress still updates jobInfos, but NotificationHelper is
         * not called except from failJob.
         */
        public static Intent createSilentCopyIntent(Context context, Path[] paths, Path destDir, String destFileName,
                                                    boolean cacheFile) {
            return createCopyIntent(context, paths, destDir, false, destFileName, cacheFile);
        }

        /**
         * Move requests carry no destination name or cache flag, so handleTransfer reads null and
         * false for them.
         */
        public static Intent createMoveIntent(Context context, Path[] paths, Path destDir, boolean showNotification) {
            GenericUtils.checkAllNotNull(new Object[]{context, paths, destDir});

            Intent requestIntent = new Intent(context, BrowsingService.class);
            requestIntent.putExtra(EXTRA_REQUEST_CODE, REQUEST_MOVE);
            requestIntent.putExtra(EXTRA_ID, IdGenerator.nextId());
            requestIntent.putExtra(KEY_PATHS, paths);
            requestIntent.putExtra(KEY_PATH_DEST, destDir);
            requestIntent.putExtra(KEY_SHOW_NOTIFICATION, showNotification);

            return requestIntent;
        }

        /**
         * The first FileInfo in the list names the archive and sets its folder, so callers control
         * the result through the order of the list.
         */
        public static Intent createExportToZipIntent(Context context, ArrayList<FileInfo> srcArchive) {
            GenericUtils.checkAllNotNull(new Object[]{context, srcArchive});

            Intent requestIntent = new Intent(context, BrowsingService.class);
            requestIntent.putExtra(EXTRA_REQUEST_CODE, REQUEST_EXPORT_TO_ZIP);
            requestIntent.putExtra(EXTRA_ID, IdGenerator.nextId());
            requestIntent.putParcelableArrayListExtra(KEY_FILE_INFOS, srcArchive);

            return requestIntent;
        }

        /**
         * The sources are stored as a string list under KEY_PATHS, unlike copy and move, which
         * store Path parcelables under the same key.
         */
        public static Intent createUploadPictureIntent(Context context, ArrayList<String> paths, Path destDir) {
            GenericUtils.checkAllNotNull(new Object[]{context, paths, destDir});

            Intent intent = new Intent(context, BrowsingService.class);
            intent.putExtra(EXTRA_REQUEST_CODE, REQUEST_UPLOAD_PICTURE);
            intent.putExtra(EXTRA_ID, IdGenerator.nextId());
            intent.putExtra(KEY_PATH_DEST, destDir);
            intent.putExtra(KEY_PATHS, paths);

            return intent;
        }

        public static Intent createAddFavoriteIntent(Context context, Path path) {
            GenericUtils.checkAllNotNull(new Object[]{context, path});

            Intent intent = new Intent(context, BrowsingService.class);
            intent.putExtra(EXTRA_REQUEST_CODE, REQUEST_ADD_FAVORITE);
            intent.putExtra(EXTRA_ID, IdGenerator.nextId());
            intent.putExtra(KEY_PATH, path);

            return intent;
        }

        /**
         * category and order are checked by SortManager before the Intent is built. path may be
         * null here, because only context is checked.
         */
        public static Intent createSetSortIntent(Context context, Path path, int category, int order) {
            GenericUtils.checkNotNull(context);
            SortManager.validateCategory(category);
            SortManager.validateOrder(order);

            Intent intent = new Intent(context, BrowsingService.class);
            intent.putExtra(EXTRA_REQUEST_CODE, REQUEST_SET_SORT);
            intent.putExtra(EXTRA_ID, IdGenerator.nextId());
            intent.putExtra(KEY_PATH, path);
            intent.putExtra(KEY_CATEGORY, category);
            intent.putExtra(KEY_ORDER, order);

            return intent;
        }

        /**
         * Handled entirely in onStart and never queued.
         */
        public static Intent createCancelIntent(Context context) {
            GenericUtils.checkAllNotNull(new Context[]{context});

            Intent requestIntent = new Intent(context, BrowsingService.class);
            requestIntent.putExtra(EXTRA_REQUEST_CODE, REQUEST_CANCEL);
            requestIntent.putExtra(EXTRA_ID, IdGenerator.nextId());

            return requestIntent;
        }

        public static Intent createExtractVersionIntent(Context context, Path src, long dateMillis) {
            GenericUtils.checkAllNotNull(new Object[]{context, src});

            Intent requestIntent = new Intent(context, BrowsingService.class);
            requestIntent.putExtra(EXTRA_REQUEST_CODE, REQUEST_EXTRACT_VERSION);
            requestIntent.putExtra(EXTRA_ID, IdGenerator.nextId());
            requestIntent.putExtra(KEY_PATH, src);
            requestIntent.putExtra(KEY_DATE, dateMillis);

            return requestIntent;
        }

        /**
         * Reads the new name from a rename request, or from the request bundle echoed in its
         * response. Returns null if neither holds one.
         */
        public static String getNewName(Intent intent) {
            if (intent == null) {
                return null;
            }

            final String newName = intent.getStringExtra(KEY_NEW_NAME);
            if (newName != null) {
                return newName;
            }

            final Bundle bundle = intent.getBundleExtra(EXTRA_REQUEST_EXTRAS);
            if (bundle == null) {
                return null;
            }

            return bundle.getString(KEY_NEW_NAME);
        }
    }

    /**
     * Every collaborator the service reaches through getDependencies, so setDependencies can swap
     * them all at once.
     */
    public static interface Dependencies
            extends BrowseRequesterProvider, FileRequesterProvider,
            SmartFilingRequesterProvider, ExportRequesterProvider {

        EventBus getEventBus();

        NotificationHelper getNotificationHelper();

        TimeSource getTimeSource();

        FileSystem getFileSystem();

        IntentBus getIntentBus(Context context);
    }

    /**
     * Default implementation. It holds one event bus, notification helper, time source and file
     * system, and builds a new requester on each call.
     */
    private static class DependenciesImpl implements Dependencies {

        private final TimeSource timeSource = new SystemTimeSource();

        private final EventBus eventBus = EventBus.getDefault();

        private final NotificationHelper notificationHelper = NotificationHelper.getInstance();

        private final FileSystem fileSystem = new FileSystemImpl();

        private IntentBus intentBus;

        @Override
        public EventBus getEventBus() {
            return eventBus;
        }

        @Override
        public NotificationHelper getNotificationHelper() {
            return notificationHelper;
        }

        @Override
        public TimeSource getTimeSource() {
            return timeSource;
        }

        @Override
        public FileSystem getFileSystem() {
            return fileSystem;
        }

        @Override
        public FileRequester createFileRequester(Context context) {
            return new FileRequester(context, CCSAccountManager.getInstance());
        }

        @Override
        public IntentBus getIntentBus(Context context) {
            // Created once, with the first Context passed in. Later calls reuse it whatever
            // Context they pass.
            if (intentBus == null) {
                intentBus = new IntentBusImpl(context);
            }

            return intentBus;
        }

        @Override
        public SmartFilingRequester createSmartFilingRequester(Context context) {
            return new SmartFilingRequester(context, CCSAccountManager.getInstance());
        }

        @Override
        public BrowseRequester createBrowseRequester(Context context) {
            return new BrowseRequester(context, CCSAccountManager.getInstance());
        }

        @Override
        public ExportRequester createExportRequester(Context context) {
            return new ExportRequester(context, CCSAccountManager.getInstance());
        }
    }

}

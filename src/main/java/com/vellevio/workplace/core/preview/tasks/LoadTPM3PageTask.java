/*
 * Fetches a page image and the document's page count from a server preview request for the page's
 * path, as the base task's fetchPage step. Each attempt opens a preview stream from the file name,
 * its backslash-separated parent path and, for project paths, the project GUID, then reads all its
 * bytes. Failures are sorted by exception type into ones that retry, one status that waits before
 * retrying, and ones that stop the loop. Any cached data that came in is kept when no new data
 * arrives.
 */
package com.vellevio.workplace.core.preview.tasks;

import android.content.Context;
import android.util.DisplayMetrics;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.request.PreviewInputStream;
import com.vellevio.android.httplibrary.request.preview.PreviewRequester;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.preview.OnLoadPageTaskFinishedListener;
import com.vellevio.workplace.core.preview.PreviewService;
import com.vellevio.workplace.core.preview.cache.BitmapPool;
import com.vellevio.workplace.core.preview.cache.DocumentsDiskCache;
import com.vellevio.workplace.core.preview.cache.Key;
import com.vellevio.workplace.core.utils.ContextUtils;
import com.vellevio.workplace.core.utils.LoggingService;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;

public class LoadTPM3PageTask extends AbstractLoadPageTask {

    public LoadTPM3PageTask(Context context, Key.Page page, BitmapPool bitmapPool, DocumentsDiskCache diskCache, OnLoadPageTaskFinishedListener listener, int targetSize) {
        super(context, page, bitmapPool, diskCache, listener, targetSize);
    }

    @Override
    protected PreviewService.Result doInBackground(Void... params) {
        return super.doInBackground(params);
    }

    @Override
    protected void onPostExecute(PreviewService.Result result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled(PreviewService.Result result) {
        super.onCancelled(result);
    }

    @Override
    protected ServerResult fetchPage(ServerResult serverResult, int index, int maxRetries, long retryDelayMs) {
        // start from the cached result
        byte[] pageData = null;
        int pageCount = -1;
        if(serverResult != null) {
            pageData = serverResult.pageData;
            pageCount = serverResult.pageCount;
        }
        // read from server
        boolean shouldRepeat = true;
        PreviewInputStream previewStream = null;
        // The request takes a one-based page number while the page index is zero-based, so page
        // index 0 is requested as 1.
        final int fileIndex = index + 1;
        // Runs at most maxRetries passes. A catch that sets shouldRepeat to false ends the loop
        // after the finally block.
        while (shouldRepeat && maxRetries-- > 0 && !isCancelled()) {
            final Path path = page.getPath();
            final PreviewRequester previewRequester = new PreviewRequester(context, CCSAccountManager.getInstance());
            // file type 20 is requested at the display's larger dimension, all others with 0
            final int maxSize;
            if (FileInfo.getTypeFromExtension(GenericUtils.getLastSegment(path.getName())) == 20) {
                final DisplayMetrics displayMetrics = ContextUtils.getDisplayMetrics(context.getApplicationContext());
                maxSize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
            } else {
                maxSize = 0;
            }
            try {
                Logz.logDebug(LoggingService.logTag, "Starting request for: " + path);

                // The cast expects openPreviewStream to return a PreviewInputStream, which carries
                // the page count.
                previewStream = (PreviewInputStream) previewRequester.openPreviewStream(
                        path.getName(),
                        PathUtils.toBackslashPath(path.getParentPath()),
                        path instanceof Path.ProjectRemote ? ((Path.ProjectRemote)path).getProjectGuid(): null,
                        fileIndex,
                        maxSize,
                        maxSize,
                        0);

                // A count of -1 from the stream leaves the cached count in place.
                final int pageCountTmp = previewStream.getPageCount();
                if(pageCountTmp != -1) {
                    pageCount = pageCountTmp;
                }
                final byte[] response = GenericUtils.readBytes(previewStream);
                if (response != null) {
                    pageData = response;
                }

                Logz.logDebug(LoggingService.logTag, "Finished request for: " + path + ", page count: " + pageCountTmp);

                shouldRepeat = false;
                //break loop, very important!
                break;
            } catch (OutOfMemoryError e) {
                // Logs, tells the listener and retries. The attempts-left figure in the message
                // reads the counter after it has already been decremented.
                final String message = "OutOfMemoryError during load(" + index + "): ignored." +
                        (shouldRepeat && maxRetries > 0 ? " Now retrying, attempts left: " + maxRetries : "");
                Logz.logErrorWithThrowable(LoggingService.logTag, message, e);
                listener.onAllPagesFinished();
            } catch (XCBStatusException e) {
                final long statusCode = e.getStatusCode();
                // Status 880 sleeps retryDelayMs and then retries, skipping the sleep when no
                // attempts remain. An interrupt restores the interrupted flag and leaves the loop.
                if (statusCode == 880L) {
                    if (maxRetries > 0) {
                        try {
                            Thread.sleep(retryDelayMs);
                        } catch (InterruptedException ex) {
                            Logz.logWarnWithThrowable(LoggingService.logTag, "Thread.interrupted() has been called during Thread.sleep()", ex);
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                } else if (statusCode == 2L) {
                    // Status 2 ends the loop without another attempt.
                    Logz.logError(LoggingService.logTag,
                            "Page not available: " +
                                    "load(" + index + "), " +
                                    "xcb code: " + statusCode + ". " +
                                    "For example it can be that the page number is too large or that the file does not exist");
                    shouldRepeat = false;
                } else {
                    // Any other status code is logged and retried.
                    Logz.logErrorWithThrowable(LoggingService.logTag,
                            "XCBStatusException during load(" + index + "), " +
                                    "xcb code: " + statusCode, e);
                }
            } catch (HttpResponseException e) {
                // Other HTTP response errors are logged and retried.
                final String message = "Unknown HttpResponseException during load(" + index + "): ignored." +
                        (shouldRepeat && maxRetries > 0 ? " Now retrying, attempts left: " + maxRetries : "");
                Logz.logErrorWithThrowable(LoggingService.logTag, message, e);
            } catch (ConnectFailedException e) {
                final String message = "ConnectFailedException during load(" + index + "), " +
                        "error opening the connection or connecting: ignored." +
                        (shouldRepeat && maxRetries > 0 ? " Now retrying, attempts left: " + maxRetries : "");
                Logz.logErrorWithThrowable(LoggingService.logTag, message, e);
            } catch (LogonFailedException e) {
                // A logon failure stops further attempts.
                Logz.logErrorWithThrowable(LoggingService.logTag,
                        "LogonFailedException during load(" + index + "), " +
                                "unauthorized or forbidden: aborting.", e);
                shouldRepeat = false;
            } catch (ServerLicenseException e) {
                Logz.logErrorWithThrowable(LoggingService.logTag,
                        "Unknown HttpResponseException during load(" + index + "): " +
                                "aborting. ", e);
                shouldRepeat = false;
            } catch (IOException e) {
                // MalformedURLException is an IOException, so it is checked here and rethrown
                // unchecked instead of being retried. Other IOExceptions retry.
                if (e instanceof MalformedURLException) {
                    throw new IllegalStateException("Malformed Url in PreviewRequester." +
                            "getImagePreviewInputStream(). This should never happen", e);
                }
                final String message = "IOException during load(" + index + "): ignored." +
                        (shouldRepeat && maxRetries > 0 ? " Now retrying, attempts left: " + maxRetries : "");
                Logz.logErrorWithThrowable(LoggingService.logTag, message, e);
            } catch (NotificationException e) {
                Logz.logErrorWithThrowable(LoggingService.logTag,
                        "NotificationException in load(" + page.getPageIndex() + ")", e);
                shouldRepeat = false;
            } finally {
                // Closes the stream from this attempt whether the attempt succeeded or failed.
                GenericUtils.closeQuietlyWithTag(LoggingService.logTag, new Closeable[]{previewStream});
            }
        }
        // If every attempt fails, the bytes and count passed in are returned unchanged. The base
        // class only calls fetchPage when the bytes are null, so the page then counts as failed.
        return new ServerResult(pageData, pageCount);
    }
}

/*
 * Supplies page bytes for a local image file by reading the whole file at the page's local path
 * and treating it as a single page. It fills the base task's fetchPage step, so the cache lookup,
 * caching, decoding and listener callbacks all come from the base class. The three lifecycle
 * overrides only delegate to it.
 */
package com.vellevio.workplace.core.preview.tasks;

import android.content.Context;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.preview.OnLoadPageTaskFinishedListener;
import com.vellevio.workplace.core.preview.PreviewService;
import com.vellevio.workplace.core.preview.cache.BitmapPool;
import com.vellevio.workplace.core.preview.cache.DocumentsDiskCache;
import com.vellevio.workplace.core.preview.cache.Key;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LoadImagesPageTask extends AbstractLoadPageTask {

    private final String tag = GenericUtils.getClassSimpleName(LoadImagesPageTask.class);

    public LoadImagesPageTask(Context context, Key.Page page, BitmapPool bitmapPool, DocumentsDiskCache diskCache, OnLoadPageTaskFinishedListener listener, int targetSize) {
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
        // -1 marks an unknown count, the same value ServerResult.hasPageCount and the cache write
        // check test for.
        int pageCount = -1;
        if(serverResult != null) {
            pageData = serverResult.pageData;
            pageCount = serverResult.pageCount;
        }

        // read from the local file
        boolean shouldRepeat = true;
        FileInputStream previewStream = null;
        // The cast requires the page path to be a local path; any other path type throws
        // ClassCastException.
        final Path.AbstractLocal path = (Path.AbstractLocal) page.getPath();
        final File localFile = new File(path.getFullPath());
        // Post-decrement: with maxRetries 5 the values 5 down to 1 pass the test, so there are at
        // most 5 attempts. The loop also stops once the task is cancelled.
        while (shouldRepeat && maxRetries-- > 0 && !isCancelled()) {
            try {
                try {
                    previewStream = new FileInputStream(localFile);
                    final byte[] response = GenericUtils.readBytes(previewStream);
                    if (response != null) {
                        pageData = response;
                    }

                    // A successful read sets the count to 1 even if readBytes returned null and
                    // the cached bytes are kept.
                    pageCount = 1;
                    shouldRepeat = false;
                    //break loop, very important!
                    break;
                } catch (IOException e) {
                    Logz.logErrorWithThrowable(tag, e.getMessage(), e);
                } catch (OutOfMemoryError e) {
                    // An OutOfMemoryError notifies the listener, and the loop tries again while
                    // attempts remain.
                    listener.onAllPagesFinished();
                }
            } finally {
                // Closes this pass's stream, and also runs when the loop breaks.
                GenericUtils.closeQuietly(new Closeable[]{previewStream});
            }
        }
        return new ServerResult(pageData, pageCount);
    }

}

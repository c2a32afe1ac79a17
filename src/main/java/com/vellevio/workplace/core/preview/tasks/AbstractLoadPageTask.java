/*
 * Loads one document page as a bitmap on a background thread. It reads the disk cache first and
 * calls the subclass's fetchPage only when no cached page bytes exist, then writes whatever was
 * fetched back to the cache. The bytes are decoded in two passes, first for bounds to pick a
 * sample size and then for real, reusing a pooled bitmap where the platform allows it. The result
 * goes to the listener on the main thread as finished or failed. Every cache read and write locks
 * on the shared disk cache object.
 */
package com.vellevio.workplace.core.preview.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.preview.OnLoadPageTaskFinishedListener;
import com.vellevio.workplace.core.preview.PreviewService;
import com.vellevio.workplace.core.preview.cache.BitmapPool;
import com.vellevio.workplace.core.preview.cache.DocumentsDiskCache;
import com.vellevio.workplace.core.preview.cache.Key;
import com.vellevio.workplace.core.preview.ui.DefaultDocumentPage;
import com.vellevio.workplace.core.preview.ui.Geometry;
import com.vellevio.workplace.core.utils.GraphicsUtils;
import com.vellevio.workplace.core.utils.LoggingService;

import java.io.IOException;

public abstract class AbstractLoadPageTask extends AsyncTask<Void, Void, PreviewService.Result> {

    /**
     * Attempt budget handed to fetchPage; subclasses count their own copy down once per loop pass.
     */
    private static final int maxRetries = 5;
    /**
     * Pause handed to fetchPage for the retry case that waits before trying again.
     */
    private static final long retryDelayMs = 300;
    /**
     * Width and height bound in pixels, passed to the sample-size calculation together with
     * targetSize.
     */
    private static final int maxBitmapSize = 2048;
    private final String tag = GenericUtils.getClassSimpleName(getClass());
    protected final Context context;
    protected final Key.Page page;
    private final BitmapPool bitmapPool;
    private final DocumentsDiskCache diskCache;
    private final int targetSize;
    protected final OnLoadPageTaskFinishedListener listener;

    public AbstractLoadPageTask(Context context, Key.Page page, BitmapPool bitmapPool, DocumentsDiskCache diskCache, OnLoadPageTaskFinishedListener listener, int targetSize) {
        this.context = context;
        this.page = page;
        this.bitmapPool = bitmapPool;
        this.diskCache = diskCache;
        this.listener = listener;
        this.targetSize = targetSize;
    }

    @Override
    protected PreviewService.Result doInBackground(Void... params) {
        // On a cache miss pageData is null, while pageCount is whatever readCount returned. The
        // cached result is passed into fetchPage so that a subclass keeps that count when its own
        // fetch yields none.
        ServerResult serverResult = loadFromCache();
        if (!serverResult.hasPageData()) {
            serverResult = fetchPage(serverResult, page.getPageIndex(), maxRetries, retryDelayMs);
            // Runs even when fetchPage produced no bytes; storeInCache writes only the parts that
            // are present.
            storeInCache(serverResult);
        }

        DefaultDocumentPage result = null;
        byte[] pageData = serverResult.pageData;
        int pageCount = serverResult.pageCount;

        if (pageData != null) {
            // A decode failure is printed and leaves result null, which onPostExecute reports as a
            // failure; the page count is still returned.
            try {
                final Bitmap bitmap = decodeBitmap(pageData);
                result = new DefaultDocumentPage(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new PreviewService.Result(result, pageCount);
    }

    @Override
    protected void onPostExecute(PreviewService.Result result) {
        // With a null listener the result is dropped.
        if(listener != null) {
            if (result.getPage() != null) {
                listener.onPageLoadFinished(page, result);
            } else {
                listener.onPageLoadFailed(page);
            }
        }
    }

    @Override
    protected void onCancelled(PreviewService.Result result) {
        Logz.logWarn(tag, "Task was cancelled: " + page.getPath().getName());

        if(listener != null) {
            listener.onPageLoadStarted(page);
        }
    }

    protected abstract ServerResult fetchPage(ServerResult pageData, int index, int maxRetries, long retryDelayMs);

    /**
     * Writes the bytes only if they are non-null and the count only if it is not -1, so a fetch
     * that found nothing never writes empty entries. An IOException becomes an unchecked
     * IllegalStateException that ends doInBackground.
     */
    private void storeInCache(ServerResult serverResult) {
        synchronized (diskCache) {
            try {
                if (serverResult.pageData != null) {
                    diskCache.writePage(page, DocumentsDiskCache.PageData.fromBytes(serverResult.pageData));
                }
                if (serverResult.pageCount != -1) {
                    final Key.Count key = Key.createCountKeyForPage(page);
                    diskCache.writeCount(key, serverResult.pageCount);
                }
            } catch (IOException ex) {
                throw new IllegalStateException("Disk cache IO error", ex);
            }
        }
    }

    /**
     * Reads the count and the page under one lock, so another task sharing this cache cannot write
     * between the two reads.
     */
    private ServerResult loadFromCache() {
        int pageCount;
        byte[] pageData;
        synchronized (diskCache) {
            try {
                final Key.Count key = Key.createCountKeyForPage(page);
                pageCount = diskCache.readCount(key);
                final DocumentsDiskCache.PageData cachedPage = diskCache.readPage(page);
                pageData = cachedPage != null ? cachedPage.getBytes() : null;
            } catch (IOException ex) {
                throw new IllegalStateException("Disk cache IO error", ex);
            }
        }
        return new ServerResult(pageData, pageCount);
    }

    /**
     * The bounds pass fills outWidth and outHeight without allocating pixels. Those values feed
     * calculateInSampleSize and also the Geometry used to look up a reusable bitmap in the pool.
     */
    private Bitmap decodeBitmap(byte[] imageData) {

        // first, calculate sample size
        final BitmapFactory.Options optionsJustBounds = new BitmapFactory.Options();
        optionsJustBounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, optionsJustBounds);
        final int calculatedSampleSize = GraphicsUtils.calculateInSampleSize(optionsJustBounds.outWidth, optionsJustBounds.outHeight,
                maxBitmapSize, maxBitmapSize, targetSize);

        // second, actually decode image
        Bitmap bitmap;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculatedSampleSize;
        options.inMutable = true;

        // The pool key uses the full, unsampled dimensions, not the size after sampling.
        final Geometry requiredGeometry = Geometry.create(optionsJustBounds.outWidth, optionsJustBounds.outHeight);
        Bitmap inBitmap = bitmapPool != null ? bitmapPool.get(requiredGeometry) : null;

        // reuse bitmap if possible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            options.inBitmap = inBitmap;
        } else {
            options.inBitmap = calculatedSampleSize == 1 ? inBitmap : null;
        }

        try {
            final StringBuilder logLine = new StringBuilder("alloc stats: inSampleSize: " + calculatedSampleSize + ", inBitmap: ");

            if (options.inBitmap == null) {
                logLine.append("null, geom: " + requiredGeometry.toString());
            } else {
                logLine.append(options.inBitmap.isMutable() ? "mutable" : "immutable");
            }

            Logz.logInfo(LoggingService.logTag, logLine.toString());

            //decode bitmap
            bitmap = decodeByteArrayWithFaultTolerance(imageData, options);

            Logz.logInfo(LoggingService.logTag, "alloc stats: bitmap recycled: " + ((options.inBitmap == bitmap)));

        } catch (IllegalArgumentException e) {
            Logz.logWarnWithThrowable(LoggingService.logTag, "alloc stats:itmap recycling failed", e);
            options.inBitmap = null;
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        }

        return bitmap;
    }

    /**
     * On OutOfMemoryError the listener's onAllPagesFinished is called and the decode runs once
     * more with the same options. A second OutOfMemoryError is not caught here.
     */
    private Bitmap decodeByteArrayWithFaultTolerance(byte[] imageData, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        //decode bitmap
        try {
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        }  catch(OutOfMemoryError e) {
            e.printStackTrace();
            Logz.logError("LoadPageTask", "Data length: " + (imageData != null ? imageData.length :"null"));
            listener.onAllPagesFinished();
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        }
        return bitmap;
    }
}

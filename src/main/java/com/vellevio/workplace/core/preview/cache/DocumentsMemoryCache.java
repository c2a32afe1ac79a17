package com.vellevio.workplace.core.preview.cache;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.preview.ui.DefaultDocumentPage;

import java.util.HashMap;

/**
 * Keeps rendered pages in a byte-bounded LRU and page counts per document. All public methods
 * synchronize on this instance.
 */
public class DocumentsMemoryCache {

    public static final String logTag = GenericUtils.getClassSimpleName(DocumentsMemoryCache.class);

    // Maps if the key has a corrsponding page in the pageCache (LRU), since it may not
    // be in there because it was pushed out by the LRU cache
    private final HashMap<Key.Page, Boolean> pageLoaded = new HashMap<>();

    // Maps the document keys to their page counts
    private final HashMap<Key.Count, Integer> countCache = new HashMap<>();

    // LRU cache for pages
    private final LruCache<Key.Page, DefaultDocumentPage> pageCache;

    // Pool that receives the bitmaps of removed pages
    private final BitmapPool bitmapPool;

    public DocumentsMemoryCache(int maxSize, BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;

        // LruCache measures maxSize in the units sizeOf returns, so here it is a byte budget. A
        // null page counts as 0 bytes.
        pageCache = new LruCache<Key.Page, DefaultDocumentPage>(maxSize) {

            @Override
            protected int sizeOf(Key.Page key, DefaultDocumentPage value) {
                return value == null ? 0 : value.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, Key.Page key, DefaultDocumentPage oldValue, DefaultDocumentPage newValue) {
                Logz.logDebug(logTag, "entryRemoved(), old: " + oldValue + ", new: " + newValue);
                // Runs for every removal from the LRU, including evictAll, so isPageLoaded stays
                // false until the page is put again.
                if(newValue == null) {
                    pageLoaded.put(key, false);
                }
                Logz.logWarn(logTag, "Max size: " + maxSize() + ", actual size: " + size());

                // Free all memory and return bitmaps to pool
                if(bitmapPool != null && oldValue != newValue) {
                    Bitmap[] bitmaps = oldValue.getBitmaps();

                    // A page may have no bitmaps
                    if(bitmaps == null) return;

                    for(Bitmap bitmap : bitmaps) {
                        bitmapPool.put(bitmap);
                    }
                }
            }
        };
    }

    public synchronized DefaultDocumentPage getPage(Key.Page key) {
        return pageCache.get(key);
    }

    /**
     * A key never put, or removed from the LRU since, reports false.
     */
    public synchronized boolean isPageLoaded(Key.Page key) {
        Boolean loaded = pageLoaded.get(key);
        return loaded != null && loaded == true;
    }

    /**
     * Puts a page into the cache
     */
    public synchronized void putPage(Key.Page key, DefaultDocumentPage page) {
        pageLoaded.put(key, true);
        pageCache.put(key, page);
    }

    /**
     * Clears the whole cache.
     */
    public synchronized void clear() {
        // evictAll calls entryRemoved for each page, which returns its bitmaps to the pool before
        // the flags are dropped. Page counts are not cleared here.
        pageCache.evictAll();
        // pageCache is a LRU cache and may not contain pageLoaded information anymore
        // since some pages might be pulled due to the LRU
        pageLoaded.clear();
    }

    /**
     * Returns -1 when no count is stored for the key.
     */
    public synchronized int getPageCount(Key.Count key) {
        Integer val = countCache.get(key);
        return val == null ? -1 : val;
    }

    public synchronized void putPageCount(Key.Count key, int count) {
        // -1 is the "unknown" value that getPageCount returns, so storing it removes any earlier
        // count instead.
        if(count == -1) {
            // If invalid value, don't put it into the cache
            countCache.remove(key);
        } else {
        countCache.put(key, count);
        }
    }

}

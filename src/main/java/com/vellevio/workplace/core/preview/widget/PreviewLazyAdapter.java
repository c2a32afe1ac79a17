/*
 * Supplies document pages to a DocumentView from a preview service, returning a shared placeholder
 * page until the service is connected and the page is cached. Each getPage call records the
 * position and posts at most one batched update to the handler. That update drops positions that
 * are no longer visible or are now cached, then tells a listener whether any visible page is still
 * loading. The page count starts at 1 and grows as pages arrive until a real count is reported,
 * which marks it known and notifies the count listener. onPreviewServiceConnected and
 * onPreviewServiceDisconnected gate every use of the binder.
 */
package com.vellevio.workplace.core.preview.widget;

import android.content.Context;
import android.os.Handler;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.preview.PreviewService;
import com.vellevio.workplace.core.preview.PreviewServiceConnectionListener;
import com.vellevio.workplace.core.preview.cache.Key;
import com.vellevio.workplace.core.preview.ui.DefaultDocumentPage;
import com.vellevio.workplace.core.preview.ui.PlaceholderPage;

import java.util.ArrayList;
import java.util.Iterator;

public class PreviewLazyAdapter extends DocumentLazyBaseAdapter implements PreviewServiceConnectionListener {

    private static final int UNKNOWN = -1;
    private static final int NOT_LOADING = 0;
    private static final int LOADING = 1;

    private static final String LOG_TAG = GenericUtils.getClassSimpleName(PreviewLazyAdapter.class);
    private final PlaceholderPage placeholderPage;
    private final Context context;
    private boolean placeholderShown = /* was the placeholder page shown at least once */ false;
    private int count = /* count displayed in UI */ 1;

    private PreviewService.PreviewServiceBinder serviceBinder;
    private final Path path;
    private final long fileId;

    /**
     * Once true, every cached result fetched in getPage must report this same count.
     */
    private boolean countKnown = /* was count received by our service */ false ;
    private boolean serviceConnected = /* is our service connected */ false;
    private boolean updateScheduled = /* are we waiting to process pending pages */ false;
    private int lastLoadingStatus = UNKNOWN;
    private boolean released = false;
    private OnPageCountKnownListener pageCountListener;
    private OnHasVisibleLoadingPagesStatusListener loadingStatusListener;

    /* Position(s) which were queried by us. Pages with those positions might or might not be visible by now. */
    private final ArrayList<Integer> pendingPositions = new ArrayList<Integer>();

    /**
     * Created with no looper argument, so it posts to the looper of the thread that built the
     * adapter, and updatePendingPages runs on that thread.
     */
    private final Handler handler = new Handler();
    private final KeyBuffer keyBuffer = new KeyBuffer();

    private final Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {
            updatePendingPages();
            updateScheduled = false;
        }
    };

    public PreviewLazyAdapter(final Context context, final DocumentView view,
                              final Path path, final long fileId) {

        super(view);
        this.context = context;
        placeholderPage = new PlaceholderPage(context);
        this.path = path;
        this.fileId = fileId;
    }

    /**
     * Sizes the placeholder from the page at position, then reports that position removed to the
     * base adapter. When connected, the getPage call here also adds position to pendingPositions
     * and schedules an update. If the page is not cached, getPage returns the placeholder itself,
     * so it is sized from itself.
     */
    private void showPlaceholderPage(final int position) {
        final DocumentPage failedPage = getPage(position);
        placeholderPage.setSize(context, failedPage.getWidth(), failedPage.getHeight());
        placeholderShown = true;
        onPageRemoved(position);
    }

    @Override
    public void onPageInvalidated(int position) {
        // placeholderShown is not reset in this class, so only the first invalidation resizes the
        // placeholder.
        if(!placeholderShown) {
            showPlaceholderPage(position);
        }
        super.onPageInvalidated(position);
    }

    public boolean isCountKnown()
    {
        return countKnown;
    }

    @Override
    public DocumentPage getPage(final int position) {

        // Before connection or after release the binder is not touched and the position is not
        // tracked.
        if(!serviceConnected || released) {
            return placeholderPage;
        }

        // Positions are recorded even for cached pages; updatePendingPages removes them later,
        // which is how a returned page stops counting as loading.
        pendingPositions.add(position);
        scheduleUpdate();

        final Key.Page pageKey = Key.createPageKey(path, fileId, position);
        // Uncached pages are queued on the service, and the placeholder stands in for now.
        if (!serviceBinder.isCached(pageKey)) {
            serviceBinder.queuePage(pageKey);
            return placeholderPage;
        }

        final PreviewService.Result result = serviceBinder.fetchResult(pageKey);
        final DefaultDocumentPage page = result.getPage();
        final int pageCount = result.getPageCount();

        // Once countKnown is set, a cached result reporting a different total makes checkState
        // fail.
        GenericUtils.checkState(!countKnown || count == pageCount, "Invariant broken: mIsCountKnown=" + countKnown + ", mCount=" + count +
                ", count=" + pageCount + ", position=" + position + ". Should be: 'mIsCountKnown => (mCount == count)'");

        if(!countKnown) {
            if(pageCount != UNKNOWN) {
                count = pageCount;
                countKnown = true;
                if(pageCountListener != null) {
                    pageCountListener.onPageCountKnown(count);
                }
            } else {
                // While the total is unknown, the estimate stays one page past the highest fetched
                // page, so the view can ask for the next one. For example, count 1 and position 0
                // give 2, then position 1 gives 3.
                count = Math.max(count, position + 2);
            }
        }

        return page;
    }

    /**
     * Calls the base adapter's onPageLoaded only when the value changes, and does not set
     * countKnown.
     */
    public void setCount(final int count) {

        final int prevCount = this.count;
        this.count = count;

        if(prevCount != count) {
            super.onPageLoaded(count);
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void onPageLoaded(final int count) {
        setCount(count);
        countKnown = true;
        if(pageCountListener != null)
        {
            pageCountListener.onPageCountKnown(this.count);
        }
    }

    /**
     * Only one updateRunnable is queued at a time, so many getPage calls made before it runs
     * collapse into one update.
     */
    private void scheduleUpdate() {
        if(!updateScheduled) {
            handler.post(updateRunnable);
            updateScheduled = true;
        }
    }

    private void updatePendingPages() {

        // A position is kept only while its page is visible and not yet cached.
        for(final Iterator<Integer> it = pendingPositions.iterator(); it.hasNext(); ) {

            final int position = it.next();
            if(!getView().isPageVisible(position)) {
                it.remove();
                continue;
            }

            final Key pageKey = keyBuffer.createKey(path, fileId, position);
            if(serviceBinder.isCached(pageKey)) {
                it.remove();
            }
        }

        // For example, a single position that is still visible and uncached gives LOADING.
        final int loadingStatus = pendingPositions.size() > 0 ? LOADING : NOT_LOADING;
        final int lastLoadingStatus = this.lastLoadingStatus;
        this.lastLoadingStatus = loadingStatus;

        // The first pass reports even NOT_LOADING, so the listener gets an initial false; later
        // passes report only changes.
        if(lastLoadingStatus == UNKNOWN || lastLoadingStatus != this.lastLoadingStatus) {
            if(loadingStatusListener != null) { loadingStatusListener.onLoadingStatusChanged(loadingStatus != NOT_LOADING); }
        }
    }

    /**
     * Fires the count listener only on a change from false to true.
     */
    public void setCountKnown(boolean value)
    {
        final boolean prev = countKnown;
        countKnown = value;
        if(!prev && countKnown && pageCountListener != null) {
            pageCountListener.onPageCountKnown(count);
        }
    }

    public void setPageCountKnownListener(final OnPageCountKnownListener listener) {
        this.pageCountListener = listener;
    }

    public void setLoadingStatusListener(final OnHasVisibleLoadingPagesStatusListener listener) {
        this.loadingStatusListener = listener;
    }

    @Override
    public void onPreviewServiceConnected(final PreviewService.PreviewServiceBinder binder) {

        Logz.logDebug(LOG_TAG, "onPreviewServiceConnected()");

        // Both fields are set before the scan below, because showPlaceholderPage calls getPage,
        // which reads them.
        serviceConnected = true;
        serviceBinder = binder;

        //show the placeholder for the first page that is already cached
        for(int position = 0, count = this.count; position < count; ++position) {
            final Key.Page pageKey = Key.createPageKey(path, fileId, position);
            if(serviceBinder.isCached(pageKey)) {
                showPlaceholderPage(position);
                break;
            }
        }

        getView().invalidate();
    }

    public void release()
    {
        // After release getPage returns only the placeholder; serviceConnected is left unchanged.
        released = true;
    }

    @Override
    public void onPreviewServiceDisconnected() {

        Logz.logDebug(LOG_TAG, "onPreviewServiceDisconnected()");

        serviceConnected = false;
        // Removing the posted runnable keeps updatePendingPages from running after disconnect.
        // Resetting the flag lets a later getPage schedule again.
        handler.removeCallbacks(updateRunnable);
        updateScheduled = false;
    }

    @Override
    public void onPageChanged(final int load, final int count) {

        // UNKNOWN means no total yet, so only the page at load is invalidated and an update is
        // scheduled.
        if(count != UNKNOWN)
        {
            onPageLoaded(count);
        }

        onPageInvalidated(load);
        scheduleUpdate();
    }

    /**
     * Collects created page keys in a list capped at MAX_KEYS. Once the list is full, it is
     * cleared and a garbage collection is requested before the new key is added.
     */
    private static class KeyBuffer {

        private static final int MAX_KEYS = 1000;
        private final ArrayList<Key> keys = new ArrayList<Key>(MAX_KEYS);

        Key createKey(final Path path, final long remoteId, final int position) {

            final Key.Page key = Key.createPageKey(path, remoteId, position);

            if(keys.size() >= MAX_KEYS) {
                keys.clear();
                System.gc();
            }

            keys.add(key);
            return key;
        }
    }

    public static interface OnPageCountKnownListener {
        void onPageCountKnown(int count);
    }

    public static interface OnHasVisibleLoadingPagesStatusListener {
        /**
         * hasVisiblePendingPages is true while any requested page that is still visible is not yet
         * cached.
         */
        void onLoadingStatusChanged(boolean hasVisiblePendingPages);
    }
}

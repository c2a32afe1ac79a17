/*
 * Callbacks reporting page loading per page key: start, finish with a PreviewService result,
 * failure, and completion of all pages.
 */
package com.vellevio.workplace.core.preview;

import com.vellevio.workplace.core.preview.cache.Key;

public interface OnLoadPageTaskFinishedListener {

    public void onAllPagesFinished();

    public void onPageLoadStarted(Key.Page key);

    public void onPageLoadFinished(Key.Page key, PreviewService.Result result);

    public void onPageLoadFailed(Key.Page key);

}

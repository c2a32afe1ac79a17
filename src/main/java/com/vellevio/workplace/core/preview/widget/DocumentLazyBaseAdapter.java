/*
 * A base for adapters that relay page events to a fixed DocumentView. The calls cross names:
 * onPageLoaded calls view.onPageInvalidated, onPageInvalidated calls view.notifyPageLoaded, and
 * onPageRemoved calls view.onPageFitted. Subclasses supply the pages and the count.
 */
package com.vellevio.workplace.core.preview.widget;

import com.vellevio.android.utilslibrary.generic.GenericUtils;

public abstract class DocumentLazyBaseAdapter implements DocumentAdapter, DocumentView.ObservableAdapter {
    private final DocumentView view;

    public DocumentLazyBaseAdapter(DocumentView view) {
        GenericUtils.checkNotNull(view);
        this.view = view;
    }

    @Override
    public void onPageLoaded(int pageIndex) {
        if (null != view) {
            view.onPageInvalidated(pageIndex);
        }
    }

    @Override
    public void onPageInvalidated(int pageIndex) {
        if (null != view) {
            view.notifyPageLoaded(pageIndex);
        }
    }

    @Override
    public void onPageRemoved(int pageIndex) {
        if (null != view) {
            view.onPageFitted(pageIndex);
        }
    }

    public DocumentView getView() {
        return this.view;
    }
}

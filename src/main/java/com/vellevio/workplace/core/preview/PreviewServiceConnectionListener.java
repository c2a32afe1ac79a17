package com.vellevio.workplace.core.preview;

/**
 * Callbacks for users of PreviewService, with onPageChanged receiving a page position and total page
 * count.
 */
public interface PreviewServiceConnectionListener {
    void onPreviewServiceConnected(PreviewService.PreviewServiceBinder binder);

    void onPreviewServiceDisconnected();

    void onPageChanged(int notificationPosition, int totalPages);
}

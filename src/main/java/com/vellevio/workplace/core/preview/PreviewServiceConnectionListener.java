package com.vellevio.workplace.core.preview;

/**
 * Callbacks for users of PreviewService, with onProgress receiving a page position and total page
 * count.
 */
public interface PreviewServiceConnectionListener {
    void onConnected(PreviewService.PreviewServiceBinder binder);

    void onDisconnected();

    void onProgress(int notificationPosition, int totalPages);
}

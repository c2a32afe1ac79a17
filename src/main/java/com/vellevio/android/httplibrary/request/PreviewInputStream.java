package com.vellevio.android.httplibrary.request;

import com.vellevio.android.httplibrary.util.HeaderInputStream;

import java.io.InputStream;

/**
 * The image of one preview page; closing it closes its connection too.
 */
public class PreviewInputStream extends HeaderInputStream {

    private final int pageCount;

    public PreviewInputStream(ICloseAble connection, InputStream body, String contentType, int pageCount,
                              int xRes, int yRes, int xResMax, int yResMax) {
        super(connection, body, null);
        this.pageCount = pageCount;
    }

    /**
     * -1 when the server sent no page count.
     */
    public int getPageCount() {
        return pageCount;
    }
}

/*
 * Pairs page bytes with a page count: null bytes mean no page, and a count of -1 means unknown.
 */
package com.vellevio.workplace.core.preview.tasks;

public class ServerResult {
    final byte[] pageData;
    final int pageCount;

    public ServerResult(byte[] pageData, int pageCount) {
        this.pageData = pageData;
        this.pageCount = pageCount;
    }

    public boolean hasPageData() {
        return this.pageData != null;
    }

    public boolean hasPageCount() {
        return this.pageCount != -1;
    }
}

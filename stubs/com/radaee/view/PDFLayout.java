/*
 * Stand-in for the Radaee PDF SDK's PDFLayout class: the pages of an open Document as the view
 * lays them out, one page shown at a time, and which of them is the current one.
 */
package com.radaee.view;

import com.radaee.pdf.Document;

public class PDFLayout {

    private final Document doc;
    private final VPage[] pages;
    private int current = 0;

    public PDFLayout(Document doc) {
        this.doc = doc;
        this.pages = new VPage[doc.GetPageCount()];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new VPage(i);
        }
    }

    public Document GetDocument() {
        return doc;
    }

    public int GetPageCount() {
        return pages.length;
    }

    /** The page at a 0-based index, or null outside the document. */
    public VPage GetPage(int pageno) {
        return pageno >= 0 && pageno < pages.length ? pages[pageno] : null;
    }

    public int GetCurrentPage() {
        return current;
    }

    /** Makes a page current; returns false (and changes nothing) for an index outside the document. */
    public boolean SetCurrentPage(int pageno) {
        if (pageno < 0 || pageno >= pages.length) {
            return false;
        }
        current = pageno;
        return true;
    }
}

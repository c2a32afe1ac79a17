/*
 * Stand-in for the Radaee PDF SDK's PDFLayoutView: the view that shows an open Document and
 * reports to a PDFLayoutListener. It renders no page content. It keeps the current page (moved
 * by PDFGotoPage and by search steps, each reported through OnPDFPageChanged), steps through the
 * matches of a text search page by page (each step reported through OnFound), and turns touches
 * into the listener's tap callbacks: a single tap is a blank tap (the stand-in has no
 * annotations), plus double tap and long press.
 */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

public class PDFLayoutView extends View {

    public interface PDFLayoutListener {
        void OnPDFPageModified(int pageno);

        void OnPDFPageChanged(int pageno);

        void OnPDFAnnotTapped(VPage vpage, Page.Annotation annot);

        void OnPDFBlankTapped();

        void OnPDFSelectEnd(String text);

        void OnPDFOpenURI(String uri);

        void OnPDFOpenJS(String js);

        void OnPDFOpenMovie(String path);

        void OnPDFOpenSound(int[] paras, String path);

        void OnPDFOpenAttachment(String path);

        void OnPDFOpen3D(String path);

        void OnPDFZoomStart();

        void OnPDFZoomEnd();

        boolean OnPDFDoubleTapped(PDFLayout layout, float x, float y);

        void OnPDFLongPressed(PDFLayout layout, float x, float y);

        void onPDFSearchFinished(boolean found);

        void onPDFPageDisplayed(Canvas canvas, VPage vpage);

        void onPDFCacheRendered(int pageno);

        void onPDFPageRendered(int pageno);
    }

    private Document doc;
    private PDFLayout layout;
    private PDFLayoutListener listener;
    private final GestureDetector gestures;

    private String findText;
    private boolean findMatchCase;
    private boolean findWholeWord;
    private int findPage = -1;
    private int findIndex = -1;
    private int[] findCounts;

    public PDFLayoutView(Context context) {
        this(context, null);
    }

    public PDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null && layout != null) {
                    listener.OnPDFDoubleTapped(layout, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null && layout != null) {
                    listener.OnPDFLongPressed(layout, e.getX(), e.getY());
                }
            }
        });
    }

    /** Shows doc from its first page and reports to listener from now on. */
    public void PDFOpen(Document doc, PDFLayoutListener listener) {
        PDFClose();
        this.doc = doc;
        this.listener = listener;
        this.layout = new PDFLayout(doc);
        invalidate();
    }

    public boolean PDFIsOpen() {
        return doc != null;
    }

    /** Lets go of the document; the document itself stays open for its owner to close. */
    public void PDFClose() {
        PDFFindEnd();
        doc = null;
        layout = null;
        listener = null;
        invalidate();
    }

    /** Makes a 0-based page current and reports it; an index outside the document is ignored. */
    public void PDFGotoPage(int pageno) {
        if (layout == null || !layout.SetCurrentPage(pageno)) {
            return;
        }
        invalidate();
        if (listener != null) {
            listener.OnPDFPageChanged(pageno);
        }
    }

    /** Starts a search for str; the first PDFFind step looks from the current page on. */
    public void PDFFindStart(String str, boolean matchCase, boolean wholeWord) {
        findText = str;
        findMatchCase = matchCase;
        findWholeWord = wholeWord;
        findPage = -1;
        findIndex = -1;
        findCounts = layout == null ? null : new int[layout.GetPageCount()];
        if (findCounts != null) {
            java.util.Arrays.fill(findCounts, -1);
        }
    }

    /**
     * Moves to the next (dir >= 0) or previous (dir < 0) match, going to its page when that is
     * another one, and reports through OnFound whether there was one. The search does not wrap
     * around at either end of the document.
     */
    public void PDFFind(int dir) {
        boolean found = false;
        if (layout != null && findCounts != null && findText != null) {
            int step = dir < 0 ? -1 : 1;
            int page = findPage;
            int index = findIndex;
            if (page < 0) {
                page = layout.GetCurrentPage();
                index = step > 0 ? -1 : countOn(page);
            }
            while (true) {
                index += step;
                if (index >= 0 && index < countOn(page)) {
                    found = true;
                    break;
                }
                page += step;
                if (page < 0 || page >= findCounts.length) {
                    break;
                }
                index = step > 0 ? -1 : countOn(page);
            }
            if (found) {
                findPage = page;
                findIndex = index;
                if (page != layout.GetCurrentPage()) {
                    PDFGotoPage(page);
                }
            }
        }
        OnFound(found);
    }

    private int countOn(int pageno) {
        if (findCounts[pageno] < 0) {
            int count = 0;
            Page page = doc.GetPage(pageno);
            if (page != null) {
                page.ObjsStart();
                Page.Finder finder = page.FindOpen(findText, findMatchCase, findWholeWord);
                if (finder != null) {
                    count = finder.GetCount();
                    finder.Close();
                }
                page.Close();
            }
            findCounts[pageno] = count;
        }
        return findCounts[pageno];
    }

    public void PDFFindEnd() {
        findText = null;
        findCounts = null;
        findPage = -1;
        findIndex = -1;
        invalidate();
    }

    /** Called after each PDFFind step with whether a match was found. */
    public void OnFound(boolean found) {
        if (found) {
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (listener != null) {
            listener.OnPDFBlankTapped();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (listener != null && layout != null) {
            VPage page = layout.GetPage(layout.GetCurrentPage());
            if (page != null) {
                listener.onPDFPageDisplayed(canvas, page);
            }
        }
    }
}

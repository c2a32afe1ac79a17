/*
 * A PDFLayoutView that forwards search-result notifications to an OnFoundListener given when a
 * document is opened, and redraws only on a match.
 */
package com.vellevio.workplace.core.preview.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.radaee.pdf.Document;
import com.radaee.reader.PDFLayoutView;

public class CustomPDFLayoutView extends PDFLayoutView {
    public interface OnFoundListener {
        void onMatchFound(boolean match);
    }
    private OnFoundListener onFoundListener;

    public CustomPDFLayoutView(Context context) {
        super(context);
    }

    public CustomPDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener is told about both outcomes before any redraw; a failed search only notifies.
     */
    @Override
    public void OnFound(boolean find) {
        if (null != onFoundListener) {
            onFoundListener.onMatchFound(find);
        }
        if (find) {
            super.invalidate();
        }
    }

    /**
     * The listener is stored before PDFOpen runs, and a later call replaces it.
     */
    public void openDocument(Document doc, PDFLayoutListener listener, OnFoundListener onFoundListener) {
        this.onFoundListener = onFoundListener;
        super.PDFOpen(doc, listener);
    }
}

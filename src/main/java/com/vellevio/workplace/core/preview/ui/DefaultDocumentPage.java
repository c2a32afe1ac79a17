/*
 * Wraps one bitmap as a document page that reports its size and an estimated memory cost, and
 * draws itself at the canvas origin. Each draw first copies the canvas clip bounds into the page's
 * two reusable rectangles, then draws the whole bitmap at 0,0 with filtering on.
 */
package com.vellevio.workplace.core.preview.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.vellevio.workplace.core.preview.widget.DocumentPage;

public class DefaultDocumentPage implements DocumentPage {

    private final RectF clipBoundsF = new RectF();

    private final Rect clipBounds = new Rect();

    private final Paint paint = new Paint();

    private final int width;

    private final int height;

    private final int byteCount;

    private final Bitmap bitmap;

    public DefaultDocumentPage(Bitmap bitmap) {
        // Filtering smooths the bitmap when the canvas is scaled while drawing.
        paint.setFilterBitmap(true);
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        // Counts four bytes per pixel whatever the bitmap's config is, so a 100x50 bitmap gives
        // 20000.
        this.byteCount = this.width * this.height * 4;
        this.bitmap = bitmap;
    }

    @Override
    public int getWidth() {
        return width;
    }

    public int getByteCount() {
        return byteCount;
    }

    public Bitmap[] getBitmaps() {
        // Builds a new one-element array on every call.
        return new Bitmap[] {bitmap};
    }

    @Override
    public void draw(Canvas canvas) {
        updateClipBounds(canvas);
        canvas.drawBitmap(bitmap,0,0,paint);
    }

    @Override
    public int getHeight() {
        return height;
    }

    private void updateClipBounds(Canvas canvas) {
        canvas.getClipBounds(clipBounds);
        clipBoundsF.set(clipBounds);
    }
}

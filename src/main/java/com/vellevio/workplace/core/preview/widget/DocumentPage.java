/*
 * One page that reports its width and height and draws itself onto a Canvas.
 */
package com.vellevio.workplace.core.preview.widget;

import android.graphics.Canvas;

public interface DocumentPage {
    int getWidth();

    int getHeight();

    void draw(Canvas canvas);
}

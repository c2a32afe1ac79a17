/*
 * Document page that draws the preview placeholder drawable, first at the drawable's intrinsic
 * size and then at any geometry set on it. Each resize loads a fresh drawable and bounds it to the
 * new size, so draw paints from the origin over exactly the width and height that getWidth and
 * getHeight report.
 */
package com.vellevio.workplace.core.preview.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.preview.widget.DocumentPage;

public class PlaceholderPage implements DocumentPage {

    private Geometry geometry;

    private Drawable drawable;

    public PlaceholderPage(Context context) {
        Drawable drawable = context.getResources().getDrawable(R.drawable.prv_screen_nail_shape);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // A drawable paints into its bounds, and these start empty, so without this call nothing
        // visible would be drawn.
        drawable.setBounds(0,0,width,height);

        // The geometry starts at the drawable's intrinsic size, for example 0x0 if the shape
        // defines no size.
        this.geometry = Geometry.create(width,height);
        this.drawable = drawable;
    }

    @Override
    public int getWidth() {
        return geometry.getWidth();
    }

    public Geometry getGeometry() {
        return geometry;
    }

    @Override
    public void draw(Canvas canvas) {
        // Draws at whatever offset the canvas is currently translated to.
        drawable.draw(canvas);
    }

    @Override
    public int getHeight() {
        return geometry.getHeight();
    }

    public void setGeometry(Context context, Geometry geometry) {
        // Fetches a new drawable on every resize and sets its bounds to the requested size.
        Drawable drawable = context.getResources().getDrawable(R.drawable.prv_screen_nail_shape);
        drawable.setBounds(0,0,geometry.getWidth(), geometry.getHeight());

        // Geometry and drawable are replaced together, so the reported size always matches the
        // painted area.
        this.geometry = geometry;
        this.drawable = drawable;
    }

    public void setSize(Context context, int width, int height) {
        // Wraps the size in a Geometry and resizes through setGeometry.
        setGeometry(context, Geometry.create(width, height));
    }
}

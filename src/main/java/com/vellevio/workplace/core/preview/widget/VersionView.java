/*
 * ImageView that paints a count badge in its top-right corner when setCount gets 2 or more.
 * setCount renders the badge once into a bitmap sized from the text width and screen density.
 * onDraw only draws that bitmap over the image, and counts below 2 remove it.
 */
package com.vellevio.workplace.core.preview.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellevio.workplace.core.R;

public class VersionView extends ImageView {

    private final float density;
    private final Paint paint;
    private final int backgroundColor;
    private final int textColor;

    private int count = 0;
    private Drawable badgeDrawable = null;

    public VersionView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final Resources resources = context.getResources();
        density = resources.getDisplayMetrics().density;
        backgroundColor = resources.getColor(R.color.prv_version_bg);
        textColor = resources.getColor(R.color.prv_version_text);

        paint = new Paint();
        paint.setAntiAlias(true);
        // Text is 12dp bold in the version text color, and its measured bounds drive the badge
        // size.
        paint.setTextSize(12 * density);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(textColor);
    }

    public int getCount() {
        return count;
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        super.onDraw(canvas);

        if(badgeDrawable != null) {

            final int w = getWidth();
            final int bw = badgeDrawable.getIntrinsicWidth();

            canvas.save();
            // Aligns the badge's right edge with the view's right edge, at the top.
            canvas.translate(w - bw, 0);
            badgeDrawable.draw(canvas);
            canvas.restore();
        }
    }

    public void setCount(final int count) {

        this.count = count;

        if(count < 2) {
            this.badgeDrawable = null;
            invalidate();
            return;
        }

        final String text = String.valueOf(count);

        // The badge is at least 14dp wide and always 14dp high; for example, density 2.0 gives 28
        // px.
        final int minimumBadgeWidth = (int) (14 * density + 0.5f);
        final Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        final int badgeWidth;
        // Text wider than the minimum gets 4dp of padding instead; for example, text 30 px wide at
        // density 2.0 gives 30 + 8 = 38.
        if(minimumBadgeWidth < textBounds.width()) {
            badgeWidth = textBounds.width() + (int)(4 * density + 0.5f);
        }
        else
        {
            badgeWidth = minimumBadgeWidth;
        }
        final int badgeHeight = minimumBadgeWidth;

        final GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setSize(badgeWidth, badgeHeight);
        drawable.setCornerRadius(1.5f * density);
        drawable.setColor(backgroundColor);
        drawable.setBounds(0, 0, badgeWidth, badgeHeight);

        final Bitmap bitmap = Bitmap.createBitmap(badgeWidth, badgeHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);

        // x splits the spare width evenly, and y puts the baseline so the text bounds sit
        // centered; for example, badge height 28 and text height 18 give y = 23.
        final float x = (badgeWidth - textBounds.width()) / 2f;
        final float y = (textBounds.height() + badgeHeight) / 2f;
        canvas.drawText(text, x, y, paint);

        // The bitmap is kept and redrawn by onDraw until the next setCount replaces or clears it.
        this.badgeDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
        badgeDrawable.setBounds(0, 0, badgeWidth, badgeHeight);

        invalidate();
    }
}

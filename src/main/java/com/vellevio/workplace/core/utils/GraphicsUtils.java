/*
 * Static helpers for turning drawables into bitmaps, converting between dp and px, loading fonts,
 * choosing a bitmap sample size and posting a SwipeRefreshLayout change.
 */
package com.vellevio.workplace.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vellevio.android.utilslibrary.generic.GenericUtils;

public class GraphicsUtils {

    private GraphicsUtils() {} //utility classes should not have a public or default constructor

    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();

        // create a new bitmap with the size of the original drawable
        // & draw it to the bitmap
        Rect tempRect = drawable.copyBounds();
        // The drawable's bounds need a positive width and height, because createBitmap rejects
        // zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(tempRect.width(),
                tempRect.height(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // Drawing fills the whole canvas, so the result matches the bounds' size whatever their
        // offset was.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        // Restore the bounds
        drawable.setBounds(tempRect);
        return bitmap;
    }

    public static float pxToDp(Context context, float px) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // With density 2.0, 48 px become 24 dp; dpToPx below is the inverse.
        float dp = px / dm.density;
        return dp;
    }

    public static float dpToPx(Context context, float dp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float px = dp * dm.density;
        return px;
    }

    public static void setFontFromAsset(TextView textView, String fontAssetPath) {
        Typeface robotoPrintedCircuit = Typeface.createFromAsset(textView.getContext().getAssets(), fontAssetPath);
        textView.setTypeface(robotoPrintedCircuit);
    }

    /**
     *	Returns the value by which the image should be scaled to display
     *	it on the screen.
     *
     * @param maxSize - the maximum size in bytes
     */
    public static int calculateInSampleSize(int imageWidth, int imageHeight, int targetWidth, int targetHeight, long maxSize) {

        // Finds the exponent needed to fit the target size. For 4000x3000 into 1000x1000 the log2
        // ratios are 2 and about 1.58, giving 2. The max with 0 stops images already smaller than
        // the target from going negative.
        int requiredSamplingToFitTargetSize = (int) Math.ceil(Math.max(Math.log(((double) imageWidth)/targetWidth) / Math.log(2), Math.max(Math.log(((double) imageHeight)/targetHeight)/Math.log(2), 0)));

        // Each halving divides the pixel count by 4, hence log base 4, plus one extra step. For
        // example, 12,000,000 pixels against maxSize 2,000,000 gives log4(6), about 1.29, plus 1,
        // rounded up to 3.
        int samplingToFitInSize = (int) Math.ceil(
                Math.log(((double) (imageWidth * imageHeight))  / maxSize)/ Math.log(4) + 1.0);

        // The larger exponent wins, so the example above returns 2^3 = 8. When neither term is
        // positive, the result is 1.
        return (int) Math.pow(2d, Math.max(requiredSamplingToFitTargetSize, samplingToFitInSize));
    }

    public static void setRefreshingSafely(final SwipeRefreshLayout swipeRefreshLayout, final boolean refreshing) {
        GenericUtils.checkNotNull(swipeRefreshLayout);
        // post queues the change on the view's message queue, so it runs on the UI thread after
        // current work, whichever thread calls this.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }
}

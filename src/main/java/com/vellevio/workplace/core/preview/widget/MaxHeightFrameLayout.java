package com.vellevio.workplace.core.preview.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.vellevio.workplace.core.R;

/**
 * <p>
 * {@link FrameLayout} that will set a max height using the {@code maxHeight} attribute.
 */
public class MaxHeightFrameLayout extends FrameLayout {

    /**
     * -1, the default when the attribute is absent, means no limit.
     */
    private int maxHeight;

    public MaxHeightFrameLayout(Context context) {
        super(context);
    }

    public MaxHeightFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxHeightFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightFrameLayout, defStyleAttr, 0);
        maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightFrameLayout_maxHeight, -1);
        a.recycle();
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only a height offered above the limit, or an unspecified one, is replaced. It becomes AT_MOST, so content may
        // still measure smaller than maxHeight.
        if (maxHeight != -1) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (height > maxHeight
                    || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                heightMeasureSpec =
                        MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sets the maxHeight of this view.
     *
     * @param maxHeight The max height in pixels.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        // Remeasures so the new limit takes effect. Passing -1 removes the limit.
        requestLayout();
    }
}

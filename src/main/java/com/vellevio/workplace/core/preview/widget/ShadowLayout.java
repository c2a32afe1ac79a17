/*
 * Frame layout that draws a nine-patch shadow around its bounds, reaching 10dp outward on each
 * enabled side, and holds at most one child. The shadow follows the child's translation and alpha.
 * The layout's own alpha is passed to the child instead of being applied by the framework. Adding
 * a child registers this layout as a draw listener on the child's view tree. Each callback
 * invalidates this layout and its parent, including the shadow margin, and makes the next
 * dispatchDraw skip the children once. Per-side flags come from XML attributes or setters and clip
 * the shadow away on disabled sides.
 */
package com.vellevio.workplace.core.preview.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Region;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.R;

public class ShadowLayout extends FrameLayout implements ViewGroup.OnHierarchyChangeListener, ViewTreeObserver.OnDrawListener {

    private static final float SHADOW_RADIUS_DP = 10.0f;
    private static final String LOG_TAG = GenericUtils.getClassSimpleName(ShadowLayout.class);

    private final int shadowSize;
    private final NinePatchDrawable shadowDrawable;

    private boolean shadowLeft = true;
    private boolean shadowRight = true;
    private boolean shadowTop = true;
    private boolean shadowBottom = true;

    /**
     * Set to false by the draw-listener callback; dispatchDraw then skips the children for one
     * pass and sets it back to true.
     */
    boolean drawEnabled = true;

    public ShadowLayout(final Context context) {
        this(context, null);
    }

    public ShadowLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // FrameLayout skips onDraw by default, so without this the shadow would not be painted.
        setWillNotDraw(false);
        final Resources res = context.getResources();
        shadowDrawable = (NinePatchDrawable) res.getDrawable(R.drawable.prv_shadow_layout_shadow);
        // Converts the dp radius to whole pixels; for example, density 2.0 gives 20.5, truncated
        // to 20.
        shadowSize = (int) (SHADOW_RADIUS_DP * res.getDisplayMetrics().density + 0.5f);

        // Without XML attributes every side keeps its default of true.
        if(attrs == null) {
            setOnHierarchyChangeListener(this);
            return;
        }

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ShadowLayout, defStyle, 0);

        try {

            shadowLeft = a.getBoolean(R.styleable.ShadowLayout_shadowLeft, true);
            shadowRight = a.getBoolean(R.styleable.ShadowLayout_shadowRight, true);
            shadowTop = a.getBoolean(R.styleable.ShadowLayout_shadowTop, true);
            shadowBottom = a.getBoolean(R.styleable.ShadowLayout_shadowBottom, true);

        }
        finally {
            // Recycled in finally, so the TypedArray is freed even if reading an attribute throws.
            a.recycle();
        }

        setOnHierarchyChangeListener(this);
    }

    private void checkSingleChild() {
        // Runs after the child is added, so a second child makes the count 2 and throws.
        if(getChildCount() > 1) {
            throw new IllegalStateException("ShadowLayout supports only one child");
        }
    }

    public boolean isShadowBottomEnabled() {
        return shadowBottom;
    }

    public boolean isShadowLeftEnabled() {
        return shadowLeft;
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // A skipped pass draws only what onDraw painted, without any children.
        if(drawEnabled) {
            super.dispatchDraw(canvas);
        } else {
            drawEnabled = true;
        }
    }

    public boolean isShadowRightEnabled() {
        return shadowRight;
    }

    public boolean isShadowTopEnabled() {
        return shadowTop;
    }

    public int getShadowSize() {
        return shadowSize;
    }

    @Override
    public void onChildViewAdded(final View parent, final View child) {

        //only direct children of this layout are handled
        if(parent != ShadowLayout.this) {
            return;
        }

        Logz.logDebug(LOG_TAG, "Count: " + getChildCount());
        checkSingleChild();
        // Registers on the child's view tree observer, so this layout's onDraw() callback runs
        // whenever that tree is about to draw.
        child.getViewTreeObserver().addOnDrawListener(this);
    }

    @Override
    public void onChildViewRemoved(final View parent, final View child) {

        //only direct children of this layout are handled
        if(parent != ShadowLayout.this) {
            return;
        }

        getViewTreeObserver().removeOnDrawListener(this);
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        final int childCount = getChildCount();
        // There is nothing to shadow without a child, or when every child is hidden or fully
        // transparent.
        if(childCount < 1) {
            return;
        }

        boolean hasVisibleChild = false;
        for(int i = 0; hasVisibleChild == false && i < childCount; ++i) {
            final View child = getChildAt(i);
            hasVisibleChild |= child.getVisibility() == VISIBLE && child.getAlpha() > 0;
        }

        if(!hasVisibleChild) {
            return;
        }

        // The shadow is sized to this layout but shifted by the first child's translation, so it
        // moves with a sliding child.
        final View child = getChildAt(0);

        final int scroll = shadowSize;
        final int width = getWidth();
        final int height = getHeight();

        // A disabled side clips at the layout's edge, hiding the shadow beyond it; for example,
        // width 300 and shadowSize 20 give a right clip of 320 when enabled and 300 when disabled.
        final int clipLeft = shadowLeft ? 0 - shadowSize : 0;
        final int clipRight = shadowRight ? width + shadowSize : width;
        final int clipTop = shadowTop ? 0 - shadowSize : 0;
        final int clipBottom = shadowBottom ? height + shadowSize : height;

        canvas.save();
        canvas.translate(child.getTranslationX(), child.getTranslationY());
        // Intersects with the inherited clip, so the shadow shows outside this view's bounds only
        // where the parent does not clip its children.
        canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom);
        // The nine-patch is stretched over the bounds grown by shadowSize on every side, then cut
        // by the clip rectangle above.
        shadowDrawable.setBounds(-scroll, -scroll, width + scroll, height + scroll);
        // For example, child alpha 0.5 gives 127.
        shadowDrawable.setAlpha((int) (child.getAlpha() * 255));
        shadowDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    protected boolean onSetAlpha(final int alpha) {
        return true; //alpha is applied manually: to the shadow in onDraw() and to the child in setAlpha()
    }

    /**
     * Also applies the alpha to the child at index 0 when there is one.
     */
    @Override
    public void setAlpha(final float alpha) {
        super.setAlpha(alpha);
        final View child = getChildAt(0);
        if(child != null) {
            child.setAlpha(alpha);
        }
    }

    public void setShadowBottomEnabled(final boolean value) {
        // Invalidates only when the value changes.
        if(shadowBottom != value) {
            shadowBottom = value;
            invalidate();
        }
    }

    public void setShadowLeftEnabled(final boolean value) {
        if(shadowLeft != value) {
            shadowLeft = value;
            invalidate();
        }
    }

    public void setShadowRightEnabled(final boolean value) {
        if(shadowRight != value) {
            shadowRight = value;
            invalidate();
        }
    }

    public void setShadowTopEnabled(final boolean value) {
        if(shadowTop != value) {
            shadowTop = value;
            invalidate();
        }
    }

    @Override
    public void onDraw() {

        final int scroll = shadowSize;
        // Marks the shadow margin dirty on this view and on its parent, because the shadow paints
        // outside this view's bounds.
        invalidate(-scroll, -scroll, getWidth() + scroll, getHeight() + scroll);
        ((View) getParent()).invalidate(-scroll, -scroll, getWidth() + scroll, getHeight() + scroll);

        // The next dispatchDraw skips the children once and resets the flag.
        drawEnabled = false;
    }
}

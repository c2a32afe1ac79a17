/*
 * Shows the pages of a PreviewLazyAdapter as one vertical column that can be scrolled and zoomed,
 * drawing only the pages from firstVisiblePage through visiblePagesCount. The layout lives in
 * three values: zoom, topOffset (the y of the first drawn page's top edge) and leftOffset. Drags
 * go to scrollByDelta, flings run on an OverScroller that computeScroll polls, and pinches and
 * double taps go to zoomAround. Each of these ends in updateScrollPosition, which clamps the
 * offsets and moves firstVisiblePage by at most one page per call. fitToPage needs the view size
 * to set the zoom limits, so onSizeChanged calls it and then applies any saved state that is
 * waiting, stored as the page under the view center plus offsets measured from that center.
 */
package com.vellevio.workplace.core.preview.widget;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.core.view.ViewCompat;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.utils.GraphicsUtils;

public class DocumentView extends View {
    public static final String LOG_TAG = GenericUtils.getClassSimpleName(DocumentView.class);
    /**
     * Alpha for the page shadow, on the 0 to 255 scale; the constructor applies it once.
     */
    private static final int SHADOW_ALPHA = 130;
    private static final float ZOOM_MARGIN_RATIO = 0.025f;
    private static final float PADDING_DP = 5f;
    /**
     * Sets both the double-tap target (baseZoom times this) and the zoom ceiling (minZoom times
     * this).
     */
    private static final float DOUBLE_TAP_FACTOR = 2f;
    /**
     * Caps fitScale at 1, so fitting a small page to the width never enlarges it past its natural
     * size.
     */
    private static final float MAX_SCALE = 1f;
    private static final int INVALID_POINTER_ID = -1;
    private static final float PAGE_SPACING_FACTOR = 2f;

    /**
     * Shared by every instance; drawPage sets all four edges before each use, so nothing carries
     * over from one page to the next.
     */
    private static RectF pageRect = new RectF();

    //ui components
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Field initializers run after View's constructor, so getContext() already returns the context
     * passed in.
     */
    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The fling always starts at (0,0), and computeScroll moves the view by the difference
            // from lastScrollX/Y, so both must be reset with it.
            scroller.forceFinished(true);
            lastScrollY = 0;
            lastScrollX = 0;

            int minY;
            int maxY;

            // Bounds are one-sided from the 0 start so the fling can travel as far as its velocity
            // allows; the real limits are applied afterwards by updateScrollPosition through
            // scrollByDelta.
            if (velocityY > 0) {
                minY = 0;
                maxY = Integer.MAX_VALUE;
            } else {
                minY = Integer.MIN_VALUE;
                maxY = 0;
            }

            int minX;
            int maxX;

            if (isFirstPageWiderThanView()) {
                if (velocityX > 0) {
                    minX = 0;
                    maxX = Integer.MAX_VALUE;
                } else {
                    minX = Integer.MIN_VALUE;
                    maxX = 0;
                }
            } else {
                // No horizontal fling when the page fits the view width
                velocityX = 0;
                minX = 0;
                maxX = 0;
            }

            // OverScroller takes integer velocities, so the pixel-per-second values are rounded.
            scroller.fling(0, 0, Math.round(velocityX), Math.round(velocityY), minX, maxX, minY, maxY);
            ViewCompat.postInvalidateOnAnimation(DocumentView.this);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(final MotionEvent e) {
            // This callback gets the down, move and up events of the second tap; acting only on
            // ACTION_UP makes each double tap zoom once.
            if (e.getActionMasked() != MotionEvent.ACTION_UP) {
                return true;
            }

            // A second tap that turned into a drag or a pinch does not toggle the zoom.
            if (isDragging || scaleDetector.isInProgress()) {
                return true;
            }

            final int focusX = (int) e.getX();
            final int focusY = (int) e.getY();

            float startZoom = zoom;
            // Toggles: below doubleTapZoom it animates up to it, otherwise back to baseZoom.
            // zoomAround clamps each step to [minZoom, maxZoom], so the target may not be reached
            // when doubleTapZoom is above maxZoom.
            float endZoom = (zoom < doubleTapZoom) ? doubleTapZoom : baseZoom;

            ValueAnimator a = ValueAnimator.ofFloat(startZoom, endZoom);
            a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float curZoom = (float) animation.getAnimatedValue();
                    // zoomAround multiplies the current zoom, so each frame passes the ratio to
                    // the animated value; at zoom 0.8 with animated value 1.0 the factor is 1.25.
                    // The tap point stays fixed on screen.
                    zoomAround(focusX, focusY, curZoom / zoom);
                }
            });
            a.start();
            return true;
        }
    });
    private final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            final float scale = detector.getScaleFactor();

            // A factor of exactly 1 changes nothing, so the offsets are not recomputed and no
            // redraw is requested.
            if (scale == 1){
                return true;
            }

            final float focusX = detector.getFocusX();
            final float focusY = detector.getFocusY();
            // getScaleFactor is relative to the previous scale event, which matches zoomAround's
            // multiplicative factor.
            zoomAround(focusX, focusY, scale);

            return true;
        }
    });
    private final OverScroller scroller;
    private final int touchSlop;
    private int viewWidth;
    private int viewHeight;
    private OnPageChangedListener pageChangedListener;

    //app logic
    private PreviewLazyAdapter adapter;
    /**
     * INVALID_POINTER_ID when no pointer is tracked; ACTION_DOWN and ACTION_POINTER_UP set it.
     */
    private int activePointerId; // For touch interactions
    /**
     * Adapter index of the topmost page drawn; updateScrollPosition, goToPage and
     * restoreFocalState move it.
     */
    private int firstVisiblePage;
    /**
     * Last position reported by the scroller; computeScroll scrolls by the change since the
     * previous frame.
     */
    private int lastScrollY;
    private int lastScrollX;
    /**
     * View y of the first visible page's top edge; it is negative while that page is partly
     * scrolled off the top.
     */
    private float topOffset;
    /**
     * View x of the first visible page's left edge; later pages are centered against it in onDraw.
     */
    private float leftOffset;
    /**
     * Where the gesture began, measured against touchSlop; lastX/lastY hold the previous position
     * for drag deltas.
     */
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean isDragging; // True once the touch has moved beyond the touch slop
    /**
     * Starts at -1 before any layout; getCurrentPage reports -1 while this is 0 or less.
     */
    private int visiblePagesCount;

    //position calculation
    private float fitScale;
    private float fitPageScale;
    private float sidePadding;
    private float baseScale;
    /**
     * Divisor for padding scaling, so gaps equal pagePadding when zoom equals this value.
     */
    private float minScaleBase;
    private float minZoom;
    private float maxZoom;
    private float baseZoom;
    private float doubleTapZoom;
    private float zoom;
    /**
     * Gap between pages in pixels at zoom minScaleBase, set from PADDING_DP in fitToPage.
     */
    private float pagePadding;

    private final NinePatchDrawable shadowDrawable;

    /**
     * Held from onRestoreInstanceState until onSizeChanged knows the view size and can lay it out.
     */
    private SavedState pendingState;

    public DocumentView(Context context) {
        this(context, null);
    }

    public DocumentView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.documentViewStyle);
    }

    public DocumentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final ViewConfiguration configuration = ViewConfiguration.get(context);

        scroller = new OverScroller(context);
        touchSlop = configuration.getScaledTouchSlop(); // Distance a touch can wander before we think the user is scrolling

        // Makes sure onDraw is invoked for this view.
        setWillNotDraw(false);

        strokePaint.setColor(Color.RED);
        strokePaint.setStrokeWidth(0);
        strokePaint.setStyle(Paint.Style.STROKE);

        // The cast requires the resource to be a nine-patch; any other drawable type throws
        // ClassCastException here.
        shadowDrawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.prv_document_view_shadow);
        shadowDrawable.setAlpha(SHADOW_ALPHA);

        activePointerId  = INVALID_POINTER_ID;
        firstVisiblePage = 0;
        lastScrollY      = 0;
        lastScrollX      = 0;
        isDragging       = false;
        visiblePagesCount = -1;
    }

    /**
     * Without an adapter or pages it returns false; otherwise it requires a valid
     * firstVisiblePage. It decides whether horizontal flings are allowed.
     */
    private boolean isFirstPageWiderThanView() {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        // Example: a 600 px wide page at zoom 1.5 is 900 px, wider than a 720 px view, so
        // horizontal flings are allowed.
        int widthPage = adapter.getPage(firstVisiblePage).getWidth();
        return widthPage * zoom > viewWidth;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // computeScrollOffset returns true while the fling is running. The change since the last
        // frame is passed to scrollByDelta, which clamps it, and the next frame is requested.
        if (scroller.computeScrollOffset()) {
            final int oldY = lastScrollY;
            final int oldX = lastScrollX;
            lastScrollY = scroller.getCurrY();
            lastScrollX = scroller.getCurrX();

            scrollByDelta(lastScrollX - oldX, lastScrollY - oldY);

            ViewCompat.postInvalidateOnAnimation(DocumentView.this);
        }
    }

    public void fitToPage(int page, boolean mantainPosition) {
        // Returns when there is no adapter or the page index is at or beyond getCount().
        if (adapter == null || adapter.getCount() < page + 1){
            return;
        }

        FocalCenterState fcs = null;
        // The center is captured before the zoom fields are recomputed, so it is still measured at
        // the old zoom.
        if (mantainPosition) {
            fcs = captureFocalState();
        }

        pagePadding = GraphicsUtils.dpToPx(getContext(), PADDING_DP);
        DocumentPage dp = adapter.getPage(page);
        int width = dp.getWidth();
        int height = dp.getHeight();
        final float heightWithPadding = viewHeight - pagePadding * 2;
        // Example: view 1080x1920, page 2000x3000, padding 15 px. fitScale = min(1026/2000, 1) =
        // 0.513, and fitPageScale = min(1890/3000 = 0.63, 0.513) = 0.513.
        fitScale = Math.min((viewWidth - viewWidth * 0.05f) / width, MAX_SCALE);
        fitPageScale = Math.min(heightWithPadding / height, fitScale);
        // Continuing the example: minZoom = 0.513, baseZoom = 0.513, doubleTapZoom = 1.026 and
        // maxZoom = 1.026.
        minZoom = Math.min(fitPageScale, 1f);
        baseZoom = fitScale;
        doubleTapZoom = baseZoom * DOUBLE_TAP_FACTOR;
        maxZoom = minZoom * DOUBLE_TAP_FACTOR;
        baseScale = fitScale;
        // The current zoom is always reset to the fit-to-width scale, even when the position is
        // kept.
        zoom = baseScale;
        // Divides 95% of the view height by the page width. In the example 1824/2000 = 0.912, so
        // minScaleBase = 0.513.
        minScaleBase = Math.min(baseScale, (viewHeight - viewHeight * 0.05f) / width);
        // Centers the page at fit width: (1080 - 2000*0.513)/2 = 27 px on each side in the
        // example.
        sidePadding = (viewWidth - width * fitScale) / 2;

        if (mantainPosition) {
            // The captured offsets were measured at the old zoom, so they are scaled to baseScale;
            // an offsetY of -300 at zoom 1.0 becomes -150 at zoom 0.5.
            float ratio = baseScale / fcs.zoom;
            fcs.zoom    = baseScale;
            fcs.offsetX *= ratio;
            fcs.offsetY *= ratio;
            restoreFocalState(fcs);
        }
    }

    public int getCurrentPage() {
        // Returns the visible page that takes up the most view height; a single visible page is
        // returned directly.
        if (visiblePagesCount <= 0) {
            return -1;
        } else if (visiblePagesCount == 1) {
            return firstVisiblePage;
        }

        final float paddingH = getScaledTopPadding();
        final int visibleCount = visiblePagesCount;
        float[] heights = new float[visibleCount];
        // Starts at minus one gap, so the sum covers the page heights plus the gaps between them,
        // not the gap above the first page.
        float lastPageHeightFull = -paddingH;
        float h;

        for (int i = 0; i < visibleCount; i++) {
            h = (adapter.getPage(firstVisiblePage + i).getHeight()) * zoom;
            lastPageHeightFull += h + paddingH;
            heights[i] = h;
        }

        // Removes the part of the first page that lies above the top edge.
        if (topOffset < 0) {
            heights[0] += topOffset;
        }

        float pageCompare = lastPageHeightFull + topOffset;
        // Removes from the last page whatever extends below the bottom edge.
        if (pageCompare > viewHeight) {
            heights[visibleCount - 1] -= pageCompare - viewHeight;
        }

        int idx = 0;
        float max = heights[0];
        for (int i = 0; i < visibleCount; i++) {
            // The strict comparison makes the earliest page win a tie.
            if (heights[i] > max) {
                max = heights[i];
                idx= i;
            }
        }

        return firstVisiblePage + idx;
    }

    public int getFirstVisiblePage() {
        return firstVisiblePage;
    }

    public int getVisiblePagesCount() {
        return visiblePagesCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float offset = topOffset;

        // Pages are laid out downward from topOffset, each one gap below the previous page's
        // scaled bottom.
        for (int i = 0; i < visiblePagesCount; i++) {
            int adapterPos = firstVisiblePage + i;
            DocumentPage page = adapter.getPage(adapterPos);


            float leftOffsetCurrentPage;
            if (i == 0) {
                leftOffsetCurrentPage = leftOffset;
            } else {
                // Each page after the first is centered on the first page by shifting half the
                // difference in their scaled widths.
                leftOffsetCurrentPage = leftOffset + (getScaledPageWidth(firstVisiblePage) - getScaledPageWidth(adapterPos)) / 2;
            }
            canvas.save();
            canvas.translate(leftOffsetCurrentPage, offset);
            // The scale comes after the translate, so drawPage works in unscaled page units and
            // the shadow scales with the zoom.
            canvas.scale(zoom, zoom, 0, 0);
            drawPage(canvas, page);

            canvas.restore();

            offset += getScaledTopPadding() + page.getHeight() * zoom;
        }
    }

    private DocumentPage drawPage(Canvas canvas, DocumentPage dp) {
        pageRect.top = 0;
        pageRect.left = 0;
        pageRect.bottom = dp.getHeight();
        pageRect.right = dp.getWidth();

        // The shadow extends 8 dp beyond each edge in page units, then the canvas zoom scales it.
        float padding = GraphicsUtils.dpToPx(getContext(), 8);
        int w = Math.round(pageRect.width() + 2 * padding);
        int h = Math.round(pageRect.height() + 2 * padding);

        canvas.save();
        canvas.translate(-padding, -padding);
        shadowDrawable.setBounds(0, 0, w, h);
        shadowDrawable.draw(canvas);
        canvas.restore();

        dp.draw(canvas);

        return dp;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // This cannot be applied yet because the view size and the zoom limits may not be known;
        // onSizeChanged consumes it.
        pendingState = savedState;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // Saves the page under the view center with offsets relative to the center, so the
        // position can be rebuilt at a different size.
        savedState.copyFrom(captureFocalState());

        return savedState;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logz.logWarn(LOG_TAG, "onSizeChanged()");
        // When the size is unchanged the layout is left alone.
        if (w == oldw && h == oldh) {
            return;
        }

        viewWidth = w;
        viewHeight = h;
        // fitToPage returns by itself when there is no adapter, so it runs before the adapter
        // check.
        fitToPage(firstVisiblePage, false);

        if (adapter == null) {
            return;
        }

        // After fitToPage the zoom equals fitScale, so this is the top gap at the current zoom.
        topOffset = getScaledPadding(fitScale);
        leftOffset = sidePadding;

        updateVisiblePagesCount();

        if (pendingState != null) {
            FocalCenterState fcs = pendingState.toFocalCenterState();
            float savedZoom = fcs.zoom;
            // The saved zoom may be outside the new limits. The offsets are scaled by the same
            // ratio; a saved zoom of 2.0 clamped to 1.5 scales them by 0.75.
            fcs.clampZoom(minZoom, maxZoom);
            // The zoom of 0 that SavedState holds before anything is set would divide by zero, so
            // no ratio is taken then.
            if (savedZoom > 0) {
                float ratio = fcs.zoom / savedZoom;
                fcs.offsetX *= ratio;
                fcs.offsetY *= ratio;
            }

            pendingState = null;
            restoreFocalState(fcs);
        }
    }

    /**
     * Finds the page under the view's vertical center. offsetY is that page's top minus the center
     * y; it is positive when the center is in the gap above the page and negative when it is over
     * the page.
     */
    private FocalCenterState captureFocalState() {
        final int page;
        final float zoom = this.zoom;
        final float offsetX;
        // Stays 0 when the view center is not over any visible page
        float offsetY = 0;

        final float centerX = viewWidth / 2f;
        final float centerY = viewHeight / 2f;

        final float originX    = leftOffset;
        final float paddingTop = getScaledTopPadding();
        offsetX = originX - centerX;

        final float originY = topOffset;
        final int displayedPagesCount = visiblePagesCount;
        int visiblePage = firstVisiblePage;
        // Starts one gap above the first page, so each pass tests the gap above a page before the
        // page itself.
        float visiblePageOrigin = originY - paddingTop;

        int i = 0;
        loop:for (; i < displayedPagesCount; i++) {
            visiblePage = firstVisiblePage + i;
            float visiblePagePaddingOrigin = visiblePageOrigin;
            visiblePageOrigin += paddingTop;

            if (visiblePagePaddingOrigin < centerY && centerY < visiblePageOrigin) {
                    offsetY = visiblePageOrigin - centerY;
                    break loop;
                }

            float visiblePagePaddingBottom = visiblePageOrigin + getScaledPageHeight(visiblePage);

            if (visiblePageOrigin <= centerY && centerY <= visiblePagePaddingBottom) {
                offsetY = visiblePageOrigin - centerY;
                break loop;
            }

            visiblePageOrigin = visiblePagePaddingBottom;
        }

        // When no page contains the center, the last visible page is used and offsetY stays 0.
        page = visiblePage;

        FocalCenterState fcs;
        fcs = new FocalCenterState(page, zoom, offsetX, offsetY);

        return fcs;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any fling and clears isDragging, which stays true once set
                // until the next ACTION_DOWN.
                activePointerId = event.getPointerId(0);
                lastX = event.getX(0);
                lastY = event.getY(0);
                downX = event.getX();
                downY = event.getY();
                scroller.forceFinished(true);
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                int activePointerIndex = event.findPointerIndex(activePointerId);
                final float x = event.getX(activePointerIndex);
                final float y = event.getY(activePointerIndex);

                // Use the distance traveled from the last event as a delta
                // Set the dx/dy values as the last pointer position for the next event
                if (!scaleDetector.isInProgress()) {
                    // During a pinch, zoomAround positions the page, so drag deltas are ignored
                    // but the last position is still updated.
                    scrollByDelta(x - lastX, y - lastY);
                }

                lastX = x;
                lastY = y;

                if (!isDragging) {
                    final float dx = downX - x;
                    final float dy = downY - y;

                    // Straight-line distance from the down point; the double-tap handler checks
                    // this flag.
                    isDragging = Math.sqrt(dx * dx + dy * dy) > touchSlop;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                activePointerId = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_UP:
                activePointerId = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                final int index = event.getActionIndex();
                final int pointerId = event.getPointerId(index);
                // When the tracked pointer lifts, tracking moves to the other pointer (index 1 if
                // index 0 lifted, else index 0). Its position also becomes the new down point, so
                // the slop is measured again from there.
                if (pointerId == activePointerId) {
                    final int newIndex = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                    downX = event.getX(newIndex);
                    downY = event.getY(newIndex);
                }
                break;
        }

        // Both detectors see every event after the manual handling; returning true keeps the rest
        // of the gesture coming to this view.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        return true;
    }

    public void setAdapter(PreviewLazyAdapter adapter) {
        this.adapter = adapter;

        // With a null or empty adapter, the page and zoom fields keep their previous values; only
        // a redraw is requested.
        if (this.adapter != null && this.adapter.getCount() > 0) {
            firstVisiblePage = 0;
            fitToPage(firstVisiblePage, false);
            updateVisiblePagesCount();
        }

        invalidate();
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        pageChangedListener = listener;
    }

    /**
     * Counts pages from firstVisiblePage whose top is above the bottom edge, so a partly shown
     * last page counts. Example: topOffset 10, view 1000, pages 400 with a 10 gap: 10, 420, 830,
     * 1240 gives 3.
     */
    private void updateVisiblePagesCount() {
        final float paddingTop = getScaledTopPadding();
        final int pageTotal = adapter.getCount();
        float currentHeight = topOffset;
        final int visibleHeight = viewHeight;
        int i = 0;
        while (currentHeight < visibleHeight && firstVisiblePage + i < pageTotal) {
            DocumentPage dp = adapter.getPage(firstVisiblePage + i);
            currentHeight += dp.getHeight() * zoom + paddingTop;
            i++;
        }

        visiblePagesCount = i;
    }

    /**
     * True once pages from firstPage, with their gaps, reach the view height; called with 0, it
     * tells whether the whole document is taller than the view.
     */
    private boolean isPageFilledFrom(int firstPage) {
        final int pages = adapter.getCount();
        float accumPagesHeight = getScaledTopPadding();

        for (int i = firstPage; i < pages; i++) {
            accumPagesHeight += getScaledPageHeight(i) + getScaledTopPadding();
            if (accumPagesHeight >= viewHeight) {
                return true;
            }
        }
        return false;
    }

    public void goToPage(int page) {
        final int pages = adapter.getCount();

        if (page < 0 || page >= pages) {
            // Unlike fitToPage, an out-of-range page throws instead of being ignored.
            throw new IndexOutOfBoundsException("page must be between 0 and Adapter.getCount() - 1");
        }

        final float paddingTop = getScaledTopPadding();
        float newTopOffset = paddingTop;
        float occupiedHeight = paddingTop;
        boolean isViewFilled = false;

        // Read before the layout changes so the listener gets the old page.
        final int oldPage = getCurrentPage();
        int pageOriginAtTop = page;

        //get space occupied from page to bottom
        for (int i = page; i < pages; i++) {
            DocumentPage dp = adapter.getPage(i);
            occupiedHeight += dp.getHeight() * zoom + paddingTop;
            if (occupiedHeight >= viewHeight) {
                isViewFilled = true;
                break;
            }
        }

        // When the pages from the target page to the end are shorter than the view, earlier pages
        // are added above until the view is filled, so the last page ends at the bottom.
        if (!isViewFilled) {
            if (page > 0) {
                //move up occupying rest of space
                DocumentPage dp;
                for (int i = page - 1; i >= 0; i--) {
                    dp = adapter.getPage(i);
                    occupiedHeight += dp.getHeight() * zoom + paddingTop;
                    pageOriginAtTop = i;
                    if (occupiedHeight >= viewHeight) {
                        // Shifts the top up by the overflow; with a view of 1000 and
                        // occupiedHeight 1150, topOffset becomes padding - 150. If even page 0
                        // does not fill, topOffset stays at the padding.
                        newTopOffset += viewHeight - occupiedHeight;
                        break;
                    }
                }
            }
        }

        firstVisiblePage = pageOriginAtTop;
        topOffset = newTopOffset;
        updateVisiblePagesCount();
        // Runs without notifying because goToPage compares old and new pages itself below.
        updateScrollPosition(leftOffset, topOffset, false);

        invalidate();

        int newPage = getCurrentPage();
        if (oldPage != newPage && pageChangedListener != null) {
            pageChangedListener.onPageChanged(oldPage, newPage);
        }
    }

    public void refreshPosition() {
        // Applies the clamps again to the current offsets, for example after page sizes change.
        updateScrollPosition(leftOffset, topOffset, true);
        invalidate();
    }

    public void scrollByDelta(float dx, float dy) {
        if (dy == 0 && dx == 0) {
            return;
        }

        // Redraws only when the clamped position differs from the old one.
        if (updateScrollPosition(leftOffset + dx, topOffset + dy, true)) {
            invalidate();
        }
    }

    private void zoomAround(float originX, float originY, float factor) {
        // Keeps the point (originX, originY) fixed on screen: each offset becomes origin +
        // factor*(offset - origin). With leftOffset 100, origin 500 and factor 2 it becomes -300.
        float newZoom = zoom * factor;

        if (newZoom < minZoom) {
            // factor is recomputed after clamping so the offsets follow the clamped zoom, not the
            // requested one.
            factor = minZoom / zoom;
            newZoom = minZoom;
        } else if (newZoom > maxZoom) {
            factor = maxZoom / zoom;
            newZoom = maxZoom;
        }

        float offsetX = leftOffset - originX;
        float offsetY = topOffset - originY;

        float newOffsetX = factor * offsetX + originX;
        float newOffsetY = factor * offsetY + originY;

        boolean needsInvalidation = zoom != newZoom;
        zoom = newZoom;

        needsInvalidation |= updateScrollPosition(newOffsetX, newOffsetY, true);

        if (needsInvalidation) {
            invalidate();
        }
    }

    private void restoreFocalState(FocalCenterState focalState) {
        int position = focalState.page;
        float newZoom = focalState.zoom;
        float offsetX = focalState.offsetX;
        float offsetY = focalState.offsetY;

        final int pages = adapter.getCount();

        if (position < 0 || position >= pages) {
            throw new IndexOutOfBoundsException("Page must be between 0 and Adapter.getCount() - 1, was: " + position);
        }

        final int oldPage = getCurrentPage();

        // Computed at the restored zoom because the zoom field has not been assigned yet.
        float padding = getScaledPadding(newZoom);

        // offsetY is the page top minus the view center, so this is the saved page's top in view
        // coordinates.
        float centerPointY = offsetY + viewHeight / 2f;
        boolean stop = centerPointY <= padding;

        //move up occupying rest of space
        while ((position > 0) && !stop) {
            DocumentPage dp = adapter.getPage(--position);
            centerPointY -= dp.getHeight() * newZoom + padding;
            stop = centerPointY <= padding;

        }

        zoom = newZoom;
        firstVisiblePage = position;
        // A provisional offset that gives updateVisiblePagesCount a layout to count from; the real
        // offsets come from updateScrollPosition below.
        topOffset = padding;
        leftOffset = getScaledSidePadding();

        updateVisiblePagesCount();

        // offsetX + half the width gives back the saved leftOffset.
        updateScrollPosition(offsetX + viewWidth / 2f, centerPointY, false);
        invalidate();

        int newPage = getCurrentPage();
        if (oldPage != newPage && pageChangedListener != null) {
            pageChangedListener.onPageChanged(oldPage, newPage);
        }
    }

    /**
     * Applies offsets and pins the top and bottom ends. It moves firstVisiblePage by at most one
     * page in each direction, then clamps x. Returns true when anything changed, and notifies the
     * listener only if notifyListeners is true.
     */
    private boolean updateScrollPosition(float offsetX, float offsetY, boolean notifyListeners) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        DocumentPage dp = adapter.getPage(firstVisiblePage);
        float scaledPageHeight = dp.getHeight() * zoom;
        float paddingTop = getScaledTopPadding();
        float originX = this.leftOffset;
        float originY = this.topOffset;

        final int oldPage = getCurrentPage();

        boolean adjust = false;
        boolean isFilled = isPageFilledFrom(0);

        // At the first page, the top gap cannot grow past paddingTop; a document shorter than the
        // view is always pinned to the top.
        if (firstVisiblePage == 0 && (offsetY > paddingTop || !isFilled)) {
            offsetY = paddingTop;
        }

        // When the last page is visible, its bottom cannot rise above one gap from the bottom
        // edge.
        if (firstVisiblePage + visiblePagesCount - 1 == adapter.getCount() - 1 && isFilled) {
            float totalSize = getHeightVisiblePages();
            if (totalSize + offsetY < viewHeight - paddingTop) {
                offsetY = viewHeight - paddingTop - totalSize;
            }
        }

        // The first page has scrolled fully above the top, so the next page becomes first and its
        // top moves down by the removed height plus one gap.
        if (offsetY + scaledPageHeight < 0){
            adjust = true;

            firstVisiblePage++;

            int pageCount = adapter.getCount();

            if (firstVisiblePage >= pageCount) {
                throw new IllegalStateException("First page is over Adapter.getCount(). First page: "
                        + firstVisiblePage + "; adapter count: " + adapter.getCount());
            }

            offsetY += paddingTop + scaledPageHeight;

            dp = adapter.getPage(firstVisiblePage);
            scaledPageHeight = dp.getHeight() * zoom;
        }

        // The gap above the first page is larger than the padding, so the previous page comes in.
        // Example: offsetY 30, padding 10, previous height 400 gives -380.
        if (offsetY > paddingTop) {
            adjust = true;

            firstVisiblePage--;

            if (firstVisiblePage < 0) {
                throw new IllegalStateException("First page is negative. First page: " + firstVisiblePage);
            }

            dp = adapter.getPage(firstVisiblePage);
            scaledPageHeight = dp.getHeight() * zoom;
            offsetY -= scaledPageHeight + paddingTop ;
        }

        adjust |= offsetY != originY;

        topOffset = offsetY;

        updateVisiblePagesCount();

        // dp is the first visible page after any shift, so x is clamped against that page's width.
        float pageWidth = dp.getWidth() * zoom;
        float viewportWidth = viewWidth;
        float margin = viewportWidth - pageWidth;

        // A page narrower than the view is centered. A wider one is kept between -(pageWidth -
        // viewWidth + minSide) and minSide, so neither edge leaves a gap larger than the scaled
        // side padding.
        if (margin > 0) {
            offsetX = margin / 2f;
        } else {
            float minSide = getScaledSidePadding();
            if (offsetX > minSide) {
                offsetX = minSide;
            }
            float maxSide = viewportWidth - minSide;
            if (offsetX + pageWidth < maxSide) {
                offsetX = maxSide - pageWidth;
            }
        }

        adjust |= offsetX != originX;

        leftOffset = offsetX;

        int newPage = getCurrentPage();
        if (oldPage != newPage && pageChangedListener != null && notifyListeners) {
            pageChangedListener.onPageChanged(oldPage, newPage);
        }

        return adjust;
    }

    private float getHeightVisiblePages() {
        float padding = getScaledTopPadding();
        float size = -padding;
        // Starts at minus one gap, so the result covers the visible pages and the gaps between
        // them only.
        for (int i = 0; i < visiblePagesCount; i++) {
            size += getScaledPageHeight(firstVisiblePage + i) + padding;
        }
        return size;
    }

    private float getScaledSidePadding() {
        // Grows with the zoom relative to the fit scale; at baseScale it equals sidePadding.
        return sidePadding * (zoom / baseScale);
    }

    private float getScaledTopPadding() {
        return (getScaledPadding(zoom));
    }

    private float getScaledPadding(float zoom) {
        // Proportional to the given zoom; it equals pagePadding when the zoom equals minScaleBase.
        return (pagePadding * (zoom / minScaleBase));
    }

    private float getScaledPageHeight(int page) {
        return adapter.getPage(page).getHeight() * zoom;
    }

    private float getScaledPageWidth(int page) {
        return adapter.getPage(page).getWidth() * zoom;
    }

    void notifyPageLoaded(int position) {
        if (position < 0) {
            throw new IllegalArgumentException("Position cannot be negative (" + position +
                    ") in DocumentView.notifyPageLoaded(int)");
        }

        // The range includes the page just below the last visible one, since it may become visible
        // once a loaded page changes height.
        if (firstVisiblePage <= position && position <= firstVisiblePage + visiblePagesCount) {
            refreshPosition();
        }
    }

    public boolean isPageVisible(int position) {
        return firstVisiblePage <= position && position < firstVisiblePage + visiblePagesCount;
    }

    void onPageInvalidated(int position) {
        // Recounts the visible pages from the current offsets and redraws; the position argument
        // is not used.
        updateVisiblePagesCount();
        invalidate();
    }

    void onPageFitted(int adapterPos) {
        // Refits the zoom to that page while keeping the point under the view center.
        fitToPage(adapterPos, true);
        invalidate();
    }

    public interface ObservableAdapter {
        void onPageLoaded(int position);

        void onPageInvalidated(int position);

        void onPageRemoved(int position);
    }

    public interface OnPageChangedListener {
        /**
         * oldPage can be -1 when no page was visible before the change.
         */
        void onPageChanged(int oldPage, int newPage);
    }

    /**
     * writeToParcel and the Parcel constructor must keep the same field order: page, zoom,
     * offsetX, offsetY.
     */
    public static class SavedState extends BaseSavedState {
        int page;
        float zoom;
        float offsetX;
        float offsetY;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        void copyFrom(FocalCenterState fcs) {
            this.page = fcs.page;
            this.zoom = fcs.zoom;
            this.offsetX = fcs.offsetX;
            this.offsetY = fcs.offsetY;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (SavedState.class != o.getClass()) return false;
            SavedState other = (SavedState) o;
            // Floats are compared by bit pattern, matching hashCode, so NaN equals NaN while 0.0
            // and -0.0 differ.
            if (Float.floatToIntBits(offsetX) != Float.floatToIntBits(other.offsetX)) return false;
            if (Float.floatToIntBits(offsetY) != Float.floatToIntBits(other.offsetY)) return false;
            if (page != other.page) return false;
            if (Float.floatToIntBits(zoom) != Float.floatToIntBits(other.zoom)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Float.floatToIntBits(offsetX);
            result = prime * result + Float.floatToIntBits(offsetY);
            result = prime * result + page;
            result = prime * result + Float.floatToIntBits(zoom);
            return result;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(page);
            out.writeFloat(zoom);
            out.writeFloat(offsetX);
            out.writeFloat(offsetY);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild the state from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public SavedState(Parcel in) {
            super(in);
            this.page = in.readInt();
            this.zoom = in.readFloat();
            this.offsetX = in.readFloat();
            this.offsetY = in.readFloat();
        }

        FocalCenterState toFocalCenterState() {
            FocalCenterState fcs = new FocalCenterState(page, zoom, offsetX, offsetY);
            return fcs;
        }
    }

    /**
     * offsetX is leftOffset minus the center x; offsetY is the page's top minus the center y, both
     * at the given zoom.
     */
    private static class FocalCenterState {
        int page;
        float zoom;
        float offsetX;
        float offsetY;

        FocalCenterState(int page, float zoom, float offsetX, float offsetY) {
            this.page = page;
            this.zoom = zoom;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        /**
         * The maximum is applied second, so it wins if minZoom is above maxZoom.
         */
        void clampZoom(float minZoom, float maxZoom) {
            if (zoom < minZoom) zoom = minZoom;
            if (zoom > maxZoom) zoom = maxZoom;
        }
    }
}

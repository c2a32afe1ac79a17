/*
 * Shows a document-preview footer with an info panel (icon, name, size, modified date) and, when
 * more than one version is given, a list of versions. The footer moves between four states:
 * hidden, collapsed (panel only), selected (list kept visible with the adapter collapsed around
 * one chosen version) and expanded (full list). Each transition slides the whole footer along Y,
 * and some also scale and shift individual rows; animations that need measured heights start from
 * a pre-draw listener so they run after layout. The shared `animating` flag is set when a
 * transition begins and cleared in the end callback; while it is set, touches and item clicks are
 * swallowed. The state, versions and selected index survive recreation through SavedState, and any
 * running animation is ended before saving.
 */
package com.vellevio.workplace.core.preview.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.R;

import java.util.ArrayList;

public final class PreviewFooterView extends LinearLayout {
    /**
     * Tag used for the debug log written in animateToSelection.
     */
    public static final String LOG_TAG = GenericUtils.getClassSimpleName(PreviewFooterView.class);

    // Hidden state must be 0 and visible greater than zero
    public static final int STATE_HIDDEN = 0;
    /**
     * Selected: list visible with the adapter collapsed onto one chosen version, entered through
     * setStateSelected.
     */
    public static final int STATE_COLLAPSED = 1;
    public static final int STATE_SELECTED = 2;
    public static final int STATE_EXPANDED = 3;

    /**
     * Wait after starting a smooth scroll before jumping to the exact row and starting the next
     * animation; it equals the 200 ms duration the callers pass to smoothScrollToPosition.
     */
    private static final int SCROLL_DELAY_MS = 200;

    /**
     * Last started animation, kept so cancelAnimation can end it; FooterAnimatorListener clears it
     * on end or cancel.
     */
    volatile Animator animator;
    /**
     * True from the start of a transition, including the smooth-scroll wait, until its end
     * callback runs; while true, touches are intercepted and consumed and onVersionItemClick
     * returns early.
     */
    volatile boolean animating;

    final ListView versionsList;
    final RelativeLayout infoPanel;

    private final View shadowView;

    private final VersionView versionsIcon;

    private OnVersionClickListener versionClickListener;

    /**
     * One of the STATE_ constants; each show/hide helper writes it before changing visibility.
     */
    private int state = STATE_COLLAPSED;

    /**
     * First visible row and its top offset, captured in animateToSelection and consumed once by
     * animateExpandWithItems to bring back the scroll position; -1 means nothing is pending.
     */
    private int pendingPosition = -1;
    private int pendingOffset = -1;

    /**
     * In the expanded state a panel click goes to onVersionsToggle so the list folds back; in
     * every other state it goes to onInfoPanelClick, which expands or shows.
     */
    private final View.OnClickListener infoPanelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (state != PreviewFooterView.STATE_EXPANDED) {
                onInfoPanelClick();
            } else {
                onVersionsToggle();
            }
        }
    };

    public PreviewFooterView(Context context) {
        this(context, null);
    }

    public PreviewFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
    public PreviewFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);
        setClickable(true);

        View view = LayoutInflater.from(context).inflate(R.layout.prv_footer_view, this, true);

        versionsList = view.findViewById(R.id.versions_list);
        versionsIcon = view.findViewById(R.id.versions_icon);
        shadowView = view.findViewById(R.id.shadow);
        infoPanel = view.findViewById(R.id.info_panel);

        infoPanel.setOnClickListener(infoPanelClickListener);
        infoPanel.setEnabled(false);
    }

    /**
     * The shadow adds to the footer offset only while it is visible; otherwise the offset is the
     * info panel height alone.
     */
    final int getShadowHeight() {
        if (shadowView.getVisibility() != View.VISIBLE) {
            return 0;
        }

        return shadowView.getHeight();
    }

    /**
     * Slides the footer down by the list height, then resets the translation and switches to
     * collapsed with the list GONE, so the panel ends where it started. It does not set
     * `animating`; its caller does.
     */
    private void animateCollapse() {
        final float footerDelta = versionsList.getHeight();

        animator = ObjectAnimator.ofFloat(this, PreviewFooterView.TRANSLATION_Y, footerDelta);
        animator.addListener(new FooterAnimatorListener() {

            @Override
            protected void onFooterAnimationEnd(Animator animation) {
                setTranslationY(0);
                showCollapsed();

                animating = false;
            }
        });

        animator.start();
    }

    @SuppressWarnings("ObjectAllocationInLoop")
    private void animateExpandWithItems() {
        animating = true;

        final VersionsAdapter adapter = (VersionsAdapter) versionsList.getAdapter();
        final int selectedIndex = adapter.findSelectedIndex();

        adapter.expand();
        versionsList.setVisibility(View.VISIBLE);
        versionsList.invalidate();

        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            boolean first = true;

            @SuppressWarnings("ObjectAllocationInLoop")
            @Override
            public boolean onPreDraw() {
                if (first) {
                    int position = selectedIndex;
                    int top = 0;

                    // A pending position is used only if it is still inside the adapter's range,
                    // and both fields are reset either way so the saved scroll applies at most
                    // once.
                    if (pendingPosition != -1) {
                        if (pendingPosition < adapter.getCount()) {
                            position = pendingPosition;
                            top = pendingOffset;
                        }

                        pendingPosition = -1;
                        pendingOffset = -1;
                    }

                    versionsList.setSelectionFromTop(position, top);
                    versionsList.requestLayout();

                    first = false;
                    // Returning false cancels this frame, so the list is never drawn at the old
                    // scroll; the requested layout brings a second pass with the new positions.
                    return false;
                }

                getViewTreeObserver().removeOnPreDrawListener(this);

                final int listHeight = versionsList.getHeight();

                final int firstVisiblePosition = versionsList.getFirstVisiblePosition();
                // Subtracting the first visible position turns the adapter index into a child
                // index of the ListView.
                final View chosenView = versionsList.getChildAt(selectedIndex - firstVisiblePosition);
                final float chosenViewHeight = chosenView.getHeight();

                final float footerOffset = infoPanel.getHeight() + getShadowHeight();
                // The footer starts low enough that only the selected row, panel and shadow show.
                // Example: footer 600, row 80, panel 100, shadow 20 gives 600 − 200 = 400 px,
                // animated back to 0.
                final float footerDelta = getHeight() - (chosenViewHeight + footerOffset);

                AnimatorSet animatorSet = new AnimatorSet();
                AnimatorSet.Builder builder =
                        animatorSet.play(ObjectAnimator.ofFloat(PreviewFooterView.this, PreviewFooterView.TRANSLATION_Y, footerDelta, 0));

                animatorSet.addListener(new FooterAnimatorListener() {

                    @Override
                    protected void onFooterAnimationEnd(Animator animation) {
                        setTranslationY(0);
                        showExpanded();

                        animating = false;
                    }
                });

                int count = versionsList.getChildCount();
                for (int i = 0; i < count; i++) {
                    final View view = versionsList.getChildAt(i);
                    final int top = view.getTop();

                    // Rows above the selected one grow from zero height around a pivot at list
                    // height minus row height, in list coordinates. Example: list 400, row 80, top
                    // 0 gives pivot 320. They are also shifted by −footerDelta so they stay put
                    // while the footer rises.
                    if (firstVisiblePosition + i < selectedIndex) {
                        ObjectAnimator adjustScaleAnimator =
                                ObjectAnimator.ofFloat(view, View.SCALE_Y, 0f, 1f);
                        view.setPivotY(listHeight - view.getHeight() - top);

                        ObjectAnimator adjustPositionAnimator =
                                ObjectAnimator.ofFloat(view, PreviewFooterView.TRANSLATION_Y, -footerDelta, 0);

                        builder.with(adjustScaleAnimator).with(adjustPositionAnimator);
                    } else if (firstVisiblePosition + i == selectedIndex) {
                        // Puts the selected row in the bottom slot of the list, countering the
                        // footer's own offset. Example: list 400, row 80, top 160, footerDelta 400
                        // gives −240; 160 − 240 + 400 = 320 = 400 − 80.
                        float currentDelta = listHeight - view.getHeight() - top - footerDelta;
                        ObjectAnimator adjustAnimator =
                                ObjectAnimator.ofFloat(view, PreviewFooterView.TRANSLATION_Y, currentDelta, 0);
                        builder.with(adjustAnimator);
                    } else {
                        ObjectAnimator adjustScaleAnimator =
                                ObjectAnimator.ofFloat(view, View.SCALE_Y, 0f, 1f);
                        // Rows below the selected one grow from the list's bottom edge, since top
                        // plus pivot equals the list height.
                        view.setPivotY(listHeight - top);

                        ObjectAnimator adjustPositionAnimator =
                                ObjectAnimator.ofFloat(view, PreviewFooterView.TRANSLATION_Y, -footerDelta, 0);

                        builder.with(adjustScaleAnimator).with(adjustPositionAnimator);
                    }

                    // Each row gets its own listener that restores scale and translation when the
                    // set finishes, so rows the ListView reuses are not left scaled or shifted.
                    animatorSet.addListener(new FooterAnimatorListener() {

                        @Override
                        protected void onFooterAnimationEnd(Animator animation) {
                            view.setScaleY(1f);
                            view.setTranslationY(0f);
                        }
                    });
                }

                animatorSet.start();
                // Stored so cancelAnimation can end the set; its listeners reset it to null once
                // it finishes.
                animator = animatorSet;

                return true;
            }
        });
    }

    /**
     * Folds an expanded or selected list back to collapsed. When the adapter's selection is
     * synced, the selected row is first brought on screen, by smooth scroll plus a delayed jump if
     * needed. Otherwise the footer collapses straight away.
     */
    private void scrollAndCollapse() {
        animating = true;

        final ListView listView = versionsList;
        final VersionsAdapter adapter = (VersionsAdapter) listView.getAdapter();

        if (adapter.isSelectionSynced()) {
            int position = adapter.findSelectedIndex();

            if (isPositionVisible(position)) {
                animateCollapse();
            } else {
                final int target = smoothScrollToPosition(position, 200);

                // Setting selection after smooth scroll animation ends
                listView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Smooth scrolling only estimates the distance from one row's height, so
                        // the exact row is set once the delay has passed.
                        listView.setSelection(target);
                        animateCollapse();
                    }
                }, SCROLL_DELAY_MS);
            }
        } else {
            animateCollapse();
        }
    }

    /**
     * From hidden to collapsed. The list is made GONE before measuring, so the slide distance is
     * just the panel plus the visible shadow.
     */
    private void animateShow() {
        animating = true;

        setVisibility(View.VISIBLE);
        versionsList.setVisibility(View.GONE);

        float footerDelta = infoPanel.getHeight() + getShadowHeight();
        animator = ObjectAnimator.ofFloat(this, PreviewFooterView.TRANSLATION_Y, footerDelta, 0);
        animator.addListener(new FooterAnimatorListener() {

            @Override
            protected void onFooterAnimationEnd(Animator animation) {
                setTranslationY(0);
                showCollapsed();

                animating = false;
            }
        });

        animator.start();
    }

    /**
     * Turns the full list into the selected state for `position`, the reverse of
     * animateExpandWithItems. It saves the scroll, selects the version, then on the next pre-draw
     * lowers the footer while other rows shrink to zero. The end callback calls setStateSelected,
     * which collapses the adapter.
     */
    private void animateToSelection(final int position) {
        pendingPosition = versionsList.getFirstVisiblePosition();
        // Reads child 0, so the list must have at least one row laid out when this runs.
        pendingOffset = versionsList.getChildAt(0).getTop();

        ((VersionsAdapter) versionsList.getAdapter()).selectVersion(position);
        versionsList.invalidate();

        versionsList.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @SuppressWarnings("ObjectAllocationInLoop")
            @Override
            public boolean onPreDraw() {
                versionsList.getViewTreeObserver().removeOnPreDrawListener(this);

                final int firstVisiblePosition = versionsList.getFirstVisiblePosition();
                final int listHeight = versionsList.getHeight();

                final View chosenView = versionsList.getChildAt(position - firstVisiblePosition);
                final float chosenViewHeight = chosenView.getHeight();

                final float footerOffset = infoPanel.getHeight() + chosenViewHeight + getShadowHeight();
                // Distance the footer drops so that only the chosen row, panel and shadow remain
                // above its bottom. Example: footer 600, row 80, panel 100, shadow 0 gives 420.
                final float footerDelta = getHeight() - footerOffset;

                AnimatorSet animatorSet = new AnimatorSet();
                AnimatorSet.Builder builder =
                        animatorSet.play(ObjectAnimator.ofFloat(PreviewFooterView.this, PreviewFooterView.TRANSLATION_Y, footerDelta));

                animatorSet.addListener(new FooterAnimatorListener() {

                    @Override
                    protected void onFooterAnimationEnd(Animator animation) {
                        setTranslationY(0);
                        setStateSelected(position);

                        animating = false;
                    }
                });

                int count = versionsList.getChildCount();
                for (int i = 0; i < count; i++) {
                    final View view = versionsList.getChildAt(i);
                    final int top = view.getTop();

                    if (firstVisiblePosition + i < position) {
                        ObjectAnimator adjustScaleAnimator = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0f);
                        view.setPivotY(listHeight - view.getHeight() - top);

                        ObjectAnimator adjustPositionAnimator = ObjectAnimator.ofFloat(view, PreviewFooterView.TRANSLATION_Y, -footerDelta);

                        builder.with(adjustScaleAnimator).with(adjustPositionAnimator);
                    } else if (firstVisiblePosition + i == position) {
                        // Moves the chosen row so that, once the footer has dropped by
                        // footerDelta, it sits in the bottom slot at list height minus row height.
                        float currentFooterDelta = listHeight - chosenViewHeight - top - footerDelta;

                        ObjectAnimator adjustAnimator = ObjectAnimator.ofFloat(view, PreviewFooterView.TRANSLATION_Y, currentFooterDelta);
                        builder.with(adjustAnimator);

                        Logz.logDebug(LOG_TAG, "footerDelta: " + footerDelta + ", delta: " + currentFooterDelta);
                    } else {
                        ObjectAnimator adjustScaleAnimator = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0f);
                        view.setPivotY(listHeight - top);

                        ObjectAnimator adjustPositionAnimator = ObjectAnimator.ofFloat(view, PreviewFooterView.TRANSLATION_Y, -footerDelta);

                        builder.with(adjustScaleAnimator).with(adjustPositionAnimator);
                    }

                    animatorSet.addListener(new FooterAnimatorListener() {

                        @Override
                        protected void onFooterAnimationEnd(Animator animation) {
                            view.setScaleY(1f);
                            view.setTranslationY(0f);
                        }
                    });
                }

                animatorSet.start();
                animator = animatorSet;

                return true;
            }
        });
    }

    /**
     * From collapsed to expanded. The list is shown and the adapter expanded first, so the
     * pre-draw pass reads the final list height, which is also the distance the footer rises.
     */
    private void animateExpand() {
        animating = true;

        versionsList.setVisibility(View.VISIBLE);
        ((VersionsAdapter) versionsList.getAdapter()).expand();

        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                PreviewFooterView.this.getViewTreeObserver().removeOnPreDrawListener(this);

                float footerDelta = versionsList.getHeight();
                animator = ObjectAnimator.ofFloat(PreviewFooterView.this, PreviewFooterView.TRANSLATION_Y, footerDelta, 0);
                animator.addListener(new FooterAnimatorListener() {

                    @Override
                    public void onFooterAnimationEnd(Animator animation) {
                        setTranslationY(0);
                        showExpanded();

                        animating = false;
                    }
                });

                animator.start();
                return true;
            }
        });
    }

    /**
     * Slides the whole footer out by its own height, then resets the translation and sets the view
     * GONE with state hidden.
     */
    private void animateHide() {
        animating = true;

        float footerDelta = getHeight();
        animator = ObjectAnimator.ofFloat(this, PreviewFooterView.TRANSLATION_Y, footerDelta);
        animator.addListener(new FooterAnimatorListener() {

            @Override
            protected void onFooterAnimationEnd(Animator animation) {
                setTranslationY(0);
                hideImmediately();

                animating = false;
            }
        });

        animator.start();
    }

    /**
     * Ends the animation rather than abandoning it, so its end callbacks still apply the target
     * state. Nothing happens when `animating` is already false.
     */
    private void cancelAnimation() {
        if (animating) {
            animating = false;

            if (animator != null) {
                animator.end();
                animator = null;
            }
        }
    }

    /**
     * Hides without animation; used after animateHide finishes and on restore.
     */
    final void hideImmediately() {
        state = STATE_HIDDEN;
        setVisibility(View.GONE);
    }

    /**
     * The adapter is null-checked because restore can reach this when no versions are set.
     */
    private void showExpanded() {
        state = STATE_EXPANDED;

        setVisibility(View.VISIBLE);
        versionsList.setVisibility(View.VISIBLE);

        VersionsAdapter adapter = (VersionsAdapter) versionsList.getAdapter();
        if (adapter != null) {
            adapter.expand();
        }
    }

    final void showCollapsed() {
        state = STATE_COLLAPSED;

        setVisibility(View.VISIBLE);
        versionsList.setVisibility(View.GONE);
    }

    /**
     * From hidden: an adapter whose selection is not synced opens straight into the full list,
     * otherwise the footer is shown collapsed. From selected it expands with items; from collapsed
     * it expands only if there is an adapter. Expanded is not handled, since the panel listener
     * routes that state elsewhere.
     */
    private void onInfoPanelClick() {
        VersionsAdapter adapter = (VersionsAdapter) versionsList.getAdapter();

        if (!isVisible()) {
            if (adapter != null && !adapter.isSelectionSynced()) {
                animateExpandWithItems();
            } else {
                toggleVersions();
            }
        } else if (isSelectedState()) {
            animateExpandWithItems();
        } else if (isCollapsed()) {
            if (adapter != null) {
                animateExpand();
            }
        }
    }

    /**
     * Example: position 12, first visible 10, 5 children gives child index 2, which lies in [0,
     * 5), so the row is visible.
     */
    private boolean isPositionVisible(int position) {
        int count = versionsList.getChildCount();
        int firstIndex = position - versionsList.getFirstVisiblePosition();

        return firstIndex >= 0 && firstIndex < count;
    }

    @SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
    private int smoothScrollToPosition(int position, int duration) {
        final ListView listView = versionsList;
        final int firstPosition = listView.getFirstVisiblePosition();
        final int count = listView.getChildCount();
        final int viewIndex = position - firstPosition;

        final View firstView = listView.getChildAt(0);
        final int itemHeight = firstView.getHeight();
        final int firstTop = firstView.getTop();

        int offset = viewIndex * itemHeight;
        if (viewIndex >= count) {
            // Target is below the visible items: stop two items short of it
            position = position - 2;
            offset = (position - firstPosition) * itemHeight;
        }

        offset += firstTop;

        listView.smoothScrollBy(offset, duration);

        return position;
    }

    /**
     * Sets `animating` at once so touches are blocked during the scroll wait as well as the
     * animation.
     */
    private void scrollToVersion(int position) {
        animating = true;

        final ListView listView = versionsList;
        if (isPositionVisible(position)) {
            animateToSelection(position);
        } else {
            final int target = smoothScrollToPosition(position, 200);

            // Setting selection after smooth scroll animation ends
            listView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    listView.setSelection(target);
                    animateToSelection(position);
                }
            }, SCROLL_DELAY_MS);
        }
    }

    /**
     * Builds a new adapter on every call. needSyncSelection is true from setVersionItems and false
     * from restore. With null, empty or single-item input, the list, icon and panel clicks are
     * turned off.
     */
    private void applyVersions(ArrayList<VersionItem> versions, boolean needSyncSelection) {
        boolean hasVersions = versions != null && versions.size() > 1;

        // The versions list is only enabled for more than one version
        if (hasVersions) {
            VersionsAdapter adapter = new VersionsAdapter(getContext(), versions, needSyncSelection);
            adapter.setFooterView(this);

            versionsList.setAdapter(adapter);
            versionsIcon.setVisibility(View.VISIBLE);
            versionsIcon.setCount(adapter.getCount());
            infoPanel.setEnabled(true);
        } else {
            versionsList.setAdapter(null);
            versionsIcon.setVisibility(View.GONE);
            infoPanel.setEnabled(false);
        }

        // A visible footer is always reset to collapsed, dropping any expanded or selected layout;
        // a hidden one stays hidden.
        if (isVisible()) {
            showCollapsed();
        }
    }

    /**
     * From hidden with an unsynced adapter, opens directly in the selected state; from hidden
     * otherwise, only shows the footer. When visible, scrolls to the row and animates into
     * selected.
     */
    private void selectVersion(int position) {
        if (!isVisible()) {
            VersionsAdapter adapter = (VersionsAdapter) versionsList.getAdapter();
            if (adapter != null && !adapter.isSelectionSynced()) {
                showVersionAt(position);
            } else {
                toggleVersions();
            }
        } else {
            scrollToVersion(position);
        }
    }

    /**
     * Hidden becomes collapsed. Expanded or selected, with the list not GONE, folds back.
     * Collapsed does nothing.
     */
    private void toggleVersions() {
        if (!isVisible()) {
            animateShow();
        } else if (versionsList.getAdapter() != null && versionsList.getVisibility() != View.GONE) {
            scrollAndCollapse();
        }
    }

    /**
     * From hidden straight to selected. The adapter is collapsed around the version before
     * measuring, so the slide distance is the full footer height.
     */
    private void showVersionAt(final int position) {
        animating = true;

        setVisibility(View.VISIBLE);
        versionsList.setVisibility(View.VISIBLE);

        // setting selection first
        VersionsAdapter adapter = (VersionsAdapter) versionsList.getAdapter();
        adapter.selectVersion(position);
        adapter.collapse();

        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                PreviewFooterView.this.getViewTreeObserver().removeOnPreDrawListener(this);

                float delta = getHeight();
                animator = ObjectAnimator.ofFloat(PreviewFooterView.this, PreviewFooterView.TRANSLATION_Y, delta, 0);
                animator.addListener(new FooterAnimatorListener() {

                    @Override
                    public void onFooterAnimationEnd(Animator animation) {
                        setTranslationY(0);
                        setStateSelected(position);

                        animating = false;
                    }
                });

                animator.start();

                return true;
            }
        });
    }

    /**
     * Intercepting during animations keeps the rows and panel from receiving touches; onTouchEvent
     * then consumes them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return animating;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any other parcel goes to the superclass untouched.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // Versions are applied before the saved state, because applyVersions resets a visible
        // footer to collapsed and would otherwise overwrite it.
        applyVersions(savedState.versions, false);

        switch (savedState.state) {
            case STATE_HIDDEN:
                hideImmediately();
                break;
            case STATE_EXPANDED:
                showExpanded();
                break;
            case STATE_SELECTED:
                // selectedPosition is −1 when no adapter existed at save time.
                setStateSelected(savedState.selectedPosition);
                break;
            case STATE_COLLAPSED:
                showCollapsed();
                break;
            default:
                break;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Ending the animation first makes `state` hold the transition's final value when it is
        // recorded.
        cancelAnimation();

        Parcelable parcelable = super.onSaveInstanceState();

        SavedState state = new SavedState(parcelable);
        state.state = this.state;

        VersionsAdapter adapter = (VersionsAdapter) versionsList.getAdapter();
        if (adapter != null) {
            state.versions = adapter.getVersions();
            state.selectedPosition = adapter.findSelectedIndex();
        }

        return state;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (animating) {
            return true;
        }

        return super.onTouchEvent(event);
    }

    public boolean isVisible() {
        return state != STATE_HIDDEN;
    }

    public boolean isCollapsed() {
        return state == STATE_COLLAPSED;
    }

    public boolean isSelectedState() {
        return state == STATE_SELECTED;
    }

    /**
     * True in the selected or collapsed states, false when hidden or expanded.
     */
    public boolean isListShown() {
        return isSelectedState() || isCollapsed();
    }

    /**
     * Hide version view footer with animation
     */
    public void hide() {
        // Does nothing when already hidden.
        if (state != STATE_HIDDEN) {
            animateHide();
        }
    }

    /**
     * Set document image.
     *
     * @param resId ID for a Drawable resource.
     */
    public void setDocumentIcon(int resId) {
        GenericUtils.checkCondition(resId >= 0);

        ImageView iconView = infoPanel.findViewById(R.id.file_icon);
        iconView.setBackgroundResource(resId);
    }

    public void setDocumentLastModifiedDate(long documentLastModifiedDate) {
        TextView lastModifiedDataView = infoPanel.findViewById(R.id.file_last_modified_date);
        lastModifiedDataView.setText(GenericUtils.formatDateTime(getContext(), documentLastModifiedDate));
    }

    /**
     * Set text for document name. See {@link TextView#setText(CharSequence)}
     *
     * @param documentName name for document
     */
    public void setDocumentName(String documentName) {
        GenericUtils.checkNotNull(documentName);

        TextView nameView = infoPanel.findViewById(R.id.file_name);
        nameView.setText(documentName);
    }

    /**
     * Set size for document.
     *
     * @param documentSize size for document expressed in bytes.
     */
    public void setDocumentSize(long documentSize) {
        GenericUtils.checkCondition(documentSize >= 0);

        TextView nameView = infoPanel.findViewById(R.id.file_size);
        nameView.setText(GenericUtils.formatFileSize(getContext(), documentSize));
    }

    public void setOnVersionClickListener(OnVersionClickListener versionClickListener) {
        this.versionClickListener = versionClickListener;
    }

    /**
     * Set document versions
     *
     * @param versionItems array list of {@link VersionItem} items.
     */
    public void setVersionItems(ArrayList<VersionItem> versionItems) {
        // Passes true for needSyncSelection; fewer than two items clears the adapter and disables
        // the panel.
        applyVersions(versionItems, true);
    }

    /**
     * Final step of selection animations and of restore. It sets the state, shows the list, and
     * has the adapter select and collapse onto the position.
     */
    final void setStateSelected(int selectedPosition) {
        state = STATE_SELECTED;

        setVisibility(View.VISIBLE);
        versionsList.setVisibility(View.VISIBLE);

        VersionsAdapter adapter = (VersionsAdapter) versionsList.getAdapter();
        if (adapter != null) {
            adapter.selectVersion(selectedPosition);
            adapter.collapse();
        }
    }

    /**
     * Ignored while animating and when hidden or collapsed. The listener hears about the clicked
     * item first. In selected, the current item folds the list and any other expands it. In
     * expanded, the current item is selected and the list folds; any other animates into selected
     * on that row.
     */
    void onVersionItemClick(int position) {
        if (animating) {
            return;
        }

        if (isVisible() && !isCollapsed()) {
            VersionsAdapter adapter = (VersionsAdapter) versionsList.getAdapter();
            final VersionItem versionItem = (VersionItem) adapter.getItem(position);

            OnVersionClickListener listener = versionClickListener;
            if (listener != null) {
                listener.onVersionClick(versionItem);
            }

            if (state == STATE_SELECTED) {

                if (versionItem.isCurrent()) {
                    toggleVersions();
                } else {
                    onInfoPanelClick();
                }
            } else {
                if (versionItem.isCurrent()) {
                    adapter.selectVersion(position);
                    toggleVersions();
                } else {
                    selectVersion(position);
                }
            }
        }
    }

    /**
     * Folds or shows through toggleVersions when there is no adapter or its selection is synced.
     * Otherwise it animates to the adapter's selected index, which from expanded lands in the
     * selected state.
     */
    public void onVersionsToggle() {
        VersionsAdapter adapter = (VersionsAdapter) versionsList.getAdapter();
        if (adapter == null || adapter.isSelectionSynced()) {
            toggleVersions();
        } else {
            selectVersion(adapter.findSelectedIndex());
        }
    }

    /**
     * Clears the shared animator reference whenever an animation stops. onFooterAnimationEnd runs
     * from onAnimationEnd, which Android also calls after a cancel, so subclasses apply their
     * final state either way.
     */
    abstract class FooterAnimatorListener extends AnimatorListenerAdapter {

        @Override
        public void onAnimationCancel(Animator animation) {
            animator = null;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animator = null;
            onFooterAnimationEnd(animation);
        }

        protected abstract void onFooterAnimationEnd(Animator animation);

    }

    public interface OnVersionClickListener {
        void onVersionClick(VersionItem versionItem);
    }

    /**
     * Carries the footer state, the version items and the selected index across view recreation.
     */
    public static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        int state;
        ArrayList<VersionItem> versions;
        int selectedPosition = -1;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads fields in the same order writeToParcel writes them: state, versions,
         * selectedPosition.
         */
        private SavedState(Parcel parcel) {
            super(parcel);

            state = parcel.readInt();
            versions = parcel.createTypedArrayList(VersionItem.CREATOR);
            selectedPosition = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);

            parcel.writeInt(state);
            parcel.writeTypedList(versions);
            parcel.writeInt(selectedPosition);
        }
    }

}

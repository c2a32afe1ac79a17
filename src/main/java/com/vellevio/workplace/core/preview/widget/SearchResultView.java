/*
 * Bottom panel for stepping through search results: it shows a loading spinner, a no-result text,
 * or a 1-based position with previous and next buttons. Callers set the total with
 * setMaxSearchResultCount before setCurrentSearchResultIndex, because the latter disables the next
 * button and formats its text against maxCount. Button clicks reach an
 * OnClickSearchControlCallback only when the index and total allow a step in that direction.
 * animateShow slides the whole view up into place.
 */
package com.vellevio.workplace.core.preview.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevio.workplace.core.R;

public class SearchResultView extends LinearLayout{

    private View shadow;
    private RelativeLayout searchPanel;
    private TextView resultCount;
    private ProgressBar progressBar;
    private ImageView prevButton;
    private ImageView nextButton;
    private TextView noResultText;

    /**
     * Indexes are 1-based; 0 means no result has been shown since construction or reset.
     */
    private int currentIndex = 0;
    /**
     * -1 means the total is not set; while it stays -1 the next button's click check fails.
     */
    private int maxCount = -1;

    private OnClickSearchControlCallback callback;

    public interface OnClickSearchControlCallback {
        public void onPreviousClicked();
        public void onNextClicked();
    }

    public SearchResultView(final Context context) {
        this(context, null);
    }

    public SearchResultView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchResultView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        final View contentView = LayoutInflater.from(context).inflate(R.layout.prv_search_result_view, this, true);

        shadow = contentView.findViewById(R.id.shadow);
        searchPanel = (RelativeLayout) contentView.findViewById(R.id.rl_search_panel);
        resultCount = (TextView) contentView.findViewById(R.id.search_result_count);
        progressBar = (ProgressBar) contentView.findViewById(R.id.pb_search);
        prevButton = (ImageView) contentView.findViewById(R.id.prev_search_result);
        nextButton = (ImageView) contentView.findViewById(R.id.next_search_result);
        noResultText = (TextView) contentView.findViewById(R.id.tv_no_search_result);

        // Both buttons start dimmed and disabled until an index is set.
        prevButton.setAlpha(0.3f);
        prevButton.setEnabled(false);
        nextButton.setAlpha(0.3f);
        nextButton.setEnabled(false);

        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // At index 1 there is no earlier result, so the callback is not called.
                if(callback != null && currentIndex > 1) {
                    callback.onPreviousClicked();
                }
            }
        });

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Stops at the last result; with maxCount still -1 no index passes this check.
                if(callback != null && currentIndex < maxCount) {
                    callback.onNextClicked();
                }
            }
        });
    }

    /**
     * Resets only the counters; visibility and button states stay as they are until the next show
     * call.
     */
    public void reset() {
        maxCount = -1;
        currentIndex = 0;
    }

    public void showNoResult() {
        searchPanel.setVisibility(GONE);
        noResultText.setVisibility(VISIBLE);
    }

    public void showLoading() {
        searchPanel.setVisibility(VISIBLE);
        noResultText.setVisibility(GONE);
        resultCount.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    public int getCurrentSearchResultIndex() {
        return currentIndex;
    }

    public int getMaxSearchResultsCount() {
        return maxCount;
    }

    public void setCurrentSearchResultIndex(final int index) {
        searchPanel.setVisibility(VISIBLE);
        noResultText.setVisibility(GONE);
        // Shows the count text and hides the spinner that showLoading turned on.
        resultCount.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        currentIndex = index;
        resultCount.setText(formatCountText(index));
        // Both buttons are enabled first, then dimmed at the ends; for example, maxCount 1 with
        // index 1 leaves both disabled.
        prevButton.setAlpha(1.0f);
        prevButton.setEnabled(true);
        nextButton.setAlpha(1.0f);
        nextButton.setEnabled(true);

        if(index == 1) {
            prevButton.setAlpha(0.3f);
            prevButton.setEnabled(false);
        }

        if(index == maxCount) {
            nextButton.setAlpha(0.3f);
            nextButton.setEnabled(false);
        }
    }

    public void setMaxSearchResultCount(final int maxCount) {
        this.maxCount = maxCount;
    }

    public void setOnClickSearchControlCallback(final OnClickSearchControlCallback callback) {
        this.callback = callback;
    }

    /**
     * For example, index 3 with maxCount 10 joins "3", the prv_search_result_count string and "10"
     * with spaces.
     */
    private String formatCountText(final int index) {
        return Integer.toString(index) + " " + getContext().getString(R.string.prv_search_result_count) + " " + Integer.toString(maxCount);
    }

    public void animateShow() {
        isAnimating = true;
        setVisibility(VISIBLE);
        setClickable(true);
        // Starts lower than its final place by the panel height plus any visible shadow height, so
        // it slides up from below. Before layout both heights are 0, so there is no movement.
        final float startY = searchPanel.getHeight() + getShadowHeight();
        animator = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, startY, 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(final Animator animation) {
                animator = null;
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                animator = null;
                // Animator cancellation also ends the animation, so the view is pinned at
                // translation 0 either way.
                setTranslationY(0);
                setVisibility(VISIBLE);
                isAnimating = false;
            }
        });
        animator.start();
    }

    private int getShadowHeight() {
        // A shadow that is not VISIBLE adds no offset.
        return shadow.getVisibility() == VISIBLE ? shadow.getHeight() : 0;
    }

    private boolean isAnimating;
    private ObjectAnimator animator;

}

/*
 * Image view that keeps a checked flag and adds android's checked state to its drawable state
 * while the flag is set, so state-list drawables can follow it. Changes made through setChecked or
 * toggle refresh the drawable state, which makes the framework call onCreateDrawableState again,
 * and each real change is then reported to one optional listener.
 */
package com.vellevio.workplace.core.browsing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * An image view which can be checked; the checked state is added to its drawable state
 */
public class CheckableImageView extends ImageView implements Checkable
{
    /**
     * Single-entry state set that is merged into the drawable state while the view is checked.
     */
    private static final int [] checkedStateSet = { android.R.attr.state_checked };

    private boolean checked;
    private OnCheckedChangeListener checkedChangeListener;

    public CheckableImageView( Context context )
    {
        super( context );
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public int [] onCreateDrawableState( int extraSpace )
    {
        // Asks the superclass for one extra slot so that mergeDrawableStates has room to append
        // state_checked.
        final int [] drawableState = super.onCreateDrawableState( extraSpace + 1 );
        if ( isChecked() )
        {
            mergeDrawableStates( drawableState, checkedStateSet );
        }
        return drawableState;
    }

    @Override
    public void setChecked( boolean checked )
    {
        // Setting the current value again returns here, so no redundant refresh happens and the
        // listener hears only real changes.
        if ( checked == this.checked )
        {
            return;
        }

        this.checked = checked;
        refreshDrawableState();

        if ( checkedChangeListener != null )
        {
            // Runs after refreshDrawableState, so the view's drawable state already matches the
            // new value when the listener is called.
            checkedChangeListener.onCheckedChanged( this, checked );
        }
    }

    public void setOnCheckedChangeListener( OnCheckedChangeListener listener )
    {
        checkedChangeListener = listener;
    }

    @Override
    public void toggle()
    {
        // Goes through setChecked, so a toggle refreshes and notifies like any other change.
        setChecked( !checked );
    }

    public CheckableImageView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public CheckableImageView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }

    /**
     * Interface which allows to track check state changes of the view.
     */
    public static interface OnCheckedChangeListener
    {
        public void onCheckedChanged(CheckableImageView checkableImageView, boolean isChecked );
    }
}

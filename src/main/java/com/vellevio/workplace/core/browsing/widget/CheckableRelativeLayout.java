/*
 * Relative layout that carries a checked flag into its drawable state and forwards its own attach
 * and detach events to one optional listener. The listener type is the interface nested here, so
 * inside this class that name means this interface rather than the one declared on View. Checked
 * handling works as in the other checkable widgets: setChecked or toggle stores the flag and
 * refreshes the drawable state.
 */
package com.vellevio.workplace.core.browsing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * Relative layout which can be checked.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable
{
    private static final int [] checkedStateSet = { android.R.attr.state_checked };

    private OnAttachStateChangeListener attachStateListener;
    /**
     * Starts unchecked, so no checked state is merged until setChecked(true) or toggle runs.
     */
    private boolean checked = false;

    public CheckableRelativeLayout( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }


    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The listener is called only after super, so the view is already fully attached when the
        // callback runs.
        if ( attachStateListener != null )
        {
            attachStateListener.onViewAttachedToWindow( this );
        }
    }

    @Override
    protected int [] onCreateDrawableState( int extraSpace )
    {
        // Reserves one extra slot so that the merged state_checked value fits.
        final int [] drawableState = super.onCreateDrawableState( extraSpace + 1 );
        if ( isChecked() )
        {
            mergeDrawableStates( drawableState, checkedStateSet );
        }
        return drawableState;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Also notifies after super, so the framework's detach work is complete before the
        // callback.
        if ( attachStateListener != null )
        {
            attachStateListener.onViewDetachedFromWindow( this );
        }
    }

    @Override
    public void setChecked( boolean checked )
    {
        // Stores and refreshes on every call, even when the value does not change.
        this.checked = checked;
        refreshDrawableState();
    }

    public void setOnAttachStateChangeListener( OnAttachStateChangeListener listener )
    {
        // Only one listener is kept; a new one replaces the old, and null stops the callbacks.
        attachStateListener = listener;
    }

    @Override
    public void toggle()
    {
        setChecked( !checked );
    }

    public CheckableRelativeLayout( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public CheckableRelativeLayout( Context context )
    {
        super( context );
    }

    public interface OnAttachStateChangeListener
    {
        public void onViewAttachedToWindow( View v );
        public void onViewDetachedFromWindow( View v );
    }
}

/*
 * Linear layout that holds a checked flag and adds android's checked state to its drawable state
 * while the flag is set. Each setChecked or toggle call asks the framework to rebuild that state.
 */
package com.vellevio.workplace.core.browsing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A linear layout which can be set checked
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable
{
    private static final int [] checkedStateSet = { android.R.attr.state_checked };

    private boolean checked;

    public CheckableLinearLayout( Context context )
    {
        // The shorter constructors chain to the three-argument one, which passes defStyle 0 when
        // none is given.
        this( context, null );
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    protected int [] onCreateDrawableState( int extraSpace )
    {
        // One extra slot is reserved so that state_checked can be merged in without overflowing
        // the array.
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
        // Stores the value and refreshes even when it is unchanged, and no listener is notified.
        this.checked = checked;
        refreshDrawableState();
    }

    @Override
    public void toggle()
    {
        setChecked( !checked );
    }

    public CheckableLinearLayout( Context context, AttributeSet attrs )
    {
        this( context, attrs, 0 );
    }

    public CheckableLinearLayout( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }
}

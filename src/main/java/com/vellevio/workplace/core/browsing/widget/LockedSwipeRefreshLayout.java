/*
 * Swipe-to-refresh container that always reports that its child can scroll up, so the pull-down
 * gesture never starts a refresh.
 */
package com.vellevio.workplace.core.browsing.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class LockedSwipeRefreshLayout extends SwipeRefreshLayout
{
    public LockedSwipeRefreshLayout( final Context context )
    {
        super( context );
    }

    public LockedSwipeRefreshLayout( final Context context, final AttributeSet attrs )
    {
        super( context, attrs );
    }

    @Override
    public boolean canChildScrollUp()
    {
        // Constant true, whatever any child's actual scroll position is.
        return true;
    }

}

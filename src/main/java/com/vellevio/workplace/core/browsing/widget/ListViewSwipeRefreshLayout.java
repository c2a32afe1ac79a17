/*
 * Swipe-to-refresh container that decides whether the pull gesture may start by checking one list
 * view, found by id, instead of its direct child. The id comes from an XML attribute, resolved
 * once inflation has finished, or from setSwipeableListViewId. The one-argument constructor reads
 * no attributes, so it needs the setter.
 */
package com.vellevio.workplace.core.browsing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vellevio.workplace.core.R;

public final class ListViewSwipeRefreshLayout extends SwipeRefreshLayout
        {
    private int listViewId;
    private ListView listView;

    public ListViewSwipeRefreshLayout( Context context )
    {
        super( context );
    }

    public ListViewSwipeRefreshLayout( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        // parse the attributes
        TypedArray attributes = context.getTheme().obtainStyledAttributes( attrs, R.styleable.ListViewSwipeRefreshLayout, 0, 0 );
        try
        {
            listViewId = attributes.getResourceId( R.styleable.ListViewSwipeRefreshLayout_swipeableListViewId, 0 );
        }
        finally
        {
            attributes.recycle();
        }
    }

    @Override
    public boolean canChildScrollUp()
    {
        if (listView != null && listView.isShown())
        {
            // canScrollVertically(-1) is true while the list is not at its top, which leaves the
            // gesture to list scrolling. A missing or hidden list lets the refresh start.
            return listView.canScrollVertically( -1 );
        }

        return false;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Child views exist only after inflation, so the lookup waits until here; an id of 0 means
        // no attribute was given.
        if (listViewId != 0)
        {
            setSwipeableListViewId( listViewId );
        }
    }

    public void setSwipeableListViewId( final int id )
    {
        listViewId = id;
        // Searches this layout's hierarchy, so the list must already be a descendant; otherwise
        // listView stays null.
        listView = findViewById( listViewId );
    }
        }

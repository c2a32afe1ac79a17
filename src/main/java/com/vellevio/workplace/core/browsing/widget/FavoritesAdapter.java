/*
 * List adapter that shows bookmarks, sorted by their sorting position, as rows with an icon, name,
 * parent path and an optional menu button. When a filter-change listener is given, it wraps the
 * list in a FilterController keyed by file name, and count and item lookups then go through that
 * controller's filtered view; otherwise they read the list directly. Each row resolves the
 * bookmark's shared project from the list set through setProjects, builds a FileInfo from both,
 * and sends row and menu clicks to the listeners passed at construction.
 */
package com.vellevio.workplace.core.browsing.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellevio.android.httplibrary.bookmark.Json;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.filtering.FilterController;
import com.vellevio.workplace.core.browsing.filtering.FilterableAdapter;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The adapter providing favorites.
 */
public class FavoritesAdapter extends BaseAdapter implements FilterableAdapter
{
    /**
     * Orders by ascending sorting position, so positions 3, 1, 2 become 1, 2, 3. A null on either
     * side compares as equal. The result is -1, 0 or 1, chosen by explicit comparisons.
     */
    private static final Comparator<Json.EnumerateBookmarks.Bookmark> bookmarkComparator
    = new Comparator<Json.EnumerateBookmarks.Bookmark>()
    {
        @Override
        public int compare( Json.EnumerateBookmarks.Bookmark lhs, Json.EnumerateBookmarks.Bookmark rhs )
        {
            if ( lhs == null || rhs == null )
            {
                return 0;
            }

            int lhsPosition = lhs.getSortingPosition();
            int rhsPosition = rhs.getSortingPosition();
            if ( lhsPosition == rhsPosition ) return 0;
            if ( lhsPosition < rhsPosition ) return -1;
            if ( lhsPosition > rhsPosition ) return 1;
            return 0;
        }

    };

    private final Context context;
    /**
     * This is the caller's own list: it is sorted in place in the constructor, and getBookmarks
     * returns this same reference, so changes on either side are shared.
     */
    private final ArrayList<Json.EnumerateBookmarks.Bookmark> bookmarks;
    private OnMenuClickedListener menuClickedListener;
    private OnFilterIsChangedListener filterChangedListener;
    private OnItemClickedListener itemClickedListener;
    /**
     * Null when no filter-change listener was given; every filtering method then does nothing, and
     * the other methods read the plain list.
     */
    private FilterController<Json.EnumerateBookmarks.Bookmark> filterController;
    /**
     * Starts empty, so until setProjects is called every bookmark with a project GUID shows the
     * placeholder project name.
     */
    private List<Project> projects = new ArrayList<Project>();


    public FavoritesAdapter( final Context context, final ArrayList<Json.EnumerateBookmarks.Bookmark> bookmarks,
            OnMenuClickedListener menuClickedListener, OnFilterIsChangedListener listener,
            OnItemClickedListener itemListener )
    {
        this.context = context;
        this.bookmarks = bookmarks;
        // Sorting happens before the FilterController is built over the same list.
        Collections.sort( this.bookmarks, bookmarkComparator );

        if ( listener != null )
        {
            // notify listener if the filter changes
            filterChangedListener = listener;

            // The converter gives the controller each bookmark's file name as its text.
            filterController = new FilterController<Json.EnumerateBookmarks.Bookmark>( bookmarks,
                    new FilterController.ItemConverter<Json.EnumerateBookmarks.Bookmark>()
                    {
                        @Override
                        public String convert( Json.EnumerateBookmarks.Bookmark item, int position )
                        {
                            return item.getFileName();
                        }
                    } );
        }

        this.itemClickedListener = itemListener;
        setMenuClickedListener( menuClickedListener );
    }

    public ArrayList<Json.EnumerateBookmarks.Bookmark> getBookmarks()
    {
        return bookmarks;
    }

    @Override
    public int getCount()
    {
        // Without a controller this counts every bookmark; with one it counts only the rows left
        // after filtering.
        return filterController == null ? bookmarks.size() : filterController.getFilteredCount();
    }

    @Override
    public long getItemId( int position )
    {
        // The position doubles as the id, so ids move whenever filtering changes which bookmark
        // sits at a position.
        return position;
    }

    @Override
    public Object getItem( int position ) {
        return filterController == null ? bookmarks.get( position ) : filterController.getItem( position );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        // Reuses a recycled row when one is passed in, and inflates a new one only otherwise.
        if ( convertView == null )
        {
            convertView = LayoutInflater.from( context ).inflate( R.layout.fav_item, parent, false );
        }

        // get references to views
        final ImageView iconView = (ImageView)convertView.findViewById( R.id.icon );
        final TextView nameView = (TextView)convertView.findViewById( R.id.name );
        final TextView parentView = (TextView)convertView.findViewById( R.id.parent );
        final ImageView menuView = (ImageView)convertView.findViewById( R.id.menu );

        // get the value to display
        final Json.EnumerateBookmarks.Bookmark bookmark = (Json.EnumerateBookmarks.Bookmark)getItem( position );
        Project project = findProjectByGuid( bookmark.getSharedProjectGuid() );
        // A GUID not found in projects gets a temporary Project that carries that GUID and the
        // placeholder name string. A bookmark without a GUID passes a null project to FileInfo.
        if ( project == null && bookmark.getSharedProjectGuid() != null)
        {
            project = new Project();
            project.setGuid( bookmark.getSharedProjectGuid() );
            project.setDisplayName(context.getString(R.string.sp_place_holder_project_name));
        }
        final FileInfo info = new FileInfo( bookmark, project );

        // display in views
        final Path path = info.getPath();
        // The menu listener is fixed once construction ends, so every row either gets a click
        // handler or hides the button; recycled rows never switch between the two.
        if ( menuClickedListener != null )
        {
            menuView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    if ( menuClickedListener != null )
                    {
                        menuClickedListener.onMenuClicked( v, bookmark, path );
                    }
                }
            } );
        }
        else
        {
            menuView.setVisibility( View.GONE );
        }

        iconView.setBackgroundResource( info.getIconResId() );
        nameView.setText( info.getDisplayName() );
        // The second text line is the bookmark path's parent, formatted by PathUtils.
        parentView.setText( PathUtils.getDisplayPath( context, path.getParentPath() ) );

        // Set again on every bind, replacing the handler of the row's previous bookmark. The click
        // passes the FileInfo together with the bookmark's parent rights.
        convertView.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                itemClickedListener.onItemClicked( info, bookmark.getParentRights() );
            }
        } );

        return convertView;
    }

    private void setMenuClickedListener( OnMenuClickedListener listener )
    {
        menuClickedListener = listener;
    }

    @Override
    public boolean hasItems()
    {
        // Reports whether the controller is currently filtering; without a controller it is always
        // false.
        return filterController == null ? false : filterController.isFiltering();
    }

    @Override
    public void filter( String filterString )
    {
        // filter the list
        if ( filterController != null )
        {
            // Applies the filter, redraws the list, and then tells the listener the new string.
            // Without a controller, none of this happens.
            filterController.setFilter( filterString );
            notifyDataSetChanged();

            // notify listener
            if ( filterChangedListener != null )
            {
                filterChangedListener.onFilterChanged( filterString );
            }
        }
    }

    @Override
    public void refresh()
    {
        if ( filterController != null )
        {
            // Clears any filter before redrawing; the filter-change listener is not notified.
            filterController.clearFilter();
        }
        notifyDataSetChanged();
    }

    private Project findProjectByGuid( String guid )
    {
        // Scans the list in order and returns the first project whose GUID equals the given one,
        // or null if none does.
        for (Project p: projects)
        {
            if (p.getGuid().equals( guid ))
            {
                return p;
            }
        }

        return null;
    }

    public static Path toRemotePath( Json.EnumerateBookmarks.Bookmark bookmark )
    {
        // Builds the path from the bookmark's name, not its file name, in the location named
        // "remote".
        return PathUtils.fromLocationPath( "remote", bookmark.getName() );
    }

    public void setProjects( List<Project> projects )
    {
        // Replaces the list reference and redraws, so rows that showed placeholder projects pick
        // up the real names.
        this.projects = projects;
        notifyDataSetChanged();
    }

    /**
     * Interface definition for a callback when the filter of an adapter was changed.
     */
    public static interface OnFilterIsChangedListener
    {
        /**
         * @param filterString
         *            the new (null, empty or not) search query.
         */
        void onFilterChanged( String filterString );
    }

    /**
     * Interface definition for a callback when the menu of an item in an adapter was clicked.
     */
    public static interface OnMenuClickedListener
    {
        /**
         * Receives the clicked menu view, the bookmark of that row, and the path built from its
         * FileInfo.
         */
        void onMenuClicked( View view, Json.EnumerateBookmarks.Bookmark bookmark, Path path );
    }

    /**
     * Interface definition of a callback when an item in an adapter was clicked.
     */
    public static interface OnItemClickedListener
    {
        /**
         * Receives the row's FileInfo and the parent rights value taken from its bookmark.
         */
        void onItemClicked( FileInfo info, int parentRights );
    }
}

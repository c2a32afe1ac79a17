/*
 * Row holder with no view lookups or click handling; it only keeps the shared listener.
 */
package com.vellevio.workplace.core.sharedprojects.RecyclerView;

import android.view.View;

public class NoSearchResultsViewHolder extends AbstractProjectListViewHolder
{
    public NoSearchResultsViewHolder(View itemView, ViewHolderOnClickListener listener)
    {
        super(itemView, listener);
    }
}

/*
 * Base row holder for project lists, storing the item view and the listener that subclasses hand
 * their click event objects to.
 */
package com.vellevio.workplace.core.sharedprojects.RecyclerView;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

abstract class AbstractProjectListViewHolder extends RecyclerView.ViewHolder
{
    protected ViewHolderOnClickListener clickListener;

    public AbstractProjectListViewHolder(View itemView, ViewHolderOnClickListener listener)
    {
        super(itemView);
        clickListener = listener;
    }
}

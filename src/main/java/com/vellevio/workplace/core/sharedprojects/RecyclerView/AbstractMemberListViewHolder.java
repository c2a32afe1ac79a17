/*
 * Base row holder for the member list: it keeps the item view and the click listener that
 * subclasses call with their click events.
 */
package com.vellevio.workplace.core.sharedprojects.RecyclerView;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class AbstractMemberListViewHolder extends RecyclerView.ViewHolder
{
    protected ViewHolderOnClickListener clickListener;

    public AbstractMemberListViewHolder(View itemView, ViewHolderOnClickListener listener)
    {
        super(itemView);
        clickListener = listener;
    }
}

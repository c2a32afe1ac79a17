/*
 * Row holder for the add-member entry: a tap on its add-member layout sends an empty marker event
 * to the shared click listener.
 */
package com.vellevio.workplace.core.sharedprojects.RecyclerView;

import android.view.View;
import android.widget.LinearLayout;

import com.vellevio.workplace.core.R;

public class AddMemberListViewHolder extends AbstractMemberListViewHolder
{
    public LinearLayout addMemberView;

    public class AddMemberListViewHolderClickEvent {}

    public AddMemberListViewHolder(View itemView, ViewHolderOnClickListener listener)
    {
        super(itemView, listener);

        addMemberView = (LinearLayout)itemView.findViewById(R.id.view_add_member);

        // A layout that lacks this view gets no click handling, so the row then never reports a
        // click.
        if (addMemberView != null)
            addMemberView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    clickListener.onClick(new AddMemberListViewHolderClickEvent());
                }
            });
    }
}

/*
 * Row holder for the start-project entry: tapping its layout passes an empty marker event object
 * to the shared click listener.
 */
package com.vellevio.workplace.core.sharedprojects.RecyclerView;

import android.view.View;
import android.widget.LinearLayout;

import com.vellevio.workplace.core.R;

public class AddProjectListViewHolder extends AbstractProjectListViewHolder
{
    private LinearLayout startProjectView;

    public class AddProjectListViewHolderClickEvent {}

    public AddProjectListViewHolder(View itemView, ViewHolderOnClickListener listener)
    {
        super(itemView, listener);

        startProjectView = (LinearLayout)itemView.findViewById(R.id.view_start_project);

        // If the inflated layout has no start-project view, the row stays inert and never sends
        // its event.
        if (startProjectView != null)
            startProjectView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    clickListener.onClick(new AddProjectListViewHolderClickEvent());
                }
            });
    }
}

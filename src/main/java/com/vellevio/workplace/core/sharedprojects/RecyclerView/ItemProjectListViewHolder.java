/*
 * Holds one project row's views and reports two kinds of taps to the shared listener, each as an
 * event holding a project id. The id is read from the tapped view's tag, so whoever binds the row
 * must first tag the column and remove layouts with the project id string.
 */
package com.vellevio.workplace.core.sharedprojects.RecyclerView;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevio.workplace.core.R;

public class ItemProjectListViewHolder extends AbstractProjectListViewHolder
{
    public TextView nameText;
    public TextView infoText;
    public RelativeLayout columnLayout;
    public RelativeLayout removeLayout;
    public ImageView manageImage;

    /**
     * Event for a tap on the whole row column, carrying the project id taken from the column's
     * tag.
     */
    public class ItemProjectListViewHolderItemClickEvent
    {
        String projectId;

        public ItemProjectListViewHolderItemClickEvent(String projectId)
        {
            this.projectId = projectId;
        }

        public String getProjectId()
        {
            return projectId;
        }
    }

    /**
     * Event carrying a project id; this is the event sent when the remove layout is tapped.
     */
    public class ItemProjectListViewHolderManageClickEvent
    {
        String projectId;

        public ItemProjectListViewHolderManageClickEvent(String projectId)
        {
            this.projectId = projectId;
        }

        public String getProjectId()
        {
            return projectId;
        }
    }

    public ItemProjectListViewHolder(View itemView, ViewHolderOnClickListener listener)
    {
        super(itemView, listener);
        nameText = (TextView) itemView.findViewById(R.id.tv_sp_project_list_item_project_name);
        infoText = (TextView) itemView.findViewById(R.id.tv_sp_project_list_item_member_info);
        removeLayout = (RelativeLayout) itemView.findViewById(R.id.rl_sp_project_list_item_remove);
        columnLayout = (RelativeLayout) itemView.findViewById(R.id.rl_project_column);
        manageImage = (ImageView) itemView.findViewById(R.id.iv_sp_project_list_item_manage_project);

        columnLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Uses the tapped view's tag, so a non-String tag throws ClassCastException and a
                // missing one gives a null id.
                clickListener.onClick(new ItemProjectListViewHolderItemClickEvent((String)v.getTag()));
            }
        });

        removeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickListener.onClick(new ItemProjectListViewHolderManageClickEvent((String)v.getTag()));
            }
        });
    }
}

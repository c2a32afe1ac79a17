/*
 * Holds the views of one shared-project row and forwards taps on the row's column to the listener
 * passed in. The click handler reads the project guid that the adapter stored in the column's tag
 * and wraps it in an ItemProjectListViewHolderItemClickEvent for that listener.
 */
package com.vellevio.workplace.core.browsing.dialog;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.ViewHolderOnClickListener;

public class SmartfileDialogSharedProjectViewHolder extends RecyclerView.ViewHolder {

    public RelativeLayout projectColumnView;
    public TextView projectNameView;
    public TextView memberInfoView;
    private ViewHolderOnClickListener clickListener;
    public View dividerView;

    public SmartfileDialogSharedProjectViewHolder(View itemView, ViewHolderOnClickListener itemClickListener) {

        super(itemView);
        clickListener = itemClickListener;

        projectNameView = (TextView) itemView.findViewById(R.id.tv_sp_project_list_item_project_name);
        memberInfoView = (TextView) itemView.findViewById(R.id.tv_sp_project_list_item_member_info);
        dividerView = itemView.findViewById(R.id.v_project_list_divider);
        projectColumnView = (RelativeLayout) itemView.findViewById(R.id.rl_project_column);
        // Set once per holder; because the tag is read at click time, a recycled holder reports
        // whichever project is currently bound to it.
        projectColumnView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag must be a String or null, as the adapter sets it; any other type would
                // fail the cast.
                clickListener.onClick(new ItemProjectListViewHolderItemClickEvent((String) v.getTag()));
            }
        });
    }

    /**
     * Declared as an inner, non-static class, so creating one needs an enclosing view holder
     * instance.
     */
    public class ItemProjectListViewHolderItemClickEvent {

        String guid;

        public ItemProjectListViewHolderItemClickEvent(String tag) {
            this.guid = tag;
        }

        public String getGuid() {
            return guid;
        }
    }
}

/*
 * Looks up the project info row's views once, so a binder can fill and toggle them without
 * searching again; it sets no listeners or values itself. The member list adapter's bind switches
 * between the view-mode and edit-mode layouts, and its setEditMode changes the name area's height
 * and the error text.
 */
package com.vellevio.workplace.core.sharedprojects.RecyclerView;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevio.workplace.core.R;

public class ProjectInfoMemberListViewHolder extends AbstractMemberListViewHolder
{
    /**
     * Its height is swapped between the normal and edit-mode dimensions by the member list
     * adapter.
     */
    public RelativeLayout nameLayout;
    public LinearLayout viewModeLayout;
    public LinearLayout editModeLayout;
    public TextView nameText;
    public EditText nameEdit;
    public TextView infoText;
    public TextView memberCountText;
    public TextView errorText;

    public ProjectInfoMemberListViewHolder(View itemView, ViewHolderOnClickListener listener)
    {
        super(itemView, listener);

        nameLayout = (RelativeLayout) itemView.findViewById(R.id.rl_fragment_manage_shared_project_name);
        viewModeLayout = (LinearLayout) itemView.findViewById(R.id.ll_fragment_manage_shared_project_view_mode);
        editModeLayout = (LinearLayout) itemView.findViewById(R.id.ll_fragment_manage_shared_project_edit_mode);
        nameText = (TextView) itemView.findViewById(R.id.tv_sp_project_list_item_project_name);
        nameEdit = (EditText) itemView.findViewById(R.id.et_sp_project_list_item_project_name);
        infoText = (TextView) itemView.findViewById(R.id.tv_sp_project_list_item_member_info);
        memberCountText = (TextView) itemView.findViewById(R.id.tv_fragment_manage_shared_project_member_number);
        errorText = (TextView) itemView.findViewById(R.id.tv_sp_member_list_project_info_error_message);
    }
}

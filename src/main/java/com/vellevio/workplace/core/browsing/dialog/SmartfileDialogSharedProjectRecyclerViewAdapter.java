/*
 * Shows shared projects as a list in a dialog's RecyclerView, with one row per project.
 * updateProjects copies the incoming list, sorts the copy by display name ignoring case and then
 * by creation timestamp, and refreshes the list. onBindViewHolder then fills each row with the
 * name and a member count label, and puts the project guid as a tag on the clickable column. The
 * click listener is handed to each view holder, which turns row taps into events carrying that
 * guid.
 */
package com.vellevio.workplace.core.browsing.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.ViewHolderOnClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SmartfileDialogSharedProjectRecyclerViewAdapter extends RecyclerView.Adapter<SmartfileDialogSharedProjectViewHolder> {

    /**
     * Passed unchanged to every view holder made in onCreateViewHolder.
     */
    private ViewHolderOnClickListener clickListener;

    private Context context;

    private static final int VIEW_TYPE_PROJECT = 1;

    public SmartfileDialogSharedProjectRecyclerViewAdapter(Context context, ViewHolderOnClickListener clickListener) {
        this.clickListener = clickListener;
        this.context = context;
    }


    /**
     * Starts as an immutable empty list, so getItemCount returns 0 until updateProjects is first
     * called; after that it holds the adapter's own sorted copy.
     */
    private List<Project> projects = Collections.emptyList();

    @Override
    public void onBindViewHolder(SmartfileDialogSharedProjectViewHolder viewHolder, int position) {

        final Project project = projects.get(position);

        int confirmedMemberCount = project.getConfirmedMemberList().size();

        String projectMemberCountString = confirmedMemberCount + " " + context.getString(R.string.sp_label_project_member);

        // Only exactly one member gets the singular label; 0 and 2 or more get the plural one,
        // e.g. 0 gives "0 " followed by the plural string.
        if(confirmedMemberCount > 1 || confirmedMemberCount == 0) {
            projectMemberCountString = confirmedMemberCount + " " + context.getString(R.string.sp_label_project_members);
        }

        viewHolder.projectNameView.setText(project.getDisplayName());

        viewHolder.memberInfoView.setText(projectMemberCountString);
        // The guid is stored as the tag so the view holder's click handler can read it back from
        // the clicked view.
        viewHolder.projectColumnView.setTag(project.getGuid());

        // Reset to visible first because a recycled holder may come from the last row, where the
        // divider was hidden.
        viewHolder.dividerView.setVisibility(View.VISIBLE);

        // Only the final row loses its divider; with 3 projects, position 2 hides it.
        if (position == projects.size() - 1) {
            viewHolder.dividerView.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount() {
        return projects.size();
    }


    @Override
    public SmartfileDialogSharedProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.flp_project_list_item, parent, false);

        SmartfileDialogSharedProjectViewHolder smartfileDialogSharedProjectViewHolder = new SmartfileDialogSharedProjectViewHolder(view, this.clickListener);
        return smartfileDialogSharedProjectViewHolder;
    }

    /**
     * Sorts the given list in place and returns that same list. Names compare without case, so
     * "alpha" and "Alpha" tie; a tie puts the smaller createdAt timestamp first, and equal
     * timestamps compare as 0, so Collections.sort, being stable, keeps their input order.
     */
    public List<Project> sortProjects(List<Project> projects) {
        Collections.sort(projects, new Comparator<Project>() {

            @Override
            public int compare(Project lhs, Project rhs) {
                int cmp = String.CASE_INSENSITIVE_ORDER.compare(
                        lhs.getDisplayName(), rhs.getDisplayName());
                if (cmp == 0) {
                    // if two projects have the same name, take the one that is older
                    cmp = (lhs.getCreatedAtTimestamp() > rhs.getCreatedAtTimestamp()) ? 1 : 0;
                    cmp = (lhs.getCreatedAtTimestamp() < rhs.getCreatedAtTimestamp()) ? -1 : cmp;
                }
                return cmp;
            }
        });
        return projects;
    }

    public void updateProjects (List<Project> projectList){
        // Copies the input so sorting never reorders the caller's list, and later changes to that
        // list do not reach the adapter.
        this.projects = new ArrayList<>(projectList);
        this.projects = sortProjects(this.projects);
        // Full refresh once the sorted copy has replaced the old list, followed by a change notice
        // for every current position.
        this.notifyDataSetChanged();
        this.notifyItemRangeChanged(0, this.projects.size());
    }


    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so there is a single view type.
        return VIEW_TYPE_PROJECT;
    }
}

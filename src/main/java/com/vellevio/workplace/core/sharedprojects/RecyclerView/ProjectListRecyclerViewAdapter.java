/*
 * Shows the shared projects in a RecyclerView, with optional marker rows in front. The full,
 * sorted project list is shared with a FilterController that matches on display names.
 * setProjects, removeProject, filter and refresh each change that list or the filter, then call
 * updateItems. updateItems rebuilds the mixed items list and notifies the view. getItemViewType
 * tells marker rows from project rows by their class, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills only project rows.
 */
package com.vellevio.workplace.core.sharedprojects.RecyclerView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.filtering.FilterController;
import com.vellevio.workplace.core.browsing.filtering.FilterableAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Items hold, in order: the add-project marker at index 0 while no filter is set, then the
 * projects matching the filter. A filter that matches no project shows the no-search-results
 * marker instead.
 */
public class ProjectListRecyclerViewAdapter extends RecyclerView.Adapter<AbstractProjectListViewHolder>
        implements FilterableAdapter
{
    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder; the three
     * values must stay distinct.
     */
    private static int TYPE_ITEM = 1;
    private static int TYPE_ADD_PROJECT = 2;
    private static int TYPE_NO_SEARCH_RESULTS = 3;

    /**
     * Passed to every view holder created here; the adapter itself never calls it.
     */
    private ViewHolderOnClickListener clickListener;
    /**
     * Used only to look up the member-count labels.
     */
    private Context context;

    /**
     * The rows as shown, mixing marker objects and Project instances, so the row kind is chosen by
     * instanceof; only updateItems refills it.
     */
    private List<Object> items;

    /**
     * All projects, sorted. The filter controller keeps this same list instance, so it is only
     * ever cleared and refilled, never replaced.
     */
    private final List<Project> projects;
    private FilterController<Project> filterController;

    public ProjectListRecyclerViewAdapter(Context context, ViewHolderOnClickListener clickListener)
    {
        this.items = new ArrayList<>();
        this.projects = new ArrayList<>();

        this.clickListener = clickListener;
        this.context = context;

        // Filtering matches against the display name of each project.
        this.filterController = new FilterController<Project>(projects, new FilterController.ItemConverter<Project>()
        {
            @Override
            public String convert(Project item, int index)
            {
                return item.getDisplayName() == null ? "" : item.getDisplayName();
            }
        });

        // Builds the first rows: with no filter and no projects, items holds just the add-project
        // marker.
        updateItems();
    }

    /**
     * Replaces the shown projects with a sorted copy of the given list; the current filter stays
     * set.
     */
    public void setProjects(List<Project> projects)
    {
        this.projects.clear();
        this.projects.addAll(projects);
        sortProjects(this.projects);

        updateItems();
    }

    /**
     * Removes every project with the given guid. An unknown guid changes nothing but the rows are
     * still rebuilt.
     */
    public void removeProject(String projectId)
    {
        // Walks backwards so a removal does not shift indices still to be visited; with matches at
        // 1 and 2, index 2 goes first and index 1 still points at its project.
        for (int i = projects.size() - 1; i >= 0; i--)
        {
            if (projects.get(i) != null && projects.get(i).getGuid() != null
                    && projects.get(i).getGuid().equals(projectId))
            {
                projects.remove(i);
            }
        }

        updateItems();
    }

    @Override
    public void filter(String constraint)
    {
        filterController.setFilter(constraint);

        updateItems();
    }

    @Override
    public void refresh()
    {
        // Only the filter is cleared; the projects stay, so the add-project row comes back at
        // position 0.
        filterController.clearFilter();

        updateItems();
    }

    @Override
    public boolean hasItems()
    {
        // Counts every project regardless of the filter, so this is true even while the filter
        // hides them all.
        return projects.size() > 0;
    }

    /**
     * Rebuilds items from projects and the current filter.
     */
    private void updateItems()
    {
        items.clear();

        List<Project> filteredProjects = filterController.getFilteredItems();

        // Worked cases: no filter and three projects give [add marker, p1, p2, p3], so projects
        // start at position 1; a filter matching none gives only [no-results marker].
        if (!filterController.isFiltering())
        {
            items.add(new AddProjectViewType());
        }
        else if (filteredProjects.size() == 0)
        {
            items.add(new NoSearchResultsViewType());
        }

        items.addAll(filteredProjects);

        // The whole list is rebuilt from scratch, so the view is told that everything changed, not
        // which rows did.
        notifyDataSetChanged();
    }

    /**
     * Sorts in place. Names compare case-insensitively; equal names put the older project first.
     */
    private void sortProjects(List<Project> projects)
    {
        Collections.sort(projects, new Comparator<Project>()
        {
            @Override
            public int compare(Project lhs, Project rhs)
            {
                String lhsName = lhs.getDisplayName() == null ? "" : lhs.getDisplayName();
                String rhsName = rhs.getDisplayName() == null ? "" : rhs.getDisplayName();

                int cmp = String.CASE_INSENSITIVE_ORDER.compare(lhsName, rhsName);
                if (cmp == 0)
                {
                    // Tie-break on creation time: timestamps 5 and 3 first give 1 from this line,
                    // the next line keeps it, so the project created at 3 sorts first; equal
                    // timestamps give 0.
                    cmp = (lhs.getCreatedAtTimestamp() > rhs.getCreatedAtTimestamp()) ? 1 : 0;
                    cmp = (lhs.getCreatedAtTimestamp() < rhs.getCreatedAtTimestamp()) ? -1 : cmp;
                }
                return cmp;
            }
        });
    }

    /**
     * Empty markers that only tag rows in items.
     */
    private class AddProjectViewType
    {

    }

    private class NoSearchResultsViewType
    {

    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder(AbstractProjectListViewHolder holder, int position)
    {
        // Marker rows have fixed layouts with nothing to bind.
        if (getItemViewType(position) == TYPE_ITEM)
        {
            ItemProjectListViewHolder h = (ItemProjectListViewHolder) holder;
            Project project = (Project) items.get(position);

            h.nameText.setText(project.getDisplayName());
            h.infoText.setText(formatMemberCount(project.getConfirmedMemberList().size()));

            // ItemProjectListViewHolder reads the project id from these tags when clicked.
            h.columnLayout.setTag(project.getGuid());
            h.removeLayout.setTag(project.getGuid());
        }
    }

    @Override
    public AbstractProjectListViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        AbstractProjectListViewHolder holder = null;

        // Each view type inflates its own layout, and every holder gets the same click listener.
        if (viewType == TYPE_ADD_PROJECT)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sp_project_list_add_project, parent, false);

            holder = new AddProjectListViewHolder(v, clickListener);
        }

        if (viewType == TYPE_NO_SEARCH_RESULTS)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sp_project_list_no_search_results, parent, false);

            holder = new NoSearchResultsViewHolder(v, clickListener);
        }

        if (viewType == TYPE_ITEM)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sp_project_list_item, parent, false);

            holder = new ItemProjectListViewHolder(v, clickListener);
        }

        return holder;
    }

    /**
     * Only a count of exactly 1 uses the singular label.
     */
    private String formatMemberCount(int count)
    {
        String format = " " + context.getString(R.string.sp_label_project_member);
        // Zero and counts above one take the plural label; 0 gives "0 " followed by the plural
        // label. The leading space separates the number from the label.
        if (count > 1 || count == 0)
        {
            format = " " + context.getString(R.string.sp_label_project_members);
        }
        return count + format;
    }

    @Override
    public int getItemViewType(int position)
    {
        if (items.get(position) instanceof AddProjectViewType)
        {
            return TYPE_ADD_PROJECT;
        }
        else if (items.get(position) instanceof NoSearchResultsViewType)
        {
            return TYPE_NO_SEARCH_RESULTS;
        }
        else if (items.get(position) instanceof Project)
        {
            return TYPE_ITEM;
        }

        return -1;
    }
}

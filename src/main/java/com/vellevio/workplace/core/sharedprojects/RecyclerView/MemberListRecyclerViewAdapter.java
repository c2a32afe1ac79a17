/*
 * Feeds a member list that starts with a project info row, then an add-member row when the current
 * user owns the project, then the project's users in sorted order. setProject must run before
 * setUsers, since setUsers asks the project about ownership. In edit mode the add-member row is
 * dropped, admins are greyed out and other users show a remove control. Removals drop rows and
 * record the user's email so that getRemovedIds and getRemainingUsers can report the outcome. The
 * info row's name field writes each edit back to projectName and shows or hides an error through
 * setEditMode.
 */
package com.vellevio.workplace.core.sharedprojects.RecyclerView;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.ProjectUser;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.sharedprojects.SharedProjectNameValidator;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MemberListRecyclerViewAdapter extends RecyclerView.Adapter<AbstractMemberListViewHolder>
{
    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder and
     * onBindViewHolder; -1 is returned for any other row object.
     */
    private static int TYPE_ITEM = 1;
    private static int TYPE_PROJECT_INFO = 2;
    private static int TYPE_ADD_MEMBER = 3;

    private ViewHolderOnClickListener clickListener;
    private Context context;

    private boolean editMode;
    /**
     * Mixed row list holding marker objects for the header rows plus ProjectUser entries; a row's
     * adapter position is its index here.
     */
    private List<Object> items;
    private Project project;

    /**
     * The last project info holder created; setEditMode works on it, so it must exist before a
     * name edit can fire.
     */
    private RecyclerView.ViewHolder projectInfoHolder;
    /**
     * The watcher currently attached to the name field, kept so a rebind can detach it before
     * attaching a new one.
     */
    private TextWatcher nameWatcher;

    private List<ProjectUser> users;
    /**
     * Holds the emails of users removed since the last setUsers or enterEditMode.
     */
    private List<String> removedIds;
    private String projectName;

    public MemberListRecyclerViewAdapter(Context context, ViewHolderOnClickListener clickListener)
    {
        this.items = new ArrayList<>();
        this.users = new ArrayList<>();
        this.removedIds = new ArrayList<>();
        this.editMode = false;

        this.clickListener = clickListener;
        this.context = context;
    }

    /**
     * Linear scan over the rows comparing emails exactly; header markers are skipped by the
     * instanceof test, and -1 is returned when no user matches.
     */
    private int indexOfUser(String email)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i) != null && items.get(i) instanceof ProjectUser)
            {
                ProjectUser user = (ProjectUser)items.get(i);

                if (user.getEmail().equals(email))
                    return i;
            }
        }

        return -1;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public void removeItem(int position)
    {
        // Out-of-range positions, including -1 from indexOfUser, return without any change.
        if (position < 0 || position > items.size()-1)
            return;

        // The row must be a ProjectUser, since a header row here fails the cast.
        String email = ((ProjectUser)items.get(position)).getEmail();

        removedIds.add(email);

        items.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one shift up by one, so they are rebound to refresh the position
        // tags their remove buttons report.
        notifyItemRangeChanged(position, items.size());
    }

    public void removeUser(String email)
    {
        removeItem(indexOfUser(email));
    }

    public void enterEditMode()
    {
        // Starts a fresh removal record for this editing session.
        removedIds.clear();

        this.editMode = true;
        // Drops index 1, which holds the add-member row when setUsers added one.
        items.remove(1);

        notifyDataSetChanged();
        notifyItemRangeChanged(0, items.size());
    }

    public void exitEditMode(boolean addMember)
    {
        this.editMode = false;

        // Puts the add-member row back at index 1, just below the project info row, only when the
        // caller asks for it.
        if (addMember)
        {
            items.add(1, new AddMemberViewType());
        }

        notifyDataSetChanged();
        notifyItemRangeChanged(0, items.size());
    }

    public String getProjectName()
    {
        return projectName;
    }

    public List<String> getRemovedIds()
    {
        return removedIds;
    }

    /**
     * Collects the user rows whose email is not in removedIds, keeping the current row order.
     */
    public List<ProjectUser> getRemainingUsers()
    {
        List<ProjectUser> remaining = new ArrayList<>();

        for (Object item : items)
        {
            if (item instanceof ProjectUser && !removedIds.contains(((ProjectUser) item).getEmail()))
                remaining.add((ProjectUser) item);
        }

        return remaining;
    }

    public void setProjectName(String projectName)
    {
        this.projectName = projectName;
    }

    /**
     * Sorts the given list in place and returns it: flag 1 comes first, then flag 0, then flag 2,
     * and equal flags are ordered by email ignoring case. For example, c@ with flag 2, a@ with
     * flag 0 and b@ with flag 1 become b@, a@, c@.
     */
    public List<Object> sortItems(List<Object> items)
    {
        Collections.sort(items, new Comparator<Object>()
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                // Only user-to-user comparisons are ordered, and the result is 1 when the first
                // object is not a ProjectUser; the second object is cast without a check, so only
                // user lists belong here.
                if (o1 instanceof ProjectUser)
                {
                    ProjectUser u1 = (ProjectUser) o1;
                    ProjectUser u2 = (ProjectUser) o2;

                    if (u1.getFlags() == 1 && u2.getFlags() != 1)
                        return -1;

                    if (u2.getFlags() == 1 && u1.getFlags() != 1)
                        return 1;

                    if (u1.getFlags() == u2.getFlags())
                    {
                        // Sort by E-Mail when status is the same
                        Comparator<String> comparator = String.CASE_INSENSITIVE_ORDER;

                        return comparator.compare(u1.getEmail(), u2.getEmail());
                    }

                    if (u1.getFlags() == 0 && u2.getFlags() == 2)
                        return -1;
                    else if (u1.getFlags() == 2 && u2.getFlags() != 2)
                        return 1;
                }
                else
                    return 1;

                // Reached for flag pairs outside 0, 1 and 2, for example 3 and 0, which then count
                // as equal.
                return 0;
            }
        });



        return items;
    }

    /**
     * Rebuilds the rows from scratch: users are copied and sorted, then the header rows are
     * inserted in front, so index 0, and index 1 for owners, never holds a user.
     */
    public void setUsers(List<ProjectUser> users)
    {
        this.items.clear();
        this.users.clear();

        for (ProjectUser user : users)
        {
            items.add(user);
            this.users.add(user);
        }

        items = sortItems(items);

        items.add(0, new ProjectInfoViewType());

        // Needs setProject to have run first, because a null project fails here.
        if (project.currentUserIsOwner())
            items.add(1, new AddMemberViewType());

        // A new user list discards any pending removals.
        this.removedIds.clear();

        notifyDataSetChanged();
    }

    public void setProject(Project project)
    {
        this.project = project;
        // The display name becomes the editable name, and getProjectName returns it until the user
        // changes it in the info row.
        this.projectName = project.getDisplayName();

        notifyDataSetChanged();
    }

    /**
     * Marker object for the project info row; it carries no data.
     */
    private class ProjectInfoViewType
    {

    }

    /**
     * Marker object for the add-member row.
     */
    private class AddMemberViewType
    {

    }

    @Override
    public void onBindViewHolder(final AbstractMemberListViewHolder holder, int position)
    {
        ProjectUser user = null;

        // user stays null for header rows; only the TYPE_ITEM branch reads it.
        if (items.get(position) instanceof ProjectUser)
        {
            user = (ProjectUser) items.get(position);
        }

        if(getItemViewType(position) == TYPE_PROJECT_INFO)
        {
            final ProjectInfoMemberListViewHolder h = (ProjectInfoMemberListViewHolder)holder;

            h.nameText.setText(projectName);
            h.nameEdit.setText(projectName);

            java.text.DateFormat df = DateFormat.getDateInstance();
            // The creation timestamp is treated as seconds, and multiplying by 1000L gives
            // milliseconds while keeping the product in long arithmetic.
            Date date = new Date(project.getCreatedAtTimestamp()*1000L);

            h.infoText.setText(context.getString(R.string.sp_label_manage_project_start_at_date)
                                         + " "
                                         + df.format(date));

            // Counts the project's confirmed members, not the rows in this list.
            h.memberCountText.setText(formatMemberCount(project.getConfirmedMemberList().size()));

            // Edit mode swaps which layout is visible; only view mode resets the name area to its
            // normal height here, while the error path resizes it during edits.
            if (editMode)
            {
                h.viewModeLayout.setVisibility(View.INVISIBLE);
                h.editModeLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                h.viewModeLayout.setVisibility(View.VISIBLE);
                h.editModeLayout.setVisibility(View.INVISIBLE);

                ViewGroup.LayoutParams layoutParams = h.nameLayout.getLayoutParams();
                layoutParams.height = (int) context.getResources().getDimension(R.dimen.sp_manage_project_project_info_normal_mode);
                h.nameLayout.setLayoutParams(layoutParams);
            }

            // Detaches the most recently created watcher before attaching a new one, so a rebound
            // field does not collect extra watchers.
            h.nameEdit.removeTextChangedListener(nameWatcher);
            nameWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Every keystroke updates projectName, which getProjectName then returns even
                    // when the name is invalid.
                    projectName = h.nameEdit.getText().toString();

                    // Invalid names show the error text and enlarge the name area, and valid names
                    // restore both; the argument means error, not edit mode.
                    if (!SharedProjectNameValidator.isValid(projectName))
                        setEditMode(true);
                    else
                        setEditMode(false);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // do nothing
                }
            };
            h.nameEdit.addTextChangedListener(nameWatcher);
        }

        if (getItemViewType(position) == TYPE_ITEM)
        {
            ItemMemberListViewHolder h = (ItemMemberListViewHolder)holder;

            // The position is stored as the remove area's tag so the holder's click event can say
            // which row to remove.
            h.removeLayout.setTag(position);

            if (h.emailText != null)
                h.emailText.setText(user.getEmail());

            if (h.infoText != null)
            {
                // Flags other than 0, 1 and 2 fall back to the member label.
                String text = context.getString(R.string.sp_label_member_role_member);

                if (user.getFlags() == 1) // admin
                    text = context.getString(R.string.sp_label_member_role_admin);
                else if (user.getFlags() == 0) // member
                    text = context.getString(R.string.sp_label_member_role_member);
                else if (user.getFlags() == 2) //invited
                    text = context.getString(R.string.sp_label_member_role_invited);

                h.infoText.setText(text);
            }

            // User either has a symbol indicating their status (invited) or a generic user symbol
            // when they are a regular member.
            if (h.symbolImage != null)
            {
                if (user.getFlags() == 2)
                    h.symbolImage.setImageResource(R.drawable.sp_member_pending);
                else
                    h.symbolImage.setImageResource(R.drawable.member);
            }

            // Recycled holders may keep dimmed or disabled state from an earlier bind, so each
            // bind first resets to the enabled look with no remove control.
            h.columnLayout.setAlpha(1);
            h.columnLayout.setEnabled(true);
            h.removeLayout.setVisibility(View.INVISIBLE);

            if (editMode)
            {
                // Admins cannot be removed
                if (user.getFlags() == 1)
                {
                    h.columnLayout.setAlpha(0.5f);
                    h.columnLayout.setEnabled(false);
                }
                else
                    h.removeLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public AbstractMemberListViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Stays null for -1 and for an add-member type requested in edit mode.
        AbstractMemberListViewHolder holder = null;

        // Create a new view.
        if (viewType == TYPE_PROJECT_INFO)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sp_member_list_project_info, parent, false);

            // Also kept in the field, since setEditMode reaches the info row through it.
            projectInfoHolder = new ProjectInfoMemberListViewHolder(view, clickListener);
            holder = (AbstractMemberListViewHolder)projectInfoHolder;
        }

        if (viewType == TYPE_ADD_MEMBER)
        {
            if (!editMode)
            {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.sp_member_list_add_member, parent, false);

                AddMemberListViewHolder h = new AddMemberListViewHolder(v, clickListener);
                holder = (AbstractMemberListViewHolder)h;
            }
        }

        if (viewType == TYPE_ITEM)
        {
            View v = LayoutInflater.from(parent.getContext())
                                          .inflate(R.layout.sp_member_list_item, parent, false);

            ItemMemberListViewHolder h = new ItemMemberListViewHolder(v, clickListener);
            holder = (AbstractMemberListViewHolder)h;
        }

        return holder;
    }

    /**
     * true sets the taller edit-mode height and shows the error text; false sets the normal height
     * and hides it. An info holder must have been created first.
     */
    public void setEditMode(boolean error)
    {
        if (error)
        {
            ViewGroup.LayoutParams layoutParams = ((ProjectInfoMemberListViewHolder)projectInfoHolder).nameLayout.getLayoutParams();
            layoutParams.height = (int) context.getResources().getDimension(R.dimen.sp_manage_project_project_info_edit_mode);
            ((ProjectInfoMemberListViewHolder)projectInfoHolder).nameLayout.setLayoutParams(layoutParams);
            ((ProjectInfoMemberListViewHolder)projectInfoHolder).errorText.setVisibility(View.VISIBLE);
        }
        else
        {
            ViewGroup.LayoutParams layoutParams = ((ProjectInfoMemberListViewHolder)projectInfoHolder).nameLayout.getLayoutParams();
            layoutParams.height = (int) context.getResources().getDimension(R.dimen.sp_manage_project_project_info_normal_mode);
            ((ProjectInfoMemberListViewHolder)projectInfoHolder).nameLayout.setLayoutParams(layoutParams);
            ((ProjectInfoMemberListViewHolder)projectInfoHolder).errorText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Appends the singular label for exactly one member and the plural otherwise; for example, 0
     * and 3 both take the plural, while 1 takes the singular.
     */
    private String formatMemberCount(int count) {
        String format = " " + context.getString(R.string.sp_label_project_member);
        if (count > 1 || count == 0) {
            format = " " + context.getString(R.string.sp_label_project_members);
        }
        return count + format;
    }

    @Override
    public int getItemViewType(int position)
    {
        // The type is decided by the class of the row object: marker classes for the two header
        // rows and ProjectUser for members.
        if (items.get(position) instanceof ProjectInfoViewType)
        {
            return TYPE_PROJECT_INFO;
        }
        else if (items.get(position) instanceof AddMemberViewType)
        {
            return TYPE_ADD_MEMBER;
        }
        else if (items.get(position) instanceof ProjectUser)
        {
            return TYPE_ITEM;
        }

        return -1;
    }
}

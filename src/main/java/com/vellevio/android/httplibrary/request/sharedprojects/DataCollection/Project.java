/*
 * Models a shared project as the server describes it and as it travels between Android components.
 * Jackson fills the fields from short JSON keys, and the flags field packs status bits that the
 * boolean accessors test. The Parcelable part writes and reads the same fields in one fixed order,
 * copying the member and file lists element by element.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import android.os.Parcel;
import android.os.Parcelable;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties (ignoreUnknown = true)
@JsonInclude (JsonInclude.Include.NON_NULL)
@JacksonDataModel
public class Project implements Parcelable
{
    // Bit values for flags; flags 5 (binary 101) means owner and moving in progress, while the
    // proxy and deleting checks read false.
    public static final long BITMASK_USER_IS_OWNER = 1;

    public static final long BITMASK_HOSTED_ON_PROXY = 2;

    public static final long BITMASK_MOVING_IN_PROGRESS = 4;

    public static final long BITMASK_DELETING_IN_PROGRESS = 8;

    @JsonProperty ("proj")
    private String guid;

    @JsonProperty ("dispname")
    private String displayName;

    @JsonProperty ("flags")
    private long flags;

    @JsonProperty ("created")
    private long createdAtTimestamp;

    // Starts empty so the parcel writer and getConfirmedMemberList have a list even when the JSON
    // omits "users".
    @JsonProperty ("users")
    private List<ProjectUser> projectUserList = new ArrayList<ProjectUser>();

    @JsonProperty ("files")
    private List<ProjectFile> projectFiles = new ArrayList<ProjectFile>();

    public Project()
    {
    }

    public boolean currentUserIsOwner()
    {
        // Masks out every other bit, so ownership reads correctly whatever other flags are set.
        return (flags & BITMASK_USER_IS_OWNER) == BITMASK_USER_IS_OWNER;
    }

    // @JsonIgnore keeps Jackson from treating this get-prefixed method as a "confirmedMemberList"
    // property.
    @JsonIgnore
    public List<ProjectUser> getConfirmedMemberList()
    {
        // Returns a new list, so changes to it leave projectUserList untouched, though the user
        // objects themselves are shared.
        List<ProjectUser> returnList = new ArrayList<ProjectUser>();
        for (ProjectUser projectUser : projectUserList)
        {
            // Status values are compared exactly. Because STATUS_PENDING and STATUS_UNSET are both
            // 0, pending users are kept along with confirmed ones, while invited (2) and none (-1)
            // are skipped.
            if (projectUser.getFlags() == ProjectUser.STATUS_CONFIRMED)
            {
                returnList.add(projectUser);
            }
            else if (projectUser.getFlags() == ProjectUser.STATUS_UNSET)
            {
                returnList.add(projectUser);
            }
        }
        return returnList;
    }

    public long getCreatedAtTimestamp()
    {
        return createdAtTimestamp;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public long getFlags()
    {
        return flags;
    }

    public String getGuid()
    {
        return guid;
    }

    public List<ProjectFile> getProjectFiles()
    {
        return projectFiles;
    }

    public List<ProjectUser> getProjectUserList()
    {
        return projectUserList;
    }

    @JsonIgnore
    public boolean isDeletingInProgress()
    {
        return (flags & BITMASK_DELETING_IN_PROGRESS) == BITMASK_DELETING_IN_PROGRESS;
    }

    @JsonIgnore
    public boolean isHostedOnProxy()
    {
        return (flags & BITMASK_HOSTED_ON_PROXY) == BITMASK_HOSTED_ON_PROXY;
    }

    @JsonIgnore
    public boolean isMovingInProgress()
    {
        return (flags & BITMASK_MOVING_IN_PROGRESS) == BITMASK_MOVING_IN_PROGRESS;
    }

    public void setCreatedAtTimestamp(long createdAtTimestamp)
    {
        this.createdAtTimestamp = createdAtTimestamp;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setFlags(long flags)
    {
        this.flags = flags;
    }

    public void setGuid(String guid)
    {
        this.guid = guid;
    }

    public void setProjectFiles(List<ProjectFile> projectFiles)
    {
        this.projectFiles = projectFiles;
    }

    public void setProjectUserList(List<ProjectUser> projectUserList)
    {
        this.projectUserList = projectUserList;
    }

    // Reads in exactly the order writeToParcel writes: guid, display name, flags, timestamp,
    // users, files. Changing one side without the other shifts every later value.
    private Project(Parcel in)
    {
        guid = in.readString();
        displayName = in.readString();
        flags = in.readLong();
        createdAtTimestamp = in.readLong();
        projectUserList = new ArrayList<>();
        // The class loader lets the parcel recreate ProjectUser objects; each array element is
        // cast back and copied into a fresh list.
        Parcelable[] parcelableUserArray = in.readParcelableArray(ProjectUser.class.getClassLoader());
        for (int i = 0; i < parcelableUserArray.length; i++)
        {
            projectUserList.add(((ProjectUser) parcelableUserArray[i]));
        }
        projectFiles = new ArrayList<>();
        Parcelable[] parcelableFileArray = in.readParcelableArray(ProjectFile.class.getClassLoader());
        for (int i = 0; i < parcelableFileArray.length; i++)
        {
            projectFiles.add(((ProjectFile) parcelableFileArray[i]));
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(guid);
        dest.writeString(displayName);
        // The parameter named flags hides the field, so this.flags is needed to write the
        // project's bits rather than the parcel options.
        dest.writeLong(this.flags);
        dest.writeLong(createdAtTimestamp);
        // Each list becomes an array of matching size; both lists must be non-null here, or size()
        // throws.
        Parcelable[] parcelableUserArray = new Parcelable[projectUserList.size()];
        dest.writeParcelableArray(projectUserList.toArray(parcelableUserArray), flags);
        Parcelable[] parcelableFileArray = new Parcelable[projectFiles.size()];
        dest.writeParcelableArray(projectFiles.toArray(parcelableFileArray), flags);
    }

    // @JsonIgnore keeps the static creator out of JSON; Android looks up a field with this name to
    // rebuild parcels.
    @JsonIgnore
    public static final Parcelable.Creator<Project> CREATOR = new Parcelable.Creator<Project>()
    {
        @Override
        public Project createFromParcel(Parcel in)
        {
            return new Project(in);
        }

        @Override
        public Project[] newArray(int size)
        {
            return new Project[size];
        }
    };

}

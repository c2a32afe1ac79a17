/*
 * Represents one project member as an email, a status value in flags and an integer result. It is
 * read from JSON and passed between Android components as a Parcelable. Project holds lists of
 * these and filters them by status.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ProjectUser implements Parcelable
{
    /**
     * STATUS_UNSET and STATUS_PENDING share the value 0, so a user built with the no-argument
     * constructor reads as both, and code that compares flags cannot tell them apart.
     */
    public static final int STATUS_UNSET = 0;
    public static final int STATUS_NONE = -1;
    public static final int STATUS_CONFIRMED = 1;
    public static final int STATUS_INVITED = 2;
    public static final int STATUS_PENDING = 0;

    public static final int RESULT_EXTERNAL_USER = 5;
    public static final int RESULT_ALREADY_MEMBER = 183;
    public static final int RESULT_MOVE_REQUIRED = 592;
    public static final int RESULT_EXTERNAL_PROJECT_USER = 897;
    public static final int VALUE_1373 = 1373;
    public static final int VALUE_1317 = 1317;

    @JsonProperty ("email")
    private String email;

    @JsonProperty ("flags")
    private int flags;

    @JsonProperty ("result")
    private int result;

    public ProjectUser()
    {
    }

    public String getEmail()
    {
        return email;
    }

    public int getFlags()
    {
        return flags;
    }

    public int getResult()
    {
        return result;
    }

    public ProjectUser(String email, int flags)
    {
        this.email = email;
        this.flags = flags;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setResult(int result)
    {
        this.result = result;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    /**
     * Reads email, flags and result in the same order writeToParcel writes them; any change must
     * be made on both sides.
     */
    private ProjectUser(Parcel in)
    {
        email = in.readString();
        flags = in.readInt();
        result = in.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The parameter named flags hides the field, hence this.flags for the member's status.
        dest.writeString(email);
        dest.writeInt(this.flags);
        dest.writeInt(this.result);
    }

    @JsonIgnore
    public static final Creator<ProjectUser> CREATOR = new Creator<ProjectUser>()
    {
        @Override
        public ProjectUser createFromParcel(Parcel in)
        {
            return new ProjectUser(in);
        }

        @Override
        public ProjectUser[] newArray(int size)
        {
            return new ProjectUser[size];
        }
    };
}

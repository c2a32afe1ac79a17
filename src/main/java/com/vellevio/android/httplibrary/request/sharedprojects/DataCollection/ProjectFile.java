/*
 * Describes one file in a project as a path and an integer result, read from the JSON keys "file"
 * and "result", and passes between Android components as a Parcelable.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

import android.os.Parcel;
import android.os.Parcelable;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties (ignoreUnknown = true)
@JsonInclude (JsonInclude.Include.NON_NULL)
@JsonPropertyOrder (alphabetic = true)
@JacksonDataModel
public class ProjectFile implements Parcelable
{
    @JsonProperty ("file")
    private String filePath;

    // A primitive, so a missing "result" key reads as 0, and NON_NULL never omits it when writing.
    @JsonProperty ("result")
    private int result;

    public ProjectFile()
    {
    }

    public String getFilePath()
    {
        return filePath;
    }

    public int getResult()
    {
        return result;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public void setResult(int result)
    {
        this.result = result;
    }

    // Reads the path and then the result, the same order writeToParcel writes them; swapping
    // either side breaks decoding.
    private ProjectFile(Parcel in)
    {
        filePath = in.readString();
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
        dest.writeString(filePath);
        dest.writeInt(result);
    }

    // Android finds this creator by name to rebuild instances, including those inside a Project
    // parcel; @JsonIgnore keeps it out of JSON.
    @JsonIgnore
    public static final Creator<ProjectFile> CREATOR = new Creator<ProjectFile>()
    {
        @Override
        public ProjectFile createFromParcel(Parcel in)
        {
            return new ProjectFile(in);
        }

        @Override
        public ProjectFile[] newArray(int size)
        {
            return new ProjectFile[size];
        }
    };
}

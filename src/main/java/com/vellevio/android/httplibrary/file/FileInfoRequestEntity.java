/*
 * Holds the data of a file-information reply: a "fileinfo" object that describes one file and a
 * "versions" array that lists its stored versions. Jackson fills the fields through their
 * @JsonProperty names, and each nested class ignores unknown keys on its own. FileInfoResponse
 * reads JSON into this class with the shared mapper. The setters let callers build or change
 * instances by hand.
 */
package com.vellevio.android.httplibrary.file;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Class that represents data necessary for fileInfo request
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonDataModel
public class FileInfoRequestEntity {
    /**
     * The field is public and also has a getter and setter, so code may reach it either way; it
     * stays null when "fileinfo" is missing.
     */
    @JsonProperty("fileinfo")
    public FileInfo mFileInfo;

    /**
     * Keeps the entries in JSON array order, each parsed as a Versions; null when "versions" is
     * missing.
     */
    @JsonProperty("versions")
    public List<Versions> mVersionsList;

    public FileInfo getFileInfo() {
        return mFileInfo;
    }

    public List<Versions> getVersionsList() {
        return mVersionsList;
    }

    public void setFileInfo(FileInfo fileInfo) {
        mFileInfo = fileInfo;
    }

    public void setVersionsList(List<Versions> versions) {
        mVersionsList = versions;
    }

    /**
     * Describes one stored version of the file. Its JSON keys are all lowercase, unlike the
     * capitalized keys of FileInfo, so each class needs its own spellings.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JacksonDataModel
    public static class Versions {
        @JsonProperty("creator")
        private String mCreator;

        /**
         * The numeric fields are primitives, so a missing key leaves them at 0 rather than null.
         */
        @JsonProperty("date")
        private long mDate;

        @JsonProperty("datecreated")
        private long mDateCreated;

        /**
         * "fullname" and "name" are separate keys and are stored separately; neither is built from
         * the other.
         */
        @JsonProperty("fullname")
        private String mFullName;

        @JsonProperty("name")
        private String mName;

        @JsonProperty("size")
        private long mSize;

        /**
         * Unlike the long date and size fields, the version number is an int.
         */
        @JsonProperty("version")
        private int mVersion;

        public String getCreator() {
            return mCreator;
        }

        public long getDate() {
            return mDate;
        }

        public long getDateCreated() {
            return mDateCreated;
        }

        public String getFullName() {
            return mFullName;
        }

        public String getName() {
            return mName;
        }

        public long getSize() {
            return mSize;
        }

        public int getVersion() {
            return mVersion;
        }

        public void setCreator(String creator) {
            mCreator = creator;
        }

        public void setDate(long date) {
            mDate = date;
        }

        public void setDateCreated(long dateCreated) {
            mDateCreated = dateCreated;
        }

        public void setFullName(String fullName) {
            mFullName = fullName;
        }

        public void setName(String name) {
            mName = name;
        }

        public void setSize(long size) {
            mSize = size;
        }

        public void setVersion(int version) {
            mVersion = version;
        }

    }

    /**
     * Describes the file itself. Its keys are capitalized ("ArcSize", "ATime", "MTime"), and the
     * annotations must keep these exact spellings to match the reply.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JacksonDataModel
    public static class FileInfo {
        /**
         * Stored apart from "Size", so the archived size and the plain size can differ.
         */
        @JsonProperty("ArcSize")
        private long mArcSize;

        @JsonProperty("ATime")
        private long mAtime;

        /**
         * Attributes is an int, while Flags and Type are longs.
         */
        @JsonProperty("Attributes")
        private int mAttributes;

        @JsonProperty("CTime")
        private long mCtime;

        @JsonProperty("Flags")
        private long mFlags;

        @JsonProperty("FullName")
        private String mFullName;

        /**
         * Serialized under "IsZipped" through the field annotation, while the accessors are named
         * isZipped and setZipped.
         */
        @JsonProperty("IsZipped")
        private boolean mIsZipped;

        @JsonProperty("MTime")
        private long mMtime;

        @JsonProperty("Name")
        private String mName;

        @JsonProperty("Size")
        private long mSize;

        @JsonProperty("Type")
        private long mType;

        public long getArcSize() {
            return mArcSize;
        }

        public long getAtime() {
            return mAtime;
        }

        public int getAttributes() {
            return mAttributes;
        }

        public long getCtime() {
            return mCtime;
        }

        public long getFlags() {
            return mFlags;
        }

        public String getFullName() {
            return mFullName;
        }

        public long getMtime() {
            return mMtime;
        }

        public String getName() {
            return mName;
        }

        public long getSize() {
            return mSize;
        }

        public long getType() {
            return mType;
        }

        public boolean isZipped() {
            return mIsZipped;
        }

        public void setArcSize(long arcSize) {
            mArcSize = arcSize;
        }

        public void setAtime(long atime) {
            mAtime = atime;
        }

        public void setAttributes(int attributes) {
            mAttributes = attributes;
        }

        public void setCtime(long ctime) {
            mCtime = ctime;
        }

        public void setFlags(long flags) {
            mFlags = flags;
        }

        public void setFullName(String fullName) {
            mFullName = fullName;
        }

        public void setMtime(long mtime) {
            mMtime = mtime;
        }

        public void setName(String name) {
            mName = name;
        }

        public void setSize(long size) {
            mSize = size;
        }

        public void setType(long type) {
            mType = type;
        }

        public void setZipped(boolean zipped) {
            mIsZipped = zipped;
        }
    }
}

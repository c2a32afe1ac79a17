/*
 * Holds Jackson data models for bookmark requests and responses, with one holder class per
 * operation. EnumerateBookmarks.Bookmark is built from JSON through its annotated constructor and
 * can also travel between Android components as a Parcelable, whose write order and read order
 * must stay in step. The DeleteBookmark and AddBookmark models carry only the name, the project
 * value and, for adds, a sorting position. Every model ignores unknown JSON properties and leaves
 * out null values when written as JSON.
 */
package com.vellevio.android.httplibrary.bookmark;

import android.os.Parcel;
import android.os.Parcelable;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Json {

    public static class EnumerateBookmarks {

        @JacksonDataModel
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Bookmark implements Parcelable {
            private final String mName;
            private final String mProj;
            private final int mSortingPosition;
            private final long mAddedDate;
            private final long mDate;
            private final long mSize;
            private final Integer mType;
            private final int mFlags;
            private int mRights = 7;
            private int mParentRights = 7;

            /**
             * Jackson calls this with the JSON values named in each annotation, passing 0 for an
             * absent primitive property and null for an absent type. createFromParcel also builds
             * through this constructor, so a new field must be added to both paths.
             */
            @JsonCreator
            public Bookmark(
                    @JsonProperty("name") String name,
                    @JsonProperty("proj") String proj,
                    @JsonProperty("sortingpos") int sortingPosition,
                    @JsonProperty("added") long addedDate,
                    @JsonProperty("flags") int flags,
                    @JsonProperty("date") long date,
                    @JsonProperty("size") long size,
                    @JsonProperty("type") Integer type,
                    @JsonProperty("rights") int rights,
                    @JsonProperty("parentrights") int parentRights
            ) {
                mName = name;
                mProj = proj;
                mSortingPosition = sortingPosition;
                mAddedDate = addedDate;
                mFlags = flags;
                mDate = date;
                mSize = size;
                mType = type;
                mRights = rights;
                mParentRights = parentRights;
            }

            public long getAddedDate() {
                return mAddedDate;
            }

            public long getDate() {
                return mDate;
            }

            /**
             * Returns the part after the last backslash; with none, lastIndexOf gives -1 and the
             * whole name comes back. Example: Docs\Report.pdf gives Report.pdf. A null name throws
             * NullPointerException.
             */
            public String getFileName() {
                return mName.substring(mName.lastIndexOf("\\") + 1);
            }

            public int getFlags() {
                return mFlags;
            }

            public String getName() {
                return mName;
            }

            public int getParentRights() {
                return mParentRights;
            }

            public String getProj() {
                return mProj;
            }

            public int getRights() {
                return mRights;
            }

            /**
             * Treats an empty project value like a missing one, so callers need only a null check.
             */
            public String getSharedProjectGuid() {
                if (mProj == null || mProj.isEmpty()) {
                    return null;
                }
                return mProj;
            }

            public long getSize() {
                return mSize;
            }

            public int getSortingPosition() {
                return mSortingPosition;
            }

            public Integer getType() {
                return mType;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Field order here is the wire format that CREATOR reads back; changing one side
             * without the other shifts every later value. A null type is written as -1.
             */
            @Override
            public void writeToParcel(Parcel parcel, int i) {
                parcel.writeString(mName);
                parcel.writeString(mProj);
                parcel.writeInt(mSortingPosition);
                parcel.writeLong(mAddedDate);
                parcel.writeInt(mFlags);
                parcel.writeLong(mDate);
                parcel.writeLong(mSize);
                parcel.writeInt(mType == null ? -1 : mType);
                parcel.writeInt(mRights);
                parcel.writeInt(mParentRights);
            }

            /**
             * Rebuilds a Bookmark by reading the fields in exactly the order writeToParcel wrote
             * them.
             */
            public static final Parcelable.Creator<Bookmark> CREATOR = new Creator<Bookmark>() {

                @Override
                public Bookmark createFromParcel(Parcel parcel) {
                    String name = parcel.readString();
                    String proj = parcel.readString();
                    int sortingPosition = parcel.readInt();
                    long addedDate = parcel.readLong();
                    int flags = parcel.readInt();
                    long date = parcel.readLong();
                    long size = parcel.readLong();
                    Integer type = parcel.readInt();
                    // The -1 sentinel is read back as null, so a real type of -1 does not survive
                    // a round trip.
                    type = (type == -1) ? null : type;
                    int rights = parcel.readInt();
                    int parentRights = parcel.readInt();

                    return new Bookmark(name, proj, sortingPosition, addedDate, flags, date, size, type, rights, parentRights);
                }

                @Override
                public Bookmark[] newArray(int size) {
                    return new Bookmark[size];
                }
            };
        }
    }

    public static class DeleteBookmark {

        /**
         * Request model naming a bookmark to delete. Jackson writes it through its getters as
         * "name" and "proj", and it omits a null project.
         */
        @JacksonDataModel
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Bookmark {
            private final String mName;
            private final String mSharedProjectGuid;

            @JsonCreator
            public Bookmark(@JsonProperty("name") String name, @JsonProperty("proj") String sharedProjectGuid) {
                mName = name;
                mSharedProjectGuid = sharedProjectGuid;
            }

            public String getName() {
                return mName;
            }

            public String getProj() {
                return mSharedProjectGuid;
            }
        }
    }

    public static class AddBookmark {

        /**
         * Request model for adding a bookmark, which leaves a null sorting position out of the
         * written JSON. Its key "sortingPos" differs in case from the "sortingpos" that
         * EnumerateBookmarks reads, and Jackson treats the two as different keys.
         */
        @JacksonDataModel
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Bookmark {
            private final String mName;
            private final String mSharedProjectGuid;
            private final Integer mSortingPosition;

            @JsonCreator
            public Bookmark(@JsonProperty("name") String name, @JsonProperty("proj") String sharedProjectGuid,
                            @JsonProperty("sortingPos") Integer sortingPos) {
                mName = name;
                mSharedProjectGuid = sharedProjectGuid;
                mSortingPosition = sortingPos;
            }

            public String getName() {
                return mName;
            }

            public String getProj() {
                return mSharedProjectGuid;
            }

            public Integer getSortingPos() {
                return mSortingPosition;
            }
        }
    }
}

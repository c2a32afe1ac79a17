/*
 * Holds access rights as a bitmask, which Jackson maps to and from the bitmask JSON property and
 * Android parcels as a single int. Each can method tests one bit.
 */
package com.vellevio.workplace.core.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JacksonDataModel
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessRights implements Parcelable {

    /**
     * Read, write and delete set together: 1 | 2 | 4 = 7.
     */
    public static final int ALL_RIGHTS = 7;
    /**
     * The field is a primitive, so NON_NULL never drops it, and a JSON object without the property
     * leaves it at 0 (no rights).
     */
    @JsonProperty("bitmask")
    private int bitmask;

    public AccessRights() {
    }
    /**
     * Tests bit 4. For example, a bitmask of 6 makes canDelete and canWrite true but canRead
     * false.
     */
    public boolean canDelete() {
        return ((bitmask & 4) == 4);
    }

    public boolean canWrite() {
        return ((bitmask & 2) == 2);
    }

    public boolean canRead() {
        return ((bitmask & 1) == 1);
    }

    public int getBitmask() {
        return bitmask;
    }

    public void setBitmask(int bitmask) {
        this.bitmask = bitmask;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the bitmask, which the private Parcel constructor reads back with readInt.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(bitmask);
    }

    public static final Parcelable.Creator<AccessRights> CREATOR = new Parcelable.Creator<AccessRights>() {
        public AccessRights createFromParcel(Parcel in) {
            return new AccessRights(in);
        }

        public AccessRights[] newArray(int size) {
            return new AccessRights[size];
        }
    };

    public AccessRights(int bitmask) {
        this.bitmask = bitmask;
    }

    private AccessRights(Parcel parcel) {
        bitmask = parcel.readInt();
    }
}

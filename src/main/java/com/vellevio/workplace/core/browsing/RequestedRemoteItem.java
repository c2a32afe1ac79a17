/*
 * Bundles a type code, a list of FileInfo entries and access rights so they can travel together
 * through a Parcel. writeToParcel writes the type, the list and the rights in that order. The
 * Parcel constructor reads them back in the same order, rebuilding each entry with
 * FileInfo.CREATOR.
 */
package com.vellevio.workplace.core.browsing;

import android.os.Parcel;
import android.os.Parcelable;

import com.vellevio.workplace.core.utils.AccessRights;

import java.util.ArrayList;

public class RequestedRemoteItem implements Parcelable {
    public static final int TYPE_NONE = -1;
    public static final int TYPE_ALL = -2;

    public static final Parcelable.Creator<RequestedRemoteItem> CREATOR = new Parcelable
            .Creator<RequestedRemoteItem>() {
        @Override
        public RequestedRemoteItem createFromParcel(Parcel source) {
            return new RequestedRemoteItem(source);
        }

        @Override
        public RequestedRemoteItem[] newArray(int size) {
            return new RequestedRemoteItem[size];
        }
    };

    private int type;
    private ArrayList<FileInfo> items;
    private AccessRights accessRights;
    private final String simpleName = RequestedRemoteItem.class.getSimpleName();

    public RequestedRemoteItem(int type, ArrayList<FileInfo> items) {
        // Without explicit rights the item gets AccessRights.ALL_RIGHTS.
        this(type, items, new AccessRights(AccessRights.ALL_RIGHTS));
    }

    public RequestedRemoteItem(int type, ArrayList<FileInfo> items, AccessRights accessRights) {
        this.type = type;
        // The list is stored as given and getItems returns that same reference, so later changes
        // made on either side are seen by the other.
        this.items = items;
        this.accessRights = accessRights;
    }

    public RequestedRemoteItem(Parcel source) {
        this.type = source.readInt();
        // Reads the list that writeTypedList wrote, using FileInfo.CREATOR for each entry, and
        // must come between the type and the rights.
        this.items = source.createTypedArrayList(FileInfo.CREATOR);
        this.accessRights = source.readParcelable(AccessRights.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(type);
        parcel.writeTypedList(items);
        parcel.writeParcelable(accessRights, i);
    }

    public AccessRights getAccessRights() {
        return accessRights;
    }

    public ArrayList<FileInfo> getItems() {
        return items;
    }

    public int getType() {
        return type;
    }
}

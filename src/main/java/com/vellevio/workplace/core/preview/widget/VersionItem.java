/*
 * Describes one file version: its name, size, last edit time, editor, optional photo URI and
 * version number, all fixed at construction. Selected and current flags can change, but only code
 * in this package can set them. Items are Parcelable so they can go into bundles and intents.
 * LAST_EDIT_COMPARATOR sorts items with the highest version number first.
 */
package com.vellevio.workplace.core.preview.widget;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class VersionItem implements Parcelable{

    static final LastEditComparator LAST_EDIT_COMPARATOR = new LastEditComparator();
    private final String fullName;
    private final long size;
    private final long lastEditDate;
    private final String editor;
    private final Uri photoUri;
    private final int version;

    private boolean selected = false;
    private boolean current = false;

    /**
     * Leaves photoUri null.
     */
    public VersionItem(final String fullName, final long size, final long lastEditDate, final String editor, final int version) {
        this(fullName, size, lastEditDate, editor, null, version);
    }

    public String getEditor() {
        return editor;
    }

    public String getFullName() {
        return fullName;
    }

    public long getLastEditDate() {
        return lastEditDate;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public long getSize() {
        return size;
    }

    public int getVersion() {
        return version;
    }

    public VersionItem(final String fullName, final long size, final long lastEditDate, final String editor, final Uri photoUri, final int version) {
        this.fullName = fullName;
        this.size = size;
        this.lastEditDate = lastEditDate;
        this.editor = editor;
        this.photoUri = photoUri;
        this.version = version;
    }

    void setCurrent(final boolean current) {
        this.current = current;
    }

    void setSelected(final boolean selected) {
        this.selected = selected;
    }

    boolean isCurrent() {
        return current;
    }

    boolean isSelected() {
        return selected;
    }

    @Override
    public String toString() {
        return "VersionItem{" +
                "mIsSelected=" + selected +
                ", mIsCurrent=" + current +
                ", mFullName=" + fullName +
                ", mSize=" + size +
                ", mLastEditDate=" + lastEditDate +
                ", mEditor=" + editor +
                ", mPhotoUri=" + photoUri +
                ", version=" + version +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Booleans go out as 1 or 0, and createFromParcel reads fields in this exact order, so the
        // two methods must change together.
        dest.writeInt(selected ? 1 : 0);
        dest.writeInt(current ? 1 : 0);
        dest.writeString(fullName);
        dest.writeLong(size);
        dest.writeLong(lastEditDate);
        dest.writeString(editor);
        dest.writeInt(version);
    }

    public static final Parcelable.Creator<VersionItem> CREATOR
            = new Parcelable.Creator<VersionItem>() {
        @Override
        public VersionItem createFromParcel(final Parcel in) {
            // Any value other than 1 reads as false.
            final boolean selected = in.readInt() == 1;
            final boolean current = in.readInt() == 1;
            final String fullName = in.readString();
            final long size = in.readLong();
            final long lastEditDate = in.readLong();
            final String editor = in.readString();
            final int version = in.readInt();
            // Flags are applied after construction because no constructor takes them.
            final VersionItem item = new VersionItem(fullName, size, lastEditDate, editor, version);
            item.setSelected(selected);
            item.setCurrent(current);
            return item;
        }

        @Override
        public VersionItem[] newArray(final int size) {
            return new VersionItem[size];
        }
    };

    static class LastEditComparator implements Comparator<VersionItem> {

        @Override
        public int compare(final VersionItem lhs, final VersionItem rhs) {
            // Orders by version number rather than lastEditDate, larger first; for example,
            // versions 3 and 5 give 5 - 3 = 2, so version 5 sorts ahead.
            return rhs.getVersion() - lhs.getVersion();
        }
    }
}

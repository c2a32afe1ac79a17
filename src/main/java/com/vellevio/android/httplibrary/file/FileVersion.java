package com.vellevio.android.httplibrary.file;

/**
 * One version of a file on the server. Versions sort by their number.
 */
public class FileVersion implements Comparable<FileVersion> {

    private final long size;
    private final String fullName;
    private final String creatorSID;
    private final int versionNumber;
    private final long dateModified;

    public FileVersion(String fileName, String folder, long size, String fullName, String creatorSID,
                       int versionNumber, long dateModified, String name) {
        this.size = size;
        this.fullName = fullName;
        this.creatorSID = creatorSID;
        this.versionNumber = versionNumber;
        this.dateModified = dateModified;
    }

    public long getSize() {
        return size;
    }

    public String getFullName() {
        return fullName;
    }

    public String getCreatorSID() {
        return creatorSID;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public long getDateModified() {
        return dateModified;
    }

    @Override
    public int compareTo(FileVersion other) {
        return Integer.compare(versionNumber, other.versionNumber);
    }
}

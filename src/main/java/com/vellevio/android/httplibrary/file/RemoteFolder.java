/*
 * Models a server folder listing with Jackson. It extends RemoteFile, so it shares name, size,
 * dates, rights and the flags bitfield, and it adds child arrays of archives, files and subfolders
 * plus a file count, a sub value and a type. RemoteArchive extends this class, so archives nest
 * with the same structure all the way down. The flag bits here (1, 2, 4) do not overlap
 * RemoteFile's bits (8, 16, 32), so one flags int holds both sets.
 */
package com.vellevio.android.httplibrary.file;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The remote (serverside, virtual) representation of a folder.
 * <p/>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonDataModel
public class RemoteFolder extends RemoteFile {
    /**
     * These constants match the JSON keys of the child arrays; FOLDER is used directly in an
     * annotation below.
     */
    public static final String ARCHIVES = "archive";
    public static final String FOLDER = "folder";
    public static final String FILES = "file";

    /**
     * Values that getType() can be compared against.
     */
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_SHARE_POINT = 1;
    public static final int TYPE_ZIP = 2;

    private final int FLAG_ARCHIVE = 1;
    /**
     * Bit 1 is set while analysis is still pending, so isAnalysisCompleted reads it in reverse.
     */
    private final int FLAG_ANALYSIS_NOT_COMPLETED = 1 << 1; // analysis not completed
    private final int FLAG_DRIVE = 1 << 2;

    protected final String SUB = "sub";
    protected final String FILE_COUNT = "files";
    protected final String TYPE = "type";

    @JsonProperty("files")
    protected int fileCount;
    /**
     * Each child array is null, not empty, when its key is missing from the reply.
     */
    @JsonProperty("archive")
    private RemoteArchive[] archives;
    @JsonProperty("file")
    private RemoteFile[] files;
    @JsonProperty(FOLDER)
    private RemoteFolder[] folders;
    @JsonProperty("sub")
    protected int sub;
    @JsonProperty("type")
    private int type;

    public RemoteFolder() {
        super();
    }

    public RemoteArchive[] getArchives() {
        return archives;
    }

    public int getFileCount() {
        return fileCount;
    }

    public RemoteFile[] getFiles() {
        return files;
    }

    public RemoteFolder[] getFolders() {
        return folders;
    }

    public int getSub() {
        return sub;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns true when the bit is clear: flags 0 gives true, and flags 2 or 3 gives false.
     */
    public boolean isAnalysisCompleted() {
        return (flags & FLAG_ANALYSIS_NOT_COMPLETED) != FLAG_ANALYSIS_NOT_COMPLETED;
    }

    /**
     * Flags can combine bits; for example flags 5 sets both the archive bit and the drive bit.
     */
    public boolean isArchive() {
        return (flags & FLAG_ARCHIVE) == FLAG_ARCHIVE;
    }

    public boolean isDrive() {
        return (flags & FLAG_DRIVE) == FLAG_DRIVE;
    }
}

package com.vellevio.android.httplibrary.file;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Remote representation of a file inside a serverside folder
 * <p/>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonDataModel
public class RemoteFile {
    /**
     * These use bits 3 to 5 of flags, and RemoteFolder uses bits 0 to 2 of the same field, so new
     * flags must avoid both ranges. Example: flags 40 (8 | 32) has versions and is a favorite, but
     * is not a smart file.
     */
    protected static final int FLAG_VERSION = 1 << 3;
    protected static final int FLAG_SMART_FILE = 1 << 4;
    protected static final int FLAG_IS_FAVORITE = 1 << 5;

    @JsonProperty("date")
    protected long date;
    @JsonProperty("flags")
    protected int flags;
    @JsonProperty("name")
    protected String name;
    @JsonProperty("size")
    protected long size;
    @JsonProperty("uncsize")
    private long uncompressedSize;

    protected final String NAME = "name";
    protected final String SIZE = "size";
    protected final String DATE = "date";
    protected final String MDATE = "mdate";
    protected final String FLAGS = "flags";
    protected final String RIGHTS = "rights";
    protected final String UNCOMPRESSED_SIZE = "uncsize";

    /**
     * -1 means "not sent". Servers without modification dates leave this value, so
     * getModificationDate falls back to date.
     */
    @JsonProperty("mdate")
    protected long mdate = -1;
    /**
     * The default of 7 applies when the server omits "rights".
     */
    @JsonProperty("rights")
    protected int rights = 7;

    public RemoteFile() {
        super();
    }

    public long getDate() {
        return date;
    }

    public long getMdate() {
        return mdate;
    }

    /**
     * Returns the file's modification date if the server
     * supports this feature, or the date of creation otherwise.
     *
     * @return the modification date, or the creation date if no modification date is set
     */
    public long getModificationDate() {
        // Zero counts as a real modification date. Only negative values fall back to date.
        if (mdate >= 0) {
            return mdate;
        } else {
            //Use creationDate if servers have no mDate.
            return date;
        }
    }

    public String getName() {
        return name;
    }

    public int getRights() {
        return rights;
    }

    public long getSize() {
        return size;
    }

    public long getUncompressedSize() {
        return uncompressedSize;
    }

    public boolean hasVersions() {
        return (flags & FLAG_VERSION) == FLAG_VERSION;
    }

    public boolean isFavorite() {
        return (flags & FLAG_IS_FAVORITE) == FLAG_IS_FAVORITE;
    }

    public boolean isSmartFile() {
        return (flags & FLAG_SMART_FILE) == FLAG_SMART_FILE;
    }
}

package com.vellevio.account.ccs.configuration;

import com.vellevio.android.httplibrary.annotation.JacksonDataModel;
import com.vellevio.android.httplibrary.util.GenericUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One folder type: its id, a colon-separated export string, and an "op" bit mask of permissions.
 */
@JacksonDataModel
@JsonIgnoreProperties(ignoreUnknown = true)
public class FolderType {
    @JsonProperty("export")
    private String export;

    @JsonProperty("id")
    private int id;

    @JsonProperty("op")
    private int op;

    /**
     * Separator used by getExportAsList(). ShellObject uses the same one.
     */
    private final String DIVIDER = ":";

    /**
     * Represents permission to create a folder in the folder of type
     */
    private final int ALLOW_CREATE = (1 << 0);
    /**
     * Represents permission to delete a folder in the folder of type
     */
    private final int ALLOW_DELETE = (1 << 1);
    /**
     * Represents permission to move a folder to the folder of type
     */
    private final int ALLOW_MOVE = (1 << 2);
    /**
     * Represents permission to rename a folder in the folder of type
     */
    private final int ALLOW_RENAME = (1 << 3);
    /**
     * Represents permission to export a folder in the folder of type
     */
    private final int ALLOW_EXPORT = (1 << 4);
    /**
     * Represents permission to create, delete, move, rename and export a folder
     * in the folder of type
     */
    private final int ALLOW_ALL = ALLOW_CREATE | ALLOW_DELETE | ALLOW_MOVE |
            ALLOW_RENAME | ALLOW_EXPORT;

    /**
     * The default is ALLOW_ALL = 31 (bits 0 to 4). Jackson overwrites op only when the JSON has
     * "op", so entries without it allow everything.
     */
    public FolderType() {
        op = ALLOW_ALL;
    }

    public boolean allowCreate() {
        // Each check tests one bit. Example: op = 5 (create | move) makes allowCreate and
        // allowMove true and the other checks false.
        return (op & ALLOW_CREATE) == ALLOW_CREATE;
    }

    public boolean allowDelete() {
        return (op & ALLOW_DELETE) == ALLOW_DELETE;
    }

    public boolean allowExport() {
        return (op & ALLOW_EXPORT) == ALLOW_EXPORT;
    }

    public boolean allowMove() {
        return (op & ALLOW_MOVE) == ALLOW_MOVE;
    }

    public boolean allowRename() {
        return (op & ALLOW_RENAME) == ALLOW_RENAME;
    }

    public String getExport() {
        return export;
    }

    public List<String> getExportAsList() {
        return GenericUtils.splitToList(export, DIVIDER);
    }

    public int getId() {
        return id;
    }
}

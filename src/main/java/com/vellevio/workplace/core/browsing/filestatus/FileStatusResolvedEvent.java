/*
 * Carries the parent path looked up for a completed job; it is null when no row matched that job
 * ID.
 */
package com.vellevio.workplace.core.browsing.filestatus;

public class FileStatusResolvedEvent {
    private String parentPath;

    public FileStatusResolvedEvent(String parentPath) {
        this.parentPath = parentPath;
    }

    public String getParentPath() {
        return parentPath;
    }
}

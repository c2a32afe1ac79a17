/*
 * Carries the path of an item that is being produced and a flag, which createBusyFileInfo turns
 * into size 0 or -1; the parent path is derived on each call.
 */
package com.vellevio.workplace.core.browsing.filestatus;

import com.vellevio.workplace.core.browsing.path.Path;

public class AddBusyFileInfoEvent {
    private Path path;
    private boolean isBusy;

    public AddBusyFileInfoEvent(Path path, boolean isBusy) {
        this.path = path;
        this.isBusy = isBusy;
    }

    public Path getParentPath() {
        return path.getParentPath();
    }

    public Path getPath() {
        return path;
    }

    public boolean isBusy() {
        return isBusy;
    }
}

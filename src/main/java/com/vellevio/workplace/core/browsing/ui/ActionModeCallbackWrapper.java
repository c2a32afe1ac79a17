/*
 * Forwards each of the four ActionMode.Callback events unchanged to the callback given at
 * construction and returns that callback's results, so this object can be handed to the framework
 * wherever that callback would be.
 */
package com.vellevio.workplace.core.browsing.ui;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class ActionModeCallbackWrapper implements ActionMode.Callback {

    /**
     * Receives every forwarded event; set once in the constructor and never replaced.
     */
    private final ActionMode.Callback callback;

    public ActionModeCallbackWrapper(ActionMode.Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return callback.onActionItemClicked(mode, item);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return callback.onCreateActionMode(mode, menu);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        callback.onDestroyActionMode(mode);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return callback.onPrepareActionMode(mode, menu);
    }
}

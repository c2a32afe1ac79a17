/*
 * Saves the fragment's fileItems list into a Bundle and reads it back. Save runs the superclass
 * first and then writes the list. Restore skips a null bundle, reads the list under the same key
 * and then defers to the superclass.
 */
package com.vellevio.workplace.core.browsing.ui;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class BrowsingFragment$$Icepick<T extends BrowsingFragment> extends Injector.Object<T> {

    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final Injector.Helper helper = new Injector.Helper("com.vellevio.workplace.core.browsing.ui.BrowsingFragment$$Icepick.", BUNDLERS);

    @Override public void restore(T target, Bundle state) {
        if (state == null) {
            return;
        }

        target.fileItems = helper.getParcelableArrayList(state, "fileItems");

        super.restore(target, state);
    }

    @Override public void save(T target, Bundle state) {
        super.save(target, state);

        helper.putParcelableArrayList(state, "fileItems", target.fileItems);
    }
}

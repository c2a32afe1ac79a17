/*
 * Turns a menu item id into an Action by comparing it against each R.id action constant in turn
 * and calling the matching protected hook. Every hook in this base class throws
 * UnsupportedOperationException, so a subclass must override the hooks for the ids it supports. An
 * id that matches no constant throws IllegalArgumentException instead.
 */
package com.vellevio.workplace.core.action;

import com.vellevio.workplace.core.R;

public class BaseActionFactory implements ActionFactory {
    @Override
    public Action create(int id) {
        // The checks run top to bottom and stop at the first match, so order would only matter if
        // two constants shared a value.
        if (id == R.id.action_new) return newItem();
        if (id == R.id.action_sort) return sort();
        if (id == R.id.action_mail_and_share) return mailAndShare();
        if (id == R.id.action_smartfile) return smartfile();
        if (id == R.id.action_open_in) return openIn();
        if (id == R.id.action_zip) return zip();
        if (id == R.id.action_unzip) return unzip();
        if (id == R.id.action_inside_unzip) return insideUnzip();
        if (id == R.id.action_export_to_pdf) return exportToPdf();
        if (id == R.id.action_rename) return rename();
        if (id == R.id.action_delete) return delete();
        if (id == R.id.action_print) return print();
        if (id == R.id.action_favorite) return favorite();
        if (id == R.id.action_unfavorite) return unfavorite();
        if (id == R.id.action_extract_version) return extractVersion();
        if (id == R.id.action_delete_version) return deleteVersion();
        if (id == R.id.action_start_shared_project) return startSharedProject();
        if (id == R.id.action_create_link) return createLink();
        // Reached for any id not listed above, which separates an unknown id from a known one
        // whose hook is not overridden.
        throw new IllegalArgumentException("Unrecognized id");
    }

    /**
     * Default hook: it throws until a subclass overrides it to return its own Action, and each
     * hook below follows the same rule.
     */
    protected Action newItem() {
        throw new UnsupportedOperationException();
    }

    protected Action sort() {
        throw new UnsupportedOperationException();
    }

    protected Action mailAndShare() {
        throw new UnsupportedOperationException();
    }

    protected Action smartfile() {
        throw new UnsupportedOperationException();
    }

    protected Action openIn() {
        throw new UnsupportedOperationException();
    }

    protected Action zip() {
        throw new UnsupportedOperationException();
    }

    protected Action unzip() {
        throw new UnsupportedOperationException();
    }

    protected Action insideUnzip() {
        throw new UnsupportedOperationException();
    }

    protected Action exportToPdf() {
        throw new UnsupportedOperationException();
    }

    protected Action rename() {
        throw new UnsupportedOperationException();
    }

    protected Action delete() {
        throw new UnsupportedOperationException();
    }

    protected Action print() {
        throw new UnsupportedOperationException();
    }

    protected Action favorite() {
        throw new UnsupportedOperationException();
    }

    protected Action unfavorite() {
        throw new UnsupportedOperationException();
    }
    
    protected Action extractVersion() {
        throw new UnsupportedOperationException();
    }
    
    protected Action deleteVersion() {
        throw new UnsupportedOperationException();
    }

    protected Action startSharedProject() {
        throw new UnsupportedOperationException();
    }
    
    protected Action createLink(){
        throw new UnsupportedOperationException();
    }

}

/*
 * Maps a numeric menu item id to the Action that id should run.
 */
package com.vellevio.workplace.core.action;

public interface ActionFactory {
    Action create(int id);
}

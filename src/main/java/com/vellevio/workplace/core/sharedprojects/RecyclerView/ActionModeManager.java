/*
 * Wraps a platform action mode, starting it with itself as the callback and forwarding each
 * callback to a wrapped one. It records whether the mode is active and which menu it was created
 * with. On destroy it first tells the registered listeners, then clears the active flag, then
 * forwards the call. toggle and dismiss start or end the mode, and setTitle does nothing until a
 * mode has been started.
 */
package com.vellevio.workplace.core.sharedprojects.RecyclerView;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class ActionModeManager implements android.view.ActionMode.Callback
{
    private android.view.ActionMode actionMode;
    private Activity activity;

    private android.view.ActionMode.Callback callback;

    private Menu menu;
    private boolean active = false;

    private List<OnDestroyActionModeListener> destroyListeners = new ArrayList<>();

    public interface OnDestroyActionModeListener
    {
        void onDestroyed(android.view.ActionMode actionMode);
    }

    public ActionModeManager(android.view.ActionMode.Callback callback, Activity activity)
    {
        this.callback = callback;
        this.activity = activity;
    }

    public void setTitle(String text)
    {
        if (actionMode != null)
        {
            actionMode.setTitle(text);
        }
    }

    public boolean isActive()
    {
        return active;
    }

    public void toggle()
    {
        // The flag is raised before the mode starts, and only onDestroyActionMode or dismiss
        // lowers it again.
        if (!active)
        {
            active = true;
            actionMode = activity.startActionMode(this);
        }
        else
        {
            // Finishing leads the platform to call onDestroyActionMode, which notifies listeners
            // and clears the flag.
            actionMode.finish();
        }
    }

    public Menu getMenu()
    {
        return menu;
    }

    @Override
    public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item)
    {
        return callback.onActionItemClicked(mode, item);
    }

    @Override
    public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu)
    {
        this.menu = menu;
        return callback.onCreateActionMode(mode, menu);
    }

    @Override
    public void onDestroyActionMode(android.view.ActionMode mode)
    {
        // Listeners run while active is still true, before the wrapped callback sees the destroy.
        notifyDestroyListeners(mode);
        active = false;
        callback.onDestroyActionMode(mode);
    }

    @Override
    public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu)
    {
        return callback.onPrepareActionMode(mode, menu);
    }

    public void removeOnDestroyListener(OnDestroyActionModeListener listener)
    {
        if (destroyListeners.contains(listener))
        {
            destroyListeners.remove(listener);
        }
    }

    public void dismiss()
    {
        if (active)
        {
            // Lowered before finish, so isActive already reports false during the destroy
            // callbacks.
            active = false;
            actionMode.finish();
        }
    }

    public void addOnDestroyListener(OnDestroyActionModeListener listener)
    {
        destroyListeners.add(listener);
    }

    private void notifyDestroyListeners(android.view.ActionMode actionMode)
    {
        for (OnDestroyActionModeListener listener : destroyListeners)
        {
            listener.onDestroyed(actionMode);
        }
    }
}

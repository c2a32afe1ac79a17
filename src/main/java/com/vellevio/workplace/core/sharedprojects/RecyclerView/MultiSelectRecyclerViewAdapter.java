/*
 * Base adapter that tracks which row positions are selected in a SparseBooleanArray and mirrors
 * the selected count into an ActionModeManager's title. It registers for the manager's destroy
 * event so that ending the action mode clears any selection. clearSelection also notifies the
 * optional selection listener. Subclasses supply getItems and call resetSelection when their rows
 * change.
 */
package com.vellevio.workplace.core.sharedprojects.RecyclerView;

import android.util.SparseBooleanArray;
import android.view.ActionMode;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiSelectRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
{
    private ActionModeManager actionModeManager;
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();
    private MultiSelectRecyclerViewAdapterListener selectionListener;

    public MultiSelectRecyclerViewAdapter(ActionModeManager actionModeManager)
    {
        this.actionModeManager = actionModeManager;

        // Ending the action mode, whether by toggle, dismiss or the platform, clears the selection
        // only when something is selected.
        this.actionModeManager.addOnDestroyListener(new ActionModeManager.OnDestroyActionModeListener()
        {
            @Override
            public void onDestroyed(ActionMode actionMode)
            {
                if (getSelectedCount() > 0)
                    clearSelection();
            }
        });
    }

    public void setSelectionListener(MultiSelectRecyclerViewAdapterListener listener)
    {
        this.selectionListener = listener;
    }

    public abstract List<?> getItems();

    public interface MultiSelectRecyclerViewAdapterListener
    {
        void onSelectionCleared();
    }

    public boolean isSelected(int position)
    {
        if (selectedPositions.get(position) == true)
            return true;

        return false;
    }

    public void toggleSelection(int position)
    {
        // Missing entries read as false, so toggling a position never seen before selects it.
        if (selectedPositions.get(position) == true)
            selectedPositions.put(position, false);
        else
            selectedPositions.put(position, true);

        updateTitle();
    }

    /**
     * Reads keys 0 through size()-1 and counts the ones that are true.
     */
    public int getSelectedCount()
    {
        int count = 0;

        for (int i = 0; i < selectedPositions.size(); i++)
        {
            if (selectedPositions.get(i) == true)
                count++;
        }

        return count;
    }

    public boolean isActionModeActive()
    {
        return actionModeManager.isActive();
    }

    protected void updateTitle()
    {
        // The title shows the count as text, for example "3", and is set to empty when nothing is
        // selected.
        if (getSelectedCount() > 0)
            actionModeManager.setTitle("" + getSelectedCount());

        if (getSelectedCount() == 0)
            actionModeManager.setTitle("");
    }

    public void clearSelection()
    {
        // The listener is told before the entries are cleared.
        if (selectionListener != null)
            selectionListener.onSelectionCleared();

        for (int i = 0; i < selectedPositions.size(); i++)
        {
            // Each deselection goes through toggleSelection, so the title is refreshed after every
            // one.
            if (isSelected(i))
                toggleSelection(i);
        }
    }

    protected void resetSelection(List<?> items)
    {
        // A new array with one false entry per item replaces the old selections.
        selectedPositions = new SparseBooleanArray();

        for (int i = 0; i < items.size(); i++)
            selectedPositions.put(i, false);

        updateTitle();
    }

    protected List<Integer> getSelectedPositions()
    {
        List<Integer> positions = new ArrayList<>();

        for (int i = 0; i < selectedPositions.size(); i++)
        {
            if (selectedPositions.get(i) == true)
                positions.add(i);
        }

        return positions;
    }
}

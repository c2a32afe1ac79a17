package com.vellevio.workplace.core.sharedprojects.RecyclerView;

/**
 * Receives the click events that view holders create. The argument is the holder's own event
 * object (or the value it reports), so a listener tells the rows apart by its type.
 */
public interface ViewHolderOnClickListener
{
    void onClick(Object clickEvent);

    void onLongClick(Object clickEvent);
}

/*
 * Presents only the folder entries of a listing as a flat list sorted by name, each row showing
 * the folder's icon, name and parent path. Each row's position is stored in its tag, and a click
 * looks the folder up by that position and reports its path to the optional listener.
 */
package com.vellevio.workplace.core.browsing.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.browsing.sorting.SortManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This takes a list of FileInfo and filters it so that only folders are shown. It shows a flat
 * list, so we just sort the folders and show them.
 */
class FolderListAdapter extends ArrayAdapter<FileInfo> implements View.OnClickListener {

    /**
     * May be null when the two-argument constructor is used, in which case row clicks do nothing.
     */
    private final OnFolderClickedListener listener;

    public FolderListAdapter(Context context, List<FileInfo> children) {
        this(context, children, null);
    }

    public FolderListAdapter(Context context, List<FileInfo> children, OnFolderClickedListener listener) {
        // Filtering happens before the superclass takes the list, so the adapter holds a new list
        // of folders and the caller's list is left as it was.
        super(context, 0, filterFolders(children));
        this.listener = listener;
        // Sorts the adapter's folder list in place by ascending name.
        sort(SortManager.NAME_ASCENDING_COMPARATOR);
        sort(SortManager.NAME_ASCENDING_COMPARATOR);
    }

    private static List<FileInfo> filterFolders(List<FileInfo> children) {
        List<FileInfo> folders = new ArrayList<>();
        for (FileInfo file : children) {
            if (file.isFolder()) {
                folders.add(file);
            }
        }
        return folders;
    }

    @Override
    public View getView(int position, View item, ViewGroup parent) {
        // The click listener is attached only when a row is inflated, while the tag is updated on
        // every bind, so a recycled row reports its current position.
        if (item == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            item = inflater.inflate(R.layout.flp_browsing_item, parent, false);
            item.setOnClickListener(this);
        }

        item.setTag(position);

        FileInfo file = getItem(position);

        ImageView icon = (ImageView) item.findViewById(R.id.icon);
        TextView title = (TextView) item.findViewById(R.id.name);
        TextView info = (TextView) item.findViewById(R.id.info);

        icon.setImageResource(file.getIconResId());
        title.setText(file.getDisplayName());
        // The secondary line shows the path of the folder that contains this entry.
        info.setText(PathUtils.toSlashPath(file.getPath().getParentPath()));

        return item;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }

        Object tag = v.getTag();
        // Views without an Integer tag are ignored.
        if (! (tag instanceof Integer)) {
            return;
        }

        FileInfo clicked = getItem((Integer) tag);
        Path path = clicked.getPath();
        listener.onFolderClicked(path);
    }

    interface OnFolderClickedListener {
        void onFolderClicked(Path path);
    }
}

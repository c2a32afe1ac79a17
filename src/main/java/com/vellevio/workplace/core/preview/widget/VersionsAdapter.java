/*
 * Backs a list of versions that is shown either in full or collapsed to one row for the selected
 * version. The constructor sorts the caller's list in place and keeps that same list. The current
 * and selected flags therefore live on the shared items, and selectVersion and syncSelectionFlags
 * change them there. collapse records the selected index before switching to one row, and getItem
 * and getItemId map that row back to the index until expand clears it. Row clicks go to the footer
 * view given to setFooterView, which must be set before any row is clicked.
 */
package com.vellevio.workplace.core.preview.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

class VersionsAdapter extends BaseAdapter {

    private static final String TAG = GenericUtils.getClassSimpleName(VersionsAdapter.class);

    /**
     * Values of displayState: expanded shows every version, collapsed shows only the row at
     * selectedPosition.
     */
    static final int STATE_EXPANDED = 1;
    static final int STATE_COLLAPSED = 0;
    private final ArrayList<VersionItem> versions;
    private final Context context;

    private PreviewFooterView footerView;

    private int displayState = STATE_EXPANDED;
    /**
     * Index of the version the collapsed row shows; collapse sets it and expand resets it to -1,
     * so calling selectVersion while collapsed changes the flags but not which item the row shows.
     */
    private int selectedPosition = -1;

    /**
     * Requires a non-null context and a list with at least two versions. With markFirstSelected,
     * every item is cleared and the first item after sorting becomes current, so
     * syncSelectionFlags leaves it as the only selected one.
     */
    VersionsAdapter(Context context, ArrayList<VersionItem> versions, boolean markFirstSelected) {
        GenericUtils.checkAllNotNull(context, versions);
        GenericUtils.checkCondition(versions.size() > 1);
        this.context = context;
        Collections.sort(versions, VersionItem.LAST_EDIT_COMPARATOR);
        this.versions = versions;
        if (markFirstSelected) {
            for (VersionItem version : versions) {
                version.setCurrent(false);
            }
            versions.get(0).setCurrent(true);
            syncSelectionFlags();
        }
    }

    /**
     * Returns the index of the first item flagged selected, or -1 when none is.
     */
    int findSelectedIndex() {
        if (this.versions == null || this.versions.size() == 0) return -1;
        int versionsSize = versions.size();
        for (int i = 0; i < versionsSize; i++) {
            VersionItem version = versions.get(i);
            if (version.isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /* package-private */ ArrayList<VersionItem> getVersions() {
        return versions;
    }

    /**
     * Get display-state (either STATE_EXPANDED or STATE_COLLAPSED)
     *
     * @return display-state flag
     */
    int getDisplayState() {
        return displayState;
    }

    /**
     * Check whether current and selected version are in sync or not
     *
     * @return true if current and selected version are in sync
     */
    boolean isSelectionSynced() {
        // Decides on the first item flagged either current or selected, and returns true only if
        // that item carries both flags. With current at 0 and selected at 2, it stops at 0 and
        // returns false; with no flagged item it also returns false.
        for (VersionItem version : versions) {
            if (version.isCurrent()) {
                return version.isSelected();
            }
            if (version.isSelected()) {
                return version.isCurrent();
            }
        }
        return false;
    }

    /* package-private */ void syncSelectionFlags() {
        // Copies each item's current flag into its selected flag, so the selection then matches
        // the current versions.
        for (VersionItem version : versions) {
            version.setSelected(version.isCurrent());
        }
    }

    /* package-private */ void collapse() {
        // The index must be read before the state changes, since getItem uses it to map the single
        // collapsed row.
        selectedPosition = findSelectedIndex();
        displayState = STATE_COLLAPSED;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return displayState == STATE_COLLAPSED ? 1 : versions.size();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public Object getItem(int position) {
        checkPosition(position);
        // In collapsed mode the only position, 0, stands for the item at selectedPosition;
        // checkPosition still tests against the full list size, not getCount.
        int realPosition = displayState == STATE_COLLAPSED ? selectedPosition : position;
        return versions.get(realPosition);
    }

    @Override
    public long getItemId(int position) {
        checkPosition(position);
        // Ids are indexes into the sorted list, so the collapsed row keeps the id of the version
        // it shows, for example 3 when the fourth version is selected.
        return (displayState == STATE_COLLAPSED) ? selectedPosition : position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View itemView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            itemView = inflater.inflate(R.layout.prv_version_item, parent, false);
        } else {
            itemView = convertView;
        }
        View divider = itemView.findViewById(R.id.divider);
        VersionItem version = (VersionItem) getItem(position);
        // The divider is hidden under the current version and shown under all others.
        divider.setVisibility(version.isCurrent() ? View.INVISIBLE : View.VISIBLE);
        ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
        TextView versionLabel = (TextView) itemView.findViewById(R.id.version_label);
        TextView lastEditDate = (TextView) itemView.findViewById(R.id.version_date);
        TextView editor = (TextView) itemView.findViewById(R.id.editor_name);

        // Every row gets the same label resource; only the date, the editor and the icon vary per
        // version.
        versionLabel.setText(R.string.prv_version_item_version_label_other);
        final long dateInServerTimezone = version.getLastEditDate();
        String stringDate = GenericUtils.formatDateTime(context, dateInServerTimezone);
        lastEditDate.setText(stringDate);
        editor.setText(version.getEditor());
        if (version.isSelected()) {
            icon.setBackgroundResource(R.drawable.brw_selected);
        } else {
            icon.setBackgroundResource(R.drawable.prv_version_version);
        }
        // The listener is set again on every bind because a recycled view still holds the previous
        // row's listener; it reports the adapter position, which is 0 for the collapsed row.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                footerView.onVersionItemClick(position);
            }
        });
        return itemView;
    }

    void setFooterView(PreviewFooterView footerView) {
        this.footerView = footerView;
    }

    /* package-private */ void selectVersion(int position) {
        // Marks only the item at position as selected and clears the others; a position outside
        // the list clears them all. The redraw updates the icons.
        int versionCount = versions.size();
        for (int i = 0; i < versionCount; i++) {
            VersionItem version = versions.get(i);
            if (i == position) {
                version.setSelected(true);
            } else {
                version.setSelected(false);
            }
        }
        notifyDataSetChanged();
    }

    private void checkPosition(int position) {
        if (position < 0 || position >= versions.size()) {
            throw new IllegalArgumentException("Position must be between 0 and (dataset size - 1)");
        }
    }

    /* package-private */ void expand() {
        // Drops the collapsed mapping; getCount then returns the full list size again.
        selectedPosition = -1;
        displayState = STATE_EXPANDED;
        notifyDataSetChanged();
    }
}

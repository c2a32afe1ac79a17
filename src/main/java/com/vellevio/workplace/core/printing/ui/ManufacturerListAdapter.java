/*
 * Supplies an ExpandableListView with manufacturer names as groups and driver models as children,
 * both keyed by group name. A child is found by looking up its group's name in the map and
 * indexing into that model list. update replaces the data and the printer whose model is
 * highlighted, then asks the list to redraw. Ids are plain positions and are not declared stable.
 */
package com.vellevio.workplace.core.printing.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.vellevio.android.httplibrary.request.printing.Model;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.printing.data.WifiPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManufacturerListAdapter extends BaseExpandableListAdapter {

    private List<String> groupNames = new ArrayList<>();
    private Map<String, List<Model>> driversByGroup = new HashMap<>();
    private Context context;
    private WifiPrinter selectedPrinter;

    /**
     * Leaves context and selectedPrinter null, while getChildView reads both; child rows need the
     * Context constructor followed by a call to update.
     */
    public ManufacturerListAdapter(List<String> groupNames, Map<String, List<Model>> driversByGroup) {
        this.groupNames = groupNames;
        this.driversByGroup = driversByGroup;
    }

    public ManufacturerListAdapter(Context context) {
        this.context = context;
    }

    public void update(List<String> groupNames, Map<String, List<Model>> driversByGroup, WifiPrinter selectedPrinter) {
        this.groupNames = groupNames;
        this.driversByGroup = driversByGroup;
        this.selectedPrinter = selectedPrinter;
        notifyDataSetChanged();
    }

    /**
     * Returns -1 when no group has the name; if a name repeats, the first index is returned.
     */
    public int indexOfGroup(String name) {
        if (groupNames.contains(name)) {
            return groupNames.indexOf(name);
        }
        return -1;
    }

    @Override
    public Model getChild(int groupPosition, int childPosititon) {
        // Every group name needs an entry in the map, or this lookup yields null; the same holds
        // for getChildrenCount.
        List<Model> children = driversByGroup.get(getGroup(groupPosition));
        return children.get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // Reuses a recycled row when the list offers one and inflates a new row only otherwise.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.layout_manufacturer_list_child, parent, false);
        }

        final String childText = getChild(groupPosition, childPosition).getModel();
        TextView tv = (TextView) convertView.findViewById(R.id.tv_layout_manufacturer_list_child);
        tv.setText(childText);
        // A row whose model text equals the selected printer's model gets the primary color; with
        // model "A" selected, for example, only the "A" rows stand out. The else branch resets the
        // color, which recycled rows need.
        if (childText.equals(selectedPrinter.getModel())) {
            tv.setTextColor(context.getResources().getColor(R.color.brw_primary_text_font));
        } else {
            tv.setTextColor(context.getResources().getColor(R.color.brw_secondary_text_font));
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return driversByGroup.get(getGroup(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return groupNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupNames.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        // Reuses rows the same way as for children, but with the header layout.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.layout_manufacturer_list_header, parent, false);
        }

        String headerTitle = getGroup(groupPosition);
        TextView tv = (TextView) convertView
                .findViewById(R.id.tv_layout_manufacturer_list_header);
        tv.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they change when update swaps the data.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, which lets the child click listener receive taps.
        return true;
    }
}

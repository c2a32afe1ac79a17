/*
 * Renders each ResolveInfoForAction as a list row with the handling app's icon and the activity's
 * label, for picking a target app.
 */
package com.vellevio.workplace.core.openin;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellevio.workplace.core.R;

import java.util.List;

public class ResolvingActivityAdapter extends ArrayAdapter<ResolveInfoForAction> {

	public ResolvingActivityAdapter(Context context, int resource, List<ResolveInfoForAction> objects) {
		// The resource ID is passed to ArrayAdapter, but getView inflates its own row layout
		// instead.
		super(context, resource, objects);
	}

	private Drawable getIcon(int position) {
		ResolveInfo info = getItem(position).getResolveInfo();
		// The icon comes from the application, not the activity, so two activities of one app show
		// the same icon.
		Drawable icon = info.activityInfo.applicationInfo.loadIcon(getContext().getPackageManager());
		return icon;
	}

	private String getLabel(int position) {
		ResolveInfo info = getItem(position).getResolveInfo();
		String appLabel = info.activityInfo.loadLabel(getContext().getPackageManager()).toString();
		return appLabel;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listItem = convertView;
		// Recycled rows are reused; a new row is inflated against the parent for its layout params
		// without being attached, since the list attaches it.
		if (listItem == null) {
			listItem = LayoutInflater.from(getContext()).inflate(R.layout.brw_resolving_activity_item, parent, false);
		}

		ImageView icon = (ImageView) listItem.findViewById(R.id.iv_activity_icon);
		icon.setImageDrawable(getIcon(position));

		TextView activityName = (TextView) listItem.findViewById(R.id.tv_activity_name);
		activityName.setText(getLabel(position));

		return listItem;
	}
}

/*
 * Pairs an intent action with the activity that can handle it, as the item type listed by
 * ResolvingActivityAdapter.
 */
package com.vellevio.workplace.core.openin;

import android.content.pm.ResolveInfo;

import com.vellevio.android.utilslibrary.generic.GenericUtils;

public class ResolveInfoForAction {

	private final String TAG = GenericUtils.getClassSimpleName(ResolveInfoForAction.class);

	private String action;
	private ResolveInfo resolveInfo;

	public ResolveInfoForAction(String action, ResolveInfo resolveInfo) {
		this.action = action;
		this.resolveInfo = resolveInfo;
	}

	public String getAction() {
		return action;
	}

	public ResolveInfo getResolveInfo() {
		return resolveInfo;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality compares only activity class names and ignores the action, so entries for one
		// activity under view and send are equal and List.contains or remove treat them as one.
		// Both sides need a non-null resolveInfo with activityInfo.
		if (obj instanceof ResolveInfoForAction) {
			ResolveInfoForAction resolvedInfo = (ResolveInfoForAction) obj;
			String className = resolveInfo.activityInfo.name;
			String otherClassName = resolvedInfo.resolveInfo.activityInfo.name;
			return className.equals(otherClassName);
		}
		return false;
	}

	@Override
	public String toString() {
		return "Action: " + action + ", Resolve info: " + resolveInfo;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setResolveInfo(ResolveInfo resolveInfo) {
		this.resolveInfo = resolveInfo;
	}

}

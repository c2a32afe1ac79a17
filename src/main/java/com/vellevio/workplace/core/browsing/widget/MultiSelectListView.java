package com.vellevio.workplace.core.browsing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list view with multiselect support.<br>
 * <br>
 * This view has all functionality of a default {@link ListView} plus
 * multiselect support.
 * 
 * <h2>Choice mode</h2> The choice mode is fixed to
 * {@link ListView#CHOICE_MODE_NONE}; calling
 * {@link MultiSelectListView#setChoiceMode(int)} throws an exception.
 * 
 * <h2>Adapters</h2> To use the view, use an adapter of type
 * {@link MultiSelectAdapter}. Setting such an adapter attaches this view to
 * it; replacing it detaches the old one.
 */
public class MultiSelectListView extends ListView {

	/** Flag that blocks clients from calling setChoiceMode() */
	private final boolean choiceModeLocked;

	public MultiSelectListView(Context context) {
		super(context);
		// The flag is still false while the superclass constructor runs, so a choice mode set from
		// XML attributes passes through; this call then forces none.
		super.setChoiceMode(ListView.CHOICE_MODE_NONE);
		choiceModeLocked = true;
	}

	public MultiSelectListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setChoiceMode(ListView.CHOICE_MODE_NONE);
		choiceModeLocked = true;
	}

	public MultiSelectListView(Context context, AttributeSet attrs,
	                           int defStyle) {
		super(context, attrs, defStyle);
		super.setChoiceMode(ListView.CHOICE_MODE_NONE);
		choiceModeLocked = true;
	}

	@Override
	public void setChoiceMode(int choiceMode) {
		// Once construction is done, this flag blocks every outside call.
		if (choiceModeLocked) {
			throw new UnsupportedOperationException(
			                                        "The method setChoiceMode(int) is disabled for "
			                                                                + MultiSelectListView.class.getSimpleName()
			                                                                + " as it will mess up with multi-select. Check the docs");
		}
		super.setChoiceMode(choiceMode);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		ListAdapter oldAdapter = getAdapter();
		// The old adapter is detached before the new one is set, so it stops updating rows of this
		// view.
		if (oldAdapter instanceof MultiSelectAdapter) {
			MultiSelectAdapter mAdapter = (MultiSelectAdapter) oldAdapter;
			mAdapter.detachListView();
		}

		super.setAdapter(adapter);

		// Setting null or another adapter type only detaches; nothing is attached.
		if (adapter instanceof MultiSelectAdapter) {
			MultiSelectAdapter mAdapter = (MultiSelectAdapter) adapter;
			mAdapter.setListView(this);
		}
	}

}

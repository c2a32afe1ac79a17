/*
 * Shows a dialog where the user picks how long a public link to a file stays valid, then sends the
 * file path and that duration to a background service and waits for a completion event. Three
 * number pickers share the state. The unit picker chooses between the hours and days pickers,
 * which hold zero-based indices that stand for index plus one. Every change refreshes a text
 * summary and switches the unit labels between singular and plural. onCreateDialog builds the
 * views and restores saved state, onStart attaches the real handler to the positive button, and
 * onResume and onPause register the fragment with EventBus so that the sticky CreateLinkDoneEvent
 * dismisses it. Static helpers also build a share chooser for a finished link.
 */
package com.vellevio.workplace.core.browsing.share.publiclink;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.dialog.StyleableAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PublicLinkDialogFragment extends DialogFragment {

	/**
	 * Posted as a sticky event when link creation has finished; it carries no data, and receiving
	 * it closes the dialog.
	 */
	public static class CreateLinkDoneEvent{}

	// fields
	private static final String KEY_HOURS_VALUE = "keyHoursValue";
	private static final String KEY_DAYS_VALUE = "keyDaysValue";
	private static final String KEY_UNIT_VALUE = "keyUnitValue";
	private static final String KEY_PICKER_VISIBLE = "keyPickerVisible";
	private static final String KEY_PROGRESS_VISIBLE = "keyProgressVisible";

	private static final String KEY_FILE_INFO = "keyFileInfo";
	/**
	 * Public so the service reading the intent can use the same extra names; the validity is put
	 * as a long.
	 */
	public static final String KEY_VALIDITY_IN_MINUTES = "keyValidityInMinutes";
	public static final String KEY_PATH = "keyPath";
	public static final String TAG = GenericUtils.getClassSimpleName(PublicLinkDialogFragment.class);

	// fields
	private LinearLayout wrapperLayout;
	private ProgressBar progressBar;
	private FileInfo fileInfo; // If the fileInfo changes this is not saved to state
	private TextView validityText;
	private LinearLayout pickerLayout;
	private NumberPicker hoursPicker;
	private NumberPicker daysPicker;
	/**
	 * Index 0 selects hours and index 1 selects days; the unit listener shows only the picker for
	 * the selected unit.
	 */
	private NumberPicker unitPicker;

	// compute chosen validity in minutes
	private long getValidityInMinutes() {
		// Picker values are indices, so one is added: hours index 3 means 4 hours, and days index
		// 29 means 30 days, which is 720 hours.
		long hours = unitPicker.getValue() == 0 ?
				hoursPicker.getValue() + 1 :
				24 * (daysPicker.getValue() + 1);
		// 30 days gives 720 * 60 = 43200 minutes; the smallest choice, 1 hour, gives 60.
		long validityTime = 60 * hours;
		return validityTime;
	}

	private void setupDaysPicker() {
		populateDaysPicker();
		// Index 29 is the last entry, 30 days, which pairs with the days unit chosen in
		// setupUnitPicker.
		daysPicker.setValue(29);
		removeSelectionDivider(daysPicker);
		daysPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Index 0 stands for a count of one, so the labels switch to singular; leaving
				// index 0 switches them back to plural, and moves between other indices leave them
				// as they are.
				if (newVal == 0) {
					populateUnitPickerSingular();
				} else if (oldVal == 0) {
					populateUnitPickerPlural();
				}
				updateValidityText();
			}
		});
	}

	private void setupHoursPicker() {
		populateHoursPicker();
		hoursPicker.setValue(0);
		removeSelectionDivider(hoursPicker);
		hoursPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// The same singular and plural switch as for the days picker, driven by the hours
				// index.
				if (newVal == 0) {
					populateUnitPickerSingular();
				} else if (oldVal == 0) {
					populateUnitPickerPlural();
				}
				updateValidityText();
			}
		});
	}

	private void setupUnitPicker() {
		populateUnitPickerPlural();
		// Starts on days, so with the days index at 29 the dialog first offers 30 days.
		unitPicker.setValue(1);
		removeSelectionDivider(unitPicker);
		unitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Switching to hours carries the index across when it fits: days index 5 (6 days)
				// becomes 6 hours. A days index above 23, such as 29, has no hours entry, so hours
				// falls back to index 0 (1 hour) and the labels go singular.
				if (newVal == 0) {
					hoursPicker.setVisibility(View.VISIBLE);
					daysPicker.setVisibility(View.GONE);

					if (daysPicker.getValue() <= hoursPicker.getMaxValue()) {
						hoursPicker.setValue(daysPicker.getValue());
					} else {
						populateUnitPickerSingular();
						hoursPicker.setValue(0);
					}
				} else {
					// Switching to days always fits, because hours indices 0 to 23 lie inside the
					// days range 0 to 29; the labels stay correct because the index carries over
					// unchanged.
					daysPicker.setVisibility(View.VISIBLE);
					hoursPicker.setVisibility(View.GONE);
					daysPicker.setValue(hoursPicker.getValue());
				}
				updateValidityText();
			}
		});
	}

	private void populateDaysPicker() {
		// These are display labels only; the picker works with indices 0 to 29, and callers add
		// one to get the day count.
		final String[] values = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12",
				"13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26",
				"27", "28", "29", "30"};

		daysPicker.setMinValue(0);
		daysPicker.setMaxValue(values.length - 1);
		daysPicker.setDisplayedValues(values);
	}

	private void populateHoursPicker() {
		// Indices 0 to 23 map to 1 to 24 hours.
		final String[] values = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
				"11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24",};

		hoursPicker.setMinValue(0);
		hoursPicker.setMaxValue(values.length - 1);
		hoursPicker.setDisplayedValues(values);
	}

	private void populateUnitPickerPlural() {
		// Both unit lists keep hours at index 0 and days at index 1, so swapping between singular
		// and plural labels never changes the selected unit.
		final String[] values = new String[]{getString(R.string.shr_hours), getString(R.string.shr_days)};

		unitPicker.setMinValue(0);
		unitPicker.setMaxValue(values.length - 1);
		unitPicker.setDisplayedValues(values);
	}

	private void updateValidityText() {
		// Reads the label currently shown for the unit, so the text follows whichever singular or
		// plural list is loaded.
		String unit = unitPicker.getDisplayedValues()[unitPicker.getValue()];
		String value = unitPicker.getValue() == 0 ?
				Integer.toString(hoursPicker.getValue() + 1) :
				Integer.toString(daysPicker.getValue() + 1);
		String validity = value + " " + unit;
		validityText.setText(validity);
	}

	private void populateUnitPickerSingular() {
		final String[] values = new String[]{getString(R.string.shr_hour), getString(R.string.shr_day)};
		unitPicker.setMinValue(0);
		unitPicker.setMaxValue(values.length - 1);
		unitPicker.setDisplayedValues(values);
	}

	private void restoreState(Bundle savedInstanceState) {
		// These are the indices saved in onSaveInstanceState. setupUnitPicker loaded the plural
		// labels, so a saved count of one needs the singular list reloaded below.
		hoursPicker.setValue(savedInstanceState.getInt(KEY_HOURS_VALUE));
		daysPicker.setValue(savedInstanceState.getInt(KEY_DAYS_VALUE));
		unitPicker.setValue(savedInstanceState.getInt(KEY_UNIT_VALUE));

		int selectedIndex = unitPicker.getValue() == 0 ? hoursPicker.getValue() : daysPicker.getValue();
		if (selectedIndex == 0) {
			populateUnitPickerSingular();
		}

		// When hours was the saved unit, the hours picker takes the place of the days picker.
		if (unitPicker.getValue() == 0) {
			daysPicker.setVisibility(View.GONE);
			hoursPicker.setVisibility(View.VISIBLE);
		}
		updateValidityText();

		if (savedInstanceState.getBoolean(KEY_PICKER_VISIBLE, false)) {
			pickerLayout.setVisibility(View.VISIBLE);
		}
		// A saved progress flag means the request was already sent, so the dialog returns in its
		// waiting state instead of showing the pickers.
		if (savedInstanceState.getBoolean(KEY_PROGRESS_VISIBLE, false)) {
			wrapperLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		final AlertDialog dialog = new StyleableAlertDialog(activity);
		dialog.setTitle(getString(R.string.shr_create_link));

		LayoutInflater inflater = LayoutInflater.from(activity);

		// Inflated without a parent because the dialog supplies none until setView; the lint
		// warning for this is suppressed above.
		final View view = inflater.inflate(R.layout.shr_public_link, null);
		progressBar = (ProgressBar) view.findViewById(R.id.pb_create_link);
		wrapperLayout = (LinearLayout) view.findViewById(R.id.ll_wrapper);

		// setup validity text
		validityText = (TextView) view.findViewById(R.id.tv_link_validity);

		// setup hours picker
		hoursPicker = (NumberPicker) view.findViewById(R.id.np_value_hours);
		setupHoursPicker();

		// setup days picker
		daysPicker = (NumberPicker) view.findViewById(R.id.np_value_days);
		setupDaysPicker();

		// setup unit picker
		unitPicker = (NumberPicker) view.findViewById(R.id.np_unit);
		setupUnitPicker();
		// Needs all three pickers set up first, since the text reads the unit and the chosen
		// count.
		updateValidityText();

		dialog.setView(view);

		final Bundle bundle = getArguments();
		// The file is read from the arguments on every creation, so it survives recreation even
		// though it is not put in the instance state.
		fileInfo = bundle.getParcelable(KEY_FILE_INFO);

		// The empty listener only makes the positive button exist. onStart() later replaces the
		// button's own click handler, so a click does not dismiss the dialog.
		dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.shr_create_link), new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {}
		});

		pickerLayout = (LinearLayout) view.findViewById(R.id.ll_picker);
		RelativeLayout rlLinkDuration = (RelativeLayout) view.findViewById(R.id.rl_link_duration);
		rlLinkDuration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the duration row shows or hides the picker area; this visibility is
				// saved and restored with the state.
				if (pickerLayout.getVisibility() == View.GONE) {
					pickerLayout.setVisibility(View.VISIBLE);
				} else {
					pickerLayout.setVisibility(View.GONE);
				}
			}
		});

		// The saved state exists only when the fragment is being recreated. A fresh dialog keeps
		// the defaults set by the setup methods, and drops the event of a dialog that was closed
		// before its link was done.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		} else {
			EventBus.getDefault().removeStickyEvent(CreateLinkDoneEvent.class);
		}

		return dialog;
	}

	/**
	 * Runs on the main thread because the handler affects the dialog's UI. The event is sticky, so
	 * one posted while the dialog was paused arrives when it resumes.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onCreateLinkDoneEvent(CreateLinkDoneEvent event) {
		// Removed first so that the same finished event cannot close a dialog opened later.
		EventBus.getDefault().removeStickyEvent(event);
		dismiss();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume, because EventBus throws when the same subscriber registers twice.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// getDialog() returns null when the fragment runs without a dialog. Once the dialog has
		// been shown, getButton returns the button created in onCreateDialog.
		final AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			final Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabling the button
					button.setEnabled(false);

					// Calling the service
					Intent intent = new Intent(getActivity(), GetPublicLinkIntentService.class);
					// fileInfo was read from the arguments in onCreateDialog, which runs before
					// onStart.
					intent.putExtra(KEY_PATH, fileInfo.getPath());
					intent.putExtra(KEY_VALIDITY_IN_MINUTES, getValidityInMinutes());

					GetPublicLinkIntentService.enqueueWork(getActivity(), intent);

					// Reports RESULT_OK with no data to the target fragment and request code set
					// by the caller.
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);

					// The dialog stays open on the progress bar until a CreateLinkDoneEvent
					// dismisses it, and the disabled button keeps a second request from being
					// sent.
					wrapperLayout.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Arguments carry the file across recreation; onCreateDialog reads it back under
	 * KEY_FILE_INFO.
	 */
	public static PublicLinkDialogFragment newInstance(FileInfo fileInfo) {
		Bundle args = new Bundle();
		args.putParcelable(KEY_FILE_INFO, fileInfo);

		PublicLinkDialogFragment fragment = new PublicLinkDialogFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Builds a chooser that starts with the copy-to-clipboard activity, followed by one
	 * ACTION_SEND text intent for each other matching activity, each pinned to its package.
	 */
	public static Intent createShareChooser(Context context, String link) {
		// Storing intents to display
		List<Intent> intents = new ArrayList<>();

		// Creating copy to clipboard intent
		Intent intent = createCopyToClipboardIntent(context, link);
		intents.add(intent);

		// Creating external intents
		intent = createSendTextIntent(link);

		PackageManager pm = context.getPackageManager();
		// Every matching activity adds its own intent, so a package with two matching activities
		// appears twice.
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

		for (ResolveInfo ri : resolveInfos) {
			String packageName = ri.activityInfo.packageName;

			// Excluding packages from the client
			if (context.getApplicationContext().getPackageName().equals(packageName)) {
				continue;
			}

			// Creating specific intent
			Intent target = new Intent(intent);
			target.setPackage(packageName);

			// Store the new intent in our list
			intents.add(target);
		}

		// Putting everything together
		intent = intents.remove(intents.size() - 1);
		// The last list entry becomes the chooser's main intent and the rest go into
		// EXTRA_INITIAL_INTENTS. With no other apps, the clipboard intent becomes the main intent
		// and the array is empty.
		Intent shareChooser = Intent.createChooser(intent, null);
		Intent[] intentArray = new Intent[intents.size()];
		shareChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(intentArray));

		return shareChooser;
	}

	private static Intent createCopyToClipboardIntent(Context context, String link) {
		Intent intent = new Intent(context, CopyToClipboardActivity.class);
		intent.putExtra("success message", context.getString(R.string.shr_copied_to_clipboard));
		// The link travels under EXTRA_TEXT in both this intent and the send intent.
		intent.putExtra(Intent.EXTRA_TEXT, link);
		return intent;
	}

	private static Intent createSendTextIntent(String link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, link);
		return intent;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Picker indices are saved rather than counts, and restoreState applies them back to the
		// same pickers.
		outState.putInt(KEY_HOURS_VALUE, hoursPicker.getValue());
		outState.putInt(KEY_DAYS_VALUE, daysPicker.getValue());
		outState.putInt(KEY_UNIT_VALUE, unitPicker.getValue());
		outState.putBoolean(KEY_PICKER_VISIBLE, pickerLayout.getVisibility() == View.VISIBLE);
		outState.putBoolean(KEY_PROGRESS_VISIBLE, progressBar.getVisibility() == View.VISIBLE);
	}

	// Replaces the picker's selection divider drawable via reflection
	private void removeSelectionDivider(NumberPicker picker) {
		// Looks up the NumberPicker field by its declared name; if no field has that name, the
		// loop ends without any change.
		Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		for (Field pf : pickerFields) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				try {
					// A fully opaque ARGB value, so the divider is drawn in this solid color.
					int brandColorArgb = 0xFF9DB877;
					ColorDrawable colorDrawable = new ColorDrawable(brandColorArgb);
					pf.set(picker, colorDrawable);
				} catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
					// Failures are only printed, so the picker keeps its default divider.
					e.printStackTrace();
				}
				// Only one declared field can have this name, so the search stops here.
				break;
			}
		}
	}

}

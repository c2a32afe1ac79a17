/*
 * Shows a dialog where the user types a page number from 1 to the page count given to newInstance,
 * and returns it to the target fragment through onActivityResult with requestCode and extraPage.
 * Every text change reruns parsePageNumber to enable or disable OK. Both OK and the keyboard's
 * Done action go through submitPage, which ignores invalid input. The typed text survives
 * recreation through the saved state, and while resumed the fragment listens on the default
 * EventBus for DialogCloseEvent to dismiss itself.
 */
package com.vellevio.workplace.core.preview.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.DialogCloseEvent;
import com.vellevio.workplace.core.browsing.dialog.StyleableAlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GoToPageDialogFragment extends DialogFragment implements TextWatcher, TextView.OnEditorActionListener {
    /**
     * Passed to the target's onActivityResult so the target can tell this result apart from
     * others.
     */
    public static final int requestCode = 13184;
    private static final String tag = GenericUtils.getPackageDescription(GoToPageDialogFragment.class);
    public static final String className = GenericUtils.getClassSimpleName(GoToPageDialogFragment.class);
    public static final String extraPage = tag + ".page";
    private static final String extraPageCount = tag + ".pageCount";
    private static final String extraPageNumberText = tag + ".pageNumberText";
    private EditText pageField;
    /**
     * Stays -1 until onCreateDialog reads the argument; parsePageNumber uses it as the upper
     * bound.
     */
    private int pageCount = -1;

    /**
     * The count is stored in the arguments so it is restored along with the fragment after
     * recreation.
     */
    public static GoToPageDialogFragment newInstance(int pageCount) {
        GoToPageDialogFragment dialogFragment = new GoToPageDialogFragment();
        Bundle args = new Bundle();
        args.putInt(extraPageCount, pageCount);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        AlertDialog dialog = new StyleableAlertDialog(activity);
        dialog.setTitle(R.string.prv_dlg_goto_page);
        pageCount = getArguments().getInt(extraPageCount);

        View view = LayoutInflater.from(activity).inflate(R.layout.prv_goto_page_view, null);
        pageField = (EditText) view.findViewById(R.id.page_field);
        String hint = getString(R.string.prv_dlg_enter_page_number, pageCount);
        pageField.setHint(hint);

        // Restores the text written under extraPageNumberText by onSaveInstanceState and puts the cursor at its end.
        // This relies on that key being present, since length() is called on the result.
        if (savedInstanceState != null) {
            String pageNumberText = savedInstanceState.getString(extraPageNumberText);
            int pageNumberTextLength = pageNumberText.length();
            pageField.setText(pageNumberText);
            pageField.setSelection(pageNumberTextLength, pageNumberTextLength);
        }

        // The listeners are added after the restore above, so the setText there fires no text
        // callbacks; the initial OK state is set in the show listener instead.
        pageField.addTextChangedListener(this);
        pageField.setOnEditorActionListener(this);
        pageField.requestFocus();

        dialog.setView(view);
        // A null listener means the negative button only closes the dialog.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.app_cancel), (DialogInterface.OnClickListener) null);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.app_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                submitPage();
            }
        });
        // Requests that the soft keyboard be shown with the dialog, so typing can start at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.setOnShowListener(new AlertDialog.OnShowListener() { //using listener in order to set initial state on the ok button
            @Override
            public void onShow(DialogInterface dialog) {
                updateOkButton();
            }
        });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written for the restore in onCreateDialog, which calls length() on this value.
        savedInstanceState.putString(extraPageNumberText, pageField.getText().toString());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitPage();
        }

        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        updateOkButton();
    }

    /**
     * When the text is invalid, nothing is sent and the dialog stays open. Otherwise the dialog is
     * dismissed first and then the target receives RESULT_OK with the page under extraPage.
     */
    private void submitPage() {
        int page = parsePageNumber();
        if (page == -1)
            return;

        dismiss();

        Fragment target = getTargetFragment();
        if (target != null) {
            Intent data = new Intent();
            data.putExtra(extraPage, page);
            target.onActivityResult(requestCode, Activity.RESULT_OK, data);
        }
    }

    private void updateOkButton() {
        Dialog dialog = getDialog();
        // Skips the update when no AlertDialog is attached yet. The positive button is looked up
        // only after the dialog has been shown.
        if (dialog instanceof AlertDialog) {
            boolean validPage = parsePageNumber() != -1;
            Button okButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            okButton.setEnabled(validPage);
        }
    }

    /**
     * Returns the page, or -1 for anything unusable. With pageCount 12, "5" gives 5, while "0",
     * "13", "" and "abc" each give -1.
     */
    private int parsePageNumber() {
        int page = -1;

        try {
            page = Integer.parseInt(pageField.getText().toString());
        } catch (NumberFormatException ignored) {
            //ignored
        }

        if (page <= 0 || page > pageCount) {
            page = -1;
        }

        return page;
    }

    /**
     * Delivered on the main thread and only while the fragment is registered between onResume and
     * onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDialogCloseEvent(DialogCloseEvent event) {
        dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered on pause, so a DialogCloseEvent posted while paused does not reach this
        // dialog.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }
}

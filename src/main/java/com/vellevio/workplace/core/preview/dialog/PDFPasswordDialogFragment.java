/*
 * Asks for a PDF password in a dialog whose prompt depends on whether this is the first try, and
 * reports to the target fragment through onActivityResult with requestCode. OK sends RESULT_OK
 * with the typed text under extraPassword after a 50 ms delay. Cancel and onCancel send
 * RESULT_CANCELED with no data. The typed text survives recreation through the saved state, a
 * DialogCloseEvent dismisses the dialog while it is resumed, and show does nothing when a fragment
 * with the same tag is already present.
 */
package com.vellevio.workplace.core.preview.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.dialog.DialogCloseEvent;
import com.vellevio.workplace.core.browsing.dialog.StyleableAlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PDFPasswordDialogFragment extends DialogFragment {
    /**
     * Passed to the target's onActivityResult so the target can tell these results apart.
     */
    public static final int requestCode = 32583;
    private static final String tag = GenericUtils.getPackageDescription(PDFPasswordDialogFragment.class);
    public static final String className = GenericUtils.getClassSimpleName(PDFPasswordDialogFragment.class);
    public static final String extraPassword = tag + ".password";
    /**
     * Argument key for the flag that selects the first-try or try-again prompt.
     */
    private static final String extraFirstTry = tag + ".firstTry";
    private static final String extraPasswordText = tag + ".passwordText";
    private EditText passwordField;

    public static PDFPasswordDialogFragment newInstance(boolean firstTry) {
        PDFPasswordDialogFragment dialogFragment = new PDFPasswordDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean(extraFirstTry, firstTry);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(extraPasswordText, passwordField.getText().toString());
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog dialog = new StyleableAlertDialog(activity);

        View view = LayoutInflater.from(activity).inflate(R.layout.prv_pdf_password, null);

        // A missing argument reads as false, which selects the try-again wording.
        boolean firstTry = getArguments().getBoolean(extraFirstTry, false);
        TextView descriptionView = (TextView) view.findViewById(R.id.tv_description);
        int descriptionStringId = firstTry ? R.string.prv_enter_password : R.string.prv_enter_password_again;
        descriptionView.setText(descriptionStringId);

        // The password input uses the id page_field in the password layout.
        passwordField = (EditText) view.findViewById(R.id.page_field);

        if (savedInstanceState != null) {
            String passwordText = savedInstanceState.getString(extraPasswordText);
            // Empty or missing saved text is skipped, so a null from getString never reaches
            // length().
            if (!TextUtils.isEmpty(passwordText)) {
                int pageNumberTextLength = passwordText.length();
                passwordField.setText(passwordText);
                passwordField.setSelection(pageNumberTextLength, pageNumberTextLength);
            }
        }

        dialog.setView(view);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.app_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss();

                // The target is notified after dismiss, with RESULT_CANCELED and null data.
                Fragment target = PDFPasswordDialogFragment.this.getTargetFragment();
                if (target != null) {
                    target.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.app_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss();

                final Fragment target = PDFPasswordDialogFragment.this.getTargetFragment();
                if (target != null) {
                    // hand the password to the target fragment after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The text is read when the runnable runs, 50 ms after the click, from
                            // the field reference this fragment still holds after dismiss.
                            Intent data = new Intent();
                            data.putExtra(extraPassword, passwordField.getText().toString());
                            target.onActivityResult(requestCode, Activity.RESULT_OK, data);
                        }
                    }, 50);
                }
            }
        });

        Window dialogWindow = dialog.getWindow();
        // getWindow can return null, in which case the keyboard request is skipped.
        if (dialogWindow != null) {
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // Asks the dialog not to close on the back key or on a touch outside it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Fragment target = PDFPasswordDialogFragment.this.getTargetFragment();
        if (target != null) {
            target.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        }

        super.onCancel(dialog);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDialogCloseEvent(@SuppressWarnings("unused") DialogCloseEvent event) {
        dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    /**
     * Keeps repeated show calls with one tag from adding a second dialog while the first is still
     * attached.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        // Calls through only when manager.findFragmentByTag(tag) returns null for this tag.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }
}

/*
 * Shows a dialog that asks for a file or folder name and revalidates the text after every edit. OK
 * is enabled only when the name passes every check, and an error line explains most failures. On
 * OK, the trimmed name is sent to the target fragment through onActivityResult; if a file name
 * lost its extension, the original extension is appended first. The original extension, the PDF
 * flag and whether the text was edited survive recreation through the saved state. While resumed,
 * the dialog also closes when a DialogCloseEvent arrives on the EventBus.
 */
package com.vellevio.workplace.core.browsing.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditTextDialogFragment extends DialogFragment implements TextWatcher {

    private static final String IS_FOLDER_KEY = "isFolder";
    public static final String ILLEGAL_INPUTS_KEY = "illegalInputs";
    private static final String KEY_INITIAL_INPUT_UNCHANGED = "keyInitialInputUnchanged";
    private static final String KEY_ORIGINAL_EXTENSION = "keyOriginalExtension";
    private static final String KEY_ORIGINAL_WAS_PDF = "keyOriginalWasPDF";
    /**
     * Fixed id for the input field, so the error view can be placed below it with a RelativeLayout
     * rule.
     */
    private static final int INPUT_VIEW_ID = 123456;
    /**
     * Names longer than 255 characters are rejected with ERROR_TOO_LONG.
     */
    private static final int MAX_NAME_LENGTH = 255;

    // Validation states
    private static final int VALIDATION_OK = 0;
    /**
     * Non-negative codes show no message, while VALIDATION_EMPTY still disables OK;
     * updateValidationUi relies on negative codes meaning an error text should appear.
     */
    private static final int VALIDATION_EMPTY = 1;

    private static final int ERROR_STARTS_WITH_DOT = -1;
    private static final int ERROR_INVALID_CHARS = -2;
    private static final int ERROR_TOO_LONG = -3;
    private static final int ERROR_ILLEGAL_INPUT = -4;
    private static final int ERROR_ENDS_WITH_SPACE = -5;
    private static final int ERROR_PDF_FORCED = -6;

    private static final String TAG = GenericUtils.getPackageDescription(EditTextDialogFragment.class);
    public static final String CLASS_NAME = GenericUtils.getClassSimpleName(EditTextDialogFragment.class);
    /**
     * Used both as the result extra name and as the saved-state key for the current text.
     */
    public static final String RESULT_TEXT_KEY = TAG + ".text";
    private static final String TITLE_KEY = TAG + ".title";
    private static final String INITIAL_TEXT_KEY = TAG + ".initialText";

    private EditText inputField;
    private TextView errorView;
    private HashMap<String, String> illegalInputsMap;
    private String originalExtension;

    private boolean isFolder = false;
    /**
     * Stays true until the first text change after the listener is attached, and keeps the
     * illegal-input message hidden until then.
     */
    private boolean initialInputUnchanged = true;
    /**
     * True only when the file's original extension was pdf, in any case, which exempts it from the
     * forced-PDF check.
     */
    private boolean originalWasPdf = false;

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
    }

    /**
     * Acts only once the dialog exists as an AlertDialog; it runs when the dialog is shown and
     * after each edit, and maps the validation code to the button state and the error text.
     */
    private void updateValidationUi() {
        Dialog dialog = getDialog();
        if (dialog instanceof AlertDialog) {
            Button btnPositive = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            int validationState = validateInput();

            if (validationState == VALIDATION_OK) {
                btnPositive.setEnabled(true);
                errorView.setVisibility(View.GONE);
            } else if (validationState == VALIDATION_EMPTY) {
                btnPositive.setEnabled(false);
                errorView.setVisibility(View.GONE);
            } else {
                btnPositive.setEnabled(false);
                if (validationState < 0) {
                    errorView.setVisibility(View.VISIBLE);
                    if (validationState == ERROR_TOO_LONG) {
                        errorView.setText(R.string.brw_input_too_long);
                    } else if (validationState == ERROR_STARTS_WITH_DOT) {
                        errorView.setText(R.string.brw_input_starts_invalid);
                    } else if (validationState == ERROR_ENDS_WITH_SPACE) {
                        errorView.setText(R.string.brw_input_ends_invalid);
                    } else if (validationState == ERROR_ILLEGAL_INPUT) {
                        if (!initialInputUnchanged) {
                            // only show the illegal input error once the user has changed the initial name
                            errorView.setText(illegalInputsMap.get(inputField.getText().toString().toLowerCase()));
                        } else {
                            errorView.setVisibility(View.GONE);
                        }
                    } else if (validationState == ERROR_PDF_FORCED) {
                        errorView.setText(R.string.brw_input_ends_with_pdf_while_force_pdf_is_active);
                    } else {
                        errorView.setText(R.string.brw_input_invalid_characters);
                    }
                }
            }
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins: for ".a " the text is non-empty and
     * 3 long, and trimmed it starts with a dot, so -1 is returned before the trailing space is
     * ever checked.
     */
    private int validateInput() {
        String inputText = inputField.getText().toString();

        if (TextUtils.isEmpty(inputText))
            return VALIDATION_EMPTY;

        if (isTooLong(inputText))
            return ERROR_TOO_LONG;

        // Trims first, so " .x" counts as starting with a dot as well.
        if (startsWithDot(inputText)) {
            return ERROR_STARTS_WITH_DOT;
        }

        if (hasTrailingSpace(inputText)) {
            return ERROR_ENDS_WITH_SPACE;
        }

        if (hasInvalidCharacters(inputText))
            return ERROR_INVALID_CHARS;

        if (isIllegalInput(inputText))
            return ERROR_ILLEGAL_INPUT;

        if (isForcedPdfViolation(inputText))
            return ERROR_PDF_FORCED;

        return VALIDATION_OK;
    }

    private boolean hasTrailingSpace(String inputText) {
        return inputText.endsWith(" ");
    }

    /**
     * Looks up the account rights on every call. When forced PDF download is enabled, renaming
     * "report.docx" to "report.pdf" is rejected, while "a.pdf" to "b.pdf" passes because
     * originalWasPdf is true.
     */
    private boolean isForcedPdfViolation(String inputText) {
        boolean forceExtensionOverriding = CCSAccountManager.getInstance().getCcsAccount(getActivity()).getConfiguration()
                .getUserRights().isForcePDFDownloadEnabled(false);
        return forceExtensionOverriding && inputText.toLowerCase().endsWith(".pdf")
                && !originalWasPdf;
    }

    private boolean isTooLong(String inputText) {
        return inputText.length() > MAX_NAME_LENGTH;
    }

    /**
     * Returns the text after the last dot, or null when there is no dot or the dot is last:
     * "a.tar.gz" gives "gz", ".bashrc" gives "bashrc" and "name." gives null.
     */
    private String getExtension(String inputText) {
        int lastDot = inputText.lastIndexOf(".");
        if (lastDot != -1) {
            String extension = inputText.substring(lastDot + 1);
            if (!TextUtils.isEmpty(extension)) {
                return extension;
            }
        }
        return null;
    }

    /**
     * Only a whole-name match counts, ignoring case, so a key "con" rejects "CON" but not "con1".
     */
    private boolean isIllegalInput(String inputText) {
        for (String illegalInput : illegalInputsMap.keySet()) {
            if (illegalInput.equalsIgnoreCase(inputText)) {
                return true;
            }
        }
        return false;
    }

    private boolean startsWithDot(String inputText) {
        return inputText
                .trim()
                .startsWith(".");
    }

    /**
     * Without selectAll the selection stops before the last dot: "photo.jpg" selects 0 to 5, which
     * is "photo"; text without a dot is fully selected.
     */
    private void selectBaseName(boolean selectAll) {
        String inputText = inputField.getText().toString();
        int selectionEnd = inputText.length();
        int lastDot = inputText.lastIndexOf(".");
        if (!selectAll && lastDot != -1) {
            selectionEnd = lastDot;
        }
        inputField.setSelection(0, selectionEnd);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Any edit marks the text as changed and then refreshes the button and the error line.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (initialInputUnchanged) {
            initialInputUnchanged = false;
        }
        updateValidationUi();
    }

    @SuppressLint("InflateParams")

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Arguments come from newInstance; the map may be empty, but the cast expects the HashMap
        // of illegal names to their error messages.
        illegalInputsMap = (HashMap<String, String>) args.getSerializable(ILLEGAL_INPUTS_KEY);
        CharSequence title = args.getCharSequence(TITLE_KEY);
        ContextThemeWrapper contextThemeWrapper = getActivity();
        AlertDialog dialog = new StyleableAlertDialog(contextThemeWrapper);
        dialog.setTitle(title);

        // layout
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout mainLayout = new FrameLayout(contextThemeWrapper);
        mainLayout.setLayoutParams(layoutParams);
        final float scale = contextThemeWrapper.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams paramsInputContent = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 8 dp converted to pixels and rounded: at density 2.0, (int) (16 + 0.5) gives 16.
        int padding_4dp = (int) (8 * scale + 0.5f);
        paramsInputContent.topMargin = padding_4dp;
        // 16 dp on both sides, for example 32 px at density 2.0.
        paramsInputContent.rightMargin = paramsInputContent.leftMargin = (int) (16 * scale + 0.5f);
        paramsInputContent.bottomMargin = padding_4dp;
        RelativeLayout inputContent = new RelativeLayout(contextThemeWrapper);
        inputContent.setLayoutParams(paramsInputContent);
        mainLayout.addView(inputContent);

        // inputText
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputField = new EditText(contextThemeWrapper);
        inputField.setId(INPUT_VIEW_ID);
        inputField.setLayoutParams(relativeLayoutParams);

        inputField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        inputField.setMaxLines(1);
        inputField.setPadding(padding_4dp, padding_4dp, padding_4dp, padding_4dp);
        inputContent.addView(inputField);

        isFolder = getArguments().getBoolean(IS_FOLDER_KEY, false);

        // On a fresh start, the extension and PDF flag come from the initial name. On recreation
        // they are read back from saved state, so they still describe the original name and not
        // the edited text.
        if (savedInstanceState == null) {
            String initialText = args.getString(INITIAL_TEXT_KEY);
            inputField.setText(initialText);
            if (!isFolder) {
                originalExtension = getExtension(inputField.getText().toString());
                if (originalExtension != null) {
                    originalWasPdf = originalExtension.toLowerCase().equals("pdf");
                }
            }
        } else {
            String initialText = savedInstanceState.getString(RESULT_TEXT_KEY);
            inputField.setText(initialText);
            initialInputUnchanged = savedInstanceState.getBoolean(KEY_INITIAL_INPUT_UNCHANGED, true);
            if (!isFolder) {
                originalExtension = savedInstanceState.getString(KEY_ORIGINAL_EXTENSION);
                originalWasPdf = savedInstanceState.getBoolean(KEY_ORIGINAL_WAS_PDF);
            }
        }

        // Folders get the whole name selected; files get only the part before the extension.
        selectBaseName(isFolder);
        inputField.requestFocus();
        // Attached after setText, so filling in the initial text does not count as a user edit.
        inputField.addTextChangedListener(this);

        // errorText
        RelativeLayout.LayoutParams relativeLayoutParamsError = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutParamsError.addRule(RelativeLayout.BELOW, INPUT_VIEW_ID);
        errorView = new TextView(contextThemeWrapper);
        errorView.setLayoutParams(relativeLayoutParamsError);
        errorView.setTextColor(Color.RED);
        errorView.setGravity(Gravity.CENTER_HORIZONTAL);
        errorView.setVisibility(View.GONE);
        errorView.setPadding(padding_4dp, padding_4dp, padding_4dp, padding_4dp);
        inputContent.addView(errorView);

        dialog.setView(mainLayout);

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.app_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard();
            }
        });

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.app_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a valid name no result is sent.
                if (validateInput() != VALIDATION_OK) {
                    return;
                }
                hideKeyboard();
                String inputText = inputField.getText().toString().trim();
                String returnName = inputText;
                // Only for files whose trimmed input has no extension while the original had one:
                // with original "pdf", "report" becomes "report.pdf" and "report." becomes
                // "report.pdf", while "report.txt" is kept as typed.
                if (!isFolder && getExtension(inputText) == null && originalExtension != null) {
                    String appendExtension = (inputText.endsWith(".") ? originalExtension : "." + originalExtension);
                    returnName = inputText.concat(appendExtension);
                }
                Intent inputIntent = new Intent();
                inputIntent.putExtra(RESULT_TEXT_KEY, returnName);
                // A target fragment must have been set by the caller; it receives RESULT_OK with
                // the name under RESULT_TEXT_KEY.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, inputIntent);
                dismiss();
            }
        });

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // update the ok button state once the dialog is shown
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The positive button can only be looked up once the dialog is shown, so this is
                // the first point where the initial text can disable it.
                updateValidationUi();
            }
        });

        return dialog;
    }

    /**
     * Delivered on the main thread, and only while the fragment is resumed, because registration
     * happens in onResume and is undone in onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDialogCloseEvent(DialogCloseEvent dialogCloseEvent) {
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

    private boolean hasInvalidCharacters(String inputText) {
        // Rejects any of the characters / \ | < > ? : " * % found anywhere in the name; the
        // pattern is compiled again on each call.
        Pattern INVALID_CHARS_PATTERN = Pattern.compile("[/\\\\|<>?:\"*%]");
        return INVALID_CHARS_PATTERN.matcher(inputText).find();
    }

    /**
     * These keys are read back in onCreateDialog when savedInstanceState is non-null. RESULT_TEXT_KEY here
     * holds the current, possibly edited text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(RESULT_TEXT_KEY, inputField.getText().toString());
        outState.putBoolean(KEY_INITIAL_INPUT_UNCHANGED, initialInputUnchanged);
        // originalExtension may be null here; it is still null when a folder name or a file name
        // without an extension was entered.
        outState.putString(KEY_ORIGINAL_EXTENSION, originalExtension);
        outState.putBoolean(KEY_ORIGINAL_WAS_PDF, originalWasPdf);
    }

    /**
     * Uses an empty map, so no name is rejected as illegal input.
     */
    public static EditTextDialogFragment newInstance(CharSequence title, CharSequence initialText, boolean isFolder) {
        return newInstance(title, initialText, isFolder, new HashMap<String, String>(0));
    }

    /**
     * Packs title, initial text, folder flag and illegal-name map into the arguments that
     * onCreateDialog reads back.
     */
    public static EditTextDialogFragment newInstance(CharSequence title, CharSequence initialText, boolean isFolder,
                                                     HashMap<String, String> illegalInputs) {
        EditTextDialogFragment editTextDialogFragment = new EditTextDialogFragment();
        Bundle args = new Bundle();
        args.putCharSequence(TITLE_KEY, title);
        args.putCharSequence(INITIAL_TEXT_KEY, initialText);
        args.putBoolean(IS_FOLDER_KEY, isFolder);
        args.putSerializable(ILLEGAL_INPUTS_KEY, illegalInputs);
        editTextDialogFragment.setArguments(args);
        return editTextDialogFragment;
    }
}

/*
 * Shows a dialog in which the user names and starts a new shared project, optionally seeded with a
 * list of paths passed in through the arguments. The path list arrives through
 * newInstanceWithPaths, is kept across recreation in the saved state, and decides the title. The
 * start button is enabled only while SharedProjectNameValidator accepts the typed text. Pressing
 * it sends the trimmed name and the remote entries to the service manager, which exists only
 * between onStart and onStop. On success any local entries are copied into the new project's root
 * through BrowsingService, the target fragment receives RESULT_OK and the dialog closes; on
 * failure a toast appears and start is re-enabled.
 */
package com.vellevio.workplace.core.sharedprojects;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.CreateProjectResponse;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.dialog.StyleableAlertDialog;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.errorhandling.FeedbackToast;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectService;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectServiceManager;

import java.util.ArrayList;
import java.util.List;

public class NewSharedProjectDialogFragment extends DialogFragment {

    /**
     * Request code handed to SharedProjectServiceManager when it is built in onStart.
     */
    public static final int REQUEST_CODE = 44286;
    public static final String TAG = GenericUtils.getClassSimpleName(NewSharedProjectDialogFragment.class);
    public static final String CLASS_NAME = GenericUtils.getPackageDescription(NewSharedProjectDialogFragment.class);

    /**
     * The same key is used for the creation arguments and for the saved instance state, so a
     * recreated dialog restores the list it was given.
     */
    private static final String PATH_LIST_KEY = CLASS_NAME + ".pathList";

    private EditText nameEditText;
    private Button cancelButton;
    private Button startButton;

    private SharedProjectServiceManager serviceManager;

    /**
     * Starts empty, so a dialog from newInstance() gets the plain start-project title and skips
     * the copy step after creation.
     */
    private ArrayList<Path> paths = new ArrayList<>();

    public static NewSharedProjectDialogFragment newInstance() {
        NewSharedProjectDialogFragment fragment = new NewSharedProjectDialogFragment();
        return fragment;
    }

    public static NewSharedProjectDialogFragment newInstanceWithPaths(ArrayList<Path> paths) {
        NewSharedProjectDialogFragment fragment = new NewSharedProjectDialogFragment();
        Bundle argBundle = new Bundle();
        argBundle.putParcelableArrayList(PATH_LIST_KEY, paths);
        fragment.setArguments(argBundle);
        return fragment;
    }

    /**
     * Returns true as soon as one entry is a Path.AbstractLocal; this decides whether
     * copyLocalsIntoProject runs after a successful creation.
     */
    private boolean hasLocalPaths() {
        boolean hasLocalPaths = false;

        for (Path p : this.paths) {
            if (p instanceof Path.AbstractLocal) {
                hasLocalPaths = true;
                break;
            }
        }
        return hasLocalPaths;
    }

    /**
     * Needs nameEditText, so it only works after onCreateDialog has run.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.nameEditText.getWindowToken(), 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View root = inflater.inflate(R.layout.sp_dlg_new_project, null);

        AlertDialog dialog = new StyleableAlertDialog(activity, 0);

        // For example, newInstance() leaves the list at size 0 and gives the start-project title,
        // while newInstanceWithPaths with two paths gives the start-from-selection title.
        if (this.paths.size() == 0) {
            dialog.setTitle(R.string.sp_label_start_project);
        } else {
            dialog.setTitle(R.string.sp_dlg_title_start_from_selection);
        }

        dialog.setView(root);

        this.nameEditText = (EditText) root.findViewById(R.id.et_name_new_shared_project);
        this.cancelButton = (Button) root.findViewById(R.id.sp_dlg_new_project_button_cancel);
        this.startButton = (Button) root.findViewById(R.id.sp_dlg_new_project_button_start);

        // Disabled until the text watcher sees a valid name, so an empty field cannot be
        // submitted.
        this.startButton.setEnabled(false);

        this.cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NewSharedProjectDialogFragment.this.hideKeyboard();
                NewSharedProjectDialogFragment.this.dismiss();
            }
        });

        this.startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Only Path.AbstractRemote entries are collected here, converted by
                // PathUtils.toBackslashPath; local entries are handled after success by
                // copyLocalsIntoProject.
                List<String> localPaths = new ArrayList<>();

                if (NewSharedProjectDialogFragment.this.paths != null) {
                    for (Path p : NewSharedProjectDialogFragment.this.paths) {
                        if (p instanceof Path.AbstractRemote) {
                            localPaths.add(PathUtils.toBackslashPath(p));
                        }
                    }
                }
                // The name is trimmed, so " Alpha " is sent as "Alpha"; the second list argument
                // is always empty.
                NewSharedProjectDialogFragment.this.serviceManager.createProject(
                        NewSharedProjectDialogFragment.this.nameEditText.getText().toString().trim(), new ArrayList<String>(), localPaths);
                // Disabled while the request is pending so it cannot be sent twice;
                // onRequestFailed enables it again, and on success the dialog is dismissed.
                NewSharedProjectDialogFragment.this.startButton.setEnabled(false);
                NewSharedProjectDialogFragment.this.hideKeyboard();
            }
        });

        this.nameEditText.requestFocus();

        this.nameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Runs on every text change, so the button follows the validator keystroke by
                // keystroke; the untrimmed text is what gets checked.
                if (!SharedProjectNameValidator.isValid(s.toString())) {
                    NewSharedProjectDialogFragment.this.startButton.setEnabled(false);
                } else {
                    NewSharedProjectDialogFragment.this.startButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Asks for the soft keyboard to be shown when the dialog opens, together with the focus
        // request above.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new manager is built on each onStart and released in onStop, so the start button's
        // click depends on the fragment being started.
        this.serviceManager = new SharedProjectServiceManager(getActivity(), CCSAccountManager.getInstance(), REQUEST_CODE,
                new SharedProjectService.SharedProjectRequestCallback() {
                    @Override
                    public void onRequestFailed(Exception e) {
                        // The message uses the field's current text, not the trimmed name that was
                        // sent.
                        String message = String.format(getActivity().getString(R.string.sp_project_create_error),
                                NewSharedProjectDialogFragment.this.nameEditText.getText().toString());
                        FeedbackToast.show(getActivity(), false, message);

                        NewSharedProjectDialogFragment.this.startButton.setEnabled(true);
                    }

                    @Override
                    public void onRequestSuccess(Object response) {
                        // Responses of other types are ignored and leave the dialog open.
                        if (response instanceof CreateProjectResponse) {
                            // Local files are copied into the newly created project
                            if (hasLocalPaths()) {
                                copyLocalsIntoProject((CreateProjectResponse) response);
                            }

                            String message = String.format(getActivity().getString(R.string.sp_project_create_success),
                                    NewSharedProjectDialogFragment.this.nameEditText.getText().toString());

                            Fragment targetFragment = getTargetFragment();
                            // The success toast is skipped for these two target types, which are
                            // told of the result through onActivityResult below instead.
                            if (!(targetFragment instanceof SharedProjectsFragment) && !(targetFragment instanceof  SharedProjectsTutorialFragment) ) {
                                FeedbackToast.show(getActivity(), true, message);
                            }
                            // The caller must have set a target fragment; it receives RESULT_OK
                            // with its own request code and no data Intent.
                            targetFragment
                                    .onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);

                            NewSharedProjectDialogFragment.this.dismiss();
                        }
                    }

                    @Override
                    public void onRequestUpdate(Object response) {
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the creation in onStart, so each start gets a fresh manager and each stop
        // releases it.
        this.serviceManager.release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The argument list is only taken when present; otherwise the empty default stays.
        if (getArguments() != null) {
            ArrayList<Path> welcomeValue = getArguments().getParcelableArrayList(PATH_LIST_KEY);
            if (welcomeValue != null) {
                this.paths = getArguments().getParcelableArrayList(PATH_LIST_KEY);
            }
        }

        // Saved state wins over the arguments after recreation, because onSaveInstanceState always
        // writes this key.
        if (savedInstanceState != null) {
            this.paths = savedInstanceState.getParcelableArrayList(PATH_LIST_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList(PATH_LIST_KEY, this.paths);
    }

    private void copyLocalsIntoProject(CreateProjectResponse responseObj) {

        // Only the local entries go to the service, and the destination is the root of the new
        // project, identified by its id.
        List<Path> localList = new ArrayList<>();
        for (Path p : this.paths) {
            if (p instanceof Path.AbstractLocal) {
                localList.add(p);
            }
        }
        // toArray fills the presized array and returns it, so localPaths has exactly one slot per
        // local entry.
        Path[] localPaths = new Path[localList.size()];
        localPaths = localList.toArray(localPaths);

        // An empty relative path within the project from the response marks the root of the new
        // project.
        Path.ProjectRemote projectRoot = new Path.ProjectRemote("", responseObj.getProject());

        Intent service = BrowsingService.Contract.createDefaultCopyIntent(getActivity(), localPaths, projectRoot);

        // The copy runs in a started service, so it continues after this dialog is dismissed right
        // after.
        getActivity().startService(service);
    }

}

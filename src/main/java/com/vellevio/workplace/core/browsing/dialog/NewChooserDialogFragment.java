/*
 * Shows a dialog with three choices: create a folder, pick images, or pick local files. On
 * creation it requests the external storage read permission and disables and dims both pickers
 * when the request is denied. Each choice opens its next step aimed at this dialog's own target
 * fragment so results reach that fragment, then dismisses the chooser. A DialogCloseEvent on the
 * EventBus also dismisses it while it is resumed.
 */
package com.vellevio.workplace.core.browsing.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.commons.utils.RuntimePermission.CheckRuntimePermission;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.path.Path;
import com.forgottensystems.multiimagechooserV2.MultiImageChooserActivity;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Displays a dialog with choices for creating a new folder, picking images or picking files.
 */
public class NewChooserDialogFragment extends DialogFragment
{

        public static final String FRAGMENT_TAG = GenericUtils.getClassSimpleName(NewChooserDialogFragment.class);
        /**
         * Read from the arguments in onCreateDialog and passed unchanged to the new-folder dialog.
         */
        private HashMap<String, String> illegalInputs;

        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
                FragmentActivity activity = getActivity();
                AlertDialog dialog = new StyleableAlertDialog(activity);
                View userPanel = LayoutInflater.from(activity).inflate(R.layout.flp_new_chooser_dialog, null);

                final View newFolder = userPanel.findViewById(R.id.new_folder);
                final View showImagePicker = userPanel.findViewById(R.id.image_picker);
                final View showFilePicker = userPanel.findViewById(R.id.file_picker);

                // Only one permission is requested, so the callback reads only the first grant
                // result.
                CheckRuntimePermission.getInstance().checkPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1, new CheckRuntimePermission.CheckRuntimePermissionCallback() {
                        @Override
                        public void onPermissionsResult(String[] permissions, int[] grantResults, int permsRequestCode) {
                                // Denied pickers are both disabled and drawn at half opacity so
                                // they look inactive; a grant restores full opacity and enables
                                // them.
                                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                                        showImagePicker.setEnabled(false);
                                        showImagePicker.setAlpha(0.5f);
                                        showFilePicker.setEnabled(false);
                                        showFilePicker.setAlpha(0.5f);
                                } else {
                                        showImagePicker.setEnabled(true);
                                        showImagePicker.setAlpha(1f);
                                        showFilePicker.setEnabled(true);
                                        showFilePicker.setAlpha(1f);
                                }
                        }
                });

                // The fragment must be created through newInstance, which is what puts this map
                // into the arguments under this key.
                illegalInputs = (HashMap<String, String>) getArguments().getSerializable("illegalInputs");

                newFolder.setOnClickListener(new View.OnClickListener()
                {
                        @Override
                        public void onClick(View v)
                        {
                                EditTextDialogFragment newFolderDialog = EditTextDialogFragment.newInstance(getString(R.string.brw_action_new_folder),
                                        getString(R.string.brw_new_folder_default_name), true, illegalInputs);
                                // The new dialog targets this chooser's target fragment, so its
                                // result reaches the fragment that opened the chooser rather than
                                // this dialog, which is dismissed right afterwards.
                                newFolderDialog.setTargetFragment(getTargetFragment(), 3590);
                                newFolderDialog.show(getFragmentManager(), EditTextDialogFragment.CLASS_NAME);
                                dismiss();
                        }
                });

                showImagePicker.setOnClickListener(new View.OnClickListener()
                {
                        @Override
                        public void onClick(View v)
                        {
                                // The target fragment starts the activity, so it receives the
                                // picked images; a target fragment must therefore be set before
                                // this dialog is shown.
                                getTargetFragment().startActivityForResult(new Intent(getActivity(), MultiImageChooserActivity.class), 37024);
                                dismiss();
                        }
                });

                showFilePicker.setOnClickListener(new View.OnClickListener()
                {
                        @Override
                        public void onClick(View v)
                        {
                                Fragment targetFragment = getTargetFragment();
                                // The file picker always starts at the local root.
                                FilePickerDialogFragment filePickerDialogFragment = FilePickerDialogFragment.newInstance(Path.localRoot());
                                // Using the picker's own request code lets the target fragment
                                // recognise the upload result in onActivityResult.
                                filePickerDialogFragment.setTargetFragment(targetFragment, FilePickerDialogFragment.REQUEST_FILE_PICKER);
                                filePickerDialogFragment.show(getFragmentManager(), FilePickerDialogFragment.FRAGMENT_TAG);
                                dismiss();
                        }
                });

                dialog.setView(userPanel);
                return dialog;
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onDialogCloseEvent(DialogCloseEvent dialogCloseEvent){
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
         * Stores the map as a Serializable under the same key that onCreateDialog reads back.
         */
        public static NewChooserDialogFragment newInstance(HashMap<String, String> illegalInputs) {
                NewChooserDialogFragment dialog = new NewChooserDialogFragment();
                Bundle arguments = new Bundle();
                arguments.putSerializable("illegalInputs", illegalInputs);
                dialog.setArguments(arguments);
                return dialog;
        }
}

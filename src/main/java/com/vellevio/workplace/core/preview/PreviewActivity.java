/*
 * Shows a preview of one file inside a single fragment container. Callers build the launching
 * intent with a createIntent overload, and every overload ends in the six-argument version. That
 * version stores the file, the open-with flag, the rename flag, the folder access rights and the
 * illegal file name inputs as extras. onCreate reads those extras back, picks the local, PDF or
 * TPM3 preview fragment and adds it only on first creation. Back presses go first to that fragment
 * when it implements BackPressManager.
 */
package com.vellevio.workplace.core.preview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.configuration.managed.ManagedConfigurationFragmentActivity;
import com.vellevio.workplace.core.preview.ui.LocalPreviewFragment;
import com.vellevio.workplace.core.preview.ui.PDFPreviewFragment;
import com.vellevio.workplace.core.preview.ui.TPM3PreviewFragment;
import com.vellevio.workplace.core.preview.utils.PreviewHelper;
import com.vellevio.workplace.core.preview.utils.RadaeeLazyInitializer;
import com.vellevio.workplace.core.utils.AccessRights;
import com.vellevio.workplace.core.utils.IllegalInputsManager;
import com.vellevio.workplace.core.utils.RightsHelper;

import java.util.HashMap;
import java.util.Set;

public class PreviewActivity extends ManagedConfigurationFragmentActivity {

	public static final int REQUEST_CODE = 36302;

	private static final String TAG = GenericUtils.getClassSimpleName(PreviewActivity.class);

	/**
	 * Prefixing every extra key with the class name keeps these keys apart from other components'
	 * extras in the same intent.
	 */
	private static final String EXTRA_PREFIX = GenericUtils.getClassSimpleName(PreviewActivity.class);
	private static final String EXTRA_FILE_INFO = EXTRA_PREFIX + ".fileInfo";
	private static final String EXTRA_SHOW_FILE_OPERATIONS = EXTRA_PREFIX + ".showFileOperations";
    private static final String EXTRA_ALLOW_RENAME = EXTRA_PREFIX + ".allowRename";
    private static final String EXTRA_FOLDER_ACCESS_RIGHTS = EXTRA_PREFIX + ".folderAccessRights";
    private static final String EXTRA_ILLEGAL_INPUT_PREFERENCE = EXTRA_PREFIX + ".illegalInputPreference";

	private static final int CONTAINER_ID = R.id.container;

	/**
	 * Set from the FileInfo in onCreate and returned by getPath; it is null before onCreate runs.
	 */
	private Path path;

	/**
	 * Shorthand that enables file operations; the three-argument overload supplies the remaining
	 * defaults.
	 */
	public static Intent createIntent(final Context context, final FileInfo fileInfo) {
		return createIntent(context, fileInfo, true);
    }

    private HashMap<String, String> readAndClearPreferences(final String prefName) {
        HashMap<String, String> values = new HashMap<>();
        SharedPreferences sharedPreferences = getSharedPreferences(prefName, Context.MODE_PRIVATE);

        final Set<String> keys = sharedPreferences.getAll().keySet();

        for(String key : keys) {
            String value = sharedPreferences.getString(key, null);
            if (value != null) {
                values.put(key, value);
            }
        }
        sharedPreferences.edit().clear().apply();

        return values;
    }

	@Override
	public void onBackPressed() {
		// Gives the preview fragment the first chance to handle back. Only when it returns false,
		// or does not implement BackPressManager, does the activity set RESULT_OK and close.
		Fragment initialFragment = getSupportFragmentManager().findFragmentById(CONTAINER_ID);
		if (initialFragment instanceof BackPressManager) {
			boolean result = ((BackPressManager) initialFragment).handleBackPress();
			if (result) {
				return;
			}
		}
        setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}

    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.prv_activity);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The extras must come from createIntent, because the code needs both the bundle and a
        // FileInfo. A missing rename flag defaults to true, and missing illegal inputs default to
        // an empty string before parsing.
        final Bundle extras = getIntent().getExtras();
        final FileInfo fileInfo = extras.getParcelable(EXTRA_FILE_INFO);
        final boolean canOpenWith = extras.getBoolean(EXTRA_SHOW_FILE_OPERATIONS);
        final IllegalInputsManager illegalInputsManager = new IllegalInputsManager(this);
        final HashMap<String, String> illegalInputs = illegalInputsManager.parseIllegalInputs(extras.getString(EXTRA_ILLEGAL_INPUT_PREFERENCE, ""));
        final boolean isAllowRename = extras.getBoolean(EXTRA_ALLOW_RENAME, true);
        final AccessRights folderAccessRights = extras.getParcelable(EXTRA_FOLDER_ACCESS_RIGHTS);
        path = fileInfo.getPath();

		final FragmentManager fragmentManager = getSupportFragmentManager();


        // After a configuration change the FragmentManager restores the existing fragment, so a
        // new one is added only on first creation; otherwise two previews would stack in the
        // container.
        if (fragmentManager.findFragmentById(CONTAINER_ID) == null) {
        Integer fileType = PreviewHelper.getFileType(path);

        // Rights come from the current CCS account and decide whether the PDF preview may be used
        // for this path.
        RightsHelper rightsHelper = new RightsHelper(CCSAccountManager.getInstance().getCcsAccount(this));

        final Fragment mainFragment;
        // Local files of file type -1 get the local preview; type 2 uses the PDF preview
        // when the path may be downloaded and Radaee is initialized, all else the TPM3 preview.
        if ((path instanceof Path.Local) && (fileType == -1)) {
            mainFragment = LocalPreviewFragment.newInstance(fileInfo, canOpenWith, illegalInputs);
        } else if ((fileType == 2) && rightsHelper.canDownloadPath(path) && RadaeeLazyInitializer.getInstance().isInitialized()) {
            mainFragment = PDFPreviewFragment.newInstance(fileInfo, canOpenWith, illegalInputs, isAllowRename, folderAccessRights);
        } else {
            mainFragment = TPM3PreviewFragment.newInstance(fileInfo, canOpenWith, illegalInputs, isAllowRename, folderAccessRights);
        }

            fragmentManager.beginTransaction().add(CONTAINER_ID, mainFragment, TAG).commit();
        }

        // The action bar overlays the content (requested above), so it is given its own background
        // drawable.
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.prv_actionbar_bg));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The up arrow finishes through GenericUtils.finishWithResult rather than
            // onBackPressed, so the fragment's handleBackPress is not consulted.
            case android.R.id.home:
                GenericUtils.finishWithResult(this, null);
                return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public Path getPath() {
		return path;
	}

    /**
     * Keeps open-with and rename enabled with the given folder rights and an empty illegal-inputs
     * string.
     */
    public static Intent createIntent(final Context context, final FileInfo fileInfo, final AccessRights folderAccessRights) {
        return createIntent(context, fileInfo, true, true, folderAccessRights, "");
    }

    /**
     * Same defaults as the overload above, but forwards the illegal file name inputs that onCreate
     * parses with IllegalInputsManager.
     */
    public static Intent createIntent(final Context context, final FileInfo fileInfo, final AccessRights folderAccessRights, final String illegalFileNameInputs) {
        return createIntent(context, fileInfo, true, true, folderAccessRights, illegalFileNameInputs);
	}

	/**
	 * Used by the two-argument overload: rename allowed, all access rights, and an empty
	 * illegal-inputs string.
	 */
	public static Intent createIntent(final Context context, final FileInfo fileInfo, final boolean canOpenWith) {
        return createIntent(context, fileInfo, canOpenWith, true, new AccessRights(AccessRights.ALL_RIGHTS), "");
    }

    /**
     * Every overload ends here. Context and fileInfo go through GenericUtils.checkAllNotNull, then
     * each value is written under a key that onCreate reads back, so a new option needs both a put
     * here and a read there.
     */
    public static Intent createIntent(
            final Context context,
            final FileInfo fileInfo,
            final boolean canOpenWith,
            final boolean isAllowRename,
            final AccessRights folderAccessRights,
            final String illegalFileNameInputs) {
        GenericUtils.checkAllNotNull(new Object[]{context, fileInfo});
        final Intent intent = new Intent(context, PreviewActivity.class);
        intent.putExtra(PreviewActivity.EXTRA_FILE_INFO, fileInfo);
        intent.putExtra(PreviewActivity.EXTRA_SHOW_FILE_OPERATIONS, canOpenWith);
        intent.putExtra(PreviewActivity.EXTRA_ALLOW_RENAME, isAllowRename);
        intent.putExtra(PreviewActivity.EXTRA_FOLDER_ACCESS_RIGHTS, folderAccessRights);
        intent.putExtra(PreviewActivity.EXTRA_ILLEGAL_INPUT_PREFERENCE, illegalFileNameInputs);

        return intent;
	}

    @Override
    public void applyManagedConfiguration() {
        //empty impl
    }
}

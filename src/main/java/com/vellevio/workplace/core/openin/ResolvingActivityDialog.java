/*
 * Shows a chooser of other installed apps that can open one file, and hands the file to the app
 * the user picks. onCreateDialog queries the PackageManager for ACTION_VIEW handlers (only when
 * the extension maps to a MIME type) and for ACTION_SEND handlers, merges and filters them in
 * buildResolveActions, sorts them by label and lists them. A tap in onItemClick does one of two
 * things. For local paths it sends a FileProvider content URI straight to the chosen activity. For
 * other paths it asks for storage permission and passes the intent on to
 * DownloadFileDialogFragment. The fileInfo field, read from the arguments set by newInstance, is
 * assigned first in onCreateDialog because every query and intent depends on it.
 */
package com.vellevio.workplace.core.openin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.commons.utils.RuntimePermission.CheckRuntimePermission;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.dialog.DialogCloseEvent;
import com.vellevio.workplace.core.browsing.dialog.StyleableAlertDialog;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.errorhandling.FeedbackToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ResolvingActivityDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	public static final String TAG = GenericUtils.getClassSimpleName(ResolvingActivityDialog.class);

	/**
	 * Bundle key under which newInstance stores the FileInfo and from which onCreateDialog reads
	 * it back.
	 */
	public static final String EXTRA_FILE_INFO = "extraFileInfo";

    /**
     * Set in onCreateDialog from the arguments, then read by the queries, by createIntent and by
     * onItemClick.
     */
    private FileInfo fileInfo;
    /**
     * Only created when at least one app was found; onItemClick can only be reached through the
     * list that uses it.
     */
    private ResolvingActivityAdapter adapter;

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Activity activity = getActivity();

		// The styled AlertDialog is built and returned directly, so title, message, button and
		// view are set on the dialog itself rather than on a Builder.
		AlertDialog builder = new StyleableAlertDialog(activity);

		fileInfo = getArguments().getParcelable(EXTRA_FILE_INFO);

		builder.setTitle(getString(R.string.opi_label));

		List<ResolveInfoForAction> appList = sortByLabel(queryResolveInfos());

		// With no matching app the dialog shows a message and an OK button that dismisses it, and
		// adapter stays null.
		if (appList.size() == 0) {
			builder.setMessage(getString(R.string.opi_no_app_found));

			builder.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.app_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dismiss();
				}
			});

		} else {
			LayoutInflater inflater = activity.getLayoutInflater();

			// Inflated with a null parent, which is why the InflateParams lint warning is
			// suppressed; setView attaches it to the dialog.
			ListView v = (ListView) inflater.inflate(R.layout.brw_resolving_activity_list, null);

			adapter = new ResolvingActivityAdapter(getActivity(), 0, appList);

			v.setAdapter(adapter);
			v.setOnItemClickListener(this);

			builder.setView(v);
		}

		return builder;
	}

	/**
	 * Delivered on the main thread only while the fragment is registered, between onResume and
	 * onPause, so another component can close this chooser.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDialogCloseEvent(DialogCloseEvent event) {
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ResolveInfoForAction action = adapter.getItem(position);
		// Rebuilds the intent for the action the entry was listed under (VIEW or SEND); for local
		// files its file-name URI is replaced below by the real content URI.
		final Intent intent = createIntent(action.getAction());

		final ResolveInfo resolveInfo = action.getResolveInfo();

		// Local files are handed over at once, while other paths must be downloaded first.
		if (fileInfo.getPath() instanceof Path.AbstractLocal) {
			ActivityInfo activityInfo = resolveInfo.activityInfo;
			// An explicit component sends the intent to the chosen activity instead of opening
			// another system chooser.
			intent.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));

			final String mimeType = getMimeType(fileInfo);
			// The authority must match a declared FileProvider and the one used in createIntent,
			// otherwise getUriForFile fails.
			Uri contentUri = FileProvider.getUriForFile(getActivity(), "com.vellevio.workplace.core.fileprovider", new File(((Path.AbstractLocal) fileInfo.getPath()).getFullPath()));
			// Grants the target package read and write access to this one URI; without the grant
			// it could not open the content URI.
			getActivity().grantUriPermission(activityInfo.applicationInfo.packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                intent.setDataAndTypeAndNormalize(contentUri, mimeType);
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                intent.setType(mimeType);
            }

			// Any failure to launch, such as an activity that is no longer installed, is reported
			// with a toast; the dialog is dismissed either way.
			try {
				getActivity().startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				FeedbackToast feedbackToast = new FeedbackToast(getActivity(), false, getString(R.string.opi_could_not_open));
				feedbackToast.show();
			}
			dismiss();
		} else {
			// Asks for WRITE_EXTERNAL_STORAGE with request code 1 before downloading. Only the
			// first grant result is checked. The prepared intent and resolveInfo are passed on so
			// the download dialog can start the same app, and the chooser closes whether or not
			// permission was granted.
			CheckRuntimePermission.getInstance().checkPermissions(getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1,
                    new CheckRuntimePermission.CheckRuntimePermissionCallback() {
                        @Override
                        public void onPermissionsResult(String[] permissions, int[] grantResults, int requestCode) {
                            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                DownloadFileDialogFragment fragment = DownloadFileDialogFragment.newInstance(fileInfo, intent, resolveInfo);

                                fragment.show(getActivity().getSupportFragmentManager(), DownloadFileDialogFragment.TAG);
                            }
                            dismiss();
                        }
                    });
		}
	}

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so close events are only received while the
        // fragment is resumed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    /**
     * Both queries use intents from createIntent with MATCH_DEFAULT_ONLY, so only activities
     * accepting the default category come back. The VIEW query runs only when the extension has a
     * known MIME type. A NullPointerException, for example from a null getActivity(), leaves the
     * matching list empty.
     */
    private List<ResolveInfoForAction> queryResolveInfos() {
		List<ResolveInfo> appFromMime = new ArrayList<>();
		List<ResolveInfo> appFromOpenIn = new ArrayList<>();

		// Receive a list of all apps which are able to view the media file
		try {
			if (MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(fileInfo)) != null)
				appFromMime = getActivity().getPackageManager().queryIntentActivities(createIntent(Intent.ACTION_VIEW), PackageManager.MATCH_DEFAULT_ONLY);
		} catch (NullPointerException e) {
			// ignored, the list stays empty
		}

		// Receive a list of all apps that are able to open a file stream
		try {
			appFromOpenIn = getActivity().getPackageManager().queryIntentActivities(createIntent(Intent.ACTION_SEND), PackageManager.MATCH_DEFAULT_ONLY);
		} catch (NullPointerException e) {
			// ignored, the list stays empty
		}

		return buildResolveActions(appFromMime, appFromOpenIn);
	}

	/**
	 * The FileInfo goes into the arguments Bundle, so it is restored together with the fragment
	 * after recreation.
	 */
	public static ResolvingActivityDialog newInstance(FileInfo anFileInfo) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_FILE_INFO, anFileInfo);

		ResolvingActivityDialog dialog = new ResolvingActivityDialog();
		dialog.setArguments(bundle);

		return dialog;
	}

	/**
	 * Gets a mime type for the extension of a file. If no mime type is found, it returns the wildcard type.
	 */
	public static String getMimeType(FileInfo fileInfo) {
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(fileInfo));
		if (mimeType == null)
			mimeType = "*/*";
		return mimeType;
	}

    /**
     * Returns the lower-cased text after the last dot, or null when the name has no dot; for
     * "archive.TAR.Gz" the last dot is at index 11, so the result is "gz".
     */
    private static String getExtension(FileInfo fileInfo) {
        String fileNameWithExtension = fileInfo.getName();
        String extensionDelimiter = ".";

        int lastIndex = fileNameWithExtension.lastIndexOf(extensionDelimiter);
        if (lastIndex == -1)
            return null;

        int startExtensionIndex = lastIndex + extensionDelimiter.length();
        String extension = fileNameWithExtension.substring(startExtensionIndex);

        return extension.toLowerCase();
    }

	/**
	 * Builds an intent whose URI is the file name under the external_files path of the
	 * FileProvider authority, typed with getMimeType. ACTION_VIEW carries it as normalized data
	 * and type, and any other action carries it as EXTRA_STREAM plus type, which is what receiving
	 * activities filter on.
	 */
	private Intent createIntent(String action) {
		Intent intent = new Intent(action);

		String path = "/";
		String dummyName = "content://com.vellevio.workplace.core.fileprovider/external_files" + path + fileInfo.getName();
		String mimeType = ResolvingActivityDialog.getMimeType(fileInfo);

        if (intent.getAction().equals(Intent.ACTION_VIEW)) {
            intent.setDataAndTypeAndNormalize(Uri.parse(dummyName), mimeType);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(dummyName));
            intent.setType(mimeType);
        }
		return intent;
	}

	/**
	 * Adds VIEW handlers first, then only those SEND handlers whose package is not among the VIEW
	 * results, so an app that can view the file appears once, as a viewer. Packages without a
	 * launch intent and this app itself are skipped, and the contains check, which relies on
	 * ResolveInfoForAction equality, drops repeats. Example: viewers {A} and senders {A, B} give
	 * VIEW A and SEND B.
	 */
	private List<ResolveInfoForAction> buildResolveActions(List<ResolveInfo> fromMime, List<ResolveInfo> fromOpenIn) {
		final List<ResolveInfoForAction> apps = new ArrayList<>();

		PackageManager packageManager = getActivity().getPackageManager();

		for (ResolveInfo mime : fromMime) {
			if (packageManager.getLaunchIntentForPackage(mime.activityInfo.packageName) == null) {
				continue;
			}

			ResolveInfoForAction action = new ResolveInfoForAction(
                    Intent.ACTION_VIEW,
                    mime
            );

			if (isOwnApp(mime)) {
				continue;
			}

			if (!apps.contains(action)) {
				apps.add(action);
			}
		}

		for (ResolveInfo openIn : fromOpenIn) {
			if (packageManager.getLaunchIntentForPackage(openIn.activityInfo.packageName) == null) {
				continue;
			}

			ResolveInfoForAction action = new ResolveInfoForAction(
					Intent.ACTION_SEND,
                    openIn
			);

			// openIn apps contain apps which are also able to view
			if (containsPackage(fromMime, openIn)) {
				continue;
			}

			if (isOwnApp(openIn)) {
				continue;
			}

			if (!apps.contains(action)) {
				apps.add(action);
			}
		}
		return apps;
	}

	/**
	 * Compares with the host activity's package name, so this app never offers itself in the
	 * chooser.
	 */
	private boolean isOwnApp(ResolveInfo info) {
		return info.activityInfo.applicationInfo.packageName.equals(getActivity().getPackageName());
	}

	/**
	 * Matches by package name, since separate queries return distinct ResolveInfo objects.
	 */
	private static boolean containsPackage(List<ResolveInfo> infos, ResolveInfo info) {
		for (ResolveInfo candidate : infos) {
			if (candidate.activityInfo.packageName.equals(info.activityInfo.packageName)) {
				return true;
			}
		}
		return false;
	}

    /**
     * Shows the dialog only if no fragment with the given tag is present yet.
     *
     * @param manager fragment manager
     * @param tag     fragment manager tag
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }

    /**
     * Sorts the given list in place by case-insensitive activity label and returns that same list;
     * labels are loaded from the PackageManager on every comparison.
     */
    public List<ResolveInfoForAction> sortByLabel(List<ResolveInfoForAction> appList) {
        Collections.sort(appList, new Comparator<ResolveInfoForAction>() {
            @Override
            public int compare(ResolveInfoForAction app1, ResolveInfoForAction app2) {
                return String.CASE_INSENSITIVE_ORDER.compare(app1.getResolveInfo().activityInfo.loadLabel(getActivity().getPackageManager()).toString(), app2.getResolveInfo().activityInfo.loadLabel(getActivity().getPackageManager()).toString());
            }
        });
        return appList;
    }

}

/*
 * Shows a blocking progress dialog while a remote file is copied into the public Downloads folder,
 * then opens the local copy in the app the user picked. onCreateDialog reads the file, target
 * intent and chosen activity from the arguments, registers on the default EventBus and starts the
 * copy through BrowsingService only on first creation. Progress and completion events arrive on
 * the main thread and are acted on only when their path equals this file's path. On completion the
 * file is registered with DownloadManager, exposed through a FileProvider URI with read and write
 * grants for the chosen package, and launched.
 */
package com.vellevio.workplace.core.openin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.dialog.StyleableAlertDialog;
import com.vellevio.workplace.core.browsing.path.LocalPathNotRecognizedException;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.errorhandling.FeedbackToast;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadFileDialogFragment extends DialogFragment {

	private static final String ARG_EXTRA_RESOLVE_INFO = "extraResolveInfo";
	private static final String ARG_INTENT = "intent";
	public static final String TAG = GenericUtils.getClassSimpleName(DownloadFileDialogFragment.class);

	private static final String ARG_PROGRESS = "progress";

	private ResolveInfo resolveInfo;
	private Intent intent;
	private ProgressBar progressBar;
	private TextView progressText;
	private FileInfo fileInfo;

	/**
	 * Requires fileInfo to be set, so it only runs after onCreateDialog has read the arguments. If
	 * the Downloads directory is not recognized as a local path, the exception is printed and no
	 * copy is started.
	 */
	private void startDownload() {
		Path[] paths = null;
		try {
			paths = new Path[] { fileInfo.getPath() };
			Path.AbstractLocal targetPath = Path.AbstractLocal.fromFullPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());

			ContextWrapper context = getActivity();
			context.startService(BrowsingService.Contract.createCopyIntent(context, paths, targetPath, false, null, false));
		} catch (LocalPathNotRecognizedException e) {
			e.printStackTrace();
		}
	}

	public static DownloadFileDialogFragment newInstance(FileInfo fileInfo, Intent intent, ResolveInfo resolveInfo) {
		Bundle args = new Bundle();
		args.putParcelable(ARG_EXTRA_RESOLVE_INFO, resolveInfo);
		args.putParcelable(ARG_INTENT, intent);
		// The same literal key is read back in onCreateDialog, so both places must change
		// together.
		args.putParcelable("extraFileInfo", fileInfo);

		DownloadFileDialogFragment downloadFileDialogFragment = new DownloadFileDialogFragment();
		downloadFileDialogFragment.setArguments(args);
		return downloadFileDialogFragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// progressBar is assigned in onCreateDialog, so this assumes the dialog was created before
		// state is saved.
		outState.putInt(ARG_PROGRESS, progressBar.getProgress());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		EventBus.getDefault().register(this);

		Bundle bundle = this.getArguments();

		ResolveInfo resolveInfo = bundle.getParcelable(ARG_EXTRA_RESOLVE_INFO);
		this.resolveInfo = resolveInfo;

		Intent intent = bundle.getParcelable(ARG_INTENT);
		this.intent = intent;

		FileInfo fileInfo = bundle.getParcelable("extraFileInfo");
		this.fileInfo = fileInfo;

		// A restored fragment skips the copy, so rotating the screen does not start a second
		// download; the saved progress is shown instead.
		if (savedInstanceState == null) {
			startDownload();
		}

		View blockingDownloadDialogView = activity.getLayoutInflater().inflate(R.layout.openin_blockingdownload_dialog, null);

		AlertDialog alertDialog = new StyleableAlertDialog(activity);
		alertDialog.setTitle(R.string.openin_download);
		alertDialog.setView(blockingDownloadDialogView);

		TextView fileNameView = (TextView) blockingDownloadDialogView.findViewById(R.id.brw_tv_open_in_file_name);
		fileNameView.setText(fileInfo.getName());

		this.progressText = (TextView) blockingDownloadDialogView.findViewById(R.id.brw_tv_open_in_progress_text);
		this.progressBar = (ProgressBar) blockingDownloadDialogView.findViewById(R.id.brw_pb_download_open_in);

		if (savedInstanceState != null) {
			progressBar.setProgress(savedInstanceState.getInt(ARG_PROGRESS, 0));
		}

		return alertDialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBlockingDownloadRequestEvent(BrowsingService.BlockingDownloadRequest blockingDownloadRequest) {
		// Copies of other files post the same event type, so the path comparison keeps this dialog
		// tied to its own file.
		if (blockingDownloadRequest.getPath().equals(fileInfo.getPath())) {
			ActivityInfo activity = resolveInfo.activityInfo;
			ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
			// Pointing the intent at the exact component sends it straight to the app the user
			// chose, without a chooser.
			intent.setComponent(name);
			String mimeType = ResolvingActivityDialog.getMimeType(fileInfo);
			String fileName = blockingDownloadRequest.getLocalPath();
			DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
			// The local copy is recorded as a completed download, with the display name as both
			// title and description, its MIME type and size, and no notification.
			downloadManager.addCompletedDownload(fileInfo.getDisplayName(), fileInfo.getDisplayName(), false, mimeType, fileName, fileInfo.getSize(), false);

			// The authority string must equal the one declared for the FileProvider, otherwise
			// getUriForFile throws.
			Uri uri = FileProvider.getUriForFile(getActivity(), "com.vellevio.workplace.core.fileprovider", new File(fileName));
			getActivity().grantUriPermission(activity.applicationInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			// A view intent carries the URI as data with a normalized type; any other action, such
			// as a share, gets it as EXTRA_STREAM.
			if (intent.getAction().equals(Intent.ACTION_VIEW)) {
				intent.setDataAndTypeAndNormalize(uri, mimeType);
			} else {
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setType(mimeType);
			}

			try {
				getActivity().startActivity(intent);
			} catch (Exception e) {
				new FeedbackToast(getActivity(), false, getString(R.string.opi_could_not_open)).show();
			}

			// The dialog closes after a matching completion whether or not the launch succeeded.
			dismiss();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProgressEvent(BrowsingService.ProgressEvent progressEvent) {
		if (progressEvent.getPath().equals(fileInfo.getPath())) {
			int progress = progressEvent.getProgress();
			progressBar.setProgress(progress);
			// A progress value of 42 shows as "42%".
			progressText.setText(Integer.toString(progress) + "%");
		}
	}

	/**
	 * Shows the dialog only if no fragment with the same tag is present yet, as every instance of this dialog starts its own download.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		if (manager.findFragmentByTag(tag) == null) {
			super.show(manager, tag);
		}
	}

}

/*
 * Shows a blocking "uploading" dialog while a file is copied into the ".print" folder under the
 * remote root, then fills the print job's directory and file name from where the copy landed. On
 * first creation the dialog starts the copy through BrowsingService; after that it learns what is
 * happening only from EventBus events. The bus registration made in onCreateDialog and removed in
 * onDestroy lets the two subscriber methods receive ProgressEvent and BlockingUploadRequest on the
 * main thread. Each event is ignored unless its path equals the dialog's file path. Progress is
 * kept across recreation through the saved instance state.
 */
package com.vellevio.workplace.core.printing.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.dialog.StyleableAlertDialog;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.printing.data.PrintJob;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UploadFileDialogFragment extends DialogFragment {
    public static final String TAG = GenericUtils.getClassSimpleName(UploadFileDialogFragment.class);

    /**
     * Bundle keys: progress is saved in the instance state, and the print job is passed in the
     * arguments.
     */
    private static final String PROGRESS_KEY = "progress";
    private static final String PRINT_JOB_KEY = "printjob";

    private FileInfo fileInfo;
    private PrintJob printJob;
    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * Passes both values through the arguments bundle so that the fragment can be rebuilt from
     * them after recreation.
     */
    public static UploadFileDialogFragment newInstance(FileInfo fileInfo, PrintJob printJob) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("extraFileInfo", fileInfo);
        arguments.putParcelable(PRINT_JOB_KEY, printJob);

        UploadFileDialogFragment fragment = new UploadFileDialogFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PROGRESS_KEY, progressBar.getProgress());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // Registration happens here, before any event can arrive, and is undone in onDestroy.
        EventBus.getDefault().register(this);
        Bundle arguments = getArguments();
        fileInfo = arguments.getParcelable("extraFileInfo");
        printJob = arguments.getParcelable(PRINT_JOB_KEY);

        // The copy is started only on first creation; a recreated dialog just keeps listening for
        // the events of the copy already running.
        if (savedInstanceState == null) {
            startUpload();
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogContent = inflater.inflate(R.layout.openin_blockingdownload_dialog, null);

        AlertDialog dialog = new StyleableAlertDialog(activity);
        dialog.setTitle(R.string.prt_uploading);
        dialog.setView(dialogContent);

        TextView nameText = (TextView) dialogContent.findViewById(R.id.brw_tv_open_in_file_name);
        nameText.setText(fileInfo.getName());

        progressText = (TextView) dialogContent.findViewById(R.id.brw_tv_open_in_progress_text);
        progressBar = (ProgressBar) dialogContent.findViewById(R.id.brw_pb_download_open_in);

        // Restores the last progress value so a recreated dialog does not drop back to zero before
        // the next ProgressEvent.
        if (savedInstanceState != null) {
            progressBar.setProgress(savedInstanceState.getInt(PROGRESS_KEY, 0));
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void startUpload() {
        Path path = fileInfo.getPath();
        Path[] srcPaths = new Path[]{path};
        final ContextWrapper context = getActivity();
        // Copies the single source path into ".print" under the remote root; progress and the
        // final location come back as events.
        context.startService(BrowsingService.Contract.createDefaultCopyIntent(context, srcPaths, Path.valueOf(Path.remoteRoot(), ".print")));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBlockingUploadRequestEvent(BlockingUploadRequest ev) {
        // Events for other files are dropped, so several uploads can run without updating each
        // other's dialogs.
        if (!ev.getPath().equals(fileInfo.getPath())) {
            return;
        }
        String totalPath = ev.getTotalPath();
        Log.e(TAG, "Total path: " + totalPath);
        // totalPath must contain a backslash; if it has none, lastIndexOf gives -1 and
        // substring(0, -1) throws. For example, "a\b\doc.pdf" gives directory "a\b" and file name
        // "doc.pdf".
        int slashIndex = totalPath.lastIndexOf("\\"); // path uses backslash separators
        String directory = totalPath.substring(0, slashIndex);
        String fileName = totalPath.substring(slashIndex + 1);

        printJob.setFileName(fileName);
        printJob.setDirectory(directory);
        // Closing the dialog is the only completion signal; the caller reads the location from the
        // print job it supplied.
        dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressEvent(ProgressEvent ev) {
        if (!ev.getPath().equals(fileInfo.getPath())) {
            return;
        }
        int progress = ev.getProgress();
        progressBar.setProgress(progress);
        progressText.setText(Integer.toString(progress) + "%");
    }

    @Override
    public void show(final FragmentManager manager, final String tag) {
        // Skips showing if a fragment with this tag is already attached, so repeated calls do not
        // stack duplicate dialogs.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }

    /**
     * Event carrying the source path and the full backslash-separated path where the uploaded file
     * ended up.
     */
    public static class BlockingUploadRequest {
        private final Path path;
        private final String totalPath;

        public BlockingUploadRequest(Path path, String totalPath) {
            this.path = path;
            this.totalPath = totalPath;
        }

        public Path getPath() {
            return path;
        }

        public String getTotalPath() {
            return totalPath;
        }
    }

    /**
     * Event carrying the source path and a progress value, which is shown as a percentage.
     */
    public static class ProgressEvent {
        private final Path path;
        private final int progress;

        public ProgressEvent(Path path, int progress) {
            this.path = path;
            this.progress = progress;
        }

        public int getProgress() {
            return progress;
        }

        public Path getPath() {
            return path;
        }
    }
}

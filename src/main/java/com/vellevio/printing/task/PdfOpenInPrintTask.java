package com.vellevio.printing.task;

import android.app.DownloadManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.vellevio.account.ccs.CCSAccount;
import com.vellevio.printing.service.CustomPrintJob;
import com.vellevio.printing.service.CustomUpload;

import java.io.File;

/**
 * this task takes the print job and generates a local PDF which will be stored in the public downloads directory
 * when finished, it adds the resulting PDF to android download manager
 */
public class PdfOpenInPrintTask extends AsyncTask<CustomPrintJob, Void, File> {

    private CCSAccount account;
    private CustomPrintJob printJob;
    private Context context;
    private PrintTaskCallback callback;

    /**
     * generic constructor
     *
     * @param context
     * @param account
     * @param callback
     */
    public PdfOpenInPrintTask(Context context, CCSAccount account, PrintTaskCallback callback) {
        this.context = context;
        this.account = account;
        this.callback = callback;
    }

    /**
     * the main job routine
     * here the pdf gets written to the public downloads directory
     *
     * @param printJobs
     * @return
     */
    @Override
    protected File doInBackground(CustomPrintJob... printJobs) {
        // the print job to process the data from
        printJob = printJobs[0];
        // the result file
        File file = null;
        // Any failure while writing or registering the file reports onFailure and cancels the
        // task. The job is then cancelled and onComplete is never called.
        try {
            // get the public download directory to write the pdf to
            File path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            // create the upload message
            CustomUpload customUpload = new CustomUpload(context, account,
                    null, printJob, null);
            // let the upload write into the directory
            // the result file is written into the provided path
            file = customUpload.writeJobToDirectory(path.getAbsolutePath());
            // add the completed file into the download manager
            DownloadManager downloadManager = (DownloadManager)
                    context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Registers the finished file with the system download manager so it appears in
            // Downloads. The file name serves as both title and description, and the two false
            // flags turn off media scanning and the notification.
            downloadManager.addCompletedDownload(file.getName(), file.getName(),
                    false, "application/pdf", file.getAbsolutePath(),
                    file.length(), false);
        } catch (Exception e) {
            // call the failure callback to notify the status to the UI
            callback.onFailure(e);
            cancel(true);
        }
        // After a failure this value is still returned, but it never reaches onPostExecute,
        // because the task was cancelled.
        return file;
    }

    /**
     * the job cancel method
     */
    @Override
    protected void onCancelled() {
        // regarding the job as canceled
        printJob.getPrintJob().cancel();
    }

    /**
     * this method get called when the main action was performed successfully
     * @param file
     */
    @Override
    protected void onPostExecute(File file) {
        // regarding the job as completed
        printJob.getPrintJob().complete();
        // use the callback to inform about the status in the UI
        callback.onComplete(file);
    }
}

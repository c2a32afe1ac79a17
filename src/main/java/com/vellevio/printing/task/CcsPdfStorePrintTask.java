package com.vellevio.printing.task;

import android.content.Context;
import android.os.AsyncTask;

import com.vellevio.account.ccs.CCSAccount;
import com.vellevio.android.httplibrary.request.faulttolerant.NetworkUpdateCallback;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.printing.service.CustomPrintJob;
import com.vellevio.printing.service.CustomUpload;

/**
 * this print task call the CCS to send the print job to fault tolerant store
 */
public class CcsPdfStorePrintTask extends AsyncTask<CustomPrintJob, Void, Void> {

    private static final String TAG = "CcsPdfStorePrintTask";
    private CCSAccount account;
    /**
     * This is the nested PrintTaskCallback below (onSuccess/onCancel). Inside this class it
     * shadows the package-level interface of the same name.
     */
    private PrintTaskCallback callback;
    /**
     * Set in doInBackground; both the cancel path and the success path read it before notifying
     * the callback.
     */
    private CustomPrintJob printJob;
    private Context context;

    /**
     * generic constructor
     *
     * @param context
     * @param account
     * @param callback
     */
    public CcsPdfStorePrintTask(Context context, CCSAccount account, PrintTaskCallback callback) {
        this.context = context;
        this.account = account;
        this.callback = callback;
    }

    /**
     * this is when the task was cancelled
     */
    @Override
    protected void onCancelled() {
        // regarding the job as canceled
        printJob.getPrintJob().cancel();
        // use the callback to encounter the status in the UI
        callback.onCancel();
    }

    /**
     * the main job routine
     * here the pdf gets uploaded to a fault tolerant pdf storage service
     * which is part of the cloud services (Printing Server, ...)
     *
     * @param printJobs
     * @return
     */
    @Override
    protected Void doInBackground(CustomPrintJob... printJobs) {
        // the print job to process the data from
        printJob = printJobs[0];
        // creating and performing the upload
        CustomUpload customUpload = new CustomUpload(context, account, "\\pdf", printJob, new NetworkUpdateCallback() {
            @Override
            public void onMessage(String message) {
                Logz.logDebug(TAG, "Upload Success !");
            }

            @Override
            public void onError(Exception e) {
                Logz.logDebug(TAG, "Upload Failed !");
                e.printStackTrace();
                // A failed upload cancels this task. AsyncTask then calls onCancelled instead of
                // onPostExecute, so the job is cancelled rather than completed, and the UI gets
                // onCancel.
                cancel(true);
            }

            @Override
            public void onProgress(int progress) {
                Logz.logDebug(TAG, "upload progress: " + progress);
            }
        });
        // If onError cancelled the task during this call, onPostExecute is skipped and onCancelled
        // runs instead.
        customUpload.uploadFaultTolerant();
        return null;
    }

    /**
     * this get called when the main action was performed successfully
     *
     * @param v
     */
    @Override
    protected void onPostExecute(Void v) {
        // regarding the status as done
        printJob.getPrintJob().complete();
        // use the callback to encounter the status in the UI
        callback.onSuccess();
    }

    /**
     * provide a print task callback interface to notify all the states of the task to the consumer
     */
    public interface PrintTaskCallback {

        /**
         * the success callback
         */
        void onSuccess();

        /**
         * the cancel callback
         */
        void onCancel();

    }
}

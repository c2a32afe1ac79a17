package com.vellevio.printing.task;

import android.content.Context;
import android.os.AsyncTask;

import com.vellevio.account.ccs.CCSAccount;
import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.request.faulttolerant.NetworkUpdateCallback;
import com.vellevio.android.httplibrary.request.printing.PrintRequester;
import com.vellevio.printing.service.CustomPrintJob;
import com.vellevio.printing.service.CustomUpload;

/**
 * this print task call the CCS to print a job to a printer
 */
public class CcsPrintTask extends AsyncTask<CustomPrintJob, Void, Void> {

    private CCSAccount account;
    /**
     * This is the package-level PrintTaskCallback (onComplete/onFailure), not the nested one in
     * CcsPdfStorePrintTask.
     */
    private PrintTaskCallback callback;
    private CustomPrintJob printJob;
    private Context context;

    /**
     * generic constructor
     * @param context
     * @param account
     * @param callback
     */
    public CcsPrintTask(Context context, CCSAccount account, PrintTaskCallback callback) {
        this.context = context;
        this.account = account;
        this.callback = callback;
    }

    /**
     * the job cancel method
     */
    @Override
    protected void onCancelled() {
        // regarding the job status as canceled
        printJob.getPrintJob().cancel();
    }

    /**
     * the main job routine
     * here the pdf gets uploaded to a fault tolerant pdf storage service
     * and afterwards a print request for the uploaded file is sent
     *
     * @param printJobs
     * @return
     */
    @Override
    protected Void doInBackground(CustomPrintJob... printJobs) {
        // the print job to process the data from
        printJob = printJobs[0];
        // creating the upload job
        CustomUpload customUpload = new CustomUpload(context, account, ".print", printJob, new NetworkUpdateCallback() {
            @Override
            public void onError(Exception e) {
                // Reports the upload error and then cancels, so onCancelled marks the job
                // cancelled and onComplete is never sent.
                CcsPrintTask.this.callback.onFailure(e);
                cancel(true);
            }
            @Override
            public void onProgress(int progress) {}
            @Override
            public void onMessage(String message) {}
        });
        // uploading
        customUpload.uploadFaultTolerant();
        // A failed upload has already been reported and cancelled the task.
        if (isCancelled()) {
            return null;
        }
        // printing
        PrintRequester printrequester = new PrintRequester(context, CCSAccountManager.getInstance());
        // The print request names the remote file the upload produced, so it has to come after
        // uploadFaultTolerant. Any exception is reported and cancels the task, which skips
        // onPostExecute.
        try {
            // create a print job which generates a CCS print request
            printrequester.sendPrintRequest(
                    ".print",
                    null,
                    customUpload.getRemoteFileName(),
                    printJob.getDestination(),
                    printJob.getCopies(),
                    printJob.getPriority(),
                    printJob.getFirstPage(),
                    printJob.getLastPage(),
                    printJob.getOrientation(),
                    printJob.getColorMode(),
                    4
            );
        } catch (Exception e) {
            CcsPrintTask.this.callback.onFailure(e);
            cancel(true);
        }
        // onPostExecute passes this null to onComplete, because the task's result type is Void.
        return null;
    }

    /**
     * this get called when the main action was performed successfully
     * @param v
     */
    @Override
    protected void onPostExecute(Void v) {
        // regarding the job status as completed
        printJob.getPrintJob().complete();
        // use the callback to encounter the status in the UI
        callback.onComplete(v);
    }
}

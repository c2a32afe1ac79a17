package com.vellevio.printing.task;

import android.content.Context;
import android.os.AsyncTask;

import com.vellevio.printing.service.CustomPrintJob;

/**
 * the basic print task is the base implementation for a print job
 * it completes the job when the task finished and cancels it when the task was cancelled
 */
abstract public class BasicPrintTask extends AsyncTask<CustomPrintJob, Void, Void> {

    /**
     * Assigned only in doInBackground; onPostExecute and onCancelled both read it to finish the
     * system print job.
     */
    private CustomPrintJob printJob;
    private Context context;

    /**
     * generic constructor
     * @param context
     */
    public BasicPrintTask(Context context) {
        this.context = context;
    }

    /**
     * the main job routine
     * keeps the print job for the completion and cancel handling
     *
     * @param printJobs
     * @return
     */
    @Override
    protected Void doInBackground(CustomPrintJob... printJobs) {
        // the print job to complete or cancel later on
        printJob = printJobs[0];
        // The base task does no work of its own. Returning here without a cancel leads straight to
        // onPostExecute, which marks the job complete.
        return null;
    }

    /**
     * this method get called when the main action was performed successfully
     *
     * @param v
     */
    @Override
    protected void onPostExecute(Void v) {
        // regarding the status as completed
        printJob.getPrintJob().complete();
    }

    /**
     * the job cancel method
     */
    @Override
    protected void onCancelled() {
        // regarding the status as cancelled
        printJob.getPrintJob().cancel();
    }
}

/*
 * Android print service that turns queued system print jobs into work for the account's print
 * tasks. Each queued job triggers a blocking account refresh that sets printingEnabled and
 * userAuthorized. Jobs failing that check are cancelled; the rest are started, stored in printJobs
 * and posted to the main-looper ServiceHandler. The handler looks up the chosen printer in the
 * discovery session and runs PdfOpenInPrintTask for color printers or CcsPrintTask for monochrome
 * ones. Task callbacks post back to the handler, which turns failures into job errors and then
 * runs finalizePrintJob to cancel jobs still started and remove them from printJobs.
 */
package com.vellevio.printing.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.ArrayMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.vellevio.account.ccs.CCSAccount;
import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.android.utilslibrary.notifications.NotificationHelper;
import com.vellevio.printing.R;
import com.vellevio.printing.task.CcsPrintTask;
import com.vellevio.printing.task.PdfOpenInPrintTask;
import com.vellevio.printing.task.PrintTaskCallback;
import com.vellevio.printing.task.RefreshCCSAccountTask;
import com.vellevio.printing.ui.PrintingNotificationChannels;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

public class CcsPrintService extends PrintService {

    private static final String TAG = "CcsPrintService";


    /**
     * Replaced from CCSAccountManager after each successful refresh and passed to the print tasks.
     */
    private CCSAccount account;

    /**
     * Set when the system creates a discovery session. handlePrintJob reads printers from it, so a
     * session must exist before a job is handled.
     */
    private CcsPrinterDiscoverySession discoverySession;
    /**
     * Created in onConnected. Every job step posts through it, so it must exist before the first
     * job arrives.
     */
    private Handler handler;

    /**
     * Jobs started by this service, keyed by id. An entry is added in onPrintJobQueued and removed
     * only in finalizePrintJob.
     */
    private Map<PrintJobId, PrintJob> printJobs = new ArrayMap<>();

    private boolean printingEnabled = true;

    /**
     * Starts false, so a job is cancelled unless a refresh has succeeded. printingEnabled starts
     * true and is changed only by a successful refresh.
     */
    private boolean userAuthorized = false;


    //some named constants for handler messages
    private class ServiceHandler extends Handler {
        public static final int MSG_PRINT_JOB = 1;
        public static final int MSG_PRINT_JOB_BY_ID = 2;
        public static final int MSG_FINALIZE_PRINT_JOB = 3;
        public static final int MSG_PRINT_TASK_EXCEPTION = 4;
        public static final int MSG_LOGON = 5;
        public static final int MSG_RESERVED_6 = 6;
        public static final int MSG_RESERVED_7 = 7;

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_PRINT_JOB: {
                    Logz.logDebug(TAG, "MSG_HANDLE_PRINT_JOB");
                    PrintJob printJob = (PrintJob) msg.obj;
                    handlePrintJob(printJob);
                }
                break;
                case MSG_PRINT_JOB_BY_ID: {
                    Logz.logDebug(TAG, "MSG_HANDLE_PRINT_JOB_BY_ID");
                    PrintJobId printJobId = (PrintJobId) msg.obj;
                    handlePrintJobById(printJobId);
                }
                break;
                case MSG_FINALIZE_PRINT_JOB: {
                    Logz.logDebug(TAG, "MSG_HANDLE_FINALIZE_PRINT_JOB");
                    PrintJob printJob = (PrintJob) msg.obj;
                    finalizePrintJob(printJob);
                }
                break;

                case MSG_PRINT_TASK_EXCEPTION: {
                    Logz.logDebug(TAG, "MSG_HANDLE_PRINT_TASK_EXCEPTION");
                    PrintJob printJob = (PrintJob) msg.obj;
                    // The failing job travels in obj and the exception travels in the data bundle
                    // under EXTRA_EXCEPTION.
                    Bundle data = msg.getData();
                    Throwable printException = (Throwable) data.getSerializable(EXTRA_EXCEPTION);
                    handlePrintFailure(printException, printJob);
                }
                break;

                case MSG_LOGON: {
                    Logz.logDebug(TAG, "MSG_HANDLE_LOGON");
                    showNoLoginNotification();
                }
                break;

            }
        }
    }


    public void showPrintingDisabledToast() {
        Logz.logDebug(TAG, "Android Printing disabled in console");
        Toast.makeText(this, getString(R.string.notification_printing_disabled_toast_text), Toast.LENGTH_LONG)
                .show();
    }

    public boolean isPrintingEnabled() {
        return printingEnabled;
    }

    public boolean isUserAuthorized() {
        return userAuthorized;
    }

    //refresh Ccs account and wait for the result
    public void refreshConfiguration() {
        // Starts the refresh on its own thread and joins it, so the caller, including the
        // main-thread handler, waits for that thread to end before reading the flags.
        Logz.logDebug(TAG, "refresh user configuration");

        RefreshCCSAccountTask.RefreshCCSAccountTaskCallback refreshCCSAccountTaskCallback = new RefreshCCSAccountTask.RefreshCCSAccountTaskCallback() {
            @Override
            public void onResult(Throwable exception) {
                if (exception != null) {
                    // A logon failure posts the no-login notification to the handler and revokes
                    // authorization. Other errors are only logged and leave both flags as they
                    // were.
                    if (exception instanceof LogonFailedException) {
                        handler.sendMessage(handler.obtainMessage(ServiceHandler.MSG_LOGON));
                        userAuthorized = false;
                    }
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    exception.printStackTrace(pw);
                    String sStackTrace = sw.toString();
                    Logz.logDebugTo(TAG, "refreshConfiguration error: " + sStackTrace, true, true);
                } else {
                    account = CCSAccountManager.getInstance().getCcsAccount(CcsPrintService.this);
                    userAuthorized = true;

                    // Printing counts as enabled only when the user may both print and use Android
                    // printing. Either right missing disables it.
                    if(account.getConfiguration().getUserRights().isAndroidPrintAllowed() && account.getConfiguration().getUserRights().isPrintingAllowed())
                    {
                        printingEnabled = true;

                    }
                    else
                    {
                        printingEnabled = false;
                    }
                }

                Logz.logDebug(TAG, "refreshConfiguration User authorized: " + isUserAuthorized() + " Android Print Server-side enabled: " + isPrintingEnabled());
            }
        };

        Thread refreshTask = new Thread(new RefreshCCSAccountTask(this, refreshCCSAccountTaskCallback));
        refreshTask.start();
        try {
            // we need to wait until the refresh finished
            refreshTask.join();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, so the flags may still reflect the previous
            // refresh.
            e.printStackTrace();
        }
    }

    @Override
    protected void onConnected() {
        //create handler on the main looper
        handler = new ServiceHandler(getMainLooper());
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        discoverySession = new CcsPrinterDiscoverySession(this);
        return discoverySession;
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        // Order matters here: refresh first, then check the flags, then start and record the job,
        // then post it.
        Logz.logDebug(TAG, "onPrintJobQueued");

        Logz.logDebug(TAG, "getActivePrintJobs: " + getActivePrintJobs().size() + " mPrintJobs: " + printJobs.size());

        //refresh user configuration
        refreshConfiguration();

        // Stop handling print job if printing is disabled
        // or user is not authorized
        if (!(isPrintingEnabled() && isUserAuthorized())) {
            printJob.cancel();

            // The disabled-printing toast takes precedence. The login notification appears only
            // when printing is enabled but the user is not authorized.
            if (!isPrintingEnabled()) {
                showPrintingDisabledToast();
            } else if (!isUserAuthorized()) {
                showNoLoginNotification();
            }

            return;
        }

        if (printJob.isQueued()) {
            printJob.start();
            // The job is stored before MSG_PRINT_JOB is posted, so handlePrintJobById can find it
            // and finalizePrintJob can remove it.
            printJobs.put(printJob.getId(), printJob);
            handler.sendMessage(handler.obtainMessage(ServiceHandler.MSG_PRINT_JOB, printJob));
        } else {
            Logz.logDebugTo(TAG, "PrintJob added with status NOT QUEUED. Should not happen.", true, true);
        }
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        Logz.logDebug(TAG, "onRequestCancelPrintJob");
        // The job is cancelled at once, and removal from printJobs happens later on the handler.
        printJob.cancel();
        handler.sendMessage(handler.obtainMessage(ServiceHandler.MSG_FINALIZE_PRINT_JOB, printJob));
    }

    public CCSAccount getAccount() {
        return account;
    }

    private void finalizePrintJob(PrintJob printJob) {
        Logz.logDebug(TAG, "finalize PrintJob");
        // A job still started, meaning neither completed nor failed, is cancelled so that it does
        // not remain open. Completed or failed jobs keep their state.
        if (printJob.isStarted() && !printJob.isCompleted() && !printJob.isFailed()) {
            Logz.logDebug(TAG, "PrintJob has no valid state for finalize. Set state to 'cancel'");
            printJob.cancel();
        }

        printJobs.remove(printJob.getId());
        Logz.logDebug(TAG, "PrintJob state: " + printJob.getInfo().getState());
        Logz.logDebug(TAG, "getActivePrintJobs: " + getActivePrintJobs().size() + " mPrintJobs: " + printJobs.size());
    }

    /**
     * Copies the Android job's document, printer id, copies and attributes into a CustomPrintJob
     * for the print tasks.
     */
    private CustomPrintJob createCustomPrintJob(PrintJob printJob) {
        CustomPrintJob customPrintJob = new CustomPrintJob();

        // Stays 0 unless the job carries the OPTION_DUPLEX advanced option.
        int duplexTypeSelected = 0;

        if (printJob.hasAdvancedOption(OPTION_DUPLEX)) {
            duplexTypeSelected = printJob.getAdvancedIntOption(OPTION_DUPLEX);
        }

        int convertedMediaSize = PrintPaperFormat.toPaperFormat(printJob.getInfo().getAttributes().getMediaSize());

        // toPaperFormat returns -1 when the media size has no match, and 9 is then used instead.
        if (convertedMediaSize == -1) {
            Logz.logDebug(TAG, "no valid paper format found auto set to ISO_A4");
            // ISO A4
            convertedMediaSize = 9;
        }

        customPrintJob.setFileDescriptor(printJob.getDocument().getData());
        customPrintJob.setDataSize(printJob.getDocument().getInfo().getDataSize());
        customPrintJob.setPrintJob(printJob);
        customPrintJob.setDestination(printJob.getInfo().getPrinterId().getLocalId());
        customPrintJob.setCopies(printJob.getInfo().getCopies());
        customPrintJob.setLastPage(duplexTypeSelected);
        customPrintJob.setFirstPage(1);
        customPrintJob.setOrientation(convertedMediaSize);
        customPrintJob.setColorMode(printJob.getInfo().getAttributes().getResolution().getHorizontalDpi());

        // Color jobs get priority 2, and every other color mode gets 1.
        if (printJob.getInfo().getAttributes().getColorMode() == PrintAttributes.COLOR_MODE_COLOR) {
            customPrintJob.setPriority(2);
        } else {
            customPrintJob.setPriority(1);
        }

        return customPrintJob;
    }

    public void showNoLoginNotification() {
        Logz.logDebug(TAG, "no login found");

        boolean launchApp = false;

        Intent launchIntent = new Intent();
        PackageManager packetManager = this.getPackageManager();

        try {
            //try getting the launch intent of the application
            launchIntent = packetManager.getLaunchIntentForPackage(this.getPackageName());
            // A null launch intent is turned into NameNotFoundException so that both cases share
            // the catch below. The notification is then built without a tap action.
            if(launchIntent != null)
            {
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchApp = true;
            }
            else
            {
               throw new PackageManager.NameNotFoundException();
            }
        } catch (PackageManager.NameNotFoundException e) {
            //if this does not work, we are not able to create an app intent but still want to see notification
            e.printStackTrace();
        }

        NotificationCompat.Builder notificationBuilder = NotificationHelper.createBuilder(getApplicationContext(), PrintingNotificationChannels.PRINTING);
        notificationBuilder.setSmallIcon(R.drawable.notification_icon_print);
        notificationBuilder.setContentTitle(getString(R.string.notification_no_logon_title));
        notificationBuilder.setContentText(getString(R.string.notification_no_logon_text));
        if(launchApp)
        {
            // Tapping the notification opens the app's launcher activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
        }

        NotificationHelper.notify(getApplicationContext(), 1, notificationBuilder.build());


        // The user might not see the notification so show a toast as well
        Toast.makeText(this, getString(R.string.notification_no_logon_toast_text), Toast.LENGTH_LONG)
                .show();
    }


    private void handlePrintJobById(PrintJobId printJobId) {
        // Ids not in the map, for example jobs already finalized, are silently ignored.
        if (printJobs.containsKey(printJobId)) {
            handlePrintJob(printJobs.get(printJobId));
        }
    }


    private void handlePrintFailure(Throwable e, PrintJob printJob) {
        Logz.logDebugWithThrowableTo(TAG, "PrintJob printing FAILED", e, true, true);
        boolean setToFailed = true;
        String errorMessage = getString(R.string.print_error_unknown_error);

        // determine the appropriate error message depending the exception
        if (e instanceof ConnectFailedException || e instanceof XCBStatusException || e instanceof HttpResponseException) {
            errorMessage = getString(R.string.print_error_network);
        }
        else if (e instanceof ServerLicenseException) {
            errorMessage = getString(R.string.print_error_server_license);
        }
        else if (e instanceof NotificationException) {
            errorMessage = getString(R.string.print_error_notification_error);
        }
        else if (e instanceof LogonFailedException) {
            // A logon failure does not fail the job. The finalize step that follows sees the job
            // still started and cancels it instead.
            setToFailed = false;
            showNoLoginNotification();
        }

        if (setToFailed) {
            printJob.fail(errorMessage);
        }

        // Try to finalize the job anyway, maybe some intermediate state has to be fixed
        handler.sendMessage(handler.obtainMessage(ServiceHandler.MSG_FINALIZE_PRINT_JOB, printJob));
    }


    private void handlePrintJob(PrintJob printJob) {
        //refresh user configuration
        refreshConfiguration();


        //retrieve printer from current ccs configuration
        DiscoveryPrinter printer = discoverySession.getDiscoveryPrinter(printJob.getInfo().getPrinterId());

        // create custom print job from android print job
        CustomPrintJob customPrintJob = createCustomPrintJob(printJob);
        // Color marks the PDF printer and monochrome marks the server printers. A printer with any
        // other mode starts no task, and the job stays started.
        switch (printer.getSupportedColorModes()) {
            case PrintAttributes.COLOR_MODE_COLOR:
                new PdfOpenInPrintTask(this, account, new PrintTaskCallback() {
                    @Override
                    public void onComplete(Object result) {
                        //show the intent for uploading the file
                        File pdfFile = (File)result;

                        // set the open in intent to allow third party apps to handle the receiving of the pdf
                        Intent intent = new Intent(CcsPrintService.ACTION_PDF_UPLOAD);
                        // Needed because the activity is started from a service, which has no
                        // activity task of its own.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // make the file accessible to other apps through the FileProvider
                        Uri file = FileProvider.getUriForFile(
                                getApplicationContext(),
                                "com.vellevio.workplace.core.fileprovider",
                                pdfFile
                        );

                        Context context = getApplicationContext();
                        // Grants read and write on the file's URI to this app's own package.
                        context.grantUriPermission(getPackageName(), file, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(file);
                        // Lets the activity that receives the intent read the PDF through the
                        // content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivity(intent);

                        // Finalizes after the open-in activity is launched, without waiting for it
                        // to finish.
                        handler.sendMessage(handler.obtainMessage(ServiceHandler.MSG_FINALIZE_PRINT_JOB, printJob));
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        Bundle b = new Bundle();
                        // The exception is packed into the message so that the handler can choose
                        // the error text on the main thread.
                        b.putSerializable(EXTRA_EXCEPTION, e);
                        Message message = handler.obtainMessage();
                        message.what = ServiceHandler.MSG_PRINT_TASK_EXCEPTION;
                        message.obj = printJob;
                        message.setData(b);
                        handler.sendMessage(message);
                    }
                }).execute(customPrintJob);
                break;
            case PrintAttributes.COLOR_MODE_MONOCHROME:
                new CcsPrintTask(this, account, new PrintTaskCallback() {
                    @Override
                    public void onComplete(Object result) {
                        handler.sendMessage(handler.obtainMessage(ServiceHandler.MSG_FINALIZE_PRINT_JOB, printJob));
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        Bundle b = new Bundle();
                        b.putSerializable(EXTRA_EXCEPTION, e);
                        Message message = handler.obtainMessage();
                        message.what = ServiceHandler.MSG_PRINT_TASK_EXCEPTION;
                        message.obj = printJob;
                        message.setData(b);
                        handler.sendMessage(message);
                    }
                }).execute(customPrintJob);
                break;
        }
    }


    /**
     * Key of the advanced int option that createCustomPrintJob reads for the duplex selection.
     */
    public static final String OPTION_DUPLEX = "option_duplex";

    /**
     * Action of the intent that offers the generated PDF to other apps.
     */
    public static final String ACTION_PDF_UPLOAD = "com.vellevio.android.PDFUPLOAD";

    /**
     * Bundle key for the task exception carried by MSG_PRINT_TASK_EXCEPTION messages.
     */
    public static final String EXTRA_EXCEPTION = "exception";

}

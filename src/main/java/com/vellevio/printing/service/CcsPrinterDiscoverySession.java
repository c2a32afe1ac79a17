/*
 * Runs printer discovery for the print framework. Each round refreshes the service configuration,
 * starts two background discovery runnables and merges what they report into the printers the
 * session publishes. Worker threads report back through onDiscoveryStateChanged, which only
 * decrements the shared runningThreads count and posts messages. All list changes happen in
 * DiscoveryHandler on the service's main looper. When the count reaches zero, a finalize message
 * notifies the DiscoveryState observers, which prune printers not seen this round, recheck
 * validated ids or schedule the next loop round, each removing itself after one call.
 */
package com.vellevio.printing.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;
import android.util.ArrayMap;

import com.vellevio.account.ccs.CCSAccount;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.printing.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CcsPrinterDiscoverySession extends PrinterDiscoverySession implements PrinterDiscoveryCallback {

    private static final String TAG = CcsPrinterDiscoverySession.class.getSimpleName();

    /**
     * Holds one-shot observers that run when a discovery round finalizes.
     */
    private DiscoveryState discoveryState;
    private CcsPrintService printService;

    /**
     * Ids reported in the current round only; cleared at the start of each round and compared by
     * local id when pruning.
     */
    private List<PrinterId> sessionFoundPrinterIds;
    /**
     * Gates rescheduling in startDiscoveryLoop; onStopPrinterDiscovery clears it.
     */
    private boolean discoveryLoopActive;
    /**
     * Number of discovery runnables that have not yet reported; set to 2 per round and decremented
     * once per callback, so zero means the round is done.
     */
    private int runningThreads = 0;

    private Handler handler;
    /**
     * Printers published so far, kept across rounds and unique by local id; pruned by
     * removeUnregisteredPrinters.
     */
    private List<PrinterInfo> printerInfos;
    /**
     * Maps each published PrinterId to the DiscoveryPrinter it was built from, for
     * getDiscoveryPrinter.
     */
    private Map<PrinterId, DiscoveryPrinter> discoveryPrinterMap;

    private CCSAccount account;

    /**
     * Pause between loop rounds, in milliseconds.
     */
    public static final long LOOP_DELAY_MS = 5000;
    /**
     * Only read by the log line in onStartPrinterDiscovery.
     */
    public static final boolean ADD_PRINTERS_IN_BLOCK = false;

    public CcsPrinterDiscoverySession(CcsPrintService printService) {
        discoveryLoopActive = false;
        this.printService = printService;
        // Bound to the service's main looper, so every message, and with it every change to the
        // lists below, runs on that one thread.
        handler = new DiscoveryHandler(printService.getMainLooper());

        printerInfos = new ArrayList<>();
        sessionFoundPrinterIds = new ArrayList<>();
        discoveryPrinterMap = new ArrayMap<>();
        discoveryState = new DiscoveryState();
    }

    @Override
    public void onDestroy() {
        Logz.logDebug(TAG, "onDestroy");
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> list) {
        Logz.logDebug(TAG, "onStartPrinterDiscovery");
        Logz.logDebug(TAG, "Parameters: " + "ADD_PRINTERS_IN_BLOCK=" + ADD_PRINTERS_IN_BLOCK + " runningThreads: " + runningThreads);

        // Posted instead of called directly so the round starts on the handler thread, like every
        // other state change.
        handler.sendMessage(handler.obtainMessage(DiscoveryHandler.MSG_START_CCS_DISCOVERY));
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
        Logz.logDebug(TAG, "onStartPrinterStateTracking");
    }

    @Override
    public void onStopPrinterDiscovery() {
        Logz.logDebug(TAG, "onStopPrinterDiscovery");
        discoveryLoopActive = false;
        // Drops queued loop and start messages; runnables already started still report and can
        // still finalize a round.
        handler.removeMessages(DiscoveryHandler.MSG_START_CCS_DISCOVERY_LOOP);
        handler.removeMessages(DiscoveryHandler.MSG_START_CCS_DISCOVERY);
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {
        Logz.logDebug(TAG, "onStopPrinterStateTracking");
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIdList) {
        // Deferred to the handler thread, where all other list updates run.
        Message message = handler.obtainMessage(DiscoveryHandler.MSG_VALIDATE_PRINTERS, printerIdList);
        handler.sendMessage(message);
    }

    private final class DiscoveryHandler extends Handler {

        public static final int MSG_DISCOVERY_SUCCESS = 1;
        public static final int MSG_START_CCS_DISCOVERY = 2;
        public static final int MSG_DISCOVERY_FINALIZE = 3;
        public static final int MSG_VALIDATE_PRINTERS = 4;
        public static final int MSG_DISCOVERY_FAILED = 5;
        public static final int MSG_START_CCS_DISCOVERY_LOOP = 6;
        public static final int MSG_LOGON_FAILED = 7;

        public DiscoveryHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISCOVERY_SUCCESS:
                    Logz.logDebug(TAG, "MSG_DISCOVERY_SUCCESS");
                    // msg.obj is the runnable that reported; its getPrinters holds that run's
                    // printers.
                    final BasicPrinterDiscovery driver = (BasicPrinterDiscovery) msg.obj;
                    addDiscoveredPrinters(driver.getPrinters());
                    break;

                case MSG_DISCOVERY_FAILED:
                    Logz.logDebug(TAG, "MSG_DISCOVERY_FAILED");
                    onDiscoveryFailed();
                    break;

                case MSG_VALIDATE_PRINTERS:
                    Logz.logDebug(TAG, "MSG_VALIDATE_PRINTERS");
                    List<PrinterId>  printerIdList = (List<PrinterId>) msg.obj;
                    validatePrinters(printerIdList);
                    break;

                // Finalizing only notifies observers and logs counts; pruning and rescheduling
                // live in the observers.
                case MSG_DISCOVERY_FINALIZE:
                    Logz.logDebug(TAG, "MSG_DISCOVERY_FINALIZE");
                    logDebugState();
                    break;

                case MSG_START_CCS_DISCOVERY:
                    Logz.logDebug(TAG, "MSG_START_CCS_DISCOVERY");
                    startCcsDiscovery();
                    break;

                case MSG_START_CCS_DISCOVERY_LOOP:
                    Logz.logDebug(TAG, "MSG_START_CCS_DISCOVERY_LOOP");
                    startDiscoveryLoop();
                    break;

                // Posted in addition to MSG_DISCOVERY_FAILED when the run's error is a
                // LogonFailedException.
                case DiscoveryHandler.MSG_LOGON_FAILED:
                    Logz.logDebug(TAG, "MSG_LOGON_FAILED");
                    handleLogonFailure();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Runs the pending observers first, then logs the collection sizes.
     */
    private void logDebugState() {
        discoveryState.notifyObservers();

        Logz.logDebug(TAG, "printer discovery session debug:");
        Logz.logDebug(TAG, "getPrinters: " + getPrinters().size() + " " +
                "mDiscoveryPrinterMap: " + discoveryPrinterMap.size() + " " +
                "mPrinterInfos: " + printerInfos.size() + " " +
                "mSessionFoundPrinterIds: " + sessionFoundPrinterIds.size());
    }

    private void handleLogonFailure() {
        printService.showNoLoginNotification();
    }

    /**
     * Starts one round. An unauthorized user gets a notification and no runnables start. With
     * printing disabled, sessionFoundPrinterIds has just been cleared, so
     * removeUnregisteredPrinters removes every published printer before the toast. Otherwise the
     * PDF store and CCS runnables each get their own thread.
     */
    private void startCcsDiscovery() {
        printService.refreshConfiguration();
        account = printService.getAccount();
        // Cleared before the checks so the disabled-printing branch below sees an empty found
        // list.
        sessionFoundPrinterIds.clear();

        if (!printService.isUserAuthorized()) {
            printService.showNoLoginNotification();
            return;
        } else if (!printService.isPrintingEnabled() && printService.isUserAuthorized()) {
            removeUnregisteredPrinters();
            printService.showPrintingDisabledToast();
            return;
        }

        List<Thread> threads = new ArrayList<>();
        CcsPdfStorePrinterDiscovery pdfStorePrinterDiscovery = new CcsPdfStorePrinterDiscovery(this, printService, account, printService.getString(R.string.pdf_store_name));
        CcsPrinterDiscovery ccsPrinterDiscovery = new CcsPrinterDiscovery(this, printService, account);
        threads.add(new Thread(pdfStorePrinterDiscovery));
        threads.add(new Thread(ccsPrinterDiscovery));
        // Set before any thread starts so an early callback cannot decrement from a stale count.
        runningThreads = threads.size();
        for (Thread thread : threads) {
            thread.start();
        }

        // The finalize that fires this observer can only be handled after this method returns,
        // since it is posted from the same handler thread. On that finalize it drops published
        // printers not reported this round, then unregisters itself.
        discoveryState.registerObserver(new DiscoveryObserver() {
            @Override
            public void onDiscoveryFinished() {
                Logz.logDebug(TAG, "printer discovery has finished");
                removeUnregisteredPrinters();
                discoveryState.unregisterObserver(this);
            }
        });
    }

    /**
     * Starts a round if none is running, then registers an observer that reposts this loop message
     * after LOOP_DELAY_MS while discoveryLoopActive is true, giving one round per finalize plus
     * the delay.
     */
    private void startDiscoveryLoop() {
        if (!hasRunningThreads()) {
            handler.sendMessage(handler.obtainMessage(DiscoveryHandler.MSG_START_CCS_DISCOVERY));
        }
        discoveryState.registerObserver(new DiscoveryObserver() {
            @Override
            public void onDiscoveryFinished() {
                if (discoveryLoopActive) {
                    handler.sendMessageDelayed(handler.obtainMessage(DiscoveryHandler.MSG_START_CCS_DISCOVERY_LOOP),
                            LOOP_DELAY_MS);
                }
                discoveryState.unregisterObserver(this);
            }
        });
    }

    private boolean hasRunningThreads() {
        return runningThreads > 0;
    }

    /**
     * Removes every printer the framework lists for this session, then empties both local
     * collections.
     */
    private void removeAllPrinters() {
        Logz.logDebug(TAG, "remove all registered printers");
        List<PrinterId> list = new ArrayList<>();
        List<PrinterInfo> printers = getPrinters();
        for (PrinterInfo printer : printers) {
            list.add(printer.getId());
        }
        removePrinters(list);
        printerInfos.clear();
        discoveryPrinterMap.clear();
    }

    /**
     * Drops from printerInfos and discoveryPrinterMap each entry whose local id is missing from
     * sessionFoundPrinterIds, then removes them from the framework in one call. Example: published
     * A and B, and this round found only A, so B is removed.
     */
    private void removeUnregisteredPrinters() {
        List<PrinterId> removeList = new ArrayList<>();
        // remove not found
        for (Iterator<PrinterInfo> iterator = printerInfos.iterator(); iterator.hasNext(); ) {
            PrinterInfo printerInfo = iterator.next();
            boolean found = false;
            for (PrinterId printerId : sessionFoundPrinterIds) {
                // Matches on local id, not on the whole PrinterId.
                if (printerId.getLocalId().equals(printerInfo.getId().getLocalId())) {
                    found = true;
                }
            }
            if (!found) {
                discoveryPrinterMap.remove(printerInfo.getId());
                // Removing through the iterator avoids ConcurrentModificationException while
                // looping over printerInfos.
                iterator.remove();
                removeList.add(printerInfo.getId());
            }
        }

        removePrinters(removeList);
    }

    /**
     * Merges this run's printers into printerInfos and republishes the whole accumulated list, so
     * printers from the other runnable are passed again too.
     */
    private void addDiscoveredPrinters(List<DiscoveryPrinter> printers) {
        createPrinterInfos(printers);
        addPrinters(printerInfos);

        // Example: with two runnables, the first success is handled at runningThreads 1 and waits;
        // the second callback brings it to 0 and its message posts the finalize. If both callbacks
        // land before either message is handled, both messages post a finalize; observers
        // unregister on the first one, so the second only logs.
        if (!hasRunningThreads()) {
            handler.sendMessage(handler.obtainMessage(DiscoveryHandler.MSG_DISCOVERY_FINALIZE));
        }
    }

    @Override
    public void onDiscoveryStateChanged(BasicPrinterDiscovery basicPrinterDiscovery, int state) {
        // Callbacks arrive from the two worker threads, so the decrement is locked.
        synchronized (this) {
            runningThreads--;
        }

        // State 1 means success and 2 means failure. Any other code still uses up one
        // running-thread slot but posts nothing.
        switch (state) {
            case 1: { // discovery successful
                Message message = handler.obtainMessage(DiscoveryHandler.MSG_DISCOVERY_SUCCESS, basicPrinterDiscovery);
                handler.sendMessage(message);
                break;
            }

            case 2: { // discovery failed
                Message message = handler.obtainMessage(DiscoveryHandler.MSG_DISCOVERY_FAILED, basicPrinterDiscovery);
                handler.sendMessage(message);
                // Only a LogonFailedException adds the login-notification message.
                if (basicPrinterDiscovery.getError() != null) {
                    Logz.logDebugWithThrowableTo(TAG, "printerDiscoveryCallback STATE_PRINTER_DISCOVERY_FAILED", basicPrinterDiscovery.getError(), true, true);
                    if (basicPrinterDiscovery.getError() instanceof LogonFailedException) {
                        Message logonFailedMessage = handler.obtainMessage(DiscoveryHandler.MSG_LOGON_FAILED);
                        handler.sendMessage(logonFailedMessage);
                    }
                }
                break;
            }
        }
    }

    /**
     * A failed runnable can be the last one to report, so it finalizes the round the same way a
     * success does.
     */
    private void onDiscoveryFailed() {
        if (!hasRunningThreads()) {
            handler.sendMessage(handler.obtainMessage(DiscoveryHandler.MSG_DISCOVERY_FINALIZE));
        }
    }

    /**
     * Registers an observer that, on the next finalize, removes each requested id whose local id
     * is not among the framework's current printers. It then starts a round if none is running;
     * while a round is running, the observer fires on that round's finalize.
     */
    private void validatePrinters(final List<PrinterId> printerIdList) {
        Logz.logDebug(TAG, "onValidatePrinters");

        discoveryState.registerObserver(new DiscoveryObserver() {
            @Override
            public void onDiscoveryFinished() {
                List<PrinterId> removeList = new ArrayList<>();
                for (PrinterId printerId : printerIdList) {
                    boolean found = false;
                    for (PrinterInfo printerInfo : getPrinters()) {
                        if (printerId.getLocalId().equals(printerInfo.getId().getLocalId())) {
                            found = true;
                        }
                    }
                    if (!found) {
                        Logz.logDebug(TAG, "removed not registered printer " + printerId.getLocalId());
                        removeList.add(printerId);
                    }
                }
                removePrinters(removeList);
                discoveryState.unregisterObserver(this);
            }
        });

        if (!hasRunningThreads()) {
            handler.sendMessage(handler.obtainMessage(DiscoveryHandler.MSG_START_CCS_DISCOVERY));
        }
    }

    /**
     * Builds one idle PrinterInfo per printer, with color modes, minimum margins, media sizes and
     * resolutions taken from the DiscoveryPrinter. Every id goes into sessionFoundPrinterIds and
     * the map. printerInfos gains it only when no entry has the same local id, so an already
     * listed printer keeps its earlier PrinterInfo while the map holds the newer DiscoveryPrinter.
     */
    public void createPrinterInfos(List<DiscoveryPrinter> basicPrinters) {
        List<PrinterInfo> printerInfos = new ArrayList<>();
        for (DiscoveryPrinter basicPrinter : basicPrinters) {

            Logz.logDebug(TAG, "create PrinterInfo for discovered printer " + basicPrinter.getDisplayName() + " " + basicPrinter.getLocalId());

            // The service turns the printer's local id into a framework PrinterId.
            PrinterId printerId = printService.generatePrinterId(basicPrinter.getLocalId());

            PrinterInfo.Builder builder = new PrinterInfo.Builder(printerId, basicPrinter.getDisplayName(), PrinterInfo.STATUS_IDLE);

            PrinterCapabilitiesInfo.Builder capabilities = new PrinterCapabilitiesInfo.Builder(printerId);

            // set capabilities colors
            capabilities.setColorModes(basicPrinter.getSupportedColorModes(), basicPrinter.getDefaultColorMode());

            capabilities.setMinMargins(basicPrinter.getMargins());

            // set supported paper formats
            List<PrintAttributes.MediaSize> mediaSizes = basicPrinter.getMediaSizes();
            for (PrintAttributes.MediaSize mediaSize : mediaSizes) {
                // The default is picked by reference: only the entry that is the same object as
                // getDefaultMediaSize is flagged. For example, the list [A4, A1, A2, A3] with
                // default A4 flags just A4.
                capabilities.addMediaSize(mediaSize, mediaSize == basicPrinter.getDefaultMediaSize());
            }

            for (PrintAttributes.Resolution resolution : basicPrinter.getResolutions()) {
                // Same reference test for the default resolution.
                capabilities.addResolution(resolution, resolution == basicPrinter.getDefaultResolution());
            }

            builder.setCapabilities(capabilities.build());
            PrinterInfo printer = builder.build();
            sessionFoundPrinterIds.add(printer.getId());

            discoveryPrinterMap.put(printer.getId(), basicPrinter);

            boolean addNewPrinter = true;

            for (int i=0;i<this.printerInfos.size();i++) {
                if (this.printerInfos.get(i).getId().getLocalId().equals(printer.getId().getLocalId())){
                    addNewPrinter = false;
                    break;
                }
            }

            if (addNewPrinter)
                this.printerInfos.add(printer);
        }
    }

    /**
     * Returns null for ids that were never published or have been pruned.
     */
    public DiscoveryPrinter getDiscoveryPrinter(PrinterId printerId) {
        return discoveryPrinterMap.get(printerId);
    }

    // region Observer
    private class DiscoveryState {

        /**
         * Copy-on-write lets an observer unregister itself inside notifyObservers without
         * disturbing the loop in progress.
         */
        private List<DiscoveryObserver> observers = new CopyOnWriteArrayList<>();

        /**
         * Runs on the handler thread; every observer in this class unregisters itself, so each
         * fires once.
         */
        public void notifyObservers() {
            Logz.logDebug(TAG, observers.size() + " observers were notified");
            for (DiscoveryObserver observer : observers) {
                observer.onDiscoveryFinished();
            }
        }

        /**
         * Removes one matching entry; an unknown observer is ignored.
         */
        public void unregisterObserver(DiscoveryObserver observer) {
            Logz.logDebug(TAG, "unregister observer");
            if (observers.contains(observer)) {
                observers.remove(observer);
            }
        }

        public void registerObserver(DiscoveryObserver observer) {
            observers.add(observer);
        }
    }

    private interface DiscoveryObserver {

        void onDiscoveryFinished();
    }
    // end region
}

/*
 * Base for printer discovery jobs run as a Runnable. Subclasses fill the printer list through
 * addPrinter inside discover(). run() then reports STATE_SUCCESS, or STATE_FAILED with the
 * underlying error, to the callback given at construction.
 */
package com.vellevio.printing.service;

import java.util.ArrayList;
import java.util.List;

public abstract class BasicPrinterDiscovery implements Runnable {

    private PrinterDiscoveryCallback callback;
    private List<DiscoveryPrinter> printers = new ArrayList<>();
    private Throwable error;

    public static final int STATE_SUCCESS = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_CANCELLED = 3;

    public BasicPrinterDiscovery(PrinterDiscoveryCallback callback) {
        this.callback = callback;
    }

    public List<DiscoveryPrinter> getPrinters() {
        return printers;
    }

    public Throwable getError() {
        return error;
    }

    public abstract void discover() throws DiscoveryFailedException;

    /**
     * Callbacks fire on whichever thread runs this Runnable.
     */
    @Override
    public void run() {
        try {
            // A DiscoveryFailedException is unwrapped to its cause, so callers see, for example,
            // the LogonFailedException instead of its wrapper.
            discover();
            //we finished our work -> set state to success
            setState(STATE_SUCCESS);
        } catch (DiscoveryFailedException e) {
            //propagate error
            notifyState(STATE_FAILED, e.getCause() != null ? e.getCause() : e);
        } catch (Exception e) {
            notifyState(STATE_FAILED, e.getCause() != null ? e.getCause() : e);
        }
    }

    public void addPrinter(DiscoveryPrinter printer) {
        printers.add(printer);
    }

    public void notifyState(int state, Throwable error) {
        // The error is stored before the callback runs, so the callback can read it through
        // getError(). setState passes null, which clears it.
        this.error = error;
        callback.onDiscoveryStateChanged(this, state);
    }

    public void setState(int state) {
        notifyState(state, null);
    }
}

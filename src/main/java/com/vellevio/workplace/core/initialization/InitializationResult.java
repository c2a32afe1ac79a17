package com.vellevio.workplace.core.initialization;

import android.os.Bundle;

/**
 * The outcome of the start-up: a result code (0 and 1 logged on, 2 log-on or configuration
 * needed, 5 account removed, -1 failed), the bundle that goes with it and the failure's cause.
 */
public class InitializationResult {

    private final int resultCode;
    private final Bundle bundle;
    private final Exception exception;

    public InitializationResult(int resultCode, Bundle bundle) {
        this(resultCode, bundle, null);
    }

    public InitializationResult(int resultCode, Bundle bundle, Exception exception) {
        this.resultCode = resultCode;
        this.bundle = bundle;
        this.exception = exception;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public Exception getException() {
        return exception;
    }
}

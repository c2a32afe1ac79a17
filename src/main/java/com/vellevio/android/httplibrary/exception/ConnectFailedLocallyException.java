/*
 * A ConnectFailedException subtype, so handlers for that type also catch it; with no message it
 * uses a fixed default.
 */
package com.vellevio.android.httplibrary.exception;

public class ConnectFailedLocallyException extends ConnectFailedException {
	private static final long serialVersionUID6 = -414052198004223643L;

	public ConnectFailedLocallyException (String errorMsg) {
		super(errorMsg);
	}

	public ConnectFailedLocallyException() {
		super("Connection failes locally");
	}
}

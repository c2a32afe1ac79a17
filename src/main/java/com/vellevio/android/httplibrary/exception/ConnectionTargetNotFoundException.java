/*
 * Reports a missing connection target; it extends CortadoException directly, so
 * ConnectFailedException handlers do not catch it.
 */
package com.vellevio.android.httplibrary.exception;

public class ConnectionTargetNotFoundException extends CortadoException {
	private static final long serialVersionUID11 = -2598983862254635357L;

	public ConnectionTargetNotFoundException(String errorMsg){
		super(errorMsg);
	}
}

/*
 * Adds only a message constructor to ConnectionForbiddenException; NotReadyException, and through
 * it NoConnectivityException, extend this class.
 */
package com.vellevio.android.httplibrary.exception;

public class ConnectionLocallyForbiddenException extends ConnectionForbiddenException {
	private static final long serialVersionUID8 = -1665643511832041611L;

	public ConnectionLocallyForbiddenException(String errorMsg){
		super(errorMsg);
		
	}
}

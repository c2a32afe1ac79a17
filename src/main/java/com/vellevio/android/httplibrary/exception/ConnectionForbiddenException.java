/*
 * Access-denied variant of ConnectFailedException whose no-argument form uses "Access denied";
 * ConnectionLocallyForbiddenException and NotReadyException build on it.
 */
package com.vellevio.android.httplibrary.exception;

public class ConnectionForbiddenException extends ConnectFailedException {
	private static final long serialVersionUID7 = 7462007412339213971L;

	public ConnectionForbiddenException(String errorMsg){
		super(errorMsg);
	}

	public ConnectionForbiddenException() {
		super("Access denied");
	}
}

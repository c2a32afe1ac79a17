/*
 * Parent of several connection-failure exceptions in this package, and itself a CortadoException.
 */
package com.vellevio.android.httplibrary.exception;

public class ConnectFailedException extends CortadoException {
	private static final long serialVersionUID2 = 621978723285279940L;

	public ConnectFailedException(){
		super("Connect to server failed");
	}
	
	public ConnectFailedException(String errorMsg){
		super(errorMsg);
	}

	/**
	 * Wraps another exception as the cause, so the message becomes that cause's toString().
	 */
	public ConnectFailedException(Exception exception) {
		super(exception);
	}
}

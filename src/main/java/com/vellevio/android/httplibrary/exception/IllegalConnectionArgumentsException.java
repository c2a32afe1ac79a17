/*
 * A ConnectFailedException that takes only a message, so connection-failure handlers also catch
 * this type.
 */
package com.vellevio.android.httplibrary.exception;

public class IllegalConnectionArgumentsException extends ConnectFailedException {

	private static final long serialVersionUID18 = 7077131262381317918L;

	public IllegalConnectionArgumentsException(String msg) {
		super(msg);
	}
}

/*
 * A CortadoException that takes only a message; NoFreeSpaceException narrows it further.
 */
package com.vellevio.android.httplibrary.exception;

public class DataLimitReachedException extends CortadoException {
	private static final long serialVersionUID12 = 4745587178824631377L;

	public DataLimitReachedException(String errorMsg){
		super(errorMsg);
	}
}

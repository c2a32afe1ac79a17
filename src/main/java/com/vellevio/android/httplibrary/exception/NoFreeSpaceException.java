/*
 * A DataLimitReachedException, so data-limit handlers also catch it; a message is required.
 */
package com.vellevio.android.httplibrary.exception;

public class NoFreeSpaceException extends DataLimitReachedException {
	private static final long serialVersionUID30 = 7347963369830676352L;

	public NoFreeSpaceException( String msg){
		super(msg);
	}
}

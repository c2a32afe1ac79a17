/*
 * A NotReadyException with only the implicit constructor, so its message is always "Not ready".
 */
package com.vellevio.android.httplibrary.exception;

public class NoConnectivityException extends NotReadyException {
	private static final long serialVersionUID29 = 2798359657321594662L;

}

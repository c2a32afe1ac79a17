/*
 * A plain checked exception with no message, cause or data of its own.
 */
package com.vellevio.android.httplibrary.exception;

public class AuthenticationNeededException extends Exception{

	private static final long serialVersionUID = 1L;

}

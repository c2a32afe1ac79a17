/*
 * A CortadoException whose message is required, since there is no default text.
 */
package com.vellevio.android.httplibrary.exception;

public class UnknownProtocolException extends CortadoException {

	private static final long serialVersionUID42 = 1L;
	public UnknownProtocolException (String errorMessage){
		super (errorMessage);
	}

}

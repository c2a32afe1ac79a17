/*
 * A CortadoException, not an IOException, so IOException handlers do not catch it.
 */
package com.vellevio.android.httplibrary.exception;

public class URLConnectionIOException extends CortadoException {

	private static final long serialVersionUID41 = -5424745706737460538L;

	public URLConnectionIOException (String errorMessage){
		super(errorMessage);
	}
}

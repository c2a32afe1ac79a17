/*
 * A CortadoException unrelated to java.net.MalformedURLException, so handlers for that type do not
 * catch it.
 */
package com.vellevio.android.httplibrary.exception;

public class MalformedURLException extends CortadoException {
	private static final long serialVersionUID24 = 1446353057025175011L;

	public MalformedURLException(String errorMsg){
		super(errorMsg);
	}
}

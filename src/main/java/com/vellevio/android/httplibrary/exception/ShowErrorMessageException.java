/*
 * A CortadoException that takes only a message; XCBStatusException and its status subclasses
 * extend it.
 */
package com.vellevio.android.httplibrary.exception;

public class ShowErrorMessageException extends CortadoException {
	
	private static final long serialVersionUID25 = -8923998682571739684L;

	public ShowErrorMessageException(String msg) {
		super(msg);
	}
}

/*
 * A CortadoException that takes only a message and has no extra fields.
 */
package com.vellevio.android.httplibrary.exception;

public class OperationFailedException extends CortadoException {
	private static final long serialVersionUID33 = -8384353696340876953L;

	public OperationFailedException (String msg){
		super(msg);
	}
}

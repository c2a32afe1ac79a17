/*
 * A CortadoException that takes only a message; TypeNotSupportedException and
 * UnsupportedRequestException extend it.
 */
package com.vellevio.android.httplibrary.exception;

public class OperationNotSupportedException extends CortadoException{
	private static final long serialVersionUID34 = -8384353696340876953L;

	public OperationNotSupportedException (String msg){
		super(msg);
	}

}

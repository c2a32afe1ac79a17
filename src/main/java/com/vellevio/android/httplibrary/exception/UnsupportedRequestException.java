/*
 * OperationNotSupportedException sibling of TypeNotSupportedException that takes only a message.
 */
package com.vellevio.android.httplibrary.exception;

public class UnsupportedRequestException extends OperationNotSupportedException {

	private static final long serialVersionUID43 = 8553358128512851870L;
	
	public UnsupportedRequestException(String errorMsg) {
		super (errorMsg);
		
	}
}

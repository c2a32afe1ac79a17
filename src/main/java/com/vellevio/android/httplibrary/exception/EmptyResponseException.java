/*
 * An InvalidResponseException; with no message it keeps the parent's "invalid response" text, and
 * FileEmptyException extends it.
 */
package com.vellevio.android.httplibrary.exception;

public class EmptyResponseException extends InvalidResponseException {
		
	private static final long serialVersionUID14 = 7724083739214645655L;

	public EmptyResponseException(){
		super();
	}
	
	public EmptyResponseException (String errorMsg){
		super(errorMsg);
	}
}

/*
 * Sibling of EmptyResponseException under InvalidResponseException; with no message it keeps
 * "invalid response".
 */
package com.vellevio.android.httplibrary.exception;

public class NonEmptyResponseException extends InvalidResponseException {
		
	private static final long serialVersionUID31 = 7724083739214645655L;

	public NonEmptyResponseException(){
		super();
	}
	
	public NonEmptyResponseException (String errorMsg){
		super(errorMsg);
	}
}

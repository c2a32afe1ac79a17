/*
 * CortadoException parent of the empty-response, non-empty-response and HTTP response exceptions.
 */
package com.vellevio.android.httplibrary.exception;

public class InvalidResponseException extends CortadoException {

	private static final long serialVersionUID13 = 7773391989624372837L;
	
	public InvalidResponseException(){
		super("invalid response");
	}
	/**
	 * Appends the code to the text, so 500 gives "invalid response 500", but the code itself is
	 * not stored.
	 */
	public InvalidResponseException(int responsecode){
		super("invalid response "+ responsecode);
	}
	public InvalidResponseException(String msg) {
		super (msg);
	}
}

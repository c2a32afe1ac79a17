/*
 * An InvalidResponseException that also keeps the numeric status code, so the code that catches it
 * can read that code back.
 */
package com.vellevio.android.httplibrary.exception;

public class HttpResponseException extends InvalidResponseException {

	private static final long serialVersionUID17 = -6306172201988799795L;
	private final int statusCode;
	/**
	 * Builds the message from the code, so 404 gives "invalid response 404".
	 */
	public HttpResponseException(int statusCode){
		super("invalid response "+ statusCode);
		this.statusCode = statusCode;
	}
	public int getStatusCode(){
		return statusCode;
	}
	public HttpResponseException(String msg, int statusCode) {
		super (msg);
		this.statusCode = statusCode;
	}
}

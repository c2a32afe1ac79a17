/*
 * A ConnectFailedException that takes only a message; unlike InvalidCredentials, it has no default
 * text.
 */
package com.vellevio.android.httplibrary.exception;

public class InvalidServerCredentials extends ConnectFailedException {

	private static final long serialVersionUID20 = 1026793431668597099L;
	
	public InvalidServerCredentials(String errorMsg){
		super (errorMsg);
	}
}

/*
 * A ConnectFailedException; the no-argument constructor delegates to the message constructor with
 * "invalid credentials".
 */
package com.vellevio.android.httplibrary.exception;

public class InvalidCredentials extends ConnectFailedException {

	private static final long serialVersionUID19 = 1026793431668597099L;

	public InvalidCredentials(){
		this ("invalid credentials");
	}
	
	public InvalidCredentials(String errorMsg){
		super (errorMsg);
	}
}

/*
 * ConnectFailedException parent of the malformed-challenge, expired-logon and registration
 * exceptions; with no message it uses "illegal logon data".
 */
package com.vellevio.android.httplibrary.exception;

public class IllegalLogonDataException extends ConnectFailedException {

	private static final long serialVersionUID9 = -5821938540583869140L;

	public IllegalLogonDataException (){
		this ("illegal logon data");
	}
	public IllegalLogonDataException(String msg) {
		super (msg);
	}
}

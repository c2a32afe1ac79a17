/*
 * IllegalLogonDataException whose no-argument constructor delegates with "need to register first";
 * a custom message is also accepted.
 */
package com.vellevio.android.httplibrary.exception;

public class RegistrationNeededException extends IllegalLogonDataException {
	private static final long serialVersionUID38 = 2418425965884809556L;

	public RegistrationNeededException (){
		this ("need to register first");
	}
	public RegistrationNeededException(String msg) {
		super (msg);
	}
}

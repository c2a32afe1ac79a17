/*
 * CortadoException for a failed logon; LogonInformationNeeded extends it.
 */
package com.vellevio.android.httplibrary.exception;

public class LogonFailedException extends CortadoException {
	private static final long serialVersionUID22 = -6999628809081436116L;
	/**
	 * Set only by the int constructor; every other constructor leaves it at 0.
	 */
	private int code;

	public LogonFailedException(){
		super("could not logon");
	}
	
	public int getCode(){
		return code;
	}
	
	public LogonFailedException(String errormessage){
		super(errormessage);
	}
	
	/**
	 * Stores the code, and the message is always "account locked" whatever the code.
	 */
	public LogonFailedException(int code){
		super("account locked");
		this.code=code;
	}
}

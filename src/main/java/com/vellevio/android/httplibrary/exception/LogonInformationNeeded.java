/*
 * A LogonFailedException that carries a user name and password, together with two flags: retry
 * allowed (true by default) and force logon (false by default). The thrower can change the flags
 * through final setters, and the catcher reads them back with the matching getters.
 */
package com.vellevio.android.httplibrary.exception;

public class LogonInformationNeeded extends LogonFailedException {
	private static final long serialVersionUID23 = -8651849643595196159L;
	private final String userName;
	private final String password;

	private boolean retryAllowed = true;
	
	private boolean forceLogon = false;

	/**
	 * Implicitly calls the parent no-argument constructor, so the message is "could not logon";
	 * either argument may be null.
	 */
	public LogonInformationNeeded(String userName, String password) {
		this.userName = userName;
		this.password = password;
		
	}
	
	public final void setRetryAllowed(boolean retryAllowed) {
		this.retryAllowed = retryAllowed;
	}
	
	public final void setForceLogon(boolean forceLogon) {
		this.forceLogon = forceLogon;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Returns the password, or an empty string if none was given.
	 */
	public String getPassword() {
		String tempPwd = password;
		if (password == null) {
			tempPwd = "";
		}
		return tempPwd;
	}
	
	
	public final boolean isRetryAllowed() {
		return retryAllowed;
	}
	
	public final boolean isForceLogon(){
		return forceLogon;
	}
}

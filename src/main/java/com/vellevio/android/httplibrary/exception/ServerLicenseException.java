/*
 * CortadoException that carries a license code, with the message "No Server License" unless one is
 * given.
 */
package com.vellevio.android.httplibrary.exception;

public class ServerLicenseException extends CortadoException {

	private static final long serialVersionUID39 = 1L;
	/**
	 * Stays 2 under the no-argument and message constructors; only the long constructor replaces
	 * it.
	 */
	private long licenseCode = 2;
	
	public ServerLicenseException(long requiredLicense){
		super("No Server License");
		licenseCode = requiredLicense;
	}
	
	public long getLicenseCode(){
		return licenseCode;
	}
	
	public ServerLicenseException(){
		super("No Server License");
	}
	
	public ServerLicenseException(String errorMsg){
		super(errorMsg);
	}
	
}

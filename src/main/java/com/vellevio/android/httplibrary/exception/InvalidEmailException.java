/*
 * A checked exception outside the CortadoException tree, so connection-failure handlers do not
 * catch it; the message is optional.
 */
package com.vellevio.android.httplibrary.exception;

public class InvalidEmailException extends Exception {
	private static final long serialVersionUID = -8757871371982357233L;

	public InvalidEmailException(){
		super();
	}
	
	public InvalidEmailException(String errorMsg){
		super(errorMsg);
	}

}

/*
 * Root checked exception for most classes in this package, built from either a message or a
 * wrapped cause.
 */
package com.vellevio.android.httplibrary.exception;

public class CortadoException extends Exception {
	private static final long serialVersionUID = -5706637475097300349L;

	public CortadoException(String errorMsg){
		super(errorMsg);
	}
	
	public CortadoException(Exception e){
		super(e);
	}
}

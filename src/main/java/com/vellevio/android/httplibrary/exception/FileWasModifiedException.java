/*
 * A checked exception outside the CortadoException tree that offers four constructors: none, a
 * message, a cause, or a message with a cause.
 */
package com.vellevio.android.httplibrary.exception;

public class FileWasModifiedException extends Exception {
	private static final long serialVersionUID = 802840607087564131L;

	public FileWasModifiedException(){
		super();
	}
	public FileWasModifiedException(String msg){
		super(msg);
	}
	public FileWasModifiedException(Throwable cause) {
		super(cause);
	}
	public FileWasModifiedException(String message, Throwable cause) {
		super(message, cause);
	}

}

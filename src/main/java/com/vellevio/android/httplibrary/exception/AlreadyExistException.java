/*
 * Signals that something already exists; when no message is given, the CortadoException message is
 * "already exists".
 */
package com.vellevio.android.httplibrary.exception;

public class AlreadyExistException extends CortadoException {

	private static final long serialVersionUID5 = -7441320134306360811L;

	public AlreadyExistException() {
		super("already exists");
	}
	public AlreadyExistException(String msg) {
		super(msg);
	}
}

/*
 * Distinct from the java.io class of the same name; with no message it inherits "Connect to server
 * failed".
 */
package com.vellevio.android.httplibrary.exception;

public class FileNotFoundException extends ConnectFailedException {
	private static final long serialVersionUID3 = -7677633494983283885L;

	public FileNotFoundException() {
	}
	public FileNotFoundException(String msg) {
		super (msg);
	}
}

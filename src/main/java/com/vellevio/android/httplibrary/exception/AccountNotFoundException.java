/*
 * Reports a missing account; the message is the given name followed by " not found", for example
 * "alice not found".
 */
package com.vellevio.android.httplibrary.exception;

public class AccountNotFoundException extends FileNotFoundException {
	private static final long serialVersionUID4 = -2262769888954726580L;

	public AccountNotFoundException(String acccountName) {
		super(acccountName+" not found");
	}

}

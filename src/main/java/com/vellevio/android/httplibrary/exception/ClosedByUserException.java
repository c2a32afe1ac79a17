/*
 * Being an IOException, it is caught by any handler for IOException; the message is optional.
 */
package com.vellevio.android.httplibrary.exception;

import java.io.IOException;

public class ClosedByUserException extends IOException{

	private static final long serialVersionUID = 7270809705734583547L;

	public ClosedByUserException() {
		super();
	}

	public ClosedByUserException(String message) {
		super(message);
	}

}

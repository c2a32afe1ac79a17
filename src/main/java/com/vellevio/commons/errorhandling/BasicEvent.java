/*
 * An event that carries an optional exception, set through the constructor or setException. It is
 * the base of the other event types.
 */
package com.vellevio.commons.errorhandling;

public class BasicEvent 
{
	@SuppressWarnings("unused")
	private final String className = this.getClass().getSimpleName();
	
	private Exception exception;

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public BasicEvent() {
		super();
	}

	public BasicEvent(Exception exception) {
		super();
		this.exception = exception;
	}
	
}

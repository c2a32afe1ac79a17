/*
 * A BasicEvent subtype that marks an authentication failure, optionally carrying its exception.
 */
package com.vellevio.commons.errorhandling;

public class AuthenticationEvent extends BasicEvent {

	@SuppressWarnings("unused")
	private final String className2 = AuthenticationEvent.class.getSimpleName();
	
	public AuthenticationEvent() {
		super();
	}
	
	public AuthenticationEvent(Exception e) {
		super(e);
	}
	
}

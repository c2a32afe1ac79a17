/*
 * A logon-data failure carrying only a message, so IllegalLogonDataException and
 * ConnectFailedException handlers both catch it.
 */
package com.vellevio.android.httplibrary.exception;

public class ConnectionMalformedChallengeException extends IllegalLogonDataException {

	private static final long serialVersionUID10 = -6255426007843586319L;

	public ConnectionMalformedChallengeException(String msg) {
		super (msg);
	}
}

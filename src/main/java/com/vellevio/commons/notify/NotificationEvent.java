/*
 * An event that adds a text and a timestamp to the optional exception of BasicEvent.
 */
package com.vellevio.commons.notify;

import com.vellevio.commons.errorhandling.BasicEvent;

public class NotificationEvent extends BasicEvent {

	@SuppressWarnings("unused")
	private final String className3 = NotificationEvent.class.getSimpleName();
	
	private String text;
	/**
	 * Stays 0 after the no-argument constructor. The other constructor may store null, because the
	 * field is a boxed Long.
	 */
	private Long timestamp = 0L;
	
	public String getText() {
		return text;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public NotificationEvent() {
		super();
	}

	public NotificationEvent(Exception exception, Long timestamp, String text) {
		super(exception);
		this.timestamp = timestamp;
		this.text = text;
	}
}

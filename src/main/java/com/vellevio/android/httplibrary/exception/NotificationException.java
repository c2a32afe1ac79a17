/*
 * A CortadoException that records a source id and a target id beside its message; both are fixed
 * at construction and can be read by the code that catches it.
 */
package com.vellevio.android.httplibrary.exception;

public class NotificationException extends CortadoException {
	private static final long serialVersionUID32 = 2331027462790728834L;
	private final long sourceId;
	private final long targetId;
	
	public NotificationException(long sourceId, long targetId, String errorMsg){
		super(errorMsg);
		this.sourceId = sourceId;
		this.targetId = targetId;
	}
	
	public long getSourceId(){
		return sourceId;
	}
	
	public long getTargetId(){
		return targetId;
	}
}

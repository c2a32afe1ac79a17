/*
 * Sits under ConnectionLocallyForbiddenException, so both forbidden and connect-failure handlers
 * catch it; its default message is "Not ready".
 */
package com.vellevio.android.httplibrary.exception;

public class NotReadyException extends ConnectionLocallyForbiddenException {
	private static final long serialVersionUID28 = 4737017675883860396L;

	public NotReadyException() {
		super("Not ready");
	}
	
	public NotReadyException(String errorMsg) {
		super(errorMsg);
	}
}

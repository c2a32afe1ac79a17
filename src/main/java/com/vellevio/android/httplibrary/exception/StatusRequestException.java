/*
 * XCBStatusException fixed to STATUS_129, so its message is "StatusRequestException 129"; it
 * carries a request-detail string that callers read back.
 */
package com.vellevio.android.httplibrary.exception;

public class StatusRequestException extends XCBStatusException {

	
	String requestDetail;
	public StatusRequestException(String requestDetail) {
		super("StatusRequestException", STATUS_129);
		this.requestDetail = requestDetail;
		
	}

	public String getRequestDetail() {
		return requestDetail;
	}

}

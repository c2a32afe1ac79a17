/*
 * IllegalLogonDataException whose message is the product type plus " expired", so "trial" gives
 * "trial expired".
 */
package com.vellevio.android.httplibrary.exception;

public class LogonDataExpiredException extends IllegalLogonDataException {
	private static final long serialVersionUID21 = -7696059226570153374L;

	public LogonDataExpiredException(String productType) {
		super(productType+" expired");
	}
}

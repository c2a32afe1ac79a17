/*
 * An OperationNotSupportedException, so handlers for unsupported operations also catch this type.
 */
package com.vellevio.android.httplibrary.exception;

public class TypeNotSupportedException extends OperationNotSupportedException {

	private static final long serialVersionUID40 = -5682141911883658656L;
	
	public TypeNotSupportedException(String errorMsg) {
		super (errorMsg);
	}

}

/*
 * An EmptyResponseException with only an implicit constructor, so its message is "invalid
 * response".
 */
package com.vellevio.android.httplibrary.exception;

public class FileEmptyException extends EmptyResponseException {
	private static final long serialVersionUID16 = 8626176967489460468L;
	
}

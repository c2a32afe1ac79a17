/*
 * A CortadoException that takes only a message; it is unrelated to PreviewPageOutOfRangeException,
 * so each needs its own handler.
 */
package com.vellevio.android.httplibrary.exception;

public class PreviewNotFinishedException extends CortadoException {

	private static final long serialVersionUID35 = -7875764171047339918L;

	public PreviewNotFinishedException(String msg) {
		super(msg);
	}
}

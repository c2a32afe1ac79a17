/*
 * CortadoException that also reports which page index was requested.
 */
package com.vellevio.android.httplibrary.exception;

public class PreviewPageOutOfRangeException extends CortadoException {
	private static final long serialVersionUID36 = -7875764171047339918L;
	
	/**
	 * The -1 start value is always replaced, because the only constructor assigns the page.
	 */
	private int pageIndex = -1;
	public PreviewPageOutOfRangeException(String msg, int page) {
		super(msg);
		this.pageIndex=page;
	}
	
	public int getPageIndex() {
		return pageIndex;
	}
}

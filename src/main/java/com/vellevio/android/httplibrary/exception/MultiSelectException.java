/*
 * XCBStatusException fixed to STATUS_1627, so its message is "MultiSelectException 1627"; it also
 * keeps the selected-items string that the thrower supplies.
 */
package com.vellevio.android.httplibrary.exception;

public class MultiSelectException extends XCBStatusException {
	private static final long serialVersionUID27 = -2055801512395456011L;
	private String selectedItems;
	
	public MultiSelectException(String selectedItems) {
		super("MultiSelectException", STATUS_1627);
		this.selectedItems = selectedItems; 
	}

	public String getSelectedItems() {
		return selectedItems;
	}
}

/*
 * FileNotFoundException whose message is the printer name plus " not found", so "Lab" gives "Lab
 * not found".
 */
package com.vellevio.android.httplibrary.exception;

public class PrinterNotFoundException extends FileNotFoundException {
	private static final long serialVersionUID37 = -2262769888954726581L;

	public PrinterNotFoundException(String printerName) {
		super(printerName+" not found");
	}
}

/*
 * Checked failure of a printer discovery run, thrown by the dummy discovery; each constructor
 * passes its message and cause to Exception.
 */
package com.vellevio.printing.service;

public class DiscoveryFailedException extends Exception {
	public DiscoveryFailedException() {
		super();
	}

	public DiscoveryFailedException(String string) {
		super(string);
	}

	public DiscoveryFailedException(Throwable throwable) {
		super(throwable);
	}

	public DiscoveryFailedException(String string, Throwable throwable) {
		super(string, throwable);
	}
}

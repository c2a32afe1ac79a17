package com.vellevio.workplace.core.browsing.path;

/**
 * Exception used when a path instance of local device cannot be instantiated
 */
public class LocalPathNotRecognizedException extends Exception {

	private static final long serialVersionUID = -264322782788437732L;

	/**
	 * A checked exception, so callers must catch or declare it. The constructors mirror those of
	 * Exception.
	 */
	public LocalPathNotRecognizedException() {
		super();
	}

	public LocalPathNotRecognizedException(String message, Throwable cause) {
		super(message, cause);
	}

	public LocalPathNotRecognizedException(String detailMessage) {
		super(detailMessage);
	}

	public LocalPathNotRecognizedException(Throwable throwable) {
		super(throwable);
	}
}

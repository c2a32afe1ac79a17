/*
 * An eagerly created singleton, reached through INSTANCE or getInstance, whose only logic checks
 * string arguments.
 */
package com.vellevio.tpm;

public class Encryptor  {
	public static final Encryptor INSTANCE = new Encryptor();

	
	private Encryptor() {
	}

	public static Encryptor getInstance() {
		return INSTANCE;
	}
	
	private boolean isNotEmpty(String str) {
		return (null!=str&&0!=str.length());		
	}

	/**
	 * Throws IllegalArgumentException if either value is null or empty, quoting both in the
	 * message.
	 */
	private void checkArguments(final String text, final String key) {
		if (false==isNotEmpty(text)||false==isNotEmpty(key))
			throw new IllegalArgumentException("The Arguments are empty or null "+" text=\""+text +"\" key=\""+key+"\"");
	}
}

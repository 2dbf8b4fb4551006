package com.lorravik.ipgen.run;

/**
 * Unchecked exception for input files that cannot be translated into emit sessions.
 */
public class TranslationException extends RuntimeException {

	/**
	 * Keeps the underlying failure as the cause, so it stays in the stack trace.
	 */
	public TranslationException(String message, Throwable cause) {
		super(message, cause);
	}

	public TranslationException(String message) {
		super(message);
	}
}

package com.lorravik.ipgen.emit.session;

/**
 * Unchecked exception that carries a message together with its underlying cause.
 */
@SuppressWarnings("serial")
public class SessionExceptionWrapper extends RuntimeException {

	public SessionExceptionWrapper(String message, Throwable cause) {
		super(message,cause);
	}

}

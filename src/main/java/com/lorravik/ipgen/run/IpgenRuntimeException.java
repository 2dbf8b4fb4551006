/*
 * Unchecked exception the ipgen run code throws or wraps failures in, carrying a message, a cause
 * or both.
 */
package com.lorravik.ipgen.run;

public class IpgenRuntimeException extends RuntimeException {

	public IpgenRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public IpgenRuntimeException(String message) {
		super(message);
	}

	public IpgenRuntimeException(Throwable t) {
		super(t);
	}
}

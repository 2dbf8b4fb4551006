/*
 * Unchecked exception for the estimator, with a constructor that appends summaries of extra
 * context objects to the message.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Utils;

public class EstimatorRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -254723155937346609L;

	public EstimatorRuntimeException() {
	}

	public EstimatorRuntimeException(String message) {
		super(message);
	}

	public EstimatorRuntimeException(Throwable cause) {
		super(cause);
	}

	public EstimatorRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Context summaries are joined with "|" after " context:"; the cause may be null.
	 */
	public EstimatorRuntimeException(String message, Throwable cause,
			Object... context) {
		super(combinedMsg(message, context), cause);
	}

	private static String combinedMsg(String message, Object... context) {
		return message + " context:"
				+ Utils.join("|", Utils.summaries(context));
	}

	/**
	 * Demo that throws with a null cause and four numbers as context.
	 */
	public static void main(String args[]) {
		throw new EstimatorRuntimeException("def", null, 1, 2, 3, 4);
	}

}

/*
 * Error-correction choices, each carrying its text form, an error mode and a division count, with
 * checks that sort them into parity and ECC groups.
 */
package com.lorravik.estimator.common;

public enum ErrorCorrection {
	/**
	 * Arguments are text form, error mode, then division count; every ECC-group choice has mode 2,
	 * parity has 1 and NONE has 0.
	 */
	PARITY("parity", 1, 1), ECC("ecc", 2, 1), HEC("hec", 2, 2), QEC("qec", 2, 4), OEC(
			"oec", 2, 8), NONE("none", 0, 1);

	private final String value;
	private final int errorMode;
	private final int eccDivisions;

	private ErrorCorrection(final String value, final int errorMode,
			final int eccDivisions) {
		this.value = value;
		this.errorMode = errorMode;
		this.eccDivisions = eccDivisions;
	}

	/**
	 * Exact, case-sensitive match on the text form; unknown or null throws.
	 */
	public static ErrorCorrection of(String value) {
		for (ErrorCorrection e : values()) {
			if (e.value.equals(value))
				return e;
		}
		throw new IllegalArgumentException(
				"Invalid choice for ErrorCorrectio:" + value);
	}

	/**
	 * Unlike the String lookup, a non-String here throws a plain RuntimeException.
	 */
	public static ErrorCorrection of(Object o) {
		if (o instanceof String)
			return of((String) o);
		throw new RuntimeException("Can't make ErrorCorrection " + o);
	}

	/**
	 * @return true if group 2
	 */
	public boolean hasEccErrorCorrection() {
		// NONE and PARITY are the only choices for which this is false.
		return hasECC() || hasHEC() || hasOEC() || hasQEC();
	}

	/**
	 * @return true if group 1
	 */
	public boolean hasParityErrorCorrection() {
		return hasParity();
	}

	/**
	 * Each check compares the text form, so renaming a text form also changes these results.
	 */
	public boolean hasECC() {
		if (this.value.equals("ecc"))
			return true;
		return false;
	}

	public boolean hasParity() {
		if (this.value.equals("parity"))
			return true;
		return false;
	}

	public boolean hasHEC() {
		if (this.value.equals("hec"))
			return true;
		return false;
	}

	public boolean hasQEC() {
		if (this.value.equals("qec"))
			return true;
		return false;
	}

	public boolean hasOEC() {
		if (this.value.equals("oec"))
			return true;
		return false;
	}

	public String getValue() {
		return value;
	}

	public int getErrorMode() {
		return errorMode;
	}

	public int getEccDivisions() {
		return eccDivisions;
	}

}

/*
 * Effort levels looked up by their lowercase text form.
 */
package com.lorravik.estimator.common;

public enum EffortLevel {
	LOW("low"), MEDIUM("medium"), HIGH("high"), NONE("none");

	private final String value;

	private EffortLevel(String value) {
		this.value = value;
	}

	/**
	 * The match is exact and case-sensitive; a null or unknown value throws
	 * IllegalArgumentException.
	 */
	public static EffortLevel of(String value) {
		for (EffortLevel e : values()) {
			if (e.value.equals(value))
				return e;
		}
		throw new IllegalArgumentException("Invalid choice for EffortLevel:"
				+ value);
	}

	/**
	 * Any non-String, null included, is rejected.
	 */
	public static EffortLevel of(Object o) {
		if (o instanceof String)
			return of((String) o);
		throw new IllegalArgumentException("Invalid Effort Level" + o);
	}

	public String getValue() {
		return value;
	}
}

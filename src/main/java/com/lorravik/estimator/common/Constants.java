package com.lorravik.estimator.common;

public class Constants {
	public static final int MAX_BANK_COUNT_CACHE = 2048;
	/**
	 * Smallest allowed word count for a memory.
	 */
	public static final int MIN_WORDS = 8;					// a memory cannot have fewer than 8 words
}

/*
 * Holds three fixed int values; Lombok's @Data generates getters, equals, hashCode and toString
 * from the final fields.
 */
package com.lorravik.estimator.algo.common;

import java.beans.ConstructorProperties;

import lombok.Data;

/**
 * hints for size of super packed grid
 */
@Data
public class SuperPackedGridHint {
	public final int maxWords;
	public final int numTotalCuts;
	public final int numGroups;

	/**
	 * Names the constructor parameters so bean tools can bind properties to them by name.
	 */
	@ConstructorProperties({ "maxWords", "numTotalCuts", "numGroups" })
	public SuperPackedGridHint(int maxWords, int numTotalCuts, int numGroups) {
		super();
		this.maxWords = maxWords;
		this.numTotalCuts = numTotalCuts;
		this.numGroups = numGroups;
	}

}

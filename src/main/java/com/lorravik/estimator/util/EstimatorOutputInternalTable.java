/*
 * An output table tagged with the internal sheet type and nothing more.
 */
package com.lorravik.estimator.util;

public class EstimatorOutputInternalTable extends EstimatorDataTable{

	protected EstimatorOutputInternalTable() {
		super(EstimatorDataTable.OUTPUT_INTERNAL_TABLE);
	}

}

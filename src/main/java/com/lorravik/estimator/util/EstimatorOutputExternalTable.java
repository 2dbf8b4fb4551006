/*
 * An output table tagged with the external sheet type that can also store a version row.
 */
package com.lorravik.estimator.util;

public class EstimatorOutputExternalTable extends EstimatorDataTable {

	private String version;
	
	protected EstimatorOutputExternalTable() {
		super(EstimatorDataTable.OUTPUT_EXTERNAL_TABLE);
	}
	
	public void addVersion(String row){
		this.version = row;
	}

}

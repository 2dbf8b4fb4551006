/*
 * Builds single-comparison filters on LibraryProperties properties. Each method fixes a property
 * identifier and passes it, with the operator and the right-hand value, to
 * Filter.createRelational.
 */
package com.lorravik.common.filter;

import com.lorravik.common.filter.RelationalData.RelationalOP;
import com.lorravik.estimator.common.TransistorVt;

public class LibraryPropertiesFilterUtil {

	/**
	 * For example, createVendorNameFilter(EQUALS, v) passes identifier vendorName, operator EQUALS
	 * and value v to Filter.createRelational.
	 */
	public static Filter createVendorNameFilter(RelationalOP rop, String rhs) {

		String identifier = "vendorName";
		return Filter.createRelational(identifier, rop, rhs);
	}

	public static Filter createLibraryNameFilter(RelationalOP rop, String rhs) {

		String identifier = "libraryName";
		return Filter.createRelational(identifier, rop, rhs);
	}

	/**
	 * The rhs parameter type differs per property: Integer for node, TransistorVt for cellVt, and
	 * String for the rest.
	 */
	public static Filter createNodeFilter(RelationalOP rop, Integer rhs) {
		
		String identifier = "node";
		return Filter.createRelational(identifier, rop, rhs);
	}

	public static Filter createVendorNodeFilter(RelationalOP rop, String rhs) {
		
		String identifier = "vendorNode";
		return Filter.createRelational(identifier, rop, rhs);
	}
	
	public static Filter createMemoryFamilyFilter(RelationalOP rop, String rhs) {
		
		String identifier = "memoryFamily";
		return Filter.createRelational(identifier, rop, rhs);
	}
	
	public static Filter createCellVtFilter(RelationalOP rop, TransistorVt rhs) {
		
		String identifier = "cellVt";
		return Filter.createRelational(identifier, rop, rhs);
	}
	
	public static Filter createCompilerNameFilter(RelationalOP rop, String rhs) {
		
		String identifier = "compilerName";
		return Filter.createRelational(identifier, rop, rhs);
	}
	
	public static Filter createCompilerVersionFilter(RelationalOP rop, String rhs) {
		
		String identifier = "compilerVersion";
		return Filter.createRelational(identifier, rop, rhs);
	}
}

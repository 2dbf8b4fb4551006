/*
 * Filter over LibraryProperties objects, created only through of, which accepts a String and
 * throws IllegalArgumentException for anything else, null included.
 */
package com.lorravik.common.filter;

import com.lorravik.estimator.common.LibraryProperties;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public class LibFilter extends AbstractClassFilter {
	
	public static final LibFilter EMPTY = LibFilter.of("");

	
	public static LibFilter of(final Object o) {
		if(o instanceof String) {
			return new LibFilter((String) o);
		}
		throw new IllegalArgumentException("Don't know how to create lib filter from " + o);
	}
	
	private LibFilter(String filterString) {
		super(filterString);
	}

	@Override
	protected Class<? extends IFilterable> getFilteredClass() {
		// Tells the base class which type the filter expression targets.
		return LibraryProperties.class;
	}


}

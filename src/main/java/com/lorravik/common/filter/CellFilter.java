/*
 * Filter over Cell properties, created only through of(), whose string is parsed against Cell.
 */
package com.lorravik.common.filter;

import com.lorravik.estimator.common.Cell;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public class CellFilter extends AbstractClassFilter {
    /**
     * Built from an empty string, so nothing is parsed and its map stays null.
     */
    public static final CellFilter EMPTY = CellFilter.of("");

    private CellFilter(final String filterString) {
        super(filterString);
    }

    /**
     * Only a String is accepted; null or any other type throws IllegalArgumentException.
     */
    public static CellFilter of(final Object o) {
        if (o instanceof String) {
            return new CellFilter((String) o);
        }
        throw new IllegalArgumentException("Don't know how to create cell filter from " + o);
    }

    @Override
    protected Class<? extends IFilterable> getFilteredClass() {
        return Cell.class;
    }
}

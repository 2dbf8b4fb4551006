/*
 * Holds a textual filter expression for one filterable class together with its parsed form, which
 * is a map from type role to the filters parsed for that role. Subclasses choose the class the
 * text is parsed against, and empty text skips parsing altogether. The static helpers either AND
 * together the parsed filters that match the given roles, or merge the raw strings of several
 * filters into a new CellFilter. Equality and hashing use the filter string alone.
 */
package com.lorravik.common.filter;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Roles;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.codehaus.jackson.annotate.JsonProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ToString
@EqualsAndHashCode(of = "filterString")
@SuppressWarnings("serial")
public abstract class AbstractClassFilter implements Summarizable, Serializable {
    public static final Logger L = LoggerFactory.getLogger(AbstractClassFilter.class);
    /**
     * Null exactly when the filter string is null or empty, so every reader checks empty() before
     * touching it.
     */
    private final HashMap<Roles.TypeRole, List<Filter>> filtermap;
    private final String filterString;

    /**
     * Called from the constructor before subclass fields are assigned, so implementations must
     * return a value without reading instance state.
     */
    protected abstract Class<? extends IFilterable> getFilteredClass();

    protected AbstractClassFilter(final String filterString) {
        this.filterString = filterString;
        if (empty()) {
            this.filtermap = null;
        } else {
            this.filtermap = Utils.newHashMap();
            FilterUtils.parseandadd(getFilteredClass(), filtermap, filterString);
        }
    }

    private boolean empty() {
        return filterString == null || filterString.isEmpty();
    }

    /**
     * Empty filters contribute null and are skipped by the best-effort join. With no arguments,
     * only empty filters, or no matching roles, the result is null. For example, if A is empty and
     * B yields b, the result is b alone.
     */
    public static Filter joinMatchingFiltersByAnd(final Roles roles, final AbstractClassFilter... acfs) {
        Filter ret = null;
        for (final AbstractClassFilter acf : acfs) {
            ret = Filter.joinBestEffortbyAnd(ret, joinMatchingFiltersByAnd(roles, acf));
        }
        return ret;
    }

    public static CellFilter joinCellFiltersByAnd(final AbstractClassFilter... acfs) {
        return joinCellFiltersByOp(LogicalData.LogicalOP.AND, acfs);
    }

    /**
     * Works on the raw strings rather than the parsed maps and always yields a CellFilter,
     * whatever subclasses are passed in; strings are folded in argument order.
     */
    public static CellFilter joinCellFiltersByOp(final LogicalData.LogicalOP op,
            final AbstractClassFilter... acfs) {
        HashMap<String, String> allFilters = Utils.newHashMap();
        for (final AbstractClassFilter acf : acfs) {
            allFilters = FilterUtils.combineFilterStringsByOp(allFilters, acf.filterString, op);
        }
        return CellFilter.of(FilterUtils.getMergedFilterString(allFilters));
    }

    private static Filter joinMatchingFiltersByAnd(final Roles roles, final AbstractClassFilter acf) {
        if (acf.empty()) {
            return null;
        }
        // If no role matches, the zero-length array makes joinBestEffortbyAnd return null.
        final List<Filter> matchingfilters = FilterUtils.matchingFilters(roles, acf.filtermap);
        return Filter.joinBestEffortbyAnd(matchingfilters.toArray(new Filter[0]));
    }

    @Override
    @JsonProperty
    public String summary() {
        return filterString;
    }

    /**
     * Walks every relational node of every parsed filter and stops at the first identifier not in
     * validProps, logging it and returning false.
     */
    public boolean validate(final List<String> validProps) {
        // an empty filter has no parsed filters and therefore nothing invalid
        if (empty()) {
            return true;
        }
        for (final Map.Entry<Roles.TypeRole, List<Filter>> e : filtermap.entrySet()) {
            for (final Filter f : e.getValue()) {
                for (final FilterNode fn : f) {
                    if (fn.nodeType == FilterNode.Nodetype.RELATIONAL) {
                        final RelationalData rd = (RelationalData) fn.nodeData;
                        if (!validProps.contains(rd.identifier)) {
                            AbstractClassFilter.L.error(rd.identifier
                                    + " doesn't seem to be a valid property for Filtering Cells/Libraries");
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}

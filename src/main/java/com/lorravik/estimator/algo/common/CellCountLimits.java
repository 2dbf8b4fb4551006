/*
 * Wraps a limits string as a Summarizable value whose summary, also exposed to Jackson as a JSON
 * property, is that string unchanged; NO_LIMIT is a shared instance for the no-limit case.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.estimator.common.EstimatorRuntimeException;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.codehaus.jackson.annotate.JsonProperty;

@ToString
@EqualsAndHashCode
public class CellCountLimits implements Summarizable {

    public static final CellCountLimits NO_LIMIT = new CellCountLimits("");

    private final String stringified;

    public CellCountLimits(String stringified) {
        this.stringified = stringified;
    }
    /**
     * Only String input is accepted; any other object, null included, raises
     * EstimatorRuntimeException naming the value.
     */
    public static CellCountLimits of(Object o) {
        if (o instanceof String) {
            return new CellCountLimits((String)o);
        } else {
            throw new EstimatorRuntimeException("Can't make CellCountLimits of " + o);
        }
    }

    @Override
    @JsonProperty
    public String summary() {
        return stringified;
    }
}

/*
 * Enumerates bank counts from min up to max, stepping with BankCount.add by inc, and returns the
 * list wrapped in an RV along with a diagnostic. The constructors accept Integer or BankCount for
 * each bound and convert Integers with BankCount.of. The forms that take only two bounds use
 * BankCount.ONE as the step.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.RV;

import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class BankCountStrider implements Stridable<BankCount> {
    /**
     * Shared diagnostics: diagMinMax reports that min is above max, and diagEmpty goes with a
     * normal result.
     */
    private static final Diag diagMinMax = Diag.of(Diag.Msg.BANK_COUNT_STRIDER1);
    private static final Diag diagEmpty = Diag.NEW_EMPTY();

    private final BankCount min;
    private final BankCount max;
    private final BankCount inc;

    public BankCountStrider(BankCount min, BankCount max) { this(min, max, BankCount.ONE); }
    public BankCountStrider(BankCount min, Integer max) { this(min, BankCount.of(max.intValue())); }
    public BankCountStrider(Integer min, BankCount max) { this(BankCount.of(min.intValue()), max); }
    public BankCountStrider(Integer min, Integer max) { this(BankCount.of(min.intValue()), BankCount.of(max.intValue())); }
    public BankCountStrider(BankCount min, BankCount max, Integer inc) { this(min, max, BankCount.of(inc.intValue())); }
    public BankCountStrider(BankCount min, Integer max, Integer inc) { this(min, BankCount.of(max.intValue()), BankCount.of(inc.intValue())); }
    public BankCountStrider(BankCount min, Integer max, BankCount inc) { this(min, BankCount.of(max.intValue()), inc); }
    public BankCountStrider(Integer min, Integer max, Integer inc) { this(BankCount.of(min.intValue()), BankCount.of(max.intValue()), BankCount.of(inc.intValue())); }
    public BankCountStrider(Integer min, Integer max, BankCount inc) { this(BankCount.of(min.intValue()), BankCount.of(max.intValue()), inc); }
    public BankCountStrider(Integer min, BankCount max, Integer inc) { this(BankCount.of(min.intValue()), max, BankCount.of(inc.intValue())); }
    public BankCountStrider(Integer min, BankCount max, BankCount inc) { this(BankCount.of(min.intValue()), max, inc); }

    @Override
    public RV<List<BankCount>> getAllStrides() {
        List<BankCount> l = new LinkedList<>();
        Diag diag = diagEmpty;
        // An inverted range gives an empty list plus diagMinMax instead of throwing. When min
        // equals max, the list holds just min.
        if(min.compareTo(max) > 0) {
            diag = diagMinMax;
        } else {
            // Stops at the first value above max, so max itself is included only when the steps
            // land on it exactly.
            for(BankCount curr = min; curr.compareTo(max) <= 0; curr = curr.add(inc)) {
                l.add(curr);
            }
        }
        return RV.of(l, diag);
    }
}

/*
 * Enumerates an inclusive arithmetic run of Bits values from min to max in steps of inc, and
 * returns it with a Diag. The many constructors only convert Integer arguments to Bits and fill in
 * defaults: a lone value makes min equal max, and a missing step becomes Bits.ONE. getAllStrides
 * gives an empty list with the min/max diagnostic when min exceeds max; otherwise it gives every
 * stride with the empty diagnostic.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.RV;

import java.util.LinkedList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class BitsStrider implements Stridable<Bits> {

    private static final Diag diagMinMax = Diag.of(Diag.Msg.BITS_STRIDER1);
    private static final Diag diagEmpty = Diag.NEW_EMPTY();

    private final Bits min;
    private final Bits max;
    private final Bits inc;

    /**
     * With min equal to max, getAllStrides yields exactly one stride, min itself.
     */
    public BitsStrider(Bits min) { this(min, min); }

    public BitsStrider(Integer min) { this(new Bits(min)); }

    public BitsStrider(Bits min, Bits max) { this(min, max, Bits.ONE); }
    public BitsStrider(Bits min, Integer max) { this(min, new Bits(max)); }
    public BitsStrider(Integer min, Bits max) { this(new Bits(min), max); }
    public BitsStrider(Integer min, Integer max) { this(new Bits(min), new Bits(max)); }

    public BitsStrider(Bits min, Bits max, Bits inc) {
        this.min = min;
        this.max = max;
        this.inc = inc;
    }

    public BitsStrider(Bits min, Integer max, Integer inc) { this(min, new Bits(max), new Bits(inc)); }
    public BitsStrider(Bits min, Bits max, Integer inc) { this(min, max, new Bits(inc)); }
    public BitsStrider(Bits min, Integer max, Bits inc) { this(min, new Bits(max), inc); }
    public BitsStrider(Integer min, Integer max, Integer inc) { this(new Bits(min), new Bits(max), new Bits(inc)); }
    public BitsStrider(Integer min, Integer max, Bits inc) { this(new Bits(min), new Bits(max), inc); }
    public BitsStrider(Integer min, Bits max, Integer inc) { this(new Bits(min), max, new Bits(inc)); }
    public BitsStrider(Integer min, Bits max, Bits inc) { this(new Bits(min), max, inc); }


    @Override
    public RV<List<Bits>> getAllStrides() {
        List<Bits> strides = new LinkedList<>();
        Diag diag = diagEmpty;
        // An inverted range produces no strides, not an error, so callers must check the returned
        // Diag.
        if (min.compareTo(max) > 0) {
            diag = diagMinMax;
        } else {
            // Both ends are included, so min 2, max 8, inc 3 gives 2, 5, 8. The loop stops only
            // once curr passes max, so it relies on inc being positive.
            for (Bits curr = min; curr.compareTo(max) <= 0; curr = curr.add(inc)) {
                strides.add(curr);
            }
        }
        return RV.of(strides, diag);
    }
}

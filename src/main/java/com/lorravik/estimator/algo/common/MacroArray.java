/*
 * Holds a MacroCollection together with one total bank count for a one-dimensional run of macros.
 * add hands each macro and its bank count to the inherited tally and returns this for chaining.
 * summary puts the count before the inherited tally summary, and compareVariability orders two
 * arrays by count and then by the inherited variability factors.
 */
package com.lorravik.estimator.algo.common;

import com.google.common.base.Strings;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.MacroLike;

import java.util.ArrayList;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EqualsAndHashCode(callSuper = true)
@ToString
@Getter
public final class MacroArray<M extends MacroLike>
                     extends MacroCollection<M> {

    private static final long serialVersionUID = 4830252960351957394L;
    private static final Logger L = LoggerFactory.getLogger(MacroArray.class);

    /**
     * Set from the constructor's numBanks argument.
     */
    private final BankCount numMacros;

    public MacroArray(BankCount numBanks) {
        super(new ArrayList<>());
        this.numMacros = numBanks;
    }

    public MacroArray<M> add(M m, BankCount numBanks) {
        addToTally(m, numBanks);
        return this;
    }

    @Override
    public String summary() {
        // A count summary of 4 gives the prefix "4)", so the tally lines are padded by two spaces
        // to line up beneath it.
        String numMacrosStr = numMacros.summary() + ")";
        return numMacrosStr + summaryForMacroTallies(Strings.repeat(" ", numMacrosStr.length()));
    }

    /**
     * Gives a negative, zero or positive result like compareTo. Macro count decides first, then
     * each variability factor breaks ties in turn. A full tie only logs both summaries at debug
     * level and returns 0.
     */
    public Integer compareVariability(MacroArray<?> m) {
        // Compare by number of macros, then the two variability factors in turn.
        int cmp = numMacros.compareTo(m.numMacros);
        if (cmp == 0) {
            cmp = this.variabilityFactor1().compareTo(m.variabilityFactor1());
            if (cmp == 0) {
                cmp = this.variabilityFactor2().compareTo(m.variabilityFactor2());
                if (cmp == 0) {
                    L.debug("Having a hard time determining variability between\n" +
                            this.summary() +
                            "\n" +
                            m.summary());
                }
            }
        }
        return cmp;
    }
}

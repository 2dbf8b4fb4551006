/*
 * Holds a MacroCollection together with a row and a column bank count describing a two-dimensional
 * arrangement of macros. add hands each macro and its bank count to the inherited tally and
 * returns this for chaining. compareVariability orders two arrays lexicographically, and summary
 * puts the dimensions before the inherited tally summary.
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
public final class Macro2DArray<M extends MacroLike>
                     extends MacroCollection<M> {

    private static final long serialVersionUID = 4419544215025529134L;
    private static final Logger L = LoggerFactory.getLogger(Macro2DArray.class);

    private final BankCount numRows;
    private final BankCount numCols;

    public Macro2DArray(BankCount numRows, BankCount numCols) {
        super(new ArrayList<>());
        this.numRows = numRows;
        this.numCols = numCols;
    }

    public Macro2DArray<M> add(M m, BankCount numBanks) {
        addToTally(m, numBanks);
        return this;
    }

    /**
     * Gives a negative, zero or positive result like compareTo. Rows decide first, columns only
     * break ties, and then the two inherited variability factors. A tie on all four only logs both
     * summaries at debug level and returns 0.
     */
    public Integer compareVariability(Macro2DArray<?> m) {
        // Compare by rows, then columns, then the two variability factors in turn.
        int cmp = numRows.compareTo(m.numRows);
        if (cmp == 0) {
            cmp = numCols.compareTo(m.numCols);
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
        }
        return cmp;
    }

    @Override
    public String summary() {
        // If the row and column summaries are 2 and 3, this prefix is "2x3)". The tally lines are
        // then padded with four spaces, the prefix length, so they line up beneath it.
        String numMacrosStr = numRows.summary() + "x" + numCols.summary() + ")";
        return numMacrosStr + summaryForMacroTallies(Strings.repeat(" ", numMacrosStr.length()));
    }
}

/*
 * Describes a one-dimensional group of macro tallies and converts it to bank counts and a word
 * total.
 */
package com.lorravik.ipgen.translation.estimator;

import com.lorravik.ipgen.ip.data.BankCount;
import com.lorravik.ipgen.translation.estimator.EstimatorJsonTranslator.MacroRegistry;

import java.util.LinkedList;
import java.util.List;

class MacroArray
{
    public MacroCount[]   macroTallies;
    public int            numBanks;
    public int            numMacros;


    public int getTotalWords() {
        int ret = 0;
        for (MacroCount mc : macroTallies) {
            ret += mc.macro.words * mc.count;
        }
        return ret;
    }

    /**
     * Emits one BankCount per tally in array order, with no merging of adjacent tallies that share
     * a registry id.
     */
    public BankCount[] getBankArray(MacroRegistry macroReg) {
        List<BankCount> ret = new LinkedList<BankCount>();

        for (MacroCount mc : macroTallies) {
            ret.add(new BankCount(macroReg.getMacroId(mc.macro), mc.count));
        }

        return ret.toArray(new BankCount[0]);
    }
}

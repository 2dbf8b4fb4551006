/*
 * Converts a one-dimensional macro array into a TypeBankArray, with shared attributes read from
 * the first tally's macro only.
 */
package com.lorravik.ipgen.translation.estimator;

import com.lorravik.ipgen.ip.data.TypeBankArray;
import com.lorravik.ipgen.ip.data.TypeGroup;
import com.lorravik.ipgen.translation.estimator.EstimatorJsonTranslator.MacroRegistry;

class TypeMacroArray extends TypeBase
{
    public MacroArray macroArray;

    @Override
    public TypeGroup getTypeBase(MacroRegistry macroReg) {
        MacroBase macro = getFirstMacro();
        return new TypeBankArray(macro.portCapability, getTotalWords(), macro.bits, macro.frequency, count, macroArray.getBankArray(macroReg));
    }

    @Override
    public MacroBase getFirstMacro() {
        return this.macroArray.macroTallies[0].macro;
    }

    /**
     * Words come from the array's own tallies; count is passed to the TypeBankArray but not
     * multiplied in.
     */
    @Override
    public int getTotalWords() {
        return this.macroArray.getTotalWords();
    }

}

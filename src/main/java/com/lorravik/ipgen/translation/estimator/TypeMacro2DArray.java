/*
 * Converts a 2D macro array into a TypeBank2DArray, taking port, bits and frequency from the first
 * tally's macro.
 */
package com.lorravik.ipgen.translation.estimator;

import com.lorravik.ipgen.ip.data.TypeBank2DArray;
import com.lorravik.ipgen.ip.data.TypeGroup;
import com.lorravik.ipgen.translation.estimator.EstimatorJsonTranslator.MacroRegistry;

class TypeMacro2DArray extends TypeBase
{
    public Macro2DArray macro2DArray;

    @Override
    public TypeGroup getTypeBase(MacroRegistry macroReg) {
        // May throw if the layout's row count differs from numRows.
        MacroBase macro = getFirstMacro();
        return new TypeBank2DArray(macro.portCapability, getTotalWords(), macro.bits, macro.frequency, this.count, macro2DArray.getBank2DArray(macroReg));
    }

    /**
     * An empty tally array makes this throw ArrayIndexOutOfBoundsException.
     */
    @Override
    public MacroBase getFirstMacro() {
        return this.macro2DArray.macroTallies[0].macro;
    }

    @Override
    public int getTotalWords() {
        return this.macro2DArray.getTotalWords();
    }
}

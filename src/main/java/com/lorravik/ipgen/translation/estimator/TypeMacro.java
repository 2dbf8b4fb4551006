/*
 * Wraps one macro repeated count times and converts it into a TypeBank.
 */
package com.lorravik.ipgen.translation.estimator;

import com.lorravik.ipgen.ip.data.TypeBank;
import com.lorravik.ipgen.ip.data.TypeGroup;
import com.lorravik.ipgen.translation.estimator.EstimatorJsonTranslator.MacroRegistry;

class TypeMacro extends TypeBase
{
    public MacroBase macro;

    @Override
    public TypeGroup getTypeBase(MacroRegistry macroReg) {
        String bankId = macroReg.getMacroId(macro);
        return new TypeBank(macro.portCapability, getTotalWords(), macro.bits, macro.frequency, this.count, bankId);
    }

    @Override
    public MacroBase getFirstMacro() {
        return this.macro;
    }

    /**
     * Unlike the array types, count multiplies the word total here: 256 words with count 8 gives
     * 2048.
     */
    @Override
    public int getTotalWords() {
        return this.macro.words * this.count;
    }
}

/*
 * Pairs a macro with the number of copies it contributes.
 */
package com.lorravik.ipgen.translation.estimator;

class MacroCount
{
    public MacroBase  macro;
    public int        count;
}

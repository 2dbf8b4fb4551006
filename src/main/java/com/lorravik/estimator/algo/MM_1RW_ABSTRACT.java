/*
 * Defines the shared base for macros with one read-write port: the constructor always passes the
 * fixed "1RW" port capability to MemoirMacro together with frequency, words and bits. At this
 * level, equals accepts any object of this type whose canEqual accepts this one, and hashCode
 * returns a constant to match.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_1RW_ABSTRACT extends MemoirMacro implements MacroLike{

   public static final PortCapability PORTCAP = PortCapability.portCap("1RW");
    public MM_1RW_ABSTRACT(AlgoRunner ar,AlgoContext ax,Frequency frequency,Words words,Bits bits)
    {
        super(ar,ax,PORTCAP,frequency,words,bits);
    }
    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (!(o instanceof MM_1RW_ABSTRACT)) return false;
        MM_1RW_ABSTRACT ma = (MM_1RW_ABSTRACT)o;
        // The check is handed to the other object's canEqual, so a subclass that narrows canEqual
        // can refuse to be equal to a plain instance.
        return ma.canEqual(this);
    }

    protected boolean canEqual(Object ma)
    {
        return ma instanceof MM_1RW_ABSTRACT;   
    }

    @Override
    public int hashCode() {
        // The hash is the same for every instance because equals here does not look at any field.
        int ret = 1;
        return ret;
    }


    @Override
    public String toString() {
        return "MM_1RW_ABSTRACT()";
    }

}

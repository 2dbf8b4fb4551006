/*
 * Common base for the 12R24W1p macro variants. It fixes the PORTCAP capability and passes
 * frequency, words and bits on to MemoirMacro. Its equals and hashCode compare no fields; the
 * shown subclasses replace them with their own.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_12R24W1p_ABSTRACT extends MemoirMacro
  implements MacroLike {

    @Override
    public boolean equals(Object o) {
      if (o == this) return true;
      if (!(o instanceof MM_12R24W1p_ABSTRACT)) return false;
      MM_12R24W1p_ABSTRACT other = (MM_12R24W1p_ABSTRACT) o;
      // Asks the other object's canEqual, so a subclass that overrides canEqual can refuse a
      // match; beyond that check, no fields are compared.
      if (!other.canEqual(this)) return false;
      return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof MM_12R24W1p_ABSTRACT;
      }

    @Override
    public int hashCode() {
      // A constant hash stays consistent with equals, which compares no fields.
      return 1;
    }

    @Override
    public String toString() {
        return "MM_12R24W1p_ABSTRACT()";
      }


  /**
   * One shared capability object, given to every instance through the constructor.
   */
  public static final PortCapability PORTCAP = PortCapability.portCap("12R24W1p");

  public MM_12R24W1p_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
    super(ar, ax, PORTCAP, frequency, words, bits);
  }
}

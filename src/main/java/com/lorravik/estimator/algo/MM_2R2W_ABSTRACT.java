/*
 * Base for the 2R2W macro estimators that hands MemoirMacro a fixed 2R2W port capability. Its
 * equals, hashCode and toString use no fields, and both subclasses here replace equals and
 * hashCode.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public abstract class MM_2R2W_ABSTRACT extends MemoirMacro implements MacroLike {
  
  public MM_2R2W_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
    super(ar, ax, PORTCAP, frequency, words, bits);
  }

  
  /**
   * Instances that canEqual accepts are all equal, and the constant hash of 1 keeps that
   * consistent.
   */
  @Override public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof MM_2R2W_ABSTRACT)) return false;
    final MM_2R2W_ABSTRACT other = (MM_2R2W_ABSTRACT)o;
    if (!other.canEqual(this)) return false;
    return true;
  }

  
  protected boolean canEqual(Object other) {
    return other instanceof MM_2R2W_ABSTRACT;
  }

  
  @Override public int hashCode() {
    return 1;
  }

  
  @Override public String toString() {
    return "MM_2R2W_ABSTRACT()";
  }
  
  /**
   * Static, so it is set at class initialisation, before any constructor reads it.
   */
  public static final PortCapability PORTCAP = PortCapability.portCap("2R2W");
}

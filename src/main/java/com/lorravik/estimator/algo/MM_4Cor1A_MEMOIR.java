/*
 * Wraps another macro of the 4Cor1A family and forwards the types, power, bank count, gate count
 * and latency queries to it. It reports its own algorithm name through getAlgo and the wrapped
 * macro's name through getActualAlgo. Its identity is the wrapped macro alone. actualMacro must be
 * non-null for the forwarding methods, which dereference it without a check.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroDynamicPower;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.Words;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class MM_4Cor1A_MEMOIR extends MM_4Cor1A_ABSTRACT implements MacroLike {
  private final MM_4Cor1A_ABSTRACT actualMacro;
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    // Appends the wrapped macro's references to the parent's list, so a reset also reaches caches
    // inside it, such as a C41's _dpRef.
    ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
    return ret;
  }

  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return actualMacro.types(); }
  public MacroDynamicPower getMacroDynamicPower() { return actualMacro.getMacroDynamicPower(); }
  /**
   * Returns the wrapped macro's getAlgo; wrapping a C41 yields "4Cor1A_C41", while getAlgo below
   * stays "4Cor1A_MEMOIR".
   */
  public String getActualAlgo() { return actualMacro.getAlgo(); }
  public String getAlgo() { return "4Cor1A_MEMOIR"; }
  public NumBanks getNumBanks() { return actualMacro.getNumBanks(); }
  public Double getGateCount() { return actualMacro.getGateCount(); }
  public Latency getNonFloppedLatency() { return actualMacro.getNonFloppedLatency(); }

     public MM_4Cor1A_MEMOIR(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_4Cor1A_ABSTRACT actualMacro) {
       super(ar, ax, frequency, words, bits);
       this.actualMacro = actualMacro;
    }
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MM_4Cor1A_MEMOIR)) return false;
        final MM_4Cor1A_MEMOIR other = (MM_4Cor1A_MEMOIR) o;
        // The check runs in both directions through canEqual, so a subclass that narrows canEqual
        // does not equal a plain MEMOIR.
        if (!other.canEqual(this)) return false;
        final Object this$actualMacro = this.actualMacro;
        final Object other$actualMacro = other.actualMacro;
        // Equality rests on actualMacro only, treating two null wrapped macros as equal;
        // frequency, words and bits are ignored.
        if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof MM_4Cor1A_MEMOIR;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $actualMacro = this.actualMacro;
        // With a null actualMacro the result is 1·59+43 = 102; otherwise it is 59 plus the wrapped
        // macro's hash.
        result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "MM_4Cor1A_MEMOIR(actualMacro=" + this.actualMacro + ")";
    }

}

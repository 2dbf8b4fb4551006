/*
 * Wrapper macro for the 16R16W1p capability. It delegates types, dynamic power, bank count, gate
 * count and non-flopped latency to actualMacro, reports "16R16W1p" as its own algorithm, and
 * exposes the wrapped macro's name through getActualAlgo. Equality and hashing depend only on
 * actualMacro.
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

public class MM_16R16W1p extends MM_16R16W1p_ABSTRACT implements MacroLike {

/**
 * Every forwarding method dereferences this directly, so it needs to be non-null there; equals,
 * hashCode and toString accept null.
 */
private final MM_16R16W1p_ABSTRACT actualMacro; 

@Override
public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
  final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
  // The wrapper's references come first, then those of the wrapped macro, giving callers a single
  // combined list.
  ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
  return ret;
}

public MM_16R16W1p(  final AlgoRunner ar  ,  final AlgoContext ax  ,  final Frequency frequency  ,  final Words words  ,  final Bits bits  ,  final MM_16R16W1p_ABSTRACT actualMacro  ) {
	super(  ar   ,   ax   ,  frequency  ,  words  ,  bits  );
  this.actualMacro = actualMacro;
}

@Override
public LinkedHashMap<String , Utils.Pair<Object , Integer>> types() {
	return actualMacro.types();
}
@Override
public com.lorravik.estimator.common.MacroDynamicPower getMacroDynamicPower() {
	return actualMacro.getMacroDynamicPower();
}
@Override
public String getActualAlgo() {
	return actualMacro.getAlgo();
}
@Override
public String getAlgo() {
	return "16R16W1p";
}
@Override
public com.lorravik.estimator.algo.common.NumBanks getNumBanks() {
	return actualMacro.getNumBanks();
}
@Override
public java.lang.Double getGateCount() {
	return actualMacro.getGateCount();
}
@Override
public com.lorravik.estimator.common.Latency getNonFloppedLatency() {
	return actualMacro.getNonFloppedLatency();
}
@Override
public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof MM_16R16W1p)) return false;
    final MM_16R16W1p other = (MM_16R16W1p)o;
    // Also asking the other object's canEqual keeps the relation symmetric if a subclass narrows
    // canEqual.
    if (!other.canEqual(this)) return false;
    final Object this$actualMacro = (Object)this.actualMacro;
    final Object other$actualMacro = (Object)other.actualMacro;
    // The comparison is null-safe: two wrappers that both hold null are equal; otherwise the
    // wrapped macros' equals decides.
    if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
    return true;
}
@Override
protected boolean canEqual(final Object other) {
    return other instanceof MM_16R16W1p;
}
@Override
public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $actualMacro = (Object)this.actualMacro;
    // The result is seed 1 times 59 plus the wrapped hash, so a wrapped hash of 7 gives 66 and a
    // null macro gives 102.
    result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
    return result;
}
@Override
public String toString() {
    return "MM_16R16W1p(actualMacro=" + this.actualMacro + ")";
}

}

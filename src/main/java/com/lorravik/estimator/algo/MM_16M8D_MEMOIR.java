/*
 * Wrapper macro for the 16M8D capability that reports its own algorithm name but forwards types,
 * dynamic power, bank count, gate count and non-flopped latency to the wrapped actualMacro.
 * Equality and hashing follow the wrapped macro. The cleanup list merges the wrapper's own
 * references with those of the wrapped one.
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

public class MM_16M8D_MEMOIR extends MM_16M8D_ABSTRACT implements MacroLike {

/**
 * The forwarding methods call this directly, so it must be non-null for them; equals, hashCode and
 * toString tolerate null.
 */
private final MM_16M8D_ABSTRACT actualMacro; 

@Override
public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
  final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
  // Appends the wrapped macro's references after the wrapper's own, so one list covers both
  // objects.
  ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
  return ret;
}

public MM_16M8D_MEMOIR(  final AlgoRunner ar  ,  final AlgoContext ax  ,  final Frequency frequency  ,  final Words words  ,  final Bits bits  ,  final MM_16M8D_ABSTRACT actualMacro  ) {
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
	// Returns the wrapped macro's getAlgo, while getAlgo below names the wrapper itself.
	return actualMacro.getAlgo();
}
@Override
public String getAlgo() {
	return "16M8D_MEMOIR";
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
    if (!(o instanceof MM_16M8D_MEMOIR)) return false;
    final MM_16M8D_MEMOIR other = (MM_16M8D_MEMOIR)o;
    // The reverse canEqual check keeps equals symmetric when a subclass narrows canEqual.
    if (!other.canEqual(this)) return false;
    final Object this$actualMacro = (Object)this.actualMacro;
    final Object other$actualMacro = (Object)other.actualMacro;
    if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
    return true;
}
@Override
protected boolean canEqual(final Object other) {
    return other instanceof MM_16M8D_MEMOIR;
}
@Override
public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $actualMacro = (Object)this.actualMacro;
    // The result is 59 times the seed 1 plus the wrapped hash; with a null actualMacro it is 59 +
    // 43 = 102.
    result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
    return result;
}
@Override
public String toString() {
    return "MM_16M8D_MEMOIR(actualMacro=" + this.actualMacro + ")";
}

}

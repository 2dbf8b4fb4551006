/*
 * Wraps another MM_1R4Wt_ABSTRACT macro and forwards types, dynamic power, bank count, gate count
 * and unflopped latency to it. It reports the fixed algorithm name "1R4Wt", and getActualAlgo
 * returns the wrapped macro's own name, so callers can see both the generic and the concrete
 * choice. Equality and hashing depend only on the wrapped macro.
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

public class MM_1R4Wt extends MM_1R4Wt_ABSTRACT implements MacroLike
{
/**
 * The macro that all of the forwarding getters delegate to; equals and hashCode both handle a null
 * value here explicitly.
 */
private final MM_1R4Wt_ABSTRACT actualMacro;

@Override
public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
{
	final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
	// Appends the wrapped macro's cached references after the parent's, so resetting them also
	// clears the caches of the macro that does the real work.
	ret.addAll(actualMacro.allRefsToCleanupBeforeReporting());
	return ret;
}

public MM_1R4Wt(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, MM_1R4Wt_ABSTRACT actualMacro) 
{
	super(ar, ax, frequency, words, bits);
	this.actualMacro = actualMacro;
}

@Override
public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {	return actualMacro.types();}

@Override
public MacroDynamicPower getMacroDynamicPower() {	return actualMacro.getMacroDynamicPower();	}

/**
 * Returns the wrapped macro's getAlgo; for example, it yields "1R4Wt_A662" when wrapping that
 * class.
 */
@Override
public String getActualAlgo() { return actualMacro.getAlgo();	}

@Override
public String getAlgo() {	return "1R4Wt"; }

@Override
public NumBanks getNumBanks() {	return actualMacro.getNumBanks();	}

@Override
public Double getGateCount() { return actualMacro.getGateCount();	}

@Override
public Latency getNonFloppedLatency() {	return actualMacro.getNonFloppedLatency();	}

@SuppressWarnings("all")
@Override
public boolean equals(final Object o) {
	if (o == this) return true;
	if (!(o instanceof MM_1R4Wt)) return false;
	final MM_1R4Wt other = (MM_1R4Wt) o;
	// The reverse canEqual check lets a subclass refuse equality even after it passes the
	// instanceof test above.
	if (!other.canEqual(this)) return false;
	final Object this$actualMacro = this.actualMacro;
	final Object other$actualMacro = other.actualMacro;
	if (this$actualMacro == null ? other$actualMacro != null : !this$actualMacro.equals(other$actualMacro)) return false;
	return true;
}

@SuppressWarnings("all")
@Override
protected boolean canEqual(final Object other) {
	return other instanceof MM_1R4Wt;
}

@SuppressWarnings("all")
@Override
public int hashCode() {
	final int PRIME = 59;
	int result = 1;
	final Object $actualMacro = this.actualMacro;
	// Since result starts at 1, this is 59 plus the wrapped macro's hash, or 59 + 43 = 102 when
	// that macro is null.
	result = result * PRIME + ($actualMacro == null ? 43 : $actualMacro.hashCode());
	return result;
}

@SuppressWarnings("all")
@Override
public String toString() {
	return "MM_1R4Wt(actualMacro=" + this.actualMacro + ")";
}
}

/*
 * Models a macro built from one inner macro, type1, used type1_n times. It reports dynamic power
 * per port capability and latency taken from that inner macro. The constructor records type1 and
 * its count in the ordered _types map, and only that map drives equals and hashCode.
 * getMacroDynamicPower fills read and write entries for 1R, 1W and 2R from type1's 1R and 1W
 * figures and derives the missing totals. It caches the result in _dpRef, which
 * allRefsToCleanupBeforeReporting adds to the parent's refs.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.CellCountBreakup;
import com.lorravik.estimator.common.DynamicPowerBreakup;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroDynamicPower;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Roles;
import com.lorravik.estimator.common.Words;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class MM_2Ror1W_B21 extends MM_2Ror1W_ABSTRACT implements MacroLike {
	private final MacroLike type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	private final BankCount n;
	private final Bits bP;
	private final Words wP;
	private final NumBanks numBanks;
	private final Double gateCount;
	/**
	 * Ordered map from role key to a (macro, count) pair. Only "type1" is put, in the constructor,
	 * and this map is the sole input to equals and hashCode.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	/**
	 * Holds _types.hashCode() once computed; null until hashCode is first called.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	/**
	 * Holds the power table built by getMacroDynamicPower; null until the first call.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();


	public String getAlgo() {
		return "2Ror1W_B21";
	}

	@Override
	public String getActualAlgo() {
		return "2Ror1W_B21";
	}
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Only _dpRef is added; _hashCodeRef is not listed, so a computed hash is kept.
		ret.add(_dpRef);
		return ret;
	}
	
	@Override
	public int hashCode()
	{
		Integer hashCode = this._hashCodeRef.get();
		// The first call computes the hash from _types and stores it; later calls return the
		// stored value without touching _types.
		if ( hashCode == null )
		{
			hashCode =  _types.hashCode();
			this._hashCodeRef.set(hashCode);
		} // Computed an hash for the 1st time
		return hashCode;

	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MM_2Ror1W_B21 other = (MM_2Ror1W_B21) obj;
		// Equality looks only at _types, so two instances with the same type1 and type1_n compare
		// equal even if n, bP, wP, numBanks or gateCount differ.
		return _types.equals(other._types);
	}
	
	public MM_2Ror1W_B21(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, BankCount n, Bits bP, Words wP, NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n)
	{
		super(ar, ax, frequency, words, bits);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.n = n;
		this.bP = bP;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		this._types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
	}

	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types(){
		return _types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = this._dpRef.get();
		// Returns the cached table when one exists, so the work below runs only when _dpRef is
		// null.
		if ( mdyn != null ) return mdyn;
		mdyn = new MacroDynamicPower();

		CellCountBreakup _c = this.getCellCountBreakup();

		mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
		// A 1R access reads once from type1. The 1R write slot and the 1W read slot are set to
		// null so the total loop below takes the other side alone.
		mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(this.type1,"1R",_c));
		mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
		mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
		mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(this.type1,"1W",_c));
		// A 2R access costs type1's 1R figure scaled by 2; for example, a 1R figure of 3 units
		// gives 6 for the 2R read.
		mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.mult(2,AlgoUtils.dpb(this.type1,"1R",_c),_c));
		mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);



		// Each capability that still lacks a total gets one: the write entry if read is null, the
		// read entry if write is null, else their sum. For example, 2R has only a read entry, so
		// its total is that doubled 1R figure.
		for (PortCapability pc : mdyn.portCapSet()) {
			if ( mdyn.getForTotal(pc) != null ) continue;
			DynamicPowerBreakup r = mdyn.getForRead(pc);
			DynamicPowerBreakup w = mdyn.getForWrite(pc);
			mdyn = mdyn.addForTotal(pc, (r == null) ? w :
				(w==null) ? r : r.add(w,  _c));
		}

		this._dpRef.set(mdyn);
		return mdyn;
	}


	@Override
	public Latency getNonFloppedLatency() {
		// No extra stage is added here: the non-flopped latency is exactly type1's latency.
		Latency nonFloppedL = type1.getLatency();
		
		return nonFloppedL;
	}
	
	@Override
	public String toString() {
		return "MM_2Ror1W_B21(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", bP=" + this.bP + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
	}

	@Override
	public NumBanks getNumBanks() {
		return this.numBanks;
	}	
	
	public Double getGateCount()
	{
		return this.gateCount;
	}
	
	

}

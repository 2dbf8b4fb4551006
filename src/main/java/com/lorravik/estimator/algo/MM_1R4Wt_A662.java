/*
 * Models a macro made from an array of type1 macros and fills a dynamic power table in which every
 * port mix is priced from type1's 1R and 1W figures. Each read entry that is present is the 1R
 * figure. A write entry with k writes, from one to four, is the 1W figure scaled by k. The table
 * is built on the first getMacroDynamicPower call, cached in _dpRef and listed for cleanup. equals
 * and hashCode depend only on the _types map of type1 and its count.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsArray;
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

public class MM_1R4Wt_A662 extends MM_1R4Wt_ABSTRACT implements com.lorravik.estimator.common.MacroLike
{
	/**
	 * Holds an array of macros rather than a single one; dpb and getLatency are called on the
	 * array as a whole.
	 */
	private final MacroArray<com.lorravik.estimator.common.MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	
	private final BankCount n;
	private final WordsArray ws;
		
	private final Bits bP;
	private final Bits p;
	private final Words wP;
	private final NumBanks numBanks;
	private final Double gateCount;
	/**
	 * Maps "type1" to (type1, type1_n); equality ignores n, ws, bP, p, wP, numBanks and gateCount,
	 * which only feed toString and the getters.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

	@Override
	public String getAlgo()
	{
		return "1R4Wt_A662";
	}

	@Override
	public String getActualAlgo()
	{
		return "1R4Wt_A662";
	}
	
	/**
	 * Computed from _types on the first hashCode call and reused afterward; concurrent first calls
	 * store the same value.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
	{
		// Adds _dpRef to the parent's references, so nulling it makes the next
		// getMacroDynamicPower call rebuild the table.
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
	@Override
	public int hashCode() 
	{
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null)
		{
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	@Override
	public boolean equals(final Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so no subclass instance compares equal.
		if (getClass() != obj.getClass())
			return false;
		final MM_1R4Wt_A662 other = (MM_1R4Wt_A662) obj;

		return _types.equals(other._types);
	}

	
	public MM_1R4Wt_A662(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits bP,  
						 Bits p, Words wP, NumBanks numBanks, Double gateCount, MacroArray<com.lorravik.estimator.common.MacroLike> type1, int type1_n) 
	{
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
		
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.p = p;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		
		this._types = Utils.newLinkedHashMap();
		// Only the array and its count enter the map used for equality.
		this._types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
	}
@Override
public LinkedHashMap<String, Utils.Pair<Object, Integer>> types(){	return this._types;	}
	
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	
	@Override
	public MacroDynamicPower getMacroDynamicPower() 
	{
		MacroDynamicPower mdyn = _dpRef.get();
		if(mdyn==null) {
			mdyn = new MacroDynamicPower();
			// One breakup is shared by every dpb and mult call below.
			final CellCountBreakup _c = this.getCellCountBreakup();
			//note: this is just a non-null sentinel, not an actual value:
			mdyn.addForTotal(PortCapability.portCap("NOOP"),  new DynamicPowerBreakup(_c));
			// RB and WB are computed once and reused for every entry below instead of being
			// fetched per entry.
			final DynamicPowerBreakup RB =  AlgoUtils.dpb(type1, "1R", _c);
			final DynamicPowerBreakup WB =  AlgoUtils.dpb(type1, "1W", _c);			
			
			mdyn =mdyn.addForRead(PortCapability.portCap("1R"), RB);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null); //not available
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null); //not available
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), WB);
			mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
			// k writes are WB scaled by k; if WB were 3, this 2W entry would be 6, 3W would be 9
			// and 4W would be 12.
			mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), AlgoUtils.mult(2,  WB, _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("3W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("3W"), AlgoUtils.mult(3,  WB, _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("4W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("4W"), AlgoUtils.mult(4,  WB, _c));
			//TODO: Rather than duplicating code, create a quadaplexer factory
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), RB);
			// Mixed ports reuse RB for the read side and the same scaled WB as the pure-write
			// entry that has the same write count.
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), WB);
			
			mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), RB);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.mult(2, WB, _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("1R3W"), RB);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R3W"), AlgoUtils.mult(3, WB, _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("1R4W"), RB);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R4W"), AlgoUtils.mult(4, WB, _c));
			
			//fill in each missing total as read + write (or whichever of the two is present)
			for(final PortCapability pc : mdyn.portCapSet())
				if(mdyn.getForTotal(pc) == null)
				{
					// Missing totals become read plus write, or the one side that is non-null; 1R
					// therefore totals RB, and 1R2W totals RB plus twice WB.
					final DynamicPowerBreakup r = mdyn.getForRead(pc), w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w,_c)));
				}

			// Cached only once every entry and total is filled in, so later calls return the same
			// object.
			this._dpRef.set(mdyn);
		}
		return mdyn;
	}


	@Override
	public Latency getNonFloppedLatency() {		return this.type1.getLatency();	}

	@Override
	public String toString() {
		return "MM_1R4Wt_A662(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", p=" + this.p + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
	}

	@Override
	public NumBanks getNumBanks() {
		return this.numBanks;
	}

	@Override
	public Double getGateCount() {
		return this.gateCount;
	}

}

/*
 * Models a 2R2Wg memory macro built from two sub-macros: a type1 array and a single type2 macro,
 * each paired with a count. The constructor hands frequency, words and bits to MM_2R2Wg_ABSTRACT,
 * which fixes the port capability, and records both sub-macros in _types, which alone drives
 * equals and hashCode. getMacroDynamicPower builds per-port read and write power from the
 * sub-macros' 1R and 1W figures and caches the result in _dpRef, which
 * allRefsToCleanupBeforeReporting exposes. Latency is the larger of the two sub-macros' latencies.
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

public class MM_2R2Wg_A253 extends MM_2R2Wg_ABSTRACT implements MacroLike {
		public static final Roles type1_roles = new Roles(
			"BASE"
		);
		private final MacroArray<MacroLike> type1;
		private final int type1_n;
		public static final Roles type2_roles = new Roles(
			"UNDEFINED"
		);
		private final MacroLike type2;
		private final int type2_n;
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Bits p;
	private final Words wP;
	private final NumBanks numBanks;
	private final Double gateCount;
	/**
	 * Ordered map of "type1" then "type2" to each sub-macro with its count, built once in the
	 * constructor and returned directly by types().
	 */
	private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types;
			@Override
			public String getAlgo(){
				return "2R2Wg_A253";
			}
			@Override
			public String getActualAlgo(){
				return "2R2Wg_A253";
			}
			@Override
			public List<AtomicReference<?>> allRefsToCleanupBeforeReporting(){
				// Copies the superclass's reference list into a new list and appends _dpRef, so
				// the cached power map travels with the other references.
				List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
				ret.add(_dpRef);
				return ret;
			}
			private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
			@Override
			public int hashCode(){
				Integer hashCode = _hashCodeRef.get();
				// The hash is computed from _types on the first call and then reused; concurrent
				// first calls each compute the same value.
				if(hashCode == null) { hashCode = _types.hashCode(); _hashCodeRef.set(hashCode); }
				return hashCode;
			}
			/**
			 * Requires the exact same class and equal _types, so instances with the same
			 * sub-macros and counts are equal even if numBanks, gateCount or the other fields
			 * differ.
			 */
			public boolean equals(Object obj) {
				if (this == obj) return true;
				if (obj == null) return false;
				if (getClass() != obj.getClass()) return false;
				MM_2R2Wg_A253 other = (MM_2R2Wg_A253) obj;
				return _types.equals(other._types);
			}
			public MM_2R2Wg_A253(AlgoRunner _ar, AlgoContext _ax,
				Frequency f,
				Words w,
				Bits b,
				BankCount n,
				WordsArray ws,
				Bits bP,
				Bits p,
				Words wP,
				NumBanks numBanks,
				Double gateCount,
				MacroArray<MacroLike> type1, int type1_n,
				MacroLike type2, int type2_n
			){
				super(_ar, _ax,f,w,b);
				this.type1 = type1;
				this.type1_n = type1_n;
				this.type2 = type2;
				this.type2_n = type2_n;
					this.n = n;
				this.ws = ws;
				this.bP = bP;
				this.p = p;
				this.wP = wP;
				this.numBanks = numBanks;
				this.gateCount = gateCount;
				_types = Utils.newLinkedHashMap();
				_types.put("type1", new Utils.Pair<Object,Integer>(type1, type1_n));
				_types.put("type2", new Utils.Pair<Object,Integer>(type2, type2_n));
			}
				@Override
				public LinkedHashMap<String, Utils.Pair<Object,Integer>> types() { return _types; }
			private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
				@Override
				public MacroDynamicPower getMacroDynamicPower(){
					// Returns the cached map once one call has finished; concurrent first callers
					// may each build a map, and the last set wins.
					MacroDynamicPower mdyn = _dpRef.get();
					if(mdyn != null) return mdyn;

					mdyn = new MacroDynamicPower();
					// The cell count breakup is fetched once and passed to every breakup and
					// AlgoUtils combinator below.
					CellCountBreakup _c = this.getCellCountBreakup();
{
					// NOOP gets only a total, which makes the totals loop below skip it.
					mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
}
{
					// RB and WB are type1's 1R and 1W breakups, RSC is type2's 1R breakup, and WSC
					// is twice type2's 1W breakup.
					DynamicPowerBreakup RB  = AlgoUtils.dpb(type1, "1R",   _c);
					DynamicPowerBreakup WB  = AlgoUtils.dpb(type1, "1W",   _c);
					DynamicPowerBreakup RSC  = AlgoUtils.dpb(type2, "1R",   _c);
					DynamicPowerBreakup WSC  = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W",   _c), _c);
					// Read-only ports get a null write slot and write-only ports a null read slot.
					// A lone write costs RSC plus the larger of WB and WSC, while a write beside a
					// read costs RSC, WB and WSC together.
					mdyn = mdyn.addForRead  (PortCapability.portCap("1R" ),       AlgoUtils.add(RSC, RB, _c));
					mdyn = mdyn.addForWrite (PortCapability.portCap("1R" ), null                               );
					mdyn = mdyn.addForRead  (PortCapability.portCap("1W" ), null                               );
					mdyn = mdyn.addForWrite (PortCapability.portCap("1W" ), AlgoUtils.add(RSC, AlgoUtils.max(WB, WSC), _c));
					mdyn = mdyn.addForRead  (PortCapability.portCap("1R1W"),       AlgoUtils.add(RSC, RB,   _c));
					// Treating breakups as numbers with RB=3, WB=5, RSC=1 and a type2 1W of 2 (so
					// WSC=4): 1W write is 1+max(5,4)=6, 1R1W read is 1+3=4, and 1R1W write is
					// 1+5+4=10.
					mdyn = mdyn.addForWrite (PortCapability.portCap("1R1W"),       AlgoUtils.add(AlgoUtils.add( RSC,   WB, _c), WSC, _c));
					mdyn = mdyn.addForRead  (PortCapability.portCap("2R") ,       AlgoUtils.add(AlgoUtils.mult(2, RB,   _c), AlgoUtils.mult(2, RSC, _c), _c));
					mdyn = mdyn.addForWrite (PortCapability.portCap("2R") , null                               );
					mdyn = mdyn.addForRead  (PortCapability.portCap("2W") , null                               );
					// With the same numbers, 2W write is 2*1+2*5=12, 2R2W write uses the same
					// formula, and 2R, 2R1W and 2R2W reads are all 2*3+2*1=8.
					mdyn = mdyn.addForWrite (PortCapability.portCap("2W") , AlgoUtils.add(AlgoUtils.mult(2, RSC, _c), AlgoUtils.mult(2, AlgoUtils.max(WB, WSC), _c), _c));
					// 1R2W doubles only RSC on the read side (2+3=5) and both RSC and WSC on the
					// write side (2+5+8=15).
					mdyn = mdyn.addForRead  (PortCapability.portCap("1R2W"), AlgoUtils.add(AlgoUtils.mult(2, RSC, _c),                                             RB, _c));
					mdyn = mdyn.addForWrite (PortCapability.portCap("1R2W"), AlgoUtils.add(AlgoUtils.add( AlgoUtils.mult(2, RSC, _c),   WB, _c), AlgoUtils.mult(2, WSC, _c), _c));
					mdyn = mdyn.addForRead  (PortCapability.portCap("2R1W"), AlgoUtils.add(AlgoUtils.mult(2, RB,  _c),  AlgoUtils.mult(2, RSC, _c), _c));
					mdyn = mdyn.addForWrite (PortCapability.portCap("2R1W"), AlgoUtils.add(AlgoUtils.add( RSC,   WB, _c), WSC, _c));
					mdyn = mdyn.addForRead  (PortCapability.portCap("2R2W"), AlgoUtils.add(AlgoUtils.mult(2, RB,  _c),  AlgoUtils.mult(2, RSC, _c), _c));
					mdyn = mdyn.addForWrite (PortCapability.portCap("2R2W"), AlgoUtils.add(AlgoUtils.mult(2, RSC, _c), AlgoUtils.mult(2, AlgoUtils.max(WB, WSC), _c), _c));
}
					// Gives each port capability without a total the sum of read and write, or
					// whichever one is non-null; in the example, 1R1W totals 14 and 1W totals 6.
					for(PortCapability pc : mdyn.portCapSet()){
						if(mdyn.getForTotal(pc) != null) continue;
						DynamicPowerBreakup r = mdyn.getForRead(pc);
						DynamicPowerBreakup w = mdyn.getForWrite(pc);
						mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
					}
					_dpRef.set(mdyn);
					return mdyn;
				}
			@Override
			public Latency getNonFloppedLatency(){
				return AlgoUtils.max(type1.getLatency(), type2.getLatency());
			}
	public String toString() {
		return "MM_2R2Wg_A253(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", p=" + this.p + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
	}
	public NumBanks getNumBanks() {
		return this.numBanks;
	}
	public Double getGateCount() {
		return this.gateCount;
	}
}

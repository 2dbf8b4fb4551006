/*
 * Describes a memory macro made of three sub-macros with instance counts and computes its per-port
 * dynamic power and its latency from them. The sub-macros and counts go into an ordered map. That
 * map alone decides equality and the hash, so the word, bank and bit parameters never affect
 * either. Power is built lazily on the first getMacroDynamicPower call, cached in a reference
 * handed out for cleanup, and rebuilt if that reference is cleared. The value of r, compared
 * against zero, switches the second sub-macro in or out.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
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

public class MM_2RW_RL2_4p_DRAMA2 extends MM_2RW_ABSTRACT implements MacroLike {
	private final MacroLike  type1;
	private final int        type1_n;
	public  static final Roles type1_roles = new Roles("BASE");
	private final MacroLike  type2;
	private final int        type2_n;
	public  static final Roles type2_roles = new Roles("UNDEFINED");
	private final MacroLike  type3;
	private final int        type3_n;
	public  static final Roles type3_roles = new Roles("UNDEFINED");
	private final BankCount m;
	private final Words wb;
	private final Bits bP;
	private final Frequency fP;
	private final Words wP;
	private final BankCount n;
	private final Words wp;
	private final Words wr;
	/**
	 * Only its comparison with zero matters below: zero drops the second sub-macro from the read,
	 * write and latency terms.
	 */
	private final BankCount r;
	private final Words wPP;
	private final Bits p;
	private final BankCount mP;
	private final NumBanks numBanks;
	/**
	 * Ordered entries type1, type2 and type3, each a sub-macro with its count; equals and hashCode
	 * read nothing else.
	 */
	private final LinkedHashMap<String,Utils.Pair<Object,Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	/**
	 * Null until the power is first computed, and again after any clear; getMacroDynamicPower then
	 * rebuilds it.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
	@Override public String getAlgo() {
		return "2RW_RL2_4p_DRAMA2";
	}
	@Override public String getActualAlgo() {
		return "2RW_RL2_4p_DRAMA2";
	}
	@Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Starts from a copy of the parent's list and appends the power cache, so reporting
		// cleanup also resets it.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	@Override public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		// The hash of _types is computed on first use and reused afterwards, which keeps it
		// consistent with equals.
		if(hashCode==null) {
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}
	@Override public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Demands the same runtime class, so a subclass with identical _types still compares
		// unequal.
		if (getClass() != obj.getClass())
			return false;
		MM_2RW_RL2_4p_DRAMA2 other = (MM_2RW_RL2_4p_DRAMA2) obj;
		return _types.equals(other._types);
	}
	public MM_2RW_RL2_4p_DRAMA2(AlgoRunner _ar, AlgoContext _ax, Frequency f,Words w, Bits b, BankCount m, Words wb, Bits bP, Frequency fP, Words wP, BankCount n, Words wp, Words wr, BankCount r, Words wPP, Bits p, BankCount mP, NumBanks numBanks, MacroLike type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n) {
		super(_ar, _ax,f,w,b);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.type3 = type3;
		this.type3_n = type3_n;
		this.m = m;
		this.wb = wb;
		this.bP = bP;
		this.fP = fP;
		this.wP = wP;
		this.n = n;
		this.wp = wp;
		this.wr = wr;
		this.r = r;
		this.wPP = wPP;
		this.p = p;
		this.mP = mP;
		this.numBanks = numBanks;
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object,Integer>(type1,type1_n));
		_types.put("type2", new Utils.Pair<Object,Integer>(type2,type2_n));
		_types.put("type3", new Utils.Pair<Object,Integer>(type3,type3_n));
	}
	@Override public LinkedHashMap<String,Utils.Pair<Object,Integer>> types() {
		return _types;
	}
	@Override public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if(mdyn==null) {
			mdyn = new MacroDynamicPower();
			// The cell breakup is passed to each power operation below as the common scale.
			CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			DynamicPowerBreakup RSC = AlgoUtils.dpb(type3, "1R", _c);
			// Writing the third sub-macro is charged as two of its single writes.
			DynamicPowerBreakup WSC = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);
			// read base macro
			DynamicPowerBreakup RB = ArithUtils.compare(r, 0)==0 ? AlgoUtils.dpb(type1, "1R", _c) : AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c));
			// m+1 reads from base
			DynamicPowerBreakup RR = AlgoUtils.mult(ArithUtils.add(m, 1), RB, _c);
			// write base macro
			DynamicPowerBreakup WB1 = ArithUtils.compare(r, 0)==0 ? AlgoUtils.dpb(type1, "1W", _c) : AlgoUtils.max(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c));
			// A base write costs two writes plus m-1 base reads; for m = 2 that is 2 x WB1 plus 1
			// x RB.
			DynamicPowerBreakup WB = AlgoUtils.add(AlgoUtils.mult(2,WB1,_c), AlgoUtils.mult(ArithUtils.sub(m,1),RB,_c),_c);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.add(RSC, RB, _c));
			// One third-sub-macro read, then AlgoUtils.max of the doubled third-sub-macro write
			// and the base write.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(RSC, AlgoUtils.max(WSC, WB), _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2,RSC,_c),RB,_c),AlgoUtils.max(WSC,WB),_c));
			// RR is m+1 base reads; for m = 2 it is 3 x RB, set against 2 x RB in the max.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), AlgoUtils.add(AlgoUtils.mult(2,RSC,_c),AlgoUtils.max(AlgoUtils.mult(2,RB,_c),RR),_c));
			// Both base writes are summed here instead of going through max.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2,RSC,_c),WSC,_c),AlgoUtils.mult(2,WB,_c),_c));
			// fill in any missing things
			for(PortCapability pc : mdyn.portCapSet()) {
				// Entries already holding a total are skipped; the others get read plus write, or
				// whichever part is present.
				if(mdyn.getForTotal(pc)==null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r==null ? w : (w==null ? r : r.add(w, _c))));
				}
			}
			// Published only when complete, so no caller sees a partly filled power map.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}
	@Override public Latency getNonFloppedLatency() {
		// The largest of the sub-macro latencies; the second sub-macro contributes zero whenever r
		// is zero.
		return AlgoUtils.max(type1.getLatency(), ArithUtils.compare(r, Integer.valueOf(0))==0 ? AlgoUtils.lat(Integer.valueOf(0)) : type2.getLatency(),type3.getLatency());
	}
	@Override
	public String toString() {
		// The cache references print their current values, so the text differs before and after
		// those caches are filled.
		return "MM_2RW_RL2_4p_DRAMA2(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n="+ type2_n + ", type3=" + type3 + ", type3_n=" + type3_n + ", m=" + m + ", wb="+ wb + ", bP=" + bP + ", fP=" + fP + ", wP=" + wP + ", n=" + n + ", wp="+ wp + ", wr=" + wr + ", r=" + r + ", wPP=" + wPP + ", p=" + p + ", mP="+ mP + ", numBanks=" + getNumBanks() + ", _types=" + _types + ", _hashCodeRef="+ _hashCodeRef + ", _dpRef=" + _dpRef + ")";
	}
	@Override
	public NumBanks getNumBanks() {
		// Returns the bank count supplied at construction unchanged.
		return numBanks;
	}
	
	
}

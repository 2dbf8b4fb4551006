/*
 * Builds a cost model for a macro made of four groups of sub-macros: a two-dimensional array, a
 * one-dimensional array and two single macros. getMacroDynamicPower combines the sub-macros'
 * per-port read and write power breakups into totals for the NOOP, 1R, 1W, 1R1W, 2R and 2W port
 * capabilities and caches the result. getNonFloppedLatency takes the slowest sub-macro. The
 * constructor fills _types, which alone drives equals and hashCode. The hash and the power model
 * are computed lazily into AtomicReferences, and the power reference joins the superclass cleanup
 * list so it can be cleared before reporting.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.Words2DArray;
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

public class MM_2RW_RL_4p extends MM_2RW_ABSTRACT implements MacroLike {
	@Override public String getAlgo() { return "2RW_RL_4p"; }
	@Override public String getActualAlgo() { return "2RW_RL_4p"; }
	/**
	 * Extends the superclass's list with _dpRef; once that reference is cleared, the next
	 * getMacroDynamicPower call rebuilds the model.
	 */
	@Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() { List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting()); ret.add(_dpRef); return ret; } 
	/**
	 * The hash comes only from _types and is cached on first use; threads racing here each compute
	 * and store the same value as long as _types is not changed after construction.
	 */
	@Override public int hashCode() { Integer hashCode = _hashCodeRef.get(); if (hashCode == null) { hashCode = _types.hashCode(); _hashCodeRef.set(hashCode); } return hashCode; }
	/**
	 * Equality ignores m, n, ws, bP and the other sizing fields: two instances whose _types hold
	 * equal sub-macros and counts compare equal.
	 */
	@Override public boolean equals(final Object obj) {
		if (this == obj) return true;
		else if (obj == null) return false;
		else if (getClass() != obj.getClass()) return false;
		else return _types.equals(((MM_2RW_RL_4p)obj)._types);
	}

	/**
	 * Each typeN macro is paired with a count typeN_n; the counts are only stored in _types and
	 * printed, while the power and latency code reads the macros themselves.
	 */
	private final Macro2DArray<MacroLike> type1; 
	private final int type1_n; 
	public static final Roles type1_roles = new Roles("BASE");
	
	private final MacroArray<MacroLike> type2; 
	private final int type2_n; 
	public static final Roles type2_roles = new Roles("BASE");
	
	private final MacroLike type3; 
	private final int type3_n; 
	public static final Roles type3_roles = new Roles("UNDEFINED");
	
	private final MacroLike type4; 
	private final int type4_n; 
	public static final Roles type4_roles = new Roles("UNDEFINED");
	
	/**
	 * Only m enters the power formulas; n, ws, bP, wPP, wc, wr, wPPP and p are just stored and
	 * printed by toString.
	 */
	private final BankCount m;
	private final BankCount n;
	private final Words2DArray ws;
	private final Bits bP;
	private final Words wPP;

	private final WordsArray wc;
	private final WordsArray wr;
	
	private final Words wPPP;
	private final Bits p;
	
	private final NumBanks numBanks;
	
	/**
	 * Insertion-ordered map from the keys type1 to type4 to (macro, count) pairs; types() returns
	 * this same instance, not a copy.
	 */
	private final LinkedHashMap<String,Utils.Pair<Object,Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
	
	@Override public LinkedHashMap<String,Utils.Pair<Object,Integer>> types() {
		return _types;
	}

	@Override public MacroDynamicPower getMacroDynamicPower() {
		// Returns the cached model when present; concurrent first calls may each build one, and
		// the last set wins.
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower(); 
			
			final CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			// RS/WS come from type4 and RC/WC from type3, with each write cost counted twice, so
			// WS is 2 × the type4 1W breakup.
			final DynamicPowerBreakup RS = AlgoUtils.dpb(type4, "1R", _c);
			final DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(type4, "1W", _c), _c);
			
			final DynamicPowerBreakup RC = AlgoUtils.dpb(type3, "1R", _c);
			final DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);
			
			final DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			// RR charges m type1 reads plus one type2 read, e.g. m = 3 gives 3·RB plus the type2
			// read.
			final DynamicPowerBreakup RR = AlgoUtils.add(AlgoUtils.mult(m, AlgoUtils.dpb(type1, "1R", _c), _c), AlgoUtils.dpb(type2, "1R", _c), _c);
			
			// WB is one type1 write, m−1 further type1 reads and a type2 write; with m = 4 that is
			// the type1 write, 3 type1 reads and the type2 write, and with m = 1 the read term is
			// multiplied by zero.
			final DynamicPowerBreakup WB = AlgoUtils.add(
					AlgoUtils.add(
							AlgoUtils.dpb(type1, "1W", _c),
							AlgoUtils.mult(ArithUtils.sub(m, 1), AlgoUtils.dpb(type1, "1R", _c), _c), _c),
					AlgoUtils.dpb(type2, "1W", _c), _c);
			
			// A single read pays RS, RC and one type1 read.
			final DynamicPowerBreakup g1R_G = AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c);
			
			final DynamicPowerBreakup g1W_G = AlgoUtils.add(
					AlgoUtils.add(
							AlgoUtils.add(RS, WS, _c),  // RS, then W
							RC, _c), 
					AlgoUtils.max(WC, WB), _c); // initial access cost followed by a max of writes 
			
			// Two reads take the max of two type1 reads and RR, then add RS and RC twice each; for
			// m = 1, RR is RB plus the type2 read, so the max weighs a second type1 read against
			// the type2 read.
			final DynamicPowerBreakup g2R_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.max(AlgoUtils.mult(2, RB, _c), RR), AlgoUtils.mult(2, RS, _c), _c), AlgoUtils.mult(2, RC, _c), _c);
			// 1R1W is charged as the plain sum of the single-read and single-write totals.
			final DynamicPowerBreakup g1R1W_G = AlgoUtils.add(g1R_G, g1W_G, _c);
			
			// Unlike 1W, two writes add both WC and twice WB instead of taking a max, on top of
			// two RS, one WS and one RC.
			final DynamicPowerBreakup g2W_G = AlgoUtils.add(
					AlgoUtils.add(
								AlgoUtils.add(
									AlgoUtils.add(AlgoUtils.mult(2, RS, _c), WS, _c),
									RC, _c),	
								WC, _c),
					AlgoUtils.mult(2, WB, _c), _c);
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), g2R_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), g2W_G);

			// fill missing totals from the read and write parts
			for (final PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					final DynamicPowerBreakup r = mdyn.getForRead(pc);
					final DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null? w : w == null? r : r.add(w, _c));
				}
			}
			// Stored only after every total is filled, so later callers get the complete model.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override public Latency getNonFloppedLatency() {
		// Takes the slowest of the four groups, with no flop stages added here.
		return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency(), type4.getLatency());
	}
	
	
	/**
	 * Lists every field, including both cache references.
	 */
	@Override public String toString() {
		return "MM_2RW_RL_4p(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + 
				", type2_n=" + type2_n + ", type3=" + type3 + ", type3_n=" + type3_n + 
				", type4=" + type4 + ", type4_n=" + type4_n + 
				", m=" + m + ", n=" + n + 
				", ws=" + ws + 
				", bP=" + bP + ", wPP=" + wPP + ", wc=" + wc +
				", wr=" + wr + ", wPPP=" + wPPP +	", p=" + p +
				", numBanks=" + getNumBanks() + 
				", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
	}
	
	
	/**
	 * Stores the arguments as given, without checks; f, w and b go to the superclass, and _types
	 * is built last from the four macro/count pairs.
	 */
	public MM_2RW_RL_4p(final AlgoRunner _ar,
			final AlgoContext _ax, 
			final Frequency f, 
			final Words w, 
			final Bits b, 
			final BankCount m, 
			final BankCount n, 
			final Words2DArray ws, 
			final Bits bP, 
			final Words wPP, 
			final WordsArray wc, 
			final WordsArray wr, 
			final Words wPPP, 
			final Bits p, 
			final NumBanks numBanks, 
			final Macro2DArray<MacroLike> type1, int type1_n,
			final MacroArray<MacroLike> type2, int type2_n,
			final MacroLike type3, int type3_n,
			final MacroLike type4, int type4_n
			) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1; this.type1_n = type1_n;
		this.type2 = type2; this.type2_n = type2_n;
		this.type3 = type3; this.type3_n = type3_n;
		this.type4 = type4; this.type4_n = type4_n;
		this.m = m;
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.wPP = wPP;
		this.wc = wc;
		this.wr = wr;
		this.wPPP = wPPP;
		this.p = p;
		this.numBanks = numBanks;
		
		// The insertion order sets the order in which types() and toString list the groups.
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
		_types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
		_types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));
		_types.put("type4", new Utils.Pair<Object, Integer>(type4, type4_n));
	}


	@Override public NumBanks getNumBanks() { return numBanks; }
}

/*
 * Models a 2R1RW macro built from two kinds of sub-macro: an array of type1 macros and one type2
 * macro, each with a count. The constructor records both with their counts in an ordered types
 * map, and that map alone drives equals and hashCode. getMacroDynamicPower derives per-port power
 * once from the sub-macros' 1R, 2R and 1W breakups, scaling type1 reads by n minus one, and then
 * caches the result. Latency is the slower sub-macro, and bank and gate counts are passed in
 * ready-made.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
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

import lombok.ToString;

@ToString
public class MM_2R1RW_XR extends MM_2R1RW_ABSTRACT implements MacroLike {
	
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE"); // 2R1W
	
	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("BASE"); // 1R1W
	
	private final BankCount n;
	private final WordsArray ws;

	private final Bits bP;
	private final Words wP;
	private final NumBanks numBanks;
	private final Double gateCount;
	
	@Override
	public String getAlgo() {
		return "2R1RW_XR";
	}
	
	@Override
	public String getActualAlgo() {
		return "2R1RW_XR";
	}

	/**
	 * Adds the cached dynamic-power reference to the superclass list so it is handled with the
	 * others.
	 */
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
	/**
	 * Insertion-ordered, so type1 comes before type2; this map is the only input to equals and
	 * hashCode.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types(){ return _types; }
	
	/**
	 * Holds the hash after it is first computed from _types, which is filled only in the
	 * constructor.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	
	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		if(hashCode == null) {
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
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
		// Only the type1 and type2 entries with their counts are compared, so instances that
		// differ only in n, bank count or gate count still compare equal.
		MM_2R1RW_XR other = (MM_2R1RW_XR) obj;
		// No need to actually check all the attributes in the constructor
		// it is ok to compare just the generated types field
		return _types.equals(other._types);
	}
	
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	public MM_2R1RW_XR(AlgoRunner _ar, 
			AlgoContext _ax, 
			Frequency f, 
			Words w, 
			Bits b,
			BankCount n,
			WordsArray ws,
			Bits bP,
			Words wP,
			NumBanks numBanks,
			Double gateCount,
			MacroArray<MacroLike> type1,
			int type1_n,
			MacroLike type2,
			int type2_n
			) {
		super(_ar, _ax, f, w, b);

		this.type1 = type1;
		this.type1_n = type1_n;
		
		this.type2 = type2;
		this.type2_n = type2_n;
		
		this.n = n;
		this.ws = ws;
		
		this.bP = bP;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<>(type1, type1_n));
		_types.put("type2", new Utils.Pair<>(type2, type2_n));
	}
	
	@Override
	public MacroDynamicPower getMacroDynamicPower() {

		// Computed on the first call and stored in _dpRef; later calls return that same object.
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			// TODO: Validate these
			// NOOP
			
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			DynamicPowerBreakup RB2 = AlgoUtils.dpb(type1, "2R", _c);
			
			DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
			// RA is the cost of n minus one type1 1R reads plus one type2 1R read; with n minus
			// one equal to 3, RA = 3·RB + RC.
			DynamicPowerBreakup RA = AlgoUtils.add(AlgoUtils.mult(ArithUtils.sub(n, 1), RB, _c), RC, _c);
			
			DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
			DynamicPowerBreakup WC = AlgoUtils.dpb(type2, "1W", _c);
			// The write total is the type1 write plus n minus one copies of RB, the type1 read
			// breakup, plus the type2 write.
			DynamicPowerBreakup W = AlgoUtils.add(AlgoUtils.add(WB, AlgoUtils.mult(ArithUtils.sub(n, 1), RB, _c), _c), WC, _c);

			// addForTotal returns the power object to keep using, so each result is reassigned to
			// mdyn.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), RB);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), RB2);
			// TODO: Rather than 2R, 1R1W ideally we should have available
			// a three read macro for the remaining read machinery
			mdyn = mdyn.addForTotal(PortCapability.portCap("3R"), AlgoUtils.add(RB2, RA, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), W);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(RB, W, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), AlgoUtils.add(AlgoUtils.add(RB, W, _c), RA, _c));
			// Fill in missing totals from the read and write parts
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
				}
			}
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// The slower of the two sub-macro kinds sets the latency.
		return AlgoUtils.max(type1.getLatency(), type2.getLatency());
	}

	@Override
	public NumBanks getNumBanks() {
		return numBanks;
	}

	@Override
	public Double getGateCount() {
		return gateCount;
	}
	
}

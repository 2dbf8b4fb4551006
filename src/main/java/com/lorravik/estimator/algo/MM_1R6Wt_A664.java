/*
 * Models a 1R6Wt macro built from an array of type1 sub-macros plus single type2 and type3
 * sub-macros, each with a count. An ordered type map filled in the constructor alone drives
 * equality, the hash and types(). Dynamic power is set per port as separate read and write costs:
 * a read touches all three sub-macros once, and a write charges reads of type2 and type3 plus one
 * type1 write, two type2 writes and three type3 writes. Totals are then filled as read plus write.
 * Latency is the slowest sub-macro plus one.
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

import lombok.ToString;

@ToString(callSuper = false)
public class MM_1R6Wt_A664 extends MM_1R6Wt_ABSTRACT implements MacroLike {

	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");

	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("UNDEFINED");

	private final MacroLike type3;
	private final int type3_n;
	public static final Roles type3_roles = new Roles("UNDEFINED");

	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Bits p;

	private final Words wP;
	private final NumBanks numBanks;
	private final Double gateCount;

	/**
	 * Keys "type1", "type2" and "type3", in that order, to (sub-macro, count) pairs; the only
	 * state compared by equals and hashed by hashCode.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	/**
	 * Null until the first getMacroDynamicPower call, which stores its result here for reuse.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	public String getAlgo() {
		return "1R6Wt_A664";
	}

	public String getActualAlgo() {
		return "1R6Wt_A664";
	}

	/**
	 * Adds the power cache to the inherited references so it is included in what is reported for
	 * cleanup.
	 */
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj == null) return false;
		// Requires the exact same class, so a subclass is never equal even with matching types.
		if(getClass() != obj.getClass()) return false;
		MM_1R6Wt_A664 other = (MM_1R6Wt_A664)obj;
		// Frequency, words, bits, bank count, gate count and the other fields are not compared.
		return _types.equals(other._types);
	}

	public MM_1R6Wt_A664(AlgoRunner ar, AlgoContext ax,
			Frequency frequency, Words words, Bits bits,
			BankCount n, WordsArray ws, Bits bP, Bits p, Words wP,
			NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n) {
		super(ar, ax, frequency, words, bits);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.type3 = type3;
		this.type3_n = type3_n;
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.p = p;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		this._types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
		_types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
		_types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return _types;
	}

	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
		CellCountBreakup _c = getCellCountBreakup();
		// NOOP is given a breakup built only from the cell count breakup, with no sub-macro cost.
		mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

		DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c); // type3 read
		// One logical write costs three type3 writes, so the single-port write cost is tripled
		// here.
		DynamicPowerBreakup WS = AlgoUtils.mult(3, AlgoUtils.dpb(type3, "1W", _c), _c); // type3 write, three times
		DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c); // type1 read
		DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c); // type1 write
		DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);// type2 read
		// Likewise one logical write costs two type2 writes.
		DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c); // type2 write, twice
		// A read touches all three sub-macros once, so its cost is RS + RC + RB.
		DynamicPowerBreakup g1R_G = AlgoUtils.add(RS, RC, _c);
		DynamicPowerBreakup g1R = AlgoUtils.add(g1R_G, RB, _c);
		// A write costs RS + WS + RC + WC + WB: a read of type3 and of type2 together with the
		// scaled writes of type3 and type2 and one type1 write.
		DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, WS, _c), RC, _c), WC, _c), WB, _c);
		DynamicPowerBreakup g1W = g1W_G;
		// Two writes are charged twice the single-write cost, with no shared part.
		DynamicPowerBreakup g2W = AlgoUtils.mult(2, g1W_G, _c);

		mdyn = mdyn.addForRead(PortCapability.portCap("1R"), g1R);
		// The unused side is set to null so the fill loop below takes the other side alone; for 1R
		// the total becomes g1R.
		mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
		mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
		mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), g1W);
		mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
		mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), g2W);
		// For mixed ports both sides are set, so the loop adds them: 1R2W totals g1R + g2W.
		mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), g1R);
		mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), g1W);
		mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), g1R);
		mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), g2W);

		// fill the rest
		for (PortCapability pc : mdyn.portCapSet()) {
			// Only capabilities without a total are filled: read plus write, or whichever side
			// alone is non-null.
			if (mdyn.getForTotal(pc) == null) {
				DynamicPowerBreakup r = mdyn.getForRead(pc);
				DynamicPowerBreakup w = mdyn.getForWrite(pc);
				mdyn = mdyn.addForTotal(pc, ((r == null) ? w : ((w == null) ? r : r.add(w, _c))));
			}
		}

		// Caches the table; later calls return it without rebuilding.
		_dpRef.set(mdyn);
	}
		return mdyn;
}

	public Latency getNonFloppedLatency() {
		// Slowest of the three sub-macros plus one; with latencies 2, 5 and 3 the result is 6.
		return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency()), 1);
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

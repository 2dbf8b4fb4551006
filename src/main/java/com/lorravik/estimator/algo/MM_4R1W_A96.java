/*
 * Models a 4R1W memory macro built from an array of type1 macros plus one type2 macro, and derives
 * its dynamic power for each port capability from those components' power breakups. The
 * constructor records both components and their counts in an ordered map, which alone drives
 * types(), equals and hashCode. getMacroDynamicPower builds the power table once from the
 * cell-count breakup and caches it in _dpRef, and allRefsToCleanupBeforeReporting exposes that
 * cache so it can be cleared. Latency is the larger of the two component latencies.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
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
public class MM_4R1W_A96 extends MM_4R1W_ABSTRACT implements MacroLike {
	
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("BASE");

	@Override
	public String getAlgo() {
		return "4R1W_A96";
	}

	@Override
	public String getActualAlgo() {
		return "4R1W_A96";
	}

	private final BankCount n;

	private final WordsArray ws;

	private final Words wP;
	
	private final NumBanks numBanks;
	
	private final Double gateCount;
	
	/**
	 * Ordered map from role key to component macro and its count, the only state compared by
	 * equals and hashed by hashCode.
	 */
	private final LinkedHashMap<String, Pair<Object, Integer>> _types;
	
	/**
	 * Holds the hash of _types once it has been computed, so later calls skip recomputing it.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	
	/**
	 * Holds the power table built by the first call to getMacroDynamicPower.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Starts from the superclass's references so its caches are cleared along with this
		// class's power cache.
		List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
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

	/**
	 * Requires the exact same runtime class, and compares only _types, so n, ws, wP, numBanks and
	 * gateCount do not affect equality.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MM_4R1W_A96 other = (MM_4R1W_A96) obj;
		return _types.equals(other._types);
	}

	public MM_4R1W_A96(
		AlgoRunner _ar,
		AlgoContext _ax,
		Frequency f, Words w, Bits b,
		BankCount n,
		WordsArray ws,
		Words wP,
		NumBanks numBanks, Double gateCount,
		MacroArray<MacroLike> type1, int type1_n,
		MacroLike type2, int type2_n
		
	) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1; this.type1_n = type1_n;
		this.type2 = type2; this.type2_n = type2_n;
		this.n = n;
		this.ws = ws;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		// Insertion order, type1 then type2, fixes the order that types() reports.
		this._types = newLinkedHashMap();
		_types.put("type1", new Pair<>(type1, type1_n));
		_types.put("type2", new Pair<>(type2, type2_n));
	}

	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() {
		return _types;
	}
	
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			// The NOOP entry is a breakup built from the cell-count breakup alone, with no
			// component port cost added.
			mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));
	
			final DynamicPowerBreakup
			R1 = dpb(type1, "1R", _c);
	
	    // Two reads cost the larger of one type1 2R access and two type1 1R accesses.
	    final DynamicPowerBreakup
			R2 = max(dpb(type1, "2R", _c), mult(2, dpb(type1, "1R", _c), _c));
	
	    // Three reads cost one type1 2R access, n - 1 type1 1R accesses and one type2 1R access;
	    // with n = 4 that is a 2R plus three 1R on type1 and a 1R on type2.
	    final DynamicPowerBreakup
			R3 = add(add(dpb(type1, "2R", _c), mult(sub(n, 1), dpb(type1, "1R", _c), _c), _c), 
										dpb(type2, "1R", _c), _c);
	
	    // Four reads cost n type1 2R accesses plus one type2 2R access.
	    final DynamicPowerBreakup
			R4 = add(mult(n, dpb(type1, "2R", _c), _c), dpb(type2, "2R", _c), _c);
	
	    // A write costs n - 1 type1 reads, one type1 write and one type2 write.
	    final DynamicPowerBreakup
			W = add(add(mult(sub(n, 1), dpb(type1, "1R", _c), _c), dpb(type1, "1W", _c), _c), dpb(type2, "1W", _c), _c);
	
	    // Wp is W without the type1 1W; R1W and R2W add it to a type1 access that already covers
	    // the write.
	    final DynamicPowerBreakup
			Wp = add(mult(sub(n, 1), dpb(type1, "1R", _c), _c), dpb(type2, "1W", _c), _c);
	
	    // WRp and WR2p raise the n - 1 type1 reads to 2R and 3R and the type2 access to 1R1W and
	    // 2R1W, for use by R3W and R4W.
	    final DynamicPowerBreakup
			WRp = add(mult(sub(n, 1), dpb(type1, "2R", _c), _c), dpb(type2, "1R1W", _c), _c);
	
	    final DynamicPowerBreakup
			WR2p = add(mult(sub(n, 1), dpb(type1, "3R", _c), _c), dpb(type2, "2R1W", _c), _c);
	
	    final DynamicPowerBreakup
			R1W = add(dpb(type1, "1R1W", _c), Wp, _c);
	
	    final DynamicPowerBreakup
			R2W = add(dpb(type1, "2R1W", _c), Wp, _c);
	
	    final DynamicPowerBreakup
			R3W = add(dpb(type1, "2R1W", _c), WRp, _c);
	
	    final DynamicPowerBreakup
			R4W = add(dpb(type1, "2R1W", _c), WR2p, _c);
	
			mdyn = mdyn.addForTotal(portCap("1R"), R1);
			mdyn = mdyn.addForTotal(portCap("2R"), R2);
			mdyn = mdyn.addForTotal(portCap("3R"), R3);
			mdyn = mdyn.addForTotal(portCap("4R"), R4);
			mdyn = mdyn.addForTotal(portCap("1W"), W);
			// Each combined capability takes the larger of the merged-access cost and the separate
			// read cost plus W.
			mdyn = mdyn.addForTotal(portCap("1R1W"), max(R1W, add(R1, W, _c)));
			mdyn = mdyn.addForTotal(portCap("2R1W"), max(R2W, add(R2, W, _c)));
			mdyn = mdyn.addForTotal(portCap("3R1W"), max(R3W, add(R3, W, _c)));
			mdyn = mdyn.addForTotal(portCap("4R1W"), max(R4W, add(R4, W, _c)));
	
			// Fill in missing totals from the read and write parts
			for (PortCapability pc: mdyn.portCapSet()) {
				// A capability without a total gets read plus write, or whichever of the two is
				// present when the other is null.
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, 
						(r == null)? w: 
						(w == null)? r: r.add(w, _c)
					);
				}
			}
			// The table is cached only once it is complete, so a caller reading _dpRef sees either
			// null or the full table.
			_dpRef.set(mdyn);
		}
		
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// The slower component sets the latency.
		return max(type1.getLatency(), type2.getLatency());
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

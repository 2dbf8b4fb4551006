/*
 * Models a 4R1W macro built from a single component kind, type1, and expresses its dynamic power
 * as multiples of that component's single-port costs. The constructor records the component and
 * its count in _types, which alone drives types(), equals and hashCode. getMacroDynamicPower fills
 * separate read and write parts for each capability, derives the totals from them, and caches the
 * table in _dpRef, which allRefsToCleanupBeforeReporting exposes for clearing. Latency is the
 * component's own.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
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

import lombok.ToString;

@ToString
public class MM_4R1W_B110 extends MM_4R1W_ABSTRACT implements MacroLike {

	private final MacroLike type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");

	@Override
	public String getAlgo() {
		return "4R1W_B110";
	}

	@Override
	public String getActualAlgo() {
		return "4R1W_B110";
	}

	private final BankCount n;

	private final Bits bP;

	private final Words wP;
	
	private final NumBanks numBanks;
	
	private final Double gateCount;
	
	/**
	 * Only map compared by equals and hashed by hashCode.
	 */
	private final LinkedHashMap<String, Pair<Object, Integer>> _types;
	
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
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
	 * Requires the exact same runtime class and compares only _types.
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
		MM_4R1W_B110 other = (MM_4R1W_B110) obj;
		return _types.equals(other._types);
	}

	public MM_4R1W_B110(
		AlgoRunner _ar,
		AlgoContext _ax,
		Frequency f, Words w, Bits b,
		BankCount n,
		Bits bP,
		Words wP,
		NumBanks numBanks, Double gateCount,
		MacroLike type1, int type1_n
		
	) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1; this.type1_n = type1_n;
		this.n = n;
		this.bP = bP;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		this._types = newLinkedHashMap();
		_types.put("type1", new Pair<>(type1, type1_n));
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
	
			// The NOOP entry is a breakup built from the cell-count breakup alone.
			mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));
	
			// One read is one type1 1R access; the null write part makes its total equal to the
			// read part.
			mdyn = mdyn.addForRead(portCap("1R"), dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(portCap("1R"), null);
	
			mdyn = mdyn.addForRead(portCap("1W"), null);
			// Every capability with a write port charges three type1 1W accesses for that write.
			mdyn = mdyn.addForWrite(portCap("1W"), mult(3, dpb(type1, "1W", _c), _c));
	
			// k reads charge k type1 1R accesses, so 2R is twice and 4R four times the single-read
			// cost.
			mdyn = mdyn.addForRead(portCap("2R"), mult(2, dpb(type1, "1R", _c), _c));
			mdyn = mdyn.addForWrite(portCap("2R"), null);

			// The 1R1W read part is a single 1R, so its total becomes 1R plus three 1W.
			mdyn = mdyn.addForRead(portCap("1R1W"), dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(portCap("1R1W"), mult(3, dpb(type1, "1W", _c), _c));

			mdyn = mdyn.addForRead(portCap("3R"), mult(3, dpb(type1, "1R", _c), _c));
			mdyn = mdyn.addForWrite(portCap("3R"), null);

			mdyn = mdyn.addForRead(portCap("4R"), mult(4, dpb(type1, "1R", _c), _c));
			mdyn = mdyn.addForWrite(portCap("4R"), null);

			mdyn = mdyn.addForRead(portCap("2R1W"), mult(2, dpb(type1, "1R", _c), _c));
			mdyn = mdyn.addForWrite(portCap("2R1W"), mult(3, dpb(type1, "1W", _c), _c));

			mdyn = mdyn.addForRead(portCap("3R1W"), mult(3, dpb(type1, "1R", _c), _c));
			mdyn = mdyn.addForWrite(portCap("3R1W"), mult(3, dpb(type1, "1W", _c), _c));

			mdyn = mdyn.addForRead(portCap("4R1W"), mult(4, dpb(type1, "1R", _c), _c));
			mdyn = mdyn.addForWrite(portCap("4R1W"), mult(3, dpb(type1, "1W", _c), _c));

			// Fill in missing totals from the read and write parts
			for (PortCapability pc: mdyn.portCapSet()) {
				// Only NOOP has a total at this point, so each other capability gets read plus
				// write; 2R1W becomes two 1R plus three 1W, and 3R becomes three 1R because its
				// write part is null.
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, 
						(r == null)? w: 
						(w == null)? r: r.add(w, _c)
					);
				}
			}
			// The table is cached only once every total is filled in.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// With one component kind, its latency is the macro's.
		return type1.getLatency();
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

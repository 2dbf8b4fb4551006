/*
 * Models a 3-read/3-write macro built on a single type1 macro, and derives its per-port dynamic
 * power from type1's own per-port breakups. The constructor records type1 and its count in _types,
 * which drives both hashCode and equals. getMacroDynamicPower builds a MacroDynamicPower covering
 * every combination of 1 to 3 reads and 1 to 3 writes on first use, caches it in _dpRef, and
 * returns the cached object after that. Latency is type1's latency, passed through unchanged.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.NumBanks;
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

@lombok.ToString
public class MM_3R3W_B798 extends MM_3R3W_ABSTRACT implements MacroLike {
	
	/**
	 * Sole building block: every read and write figure below comes from this macro's breakup for
	 * the matching port name.
	 */
	private final MacroLike type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	private final Bits bP; private final Words wP; 
	private final NumBanks numBanks;
	private final Double gateCount;
	
	/**
	 * Insertion-ordered map from slot name to (macro, count), holding only "type1"; it is the
	 * whole identity of the object for equals and hashCode.
	 */
	@lombok.Getter(lombok.AccessLevel.NONE) private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	
	/**
	 * Holds the hash of _types once computed, so later calls skip rehashing the map.
	 */
	@lombok.Getter(lombok.AccessLevel.NONE)
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	/**
	 * Holds the finished MacroDynamicPower after the first getMacroDynamicPower call.
	 */
	@lombok.Getter(lombok.AccessLevel.NONE)
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
	
	@Override	
	public String getAlgo() { return "3R3W_B798"; }
	@Override
	public String getActualAlgo() { return "3R3W_B798"; }
	
	@Override
	public java.util.List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Starts from the parent's list so the parent's refs are kept, then adds this class's
		// power cache.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		// Two threads may both see null here and both compute the value; they store the same
		// number because _types is only filled in the constructor.
		if (hashCode == null) {
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		MM_3R3W_B798 other = (MM_3R3W_B798) obj;
		// Only _types is compared, so two instances with the same type1 and count are equal even
		// if frequency, words, bits, banks or gate count differ.
		return this._types.equals(other._types);
	}
	
	public MM_3R3W_B798(AlgoRunner algoRunner, AlgoContext algoContext, 
		Frequency freq, Words w, Bits b, 
		Bits bP, Words wP,
		NumBanks numBanks, Double gateCount,
		MacroLike type1, int type1_n
	) {
		super(algoRunner, algoContext, freq, w, b);
		this.type1 = type1; this.type1_n = type1_n; 
		this.bP = bP; this.wP = wP; this.numBanks = numBanks; this.gateCount = gateCount;
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n)); 
	}
	
	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return this._types; }
	
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			
			// The NOOP port gets a total built from the cell counts alone, with no read or write
			// share.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

			
			// Pure-read ports take the read breakup from type1's port of the same name and record
			// no write; the pure-write ports below mirror this with a null read.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(this.type1, "1R", _c));
				mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.dpb(this.type1, "2R", _c));
				mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("3R"), AlgoUtils.dpb(this.type1, "3R", _c));
				mdyn = mdyn.addForWrite(PortCapability.portCap("3R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
				mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(this.type1, "1W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
				mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), AlgoUtils.dpb(this.type1, "2W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("3W"), null);
				mdyn = mdyn.addForWrite(PortCapability.portCap("3W"), AlgoUtils.dpb(this.type1, "3W", _c));
			// Mixed ports split by direction: the read side uses type1's nR figure and the write
			// side its mW figure; for example "2R3W" reads from type1 "2R" and writes from type1
			// "3W".
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(this.type1, "1R", _c));
				mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(this.type1, "1W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), AlgoUtils.dpb(this.type1, "1R", _c));
				mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.dpb(this.type1, "2W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("1R3W"), AlgoUtils.dpb(this.type1, "1R", _c));
				mdyn = mdyn.addForWrite(PortCapability.portCap("1R3W"), AlgoUtils.dpb(this.type1, "3W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), AlgoUtils.dpb(this.type1, "2R", _c));
				mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.dpb(this.type1, "1W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2R2W"), AlgoUtils.dpb(this.type1, "2R", _c));
				mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), AlgoUtils.dpb(this.type1, "2W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2R3W"), AlgoUtils.dpb(this.type1, "2R", _c));
				mdyn = mdyn.addForWrite(PortCapability.portCap("2R3W"), AlgoUtils.dpb(this.type1, "3W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("3R1W"), AlgoUtils.dpb(this.type1, "3R", _c));
				mdyn = mdyn.addForWrite(PortCapability.portCap("3R1W"), AlgoUtils.dpb(this.type1, "1W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("3R2W"), AlgoUtils.dpb(this.type1, "3R", _c));
				mdyn = mdyn.addForWrite(PortCapability.portCap("3R2W"), AlgoUtils.dpb(this.type1, "2W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("3R3W"), AlgoUtils.dpb(this.type1, "3R", _c));
				mdyn = mdyn.addForWrite(PortCapability.portCap("3R3W"), AlgoUtils.dpb(this.type1, "3W", _c));
			
			// Fills in the total for each port that lacks one: the write breakup when read is
			// null, the read when write is null, otherwise read.add(write, _c); for example "1W"
			// gets its write breakup as its total.
			for (PortCapability pc: mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)) );
				}
			}
			
			// Stores the result so later calls reuse it; _dpRef is also handed out by
			// allRefsToCleanupBeforeReporting.
			this._dpRef.set(mdyn);
		}
		return mdyn;
	}
	
	@Override
	public Latency getNonFloppedLatency() {
		// No extra stage is added on top of type1's latency.
		return this.type1.getLatency();
	}
	
	@Override
	public NumBanks getNumBanks() { return numBanks; }
	@Override
	public Double getGateCount() { return gateCount; }
	
}

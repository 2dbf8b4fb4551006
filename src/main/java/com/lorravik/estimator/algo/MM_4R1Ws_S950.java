/*
 * Models a macro built from one base macro, type1, used type1_n times, and derives its latency and
 * per-port-capability dynamic power from that base. Equality and hashing depend only on the _types
 * map, which holds type1 and its count. The hash code and the dynamic-power table are each
 * computed on first use and cached in AtomicReferences. The power cache is added to the references
 * returned by allRefsToCleanupBeforeReporting. Read power for three and four reads is built by
 * summing the base's 2R and 1R figures.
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

/**
 * The Class MM_4R1Ws_S950.
 */
public class MM_4R1Ws_S950 extends MM_4R1Ws_ABSTRACT implements MacroLike {
	private final BankCount							n;

@Override	public String getAlgo() 		{ return "4R1Ws_S950"; }
@Override public String getActualAlgo()	{ return "4R1Ws_S950"; }

	private final MacroLike type1; private final int type1_n; public static final Roles type1_roles = new Roles("BASE");
	private final Words 	wP;
	private final NumBanks			numBanks;
	private final Double 				gateCount;

	/**
	 * Holds a single entry, "type1" paired with type1_n, and is the only state equals and hashCode
	 * read. Two instances with the same base and count are therefore equal even when f, w, b, n,
	 * wP, numBanks or gateCount differ.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	
	@Override 
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Starts from the superclass list so the parent's references stay included, then appends
		// this class's power cache.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	/**
	 * The first call hashes _types and stores the result; later calls return the stored value
	 * without reading _types again.
	 */
	@Override public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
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
		// Requires the exact same runtime class, so an instance of a subclass never equals an
		// instance of this class.
		if (getClass() != obj.getClass())
			return false;
		MM_4R1Ws_S950 other = (MM_4R1Ws_S950) obj;
		
		return _types.equals(other._types); 						
	}
	
	/**
	 * Instantiates a new MM_4R1Ws_S950.
	 *
	 * @param f the f
	 * @param w the w
	 * @param b the b
	 * @param n the n
	 * @param type1 the type 1
	 */
	public MM_4R1Ws_S950(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, Words wP, NumBanks numBanks, Double gateCount, 
							MacroLike type1, int type1_n) {
			super(_ar, _ax, f, w, b);
		this.type1 = type1; this.type1_n = type1_n; this.n = n; this.wP = wP; this.numBanks = numBanks;
		this.gateCount = gateCount;
		_types = Utils.newLinkedHashMap();
		// This key and pair are what equals, hashCode and types() expose.
		_types.put("type1", new Utils.Pair<>(type1, type1_n)); 
	}
	
	
	@Override public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return _types; }
	
	@Override
	public Latency getNonFloppedLatency() {
		// Two passes through the base macro: type1's latency is combined with itself through
		// AlgoUtils.add.
		return AlgoUtils.add(type1.getLatency(), type1.getLatency());
	}
	

	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
	/**
	 * The table is built once per instance and cached in _dpRef; later calls return the cached
	 * object.
	 */
	@Override public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if(mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();	
			// The NOOP total comes from the cell-count breakup alone, with no port activity.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
				// Read-only capabilities set only a read part and a null write part. 1R and 2R map
				// directly to the base's matching figure.
				mdyn = mdyn.addForRead 	(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));			mdyn = mdyn.addForWrite	(PortCapability.portCap("1R"), null);
				mdyn = mdyn.addForRead 	(PortCapability.portCap("2R"), AlgoUtils.dpb(type1, "2R", _c));			mdyn = mdyn.addForWrite	(PortCapability.portCap("2R"), null);
				// The base offers at most 2R, so three reads are costed as base 2R plus base 1R,
				// and four reads as base 2R twice.
				mdyn = mdyn.addForRead 	(PortCapability.portCap("3R"), AlgoUtils.add(AlgoUtils.dpb(type1, "2R", _c), AlgoUtils.dpb(type1, "1R", _c), _c));		mdyn = mdyn.addForWrite	(PortCapability.portCap("3R"), null);
				mdyn = mdyn.addForRead 	(PortCapability.portCap("4R"), AlgoUtils.add(AlgoUtils.dpb(type1, "2R", _c), AlgoUtils.dpb(type1, "2R", _c), _c));		mdyn = mdyn.addForWrite	(PortCapability.portCap("4R"), null);
			
				// Write-only 1W has a null read part, and its write part is the base's 1W figure.
				mdyn = mdyn.addForRead 	(PortCapability.portCap("1W"), null);                               mdyn = mdyn.addForWrite	(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));
				// Mixed capabilities reuse the read-only costing for their reads and always add a
				// single base 1W for the write.
				mdyn = mdyn.addForRead 	(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));	mdyn = mdyn.addForWrite	(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));
				mdyn = mdyn.addForRead 	(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "2R", _c));	mdyn = mdyn.addForWrite	(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "1W", _c));
                mdyn = mdyn.addForRead 	(PortCapability.portCap("3R1W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2R", _c), AlgoUtils.dpb(type1, "1R", _c), _c));mdyn = mdyn.addForWrite	(PortCapability.portCap("3R1W"), AlgoUtils.dpb(type1, "1W", _c));
				mdyn = mdyn.addForRead 	(PortCapability.portCap("4R1W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2R", _c), AlgoUtils.dpb(type1, "2R", _c), _c));	mdyn = mdyn.addForWrite	(PortCapability.portCap("4R1W"), AlgoUtils.dpb(type1, "1W", _c));

			// Fill in missing totals from the read and write parts
			for (PortCapability pc: mdyn.portCapSet()) if (mdyn.getForTotal(pc) == null) {
				DynamicPowerBreakup r = mdyn.getForRead(pc); DynamicPowerBreakup w = mdyn.getForWrite(pc);
				mdyn = mdyn.addForTotal(pc, (r == null ? w : (w == null ? r : r.add(w, _c)))); 		
			}

			// The table is cached only once it is complete, so later calls never see a partly
			// filled table.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override public String toString() {
		// The output includes the two cache references themselves, so it changes once the caches
		// are filled.
		return "MM_4R1Ws_S950(type1=" + type1 + ", type1_n=" + type1_n + ", n=" + n + ", wP=" + wP + ", numBanks="
				+ getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef="
				+ _hashCodeRef + ", _dpRef=" + _dpRef + ")";
	}

	/**
	 * Both values are returned exactly as passed to the constructor.
	 */
	@Override public NumBanks getNumBanks()	{ return numBanks; }
	@Override public Double getGateCount()	{ return gateCount; }
}

/*
 * Estimates a three-read, one-write macro built from two sub-macros, type1 and type2, each with an
 * instance count. The constructor records both pairs in _types, and equals and hashCode use only
 * that map, so two instances with the same sub-macros and counts are equal even if frequency,
 * numBanks or gateCount differ. getMacroDynamicPower builds per-port dynamic power from the
 * sub-macros' breakups and memoizes the result in _dpRef. allRefsToCleanupBeforeReporting exposes
 * _dpRef for cleanup, and latency is the larger of the two sub-macros' latencies.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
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

import lombok.ToString;

import static com.lorravik.common.util.Utils.newLinkedHashMap;

@ToString
public class MM_3R1W_BASE2 extends MM_3R1W_ABSTRACT implements MacroLike {
	private final MacroLike type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("BASE");
	private final NumBanks numBanks;
	private final Double gateCount;
	/**
	 * Insertion-ordered map from role key to a (sub-macro, count) pair, with "type1" first and
	 * "type2" second; types() hands out this same map instead of a copy.
	 */
	private final LinkedHashMap<String,Pair<Object,Integer>> _types;
	/**
	 * Holds the cached hash of _types; it stays null until the first hashCode call.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	/**
	 * Holds the memoized power map; it stays null until the first getMacroDynamicPower call.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
	@Override
	public String getAlgo() {
		return "3R1W_BASE2";
	}
	
	@Override
	public String getActualAlgo() {
		return "3R1W_BASE2";
	}
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Appends _dpRef to the superclass's list so the memoized power map is among the refs
		// cleaned up before reporting.
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	@Override
	public int hashCode() {
		// Caching is correct only while the contents of _types and the sub-macros' own hashes stay
		// the same after the first call, because the value is never recomputed.
		Integer hashCode = _hashCodeRef.get();
		if (hashCode==null) {
			hashCode=_types.hashCode();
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
		// Requires an exact class match rather than instanceof, so a subclass with equal _types is
		// still unequal.
		if (getClass() != obj.getClass())
			return false;
		MM_3R1W_BASE2 other = (MM_3R1W_BASE2) obj;
		return _types.equals(other._types);
	}
    public MM_3R1W_BASE2(
    			final AlgoRunner ar,
    			final AlgoContext ax,
    			final Frequency frequency,
    			final Words words, 
    			final Bits bits,
    			final NumBanks numBanks,
    			final Double gateCount,
    			final MacroLike type1,
    			final int type1_n,
    			final MacroLike type2,
    			final int type2_n
    		) {
        super(ar, ax, frequency, words, bits);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        // Because the keys are fixed role names, swapping the two sub-macro arguments puts them
        // under different keys and makes the macro unequal to the unswapped one.
        _types = newLinkedHashMap();
        _types.put("type1", new Pair<Object,Integer>(type1,type1_n));
        _types.put("type2", new Pair<Object,Integer>(type2,type2_n));
    }
	@Override public LinkedHashMap<String,Pair<Object,Integer>> types() {return _types;}
	@Override public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn==null) {
			mdyn = new MacroDynamicPower();
			// Each capability below is costed from the sub-macros' breakups at this cell count.
			// AlgoUtils.min chooses between alternative routes for the same ports, and
			// AlgoUtils.add combines the sub-macros that take part together. For example, 1W
			// always adds both sub-macros' 1W, because every write reaches both. 2R compares type2
			// serving both reads against one read from each sub-macro.
			final CellCountBreakup _c = getCellCountBreakup();
			//NOOP
			mdyn.addForTotal(PortCapability.<PortCapability>portCap("NOOP"),new DynamicPowerBreakup(_c));
			//1R
			mdyn = mdyn.addForTotal(PortCapability.<PortCapability>portCap("1R")
				,AlgoUtils.min(
					AlgoUtils.dpb(type1, "1R", _c)
					,AlgoUtils.dpb(type2, "1R", _c))
				);
			
			//1W
			mdyn = mdyn.addForTotal(PortCapability.<PortCapability>portCap("1W"), AlgoUtils.add(
					AlgoUtils.dpb(type1, "1W", _c)
					,AlgoUtils.dpb(type2, "1W", _c)
					,_c)
				);

			
			//2R
			mdyn = mdyn.addForTotal(PortCapability.<PortCapability>portCap("2R")
					,AlgoUtils.min(		
						AlgoUtils.dpb(type2, "2R", _c)		
						,AlgoUtils.add(
							AlgoUtils.dpb(type1, "1R", _c)
							,AlgoUtils.dpb(type2, "1R", _c)
							,_c)
						)
					);
			
			//1R1W
			mdyn = mdyn.addForTotal(PortCapability.<PortCapability>portCap("1R1W")
					,AlgoUtils.min(
						AlgoUtils.add(
							AlgoUtils.dpb(type1, "1R1W", _c)
							,AlgoUtils.dpb(type2, "1W", _c)
							,_c)
						,AlgoUtils.add(
								AlgoUtils.dpb(type1, "1W", _c)
								,AlgoUtils.dpb(type2, "1R1W", _c)
								,_c)
						)
				);
			
			//3R
			mdyn = mdyn.addForTotal(PortCapability.<PortCapability>portCap("3R"), AlgoUtils.add(
					AlgoUtils.dpb(type1, "1R", _c)
					,AlgoUtils.dpb(type2, "2R", _c)
					,_c
					)
				);
			//2R1W
			final DynamicPowerBreakup norm2R1W1Before = 
				AlgoUtils.add(
					AlgoUtils.dpb(type1, "1R1W", _c)
					,AlgoUtils.dpb(type2, "1R1W", _c)
					,_c
				);
			// The first 2R1W route: each sub-macro serves one read, and both take the write.
			final DynamicPowerBreakup norm2R1W1 = norm2R1W1Before;

			// The second 2R1W route: type1 takes only the write, while type2 serves both reads
			// plus the write.
			final DynamicPowerBreakup norm2R1W2 = 
				AlgoUtils.add(
					AlgoUtils.dpb(type1, "1W", _c)
					,AlgoUtils.dpb(type2, "2R1W", _c)
					,_c
				);
			mdyn = mdyn.addForTotal(PortCapability.<PortCapability>portCap("2R1W")
				,AlgoUtils.min(
						norm2R1W1
						,norm2R1W2
					)
				);
			
			//3R1W
			mdyn = mdyn.addForTotal(PortCapability.<PortCapability>portCap("3R1W")
					,AlgoUtils.add(
							AlgoUtils.dpb(type1, "1R1W", _c)
							,AlgoUtils.dpb(type2, "2R1W", _c)
							,_c));
					
			// fill in totals from the read and write parts where no total was set
			for (final PortCapability pc : mdyn.portCapSet()) {
				// Fills only capabilities that still have no total. A lone read or write part
				// becomes the total, and when both parts exist they are joined with add at the
				// same cell count.
				if (mdyn.getForTotal(pc)==null) {
					final DynamicPowerBreakup r = mdyn.getForRead(pc);
					final DynamicPowerBreakup w = mdyn.getForWrite(pc);
				 	mdyn = mdyn.addForTotal(pc, (r==null ? w : (w==null ? r : r.add(w, _c))));
				}
			}
			// Stored only after the whole map is built, so every later call returns this same
			// object.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}
	@Override
	public Latency getNonFloppedLatency() {
		// One port operation can use both sub-macros, so the slower of the two sets the latency.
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

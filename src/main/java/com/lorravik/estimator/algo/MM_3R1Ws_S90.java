/*
 * Estimates a 3R1Ws macro from a single sub-macro, type1, with an instance count. Unlike the
 * two-sub-macro composition, each port capability stores separate read and write breakups, taken
 * straight from type1's matching capability, and a final loop derives the totals from them. The
 * finished map is memoized in _dpRef. Latency is type1's own latency.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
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

import lombok.ToString;

import static com.lorravik.common.util.Utils.newLinkedHashMap;

@ToString
public class MM_3R1Ws_S90 extends MM_3R1Ws_ABSTRACT implements MacroLike {
	private final MacroLike type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	private final BankCount n;
	private final Words wP;
	private final NumBanks numBanks;
	private final Double gateCount;
	/**
	 * Holds only the "type1" entry, so equality and hashing ignore n, wP, numBanks, gateCount and
	 * the frequency, words and bits arguments.
	 */
	private final LinkedHashMap<String,Pair<Object,Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	/**
	 * Holds the memoized power map; it stays null until the first getMacroDynamicPower call and is
	 * listed for cleanup before reporting.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
	@Override
	public String getAlgo() {
		return "3R1Ws_S90";
	}
	
	@Override
	public String getActualAlgo() {
		return "3R1Ws_S90";
	}
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
		
	@Override
	public int hashCode() {
		// Computed from _types, the same map that equals compares, so equal objects get equal
		// hashes. The value is cached on the first call.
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
		// Requires an exact class match, so subclasses never equal this class even with identical
		// _types.
		if (getClass() != obj.getClass())
			return false;
		MM_3R1Ws_S90 other = (MM_3R1Ws_S90) obj;
		return _types.equals(other._types);
	}
    public MM_3R1Ws_S90(
    			final AlgoRunner ar
    			, final AlgoContext ax
    			, final Frequency frequency
    			, final Words words
    			, final Bits bits
    			, final BankCount n
    			, final Words wP
    			, final NumBanks numBanks
    			, final Double gateCount
    			, final MacroLike type1
    			, final int type1_n
    		) {
        super(ar, ax, frequency, words, bits);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        
        _types = newLinkedHashMap();
        _types.put("type1",new Pair<Object,Integer>(type1,type1_n));
    }
	@Override public LinkedHashMap<String,Pair<Object,Integer>> types() {return _types;}
	@Override public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn==null) {
			mdyn = new MacroDynamicPower();
			// The read part of each capability uses type1's read capability of the same width, and
			// the write part uses type1's 1W. For example, 3R1W takes type1's 3R as its read part
			// and 1W as its write part. Read-only capabilities get a null write part and 1W gets a
			// null read part, and the totals loop treats a null part as absent.
			final CellCountBreakup _c = getCellCountBreakup();
			
			//NOOP
			mdyn.addForTotal(PortCapability.<PortCapability>portCap("NOOP"),new DynamicPowerBreakup(_c));
			
			//1 READ
			mdyn = mdyn.addForRead(PortCapability.<PortCapability>portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.<PortCapability>portCap("1R"), null);
			
			//2 READS
			mdyn = mdyn.addForRead(PortCapability.<PortCapability>portCap("2R"), AlgoUtils.dpb(type1, "2R", _c));
			mdyn = mdyn.addForWrite(PortCapability.<PortCapability>portCap("2R"), null);
			
			//3 READS
			mdyn = mdyn.addForRead(PortCapability.<PortCapability>portCap("3R"), AlgoUtils.dpb(type1, "3R", _c));
			mdyn = mdyn.addForWrite(PortCapability.<PortCapability>portCap("3R"), null);
			
			//1 WRITE
			mdyn = mdyn.addForRead(PortCapability.<PortCapability>portCap("1W"), null);
			mdyn = mdyn.addForWrite(PortCapability.<PortCapability>portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));
			
			//1R1W
			mdyn = mdyn.addForRead(PortCapability.<PortCapability>portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.<PortCapability>portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));
			
			//2R1W
			mdyn = mdyn.addForRead(PortCapability.<PortCapability>portCap("2R1W"), AlgoUtils.dpb(type1, "2R", _c));
			mdyn = mdyn.addForWrite(PortCapability.<PortCapability>portCap("2R1W"), AlgoUtils.dpb(type1, "1W", _c));
			
			
			//3R1W
			mdyn = mdyn.addForRead(PortCapability.<PortCapability>portCap("3R1W"), AlgoUtils.dpb(type1, "3R", _c));
			mdyn = mdyn.addForWrite(PortCapability.<PortCapability>portCap("3R1W"), AlgoUtils.dpb(type1, "1W", _c));
			
			// fill in totals from the read and write parts where no total was set
			for (final PortCapability pc : mdyn.portCapSet()) {
				// A null part drops out of the total. For 3R the write part is null, so the total
				// is just type1's 3R read breakup. For 1R1W both parts are non-null, so
				// r.add(w,_c) joins type1's 1R and 1W.
				if (mdyn.getForTotal(pc)==null) {
					final DynamicPowerBreakup r = mdyn.getForRead(pc);
					final DynamicPowerBreakup w = mdyn.getForWrite(pc);
				 	mdyn = mdyn.addForTotal(pc, (r==null ? w : (w==null ? r : r.add(w, _c))));
				}
			}
			// Stored only after every total has been filled in, so later calls skip the rebuild
			// and return this object.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}
	@Override
	public Latency getNonFloppedLatency() {
		// With a single sub-macro, its latency passes through unchanged.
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

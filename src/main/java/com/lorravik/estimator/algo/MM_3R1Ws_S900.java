/*
 * Models a macro built from one inner macro, type1, used type1_n times, and derives its per-port
 * dynamic power and latency from it. The constructor records type1 and its count in _types, and
 * equals and hashCode look only at that map. getMacroDynamicPower fills a read and a write breakup
 * for each port key from type1's breakups, sums them into totals and caches the result in _dpRef.
 * allRefsToCleanupBeforeReporting lists _dpRef alongside the superclass refs.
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

public class MM_3R1Ws_S900 extends MM_3R1Ws_ABSTRACT implements MacroLike {

    private final MacroLike type1;
    private final int type1_n;
	
    public static final Roles type1_roles = new Roles("BASE");
	   
    private final BankCount n;
    
    private final Words wP;
    
    private final NumBanks numBanks;
    
    private final Double gateCount;
    
    /**
     * Single entry keyed "type1" holding the inner macro and its count; types() hands out this
     * same map.
     */
    private final LinkedHashMap<String,Utils.Pair<Object,Integer>> _types;
    
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
    
    @Override
    public String getAlgo() {
        return "3R1Ws_S900";
    }
    
    @Override
    public String getActualAlgo() {
        return "3R1Ws_S900";
    }
    
    /**
     * Adds _dpRef to the superclass refs; once it is cleared to null, the next
     * getMacroDynamicPower call builds the map again.
     */
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

	// hash of the type map, computed once and cached
	@Override
	public int hashCode() {
		Integer hashCode = this._hashCodeRef.get();
		if (hashCode == null) {
			hashCode = this._types.hashCode();
			this._hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Requires the exact same class, so a subclass instance never equals this one.
		if (getClass() != obj.getClass()) return false;
		MM_3R1Ws_S900 other = (MM_3R1Ws_S900)obj;
		// Only _types is compared, so frequency, words, bits, n, wP, numBanks and gateCount play
		// no part in equality.
		return this._types.equals(other._types);
	}

	public MM_3R1Ws_S900(AlgoRunner _ar, AlgoContext _ax,
	         Frequency f, Words w, Bits b, 
			BankCount n, 
			Words wP, 
			NumBanks numBanks, 
			Double gateCount,
			MacroLike type1, 
			int type1_n) {
		super(_ar,_ax,f,w,b);
		this.type1 = type1;
        this.type1_n = type1_n;
		
		this.n = n;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		this._types= Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
	}
	

	@Override
    public LinkedHashMap<String,Utils.Pair<Object,Integer>> types() {
		return _types;
	}
	/**
	 * Built on the first call and cached in _dpRef; later calls return that object, so it reflects
	 * type1's breakups and the cell counts read at that first call.
	 */
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
	    MacroDynamicPower mdyn = _dpRef.get();
	    if (mdyn == null) {
	        mdyn = new MacroDynamicPower();
	        final CellCountBreakup _c = getCellCountBreakup();
	        // NOOP gets a total only, built from the cell count breakup with no type1 breakup.
	        mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
	        // Read-only keys set a null write part, so the loop below takes the read part alone as
	        // their total.
	        mdyn  = mdyn.addForRead (PortCapability.portCap("1R" ), AlgoUtils.dpb(type1,"1R", _c));
	        mdyn = mdyn.addForWrite(PortCapability.portCap("1R" ), null);
	        mdyn  = mdyn.addForRead (PortCapability.portCap("2R" ), AlgoUtils.dpb(type1,"2R", _c));
	        mdyn = mdyn.addForWrite(PortCapability.portCap("2R" ), null);
	        // The "3R" read part is composed: type1's "2R" and "1R" breakups added together using
	        // _c.
	        mdyn  = mdyn.addForRead (PortCapability.portCap("3R" ), AlgoUtils.add(AlgoUtils.dpb(type1,"2R", _c), AlgoUtils.dpb(type1,"1R", _c), _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("3R" ), null);
	        mdyn  = mdyn.addForRead (PortCapability.portCap("1W" ), null);
	        mdyn = mdyn.addForWrite(PortCapability.portCap("1W" ), AlgoUtils.dpb(type1,"1W", _c));
	        mdyn  = mdyn.addForRead (PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1,"1R", _c));
	        mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1,"1W", _c));
	        mdyn  = mdyn.addForRead (PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1,"2R", _c));
	        mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1,"1W", _c));
	        // "3R1W" reuses the same summed "2R" plus "1R" read part as "3R", paired with type1's
	        // "1W" write.
	        mdyn  = mdyn.addForRead (PortCapability.portCap("3R1W"), AlgoUtils.add(AlgoUtils.dpb(type1,"2R", _c), AlgoUtils.dpb(type1,"1R", _c), _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("3R1W"), AlgoUtils.dpb(type1,"1W", _c));

	        // fill in missing totals from the read and write parts
	        for (PortCapability pc : mdyn.portCapSet()) {
	            if (mdyn.getForTotal(pc)==null) {
	                DynamicPowerBreakup r = mdyn.getForRead(pc);
	                DynamicPowerBreakup w = mdyn.getForWrite(pc);
	                
	                // Null read gives the write part, null write gives the read part, and both
	                // present are added; for "1R1W" the total is type1's "1R" plus its "1W". Both
	                // null leaves the total null.
	                mdyn = mdyn.addForTotal(pc, (r==null)?w:((w==null)?r:r.add(w, _c)));
	            }
	        }
	        
	        _dpRef.set(mdyn);
	    }
	    
		return mdyn;
	}

	/**
	 * Applies AlgoUtils.add to type1's latency twice, where the B795 form returns type1's latency
	 * alone.
	 */
	@Override
	public Latency getNonFloppedLatency() {
	    return AlgoUtils.add(type1.getLatency(),type1.getLatency());
	}

	@Override
	public String toString() {
		return "MM_3R1Ws_S900(type1=" + type1 + ", type1_n=" + type1_n + ", n=" + n + ", wP=" + wP + ", numBanks="
				+ getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef="
				+ _hashCodeRef + ", _dpRef=" + _dpRef + ")";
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

/*
 * Models a 1RW macro made from one component macro, type1, used type1_n times, and derives dynamic
 * power and latency from it. The constructor records type1 and its count in _types; equals,
 * hashCode and types() depend on that map only. hashCode and getMacroDynamicPower fill
 * AtomicReference caches on first call, and _dpRef is also added to the superclass's list of
 * references to clean up before reporting.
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

public class MM_1RW_B703 extends MM_1RW_ABSTRACT implements MacroLike {

    public static final Roles type1_roles = new Roles("BASE");

    /**
     * One entry only, "type1" to the pair (type1, type1_n), written in the constructor; types()
     * returns this map itself.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    
    @Override
    public String getAlgo() {
        return "1RW_B703";
    }

    @Override
    public String getActualAlgo() {
        return "1RW_B703";
    }


    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Appends _dpRef to the superclass's references so the cached dynamic power is included
        // with the parent's caches.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    @Override
    public int hashCode() {
        // The hash is derived from _types on first call and kept in _hashCodeRef for all later
        // calls.
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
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
        // Equality needs exactly this class, so a different variant with the same type1 and count
        // does not match; then only _types is compared, leaving n, bP, wP, numBanks and gateCount
        // out.
        if (getClass() != obj.getClass())
            return false;
        MM_1RW_B703 other = (MM_1RW_B703) obj;
        return _types.equals(other._types);
    }

    private final MacroLike type1;
    private final int type1_n;
    
    private final BankCount n;
    
    private final Bits bP;
    private final Words wP;
    private final NumBanks numBanks;
    private final Double gateCount;
    
    public MM_1RW_B703(AlgoRunner _ar,
            AlgoContext _ax,
            Frequency frequency,
            Words words,
            Bits bits,
            BankCount n,
            Bits bP,
            Words wP,
            NumBanks numBanks,
            Double gateCount,
            MacroLike type1,
            int type1_n
            ) {
        super(_ar,_ax,frequency,words,bits);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.bP = bP;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
    }


    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower(){ 
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {                
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));                
            // AlgoUtils.dpb takes 1R read power and 1W write power from type1; the other direction
            // on each port is recorded as null.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1,"1R",_c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1,"1W",_c));                
            // Any port lacking a total gets the write part if read is null, the read part if write
            // is null, or their sum using the cell counts. For 1R, w is null, so the total is the
            // read breakup; for 1W, r is null, so the total is the write breakup.
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc,
                        (r == null) ? w : 
                            (w == null) ? r :
                            r.add(w, _c));
                }
            }
            _dpRef.set(mdyn);
        }
        return mdyn;
    }


    @Override
    public Latency getNonFloppedLatency() {
        // Latency is taken unchanged from the single component macro.
        return type1.getLatency();
    }

    @Override
    public String toString() {
        // The cache fields print their current contents, which stay null until hashCode or
        // getMacroDynamicPower has been called.
        return "MM_1RW_B703(type1=" + type1 + ", type1_n=" + type1_n + ", n=" + n + ", bP=" + bP + ", wP=" + wP
                + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types
                + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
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

/*
 * Models a macro made from one inner macro, type1, with count type1_n, and derives its per-port
 * dynamic power and latency from it. The constructor stores type1 and its count as the only entry
 * of _types, and equals and hashCode look at nothing else. getMacroDynamicPower maps each port key
 * to read and write breakups taken from type1, fills in missing totals, and caches the result in
 * _dpRef for allRefsToCleanupBeforeReporting to expose.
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

public class MM_3R2W_B795 extends MM_3R2W_ABSTRACT implements MacroLike {

    private final MacroLike type1;
    private final int type1_n;

    public static final Roles type1_roles = new Roles("BASE");


    private final Bits bP;

    private final Words wP;

    private final NumBanks numBanks;

    private final Double gateCount;

    /**
     * One entry keyed "type1" with the inner macro and its count; types() hands out this same map.
     */
    private final LinkedHashMap<String,Utils.Pair<Object,Integer>> _types;

    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    
    /**
     * Holds the built power map; null until the first getMacroDynamicPower call.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
    
    @Override
    public String getAlgo() {
        return "3R2W_B795";
    }
    
    @Override
    public String getActualAlgo() {
        return "3R2W_B795";
    }
    
    /**
     * Adds _dpRef to the superclass refs; once it is cleared to null, the next
     * getMacroDynamicPower call rebuilds the map.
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
        // Requires the exact same class, so a subclass instance never compares equal to this type.
        if (getClass() != obj.getClass()) return false;
        MM_3R2W_B795 other = (MM_3R2W_B795)obj;
        // Only _types decides equality: two instances with the same type1 and type1_n are equal
        // even if bP, wP, numBanks, gateCount or the superclass values differ.
        return this._types.equals(other._types);
    }

    public MM_3R2W_B795(AlgoRunner _ar, final AlgoContext _ax,
              final Frequency f, final Words w, final  Bits b,
              final  Bits bP,
              final  Words wP,
              final  NumBanks numBanks, 
              final  Double gateCount,
              final MacroLike type1,
              final int type1_n) {
        super(_ar,_ax,f,w,b);

        this.type1 = type1;
        this.type1_n = type1_n;

        this.bP = bP;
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
     * The get and the set are separate steps, so concurrent first calls may each build a map, and
     * the last set wins.
     */
    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            final CellCountBreakup _c = getCellCountBreakup();
            // NOOP carries only a total, built from the cell count breakup with no type1 breakup.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            mdyn  = mdyn.addForRead (PortCapability.portCap("1R" ), AlgoUtils.dpb(type1,"1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R" ), null);
            mdyn  = mdyn.addForRead (PortCapability.portCap("2R" ), AlgoUtils.dpb(type1,"2R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R" ), null);
            // Each read part is type1's breakup under the same read key; "3R" takes type1's "3R"
            // directly rather than summing smaller ones.
            mdyn  = mdyn.addForRead (PortCapability.portCap("3R" ), AlgoUtils.dpb(type1,"3R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("3R" ), null);
            // Write-only keys "1W" and "2W" get a null read part, so their totals end up equal to
            // the write part.
            mdyn  = mdyn.addForRead (PortCapability.portCap("1W" ), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W" ), AlgoUtils.dpb(type1,"1W", _c));
            mdyn  = mdyn.addForRead (PortCapability.portCap("2W" ), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2W" ), AlgoUtils.dpb(type1,"2W", _c));
            // Combined keys take type1's breakup for their read key and for their write key:
            // "1R2W" pairs "1R" with "2W", and "3R2W" pairs "3R" with "2W".
            mdyn  = mdyn.addForRead (PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1,"1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1,"1W", _c));
            mdyn  = mdyn.addForRead (PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1,"1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1,"2W", _c));
            mdyn  = mdyn.addForRead (PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1,"2R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1,"1W", _c));
            mdyn  = mdyn.addForRead (PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1,"2R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1,"2W", _c));
            mdyn  = mdyn.addForRead (PortCapability.portCap("3R1W"), AlgoUtils.dpb(type1,"3R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("3R1W"), AlgoUtils.dpb(type1,"1W", _c));
            mdyn  = mdyn.addForRead (PortCapability.portCap("3R2W"), AlgoUtils.dpb(type1,"3R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("3R2W"), AlgoUtils.dpb(type1,"2W", _c));

            // fill in missing totals from the read and write parts
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc)==null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);

                    // Null read gives the write part, null write gives the read part, and
                    // otherwise read.add(write, _c); for "2R2W" that is type1's "2R" plus its
                    // "2W". With both null the total stays null.
                    mdyn = mdyn.addForTotal(pc, (r==null)?w:((w==null)?r:r.add(w, _c)));
                }
            }
            // Stored only after the map is fully built, so the cache never hands out a half-filled
            // map.
            _dpRef.set(mdyn);
        }

        return mdyn;
    }

    /**
     * Returns type1's latency unchanged, with no extra stage added.
     */
    @Override
    public Latency getNonFloppedLatency() {
        return type1.getLatency();
    }

    @Override
    public String toString() {
        return "MM_3R2W_B795(type1=" + type1 + ", type1_n=" + type1_n + ", bP=" + bP + ", wP=" + wP + ", numBanks="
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

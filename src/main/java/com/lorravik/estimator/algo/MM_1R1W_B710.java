/*
 * Describes the 1R1W_B710 macro, which draws its figures from a single component macro, type1, and
 * its count type1_n. The constructor forwards frequency, words and bits to MM_1R1W_ABSTRACT and
 * keeps the type1 pair in _types, the only state used by equals and hashCode. getMacroDynamicPower
 * derives per-capability read, write and total dynamic power from type1's 1R and 1W figures via
 * AlgoUtils.dpb, and computes it on the first call only, keeping it in _dpRef. The fields n, bP,
 * wP, numBanks and gateCount are stored for the getters and toString.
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

public class MM_1R1W_B710 extends MM_1R1W_ABSTRACT implements MacroLike {
    private final MacroLike type1;
    private final int type1_n;
    public final static Roles type1_roles = new Roles("BASE");
    private final BankCount n;
    private final Bits bP;
    private final Words wP;
    private final NumBanks numBanks;
    private final Double gateCount;
    private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types;
    /**
     * Cache for hashCode, set on its first call.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    /**
     * Cache for getMacroDynamicPower, set on its first call.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override public String getAlgo() {
        return "1R1W_B710";
    }

    @Override public String getActualAlgo() {
        return "1R1W_B710";
    }

    @Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Extends the superclass's list of references with _dpRef, so callers also receive the
        // cached power table.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            // The hash comes from the type1 pair only; frequency, size and bank settings do not
            // affect it.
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
        if (getClass() != obj.getClass())
            return false;
        MM_1R1W_B710 other = (MM_1R1W_B710) obj;
        // Equality tests the type1 pair only, consistent with hashCode; two instances with the
        // same component and count compare equal.
        return _types.equals(other._types);
    }

    public MM_1R1W_B710(AlgoRunner _ar
                       , AlgoContext _ax
                       , Frequency f
                       , Words w 
                       , Bits b
                       , BankCount n
                       , Bits bP
                       , Words wP
                       , NumBanks numBanks
                       , Double gateCount
                       , MacroLike type1
                       , int type1_n
                       ) {
        super(_ar,_ax,f,w,b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.bP = bP;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        this._types = Utils.newLinkedHashMap();
        // _types holds one entry, "type1", mapped to the component and its count.
        _types.put("type1",new Utils.Pair<Object,Integer>(type1,type1_n));
    }

    @Override public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return this._types;
    }

    @Override public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"),new DynamicPowerBreakup(_c)); // start with NOOP as zero equivalent.

            //---------------------------------------------------------------------
            // Macro DP tuples caused by individual DP tuples from each component:
            //---------------------------------------------------------------------
            // read-only
            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1,"1R",_c));
            // Marks 1R as having no write contribution, so its total becomes the read figure
            // alone.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
            //---------------------------------------------------------------------
            // write-only
            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1,"1W",_c));
            //---------------------------------------------------------------------
            // hybrid
            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1,"1R",_c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1,"1W",_c));

            // Totals are filled only where none exist, which leaves the NOOP entry untouched. If
            // one side is null the other becomes the total; for 1R1W both sides exist and are
            // combined with read.add(write, _c).
            for (PortCapability pc : mdyn.portCapSet()) {
                if (null == mdyn.getForTotal(pc)) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r==null? w : (w==null? r: r.add(w,_c)));
                }
            }
            // No locking is used; simultaneous first calls can each build a table, and the last
            // one stored is kept.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override public Latency getNonFloppedLatency() {
        // Passes the component's latency through unchanged.
        return this.type1.getLatency();
    }

    @Override public String toString() {
        return "MM_1R1W_B710(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", bP=" + this.bP + ", wP=" + this.wP
                               + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef="
                               + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
    }

    @Override public NumBanks getNumBanks() {
        return this.numBanks;
    }

    @Override public Double getGateCount() {
        return this.gateCount;
    }
}

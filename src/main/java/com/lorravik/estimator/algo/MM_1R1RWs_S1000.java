/*
 * Models a memory macro built from one sub-macro, type1, used type1_n times, and derives its
 * dynamic power table and latency from that sub-macro. getMacroDynamicPower fills read and write
 * parts per port capability, sums any missing totals from them, and caches the result in _dpRef,
 * which allRefsToCleanupBeforeReporting exposes. Its 2R read part is type1's "1R" breakup passed
 * to AlgoUtils.mult with 2, and its non-flopped latency is type1's latency passed twice to
 * AlgoUtils.add. Equality and the cached hash depend only on the _types map.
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

public class MM_1R1RWs_S1000 extends MM_1R1RWs_ABSTRACT implements MacroLike 
{
    /**
     * Sub-macro that supplies every per-port breakup and both latency terms.
     */
    private final MacroLike type1;
    private final int type1_n;
    
    public static final Roles type1_roles = new Roles("BASE");
    final private BankCount n;
    final private Words wP;
    final private NumBanks numBanks;
    final private Double gateCount;

    /**
     * Single entry "type1" to the pair (type1, type1_n); the sole input to equals and hashCode,
     * returned as is by types().
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    private final AtomicReference<Integer> _hashCodeRef =  new AtomicReference<> ();
    /**
     * Caches the table built by getMacroDynamicPower; empty until the first call.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef =  new AtomicReference<> ();

    @Override
    public String getAlgo() {
        return "1R1RWs_S1000";
    }

    @Override
    public String getActualAlgo() {
        return "1R1RWs_S1000";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Starts from the superclass's references so none are lost, then adds _dpRef.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        // Computed on first use; get and set are separate, so concurrent first calls may each
        // compute and store it.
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
        if (getClass() != obj.getClass())
            return false;
        MM_1R1RWs_S1000 other = (MM_1R1RWs_S1000) obj;
        // Only _types is compared: instances with equal type1 and type1_n are equal even if
        // frequency, words, bits, n, wP, numBanks or gateCount differ, matching hashCode.
        return _types.equals(other._types);
    }

    public MM_1R1RWs_S1000(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, Words wP, NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;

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

    public MacroDynamicPower getMacroDynamicPower() {

        MacroDynamicPower mdyn = _dpRef.get();

        if (mdyn == null) 
        {
            mdyn = new MacroDynamicPower ();
            // The same cell count breakup goes to every dpb, mult and add call below so all parts
            // use one set of counts.
            CellCountBreakup _c = getCellCountBreakup ();
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb (type1, "1R", _c));
            // Null marks a side that the capability lacks; here 1R has no write part.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
            
            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb (type1, "1W", _c));
            // 2R does not use type1's "2R" breakup; its read part is type1's "1R" breakup given to
            // AlgoUtils.mult with factor 2, and it has no write part.
            mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.mult (2, AlgoUtils.dpb (type1, "1R", _c), _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb (type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));

            // derive missing totals from the read and write parts
            for (PortCapability pc : mdyn.portCapSet()) {
                // For a capability with no total, the total is the read part if write is null, the
                // write part if read is null, r.add(w, _c) if both exist, and null if neither; so
                // 1R1W gets type1's 1R plus 1W, and 2R gets its multiplied read part.
                if (null == mdyn.getForTotal(pc))
                {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add (w, _c)));
                }
            }
            // Saved once fully built so later calls reuse this table.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // Adds type1's latency to itself through AlgoUtils.add.
        return AlgoUtils.add (type1.getLatency(), type1.getLatency());
    }

    @Override
    public String toString() 
    {
        return "MM_1R1RWs_S1000(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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

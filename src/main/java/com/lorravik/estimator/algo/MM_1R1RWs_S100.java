/*
 * Models a memory macro built from a single sub-macro, type1, used type1_n times, and turns that
 * sub-macro's per-port breakups into a dynamic power table. getMacroDynamicPower fills read and
 * write parts for 1R, 1W, 2R and 1R1W, derives each missing total from them, and caches the table
 * in _dpRef, which allRefsToCleanupBeforeReporting hands to the caller. Equality and the lazily
 * cached hash rest only on the _types map, and the non-flopped latency is type1's latency
 * unchanged.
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

public class MM_1R1RWs_S100 extends MM_1R1RWs_ABSTRACT implements MacroLike 
{
    /**
     * Sub-macro that supplies every per-port power breakup and the latency.
     */
    private final MacroLike type1;
    private final int type1_n;
    
    public static final Roles type1_roles = new Roles("BASE");

    final private BankCount n;
    final private Words wP; 
    final private NumBanks numBanks;
    final private Double gateCount;

    /**
     * Holds one entry, "type1" to the pair (type1, type1_n); it is the only input to equals and
     * hashCode, and types() returns this same map.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    /**
     * Holds the hash of _types once the first hashCode call has computed it.
     */
    private final AtomicReference<Integer> _hashCodeRef =  new AtomicReference<> ();
    private final AtomicReference<MacroDynamicPower> _dpRef =  new AtomicReference<> ();

    @Override
    public String getAlgo() {
        return "1R1RWs_S100";
    }

    @Override
    public String getActualAlgo() {
        return "1R1RWs_S100";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Keeps the superclass's references and appends _dpRef, so the cached power table is part
        // of whatever the caller does with them.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        // Computed on first demand; the get and set are separate steps, so two threads on a first
        // call may each compute and store it.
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
        MM_1R1RWs_S100 other = (MM_1R1RWs_S100) obj;
        // Only _types is compared, so two instances with equal type1 and type1_n are equal even
        // when frequency, words, bits, n, wP, numBanks or gateCount differ; hashCode reads the
        // same map, keeping the two consistent.
        return _types.equals(other._types);
    }

    public MM_1R1RWs_S100(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, Words wP, NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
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
            // One cell count breakup is shared by every part built below, so reads, writes and
            // sums all use the same counts.
            CellCountBreakup _c = getCellCountBreakup ();
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // 1R is read-only: its read part is type1's "1R" breakup and its write part is null.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb (type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
            
            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb (type1, "1W", _c));
            // 2R takes type1's own "2R" breakup as its read part, with no write part.
            mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.dpb (type1, "2R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb (type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));

            // derive missing totals from the read and write parts
            for (PortCapability pc : mdyn.portCapSet()) {
                // For each capability without a total, read alone gives the read part, write alone
                // gives the write part, both give r.add(w, _c), and neither gives null; so 1R1W
                // gets type1's 1R and 1W breakups summed, while 1W gets just its write part.
                if (null == mdyn.getForTotal(pc))
                {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add (w, _c)));
                }
            }
            // Stored only after the whole table is built, so later calls reuse it instead of
            // rebuilding.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // Passes type1's latency through unchanged.
        return type1.getLatency();
    }

    @Override
    public String toString() 
    {
        return "MM_1R1RWs_S100(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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

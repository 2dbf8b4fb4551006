/*
 * Models a 2R2W macro built from one inner macro, type1, used type1_n times, and reports its
 * dynamic power per port capability by scaling type1's single-port read and write power. The
 * constructor stores the sizing values and records the type1 pair in _types, which alone drives
 * equals and hashCode. getMacroDynamicPower builds its table once from type1's "1R" and "1W"
 * breakups plus this macro's cell-count breakup, then caches it in _dpRef. hashCode caches its
 * result in _hashCodeRef in the same way.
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

public class MM_2R2W_B50 extends MM_2R2W_ABSTRACT implements MacroLike {

    private final MacroLike type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");
    private final BankCount n;
    private final Bits bP;
    private final Words wP;
    private final NumBanks numBanks;
    private final Double gateCount;
    /**
     * Holds one entry, "type1" mapped to the (type1, type1_n) pair. Equality and hashing read only
     * this map, so instances that differ only in frequency, sizes, banks or gate count compare
     * equal.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    /**
     * Stays null until the first hashCode call fills it.
     */
    private final AtomicReference<Integer> _hashCodeRef;
    /**
     * Cached power table, null until getMacroDynamicPower first completes.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef;
    
    @Override
    public String getAlgo() {
        return "2R2W_B50";
    }
    
    @Override
    public String getActualAlgo() {
        return "2R2W_B50";
    }
    

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Starts from the inherited references and appends _dpRef, so the cached power table is
        // handled along with them before reporting.
        List<AtomicReference<?>> l = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        l.add(_dpRef);
        return l;
    }
    
    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        // Compute-then-set is not atomic, so two threads may both compute the hash; they store the
        // same value as long as _types is not changed after construction.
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
        // Requires the exact class, so an MM_2R2W_B750 with the same type1 pair is never equal to
        // this.
        if (getClass() != obj.getClass())
            return false;
        MM_2R2W_B50 other = (MM_2R2W_B50) obj;
        return this._types.equals(other._types);
    }
    
    public MM_2R2W_B50(AlgoRunner _ar,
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
                    int type1_n) {
        super(_ar, _ax, frequency, words, bits);

        this.type1 = type1;
        this.type1_n = type1_n;

        this.n = n;
        this.bP = bP;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        this._types = Utils.<String, Utils.Pair<Object, Integer>>newLinkedHashMap();
        this._types.put("type1", new Utils.Pair<>(type1, type1_n));
        this._hashCodeRef = new AtomicReference<Integer>();
        this._dpRef = new AtomicReference<MacroDynamicPower>();
    }
    
    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
         // Returns the live map rather than a copy; changing it would alter equality and leave the
         // cached hash stale.
         return this._types;
    }

    @Override
    public
    MacroDynamicPower getMacroDynamicPower() {
        // Only the first call builds the table; later calls return the cached object until _dpRef
        // is cleared.
        MacroDynamicPower mdyn = this._dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();

            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            // Each capability gets a read part and a write part. One read port uses type1's "1R"
            // breakup, one write port its "1W" breakup, and null marks a side the capability does
            // not use.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(this.type1,"1R",_c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(this.type1,"1W",_c));
            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(this.type1,"1R",_c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(this.type1,"1W",_c));
            // Two read ports cost twice type1's one-read power; if the "1R" breakup is 3 units,
            // the 2R read part is 6.
            mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.mult(2,AlgoUtils.dpb(this.type1,"1R",_c),_c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), AlgoUtils.mult(2,AlgoUtils.dpb(this.type1,"1W",_c),_c));
            mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), AlgoUtils.mult(2,AlgoUtils.dpb(this.type1,"1R",_c),_c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.dpb(this.type1,"1W",_c));
            mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), AlgoUtils.dpb(this.type1,"1R",_c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.mult(2,AlgoUtils.dpb(this.type1,"1W",_c),_c));
            mdyn = mdyn.addForRead(PortCapability.portCap("2R2W"), AlgoUtils.mult(2,AlgoUtils.dpb(this.type1,"1R",_c),_c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), AlgoUtils.mult(2,AlgoUtils.dpb(this.type1,"1W",_c),_c));

            // Fill in missing totals from the read and write parts
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup read = mdyn.getForRead(pc);
                    DynamicPowerBreakup write = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, (read == null ? write : (write == null ? read : read.add(write,_c))));
                }
            }

            // The table is stored only once it is complete, so callers never see a partial one.
            // Concurrent first calls may each build a table, and the last set wins.
            this._dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public
    Latency getNonFloppedLatency() {
        // Returns type1's latency unchanged.
        return this.type1.getLatency();
    }

    @Override
    public String toString() {
        // Also prints both AtomicReferences, which shows whether the hash and the power table are
        // cached yet.
        return "MM_2R2W_B50(type1="+(this.type1)+", type1_n="+(this.type1_n)+", n="+(this.n)+", bP="+(this.bP)+", wP="+(this.wP)+", numBanks="+(this.getNumBanks())+", gateCount="+(this.getGateCount())+", _types="+(this._types)+", _hashCodeRef="+(this._hashCodeRef)+", _dpRef="+(this._dpRef)+")";
    }

    @Override
    public NumBanks getNumBanks() {
        return this.numBanks;
    }

    @Override
    public Double getGateCount() {
        return this.gateCount;
    }
}

/*
 * A concrete 1RW1Ws macro built from type1_n copies of one base macro, type1. Gate count and bank
 * count are taken as given, and latency comes from the base macro. Per-port dynamic power is
 * assembled from the base macro's 1R and 1W figures. Equality and hashCode depend only on the
 * types map. The hash and the power table are computed lazily and cached in AtomicReference
 * fields, and only the power cache is handed out for cleanup before reporting.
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

import lombok.Getter;
import lombok.ToString;

@ToString
public class MM_1RW1Ws_S105 extends MM_1RW1Ws_ABSTRACT implements MacroLike {
    
    /**
     * The base macro whose 1R/1W power and latency feed every figure this macro reports.
     */
    private final MacroLike type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");
    
    private final BankCount n;
    
    private final Words wP;
    
    private final NumBanks numBanks;
    
    @Getter
    private final Double gateCount;
    
    /**
     * Holds the single entry "type1" -> (type1, type1_n); because equals and hashCode read only
     * this map, instances with the same base macro and count are equal even if their gate count or
     * banks differ.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    /**
     * Caches the hash after its first computation; it is not in the cleanup list, so it survives a
     * cleanup.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

    @Override
    public String getAlgo() {
        return "1RW1Ws_S105";
    }

    @Override
    public String getActualAlgo() {
        return "1RW1Ws_S105";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Exposing _dpRef lets it be cleared, so the next getMacroDynamicPower call rebuilds the
        // power table.
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        // Two threads may both find null and compute, but both derive the same value from _types,
        // so either write is fine.
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }@Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so instances of any subclass never compare equal to this
        // one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MM_1RW1Ws_S105 other = (MM_1RW1Ws_S105) obj;
        return _types.equals(other._types);
    }

    public MM_1RW1Ws_S105(
            AlgoRunner _ar, AlgoContext _ax, 
            Frequency f, Words w, Bits b, BankCount n, Words wP, NumBanks numBanks, Double gateCount,
            MacroLike type1, int type1_n
            ) {
                super(_ar, _ax, f,w,b);
                this.type1 = type1;this.type1_n = type1_n;
                this.n = n;
                this.wP = wP;
                this.numBanks = numBanks;
                this.gateCount = gateCount;
                _types = Utils.newLinkedHashMap();
                _types.put("type1", new Utils.Pair<Object,Integer>(type1, type1_n));
            }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // The table is built only on the first call or after _dpRef has been cleared, then reused.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            final CellCountBreakup _c = getCellCountBreakup();

            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c)); // Base is NOOP.
            // Each port's read and write slot takes the base macro's 1R or 1W figure; a null slot
            // marks an operation the port cannot do.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null); // Invalid operation
            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null); // Invalid operation
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null); // Invalid operation
            // Write operation is 2*([1w])
            mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));
            
            // Fills in missing totals: with only a read the total is the read, with only a write
            // it is the write, otherwise read plus write. For example, 1R1W gets 1R + 1W, 2W gets
            // the doubled 1W figure, and NOOP already has a total and is skipped.
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
                }
            }
            // Stored only after every total is filled, so later calls see the finished table.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }
    
    @Override
    public Latency getNonFloppedLatency() {
        // Latency passes straight through from the base macro; nothing is added for the 1RW1Ws
        // construction.
        return type1.getLatency();
    }

    @Override
    public NumBanks getNumBanks() {
        return this.numBanks;
    }
}

/*
 * Prices a macro made of one component macro, type1, which is recorded with the count type1_n,
 * under the algorithm name "3RWs_S150". getMacroDynamicPower maps each read, write and mixed port
 * capability onto type1's breakup for the same access, then fills in any missing totals from the
 * read and write parts. The result is cached in _dpRef, and allRefsToCleanupBeforeReporting
 * exposes that cache so it can be cleared. Equality and hashing depend only on the _types map, and
 * latency is a single type1 latency.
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
import lombok.Getter;
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@ToString
public class MM_3RWs_S150 extends MM_3RWs_ABSTRACT implements MacroLike {

    /**
     * Component macro whose per-port dynamic power breakups and latency this macro reuses.
     */
    private final MacroLike type1;
    /**
     * Count stored beside type1 in _types, so it takes part in equals and hashCode.
     */
    private final int type1_n;

    @Override
    public String getAlgo() {
        return "3RWs_S150";
    }

    @Override
    public String getActualAlgo() {
        return "3RWs_S150";
    }

    public static final Roles type1_roles = new Roles("BASE");
    private final BankCount n;
    private final Words wP;
    @Getter
    private final NumBanks numBanks;
    @Getter
    private final Double gateCount;
    /**
     * Insertion-ordered map holding one entry, "type1" to (type1, type1_n); it is the only input
     * to equals and hashCode.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    /**
     * Holds the hash once it has been computed; it stays null until the first hashCode call.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    /**
     * Cached result of getMacroDynamicPower; it stays null until the first call.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Copies the superclass refs into a new list and appends only _dpRef, so the cached hash
        // is not among the refs handed out for cleanup.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            // Uses only _types, so two instances with the same type1 and count hash alike even
            // when f, w, b, n, wP, numBanks or gateCount differ, matching equals.
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses an exact class match, so a subclass or a sibling class with an equal _types map is
        // never equal to this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MM_3RWs_S150 other = (MM_3RWs_S150) obj;
        return _types.equals(other._types);
    }

    public MM_3RWs_S150(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, Words wP, NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        _types = Utils.newLinkedHashMap();
        // The key "type1" pairs the component with its count; types() returns this same map.
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();

        // Built only on a cache miss; concurrent first callers may each build a table, and
        // whichever sets _dpRef last is kept.
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();
            // NOOP receives only a total, made from the cell-count breakup, and no read or write
            // part.
            mdyn.addForTotal(PortCapability.portCap("NOOP"),new DynamicPowerBreakup(_c));
            // Pure read capabilities take type1's breakup of the same name as their read part,
            // with a null write part.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R"),AlgoUtils.dpb(type1,"1R",_c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"),null);
            mdyn = mdyn.addForRead(PortCapability.portCap("2R"),AlgoUtils.dpb(type1,"2R",_c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R"),null);
            mdyn = mdyn.addForRead(PortCapability.portCap("3R"),AlgoUtils.dpb(type1,"3R",_c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("3R"),null);
            
            mdyn = mdyn.addForRead(PortCapability.portCap("1W"),null);
            // Pure writes 1W and 2W come straight from type1's matching breakups.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"),AlgoUtils.dpb(type1,"1W",_c));
            mdyn = mdyn.addForRead(PortCapability.portCap("2W"),null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2W"),AlgoUtils.dpb(type1,"2W",_c));
            mdyn = mdyn.addForRead(PortCapability.portCap("3W"),null);
            // 3W is not looked up on type1; it is priced as type1's 1W plus 2W, so write costs of
            // x and y give a 3W write of x+y.
            mdyn = mdyn.addForWrite(PortCapability.portCap("3W"),AlgoUtils.add(AlgoUtils.dpb(type1,"1W",_c),AlgoUtils.dpb(type1,"2W",_c),_c));

            // Mixed capabilities take the read part from type1's matching read count and the write
            // part from its matching write count; for example, 2R1W uses type1's 2R and 1W.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"),AlgoUtils.dpb(type1,"1R",_c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"),AlgoUtils.dpb(type1,"1W",_c));
            mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"),AlgoUtils.dpb(type1,"1R",_c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"),AlgoUtils.dpb(type1,"2W",_c));
            mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"),AlgoUtils.dpb(type1,"2R",_c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"),AlgoUtils.dpb(type1,"1W",_c));

            // totals not set explicitly are the sum of the read and write parts
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    // Uses read alone, write alone, or their sum; for example, 1R gets a total
                    // equal to its 1R read, 1R1W gets 1R plus 1W, and a total stays null only when
                    // both parts are null.
                    mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
                }

            }

            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // Non-flopped latency is exactly one type1 access latency.
        return type1.getLatency();
    }

}

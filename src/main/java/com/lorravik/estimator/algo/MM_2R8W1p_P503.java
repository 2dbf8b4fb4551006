/*
 * Estimates a 2R8W1p macro built from a single array of BASE-role sub-macros, type1, used type1_n
 * times. The constructor stores the configuration and records type1 with its count in _types,
 * which alone defines equality and hashing. Dynamic power is computed on first request from
 * type1's per-read and per-write costs, then cached in _dpRef, which is added to the cleanup list.
 * Latency is the largest latency among the type1 macros, while bank count and gate count are
 * returned as given.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsArray;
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

@ToString
public class MM_2R8W1p_P503 extends MM_2R8W1p_ABSTRACT implements MacroLike {
    /**
     * Role tag "BASE" marks type1 as the building block the port mix is costed from.
     */
    private final MacroArray<MacroLike> type1; public static final Roles type1_roles = new Roles("BASE");
    private final int type1_n;
    private final BankCount n;
    private final WordsArray ws;
    private final Bits bP;
    private final Words wP;
    private final NumBanks numBanks;
    private final Double gateCount;

    /**
     * Single entry "type1" mapping to the sub-macro array and its count; types(), equals and
     * hashCode all read this map.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    /**
     * Lazily filled caches: the hash of _types and the computed dynamic power, each empty until
     * first use.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public String getAlgo() {
        return "2R8W1p_P503";
    }

    @Override
    public String getActualAlgo(){
        return "2R8W1p_P503"; //always the same
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting(){
        // Adds the dynamic-power cache to the superclass references; the hash cache is not
        // included.
        final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        // The hash is computed from _types once and reused, so it reflects the map's contents at
        // the first call.
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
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
        // Exact class match means a subclass instance never equals this class, even with identical
        // _types.
        if (getClass() != obj.getClass()) {
            return false;
        }
        @SuppressWarnings("rawtypes")
        final MM_2R8W1p_P503 other = (MM_2R8W1p_P503) obj;
        return this._types.equals(other._types);
    }

    public MM_2R8W1p_P503(AlgoRunner _ar,
                              AlgoContext _ax,
                              Frequency f,
                              Words w,
                              Bits b,
                              BankCount n,
                              WordsArray ws,
                              Bits bP,
                              Words wP,
                              NumBanks numBanks,
                              Double gateCount,
                              MacroArray<MacroLike> type1,
                              int type1_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1; this.type1_n = type1_n;
        this.n = n;
        this.ws = ws;
        this.bP = bP;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;

        // Built in the constructor, so equality and hashing are defined from the moment the object
        // exists.
        this._types = Utils.newLinkedHashMap();
        this._types.put("type1", new Utils.Pair<>(type1, type1_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return this._types;
    }

    @SuppressWarnings("unused")
    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // A non-null cached value is returned as is; otherwise the full table is built below and
        // stored.
        MacroDynamicPower mdyn = this._dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            final CellCountBreakup _c = getCellCountBreakup();
            final DynamicPowerBreakup RB, WB;

            // The NOOP entry is charged only the cell-count baseline, with no per-access cost.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // RB and WB are the costs of one read and one write on type1; every combined port
            // capability below is built from these two.
            RB = AlgoUtils.dpb(type1, "1R", _c);
            WB = AlgoUtils.dpb(type1, "1W", _c);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(RB, WB, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2,WB,_c));
            // Each capability with k writes is charged k times WB, plus RB if it also reads: 1R2W
            // costs RB plus 2·WB, and 4W costs 4·WB.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(RB, AlgoUtils.mult(2,WB,_c), _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.mult(3,WB,_c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(RB, AlgoUtils.mult(3,WB,_c), _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("4W"), AlgoUtils.mult(4,WB,_c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"), AlgoUtils.add(RB, AlgoUtils.mult(4,WB,_c), _c));

            // Fills any capability that has read or write figures but no total: if one side is
            // null the other is used, otherwise r.add(w, _c). For example, read r and write w give
            // r+w, and read only gives r; with both null, the total stays null.
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    final DynamicPowerBreakup
                            r = mdyn.getForRead(pc),
                            w = mdyn.getForWrite(pc);

                    mdyn = mdyn.addForTotal(pc,
                                  r == null ? w :
                                        w == null ? r : 
                                        r.add(w, _c));
                }
            }
            this._dpRef.set(mdyn);
        }
        return mdyn;
    }

    
    @Override
    public Latency getNonFloppedLatency() {
        // Non-flopped latency is the worst case over the type1 macros' latencies.
        return AlgoUtils.max(type1.getLatency());
    }

    
    @Override
    public NumBanks getNumBanks() {
        return this.numBanks;
    }

    
    @Override
    public Double getGateCount() {
        return gateCount;
    }
}

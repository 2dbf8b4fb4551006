/*
 * Models a 1R3W macro built from three component macros, type1 (an array), type2 and type3, each
 * paired with a count, and estimates its dynamic power per port capability from the components'
 * read and write figures. getMacroDynamicPower builds the per-capability totals once and keeps
 * them in _dpRef, which allRefsToCleanupBeforeReporting adds to the parent's list of references.
 * Non-flopped latency is the largest of the three component latencies. Identity rests on the
 * _types map alone: equals and hashCode ignore frequency, words, bits and the remaining
 * constructor values.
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

public class MM_1R3W_dp_RL extends MM_1R3W_ABSTRACT implements MacroLike {
    private final MacroArray<MacroLike> type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");
    private final MacroLike type2;
    private final int type2_n;
    public static final Roles type2_roles = new Roles("UNDEFINED");
    private final MacroLike type3;
    private final int type3_n;
    public static final Roles type3_roles = new Roles("UNDEFINED");
    private final BankCount n;
    private final WordsArray ws;
    private final Bits bP;
    private final Bits p;
    private final Words wP;
    private final NumBanks numBanks;
    /**
     * Ordered map from "type1", "type2" and "type3" to (component, count) pairs; it is filled once
     * in the constructor, returned as is by types(), and is the only input to equals and hashCode.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    /**
     * Holds the result of getMacroDynamicPower; null until the first call.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public String getAlgo() {
        return "1R3W_dp_RL";
    }

    @Override
    public String getActualAlgo() { return "1R3W_dp_RL"; }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    // The hash depends only on the component types, so it is computed once and cached.
    @Override
    public int hashCode() {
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
        // Requires an exact class match, so a subclass instance never equals this one even when
        // its _types is the same.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MM_1R3W_dp_RL other = (MM_1R3W_dp_RL) obj;
        return _types.equals(other._types);
    }

    public MM_1R3W_dp_RL(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws,
            Bits bP, Bits p, Words wP, NumBanks numBanks, MacroArray<MacroLike> type1, int type1_n, MacroLike type2,
            int type2_n, MacroLike type3, int type3_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.type3 = type3;
        this.type3_n = type3_n;
        this.n = n;
        this.ws = ws;
        this.bP = bP;
        this.p = p;
        this.wP = wP;
        this.numBanks = numBanks;
        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
        _types.put("type2", new Utils.Pair<>(type2, type2_n));
        _types.put("type3", new Utils.Pair<>(type3, type3_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // RS and WS come from type3, RC and WC from type2, RB and WB from type1; the write
            // figures of type3 and type2 are each the component's 1W figure doubled, while type1's
            // write is counted once.
            DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
            DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);

            DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
            DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c);

            DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
            DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);

            // A single read reads each component once: RS + RC + RB.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c));

            // A single write reads type3 and type2 and writes all three: RS + RC + WC + WS + WB.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, RC, _c), WC, _c), WS, _c), WB, _c));

            mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), RC, _c), WS, _c), WC, _c), WB, _c));

            // Read terms grow with the write count: 2W uses 2·RS + RC and 3W uses 3·RS + 2·RC,
            // each plus WS + WC + WB.
            mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(3, RS, _c), AlgoUtils.mult(2, RC, _c), _c), WS, _c), WC, _c), WB, _c));

            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), AlgoUtils.mult(2, RC, _c), _c), RB, _c), WC, _c), WS, _c), WB, _c));

            mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(3, RS, _c), AlgoUtils.mult(3, RC, _c), _c), RB, _c), WB, _c), AlgoUtils.mult(2, WC, _c), _c), WS, _c));

            // The full capability totals 4·RS + 3·RC + RB + 2·WB + 2·WC + 2·WS. Counting each dpb
            // result as one unit makes WS and WC 2 each, so this gives 4 + 3 + 1 + 2 + 4 + 4 = 18,
            // against 14 for 1R2W and 10 for 1R1W.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(4, RS, _c), AlgoUtils.mult(3, RC, _c), _c), RB, _c), AlgoUtils.mult(2, WB, _c), _c), AlgoUtils.mult(2, WC, _c), _c), AlgoUtils.mult(2, WS, _c), _c));

            // Any capability listed without a total gets one from its read and write parts: the
            // sum if both exist, otherwise whichever is non-null, or null if neither is.
            for(PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, (r == null ? w : (w == null ? r : r.add(w, _c))));
                }
            }

            // The result is cached only after every total is in place, so later calls reuse the
            // finished object.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency());
    }

    @Override
    public String toString() {
        return "MM_1R3W_dp_RL(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n
                + ", type3=" + type3 + ", type3_n=" + type3_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", p=" + p
                + ", wP=" + wP + ", numBanks=" + getNumBanks() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef
                + ", _dpRef=" + _dpRef + ")";
    }

    /**
     * Returns the constructor-supplied value; it is not derived from the components or from n.
     */
    @Override
    public NumBanks getNumBanks() {
        return numBanks;
    }
}

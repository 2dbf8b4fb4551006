/*
 * Describes the 1RWJ_T100 macro, built from an array of component macros, type1, paired with a
 * count, type1_n, along with the extra sizes ws, bP, p and wP given at construction. As in the
 * other concrete macros here, the (type1, type1_n) entry in _types alone drives equals and
 * hashCode, and non-flopped latency is read from type1. The dynamic-power method begins from a
 * NOOP breakup built on the cell counts.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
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

import lombok.Getter;
import lombok.ToString;

@ToString
public class MM_1RWJ_T100 extends MM_1RWJ_ABSTRACT implements MacroLike {

    /**
     * Array of component macros; its getLatency supplies this macro's non-flopped latency.
     */
    private final MacroArray<MacroLike> type1;

    /**
     * Stored with type1 in _types, so it affects equality and hashing.
     */
    private final int type1_n;

    public static final Roles type1_roles = new Roles("BASE");

    private final BankCount n;

    private final WordsArray ws;

    private final Bits bP;

    private final Bits p;

    private final Words wP;

    @Override
    public String getAlgo() {
        return "1RWJ_T100";
    }

    /**
     * Same name as getAlgo, because this macro does not delegate to a wrapped macro.
     */
    @Override
    public String getActualAlgo() {
        return "1RWJ_T100";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Puts _dpRef after the superclass's references so it is included in the reset before
        // reporting.
        List<AtomicReference<?>>
                ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Getter
    private final NumBanks numBanks;

    @Getter
    private final Double gateCount;

    /**
     * One-entry ordered map, key "type1" to (component array, count), and the only state compared
     * by equals and hashCode.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    /**
     * Stays empty until the first hashCode call.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

    private final AtomicReference<MacroDynamicPower> _dpRef
            = new AtomicReference<>();

    @Override
    public int hashCode() {
        // Computed from _types on first use and reused afterwards, because _types does not change
        // after construction.
        Integer hashCode = _hashCodeRef.get();
        if(hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Only an exact MM_1RWJ_T100 can compare equal.
        if (getClass() != obj.getClass())
            return false;
        MM_1RWJ_T100 other = (MM_1RWJ_T100) obj;
        // ws, bP, p, wP, n, numBanks, gateCount and the superclass sizes are not compared.
        return _types.equals(other._types);
    }

    /**
     * bits, bP and p all have type Bits, and words and wP both have type Words, so arguments
     * passed in the wrong order still compile; callers must keep this exact order.
     */
    public MM_1RWJ_T100(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, BankCount n, WordsArray ws, Bits bP, Bits p, Words wP, NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1, int type1_n) {
        super(ar, ax, frequency, words, bits);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.ws = ws;
        this.bP = bP;
        this.p = p;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        _types = Utils.newLinkedHashMap();
        // Filled here because equals and hashCode read it from the start.
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // Reads the cached map from _dpRef; a null value sends control into the building branch.
        MacroDynamicPower mdyn = _dpRef.get();
        if(mdyn == null) {
            mdyn = new MacroDynamicPower();
            // The cell-count breakup is the basis of the NOOP entry below.
            final CellCountBreakup _c = getCellCountBreakup();
            {
                // The NOOP capability gets a breakup built from the cell counts alone.
                mdyn.addForTotal(PortCapability.portCap("NOOP"),
                        new DynamicPowerBreakup(_c));
            }
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // Latency comes from the component array as a whole, through MacroArray's getLatency.
        return type1.getLatency();
    }
}

/*
 * Models a memory macro with one read and up to eight write ports, built from an array of type1
 * sub-macros and a single type2 sub-macro, each paired with a count. Equality and hashCode rest
 * only on the type map filled in the constructor. The hash code and the dynamic power table are
 * computed on first use and cached in atomic references. The power cache is added to the cleanup
 * list so it is dropped before reporting. Every port combination's power is derived from the
 * larger of the two sub-macros' read and write figures, with the write figure scaled by the number
 * of writes.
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
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.common.PortCapability.portCap;

@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_1R8W_A110 extends MM_1R8W_ABSTRACT implements MacroLike {
    /**
     * This is the concrete algorithm rather than a wrapper, so getAlgo and getActualAlgo return
     * the same name.
     */
    public String getAlgo() {
        return "1R8W_A110";
    }
    public String getActualAlgo() {
        return "1R8W_A110";
    }

    /**
     * Gets the reference objects that must be cleared before reporting
     * @return a modifiable list object so subclasses can add to the list
     */
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Copies the superclass list so the result stays modifiable, then adds the cached power
        // table so it is cleared before reporting and recomputed on the next getMacroDynamicPower
        // call.
        final List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    /**
     * type1 sub-macros used under the role "BASE"; type1_n is the count stored with them in the
     * type map.
     */
    private final MacroArray<MacroLike> type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");

    /**
     * A single type2 sub-macro under the role "UNDEFINED"; type2_n is the count stored with it in
     * the type map.
     */
    private final MacroLike type2;
    private final int type2_n;
    public static final Roles type2_roles = new Roles("UNDEFINED");


    private final BankCount n;
    private final WordsArray ws;
    private final Bits bP;
    private final Words wP;
    private final NumBanks numBanks;
    private final Double gateCount;
    /**
     * Insertion-ordered map from "type1" and "type2" to (sub-macro, count). It is the only input
     * to equals and hashCode, and types() returns this same map rather than a copy.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    /**
     * Both caches are excluded from Lombok equality, so whether they have been filled never
     * changes comparison results.
     */
    @EqualsAndHashCode.Exclude private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    @EqualsAndHashCode.Exclude private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public int hashCode() {
        // Computed on first call. Two threads may both compute it, but they store the same value
        // while _types is unchanged.
        Integer hashCode = _hashCodeRef.get();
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
        // Requires an exact class match, so a subclass or a wrapper holding the same type map is
        // never equal to this object.
        if (getClass() != obj.getClass())
            return false;
        MM_1R8W_A110 other = (MM_1R8W_A110) obj;
        return _types.equals(other._types);
    }


    /**
     * Frequency, words and bits go to the superclass; the rest are kept here. The type map is
     * filled in the order type1, then type2, which fixes its iteration order.
     */
    public MM_1R8W_A110(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, BankCount n, WordsArray ws, Bits bP, Words wP, NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n) {
        super(ar, ax, frequency,words,bits);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.n = n;
        this.ws = ws;
        this.bP = bP;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        _types = newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1 , type1_n ));
        _types.put("type2", new Utils.Pair<>(type2 , type2_n ));
    }

    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    public MacroDynamicPower getMacroDynamicPower() {
        // Returns the cached table if one exists; otherwise the table is built once from the
        // cell-count breakup and stored.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            final CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));

            // Read ("1R") and write ("1W") breakups for each sub-macro type: RB and WB come from
            // type1, RC and WC from type2.
            DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
            DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
            DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
            DynamicPowerBreakup WC = AlgoUtils.dpb(type2, "1W", _c);

            AlgoUtils.max(WB, WC);
            // A read costs the larger of the two types' read breakups, as AlgoUtils.max chooses.
            mdyn = mdyn.addForTotal(portCap("1R"), AlgoUtils.max(RB, RC));
            mdyn = mdyn.addForTotal(portCap("1W"), AlgoUtils.max(WB, WC));
            // A k-write capability costs k times the larger write breakup; for example, 3W is 3 ×
            // max(WB, WC).
            mdyn = mdyn.addForTotal(portCap("2W"), AlgoUtils.mult(Integer.valueOf(2), AlgoUtils.max(WB, WC), _c));
            mdyn = mdyn.addForTotal(portCap("3W"), AlgoUtils.mult(Integer.valueOf(3), AlgoUtils.max(WB, WC), _c));
            mdyn = mdyn.addForTotal(portCap("4W"), AlgoUtils.mult(Integer.valueOf(4), AlgoUtils.max(WB, WC), _c));
            mdyn = mdyn.addForTotal(portCap("5W"), AlgoUtils.mult(Integer.valueOf(5), AlgoUtils.max(WB, WC), _c));
            mdyn = mdyn.addForTotal(portCap("6W"), AlgoUtils.mult(Integer.valueOf(6), AlgoUtils.max(WB, WC), _c));
            mdyn = mdyn.addForTotal(portCap("7W"), AlgoUtils.mult(Integer.valueOf(7), AlgoUtils.max(WB, WC), _c));
            mdyn = mdyn.addForTotal(portCap("8W"), AlgoUtils.mult(Integer.valueOf(8), AlgoUtils.max(WB, WC), _c));
            // Mixed capabilities add one max read to k max writes; for example, 1R4W = max(RB, RC)
            // + 4 × max(WB, WC). 1R1W still goes through mult with a factor of 1.
            mdyn = mdyn.addForTotal(portCap("1R1W"), AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(Integer.valueOf(1), AlgoUtils.max(WB, WC), _c), _c));
            mdyn = mdyn.addForTotal(portCap("1R2W"), AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(Integer.valueOf(2), AlgoUtils.max(WB, WC), _c), _c));
            mdyn = mdyn.addForTotal(portCap("1R3W"), AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(Integer.valueOf(3), AlgoUtils.max(WB, WC), _c), _c));
            mdyn = mdyn.addForTotal(portCap("1R4W"), AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(Integer.valueOf(4), AlgoUtils.max(WB, WC), _c), _c));
            mdyn = mdyn.addForTotal(portCap("1R5W"), AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(Integer.valueOf(5), AlgoUtils.max(WB, WC), _c), _c));
            mdyn = mdyn.addForTotal(portCap("1R6W"), AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(Integer.valueOf(6), AlgoUtils.max(WB, WC), _c), _c));
            mdyn = mdyn.addForTotal(portCap("1R7W"), AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(Integer.valueOf(7), AlgoUtils.max(WB, WC), _c), _c));
            mdyn = mdyn.addForTotal(portCap("1R8W"), AlgoUtils.add(AlgoUtils.max(RB, RC), AlgoUtils.mult(Integer.valueOf(8), AlgoUtils.max(WB, WC), _c), _c));

            // Any capability that has no total gets read plus write, or only the one that is
            // present; if both are absent, the total stays null.
            for(PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc,  r == null ? w : w == null ? r : r.add(w,_c));
                }
            }

            // Concurrent first callers may each build a table, and the last set wins.
            _dpRef.set(mdyn);
        }

        return mdyn;
    }
    public Latency getNonFloppedLatency() {
        // Latency is AlgoUtils.max of the two sub-macro latencies, then 2 added through
        // AlgoUtils.add.
        return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type2.getLatency()), Integer.valueOf(2));
    }
    public NumBanks getNumBanks() {
        return numBanks;
    }
    public Double getGateCount() {
        return gateCount;
    }


}

/*
 * Models a 1RW1W macro from a type1 macro array plus single type2 and type3 macros, each with a
 * count. The constructor stores them in a type map that alone drives equals and hashCode.
 * getMacroDynamicPower builds per-capability power once from each component's 1R and 1W costs and
 * caches it until cleanup clears the reference. Latency adds type3's latency to the larger of
 * type1's and type2's.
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
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;

/**
 * equals and hashCode are defined by hand below, so only the three component entries take part.
 */
@ToString
public class MM_1RW1W_A106 extends MM_1RW1W_ABSTRACT implements MacroLike {


    private final MacroArray<MacroLike> type1;
    private final int type1_n;
    /**
     * type1 is the BASE component, while type2 and type3 carry the UNDEFINED role.
     */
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
    private final Double gateCount;

    /**
     * Keyed "type1", "type2", "type3" in that order, each mapped to its macro and count.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    /**
     * Holds the first computed hash; it is not among the cleanup references, so clearing does not
     * reset it.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    /**
     * Caches the dynamic power result and is exposed for clearing through
     * allRefsToCleanupBeforeReporting.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public String getAlgo() {
        return "1RW1W_A106";
    }

    @Override
    public String getActualAlgo() {
        return "1RW1W_A106";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList((List<? extends AtomicReference<?>>)super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            // The hash comes from the type map, so objects that are equal under equals share it.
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
        MM_1RW1W_A106 other = (MM_1RW1W_A106) obj;
        // Other stored values such as numBanks, gateCount, ws and wP do not affect equality.
        return _types.equals(other._types);
    }

    public MM_1RW1W_A106(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits bP, Bits p, Words wP,
                         NumBanks numBanks, Double gateCount,
                         MacroArray<MacroLike> type1, int type1_n,
                         MacroLike type2, int type2_n,
                         MacroLike type3, int type3_n
    ) {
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
        this.gateCount = gateCount;
        this._types = Utils.newLinkedHashMap();
        this._types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
        this._types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
        this._types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // Only a cache miss does the work; racing first calls may each build a result, and the
        // last one stored wins.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();

            CellCountBreakup _c = getCellCountBreakup();

            // NOOP is given a breakup derived only from the cell counts.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // RS is a single type3 read; WS counts two type3 writes.
            DynamicPowerBreakup RS = dpb(type3, "1R", _c);
            DynamicPowerBreakup WS = mult(2, dpb(type3, "1W", _c), _c);

            // Unlike a plain max of both, type1 (RB, WB) and type2 (RC, WC) costs are kept
            // separate so that combined ports can add both.
            DynamicPowerBreakup RB = dpb(type1, "1R", _c);
            DynamicPowerBreakup WB = dpb(type1, "1W", _c);

            DynamicPowerBreakup RC = dpb(type2, "1R", _c);
            DynamicPowerBreakup WC = dpb(type2, "1W", _c);


            // Single-port cases take the dearer of type1 and type2: 1R = RS + max(RB, RC), and 1W
            // = RS + max(WB, WC), with no WS term.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), add(RS, max(RB, RC), _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), add(RS, max(WB, WC), _c));
            // 1R1W charges everything at once: 2·RS + WS + RB + WB + RC + WC.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), add(add(add(add(add(mult(2, RS, _c), WS, _c), RB, _c), WB, _c), RC, _c), WC, _c));
            // 2W doubles the type1 write: 2·RS + WS + 2·WB + RC + WC.
            mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), add(add(add(add(add(mult(2, RS, _c), WS, _c), WB, _c), WB, _c), RC, _c), WC, _c));

            // Fills any missing total with read plus write, or with the one that is present; when
            // both are null, null is stored.
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
                }
            }


            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // For example, type1, type2 and type3 latencies of 1, 4 and 2 give max(1, 4) + 2 = 6.
        return add(max(type1.getLatency(), type2.getLatency()), type3.getLatency());
    }


    @Override
    public NumBanks getNumBanks() {
        // Passed in by the constructor and returned as given, without being checked against the
        // components.
        return numBanks;
    }

    @Override
    public Double getGateCount() {
        return gateCount;
    }

}

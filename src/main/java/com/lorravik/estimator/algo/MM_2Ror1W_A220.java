/*
 * Models a macro that serves two reads or one write per cycle, built from two components: a type1
 * macro array and a single type2 macro, each with a count. The constructor stores the parameters
 * and records both components with their counts in _types, and _types alone drives equals and
 * hashCode. getMacroDynamicPower derives read, write and total dynamic power for each port
 * capability from the components' 1R and 1W breakups and the bank count n, then caches the result
 * in _dpRef. Latency is the larger of the two component latencies.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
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
public class MM_2Ror1W_A220 extends MM_2Ror1W_ABSTRACT implements MacroLike {

    private final MacroArray<MacroLike> type1;

    private final int type1_n;

    public static final Roles type1_roles = new Roles("BASE");

    private final MacroLike type2;

    private final int type2_n;

    public static final Roles type2_roles = new Roles("BASE",
            "SPARE");

    private final BankCount n;

    private final WordsArray ws;

    private final Bits bP;

    private final Words wP;

    private final NumBanks numBanks;

    private final Double gateCount;


    /**
     * Maps "type1" and "type2" to each component paired with its count. Only these four values
     * decide equality, so two instances that differ only in n, numBanks, gateCount or the other
     * sizes compare equal and hash alike.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    /**
     * Lazily filled caches: _hashCodeRef holds the hash of _types and _dpRef the computed dynamic
     * power, and both stay null until first use.
     */
    private final AtomicReference<Integer> _hashCodeRef;
    private final AtomicReference<MacroDynamicPower> _dpRef;

    public String getAlgo() {
        return "2Ror1W_A220";
    }

    public String getActualAlgo() {
        return "2Ror1W_A220";
    }

    /**
     * Adds _dpRef to the superclass list, so a caller that clears these references before
     * reporting also drops the cached dynamic power and forces getMacroDynamicPower to rebuild it.
     */
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }


    /**
     * Computes the map hash once and caches it. If two threads race, both compute the same value
     * from the same _types, so the cache ends up the same.
     */
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }

        return hashCode;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses an exact class match rather than instanceof, so an instance of any other class
        // never equals an A220, even with the same components.
        if (getClass() != obj.getClass())
            return false;
        MM_2Ror1W_A220 other = (MM_2Ror1W_A220) obj;
        return _types.equals(other._types);
    }

    /**
     * Only the components and counts go into _types. The superclass receives frequency, words and
     * bits, plus the port capability fixed by MM_2Ror1W_ABSTRACT.
     */
    public MM_2Ror1W_A220(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b,
                          BankCount n, WordsArray ws, Bits bP, Words wP, NumBanks numBanks,
                          Double gateCount, MacroArray<MacroLike> type1,
                          int type1_n, MacroLike type2, int type2_n) {

        super(_ar, _ax, f, w, b);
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

        _hashCodeRef = new AtomicReference<Integer>();
        _dpRef = new AtomicReference<MacroDynamicPower>();

        _types = Utils.newLinkedHashMap();
        _types.put("type1",
                new Utils.Pair<Object, Integer>(type1, type1_n));
        _types.put("type2",
                new Utils.Pair<Object, Integer>(type2, type2_n));

    }

    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }


    /**
     * Builds the breakdown on first call from the cell-count breakup _c. For each port capability
     * it records a read part and a write part, with null on the side that has none, then fills in
     * any missing total.
     */
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();

            mdyn.addForTotal(PortCapability.portCap("NOOP"),
                    new DynamicPowerBreakup(_c));

            // Per-component breakups, all against the same cell counts: RB and WB come from the
            // type1 array, RC and WC from type2.
            DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
            DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);

            DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
            DynamicPowerBreakup WC = AlgoUtils.dpb(type2, "1W", _c);

            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), RB);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);

            // Two reads combine n multiples of the type1 read breakup with one type2 read breakup,
            // through AlgoUtils.mult and AlgoUtils.add.
            mdyn = mdyn.addForRead(PortCapability.portCap("2R"),
                    AlgoUtils.add(
                            AlgoUtils.mult(n, RB, _c),
                            RC, _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);

            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
            // One write combines the type1 write breakup, n minus one multiples of the type1 read
            // breakup, and the type2 write breakup. For n = 4 that is WB plus three RB plus WC.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"),
                    AlgoUtils.add(
                            AlgoUtils.add(
                                    WB,
                                    AlgoUtils.mult(
                                            ArithUtils.sub(n, 1),
                                            RB, _c),
                                    _c),
                            WC,
                            _c));

            for (PortCapability pc : mdyn.portCapSet()) {

                // port capabilities without a total get the sum of their read and write parts
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    // When one side is null the total is the other side, so 1R gets total RB and
                    // 1W gets its write combination. The two sides are added only when both exist.
                    mdyn = mdyn.addForTotal(pc, (r == null) ? w : (w == null ? r : r.add(w, _c)));
                }

            }
            _dpRef.set(mdyn);
        }

        return mdyn;
    }


    /**
     * Returns the larger of the two component latencies, chosen by AlgoUtils.max.
     */
    public Latency getNonFloppedLatency() {
        return AlgoUtils.max(
                type1.getLatency(),
                type2.getLatency());
    }

    public NumBanks getNumBanks() {
        return numBanks;
    }

    public Double getGateCount() {
        return gateCount;
    }


}

/*
 * Models a 2-read-or-1-write macro built from an array of type1 sub-macros plus one type2
 * sub-macro. The dynamic power for each port capability comes from both types' read and write
 * breakups, scaled by bank count n. It is computed on the first request and cached in _dpRef.
 * Latency is the larger of the two types' latencies. Equality and the hash rest only on _types,
 * which holds the type1 and type2 pairs with their counts.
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

public class MM_2Ror1W_A120 extends MM_2Ror1W_ABSTRACT implements MacroLike {

    private final MacroArray<MacroLike> type1;
    private final int type1_n;

    public static final Roles type1_roles = new Roles("BASE");

    private final MacroLike type2;
    private final int type2_n;

    public static final Roles type2_roles = new Roles("BASE",
            "SPARE");

    /**
     * n scales the per-access costs below: a 2R read uses n type1 reads, and each write is charged
     * n − 1 of them.
     */
    private final BankCount n;
    private final WordsArray ws;
    private final Bits bP;
    private final Words wP;
    private final NumBanks numBanks;
    private final Double gateCount;

    /**
     * Holds "type1" then "type2", each as a (sub-macro, count) pair. equals and hashCode look only
     * at this map, so n, ws, bP, wP, numBanks and gateCount play no part in identity.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

    @Override
    public String getAlgo() {
        return "2Ror1W_A120";
    }

    @Override
    public String getActualAlgo() {
        return "2Ror1W_A120";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Adds _dpRef to the list built from the parent's references, so the dynamic-power cache
        // is cleared with the rest before reporting.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        // The hash is computed from _types on the first call and kept, so later calls skip the
        // map.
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
        // Requires the exact same class, so an MM_2Ror1W wrapping this macro is not equal to it.
        if (getClass() != obj.getClass())
            return false;
        MM_2Ror1W_A120 other = (MM_2Ror1W_A120) obj;
        return _types.equals(other._types);
    }

    public MM_2Ror1W_A120(AlgoRunner _ar, AlgoContext _ax,
            Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits bP,
            Words wP, NumBanks numBanks, Double gateCount,
            MacroArray<MacroLike> type1, int type1_n, MacroLike type2,
            int type2_n) {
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
        this._types = Utils.newLinkedHashMap();
        this._types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
        this._types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return this._types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // Built once and reused after that. The four breakups below are fetched before use, so
        // each sub-macro's read and write cost is obtained a single time per build.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();

            mdyn.addForTotal(PortCapability.portCap("NOOP"),
                    new DynamicPowerBreakup(_c));

            // RB and WB are type1's single read and write breakups, and RC and WC are type2's.
            DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
            DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
            DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
            DynamicPowerBreakup WC = AlgoUtils.dpb(type2, "1W", _c);

            mdyn = mdyn.addForRead(PortCapability.portCap("1R"),
                    RB);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"),
                    null);

            // A 2R read costs n type1 reads plus one type2 read, so n = 4 gives 4·RB + RC.
            mdyn = mdyn.addForRead(PortCapability.portCap("2R"),
                    AlgoUtils.add(AlgoUtils.mult(n, RB, _c), RC, _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R"),
                    null);

            mdyn = mdyn.addForRead(PortCapability.portCap("1W"),
                    null);
            // A 1W write costs one type1 write, n − 1 type1 reads and one type2 write. With n = 4
            // that is WB + 3·RB + WC.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"),
                    AlgoUtils.add(
                            AlgoUtils.add(WB,
                                    AlgoUtils.mult(ArithUtils.sub(n, 1), RB, _c),
                                    _c),
                            WC, _c));

            // totals not set explicitly are read plus write
            for (PortCapability pc : mdyn.portCapSet()) {
                // For 1R, 2R and 1W, one side is null here, so each total becomes whichever side
                // is set. For example, the 1W total is the full write expression above.
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc,
                            r == null ? w : (w == null ? r : r.add(w, _c)));
                }
            }

            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // The slower of the two sub-macro kinds sets the latency.
        return AlgoUtils.max(type1.getLatency(), type2.getLatency());
    }

    @Override
    public String toString() {
        // AtomicReference fields print their current value, so a cache that has not been filled
        // yet shows as null.
        return "MM_2Ror1W_A120(" +
                "type1=" + type1 + ", " +
                "type1_n=" + type1_n + ", " +
                "type2=" + type2 + ", " +
                "type2_n=" + type2_n + ", " +
                "n=" + n + ", " +
                "ws=" + ws + ", " +
                "bP=" + bP + ", " +
                "wP=" + wP + ", " +
                "numBanks=" + getNumBanks() + ", " +
                "gateCount=" + getGateCount() + ", " +
                "_types=" + _types + ", " +
                "_hashCodeRef=" + _hashCodeRef + ", " +
                "_dpRef=" + _dpRef +
                ")";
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

/*
 * Estimates a 4R16W1p macro built from one array of base macros, which is recorded with its count
 * in a types map. The constructor stores precomputed sizing values such as bank count and gate
 * count, and the getters return them unchanged. Equality and hashing use only that types map, and
 * the hash is computed once and kept. Dynamic power is derived on first request from the base
 * array's read and write figures for a set of port capabilities. It is then cached in a reference
 * that is handed out for cleanup before reporting.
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

@lombok.ToString(callSuper = false)
public class MM_4R16W1p_P502 extends MM_4R16W1p_ABSTRACT implements MacroLike {

    /**
     * Array of base macros filling the BASE role; its read and write power and its latencies drive
     * this macro's estimates.
     */
    private final MacroArray<MacroLike> type1;
    /**
     * How many base macros are used; it is stored beside type1 in the types map, so it takes part
     * in equality.
     */
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");

    private final BankCount n;

    private final WordsArray ws;

    private final Bits bP;
    private final Words wP;

    private final NumBanks numBanks;
    private final Double gateCount;

    /**
     * Holds a single entry, "type1", mapping to the base array and its count, and serves as the
     * identity used by equals and hashCode.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    /**
     * Caches the hash of _types; it is not in the cleanup list, so it stays set once computed.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public String getAlgo() {
        return "4R16W1p_P502";
    }

    @Override
    public String getActualAlgo() {
        return "4R16W1p_P502";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Only the power cache is exposed for cleanup, so getMacroDynamicPower rebuilds it on the
        // next call.
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            // Computed on the first call and stored, so later calls skip hashing the map.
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
        MM_4R16W1p_P502 other = (MM_4R16W1p_P502) obj;
        // Only _types is compared, so two instances with the same base array and count are equal
        // even if their bank count, gate count or sizes differ.
        return _types.equals(other._types);
    }

    public MM_4R16W1p_P502(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n,
            WordsArray ws, Bits bP, Words wP, NumBanks numBanks, Double gateCount,
            MacroArray<MacroLike> type1,
            int type1_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.ws = ws;
        this.bP = bP;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;

        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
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

            // NOOP is given a breakup built directly from the cell counts rather than from the
            // base array's read or write figures.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // RB and WB are the base array's one-read and one-write breakups, and every entry
            // below is a combination of them.
            DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
            DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(RB, WB, _c));
            // Each kW entry is k times WB and each 1RkW entry adds RB, for k from 2 to 4; for
            // example, the 1R3W total is RB + 3×WB.
            mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2, WB, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"),
                    AlgoUtils.add(RB, AlgoUtils.mult(2, WB, _c), _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.mult(3, WB, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"),
                    AlgoUtils.add(RB, AlgoUtils.mult(3, WB, _c), _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("4W"), AlgoUtils.mult(4, WB, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"),
                    AlgoUtils.add(RB, AlgoUtils.mult(4, WB, _c), _c));

            // Fill in missing totals from the read and write parts
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    // Uses write alone when read is null and read alone when write is null,
                    // otherwise their sum; when both are null the total stays null.
                    mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
                }
            }
            // Stored only after all totals are filled, so later calls get the complete object.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // The slowest of the base macros' latencies sets this macro's non-flopped latency.
        return AlgoUtils.max(type1.getLatency());
    }

    @Override
    public NumBanks getNumBanks() {
        // Bank and gate counts come precomputed from the constructor's caller and are returned
        // unchanged.
        return numBanks;
    }

    @Override
    public Double getGateCount() {
        return gateCount;
    }
}

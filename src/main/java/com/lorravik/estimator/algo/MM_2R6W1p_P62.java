/*
 * Models a 2R6W1p memory macro built from one array of base macros (type1) and reports its dynamic
 * power per port capability, latency, bank count and gate count. The constructor records the
 * sub-macro array and its count in an ordered map. That map alone drives equals and the cached
 * hashCode. Dynamic power is built once, on first request, from type1's single-read and
 * single-write figures scaled by the number of read and write ports in each capability. It is then
 * cached in an atomic reference that is also handed out for clearing before reporting.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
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

import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

/**
 * Macro for algo "2R6W1p_P62", built from a single array of base macros (type1).
 */
public class MM_2R6W1p_P62 extends MM_2R6W1p_ABSTRACT
        implements MacroLike  // 2R6W1p
{
    private final MacroArray<MacroLike> type1;
    private final int type1_n;
    public final static Roles type1_roles = new Roles("BASE");
    private final BankCount n;
    private final WordsArray ws;

    private final Bits bP;
    private final Words wP;

    private final NumBanks numBanks;
    private final Double gateCount;
    /**
     * Ordered map from role key to a (sub-macro, count) pair; here it holds only the "type1"
     * entry, and it is the sole input to equals and hashCode, so the other constructor arguments
     * do not affect equality.
     */
    private final LinkedHashMap<String, Pair<Object, Integer>> _types;
    /**
     * Lazily filled hash cache; concurrent first calls may each compute it, but they store the
     * same value because it is derived only from _types.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    /**
     * Holds the finished dynamic-power table; null means it has not been built yet, or has been
     * reset.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    public String getAlgo() {
        return "2R6W1p_P62";
    }

    public String getActualAlgo() {
        return "2R6W1p_P62";
    }

    /**
     * Extends the base class list with the power cache; if that reference is reset to null, the
     * next getMacroDynamicPower call rebuilds the table from scratch.
     */
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }


    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }


    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class match rather than instanceof, so an instance of a subclass never equals an
        // instance of this class.
        if (getClass() != obj.getClass()) return false;
        MM_2R6W1p_P62 other = (MM_2R6W1p_P62) obj;
        return _types.equals(other._types);
    }

    public MM_2R6W1p_P62(AlgoRunner ar, AlgoContext ax,
                         Frequency frequency, Words words, Bits bits,
                         BankCount n,
                         WordsArray ws,
                         Bits bP,
                         Words wP,
                         NumBanks numBanks,
                         Double gateCount,
                         MacroArray<MacroLike> type1, int type1_n) {
        super(ar, ax, frequency, words, bits);

        this.type1 = type1;
        this.type1_n = type1_n;

        this.n = n;
        this.ws = ws;

        this.bP = bP;
        this.wP = wP;

        this.numBanks = numBanks;
        this.gateCount = gateCount;

        this._types = Utils.newLinkedHashMap();
        // Both the array and type1_n become part of equality, so two macros with the same array
        // but different counts are unequal.
        this._types.put("type1", new Pair(type1, type1_n));
    }

    public LinkedHashMap<String, Pair<Object, Integer>> types() {
        return _types;
    }

    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();


            mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));
            // RB and WB are one read and one write of the type1 array, taken from its "1R" and
            // "1W" figures; every capability below is a whole multiple of these two.
            DynamicPowerBreakup RB = dpb(type1, "1R", _c);
            DynamicPowerBreakup WB = dpb(type1, "1W", _c);
            // A capability with k reads and m writes gets a read part of k×RB and a write part of
            // m×WB, with null where that kind of port is absent; for example "2R3W" gets read 2×RB
            // and write 3×WB, while "4W" gets no read part.
            mdyn = mdyn.addForRead(portCap("1R"), RB);
            mdyn = mdyn.addForWrite(portCap("1R"), null);
            mdyn = mdyn.addForRead(portCap("2R"), mult(2, RB, _c));
            mdyn = mdyn.addForWrite(portCap("2R"), null);
            mdyn = mdyn.addForRead(portCap("1W"), null);
            mdyn = mdyn.addForWrite(portCap("1W"), WB);
            mdyn = mdyn.addForRead(portCap("1R1W"), RB);
            mdyn = mdyn.addForWrite(portCap("1R1W"), WB);
            mdyn = mdyn.addForRead(portCap("2R1W"), mult(2, RB, _c));
            mdyn = mdyn.addForWrite(portCap("2R1W"), WB);
            mdyn = mdyn.addForRead(portCap("2W"), null);
            mdyn = mdyn.addForWrite(portCap("2W"), mult(2, WB, _c));
            mdyn = mdyn.addForRead(portCap("1R2W"), RB);
            mdyn = mdyn.addForWrite(portCap("1R2W"), mult(2, WB, _c));
            mdyn = mdyn.addForRead(portCap("2R2W"), mult(2, RB, _c));
            mdyn = mdyn.addForWrite(portCap("2R2W"), mult(2, WB, _c));
            mdyn = mdyn.addForRead(portCap("3W"), null);
            mdyn = mdyn.addForWrite(portCap("3W"), mult(3, WB, _c));
            mdyn = mdyn.addForRead(portCap("1R3W"), RB);
            mdyn = mdyn.addForWrite(portCap("1R3W"), mult(3, WB, _c));
            mdyn = mdyn.addForRead(portCap("2R3W"), mult(2, RB, _c));
            mdyn = mdyn.addForWrite(portCap("2R3W"), mult(3, WB, _c));
            mdyn = mdyn.addForRead(portCap("4W"), null);
            mdyn = mdyn.addForWrite(portCap("4W"), mult(4, WB, _c));
            mdyn = mdyn.addForRead(portCap("1R4W"), RB);
            mdyn = mdyn.addForWrite(portCap("1R4W"), mult(4, WB, _c));
            mdyn = mdyn.addForRead(portCap("2R4W"), mult(2, RB, _c));
            mdyn = mdyn.addForWrite(portCap("2R4W"), mult(4, WB, _c));
            mdyn = mdyn.addForRead(portCap("5W"), null);
            mdyn = mdyn.addForWrite(portCap("5W"), mult(5, WB, _c));
            mdyn = mdyn.addForRead(portCap("1R5W"), RB);
            mdyn = mdyn.addForWrite(portCap("1R5W"), mult(5, WB, _c));
            mdyn = mdyn.addForRead(portCap("2R5W"), mult(2, RB, _c));
            mdyn = mdyn.addForWrite(portCap("2R5W"), mult(5, WB, _c));
            mdyn = mdyn.addForRead(portCap("6W"), null);
            mdyn = mdyn.addForWrite(portCap("6W"), mult(6, WB, _c));
            mdyn = mdyn.addForRead(portCap("1R6W"), RB);
            mdyn = mdyn.addForWrite(portCap("1R6W"), mult(6, WB, _c));
            mdyn = mdyn.addForRead(portCap("2R6W"), mult(2, RB, _c));
            mdyn = mdyn.addForWrite(portCap("2R6W"), mult(6, WB, _c));

            // fill in missing totals from the read and write parts
            for (PortCapability pc : mdyn.portCapSet()) {
                // Totals are derived from the parts: for "1R" (write null) the total is just RB,
                // and for "2R1W" it is 2×RB added to WB; a capability whose parts are both null
                // ends up with a null total.
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
                }
            }
            // The table is stored only after all parts and totals are filled, so other callers
            // only ever see a complete table from this path.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }


    public Latency getNonFloppedLatency() {
        // Largest latency among the type1 macros plus 1; if type1 reports latencies 2 and 3, the
        // result is 3 + 1 = 4.
        return add(max(type1.getLatency()), 1);
    }


    public String toString() {

        // The caches print through AtomicReference.toString, so the output differs before and
        // after hashCode or getMacroDynamicPower has run.
        return "MM_2R6W1p_P62(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
    }

    public NumBanks getNumBanks() {
        return this.numBanks;
    }

    public Double getGateCount() {
        return this.gateCount;
    }
}

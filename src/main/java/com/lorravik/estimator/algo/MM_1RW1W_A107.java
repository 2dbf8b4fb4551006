/*
 * Models a 1RW1W memory macro built from three child macros and derives its per-port dynamic power
 * and its latency from theirs. Each child has an instance count: type1 is a MacroArray, and type2
 * and type3 are single macros. The constructor stores the children, the configuration values and
 * the precomputed bank and gate figures. It also records the three child/count pairs in _types,
 * and only _types drives equals and hashCode. getMacroDynamicPower combines the children's read
 * and write breakups into read, write and total entries per port capability, caches the result in
 * _dpRef, and that reference is also handed out for cleanup before reporting.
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
import com.lorravik.estimator.common.Words;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The 1RW1W port capability comes from MM_1RW1W_ABSTRACT, but this class replaces that parent's
 * always-equal equality and constant hash with ones based on the child macros and their counts.
 */
public class MM_1RW1W_A107 extends MM_1RW1W_ABSTRACT implements MacroLike {
    @Override
    public String getAlgo() {
        return "1RW1W_A107";
    }

    @Override
    public String getActualAlgo() {
        return "1RW1W_A107";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Starts from the superclass's list and appends the dynamic-power cache, so whatever
        // processes this list also reaches the value getMacroDynamicPower stored.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    /**
     * Child array whose read and write breakups enter every port's figures below; type1_n is its
     * instance count, which appears only in _types and toString.
     */
    private final MacroArray<MacroLike> type1;
    private final int type1_n;
    public final static com.lorravik.estimator.common.Roles type1_roles = new com.lorravik.estimator.common.Roles("BASE");
    /**
     * type2 and type3 are the other two children; the power formulas read each of them on every
     * port and use their doubled single-write breakups.
     */
    private final MacroLike type2;
    private final int type2_n;
    public final static com.lorravik.estimator.common.Roles type2_roles = new com.lorravik.estimator.common.Roles(
            "UNDEFINED");
    private final MacroLike type3;
    private final int type3_n;
    public final static com.lorravik.estimator.common.Roles type3_roles = new com.lorravik.estimator.common.Roles(
            "UNDEFINED");
    // cfg params
    private final BankCount n;
    private final WordsArray ws;
    private final Bits bP;
    private final Bits p;
    private final Words wP;
    // cached or derived values
    private final NumBanks numBanks;
    private final Double gateCount;

    /**
     * Insertion-ordered map from slot name to child and count, filled once in the constructor and
     * the sole input to equals and hashCode.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();

    @Override
    public int hashCode() {
        // The hash is computed from _types on the first call and then returned from _hashCodeRef
        // without recomputing.
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            // Only _types takes part in the hash code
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
        // Exact class comparison means an MM_1RW1W_BASE or MM_1RW1W_MEMOIR wrapping an equal A107
        // still does not equal it.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MM_1RW1W_A107 other = (MM_1RW1W_A107) obj;
        // Only _types takes part in equality
        return _types.equals(other._types);
    }

    /**
     * Holds the finished dynamic power; null until getMacroDynamicPower first runs.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

    public MM_1RW1W_A107(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n,
            WordsArray ws, Bits bP, Bits p, Words wP, NumBanks numBanks, Double gateCount,
            MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n) {
        // Frequency, words and bits go to MemoirMacro together with the fixed 1RW1W port
        // capability.
        super(_ar, _ax, f, w, b);
        // inputs
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.type3 = type3;
        this.type3_n = type3_n;
        // cfg params
        this.n = n;
        this.ws = ws;
        this.bP = bP;
        this.p = p;
        this.wP = wP;
        // cached or derived values
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        // types
        _types = Utils.newLinkedHashMap();
        // The order type1, type2, type3 fixes the iteration order seen through types() and in
        // toString.
        _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
        _types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
        _types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // Builds the breakup only when nothing is cached; later calls return the same stored
        // object.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            // The same cell count breakup _c is passed to every dpb, add and mult call, so all
            // pieces are built against it.
            CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // RS and WS come from type2, RC and WC from type3, and RB and WB from type1; WS and WC
            // are each twice the child's single-write breakup.
            final DynamicPowerBreakup RS = AlgoUtils.dpb(type2, "1R", _c);
            final DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c);
            final DynamicPowerBreakup RC = AlgoUtils.dpb(type3, "1R", _c);
            final DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);
            final DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
            final DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);

            // A single read costs one read of each child: RS + RB + RC.
            mdyn = mdyn.addForRead(
                PortCapability.portCap("1R"),
                AlgoUtils.add(
                    AlgoUtils.add(
                        RS,
                        RB,
                        _c
                    ),
                    RC,
                    _c
                )
            );

            // The 1R port has no write part and the 1W port has no read part, so the loop below
            // takes their totals from one side only.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);

            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);

            // A single write reads type2 and type3 and then adds only the larger of WB and WC, not
            // both: RS + RC + max(WB, WC).
            mdyn = mdyn.addForWrite(
                PortCapability.portCap("1W"),
                AlgoUtils.add(
                    AlgoUtils.add(
                        RS,
                        RC,
                        _c
                    ),
                    AlgoUtils.max(WB, WC),
                    _c
                )
            );

            // A read alongside a write reads all three children, which is the same sum as the 1R
            // read added in a different order.
            mdyn = mdyn.addForRead(
                PortCapability.portCap("1R1W"),
                AlgoUtils.add(
                    AlgoUtils.add(
                        RS,
                        RC,
                        _c
                    ),
                    RB,
                    _c
                )
            );

            // The write alongside a read adds the base write and both doubled writes, RS + RC + WB
            // + WS + WC, so type2 and type3 each count as one read plus two writes.
            mdyn = mdyn.addForWrite(
                PortCapability.portCap("1R1W"),
                AlgoUtils.add(
                    AlgoUtils.add(
                        AlgoUtils.add(
                            AlgoUtils.add(
                                RS,
                                RC,
                                _c
                            ),
                            WB,
                            _c
                        ),
                        WS,
                        _c
                    ),
                    WC,
                    _c
                )
            );

            mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);

            // Two writes in one cycle double RS, giving 2·RS + RC + WB + WS + WC, with no read
            // part.
            mdyn = mdyn.addForWrite(
                PortCapability.portCap("2W"),
                AlgoUtils.add(
                    AlgoUtils.add(
                        AlgoUtils.add(
                            AlgoUtils.add(
                                AlgoUtils.mult(
                                    2,
                                    RS,
                                    _c
                                ),
                                RC,
                                _c
                            ),
                            WB,
                            _c
                        ),
                        WS,
                        _c
                    ),
                    WC,
                    _c
                )
            );

            // Capabilities that already have a total are skipped. With the entries above, 1R gets
            // its read breakup, 1W and 2W get their write breakups, and 1R1W gets (RS+RC+RB) added
            // to (RS+RC+WB+WS+WC).
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    // The total is the sum of read and write,
                    //   or whichever of them is present
                    mdyn = mdyn.addForTotal(
                        pc,
                        (r == null ?
                        w :
                            (w == null ? r : r.add(w, _c))));
                }
            }
            // The result is stored only after the loop, so the cached object already carries every
            // total.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // The macro's latency before any flop is the largest of the three children's latencies.
        return AlgoUtils.max(
            type1.getLatency(),
            type2.getLatency(),
            type3.getLatency()
        );
    }

    @Override
    public String toString() {
        // AtomicReference fields print their held value, which is null until the hash or power has
        // been computed.
        return ("MM_1RW1W_A107" + "(" + "type1=" + type1 + ", type1_n=" + type1_n +
            ", type2=" + type2 + ", type2_n=" + type2_n + ", type3=" + type3 + ", type3_n=" + type3_n +
            ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", p=" + p + ", wP=" + wP +
            ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() +
            ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")");
    }

    @Override
    public NumBanks getNumBanks() {
        return numBanks;
    }

    @Override
    public Double getGateCount() {
        return gateCount;
    }
}

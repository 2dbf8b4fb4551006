/*
 * Models one 1K4L macro built from six sub-macro slots, and derives its dynamic power from the
 * per-port costs of three of them. Each slot is a MacroLike paired with a count. The constructor
 * stores the slots and a set of sizing, bank and gate-count values, and records the six slot pairs
 * in an ordered map that alone drives equality and the hash code. getMacroDynamicPower combines
 * read and write costs of type1 to type3 into 1R, 1W and 1R1W totals and caches the result.
 * getNonFloppedLatency takes the largest latency among the first four slots.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.NumBanks;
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

public class MM_1K4L_A440 extends MM_1K4L_ABSTRACT implements MacroLike {

    private final MacroLike type1;
    private final int type1_n;
    /**
     * Role tags published per slot: only the first slot is tagged BASE, and the other five all
     * carry UNDEFINED.
     */
    public static final Roles type1_roles = new Roles("BASE");

    private final MacroLike type2;
    private final int type2_n;
    public static final Roles type2_roles = new Roles("UNDEFINED");

    private final MacroLike type3;
    private final int type3_n;
    public static final Roles type3_roles = new Roles("UNDEFINED");

    private final MacroLike type4;
    private final int type4_n;
    public static final Roles type4_roles = new Roles("UNDEFINED");

    private final MacroLike type5;
    private final int type5_n;
    public static final Roles type5_roles = new Roles("UNDEFINED");

    private final MacroLike type6;
    private final int type6_n;
    public static final Roles type6_roles = new Roles("UNDEFINED");

    /**
     * Sizing values kept as given; within this class n through q are read only by toString.
     */
    private final BankCount n;
    private final Bits y;
    private final Bits yP;
    private final Bits bP;
    private final Bits p;
    private final Bits r;
    private final Bits l;
    private final Bits s;
    private final Words q;
    private final NumBanks numBanks;
    private final Double gateCount;
    /**
     * Maps the slot names type1 to type6 to their macro and count. Two instances with the same
     * slots compare equal even when their sizing values, bank count or gate count differ.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    /**
     * Lazily filled hash cache, where null means not yet computed. The cached value stays valid
     * only as long as the map returned by types() is not modified.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

    /**
     * Hashes the slot map on first use and reuses the result. Threads racing on the unsynchronised
     * get and set each compute the same value, so the race only repeats work.
     */
    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if (null == hashCode) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    /**
     * Requires the exact same runtime class, not merely any MM_1K4L_ABSTRACT. It then compares the
     * slot maps entry by entry, so the result rests on how Pair and the slot macros define equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MM_1K4L_A440 other = (MM_1K4L_A440) obj;
        return _types.equals(other._types);
    }

    /**
     * Frequency, words and bits go to the superclass, and each slot macro is stored with its count
     * both in its own field and under its key in _types. getNonFloppedLatency calls getLatency on
     * type1 to type4, so those four must not be null.
     */
    public MM_1K4L_A440(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, BankCount n, Bits y, Bits yP, Bits bP, Bits p, Bits r, Bits l, Bits s, Words q, NumBanks numBanks,
            Double gateCount, MacroLike type1, int type1N, MacroLike type2, int type2N, MacroLike type3, int type3N, MacroLike type4, int type4N, MacroLike type5, int type5N, MacroLike type6, int type6N) {
        super(ar, ax, frequency, words, bits);
        this.type1 = type1;
        type1_n = type1N;
        this.type2 = type2;
        type2_n = type2N;
        this.type3 = type3;
        type3_n = type3N;
        this.type4 = type4;
        type4_n = type4N;
        this.type5 = type5;
        type5_n = type5N;
        this.type6 = type6;
        type6_n = type6N;
        this.n = n;
        this.y = y;
        this.yP = yP;
        this.bP = bP;
        this.p = p;
        this.r = r;
        this.l = l;
        this.s = s;
        this.q = q;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        // Keys are inserted in slot order, so iterating types() yields type1 first and type6 last.
        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1N));
        _types.put("type2", new Utils.Pair<>(type2, type2N));
        _types.put("type3", new Utils.Pair<>(type3, type3N));
        _types.put("type4", new Utils.Pair<>(type4, type4N));
        _types.put("type5", new Utils.Pair<>(type5, type5N));
        _types.put("type6", new Utils.Pair<>(type6, type6N));
    }

    /**
     * Returns the live map rather than a copy. Changing it would alter equality and leave the
     * cached hash stale.
     */
    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public String getAlgo() {
        return "1K4L_A440";
    }

    /**
     * Matches getAlgo, unlike the wrapper classes, which report the algorithm of the macro they
     * wrap.
     */
    @Override
    public String getActualAlgo() {
        return "1K4L_A440";
    }

    @Override
    public NumBanks getNumBanks() {
        return numBanks;
    }

    @Override
    public Double getGateCount() {
        return gateCount;
    }

    /**
     * Adds the dynamic-power cache to the parent's list. If that reference is reset to null, the
     * next getMacroDynamicPower call recomputes from scratch.
     */
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    /**
     * Null until the first getMacroDynamicPower call finishes, and again after it is cleared.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (null == mdyn) {
            mdyn = new MacroDynamicPower();
            // The same cell-count breakup is passed to every AlgoUtils call below and to the final
            // filling step.
            CellCountBreakup _c = getCellCountBreakup();

            {
                // The NOOP port gets a breakup built from the cell counts alone, with no slot
                // access cost.
                mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            }

            // Per-access costs: type3 is charged one read or three writes, type2 one read or two
            // writes, and type1 one read or one write. Slots type4 to type6 are not used here.
            DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
            DynamicPowerBreakup WS = AlgoUtils.mult(3, AlgoUtils.dpb(type3, "1W", _c), _c);
            DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
            DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
            DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
            DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c);

            // A read touches each of the three slots once: 1R = RS + RC + RB.
            DynamicPowerBreakup g1R_G = AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c);
            // 1W = RS + WS + RC + WC + WB, which is two reads and six writes in all: one read and
            // three writes on type3, one read and two writes on type2, and one write on type1.
            DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, WS, _c), RC, _c), WC, _c), WB, _c);
            DynamicPowerBreakup g2W_G = AlgoUtils.mult(2, g1W_G, _c);

            // 1R1W is the plain sum of the 1R and 1W totals.
            DynamicPowerBreakup g1R1W_G = AlgoUtils.add(g1R_G, g1W_G, _c);
            DynamicPowerBreakup g1R2W_G = AlgoUtils.add(g1R_G, g2W_G, _c);
            // Each addForTotal result replaces mdyn, so the next call builds on the value it
            // returns.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);

            // fill missing totals from the read and write parts
            for (PortCapability pc : mdyn.portCapSet()) {
                // Uses read plus write when both exist, otherwise whichever one is present. If
                // neither exists, the total stays null.
                if (null == mdyn.getForTotal(pc)) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc), w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, (null == r) ? w : (null == w ? r : r.add(w, _c)));
                }
            }
            // Stored only after every total is filled, so other callers never read a partial
            // result from _dpRef.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public String toString() {
        return "MM_1K4L_A440(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n
                + ", type4=" + this.type4 + ", type4_n=" + this.type4_n + ", type5=" + this.type5 + ", type5_n=" + this.type5_n + ", type6=" + this.type6 + ", type6_n=" + this.type6_n + ", n=" + this.n
                + ", y=" + this.y + ", yP=" + this.yP + ", bP=" + this.bP + ", p=" + this.p + ", r=" + this.r + ", l=" + this.l + ", s=" + this.s + ", q=" + this.q + ", numBanks=" + this.getNumBanks()
                + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
    }

    /**
     * Takes the largest latency among type1 to type4 via AlgoUtils.max; type5 and type6 are not
     * consulted.
     */
    @Override
    public Latency getNonFloppedLatency() {
        return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency(), type4.getLatency());
    }
}

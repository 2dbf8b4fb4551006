/*
 * Models a 3R1W macro built from three sub-macro kinds, an array of base macros (type1) and two
 * single macros (type2 and type3), each stored with a count. Dynamic power for each port
 * capability is built by combining the sub-macros' read and write breakups through add, mult and
 * max, then cached. Identity rests only on the type map filled in the constructor, whose hash is
 * cached too. Bank count and gate count are returned as given, and latency is the largest of the
 * three sub-macro latencies.
 */
package com.lorravik.estimator.algo;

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
import lombok.NonNull;
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

@ToString
public class MM_3R1W_A84
        extends MM_3R1W_ABSTRACT
        implements MacroLike {

    /**
     * Base array; its 1R, 2R, 3R and 1W breakups feed every read and write figure below.
     */
    @NonNull
    private final MacroArray<MacroLike> type1;

    private final int type1_n;
    public final static Roles type1_roles = new Roles("BASE");

    @NonNull
    private final MacroLike type2;

    private final int type2_n;
    public final static Roles type2_roles = new Roles("UNDEFINED");

    @NonNull
    private final MacroLike type3;

    private final int type3_n;
    public final static Roles type3_roles = new Roles("UNDEFINED");

    @NonNull
    private final BankCount n;

    @NonNull
    private final WordsArray ws;

    @NonNull
    private final Bits bP;

    @NonNull
    private final Bits p;

    @NonNull
    private final Words wP;

    @NonNull
    private final NumBanks numBanks;

    @NonNull
    private final Double gateCount;

    @Override
    public String getAlgo() {
        return "3R1W_A84";
    }

    @Override
    public String getActualAlgo() {
        return "3R1W_A84";
    }

    /**
     * Insertion-ordered map of type name to sub-macro and count, filled once in the constructor;
     * equals and hashCode use it alone, so fields such as numBanks or gateCount do not affect
     * identity.
     */
    @NonNull
    private final LinkedHashMap<String, Pair<Object, Integer>> _types;
    /**
     * Lazy caches for the hash of _types and for the computed dynamic power.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
        // Only the dynamic-power cache is added to the base class's list; the hash cache is not
        // included.
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        // Computed from _types on the first call and reused afterwards.
        if (null == hashCode) {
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
        // Requires the exact same class, so another 3R1W variant or a subclass never compares
        // equal even with an equal map.
        if (getClass() != obj.getClass())
            return false;
        MM_3R1W_A84 other = (MM_3R1W_A84) obj;
        return _types.equals(other._types);
    }

    public MM_3R1W_A84(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws,
                       Bits bP, Bits p, Words wP, NumBanks numBanks, Double gateCount,
                       MacroArray<MacroLike> type1, int type1_n,
                       MacroLike type2, int type2_n,
                       MacroLike type3, int type3_n) {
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
        _types = newLinkedHashMap();
        _types.put("type1", new Pair<>(type1, type1_n));
        _types.put("type2", new Pair<>(type2, type2_n));
        _types.put("type3", new Pair<>(type3, type3_n));
    }

    @NonNull
    @Override
    public LinkedHashMap<String, Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // Returns the cached result when present; otherwise builds it once and stores it in
        // _dpRef.
        MacroDynamicPower mdyn = _dpRef.get();
        if (null == mdyn) {
            mdyn = new MacroDynamicPower();

            final CellCountBreakup _c = getCellCountBreakup();

            // NOOP gets a breakup built from the cell counts alone.
            mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));

            // Side terms: single-port breakups of type2 (S) and type3 (C), passed through mult
            // with 3 for reads and 4 for writes.
            DynamicPowerBreakup RS = mult(3, dpb(type2, "1R", _c), _c);
            DynamicPowerBreakup WS = mult(4, dpb(type2, "1W", _c), _c);
            DynamicPowerBreakup RC = mult(3, dpb(type3, "1R", _c), _c);
            DynamicPowerBreakup WC = mult(4, dpb(type3, "1W", _c), _c);
            // Base-array breakups for one, two and three reads in one access, and for one write.
            DynamicPowerBreakup RB = dpb(type1, "1R", _c);
            DynamicPowerBreakup R2B = dpb(type1, "2R", _c);
            DynamicPowerBreakup R3B = dpb(type1, "3R", _c);
            DynamicPowerBreakup WB = dpb(type1, "1W", _c);

            // One read: both side read terms plus one base read.
            DynamicPowerBreakup g1R = add(add(RS, RC, _c), RB, _c);
            // Two reads: each side read term doubled, plus the max of two single base reads and
            // one 2R base access.
            DynamicPowerBreakup g2R = add(
                    add(mult(2, RS, _c), mult(2, RC, _c), _c),
                    max(mult(2, RB, _c), R2B),
                    _c
            );

            // Three reads: each side read term tripled, plus the max of three single base reads, a
            // 2R access with a 1R, and one 3R access.
            DynamicPowerBreakup g3R = add(
                    add(mult(3, RS, _c), mult(3, RC, _c), _c),
                    max(mult(3, RB, _c), add(R2B, RB, _c), R3B),
                    _c
            );

            // Write figure used only inside the mixed totals: side reads, base write, WS doubled
            // and WC.
            DynamicPowerBreakup g1W = add(add(add(add(RS, RC, _c), WB, _c), mult(2, WS, _c), _c), WC, _c);

            // Write figure for a lone 1W: side reads, one WS and the base write, without the WC
            // term or the doubled WS that g1W carries.
            DynamicPowerBreakup ng1W = add(
                    add(
                            add(RS, RC, _c),
                            WS,
                            _c
                    ),
                    WB,
                    _c
            );

            mdyn = mdyn.addForTotal(portCap("1R"), g1R);
            mdyn = mdyn.addForTotal(portCap("2R"), g2R);
            mdyn = mdyn.addForTotal(portCap("3R"), g3R);
            mdyn = mdyn.addForTotal(portCap("1W"), ng1W);

            // Each mixed capability pairs its read total with g1W rather than ng1W.
            mdyn = mdyn.addForTotal(portCap("1R1W"), add(g1R, g1W, _c));
            mdyn = mdyn.addForTotal(portCap("2R1W"), add(g2R, g1W, _c));
            mdyn = mdyn.addForTotal(portCap("3R1W"), add(g3R, g1W, _c));

            // derive missing totals from the read and write parts
            for (PortCapability pc : mdyn.portCapSet()) {
                // A capability listed without a total gets read plus write, or whichever one is
                // present; with both absent the total is set to null.
                if (null == mdyn.getForTotal(pc)) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
                }
            }

            // Stored only after every total is filled in, so later calls see the finished object.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // The largest of the three sub-macro latencies.
        return max(type1.getLatency(), type2.getLatency(), type3.getLatency());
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

/*
 * Estimates a 3RW memory macro built from four component macro types, each held with its count.
 * The constructor stores its inputs and packs the four (macro, count) pairs into _types, and that
 * map alone drives equals, hashCode and types(). getMacroDynamicPower derives per-access energies
 * from the components' 1R and 1W figures, combines them into totals for each port capability from
 * 1R up to 3W, and caches the result in _dpRef. allRefsToCleanupBeforeReporting exposes that cache
 * so it can be reset. Latency is the slowest of the four component latencies.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.Words2DArray;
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
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;

public class MM_3RW_dp_RL extends MM_3RW_ABSTRACT implements MacroLike {
    private final Macro2DArray<MacroLike> type1;
    private final int type1_n;
    public final static Roles type1_roles = new Roles("BASE");
    private final MacroArray<MacroLike> type2;
    private final int type2_n;
    public final static Roles type2_roles = new Roles("BASE");
    private final MacroLike type3;
    private final int type3_n;
    public final static Roles type3_roles = new Roles("UNDEFINED");
    private final MacroLike type4;
    private final int type4_n;
    public final static Roles type4_roles = new Roles("UNDEFINED");
    private final BankCount m;
    private final BankCount n;
    private final Words2DArray ws;
    private final Bits bP;
    private final Words wPP;
    private final WordsArray wc;
    private final WordsArray wr;
    private final Words wPPP;
    private final Bits p;
    private final NumBanks numBanks;
    /**
     * Keys type1 to type4 in insertion order, each mapped to its macro and count; LinkedHashMap
     * keeps that order for equals, hashCode and callers of types().
     */
    private final LinkedHashMap<String, Pair<Object, Integer>> _types;

    /**
     * Holds the hash once it is computed; null means not computed yet.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    @Override
    public String getAlgo() {
        return "3RW_dp_RL";
    }

    @Override
    public String getActualAlgo() {
        // Same string as getAlgo, so the reported and actual algorithm never differ for this
        // class.
        return "3RW_dp_RL";
    }

    /**
     * Cached result of getMacroDynamicPower; null until the first call.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Copies the parent's list and appends _dpRef; if that reference is set back to null, the
        // next getMacroDynamicPower call rebuilds every entry.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        // Computed from _types on first use and then kept; two threads may both compute it, but
        // from the same map they store the same value.
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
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
        // Requires the exact same class, so a subclass instance never equals an MM_3RW_dp_RL.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MM_3RW_dp_RL other = (MM_3RW_dp_RL) obj;
        // Only the four (macro, count) pairs are compared; m, n, ws, bP, wPP, wc, wr, wPPP, p,
        // numBanks and base-class state take no part, so instances that differ only there are
        // equal.
        return _types.equals(other._types);
    }

    public MM_3RW_dp_RL(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount m, BankCount n, Words2DArray ws,
            Bits bP, Words wPP, WordsArray wc, WordsArray wr, Words wPPP, Bits p, NumBanks numBanks,
            Macro2DArray<MacroLike> type1, int type1_n, MacroArray<MacroLike> type2, int type2_n, MacroLike type3,
            int type3_n, MacroLike type4, int type4_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.type3 = type3;
        this.type3_n = type3_n;
        this.type4 = type4;
        this.type4_n = type4_n;
        this.m = m;
        this.n = n;
        this.ws = ws;
        this.bP = bP;
        this.wPP = wPP;
        this.wc = wc;
        this.wr = wr;
        this.wPPP = wPPP;
        this.p = p;
        this.numBanks = numBanks;
        // Filled in a fixed order, so two instances built from equal components produce equal maps
        // and equal hashes.
        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Pair<>(type1, type1_n));
        _types.put("type2", new Pair<>(type2, type2_n));
        _types.put("type3", new Pair<>(type3, type3_n));
        _types.put("type4", new Pair<>(type4, type4_n));
    }

    @Override
    public LinkedHashMap<String, Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // Built once and stored in _dpRef; later calls return the stored object until the
        // reference is cleared.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            // Per-access components from the four macro types, combined per port capability below
            DynamicPowerBreakup RS = AlgoUtils.dpb(type4, "1R", _c);
            DynamicPowerBreakup WS = mult(2, AlgoUtils.dpb(type4, "1W", _c), _c);
            DynamicPowerBreakup RC = AlgoUtils.dpb(type3, "1R", _c);
            DynamicPowerBreakup WC = mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);
            // RB takes whichever of type1 or type3 costs more for a single read.
            DynamicPowerBreakup RB = AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type3, "1R", _c));
            // RR compares m reads on type1 plus one read on type2 against m reads on type3 plus
            // one read on type4 and keeps the larger; with m = 4 the first side is four type1
            // reads and one type2 read.
            DynamicPowerBreakup RR = AlgoUtils.max(
                    add(mult(m, AlgoUtils.dpb(type1, "1R", _c), _c),
                            AlgoUtils.dpb(type2, "1R", _c), _c),
                    add(mult(m, AlgoUtils.dpb(type3, "1R", _c), _c),
                            AlgoUtils.dpb(type4, "1R", _c), _c));
            // WB compares one write plus m minus 1 reads on type1 plus a type2 write against the
            // same pattern on type3 and type4; with m = 4 each side costs one write, three reads
            // and one more write.
            DynamicPowerBreakup WB = AlgoUtils.max(
                    add(add(
                            AlgoUtils.dpb(type1, "1W", _c),
                            mult(sub(m, 1), AlgoUtils.dpb(type1, "1R", _c), _c), _c),
                            AlgoUtils.dpb(type2, "1W", _c), _c),
                    add(add(
                            AlgoUtils.dpb(type3, "1W", _c),
                            mult(sub(m, 1), AlgoUtils.dpb(type3, "1R", _c), _c), _c),
                            AlgoUtils.dpb(type4, "1W", _c), _c));
            // One read costs RS + RC + RB, and two reads are charged exactly twice that.
            DynamicPowerBreakup g1R_G = add(add(RS, RC, _c), RB, _c);
            DynamicPowerBreakup g2R_G = mult(2, g1R_G, _c);
            // Three reads cost one read plus the larger of two reads or 2·RS + 2·RC + RR; for
            // example, g1R_G = 5 and a second sum of 12 give 5 + max(10, 12) = 17.
            DynamicPowerBreakup g3R_G = add(g1R_G, AlgoUtils.max(mult(2, g1R_G, _c),
                    add(add(add(AlgoUtils.add(RS, RS, _c), RC, _c), RC, _c), RR, _c)), _c);
            // One write combines the read and write parts of type4 and type3 with WB; two and
            // three writes scale it by 2 and 3.
            DynamicPowerBreakup g1W_G = add(add(add(add(RS, WS, _c), WC, _c), RC, _c), WB, _c);
            DynamicPowerBreakup g2W_G = mult(2, g1W_G, _c);
            DynamicPowerBreakup g3W_G = mult(3, g1W_G, _c);
            // Mixed capabilities are sums of the pure ones, for example 2R1W = 2·g1R_G + g1W_G, so
            // g1R_G = 5 and g1W_G = 8 give 18.
            DynamicPowerBreakup g1R1W_G = add(g1R_G, g1W_G, _c);
            DynamicPowerBreakup g2R1W_G = add(g2R_G, g1W_G, _c);
            DynamicPowerBreakup g1R2W_G = add(g1R_G, g2W_G, _c);

            // Each addForTotal returns the object to continue with, so its result replaces mdyn.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), g2R_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("3R"), g3R_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), g2W_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), g3W_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), g2R1W_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), g1R2W_G);

            // Fill in missing totals from the read and write parts
            for (PortCapability pc : mdyn.portCapSet()) {
                // Only capabilities still lacking a total are filled: read plus write when both
                // exist, otherwise whichever one exists; with neither, null is passed.
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : ((w == null ? r : r.add(w, _c))));
                }
            }

            // Stored only after every entry is added, so readers of _dpRef never see a half-built
            // result.
            _dpRef.set(mdyn);
        }

        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // The slowest of the four component types sets the latency; the counts type1_n to type4_n
        // do not enter it.
        return AlgoUtils.max(type4.getLatency(), type3.getLatency(), type2.getLatency(), type1.getLatency());
    }

    @Override
    public String toString() {
        // numBanks is read through getNumBanks, and the AtomicReference fields print their
        // currently cached values.
        return "MM_3RW_dp_RL(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n + ", type4=" + this.type4 + ", type4_n=" + this.type4_n + ", m=" + this.m + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", wPP=" + this.wPP + ", wc=" + this.wc + ", wr=" + this.wr + ", wPPP=" + this.wPPP + ", p=" + this.p + ", numBanks=" + this.getNumBanks() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
    }

    @Override
    public NumBanks getNumBanks() {
        return this.numBanks;
    }
}

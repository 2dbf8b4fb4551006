/*
 * Builds one composite macro from an array of type1 macros plus a single type2 macro, and derives
 * its per-port dynamic power from theirs. The constructor stores its arguments and records both
 * components with their counts in an ordered map. That map alone drives equality and hashing.
 * getMacroDynamicPower builds the read, write and total table once and caches it in _dpRef, which
 * allRefsToCleanupBeforeReporting hands out for cleanup. Latency is the larger of the two
 * component latencies.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.common.PortCapability.portCap;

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

public class MM_4Ror1Wor5R5RWp_A943 extends MM_4Ror1Wor5R5RWp_ABSTRACT implements MacroLike {




    /**
     * The type1 power terms are scaled by ArithUtils.sub(n, 1) in the multi-read and write
     * formulas.
     */
    private final MacroArray<MacroLike> type1;
    /**
     * Kept only in _types and toString, so it affects equality; the power formulas use n instead.
     */
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");

    /**
     * Added once on top of the scaled type1 terms. Its 1W breakup is the WC term.
     */
    private final MacroLike type2;
    private final int type2_n;
    public static final Roles type2_roles = new Roles("BASE");

    /**
     * Its value reduced by one through ArithUtils.sub is the multiplier for every repeated type1
     * term.
     */
    private final BankCount n;
    private final WordsArray ws;
    private final Bits bP;
    private final Words wP;
    /**
     * Returned unchanged by getNumBanks; gateCount is likewise returned unchanged by getGateCount.
     */
    private final NumBanks numBanks;
    private final Double gateCount;
    /**
     * Holds component name to (macro, count). It is the only state compared by equals and hashed
     * by hashCode, so instances that differ only in n, ws, bP, wP, numBanks or gateCount compare
     * equal.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    @Override
    public String getAlgo() {
        return "4Ror1Wor5R5RWp_A943";
    }

    @Override
    public String getActualAlgo() {
        return "4Ror1Wor5R5RWp_A943";
    }

    /**
     * Lazily filled hash cache. Racing first calls may each compute and set it, which gives one
     * value while _types is unchanged.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    /**
     * Holds the power table built by getMacroDynamicPower. Unlike the hash cache, it is listed for
     * cleanup.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Starts from the superclass's references and appends only the power cache.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        Integer _hashCode = _hashCodeRef.get();
        if (_hashCode == null) {
            // cached hash over the component types
            _hashCode = _types.hashCode();
            _hashCodeRef.set(_hashCode);
        }
        return _hashCode;
    }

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
        MM_4Ror1Wor5R5RWp_A943 other = (MM_4Ror1Wor5R5RWp_A943) obj;
        // Compares _types alone, matching what hashCode hashes.
        return _types.equals(other._types);
    }

    public MM_4Ror1Wor5R5RWp_A943(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits bP, Words wP, NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n) {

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

        _types = Utils.newLinkedHashMap();
        // Insertion order puts type1 before type2 for any iteration and for toString.
        this._types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
        this._types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));

    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        // Returns the live map rather than a copy, so a change made through it alters equality and
        // can disagree with an already cached hash.
        return this._types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // On a cache miss the whole table is rebuilt and stored; if two callers race, the later
        // set wins.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();

            // NOOP gets only a total taken from the cell count breakup, so the fill loop below
            // leaves it as is.
            mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));

            DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
            DynamicPowerBreakup R2B = AlgoUtils.dpb(type1, "2R", _c);
            DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
            // RA is the type1 1R breakup counted ArithUtils.sub(n, 1) times, plus one type2 1R.
            // For n of 4 that is three type1 reads plus one type2 read. R2A repeats the pattern
            // with 2R.
            DynamicPowerBreakup RA = AlgoUtils.add(AlgoUtils.mult(ArithUtils.sub(n, 1), AlgoUtils.dpb(type1, "1R", _c), _c), AlgoUtils.dpb(type2, "1R", _c), _c);
            DynamicPowerBreakup R2A = AlgoUtils.add(AlgoUtils.mult(ArithUtils.sub(n, 1), AlgoUtils.dpb(type1, "2R", _c), _c), AlgoUtils.dpb(type2, "2R", _c), _c);

            DynamicPowerBreakup WC = AlgoUtils.dpb(type2, "1W", _c);

            // Each key gets a read entry with a null write, except 1W, which is the reverse. The
            // result is reassigned after each call.
            mdyn = mdyn.addForRead(portCap("1R"), RB);
            mdyn = mdyn.addForWrite(portCap("1R"), null);
            mdyn = mdyn.addForRead(portCap("2R"), R2B);
            mdyn = mdyn.addForWrite(portCap("2R"), null);
            // 3R adds one type1 2R read to RA; 4R adds it to R2A.
            mdyn = mdyn.addForRead(portCap("3R"), AlgoUtils.add(R2B, RA, _c));
            mdyn = mdyn.addForWrite(portCap("3R"), null);
            mdyn = mdyn.addForRead(portCap("4R"), AlgoUtils.add(R2B, R2A, _c));
            mdyn = mdyn.addForWrite(portCap("4R"), null);
            mdyn = mdyn.addForRead(portCap("1W"), null);
            // A write costs the type1 write, the repeated type1 1R reads and the type2 write. For
            // n of 4 that is WB + 3·RB + WC.
            mdyn = mdyn.addForWrite(portCap("1W"),
                    AlgoUtils.add(AlgoUtils.add(WB, AlgoUtils.mult(ArithUtils.sub(n, 1), RB, _c), _c), WC, _c));

            // Any key without a total gets read alone, write alone, or their sum when both are
            // present.
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
                }
            }

            _dpRef.set(mdyn);
        }
        return mdyn;
    }


    @Override
    public Latency getNonFloppedLatency() {
        // type1 reports a single latency for the whole array.
        return AlgoUtils.max(type1.getLatency(), type2.getLatency());
    }




    @Override
    public String toString() {
        return "MM_4Ror1Wor5R5RWp_A943(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", wP=" + wP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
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

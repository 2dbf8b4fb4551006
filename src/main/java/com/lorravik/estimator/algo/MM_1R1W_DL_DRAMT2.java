/*
 * Builds a 1R1W macro estimate from four slot sub-macros with counts. Per-port dynamic power and
 * latency come from the slots' own breakups and latencies, gated by whether the bank count r is
 * zero. The slot map built in the constructor is the sole basis of equals and hashCode. The power
 * table is computed once, kept in _dpRef, and that reference is handed to the parent's cleanup
 * list.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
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
import lombok.Getter;
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Equality ignores every constructor argument except the four slot macros and their counts.
 */
@ToString
public class MM_1R1W_DL_DRAMT2 extends MM_1R1W_ABSTRACT implements MacroLike {
    private final MacroLike type1;
    private final int type1_n;
    /**
     * Static labels shared by every instance: type1 is BASE, and the other slots are UNDEFINED.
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

    private final Words wb;
    private final Bits bP;
    private final BankCount n;
    private final Words wp;
    private final Words wr;
    /**
     * A zero value drops type2 from both the power and latency formulas.
     */
    private final BankCount r;
    private final Bits p;
    @Getter
    private final NumBanks numBanks;

    /**
     * An ordered slot name to (macro, count) map, always holding all four keys even when a slot
     * macro is null.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    /**
     * While this stays null, the next getMacroDynamicPower call rebuilds the table.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public String getAlgo() {
        return "1R1W_DL_DRAMT2";
    }

    @Override
    public String getActualAlgo() {
        return "1R1W_DL_DRAMT2";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // The parent's refs plus _dpRef; the cached hash is not part of the cleanup list.
        List<AtomicReference<?>> ret =
            Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        // The first call stores the map's hash, and later calls return the stored value.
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
        // Uses getClass rather than instanceof, so subclasses are never equal to this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MM_1R1W_DL_DRAMT2 other = (MM_1R1W_DL_DRAMT2) obj;
        return _types.equals(other._types);
    }

    public MM_1R1W_DL_DRAMT2(AlgoRunner _ar,
                             AlgoContext _ax,
                             Frequency f,
                             Words w,
                             Bits b,
                             Words wb,
                             Bits bP,
                             BankCount n,
                             Words wp,
                             Words wr,
                             BankCount r,
                             Bits p,
                             NumBanks numBanks,
                             MacroLike type1, int type1_n,
                             MacroLike type2, int type2_n,
                             MacroLike type3, int type3_n,
                             MacroLike type4, int type4_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.type3 = type3;
        this.type3_n = type3_n;
        this.type4 = type4;
        this.type4_n = type4_n;
        this.wb = wb;
        this.bP = bP;
        this.n = n;
        this.wp = wp;
        this.wr = wr;
        this.r = r;
        this.p = p;
        this.numBanks = numBanks;

        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
        _types.put("type2", new Utils.Pair<>(type2, type2_n));
        _types.put("type3", new Utils.Pair<>(type3, type3_n));
        _types.put("type4", new Utils.Pair<>(type4, type4_n));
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
            // The NOOP entry is a breakup built from the cell counts with no port activity.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            DynamicPowerBreakup RS = AlgoUtils.dpb(type4, "1R", _c);
            // WS holds twice type4's write breakup; RS is type4's read breakup, counted once in
            // each single-port total.
            DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(type4, "1W", _c), _c);

            // RB and WB take the larger of the type1 and type2 breakups unless r is zero, in which
            // case type1 alone is used.
            DynamicPowerBreakup RB = ArithUtils.compare(r, 0) == 0 ?
                AlgoUtils.dpb(type1, "1R", _c) :
                AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c));

            DynamicPowerBreakup WB = ArithUtils.compare(r, 0) == 0 ?
                AlgoUtils.dpb(type1, "1W", _c) :
                AlgoUtils.max(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c));

            DynamicPowerBreakup RC = AlgoUtils.dpb(type3, "1R", _c);
            DynamicPowerBreakup WC = AlgoUtils.dpb(type3, "1W", _c);

            // With RS=2, RB=5, RC=3, WB=1 and WC=4 as plain numbers, 1R = 2 + max(5, 3) = 7 and 1W
            // = 2 + max(1, 4) = 6.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.add(RS, AlgoUtils.max(RB, RC), _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(RS, AlgoUtils.max(WB, WC), _c));
            // The dual-port entry sums all parts: with those numbers and WS=8, 1R1W = 2*2 + 8 + 5
            // + 1 + 3 + 4 = 25.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"),
                                    AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), WS, _c), RB, _c), WB, _c), RC, _c), WC, _c));

            // Fills a missing total from read plus write, or from the one that is present; with
            // neither, the total is null.
            for (PortCapability pc: mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null? w : (w == null? r : r.add(w, _c)));
                }
            }

            // The cache is set only after the fill loop, so it holds the completed table.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // Adds type4 to the maximum of type1, type2 (or zero when r is zero) and type3; latencies
        // 4, 2, 3, 1 give 4 + 1 = 5 whatever r is.
        return AlgoUtils.add(AlgoUtils.max(type1.getLatency(),
                                  ArithUtils.compare(r, 0) == 0 ? AlgoUtils.lat(0) : type2.getLatency(),
                                  type3.getLatency()),
                                  type4.getLatency());
    }
}

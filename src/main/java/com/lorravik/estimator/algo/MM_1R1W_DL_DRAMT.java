/*
 * Estimates a 1R1W memory macro from four sub-macro slots, each a MacroLike with an instance
 * count, by combining their per-port dynamic power breakups and their latencies. The constructor
 * records the slots in an ordered map, and that map alone drives equality and hashing. Power and
 * latency both read the slot macros and the bank count r; when r is zero, slot type2 is left out.
 * The power table is built on the first call and cached in _dpRef, which is listed for the base
 * class's pre-report cleanup.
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
 * Instances compare by slot map only, so macros with the same sub-macros and counts are equal even
 * when frequency, words, bits or the bank fields differ.
 */
@ToString
public class MM_1R1W_DL_DRAMT extends MM_1R1W_ABSTRACT implements MacroLike {
    private final MacroLike type1;
    private final int type1_n;
    /**
     * Static role labels are shared by every instance; only slot type1 is tagged BASE.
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

    private final BankCount n;
    /**
     * Compared with zero in both power and latency; when equal, type2's breakups and latency are
     * skipped.
     */
    private final BankCount r;

    private final Bits bP;
    private final Words wP;
    private final BankCount nP;
    private final Words wPP;
    private final Bits p;
    @Getter
    private final NumBanks numBanks;

    /**
     * Maps each slot name to a (macro, count) pair in type1 to type4 order.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    /**
     * Null until the first getMacroDynamicPower call; while it stays null, each call recomputes
     * the table.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public String getAlgo() {
        return "1R1W_DL_DRAMT";
    }

    @Override
    public String getActualAlgo() {
        return "1R1W_DL_DRAMT";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Copies the parent's list and appends only _dpRef; the hash cache is not listed.
        List<AtomicReference<?>> ret =
            Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        // The hash is computed once from _types and then reused.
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
        // Requires an exact class match, so a subclass instance never equals one of this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MM_1R1W_DL_DRAMT other = (MM_1R1W_DL_DRAMT) obj;
        return _types.equals(other._types);
    }

    public MM_1R1W_DL_DRAMT(AlgoRunner _ar,
                            AlgoContext _ax,
                            Frequency f,
                            Words w,
                            Bits b,
                            BankCount n,
                            BankCount r,
                            Bits bP,
                            Words wP,
                            BankCount nP,
                            Words wPP,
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
        this.n = n;
        this.r = r;
        this.bP = bP;
        this.wP = wP;
        this.nP = nP;
        this.wPP = wPP;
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
            // NOOP gets a breakup built from this macro's cell counts alone, with no slot
            // activity.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            DynamicPowerBreakup RS = AlgoUtils.dpb(type4, "1R", _c);
            // type4's write breakup is doubled, while its read breakup RS enters once per single
            // port.
            DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(type4, "1W", _c), _c);

            // r equal to zero uses type1 alone; otherwise the larger of the type1 and type2
            // breakups is taken.
            DynamicPowerBreakup RB = ArithUtils.compare(r, 0) == 0 ?
                AlgoUtils.dpb(type1, "1R", _c) :
                AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c));

            DynamicPowerBreakup WB = ArithUtils.compare(r, 0) == 0 ?
                AlgoUtils.dpb(type1, "1W", _c) :
                AlgoUtils.max(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c));

            DynamicPowerBreakup RC = AlgoUtils.dpb(type3, "1R", _c);
            DynamicPowerBreakup WC = AlgoUtils.dpb(type3, "1W", _c);

            // Treating breakups as numbers, RS=1, RB=3, RC=2, WB=4 and WC=5 give 1R = 1 + max(3,
            // 2) = 4 and 1W = 1 + max(4, 5) = 6.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.add(RS, AlgoUtils.max(RB, RC), _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(RS, AlgoUtils.max(WB, WC), _c));
            // The combined port sums every part with no max; using the numbers above and WS=6
            // (already doubled), 1R1W = 2*1 + 6 + 3 + 4 + 2 + 5 = 22.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"),
                                    AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), WS, _c), RB, _c), WB, _c), RC, _c), WC, _c));

            // Any capability still lacking a total gets read plus write, or whichever one exists;
            // if both are null, the total stays null.
            for (PortCapability pc: mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null? w : (w == null? r : r.add(w, _c)));
                }
            }

            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    /**
     * Adds type4's latency to the largest of type1, type2 (zero when r is zero) and type3;
     * latencies 2, 3, 1, 1 give 3 + 1 = 4, or 2 + 1 = 3 when r is zero.
     */
    @Override
    public Latency getNonFloppedLatency() {
        return AlgoUtils.add(AlgoUtils.max(type1.getLatency(),
                                  ArithUtils.compare(r, 0) == 0 ? AlgoUtils.lat(0) : type2.getLatency(),
                                  type3.getLatency()),
                                  type4.getLatency());
    }
}

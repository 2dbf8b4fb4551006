/*
 * Models a 3R1W macro built from a 2D array of base macros (type1), two 1D arrays (type2 and
 * type3) and one single macro (type4), described by the bank counts m and n. Dynamic power per
 * port capability combines the read and write breakups of base (B), type2 (X), type3 (Y) and type4
 * (Z), with several terms weighted by m minus 1, n minus 1 or their product. The power result and
 * the hash of the type map are cached lazily, identity depends only on that map, and latency is
 * the largest of the four sub-macro latencies. Bank count and gate count are returned as given.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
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
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;
import static com.lorravik.estimator.common.PortCapability.portCap;

@ToString
public class MM_3R1W_A90
        extends MM_3R1W_ABSTRACT
        implements MacroLike {

    @Override
    public String getAlgo() {
        return "3R1W_A90";
    }

    @Override
    public String getActualAlgo() {
        return "3R1W_A90";
    }

    /**
     * Grid of base macros; RB and WB come from it.
     */
    @NonNull
    private final Macro2DArray<MacroLike> type1;

    private final int type1_n;
    public final static Roles type1_roles = new Roles("BASE");

    @NonNull
    private final MacroArray<MacroLike> type2;

    private final int type2_n;
    public final static Roles type2_roles = new Roles("BASE");

    @NonNull
    private final MacroArray<MacroLike> type3;

    private final int type3_n;
    public final static Roles type3_roles = new Roles("BASE");

    @NonNull
    private final MacroLike type4;

    private final int type4_n;
    public final static Roles type4_roles = new Roles("BASE");

    /**
     * Bank counts; in the power math each is reduced by one before it weights a term.
     */
    @NonNull
    private final BankCount m;

    @NonNull
    private final BankCount n;

    @NonNull
    private final Words2DArray ws;

    @NonNull
    private final Bits bP;

    @NonNull
    private final Words wPP;

    @NonNull
    private final WordsArray wc;

    @NonNull
    private final WordsArray wr;

    @NonNull
    private final NumBanks numBanks;

    @NonNull
    private final Double gateCount;

    /**
     * Insertion-ordered map of type name to sub-macro and count, filled once in the constructor
     * and the sole basis of equals and hashCode.
     */
    @NonNull
    private final LinkedHashMap<String, Pair<Object, Integer>> _types;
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
        // Requires the exact same class, so another 3R1W variant never compares equal even with an
        // equal map.
        if (getClass() != obj.getClass())
            return false;
        MM_3R1W_A90 other = (MM_3R1W_A90) obj;
        return _types.equals(other._types);
    }

    public MM_3R1W_A90(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount m, BankCount n,
                       Words2DArray ws, Bits bP, Words wPP, WordsArray wc, WordsArray wr, NumBanks numBanks,
                       Double gateCount,
                       Macro2DArray<MacroLike> type1, int type1_n,
                       MacroArray<MacroLike> type2, int type2_n,
                       MacroArray<MacroLike> type3, int type3_n,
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
        this.m = m;
        this.n = n;
        this.ws = ws;
        this.bP = bP;
        this.wPP = wPP;
        this.wc = wc;
        this.wr = wr;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        _types = newLinkedHashMap();
        _types.put("type1", new Pair<>(type1, type1_n));
        _types.put("type2", new Pair<>(type2, type2_n));
        _types.put("type3", new Pair<>(type3, type3_n));
        _types.put("type4", new Pair<>(type4, type4_n));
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

            // Single-port read and write breakups of each sub-macro kind.
            DynamicPowerBreakup RB = dpb(type1, "1R", _c);
            DynamicPowerBreakup WB = dpb(type1, "1W", _c);
            DynamicPowerBreakup RX = dpb(type2, "1R", _c);
            DynamicPowerBreakup WX = dpb(type2, "1W", _c);
            DynamicPowerBreakup RY = dpb(type3, "1R", _c);
            DynamicPowerBreakup WY = dpb(type3, "1W", _c);
            DynamicPowerBreakup RZ = dpb(type4, "1R", _c);
            DynamicPowerBreakup WZ = dpb(type4, "1W", _c);

            // Weighted read terms: with m = 4 and n = 3, INV_RX is RB times 3, INV_RY is RB times
            // 2 and INV_RZ_MAIN is RB times 6, while INV_RZ_X scales RY by 3 and INV_RZ_Y scales
            // RX by 2; with m or n equal to 1 the matching weights become zero.
            DynamicPowerBreakup INV_RX = mult(sub(m, 1), RB, _c);
            DynamicPowerBreakup INV_RY = mult(sub(n, 1), RB, _c);
            DynamicPowerBreakup INV_RZ_MAIN = mult(mult(sub(n, 1), sub(m, 1)), RB, _c);
            DynamicPowerBreakup INV_RZ_X = mult(sub(m, 1), RY, _c);
            DynamicPowerBreakup INV_RZ_Y = mult(sub(n, 1), RX, _c);
            // INV_RZ sums the three Z-related weighted terms and appears only in the 1W and 3R1W
            // totals.
            DynamicPowerBreakup INV_RZ = add(add(INV_RZ_MAIN, INV_RZ_X, _c), INV_RZ_Y, _c);

            // Two building blocks: a base read plus the weighted base term and read of X, or of Y.
            DynamicPowerBreakup a2R_X = add(add(RB, INV_RX, _c), RX, _c);
            DynamicPowerBreakup a2R_Y = add(add(RB, INV_RY, _c), RY, _c);

            // W_ALL sums the 1W breakups of all four kinds and is part of every total that
            // includes a write.
            DynamicPowerBreakup W_ALL = add(add(add(WB, WX, _c), WY, _c), WZ, _c);

            // One read costs a single base read with no weighted terms.
            mdyn = mdyn.addForTotal(portCap("1R"), RB);

            // Two reads: the max of the X path, the Y path and two plain base reads.
            mdyn = mdyn.addForTotal(
                    portCap("2R"),
                    max(
                            a2R_X,
                            a2R_Y,
                            mult(2, RB, _c)
                    )
            );

            // Three reads: the max over five options, namely X path then Y terms, Y path then X
            // terms, either path plus a base read, or three base reads.
            mdyn = mdyn.addForTotal(
                    portCap("3R"),
                    max(
                            add(add(a2R_X, INV_RY, _c), RY, _c),
                            add(add(a2R_Y, INV_RX, _c), RX, _c),
                            add(a2R_X, RB, _c),
                            add(a2R_Y, RB, _c),
                            mult(3, RB, _c)
                    )
            );

            // Lone write: the Z terms plus every write.
            mdyn = mdyn.addForTotal(portCap("1W"), add(add(INV_RZ, RZ, _c), W_ALL, _c));

            // 1R1W uses the X path with all writes; 2R1W adds the Y terms and 3R1W adds the Z
            // terms as well, so each total extends the previous one.
            mdyn = mdyn.addForTotal(portCap("1R1W"), add(add(add(RB, INV_RX, _c), RX, _c), W_ALL, _c));

            mdyn = mdyn.addForTotal(portCap("2R1W"), add(add(add(add(add(RB, INV_RX, _c), RX, _c), INV_RY, _c), RY, _c), W_ALL, _c));

            mdyn = mdyn.addForTotal(
                    portCap("3R1W"),
                    add(
                            add(
                                    add(
                                            RB,
                                            add(INV_RX, RX, _c),
                                            _c
                                    ),
                                    add(INV_RY, RY, _c),
                                    _c
                            ),
                            add(add(INV_RZ, RZ, _c), W_ALL, _c),
                            _c
                    )
            );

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
        // The largest of the four sub-macro latencies.
        return max(type1.getLatency(), type2.getLatency(), type3.getLatency(), type4.getLatency());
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

/*
 * Models a 1R4Wc macro as four component macros, each paired with a count, and derives its cached
 * dynamic power and its latency from those components. The constructor stores the inputs and
 * records the four pairs in insertion order in _types. equals and hashCode compare only _types,
 * and types() hands out that same map. getMacroDynamicPower builds per-port totals once from the
 * read and write breakups of type1, type2 and type3 and keeps the result in _dpRef. type4 is used
 * only in the latency maximum.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsArray;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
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

import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.val;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

@ToString
public class MM_1R4Wc_A216 extends MM_1R4Wc_ABSTRACT implements MacroLike {
    @NonNull
    private final MacroArray<MacroLike> type1;

    private final int type1_n;

    public static final Roles type1_roles = new Roles("BASE");

    @NonNull
    private final MacroLike type2;

    private final int type2_n;

    public static final Roles type2_roles = new Roles("UNDEFINED");

    @NonNull
    private final MacroLike type3;

    private final int type3_n;

    public static final Roles type3_roles = new Roles("UNDEFINED");

    @NonNull
    private final MacroLike type4;

    private final int type4_n;

    public static final Roles type4_roles = new Roles("BASE", "VALID");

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
    private final Bits bPP;

    @NonNull @Getter
    private final NumBanks numBanks;

    @NonNull @Getter
    private final Double gateCount;

    @NonNull
    private final LinkedHashMap<String, Pair<Object, Integer>> _types;

    @Override
    public String getAlgo() {
        return "1R4Wc_A216";
    }

    @Override
    public String getActualAlgo() {
        return "1R4Wc_A216";
    }

    /**
     * Extends the parent's list with _dpRef, so the cleanup step can also clear the cached dynamic
     * power that getMacroDynamicPower stores.
     */
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    // hash of _types, computed once on first use
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    /**
     * The hash is taken from _types alone, so it stays consistent with equals; the first call
     * stores it and later calls return the stored value without hashing again.
     */
    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if(hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    /**
     * Two instances are equal only if they have the same runtime class and the same four
     * type/count pairs; frequency, words, bits, bank data and gate count play no part.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(this.getClass() != obj.getClass())
            return false;
        MM_1R4Wc_A216 other = (MM_1R4Wc_A216)obj;
        return _types.equals(other._types);
    }

    public MM_1R4Wc_A216(AlgoRunner _ar, AlgoContext _ax, final Frequency f, final Words w, final Bits b,
            final BankCount n,
            final WordsArray ws,
            final Bits bP, final Bits p, final Words wP, final Bits bPP,
            final NumBanks numBanks, final Double gateCount,
            final MacroArray<MacroLike> type1, final int type1_n,
            final MacroLike type2, final int type2_n,
            final MacroLike type3, final int type3_n,
            final MacroLike type4, final int type4_n) {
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
        this.ws = ws;
        this.bP = bP;
        this.p = p;
        this.wP = wP;
        this.bPP = bPP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;

        // Insertion order fixes the keys as type1..type4, and both equality and hashing depend on
        // this map.
        _types = newLinkedHashMap();
        _types.put("type1", new Pair<>(type1, type1_n));
        _types.put("type2", new Pair<>(type2, type2_n));
        _types.put("type3", new Pair<>(type3, type3_n));
        _types.put("type4", new Pair<>(type4, type4_n));
    }

    @Override
    public LinkedHashMap<String, Pair<Object, Integer>> types() {
        return _types;
    }

    /**
     * Stays null until the first getMacroDynamicPower call fills it.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
    @NonNull @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if(mdyn == null) {
            mdyn = new MacroDynamicPower();
            // One cell-count breakup is shared by every dpb, add and mult call below, and it also
            // seeds the NOOP total.
            val _c = getCellCountBreakup();
            mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));

            // Each line takes the dpb breakup of one component for a 1R or 1W capability; the
            // type3 write and the type2 write are scaled through mult by factors 3 and 2.
            val RS = dpb(type3, "1R", _c);
            val WS = mult(3, dpb(type3, "1W", _c), _c);
            val RB = dpb(type1, "1R", _c);
            val WB = dpb(type1, "1W", _c);
            val RC = dpb(type2, "1R", _c);
            val WC = mult(2, dpb(type2, "1W", _c), _c);

            // One read is the sum of the type3, type2 and type1 read parts, and one write is the
            // sum of all six parts.
            val g1R_G = add(add(RS, RC,_c),RB,_c);

            val g1W_G = add(add(add(add(RS, WS,_c),RC,_c),WC,_c),WB,_c);

            // Wider port sets reuse these sums: 2W is mult by 2 of g1W_G, 1R1W is g1R_G plus
            // g1W_G, and 1R2W is g1R_G plus g2W_G.
            val g2W_G = mult(2, g1W_G,_c);

            val g1R1W_G = add(g1R_G, g1W_G,_c);
            val g1R2W_G = add(g1R_G, g2W_G,_c);

            mdyn = mdyn.addForTotal(portCap("1R"), g1R_G);
            mdyn = mdyn.addForTotal(portCap("1W"), g1W_G);
            mdyn = mdyn.addForTotal(portCap("2W"), g2W_G);

            mdyn = mdyn.addForTotal(portCap("1R1W"), g1R1W_G);
            mdyn = mdyn.addForTotal(portCap("1R2W"), g1R2W_G);

            // 3W adds g1W_G to g2W_G, which is three single writes, and 4W adds g2W_G to itself,
            // which is four.
            mdyn = mdyn.addForTotal(portCap("3W"), add(g1W_G, g2W_G,_c));
            mdyn = mdyn.addForTotal(portCap("4W"), add(g2W_G, g2W_G,_c));

            // Traced through, 1R3W is g1W_G + g1R_G + 2·g1W_G = g1R_G + 3·g1W_G, and 1R4W is
            // 2·g1W_G + g1R_G + 2·g1W_G = g1R_G + 4·g1W_G.
            mdyn = mdyn.addForTotal(portCap("1R3W"), add(g1W_G, g1R2W_G,_c));
            mdyn = mdyn.addForTotal(portCap("1R4W"), add(g2W_G, g1R2W_G,_c));

            // derive missing totals from the read and write parts
            for(PortCapability pc : mdyn.portCapSet())
                if(mdyn.getForTotal(pc) == null) {
                    // Any capability that has no total uses its read part plus its write part, or
                    // whichever one of them is present.
                    val r = mdyn.getForRead(pc);
                    val w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w,_c));
                }
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    /**
     * The slowest of the four components sets the latency; this is the only place in the class
     * where type4 is read.
     */
    @NonNull @Override
    public Latency getNonFloppedLatency() {
        return max(type1.getLatency(),
                   type2.getLatency(),
                   type3.getLatency(),
                   type4.getLatency());
    }
}

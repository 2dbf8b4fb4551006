/*
 * Models a 3RW macro assembled from five component macros and derives its dynamic power, latency
 * and bank count from theirs. The constructor stores the components with their counts in an
 * ordered map, which types() returns and which alone decides equals and hashCode.
 * getMacroDynamicPower combines the components' read and write power into a total per port mix,
 * weighting some terms by the bank count m. It caches the result in _dpRef, which
 * allRefsToCleanupBeforeReporting exposes. getNonFloppedLatency adds type5's latency to the
 * slowest of the other four components.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;

import com.lorravik.common.util.Utils;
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@lombok.ToString
public class MM_3RW_dp_MT extends MM_3RW_ABSTRACT implements MacroLike {
    /**
     * type5's read and write terms (RS, WS) appear in every port-mix total below, while types 1 to
     * 4 enter through RB, RR and WB.
     */
    private final Macro2DArray<MacroLike> type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");
    private final MacroArray<MacroLike> type2;
    private final int type2_n;
    public static final Roles type2_roles = new Roles("BASE");
    private final MacroArray<MacroLike> type3;
    private final int type3_n;
    public static final Roles type3_roles = new Roles("BASE");
    private final MacroLike type4;
    private final int type4_n;
    public static final Roles type4_roles = new Roles("BASE");
    private final MacroLike type5;
    private final int type5_n;
    public static final Roles type5_roles = new Roles("UNDEFINED");
    /**
     * m multiplies the type1 and type3 terms in RR and enters WB as m - 1.
     */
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

    @Override
    public String getAlgo() {
        // This macro is not a wrapper, so it reports the same name for getAlgo and getActualAlgo.
        return "3RW_dp_MT";
    }

    @Override
    public String getActualAlgo() {
        return "3RW_dp_MT";
    }

    /**
     * This ordered component map is the basis for types(), equals and hashCode.
     */
    private final LinkedHashMap<String,Pair<Object,Integer>> _types;
    /**
     * These two caches are filled lazily: the hash is computed from _types, and the dynamic power
     * by getMacroDynamicPower.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // The power cache is added to the base class's list, but the hash cache is not listed.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    // computed once from the component types and cached
    @Override 
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    /**
     * Equality compares only the component map, which matches hashCode, so instances with the same
     * components and counts are equal even if their frequency, words or bits differ.
     */
    @Override public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MM_3RW_dp_MT other = (MM_3RW_dp_MT) obj;
        return _types.equals(other._types);
    }

    public MM_3RW_dp_MT(AlgoRunner ar, AlgoContext ax, Frequency frequency,
        Words words, Bits bits,
        BankCount m, BankCount n, Words2DArray ws, Bits bP,
        Words wPP, WordsArray wc, WordsArray wr, Words wPPP, Bits p,
        NumBanks numBanks,
        Macro2DArray<MacroLike> type1, int type1_n,
        MacroArray<MacroLike> type2, int type2_n,
        MacroArray<MacroLike> type3, int type3_n,
        MacroLike type4, int type4_n,
        MacroLike type5, int type5_n) {
        super(ar, ax, frequency, words, bits);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.type3 = type3;
        this.type3_n = type3_n;
        this.type4 = type4;
        this.type4_n = type4_n;
        this.type5 = type5;
        this.type5_n = type5_n;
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
        // Insertion order fixes the key order type1 to type5 that types() returns.
        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Pair<>(type1, type1_n));
        _types.put("type2", new Pair<>(type2, type2_n));
        _types.put("type3", new Pair<>(type3, type3_n));
        _types.put("type4", new Pair<>(type4, type4_n));
        _types.put("type5", new Pair<>(type5, type5_n));
    }

    @Override public LinkedHashMap<String,Pair<Object,Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        // Power is computed only on the first call, or again after _dpRef has been cleared.
        if(mdyn == null) {
            mdyn = new MacroDynamicPower();
            // The cell-count breakup seeds the NOOP entry and is passed to every arithmetic helper
            // below.
            CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"),
                new DynamicPowerBreakup(_c));
            // RS is one type5 read and WS is twice one type5 write.
            DynamicPowerBreakup RS = dpb(type5,"1R",_c);
            DynamicPowerBreakup WS = 
                mult(2,dpb(type5,"1W",_c),_c);
            // RB is the larger of one type1 read and one type3 read.
            DynamicPowerBreakup RB = 
                max(dpb(type1,"1R",_c),dpb(type3,"1R",_c));
            // RR takes m type1 reads plus one type2 read, or m type3 reads plus one type4 read,
            // whichever is larger.
            DynamicPowerBreakup RR = 
                max(
                add(
                    mult(m,dpb(type1,"1R",_c),_c),
                    dpb(type2,"1R",_c),
                    _c
                ),
                add(
                    mult(m,dpb(type3,"1R",_c),_c),
                    dpb(type4,"1R",_c),
                    _c
                ));
            // On each side, WB counts one write plus m - 1 reads of type1 (or type3) plus one
            // write of type2 (or type4), and the larger side wins. With m = 4, the type1 side is 1
            // type1 write, 3 type1 reads and 1 type2 write.
            DynamicPowerBreakup WB = 
                max(
                add(add(dpb(type1,"1W",_c),mult(sub(m,1),
                    dpb(type1,"1R",_c),_c),_c),dpb(type2,"1W",_c),_c),
                add(add(dpb(type3,"1W",_c),mult(sub(m,1),
                    dpb(type3,"1R",_c),_c),_c),dpb(type4,"1W",_c),_c)
            );

            // A single read costs RS + RB, and 2R simply doubles it.
            DynamicPowerBreakup g1R_G = add(RS,RB,_c);
            DynamicPowerBreakup g2R_G = mult(2,g1R_G,_c);
            // 3R is three RS, one RB, then the larger of two more RB or RR. With RS = 1, RB = 2
            // and RR = 5 this gives 3 + 2 + max(4, 5) = 10.
            DynamicPowerBreakup g3R_G = 
                add(add(mult(3,RS,_c),RB,_c),
                    max(mult(2,RB,_c),RR),_c);
            // A single write costs RS + WS + WB. 2W and 3W scale it linearly, and each mixed port
            // sums its read and write totals.
            DynamicPowerBreakup g1W_G = 
                add(add(RS,WS,_c),WB,_c);
            DynamicPowerBreakup g2W_G = mult(2,g1W_G,_c);
            DynamicPowerBreakup g3W_G = mult(3,g1W_G,_c);
            DynamicPowerBreakup g1R1W_G = add(g1R_G,g1W_G,_c);
            DynamicPowerBreakup g2R1W_G = add(g2R_G,g1W_G,_c);
            DynamicPowerBreakup g1R2W_G = add(g1R_G,g2W_G,_c);
            // Each result is reassigned from addForTotal's return value.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"),g1R_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("2R"),g2R_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("3R"),g3R_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"),g1W_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("2W"),g2W_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("3W"),g3W_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"),g1R1W_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"),g2R1W_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"),g1R2W_G);

            // fill in missing totals from the read and write parts
            for(PortCapability pc: mdyn.portCapSet()) {
                // The port set is read once, when the loop starts. A missing total takes whichever
                // of the read or write part exists, or their sum when both do, and null is
                // recorded if neither exists.
                if(mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc,
                        r == null ? w : 
                        w == null ? r : r.add(w,_c));
                }
            }
            // The result is cached only after all totals are filled, so later calls return it
            // without recomputing.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // Latency is type5's latency plus the largest latency of types 1 to 4.
        return add(type5.getLatency(),
            max(type1.getLatency(),
                type2.getLatency(),
                type3.getLatency(),
                type4.getLatency()));
    }

    @Override
    public NumBanks getNumBanks() {
        // The bank count is returned as given to the constructor, not derived from m or n.
        return numBanks;
    }
}

/*
 * Builds one macro of this port capability from three groups of child macros and derives its
 * metrics from them. The constructor stores the children with their counts and records them in an
 * ordered types map. That map alone drives equality and the cached hash. Dynamic power is
 * assembled lazily from the children's single-read and single-write breakups, weighted and summed
 * per port capability, then cached until the reference list hands the cache out. Latency is
 * recomputed from the children on each call, while bank count and gate count are returned as
 * passed in.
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
import com.lorravik.estimator.common.Roles;
import com.lorravik.estimator.common.Words;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lombok.ToString;

// LATENCY:   Max of children's latencies plus one

@ToString
public class MM_3R6Wt_A675 extends MM_3R6Wt_ABSTRACT implements MacroLike {


    // Structure:
    //  3R6Wt =
    //    type1_n * type1
    //  * type2_n * type2
    //  * type3_n * type3

    @Override
    public String getAlgo() {
        return "3R6Wt_A675";
    }
    @Override
    public String getActualAlgo() {
        // Both names match because this is the concrete macro, unlike the wrappers that return a
        // fixed name of their own.
        return "3R6Wt_A675";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Adds the power cache so that whoever processes this list before reporting also reaches
        // it.
        ret.add(_dpRef);
        return ret;
    }




    /**
     * Only this group is held as a MacroArray; the other two are single MacroLike values. Each is
     * paired with its count in _types.
     */
    private final MacroArray<MacroLike> type1;
    private final int type1_n;
        public static final Roles type1_roles = new Roles("BASE");
    private final MacroLike type2;
    private final int type2_n;
        public static final Roles type2_roles = new Roles("UNDEFINED");
    private final MacroLike type3;
    private final int type3_n;
        public static final Roles type3_roles = new Roles("UNDEFINED");

    private final BankCount n;

    private final WordsArray ws;
    private final Bits p;
    private final Words wP;

    /**
     * The bank count and gate count are taken as constructor inputs and returned unchanged, not
     * derived from the children.
     */
    private final NumBanks numBanks;


    private final Double gateCount;

    /**
     * Insertion order is always type1, type2, type3, so two instances with the same children and
     * counts produce equal maps.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    @Override
    public int hashCode() {
        // The hash is computed from _types on first use and then reused. This relies on the
        // children's hash codes staying fixed after construction.
        Integer hashCode = this._hashCodeRef.get();
        if (hashCode == null) {
            hashCode = this._types.hashCode();
            this._hashCodeRef.set(hashCode);
        }

        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MM_3R6Wt_A675 other = (MM_3R6Wt_A675) obj;
        // Equality uses only the children and counts in _types; frequency, words, bits and bank
        // count play no part.
        return this._types.equals(other._types);
    }
    
    
    /**
     * Stays empty until the first getMacroDynamicPower call fills it.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
    
    public MM_3R6Wt_A675(AlgoRunner _ar,
                         AlgoContext _ax,
                         Frequency F,
                         Words words,
                         Bits bits,
                         BankCount n,
                         WordsArray ws,
                         Bits p,
                         Words wP,
                         NumBanks numBanks,
                         Double gateCount,

                         MacroArray<MacroLike> type1,
                         int type1_n,
                         MacroLike type2,
                         int type2_n,
                         MacroLike type3,
                         int type3_n
                         ) {
        super(_ar,_ax, F, words, bits);

        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.type3 = type3;
        this.type3_n = type3_n;
        this.n = n;
        this.ws = ws;
        this.p = p;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;

        this._types = Utils.newLinkedHashMap();
        this._types.put("type1", new Utils.Pair<Object,Integer>(type1, type1_n));
        this._types.put("type2", new Utils.Pair<Object,Integer>(type2, type2_n));
        this._types.put("type3", new Utils.Pair<Object,Integer>(type3, type3_n));

    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }
    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // The check and the later set are separate operations, so concurrent first calls can each
        // compute and store an instance.
        MacroDynamicPower mdyn = this._dpRef.get();
        if (mdyn == null) {
            // For each port cap, add the dpb for the read and write actions

            mdyn = new MacroDynamicPower();


            CellCountBreakup _c = this.getCellCountBreakup();

            // The NOOP capability gets an explicitly empty breakup as its total, so the final loop
            // never fills it.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c)); // 0dpb

            // With unit reads r and unit writes w for every child: RS=RB=RC=r, WS=4w, WB=2w,
            // WC=3w.
            DynamicPowerBreakup RS = AlgoUtils.dpb(this.type3,"1R",_c);
            DynamicPowerBreakup WS = AlgoUtils.mult(4, AlgoUtils.dpb(this.type3,"1W",_c),_c);

            DynamicPowerBreakup RB = AlgoUtils.dpb(this.type1,"1R",_c);
            DynamicPowerBreakup WB = AlgoUtils.mult(2, AlgoUtils.dpb(this.type1,"1W",_c),_c);

            DynamicPowerBreakup RC = AlgoUtils.dpb(this.type2,"1R",_c);
            DynamicPowerBreakup WC = AlgoUtils.mult(3, AlgoUtils.dpb (this.type2,"1W",_c),_c);

            // With the unit example, g1R_G is 3r and g2R_G is 6r.
            DynamicPowerBreakup g1R_G = AlgoUtils.add(AlgoUtils.add(RS,RC,_c),RB,_c);
            DynamicPowerBreakup g2R_G = AlgoUtils.mult(2, g1R_G,_c);

            // The one-write sum includes the type3 and type2 read terms but not RB. With the unit
            // example it is 2r+9w.
            DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS,WS,_c),RC,_c),WC,_c),WB,_c);
            // This doubles RS, RC and WB but not WS or WC. With the unit example it gives
            // 2r+4w+2r+3w+4w, which is 4r+11w.
            DynamicPowerBreakup g2W_G = AlgoUtils.add(
                    AlgoUtils.add(
                            AlgoUtils.add(
                                    AlgoUtils.add( AlgoUtils.mult(2, RS,_c),WS,_c),
                            AlgoUtils.mult(2, RC,_c), _c),
                            WC,_c),
                    AlgoUtils.mult(2, WB,_c), _c);


            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), g1R_G);
            // A null entry marks the missing side; the loop below then takes the total from the
            // side that is present.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);

            mdyn = mdyn.addForRead(PortCapability.portCap("2R"), g2R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);

            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), g1W_G);

            mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), g2W_G);

            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), g1R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), g1W_G);

            mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), g1R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), g2W_G);

            mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), g2R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), g1W_G);

            mdyn = mdyn.addForRead(PortCapability.portCap("2R2W"), g2R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), g2W_G);

            // The key set is fetched once before iterating. A total is filled only where none was
            // set, using the read or write side alone when the other is null, or their sum. With
            // the unit example, 1R1W gets 3r+2r+9w, which is 5r+9w.
            for (PortCapability pc:mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc,                            r == null ? w : (w == null ? r : r.add(w,_c)));
                }
            }

            this._dpRef.set(mdyn);
        }
        return mdyn;
    }


    @Override
    public Latency getNonFloppedLatency() {
        // For example, child latencies 2, 3 and 1 give a result of 4. The children are queried
        // anew on every call.
        return AlgoUtils.add( AlgoUtils.max(type1.getLatency(),type2.getLatency(),type3.getLatency()),
                1);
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

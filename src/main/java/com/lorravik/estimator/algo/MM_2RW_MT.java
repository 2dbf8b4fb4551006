/*
 * Models a two-port macro assembled from five components, each with a count: a 2D array (type1),
 * two 1D arrays (type2, type3) and two single macros (type4, type5). The constructor stores the
 * components in an ordered types map, and that map alone drives equality and a hash code cached
 * after first use. Dynamic power for each port capability is derived lazily from per-component
 * read and write breakups, scaled in places by m. The result is cached in an atomic reference that
 * is appended to the cleanup list. Latency is type5's plus the slowest of the other four
 * components.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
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
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@ToString
public class MM_2RW_MT extends MM_2RW_ABSTRACT implements MacroLike {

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
    /**
     * type5 carries the UNDEFINED role, while types 1 to 4 carry BASE.
     */
    public static final Roles type5_roles = new Roles("UNDEFINED");

    @Override
    public String getAlgo() { return "2RW_MT"; }

    @Override
    public String getActualAlgo() { return "2RW_MT"; }

    /**
     * Depends only on _types and is cached in _hashCodeRef, declared below and created with the
     * object; later changes to the map would not be reflected.
     */
    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();

        if ( hashCode == null ) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }

        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if ( this == obj ) {
            return true;
        }
        if ( obj == null ) {
            return false;
        }
        // Exact class match, so an instance of a subclass never equals an MM_2RW_MT.
        if ( getClass() != obj.getClass() ) {
            return false;
        }
        MM_2RW_MT other = (MM_2RW_MT) obj;
        // Only the component map is compared; numBanks and the BankCount, Words and Bits fields
        // are not.
        return _types.equals(other._types);
    }

    /**
     * Multiplies the type1 and type3 read breakups in the read terms, and m−1 does the same in the
     * write terms of getMacroDynamicPower.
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
    public NumBanks getNumBanks() {
        return numBanks;
    }

    private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types;
    @Override
    public LinkedHashMap<String, Utils.Pair<Object,Integer>> types() {
        return _types;
    }

    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

    public MM_2RW_MT(AlgoRunner _ar, AlgoContext _ax,
                     Frequency f, Words w, Bits b,
                     BankCount m, BankCount n, Words2DArray ws, Bits bP, Words wPP, WordsArray wc, WordsArray wr, Words wPPP, Bits p,
                     NumBanks numBanks,
                     Macro2DArray<MacroLike> type1, int type1_n,
                     MacroArray<MacroLike> type2, int type2_n,
                     MacroArray<MacroLike> type3, int type3_n,
                     MacroLike type4, int type4_n,
                     MacroLike type5, int type5_n
            ) {
        super(_ar, _ax, f, w, b);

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

        {
            // Keys type1 to type5 are inserted in this order, so iteration over types() follows
            // it.
            this._types = Utils.newLinkedHashMap();
            _types.put("type1",new Utils.Pair<>(type1, type1_n));
            _types.put("type2",new Utils.Pair<>(type2, type2_n));
            _types.put("type3",new Utils.Pair<>(type3, type3_n));
            _types.put("type4",new Utils.Pair<>(type4, type4_n));
            _types.put("type5",new Utils.Pair<>(type5, type5_n));
        }

    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    /**
     * Null until getMacroDynamicPower first runs, then holds the assembled result.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();

            // The NOOP capability gets a breakup built from the cell counts alone.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // RS and WS are one type5 read and one type5 write. RB is the larger single read of
            // type1 or type3. RR is the larger of m type1 reads plus a type2 read, and m type3
            // reads plus a type4 read. WB is the larger of a type1 write plus m−1 type1 reads plus
            // a type2 write, and the same sum using type3 and type4.
            DynamicPowerBreakup RS = AlgoUtils.dpb(type5,"1R",_c),  WS = AlgoUtils.dpb(type5,"1W",_c),
                                RB = AlgoUtils.max(AlgoUtils.dpb(type1,"1R",_c), AlgoUtils.dpb(type3,"1R",_c)),
                                RR = AlgoUtils.max(AlgoUtils.add(AlgoUtils.mult(m,AlgoUtils.dpb(type1,"1R",_c),_c),AlgoUtils.dpb(type2,"1R",_c),_c),
                                                   AlgoUtils.add(AlgoUtils.mult(m,AlgoUtils.dpb(type3,"1R",_c),_c),AlgoUtils.dpb(type4,"1R",_c),_c)),
                                WB = AlgoUtils.max(AlgoUtils.add(AlgoUtils.add(AlgoUtils.dpb(type1,"1W",_c), AlgoUtils.mult(ArithUtils.sub(m,1),AlgoUtils.dpb(type1,"1R",_c),_c),_c),AlgoUtils.dpb(type2,"1W",_c),_c),
                                                   AlgoUtils.add(AlgoUtils.add(AlgoUtils.dpb(type3,"1W",_c), AlgoUtils.mult(ArithUtils.sub(m,1),AlgoUtils.dpb(type3,"1R",_c),_c),_c),AlgoUtils.dpb(type4,"1W",_c),_c));

            // 1R costs one type5 read plus RB; 1W costs a type5 read and a type5 write plus WB.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"),  AlgoUtils.add(RS,RB,_c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"),  AlgoUtils.add(AlgoUtils.add(RS,WS,_c),WB,_c));

            // Suppose each breakup were one number: RS = 1, type1 read = 1, type2 read = 2, type3
            // read = 3, type4 read = 0.5 and m = 4. Then RB = 3 and RR = max(4 + 2, 12 + 0.5) =
            // 12.5, so 2R = 2 + max(6, 12.5) = 14.5.
            mdyn = mdyn.addForTotal(PortCapability.portCap("2R"),  AlgoUtils.add(AlgoUtils.mult(2,RS,_c),
                                                                  AlgoUtils.max(AlgoUtils.mult(2,RB,_c),RR),
                                                                  _c));
            // 1R1W adds two type5 reads, one type5 write, RB and WB.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"),AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2,RS,_c),WS,_c),RB,_c),WB,_c));
            // 2W is exactly twice the 1W cost.
            mdyn = mdyn.addForTotal(PortCapability.portCap("2W"),  AlgoUtils.mult(2,  AlgoUtils.add(AlgoUtils.add(RS,WS,_c),WB,_c),
                                                                  _c));

            // fill in missing totals from the read and write parts
            for (PortCapability pc : mdyn.portCapSet()) {
                // Only capabilities still lacking a total are filled: read plus write when both
                // exist, otherwise whichever one is present.
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc),
                                        w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, (r == null) ? w : ((w == null) ? r : r.add(w,_c)));
                }
            }

            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {

        // For example, if type5 takes 1 and types 1 to 4 take 2, 3, 1 and 2, the non-flopped
        // latency is 1 + 3 = 4.
        return AlgoUtils.add(type5.getLatency(),
                AlgoUtils.max(type1.getLatency(),type2.getLatency(),type3.getLatency(),type4.getLatency()));

    }


}

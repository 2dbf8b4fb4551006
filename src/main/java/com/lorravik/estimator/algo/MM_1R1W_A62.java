/*
 * Models a 1R1W memory macro built from three component macros: an array of type1 macros plus
 * single type2 and type3 macros, each paired with a count. It derives its per-port power and its
 * latency from those components. The component/count pairs in _types are the only state equality
 * and hashing look at. getMacroDynamicPower builds its port table once from the components' 1R and
 * 1W figures and caches it in _dpRef. getNonFloppedLatency adds type3's latency to the slower of
 * type1 and type2.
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

public class MM_1R1W_A62 extends MM_1R1W_ABSTRACT implements MacroLike {
    private final MacroArray<MacroLike>             type1;
    private final int                               type1_n;
    /**
     * Role labels attached to each component slot; they are static and the same for every
     * instance.
     */
    public static final Roles type1_roles = new Roles("BASE");

    private final MacroLike                         type2;
    private final int                               type2_n;
    public static final Roles type2_roles = new Roles("BASE","SPARE");

    private final MacroLike                         type3;
    private final int                               type3_n;
    public static final Roles type3_roles = new Roles("MT");

    private final BankCount                         n;
    private final WordsArray                        ws;
    private final Bits                              bP;
    private final Bits                              p;
    private final Words                             wP;
    private final NumBanks                          numBanks;
    private final Double                            gateCount; 
    /**
     * Holds each component macro with its count under the keys "type1", "type2" and "type3", in
     * that order. equals and hashCode read only this map, so n, ws, bP, p, wP, numBanks and
     * gateCount never affect equality.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    /**
     * Lazily filled caches for the hash of _types and for the finished power table; each is set on
     * the first request and reused after that.
     */
    private final AtomicReference<Integer>          _hashCodeRef = new AtomicReference<>();
    private final AtomicReference<MacroDynamicPower> _dpRef      = new AtomicReference<>();
    
    @Override
    public String getAlgo() {
        return "1R1W_A62";
    }

    @Override
    public String getActualAlgo() {
        return "1R1W_A62";
    }

    @Override
    public  List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Takes the superclass's list and appends _dpRef, so the cached power table is among the
        // references returned for cleanup before reporting.
        final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        // On the first call the hash is taken from _types and stored, so later calls skip
        // rehashing the components.
        if(hashCode == null) {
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
        // The classes must match exactly, so this class never equals an instance of another
        // MM_1R1W_ABSTRACT subclass, even when the _types maps are equal.
        if (getClass() != obj.getClass())
            return false;
        MM_1R1W_A62 _o = (MM_1R1W_A62) obj;
        return(this._types.equals(_o._types));
    }
    
    public MM_1R1W_A62(final AlgoRunner _ar,
                     final AlgoContext _ax,
                     final Frequency f,
                     final Words w, 
                     final Bits b,
                     final BankCount n,
                     final WordsArray ws,
                     final Bits bP,
                     final Bits p,
                     final Words wP,
                     final NumBanks numBanks,
                     final Double gateCount,
                     final MacroArray<MacroLike> type1,
                     final int type1_n,
                     final MacroLike type2,
                     final int type2_n,
                     final MacroLike type3,
                     final int type3_n
                     ) {
        super(_ar, _ax, f, w, b); // note that I override getGateCount, don't use it
        this.type1      = type1;
        this.type1_n    = type1_n;

        this.type2      = type2;
        this.type2_n    = type2_n;

        this.type3      = type3;
        this.type3_n    = type3_n;
        this.n          = n;
        this.ws         = ws;
        this.bP         = bP;
        this.p          = p;
        this.wP         = wP;
        this.numBanks   = numBanks;
        this.gateCount  = gateCount;

        this._types     = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
        _types.put("type2", new Utils.Pair<>(type2, type2_n));
        _types.put("type3", new Utils.Pair<>(type3, type3_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if(mdyn == null) {
            mdyn = new MacroDynamicPower();
            final CellCountBreakup _c = getCellCountBreakup();

            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));// + leakage?
            
            // RS is type3's read figure and WS is type3's write figure doubled by AlgoUtils.mult.
            // RB and WB are the larger of the type1 and type2 figures, so only the costlier of
            // those two components counts.
            final DynamicPowerBreakup RS  = AlgoUtils.dpb(type3, "1R", _c);
            final DynamicPowerBreakup WS  = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c),_c);
            final DynamicPowerBreakup RB  = AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c));
            final DynamicPowerBreakup WB  = AlgoUtils.max(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c));

            // Totals are set directly here: 1R is RS+RB, 1W is RS+WB+WS, and 1R1W is RS twice plus
            // RB, WB and WS. Treat each breakup as one number and take RS=1, RB=4, WB=5 and a
            // type3 write of 1.5, so WS=3. The totals are then 1R=5, 1W=9 and 1R1W=1+1+4+5+3=14.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"    ), AlgoUtils.add(RS, RB, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"    ), AlgoUtils.add(AlgoUtils.add(RS,WB,_c), WS, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"  ), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS,RS,_c),RB,_c),WB,_c),WS,_c));

            // where no total is set, derive it from the read and write parts
            for(PortCapability pc : mdyn.portCapSet()) {
                // 1R, 1W and 1R1W already have totals and are skipped. For any other entry, if the
                // read or write side is null the total is the other side, and if both are null the
                // total stays null.
                if(mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r==null? w : w==null ? r : r.add(w, _c));
                }
            }
            // The table is stored only after every entry is filled.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // With type1 at 3, type2 at 5 and type3 at 2, the slower of the first two is 5, and adding
        // 2 gives 7.
        return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type2.getLatency()), type3.getLatency());
    }

    @Override
    public String toString() {
        // The AtomicReference fields print what they currently hold, so the hash and power table
        // show as null until they are first computed.
        return "MM_1R1W_A62(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", p=" + this.p + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount()
        + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
    }

    @Override
    public NumBanks getNumBanks() {
        // Returns the numBanks given to the constructor; getGateCount below returns gateCount the
        // same way.
        return numBanks;
    }

    @Override
    public Double getGateCount() {
        return gateCount;
    }
}

/*
 * Models a composite macro built from three sub-macro types, each with a count, and estimates its
 * dynamic power per port capability and its latency from those sub-macros. The constructor records
 * each type and its count in an ordered map, and equality and the lazily cached hash code depend
 * only on that map. getMacroDynamicPower builds all per-capability breakups on its first call by
 * combining the sub-macros' 1R and 1W breakups with max, add and mult. It then caches the result
 * in an atomic reference, which is also reported among the references to clean up before
 * reporting.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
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

public class MM_1R4W_A210 extends MM_1R4W_ABSTRACT implements MacroLike {
    
    /**
     * type1 is held as a MacroArray here, yet it is passed to dpb and asked for getLatency in the
     * same way as the single type2 and type3 macros.
     */
    private final MacroArray<MacroLike> type1;
    private final int type1_n;
    /**
     * Static role labels for each slot; only type2 carries two roles, BASE and SPARE.
     */
    public final static Roles type1_roles = new Roles("BASE");
    private final MacroLike type2;
    private final int type2_n;
    public final static Roles type2_roles = new Roles("BASE", "SPARE");
    private final MacroLike type3;
    private final int type3_n;
    public final static Roles type3_roles = new Roles("MT");
    /**
     * n, ws, bP, wP and p are stored by the constructor and read in this class only by toString.
     */
    private final BankCount n;
    private final WordsArray ws;
    private final Bits bP;
    private final Words wP;
    private final Bits p;
    private final NumBanks numBanks;
    private final Double gateCount;
    /**
     * Maps slot name to (macro, count) in the order type1, type2, type3; equals and hashCode look
     * only at this map, so the fields passed to the parent, and n, ws and the rest, play no part
     * in identity.
     */
    private final LinkedHashMap<String,Pair<Object,Integer>> _types;
    /**
     * Null until the first hashCode call, then reused as is, so the map's contents must stay
     * unchanged after it is first hashed.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
    /**
     * Holds the power result after its first computation; allRefsToCleanupBeforeReporting exposes
     * it.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = 
        new AtomicReference<MacroDynamicPower>();

    @Override public String getAlgo() {
        return "1R4W_A210";
    }
    @Override public String getActualAlgo() {
        return "1R4W_A210";
    }
    
    /**
     * Starts from the parent's references and adds this class's power cache.
     */
    @Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = 
            Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }
    
    @Override public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }
    
    @Override public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass or sibling instance with an equal types map
        // still compares unequal.
        if (getClass() != obj.getClass())
            return false;
        MM_1R4W_A210 other = (MM_1R4W_A210) obj;
        return _types.equals(other._types);
    }
    /**
     * Only f, w and b go to the parent; the three macros and counts are also copied into _types,
     * which fixes the map's insertion order.
     */
    public MM_1R4W_A210(
            AlgoRunner _ar,AlgoContext _ax,
            Frequency f, Words w, Bits b, 
            BankCount n,
            WordsArray ws,
            Bits bP,
            Words wP,Bits p,
            NumBanks numBanks, Double gateCount,
            MacroArray<MacroLike> type1,int type1_n,
            MacroLike type2,int type2_n,
            MacroLike type3,int type3_n) {
        super(_ar,_ax,f,w,b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.type3 = type3;
        this.type3_n = type3_n;
        this.n=n;
        this.ws = ws;
        this.bP=bP;
        this.wP=wP;
        this.p=p;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        this._types = Utils.newLinkedHashMap();
        this._types.put("type1", new Pair<Object,Integer>(type1, type1_n));
        this._types.put("type2", new Pair<Object,Integer>(type2, type2_n));
        this._types.put("type3", new Pair<Object,Integer>(type3, type3_n));
    }

    @Override public LinkedHashMap<String,Pair<Object,Integer>> types() {
        return _types;
    }
        
    /**
     * Two callers that find the cache empty at the same time may each compute the result, and the
     * later set call replaces the earlier one.
     */
    @Override public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            
            CellCountBreakup _c = getCellCountBreakup();
            // NOOP gets a breakup built from the cell counts alone, with no sub-macro term.
            mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));
            // dpb receives each sub-macro, a capability name and this macro's cell-count breakup
            // _c; every later add and mult receives the same _c.
            DynamicPowerBreakup RB = dpb(type1, "1R", _c);
            DynamicPowerBreakup WB = dpb(type1, "1W", _c);
            DynamicPowerBreakup RC = dpb(type2, "1R", _c);
            DynamicPowerBreakup WC = dpb(type2, "1W", _c);
            DynamicPowerBreakup RS = dpb(type3, "1R", _c);
            DynamicPowerBreakup WS = dpb(type3, "1W", _c);
            
            DynamicPowerBreakup mb = max(WB,WC);

            // 1R is max(RB,RC) + RS; for example, with RB=4, RC=6 and RS=2 treated as plain
            // numbers, 6 + 2 = 8.
            mdyn = mdyn.addForTotal(portCap("1R"), 
                add(max(RB,RC), RS, _c)
                    );
            // 1W is max(WB,WC) + RS + WS.
            mdyn = mdyn.addForTotal(portCap("1W"), 
                add(add(max(WB,WC),RS,_c),WS,_c)
            );
            // For k writes (k = 2, 3, 4), every 1W term is multiplied by k; with WB=5, WC=3, RS=2
            // and WS=1, 2W = 10 + 4 + 2 = 16.
            mdyn = mdyn.addForTotal(portCap("2W"), 
                add(
                    add(
                        mult(2, max(WB,WC), _c), 
                        mult(2, RS, _c), _c),
                    mult(2, WS, _c),
                    _c)
            );
            mdyn = mdyn.addForTotal(portCap("3W"), 
                add(
                    add(
                        mult(3, max(WB,WC), _c), 
                        mult(3, RS, _c), _c),
                    mult(3, WS, _c),
                    _c)
            );
            mdyn = mdyn.addForTotal(portCap("4W"), 
                add(
                    add(
                        mult(4, max(WB,WC), _c), 
                        mult(4, RS, _c), _c),
                    mult(4, WS, _c),
                    _c)
            );
            // Fits the 1RkW pattern below with k=1: max(RB,RC) + max(WB,WC) + RS + RS + WS.
            mdyn = mdyn.addForTotal(portCap("1R1W"), 
                add(
                    add(
                        add(
                            add(
                                max(RB,RC), 
                                mult(1, max(WB,WC), _c), _c),
                            RS, _c),
                        RS, _c),
                    WS, _c)
            );
            // The 1R part, max(RB,RC) + RS, plus k times the write terms; for k=2: max(RB,RC) +
            // 2·max(WB,WC) + 3·RS + 2·WS.
            mdyn = mdyn.addForTotal(portCap("1R2W"), 
                add(
                    add(
                        add(
                            add(
                                max(RB,RC), 
                                mult(2, max(WB,WC), _c), _c),
                            RS, _c),
                        mult(2, RS, _c), _c),
                    mult(2, WS, _c), _c)
            );
            mdyn = mdyn.addForTotal(portCap("1R3W"), 
                add(
                    add(
                        add(
                            add(
                                max(RB,RC), 
                                mult(3, max(WB,WC), _c),
                                _c),
                            RS, _c),
                        mult(3, RS, _c),
                        _c),
                    mult(3, WS, _c),
                    _c
                )
            );
            mdyn = mdyn.addForTotal(portCap("1R4W"), 
                add(
                    add(
                        add(
                            add(
                                max(RB,RC), 
                                mult(4, max(WB,WC), _c),
                                _c),
                            RS, _c),
                        mult(4, RS, _c),
                        _c),
                    mult(4, WS, _c),
                    _c
                )
            );
            // derive any missing total from its read and write parts
            for (PortCapability pc : mdyn.portCapSet()) {
                // Fills a total only where none is set, using the read part, the write part or
                // their sum; if both parts are null, the stored total is null.
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc,
                        r == null ? w : w == null ? r : r.add(w,_c));
                }
            }
            // Later calls return this object without recomputing it.
            _dpRef.set(mdyn);
        }
        
        return mdyn;
    }
    @Override public Latency getNonFloppedLatency() {
        // Uses the slower of type1 and type2, then adds type3; this follows the max-then-add shape
        // of the 1R power term.
        return add(max(type1.getLatency(),type2.getLatency()),type3.getLatency()); 
    }
    /**
     * Reads numBanks and gateCount through their getters and prints both atomic references
     * themselves, not the values they hold.
     */
    @Override public String toString() {
        return "MM_1R4W_A210(type1=" + this.type1 + ", type1_n=" + this.type1_n +
            ", type2=" + this.type2 + ", type2_n=" + this.type2_n +
            ", type3=" + this.type3 + ", type3_n=" + this.type3_n +
            ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", wP=" +
            this.wP + ", p=" + this.p + ", numBanks=" + this.getNumBanks() +
            ", gateCount=" + this.getGateCount() + ", _types=" + this._types +
            ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
    }

    @Override public NumBanks getNumBanks() {
        return numBanks;
    }
    @Override public Double getGateCount() {
        return gateCount;
    }
}

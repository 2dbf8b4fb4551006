/*
 * Models a 1R1W memory macro built from an array of type1 macros and a single type2 macro, each
 * paired with a count. It derives its per-port power and its latency from those two components.
 * The pairs in _types are the only state equality and hashing use. getMacroDynamicPower fills
 * separate read and write parts for each port, derives the totals from those parts, and caches the
 * finished table in _dpRef. getNonFloppedLatency is the slower of the two components.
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

public class MM_1R1W_A621 extends MM_1R1W_ABSTRACT implements MacroLike {
    private final MacroArray<MacroLike>             type1;
    private final int                               type1_n;
    public static final Roles type1_roles = new Roles("BASE");

    private final MacroLike                         type2;
    private final int                               type2_n;
    /**
     * Static role labels for the component slots; they are shared by all instances.
     */
    public static final Roles type2_roles = new Roles("UNDEFINED");

    private final BankCount                         n;
    private final WordsArray                        ws;
    private final Bits                              bP;
    private final Bits                              p;
    private final Words                             wP;
    private final NumBanks                          numBanks;
    private final Double                            gateCount; 
    /**
     * Maps "type1" and "type2" to each macro with its count. equals and hashCode look only at this
     * map, so n, ws, bP, p, wP, numBanks and gateCount do not affect equality.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    /**
     * Caches for the hash and the power table; each is filled on first request.
     */
    private final AtomicReference<Integer>          _hashCodeRef = new AtomicReference<>();
    private final AtomicReference<MacroDynamicPower> _dpRef       = new AtomicReference<>();
    
    @Override
    public String getAlgo() {
        return "1R1W_A621";
    }

    @Override
    public String getActualAlgo() {
        return "1R1W_A621";
    }

    @Override
    public  List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Appends _dpRef to the superclass's references, so the cached table is among those
        // returned for cleanup before reporting.
        final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        // Computed once from _types and then served from the cache.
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
        // The classes must match exactly, so equal _types in another subclass still gives false.
        if (getClass() != obj.getClass())
            return false;
        MM_1R1W_A621 _o = (MM_1R1W_A621) obj;
        return(this._types.equals(_o._types));
    }
    
    public MM_1R1W_A621(final AlgoRunner _ar,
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
                     final int type2_n
                     ) {
        super(_ar, _ax, f, w, b); // note that I override getGateCount, don't use it
        this.type1      = type1;
        this.type1_n    = type1_n;

        this.type2      = type2;
        this.type2_n    = type2_n;

        this.n          = n;
        this.ws         = ws;
        this.bP         = bP;
        this.p          = p;
        this.wP         = wP;
        this.numBanks   = numBanks;
        this.gateCount  = gateCount; // note that I override getGateCount, don't use it
        this._types     = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
        _types.put("type2", new Utils.Pair<>(type2, type2_n));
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
            
            // RB and WB are type1's read and write figures. RSC is type2's read figure, and WSC is
            // type2's write figure doubled by AlgoUtils.mult.
            final DynamicPowerBreakup RB  = AlgoUtils.dpb(type1, "1R", _c);
            final DynamicPowerBreakup WB  = AlgoUtils.dpb(type1, "1W", _c);
            final DynamicPowerBreakup RSC = AlgoUtils.dpb(type2, "1R", _c);
            final DynamicPowerBreakup WSC = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c),_c);

            // A 1R port has only a read part; its write part is explicitly null, so the loop below
            // takes the read part as the total.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R" ), AlgoUtils.add(RSC,RB,_c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R" ), null);
            
            mdyn = mdyn.addForRead(PortCapability.portCap("1W" ), null);
            // The 1W write part adds RSC to whichever of WB and WSC is larger. With RSC=1, WB=5
            // and a type2 write of 1.5 (so WSC=3), it is 1+max(5,3)=6.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W" ), AlgoUtils.add(RSC, AlgoUtils.max(WB,WSC), _c));

            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W" ), AlgoUtils.add(RSC, RB, _c));
            // A 1R1W port has both parts: the read part is RSC+RB and the write part is
            // RSC+WB+WSC.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W" ), AlgoUtils.add(AlgoUtils.add(RSC, WB, _c),WSC,_c));

            // where no total is set, derive it from the read and write parts
            for(PortCapability pc : mdyn.portCapSet()) {
                // No port gets a total above, so each total comes from its parts. With RSC=1,
                // RB=4, WB=5 and WSC=3, the totals are 1R=5, 1W=6 and 1R1W=(1+4)+(1+5+3)=14. If
                // both parts are null, the total stays null.
                if(mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r==null? w : w==null ? r : r.add(w, _c));
                }
            }
            // The table is cached only once every port has its total.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // The slowest component sets the latency; with type1 at 3 and type2 at 5, the result is 5.
        return AlgoUtils.max(type1.getLatency(), type2.getLatency());
    }

    @Override
    public String toString() {
        // The cached hash and power table print as null until they are first requested.
        return "MM_1R1W_A621(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", p=" + this.p + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount()
        + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
    }

    @Override
    public NumBanks getNumBanks() {
        // Returns the numBanks given to the constructor; getGateCount below does the same for
        // gateCount.
        return numBanks;
    }

    @Override
    public Double getGateCount() {
        return gateCount;
    }
}

/*
 * Models a 1R1W memory macro built from an array of type1 macros and a single type2 macro, each
 * with a count. It also carries a further Bits value, bPP, that toString prints. Equality and
 * hashing depend only on the macro/count pairs in _types. getMacroDynamicPower builds read and
 * write parts for each port, turns them into totals, and caches the result in _dpRef.
 * getNonFloppedLatency is the slower of type1 and type2.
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

public class MM_1R1W_A721 extends MM_1R1W_ABSTRACT implements MacroLike {
    private final MacroArray<MacroLike>             type1;
    private final int                               type1_n;
    public static final Roles type1_roles = new Roles("BASE");

    private final MacroLike                         type2;
    private final int                               type2_n;
    /**
     * Static role labels for each component slot; they are the same for all instances.
     */
    public static final Roles type2_roles = new Roles("UNDEFINED");

    private final BankCount                         n;
    private final WordsArray                        ws;
    private final Bits                              bP;
    private final Bits                              p;
    private final Words                             wP;
    private final Bits                              bPP;
    private final NumBanks                          numBanks;
    private final Double                            gateCount; 
    /**
     * Keys "type1" and "type2" map to each macro with its count. Only this map feeds equals and
     * hashCode, so bPP, n, ws, bP, p, wP, numBanks and gateCount never change equality.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    /**
     * Both caches start empty and are filled by the first call to hashCode or
     * getMacroDynamicPower.
     */
    private final AtomicReference<Integer>          _hashCodeRef = new AtomicReference<>();
    private final AtomicReference<MacroDynamicPower> _dpRef       = new AtomicReference<>();
    
    @Override
    public String getAlgo() {
        return "1R1W_A721";
    }

    @Override
    public String getActualAlgo() {
        return "1R1W_A721";
    }

    @Override
    public  List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Adds _dpRef to the superclass's references, so the cached power table is among those
        // returned for cleanup before reporting.
        final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        // The first call hashes _types and stores the result; later calls return the stored value.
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
        // The classes must match exactly, so another subclass with the same _types is not equal to
        // this one.
        if (getClass() != obj.getClass())
            return false;
        MM_1R1W_A721 _o = (MM_1R1W_A721) obj;
        return(this._types.equals(_o._types));
    }
    
    public MM_1R1W_A721(final AlgoRunner _ar,
                     final AlgoContext _ax,
                     final Frequency f,
                     final Words w, 
                     final Bits b,
                     final BankCount n,
                     final WordsArray ws,
                     final Bits bP,
                     final Bits p,
                     final Words wP,
                     final Bits bPP,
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
        this.bPP        = bPP;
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
            
            // RB and WB come from type1, RSC is type2's read figure, and WSC is type2's write
            // figure doubled by AlgoUtils.mult.
            final DynamicPowerBreakup RB  = AlgoUtils.dpb(type1, "1R", _c);
            final DynamicPowerBreakup WB  = AlgoUtils.dpb(type1, "1W", _c);
            final DynamicPowerBreakup RSC = AlgoUtils.dpb(type2, "1R", _c);
            final DynamicPowerBreakup WSC = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c),_c);

            // A 1R port gets only a read part, RSC+RB; its write part is null, so its total
            // becomes the read part.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R" ), AlgoUtils.add(RSC,RB,_c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R" ), null);
            
            mdyn = mdyn.addForRead(PortCapability.portCap("1W" ), null);
            // The 1W write part is RSC plus the larger of WB and WSC. For example, RSC=1, WB=5 and
            // a type2 write of 1.5 (WSC=3) give 1+5=6.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W" ), AlgoUtils.add(RSC, AlgoUtils.max(WB,WSC), _c));

            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W" ), AlgoUtils.add(RSC, RB, _c));
            // A 1R1W port carries both parts, and the loop below sums them into its total.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W" ), AlgoUtils.add(AlgoUtils.add(RSC, WB, _c),WSC,_c));

            // where no total is set, derive it from the read and write parts
            for(PortCapability pc : mdyn.portCapSet()) {
                // Totals come only from this loop. Taking RSC=1, RB=4, WB=5 and WSC=3, the totals
                // are 1R=5, 1W=6 and 1R1W=(1+4)+(1+5+3)=14. A port with both parts null keeps a
                // null total.
                if(mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r==null? w : w==null ? r : r.add(w, _c));
                }
            }
            // The table goes into the cache only after every total is derived.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // For example, type1 at 3 and type2 at 5 give a latency of 5.
        return AlgoUtils.max(type1.getLatency(), type2.getLatency());
    }

    @Override
    public String toString() {
        // The cached fields print their current contents, which are null before first use.
        return "MM_1R1W_A721(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", p=" + this.p + ", wP=" + this.wP + ", bPP=" + this.bPP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount()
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

/*
 * Models a macro built from an array of type1 macros together with their count; the power and
 * latency figures are derived from those macros. Equality and hashing look only at the _types map,
 * which holds the type1 array and count under one key. Dynamic power is computed on first request,
 * cached in _dpRef, and that reference is reported in the list of refs to clear before reporting.
 * Latency is the maximum over the type1 macros' latencies.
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

public class MM_9R9W1p_P604 extends MM_9R9W1p_ABSTRACT implements MacroLike {

        /**
         * The type1 array and its count are stored here and also recorded together in _types,
         * which is what equals and hashCode compare.
         */
        private final MacroArray<MacroLike> type1;        private final int type1_n;
        public static final Roles type1_roles = new Roles( "BASE" );


    @Override
    public String getAlgo() { return "9R9W1p_P604"; }

    @Override
    public String getActualAlgo() { return "9R9W1p_P604"; }


    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Builds a list from the parent's references and appends _dpRef, so the cached dynamic
        // power is also in the set of refs to clear.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }


    private final BankCount n; private final WordsArray ws;     private final Bits bP;
        private final Words wP;         private final NumBanks numBanks;
	    private final Double gateCount;

    private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types;
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

    @Override
    public int hashCode() {
        // The hash is computed from _types on first use and then reused; two threads racing here
        // both compute the same value, so either write is fine.
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // An exact class match is required, so an instance of any subclass never compares equal to
        // this class.
        if (getClass() != obj.getClass()) return false;
        MM_9R9W1p_P604 other = (MM_9R9W1p_P604) obj;
        // Only type1 and type1_n, through _types, decide equality; n, ws, bP, wP, numBanks and
        // gateCount are not compared.
        return _types.equals(other._types);
    }


    

    /**
     * Stays null until getMacroDynamicPower first builds the power table.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
    

    public MM_9R9W1p_P604(
        final AlgoRunner _ar, final AlgoContext _ax,
        final Frequency f, final Words w, final Bits b, final BankCount n, final WordsArray ws, final Bits bP, final Words wP,
	    final NumBanks numBanks, final Double gateCount,
            final MacroArray<MacroLike> type1, final int type1_n
    ) {
        // The base class receives f, w and b; the remaining parameters are kept only in this
        // class.
        super(_ar, _ax, f, w, b);

        this.type1 = type1; this.type1_n = type1_n; 

        this.n = n; this.ws = ws; this.bP = bP; this.wP = wP; this.numBanks = numBanks; 
        this.gateCount = gateCount;

        this._types = Utils.newLinkedHashMap();
        // The single entry maps the key "type1" to the pair (array, count), and types() exposes
        // this same map.
        this._types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
    }

    
    @Override public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // If two threads both find the cache empty, each builds a table and the later set wins.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();
            //first do NOOP
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // One read and one write breakup are taken from the type1 macros; every combined
            // capability below is built from these two.
            DynamicPowerBreakup RB = AlgoUtils.<MacroLike>dpb(type1, "1R", _c);
            DynamicPowerBreakup WB = AlgoUtils.<MacroLike>dpb(type1, "1W", _c);
            
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), RB);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), WB);
            // Totals combine the base values, e.g. RB=3 and WB=5 give 1R1W=8, 2W=10 and
            // 1R2W=3+10=13.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(RB, WB, _c));
            
            mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2, WB, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(RB, AlgoUtils.mult(2, WB, _c), _c));

           //for other port capabilities, we calculate total power as the sum of power for
           //read and power for write.
            for (PortCapability pc: mdyn.portCapSet()) {
               // Only capabilities still lacking a total are filled in: if only read exists it is
               // used, if only write exists it is used, if both exist they are summed, and if both
               // are null the total stays null.
               if (mdyn.getForTotal(pc) == null) {
                  DynamicPowerBreakup r = mdyn.getForRead(pc);
                  DynamicPowerBreakup w = mdyn.getForWrite(pc);
                  mdyn = mdyn.addForTotal(pc, (r==null) ? w : ((w==null) ? r : r.add(w, _c)));
               } 
            }
            //now that the powerBreakup for all port capabilities are set, time to set 
            //mdyn to a memoized reference.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    //the non-flopped latency is the maximum latency of the type1 macros

    @Override public Latency getNonFloppedLatency() {
        // The type1 latencies are reduced to their maximum.
        return AlgoUtils.max(type1.getLatency());
    }

    @Override
    public String toString() {
        // numBanks and gateCount are printed through their getters.
        return "MM_9R9W1p_P604(type1=" + type1 + ", type1_n=" + type1_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP
                + ", wP=" + wP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types
                + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
    }

    	@Override 	public NumBanks getNumBanks() { return numBanks; }
	/**
	 * gateCount is returned as given and may be null.
	 */
	@Override 	public Double getGateCount     () { return gateCount; }

}

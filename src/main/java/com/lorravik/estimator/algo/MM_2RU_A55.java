/*
 * Models a 2RU memory assembled from an array of type1 macros and a single type2 macro, each
 * registered with its instance count in an ordered type map. That map alone drives equality and
 * the hash code. Dynamic power is derived on first request from per-port read and write breakups
 * of the two parts, then cached in an atomic reference that is also added to the references
 * returned for cleanup before reporting. Latency is one stage more than the slower of the two
 * parts.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;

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

import lombok.Getter;
import lombok.ToString;

/** Macro for a 2RU memory built from a type1 macro array and a type2 macro.
 */
@ToString
public class MM_2RU_A55 extends MM_2RU_ABSTRACT implements MacroLike {
    
    /** First read-write macro. */
    private final MacroArray<MacroLike> type1;
    
    /** Number of instances of type1 macro.*/
    private final int type1_n;
    
    /**
     * Role label for the type1 part; type2 carries a different label.
     */
    public static final Roles type1_roles = new Roles("BASE");
    
    /** Second read-write macro. */
    private final MacroLike type2;
    
    /** Number of instances of type2 macro.*/
    private final int type2_n;
    
    public static final Roles type2_roles = new Roles("UNDEFINED");
    
    private final BankCount n;
        
    private final WordsArray ws;
                
    private final Bits bP;
    
    private final Words wP;
        
    @Getter
    private final NumBanks numBanks;
    
    @Getter
    private final Double gateCount;
    
    /**
     * Keyed "type1" then "type2", each paired with its instance count; equals and hashCode read
     * nothing else, so two instances with the same parts and counts compare equal even when
     * frequency, banks or gate count differ.
     */
    private final LinkedHashMap<String, Pair<Object, Integer>> _types;
    
    // To alleviate re-computation.
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
    /**
     * Null until getMacroDynamicPower first builds the table; afterwards holds that table for
     * reuse.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
    
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
        // Only the power cache is added to the superclass's list; the cached hash code is not
        // listed.
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public String getAlgo() {
        return "2RU_A55";
    }

    @Override
    public String getActualAlgo() {
        return "2RU_A55";
    }

    @Override
    public int hashCode() {
        Integer hashCode;
        // Lazy: the first call hashes _types and stores the value, later calls reuse it, which
        // relies on _types staying unchanged after construction.
        if ((hashCode = _hashCodeRef.get()) == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so this never equals a wrapper or another 2RU variant even when their
        // type maps match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MM_2RU_A55 other = (MM_2RU_A55) obj;
        return _types.equals(other._types);
    }
    
    public MM_2RU_A55(AlgoRunner _alr, AlgoContext _ax, 
            Frequency frequency, Words words, Bits bits, BankCount bankCount,
            WordsArray ws, Bits bP, Words wP,
            NumBanks numBanks, Double gateCount,
            MacroArray<MacroLike> type1, int type1_n,
            MacroLike type2, int type2_n) {
        // The superclass receives frequency, words and bits; bankCount is kept here as n.
        super(_alr, _ax, frequency, words, bits);
        this.type1 = type1; this.type1_n = type1_n;
        this.type2 = type2; this.type2_n = type2_n;
        this.n = bankCount;
        this.ws = ws;
        this.bP = bP;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        
        _types = newLinkedHashMap();
        _types.put("type1", new Pair<Object, Integer>(type1, type1_n));
        _types.put("type2", new Pair<Object, Integer>(type2, type2_n));
    }

    @Override
    public LinkedHashMap<String, Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // Built once per instance; an empty cache triggers the full computation, stored only after
        // every capability has been filled.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            final CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            
            // RB and WB are type1's single-port read and write breakups; RC and WC are the same
            // for type2.
            final DynamicPowerBreakup RB = dpb(type1, "1R", _c);
            final DynamicPowerBreakup WB = dpb(type1, "1W", _c);
            final DynamicPowerBreakup RC = dpb(type2, "1R", _c);
            final DynamicPowerBreakup WC = dpb(type2, "1W", _c);
            // A read costs two reads of each part, 2·RB + 2·RC, and 2R is given the same value as
            // 1R.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"),
                                    add(mult(2,RB,_c),mult(2,RC,_c),_c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("2R"),
                                    add(mult(2,RB,_c),mult(2,RC,_c),_c));
            // Read-update adds one write to each part on top of those reads: 1RU = 2·RB + 2·RC +
            // WB + WC, and 2RU receives the identical sum.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1RU"),
                                    add(add(add(mult(2,RB,_c),mult(2,RC,_c),_c), WB, _c), WC, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("2RU"),
                                    add(add(add(mult(2,RB,_c),mult(2,RC,_c),_c), WB, _c), WC, _c));
            
            // For remaining PCs.
            for (PortCapability pc : mdyn.portCapSet()) {
                // A capability in the set that still lacks a total gets one from its read and
                // write breakups: whichever is present if only one is, their sum if both are, null
                // if neither.
                if (mdyn.getForTotal(pc) == null) {
                    final DynamicPowerBreakup readBreakup = mdyn.getForRead(pc);
                    final DynamicPowerBreakup writeBreakup = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, (readBreakup == null) ? writeBreakup :
                            (writeBreakup == null) ? readBreakup :
                                readBreakup.add(writeBreakup, _c));
                }
            }
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // One more than the slower part, e.g. type1 latency 2 and type2 latency 3 give 4.
        return add(max(type1.getLatency(), type2.getLatency()), 1);
    }
}

/*
 * Models a 2RU memory built from one kind of part, type1, used type1_n times, with equality and
 * hashing driven only by a one-entry type map. Dynamic power is built on first request by
 * recording type1's read and write breakups separately for each read-update capability, then
 * giving every capability without a total the combination of its read and write. The result is
 * cached in an atomic reference that is exposed for cleanup alongside the superclass's references.
 * Latency is taken straight from type1.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;

import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.NumBanks;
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

/** Macro for a 2RU memory built from a single type1 macro.
 */
@ToString
public class MM_2RU_B41 extends MM_2RU_ABSTRACT implements MacroLike {
    
    /** Read-write macro. */
    private final MacroLike type1;
    
    /** Number of instances of type1 macro.*/
    private final int type1_n;
    
    /**
     * Role label for the single type1 part.
     */
    public static final Roles type1_roles = new Roles("BASE");
    
    private final BankCount n;
            
    private final Bits bP;
    
    private final Words wP;
        
    @Getter
    private final NumBanks numBanks;
    
    @Getter
    private final Double gateCount;
    
    /**
     * Single entry "type1" paired with its count; equals and hashCode compare only this map.
     */
    private final LinkedHashMap<String, Pair<Object, Integer>> _types;
    
    // To alleviate re-computation.
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
    /**
     * Null until the first power query, then holds the built table.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
        
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
        // Only the power cache joins the superclass's references; the cached hash code does not.
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public String getAlgo() {
        return "2RU_B41";
    }

    @Override
    public String getActualAlgo() {
        return "2RU_B41";
    }

    @Override
    public int hashCode() {
        Integer hashCode;
        // First call hashes _types and caches the value; later calls return the cached value.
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
        // Exact class match, so wrappers and other 2RU variants are never equal to this.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MM_2RU_B41 other = (MM_2RU_B41)obj;
        return _types.equals(other._types);
    }
    
    public MM_2RU_B41(AlgoRunner _alr, AlgoContext _ax,
            Frequency frequency, Words words, Bits bits, BankCount bankCount, 
            Bits bP, Words wP,
            NumBanks numBanks, Double gateCount,
            MacroLike type1, int type1_n) {
        super(_alr, _ax, frequency, words, bits);
        this.type1 = type1; this.type1_n = type1_n;
        this.n = bankCount;
        this.bP = bP;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        
        _types = newLinkedHashMap();
        _types.put("type1", new Pair<Object, Integer>(type1, type1_n));
    }

    @Override
    public LinkedHashMap<String, Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            final CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            
            // Here reads and writes are stored separately rather than as a total: 1RU gets one
            // type1 read and one type1 write.
            mdyn = mdyn.addForRead(PortCapability.portCap("1RU"), dpb(type1,"1R",_c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1RU"), dpb(type1,"1W",_c));
            // 2RU doubles both sides: read = 2·(type1 1R), write = 2·(type1 1W).
            mdyn = mdyn.addForRead(PortCapability.portCap("2RU"), mult(2, dpb(type1,"1R",_c), _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2RU"), mult(2, dpb(type1,"1W",_c), _c));
    
            // For remaining PCs.
            for (PortCapability pc : mdyn.portCapSet()) {
                // Fills missing totals, e.g. 2RU ends with 2·1R + 2·1W; with only one side present
                // that side is used alone.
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
        // No extra stage is added, unlike the two-part A55 variant.
        return type1.getLatency();
    }
}

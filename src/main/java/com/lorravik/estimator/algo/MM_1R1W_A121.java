/*
 * Models a 1R1W macro made from an array of base macros (type1) plus one extra macro (type2), and
 * derives latency and per-port dynamic power from both. For each port, power is set as separate
 * read and write parts, and a total is then formed from those parts for any port that has none.
 * Equality and hashing depend only on the types map holding both entries and their counts. The
 * hash and the dynamic power are each computed on first call and cached in atomic references, and
 * the power cache is listed for cleanup before reporting.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class MM_1R1W_A121 extends MM_1R1W_ABSTRACT implements MacroLike {

    private final MacroArray<MacroLike> type1; public static final Roles type1_roles = new Roles("BASE");
    private final int type1_n;
    
    /**
     * A single macro rather than an array, tagged with the UNDEFINED role; type2_n is the count
     * stored with it in the types map.
     */
    private final MacroLike type2; public static final Roles type2_roles = new Roles("UNDEFINED");
    private final int type2_n;

    private final BankCount n;
    
    private final WordsArray ws;
    
    private final Bits bP;
    
    private final Bits p;
    
    private final Words wP;
    
    @Getter private final NumBanks numBanks;
    
    @Getter private final Double gateCount;
    
    private final LinkedHashMap<String, Pair<Object, Integer>> _types;
    
    @Override
    public String getAlgo() {
        return "1R1W_A121";
    }

    @Override
    public String getActualAlgo() {
        return "1R1W_A121";
    }
    
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Adds only the dynamic-power cache to the superclass refs.
        ret.add(_dpRef);
        return ret;
    }
    
    @EqualsAndHashCode.Exclude
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    
    /**
     * Caches the hash of the two-entry types map; repeated first calls give the same value while
     * the map is unchanged.
     */
    @Override public int hashCode() { Integer hashCode = _hashCodeRef.get(); if (hashCode == null) { hashCode = _types.hashCode(); _hashCodeRef.set(hashCode); } return hashCode;}
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        MM_1R1W_A121 other = (MM_1R1W_A121) obj;
        // Two instances are equal only when both the type1 and type2 entries, counts included,
        // match; every other field is ignored.
        return _types.equals(other._types);
    }
    
    public MM_1R1W_A121(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, final BankCount n, final WordsArray ws, final Bits bP, final Bits p, final Words wP, final NumBanks numBanks, final Double gateCount, final MacroArray<MacroLike> type1, final int type1_n, final MacroLike type2, final int type2_n) {
        super(_ar, _ax, f, w, b);
        
        this.type1 = type1;
        this.type1_n = type1_n;
        
        this.type2 = type2;
        this.type2_n = type2_n;
        
        this.n = n;
        
        this.ws = ws;
        
        this.bP = bP;
        
        this.p = p;
        
        this.wP = wP;
        
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        
        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Pair<>(type1, type1_n));
        
        // The LinkedHashMap keeps type1 before type2 when iterated.
        _types.put("type2", new Pair<>(type2, type2_n));
        
    }
    
    @SuppressWarnings("unchecked")
    @Override public LinkedHashMap<String, Pair<Object, Integer>> types() {
        // Returns the internal map itself, so changing it would change equality and leave the
        // cached hash stale.
        return _types;
    }
    
    @EqualsAndHashCode.Exclude
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
    
    @Override
    public Latency getNonFloppedLatency() {
        // Slowest of every type1 base macro and the type2 macro.
        return AlgoUtils.max(type1.getLatency(), type2.getLatency());
    }
    
    
    @Override
    public MacroDynamicPower getMacroDynamicPower() {

        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();

            final CellCountBreakup _c = getCellCountBreakup();

            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
            DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
            // RSC and WSC are the type2 read and write costs, and the write is doubled. For
            // example, a type2 write of 1 counts as 2.
            DynamicPowerBreakup RSC = AlgoUtils.dpb(type2, "1R", _c);
            DynamicPowerBreakup WSC = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c);

            // A read pays a type2 read plus a base read. The write part of 1R is null and the read
            // part of 1W is null, so when no total is set, each port's total is its one non-null
            // side.
            mdyn = mdyn.addForRead(PortCapability.portCap( "1R"), AlgoUtils.add(RSC, RB, _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap( "1W"), null);
            // A write first pays a type2 read, then the larger of the base write and the doubled
            // type2 write. For example, RSC 1, WB 4 and WSC 2 give 1 + max(4, 2) = 5.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.add(RSC, AlgoUtils.max(WB, WSC), _c));
            mdyn = mdyn.addForRead(PortCapability.portCap( "1R1W"), AlgoUtils.add(RSC, RB, _c));
            // In a combined cycle both writes are charged: 1 + 4 + 2 = 7 with the numbers above.
            // With RB 3 the read part is 4, so the loop below makes the 1R1W total 11.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(RSC, WB, _c), WSC, _c));

            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {

                    // No total set: derive it from the read and write parts
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    // A port with both parts sums them, while a port with one part takes that part
                    // unchanged.
                    mdyn = mdyn.addForTotal(pc, (r == null ? w : (w == null ? r : r.add(w, _c))));
                }
            }

            _dpRef.set(mdyn);
        }
        return mdyn;
    }
}

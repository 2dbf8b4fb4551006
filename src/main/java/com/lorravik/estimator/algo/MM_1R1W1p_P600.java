/*
 * Models a 1R1W1p macro built from one array of base macros (type1) and derives its latency and
 * per-port dynamic power from it. Equality and hashing rest only on the ordered types map that
 * holds type1 and its count; the other stored fields play no part. The hash code and the dynamic
 * power are each worked out on first call and kept in atomic references, and the power cache is
 * listed among the refs to clean up before reporting. A combined 1R1W cycle pays for a full read
 * plus a full write.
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
public class MM_1R1W1p_P600 extends MM_1R1W1p_ABSTRACT implements MacroLike {

    /**
     * Roles tag for the type1 entry; type1_n is the count paired with the array in the types map.
     */
    private final MacroArray<MacroLike> type1; public static final Roles type1_roles = new Roles("BASE");
    private final int type1_n;

    private final BankCount n;
    
    private final WordsArray ws;
    
    private final Bits bP;
    
    private final Words wP;
    
    @Getter private final NumBanks numBanks;
    
    @Getter private final Double gateCount;
    
    private final LinkedHashMap<String, Pair<Object, Integer>> _types;
    
    @Override
    public String getAlgo() {
        return "1R1W1p_P600";
    }

    @Override
    public String getActualAlgo() {
        return "1R1W1p_P600";
    }
    
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Only the dynamic-power cache is appended to the superclass list; the hash cache is left
        // out.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }
    
    @EqualsAndHashCode.Exclude
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    
    /**
     * Computes the hash of the types map once and keeps it. A concurrent first call may compute it
     * twice, which gives the same value while the map is unchanged.
     */
    @Override public int hashCode() { Integer hashCode = _hashCodeRef.get(); if (hashCode == null) { hashCode = _types.hashCode(); _hashCodeRef.set(hashCode); } return hashCode;}
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        // Exact class comparison, so subclasses never compare equal to this class.
        if (getClass() != obj.getClass()) { return false; }
        MM_1R1W1p_P600 other = (MM_1R1W1p_P600) obj;
        return _types.equals(other._types);
    }
    
    public MM_1R1W1p_P600(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, final BankCount n, final WordsArray ws, final Bits bP, final Words wP, final NumBanks numBanks, final Double gateCount, final MacroArray<MacroLike> type1, final int type1_n) {
        super(_ar, _ax, f, w, b);
        
        this.type1 = type1;
        this.type1_n = type1_n;
        
        this.n = n;
        
        this.ws = ws;
        
        this.bP = bP;
        
        this.wP = wP;
        
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        
        _types = Utils.newLinkedHashMap();
        // Single entry keyed type1, holding the base array and its count.
        _types.put("type1", new Pair<>(type1, type1_n));
        
    }
    
    @SuppressWarnings("unchecked")
    @Override public LinkedHashMap<String, Pair<Object, Integer>> types() {
        // Hands out the internal map rather than a copy, so changes to it would affect equality
        // and make the cached hash stale.
        return _types;
    }
    
    @EqualsAndHashCode.Exclude
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
    
    @Override
    public Latency getNonFloppedLatency() {
        // Latency is the maximum over every base macro in type1.
        return AlgoUtils.max(type1.getLatency());
    }
    
    
    @Override
    public MacroDynamicPower getMacroDynamicPower() {

        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();

            final CellCountBreakup _c = getCellCountBreakup();

            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // Read and write breakups for the base array, each computed against the cell-count
            // breakup fetched above.
            DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
            DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);

            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), RB);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), WB);
            // Both accesses count in a combined cycle. For example, a read of 3 and a write of 5
            // give 8.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(RB, WB, _c));

            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {

                    // No total set: derive it from the read and write parts
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    // With a single side present, that side is the total. A port holding only a
                    // read part therefore gets its read breakup as its total.
                    mdyn = mdyn.addForTotal(pc, (r == null ? w : (w == null ? r : r.add(w, _c))));
                }
            }

            _dpRef.set(mdyn);
        }
        return mdyn;
    }
}

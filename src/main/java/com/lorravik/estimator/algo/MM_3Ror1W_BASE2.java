/*
 * Models a 3Ror1W macro built from two component macros, type1 and type2, each paired with a
 * count. Dynamic power per port capability is derived from the components' 1R, 1W and 2R breakups,
 * then built once and cached in _dpRef. Unflopped latency is AlgoUtils.max of the two component
 * latencies, while bank count and gate count are returned as given. Identity rests only on the
 * component map _types, whose hash is cached as well.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.NumBanks;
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

import lombok.ToString;

@ToString
public class MM_3Ror1W_BASE2 extends MM_3Ror1W_ABSTRACT implements MacroLike {

    private final MacroLike type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");
    private final MacroLike type2;
    private final int type2_n;
    public static final Roles type2_roles = new Roles("BASE");

    private final NumBanks numBanks;
    private final Double gateCount;

    /**
     * Insertion-ordered map from slot name to a (macro, count) pair. It is filled once in the
     * constructor and is the sole input to equals and hashCode.
     */
    private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types;

    @Override
    public String getAlgo() {
        return "3Ror1W_BASE2";
    }

    @Override
    public String getActualAlgo() {
        return "3Ror1W_BASE2";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Exposes the cached dynamic power alongside the superclass references. If the reporting
        // step resets it to null, the next getMacroDynamicPower call rebuilds it.
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        // The hash is computed from _types on the first call and stored. types() hands out this
        // same map, so it must not change after that first call or the stored hash goes stale.
        Integer hashCode = this._hashCodeRef.get();
        if (hashCode == null) {
            hashCode = this._types.hashCode();
            this._hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        MM_3Ror1W_BASE2 other = (MM_3Ror1W_BASE2) obj;
        // Frequency, words, bits, numBanks and gateCount play no part here. Two instances with
        // equal component pairs compare equal even if those values differ.
        return this._types.equals(other._types);
    }
    
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
    
    public MM_3Ror1W_BASE2(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, NumBanks numBanks, Double gateCount,
            MacroLike type1, int type1_n,
            MacroLike type2, int type2_n
            )
    {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        // Keys type1 then type2 are put in that order, which fixes the iteration order callers see
        // from types().
        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
        _types.put("type2", new Utils.Pair<>(type2, type2_n));
    }
    
    @Override
    public LinkedHashMap<String, Utils.Pair<Object,Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();
            // NOOP comes from the cell count breakup alone. The entries after it are built as
            // follows: 1W adds both components' 1W power. 1R is AlgoUtils.min of their 1R values.
            // 2R is min of the sum of both 1R values and type2's 2R. 3R adds type1's 1R to type2's
            // 2R.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
    
            // Add 1W Dynamic Power
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(
                                            AlgoUtils.dpb(this.type1, "1W", _c),
                                            AlgoUtils.dpb(this.type2, "1W", _c), _c));
    
            // Add 1R Dynamic Power
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.min(
                                            AlgoUtils.dpb(this.type1, "1R", _c),
                                            AlgoUtils.dpb(this.type2, "1R", _c)));
    
            // Add 2R Dynamic Power
            mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), AlgoUtils.min(
                                            AlgoUtils.add(
                                                AlgoUtils.dpb(this.type1, "1R", _c),
                                                AlgoUtils.dpb(this.type2, "1R", _c), _c),
                                            AlgoUtils.dpb(this.type2, "2R", _c)));
    
            // Add 3R Dynamic Power
            mdyn = mdyn.addForTotal(PortCapability.portCap("3R"), AlgoUtils.add(
                                            AlgoUtils.dpb(this.type1, "1R", _c),
                                            AlgoUtils.dpb(this.type2, "2R", _c), _c));
            
            // Fills any capability that has read or write power but no total. The total is read
            // plus write when both exist, or whichever one is non-null. For example, a capability
            // holding only a write breakup gets that write breakup as its total.
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, (r == null ? w : (w == null ? r : r.add(w, _c))));
                }
            }
            
            // Stored so later calls return this same object without rebuilding.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // The larger component latency, via AlgoUtils.max, not a sum of the two.
        return AlgoUtils.max(this.type1.getLatency(), this.type2.getLatency());
    }

    @Override
    public NumBanks getNumBanks() {
        return numBanks;
    }

    @Override
    public Double getGateCount() {
        return gateCount;
    }

}

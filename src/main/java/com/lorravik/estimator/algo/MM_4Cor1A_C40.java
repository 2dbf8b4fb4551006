/*
 * Models a 4Cor1A macro built from a single component macro, type1, with count type1_n. Dynamic
 * power for each C level scales the component's 1R and 1W breakups by that level, and 1A is costed
 * like 4C. The whole result is built once and cached in _dpRef. Latency comes straight from type1,
 * bank and gate counts are returned as given, and equality and hashing rest only on the component
 * map _types.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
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

import lombok.ToString;

@ToString
public class MM_4Cor1A_C40 extends MM_4Cor1A_ABSTRACT implements MacroLike {

    private final MacroLike type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");

    /**
     * n, bP and bPP are kept on the instance but are not in _types, so they have no effect on
     * equals or hashCode.
     */
    private final BankCount n;
    private final Bits bP;
    private final Bits bPP;

    private final NumBanks numBanks;
    private final Double gateCount;

    /**
     * Holds one entry, type1, mapped to its (macro, count) pair.
     */
    private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types;

    @Override
    public String getAlgo() {
        return "4Cor1A_C40";
    }

    @Override
    public String getActualAlgo() {
        return "4Cor1A_C40";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Adds the cached dynamic power to the superclass references. If it is reset to null
        // before reporting, the next getMacroDynamicPower call rebuilds it.
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        // Computed from _types on the first call and then reused. The map returned by types() must
        // therefore stay unchanged after that call.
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
        MM_4Cor1A_C40 other = (MM_4Cor1A_C40) obj;
        // Frequency, words, bits, n, bP, bPP, numBanks and gateCount are ignored. Only the
        // component pair decides equality.
        return this._types.equals(other._types);
    }
    
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
    
    public MM_4Cor1A_C40(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b,
            BankCount n, Bits bP, Bits bPP,
            NumBanks numBanks, Double gateCount,
            MacroLike type1, int type1_n
            )
    {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.bP = bP;
        this.bPP = bPP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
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
            // NOOP takes the cell count breakup alone, with no component power.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
    
            // RB and WB are type1's single-read and single-write breakups. They are fetched once
            // and reused for every capability below.
            DynamicPowerBreakup RB = AlgoUtils.dpb(this.type1, "1R", _c);
            // Each kC total is AlgoUtils.add of k times RB and k times WB, for k from 1 to 4; 1C
            // adds RB and WB unscaled. 1A uses the same factor 4 as 4C. For example, 3C becomes
            // mult(3, RB) plus mult(3, WB).
            DynamicPowerBreakup WB = AlgoUtils.dpb(this.type1, "1W", _c);
    
            // Add 1C Dynamic Power
            mdyn = mdyn.addForTotal(PortCapability.portCap("1C"), AlgoUtils.add(RB, WB, _c));
            
            // Add 2C Dynamic Power
            mdyn = mdyn.addForTotal(PortCapability.portCap("2C"), 
                                    AlgoUtils.add(
                                        AlgoUtils.mult(2, RB, _c),
                                        AlgoUtils.mult(2, WB, _c), _c));
            
            // Add 3C Dynamic Power
            mdyn = mdyn.addForTotal(PortCapability.portCap("3C"), 
                                            AlgoUtils.add(
                                        AlgoUtils.mult(3, RB, _c),
                                        AlgoUtils.mult(3, WB, _c), _c));
            
            // Add 4C Dynamic Power
            mdyn = mdyn.addForTotal(PortCapability.portCap("4C"), 
                                            AlgoUtils.add(
                                        AlgoUtils.mult(4, RB, _c),
                                        AlgoUtils.mult(4, WB, _c), _c));
            
            // Add 1A Dynamic Power
            mdyn = mdyn.addForTotal(PortCapability.portCap("1A"), 
                                            AlgoUtils.add(
                                        AlgoUtils.mult(4, RB, _c),
                                        AlgoUtils.mult(4, WB, _c), _c));
            
            // For any capability with no total, sets the total to read plus write when both exist,
            // or to whichever one is non-null. For example, a capability with only a read breakup
            // takes that breakup as its total.
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, (r == null ? w : (w == null ? r : r.add(w, _c))));
                }
            }
            
            // Stored so later calls return this same object without recomputing.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // Returned unchanged from type1, with no AlgoUtils adjustment applied.
        return this.type1.getLatency();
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

/*
 * Models a 2RWs macro built from one sub-macro and its count, deriving dynamic power for each
 * capability from that sub-macro's own port power. getMacroDynamicPower records read and write
 * entries for each capability, derives the totals from them, and caches the table in _dpRef, which
 * allRefsToCleanupBeforeReporting exposes. Equality and the cached hash depend only on the single
 * (macro, count) pair; latency comes from the sub-macro, while bank count and gate count are
 * returned as supplied to the constructor.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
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

import lombok.ToString;

import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;

@ToString
public class MM_2RWs_S50 extends MM_2RWs_ABSTRACT implements MacroLike
{
    private final MacroLike type1;
    private final int       type1_n;

    public static final Roles type1_roles = new Roles("BASE");
    
    /**
     * Kept as passed in; the shown methods read only numBanks and gateCount from this group.
     */
    private final BankCount n;
    private final Words     wP;
    private final NumBanks numBanks;
    /**
     * Supplied by the caller rather than derived, and returned unchanged by getGateCount,
     * including through the MM_2RWs and MM_2RWs_MEMOIR wrappers.
     */
    private final Double     gateCount;
    
    /**
     * Holds one entry, type1, and is the sole basis for equals and hashCode.
     */
    private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types;
    @Override
    public String getAlgo() {
        return "2RWs_S50";
    }
    @Override
    public String getActualAlgo() {
        return "2RWs_S50";
    }
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }
    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        // Computed once from _types; a later change to that map would not alter the cached value.
        if(null == hashCode) {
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
        if (getClass() != obj.getClass())
            return false;
        MM_2RWs_S50 other = (MM_2RWs_S50) obj;
        // Sizing fields and gate count take no part in equality.
        return _types.equals(other._types);
    }
    public MM_2RWs_S50( AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n,  Words wP,NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n)
    {
        super( _ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        
        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
    {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower()
    {
        MacroDynamicPower mdyn = _dpRef.get();
        if(null == mdyn)
        {

            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();
            // NOOP gets a breakup built from the cell counts alone.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            // Each capability gets a read entry and a write entry, with one of them null for pure
            // read or pure write modes.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), dpb(type1, "1W", _c));
            // Two reads use type1's own 2R figure, while two writes double its 1W figure.
            mdyn = mdyn.addForRead(PortCapability.portCap("2R"), dpb(type1, "2R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), mult(2,dpb(type1, "1W", _c), _c));
            // 1R1W carries both a read and a write, so its total becomes their sum.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), dpb(type1, "1W", _c));
            
            // derive missing totals from the read and write power
            for(PortCapability pc : mdyn.portCapSet())
            {
                if(null == mdyn.getForTotal(pc))
                {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w,_c));
                }
            }
            // Cached until the reference is cleared through the cleanup list.
            _dpRef.set(mdyn);
        }
            return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency()
    {
        // Latency is that of the single sub-macro.
        return type1.getLatency();
    }

    @Override
    public NumBanks getNumBanks()
    {
        return numBanks;
    }

    @Override
    public Double getGateCount()
    {
        return gateCount;
    }
}

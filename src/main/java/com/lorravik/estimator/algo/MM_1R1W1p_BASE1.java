/*
 * Models a 1R1W1p macro made of a single type1 sub-macro and a count, taking its dynamic power
 * directly from that sub-macro's 1R, 1W and 1R1W breakups. type1 and type1_n go into a one-entry
 * _types map, which alone drives equals, hashCode and types(). Power is built on first request and
 * cached in _dpRef, which allRefsToCleanupBeforeReporting adds to the superclass list. Latency is
 * type1's own, and bank and gate counts are returned as given.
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

@SuppressWarnings("WeakerAccess")
public class MM_1R1W1p_BASE1 extends MM_1R1W1p_ABSTRACT
        implements MacroLike
{
    /**
     * Single sub-macro whose power breakups and latency this macro reuses.
     */
    private final MacroLike type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");

    @Override
    public String getAlgo()
    {
        return "1R1W1p_BASE1";
    }

    @Override
    public String getActualAlgo()
    {
        return "1R1W1p_BASE1";
    }

    /**
     * Only stored and printed by toString; no figure in this class depends on it.
     */
    private final BankCount n;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
    {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    private final NumBanks numBanks;

    private final Double gateCount;

    /**
     * Holds "type1" mapped to (type1, type1_n); equality and hashing use nothing else.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

    @Override
    public int hashCode()
    {
        Integer hashCode = _hashCodeRef.get();
        // Computed from _types once and then reused, so the map returned by types() must stay
        // unchanged after the first hashCode call.
        if (hashCode == null) {hashCode = _types.hashCode(); _hashCodeRef.set(hashCode);}
        return hashCode;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Only the exact same class can compare equal; subclasses are excluded.
        if (getClass() != obj.getClass())
            return false;
        MM_1R1W1p_BASE1 other = (MM_1R1W1p_BASE1) obj;
        // numBanks, gateCount and n are ignored, so macros that differ only in those fields are
        // equal.
        return _types.equals(other._types);
    }

    public MM_1R1W1p_BASE1(AlgoRunner ar,
                           AlgoContext ax,
                           Frequency frequency,
                           Words words,
                           Bits bits,
                           BankCount n,
                           NumBanks numBanks,
                           Double gateCount,
                           MacroLike type1, int type1_n)
    {
        super(ar, ax, frequency, words, bits);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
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

    /**
     * Null until the first getMacroDynamicPower call stores its result.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public MacroDynamicPower getMacroDynamicPower()
    {
        MacroDynamicPower mdyn = _dpRef.get();

        if (mdyn == null)
        {
            mdyn = new MacroDynamicPower();
            final CellCountBreakup _c = getCellCountBreakup();

            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // Each capability's total is type1's breakup for the same capability name; type1_n is
            // not applied, and no separate read or write entry is set.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R1W", _c));

            //derive missing totals from read and write power
            for (PortCapability pc : mdyn.portCapSet())
            {
                // Fills in only capabilities that still lack a total. With read R and a null write
                // the total is R, with both present it is R added to W, and with both null it
                // stays null.
                if (mdyn.getForTotal(pc) == null)
                {
                    DynamicPowerBreakup
                        r = mdyn.getForRead(pc),
                        w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
                }
            }

            // Later calls return this cached result. Concurrent first calls may each build one,
            // and the last set is what stays cached.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency()
    {
        // The latency is taken from type1 unchanged.
        return type1.getLatency();
    }

    @Override
    public String toString()
    {
        return "MM_1R1W1p_BASE1(type1=" + this.type1 + ", type1_n=" + this.type1_n
               + ", n=" + this.n + ", numBanks=" + this.getNumBanks()
               + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef="
               + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
    }

    @Override
    public NumBanks getNumBanks()
    {
        return this.numBanks;
    }

    @Override
    public Double getGateCount()
    {
        return this.gateCount;
    }
}

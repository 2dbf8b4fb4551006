/*
 * Models a macro built from an array of type1 sub-macros and a count, and derives its dynamic
 * power for each port capability from that array's 1R and 1W power. The type1 array and its count
 * go into a one-entry _types map, and that map alone drives equals, hashCode and types(). Power is
 * built on the first getMacroDynamicPower call and cached in _dpRef. _dpRef is also returned from
 * allRefsToCleanupBeforeReporting, so the cached power is among the references handled before
 * reporting. Latency comes straight from type1, and bank and gate counts are returned as they were
 * passed in.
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

@SuppressWarnings("WeakerAccess")
public class MM_1R1W1J_T100 extends MM_1R1W1J_ABSTRACT
        implements MacroLike
{
    /**
     * Sub-macro array whose 1R and 1W breakups and latency feed this macro's figures; it is stored
     * in _types together with type1_n.
     */
    private final MacroArray<MacroLike> type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");

    @Override
    public String getAlgo()
    {
        return "1R1W1J_T100";
    }

    @Override
    public String getActualAlgo()
    {
        return "1R1W1J_T100";
    }

    /**
     * n, ws, bP, p and wP are only stored and printed by toString; no calculation in this class
     * reads them.
     */
    private final BankCount n;

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
    {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Appends the power cache to the superclass references, so a computed MacroDynamicPower is
        // included with them.
        ret.add(_dpRef);
        return ret;
    }

    private final WordsArray ws;

    private final Bits bP;

    private final Bits p;

    private final Words wP;

    private final NumBanks numBanks;

    private final Double gateCount;

    /**
     * Maps the key "type1" to the pair (type1, type1_n) and is the only state that equals and
     * hashCode look at.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    /**
     * Holds the hash once it has been computed; null means it has not been computed yet.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

    @Override
    public int hashCode()
    {
        Integer hashCode = _hashCodeRef.get();
        // The hash is computed from _types on the first call and reused afterwards. A later change
        // to the map handed out by types() would therefore not show up in the hash. Two threads
        // racing here compute the same value.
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
        // Requires an exact class match, so a subclass instance is never equal to this one, even
        // when its _types match.
        if (getClass() != obj.getClass())
            return false;
        MM_1R1W1J_T100 other = (MM_1R1W1J_T100) obj;
        // Only type1 and type1_n take part, so two instances that differ only in n, ws, bP, p, wP,
        // numBanks or gateCount compare equal.
        return _types.equals(other._types);
    }

    public MM_1R1W1J_T100(AlgoRunner ar,
                          AlgoContext ax,
                          Frequency frequency,
                          Words words,
                          Bits bits,
                          BankCount n,
                          WordsArray ws,
                          Bits bP,
                          Bits p,
                          Words wP,
                          NumBanks numBanks,
                          Double gateCount,
                          MacroArray<MacroLike> type1, int type1_n)
    {
        super(ar, ax, frequency, words, bits);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.ws = ws;
        this.bP = bP;
        this.p = p;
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

    /**
     * Cached result of getMacroDynamicPower; it is null until the first call completes.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public MacroDynamicPower getMacroDynamicPower()
    {
        MacroDynamicPower mdyn = _dpRef.get();

        // Concurrent first calls may each build a result. The last set wins, and each caller
        // returns the result it built itself.
        if (mdyn == null)
        {
            mdyn = new MacroDynamicPower();
            final CellCountBreakup _c = getCellCountBreakup();

            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // RB and RSC both take type1's 1R breakup, and WB takes its 1W breakup. WSC is that
            // same 1W breakup passed through AlgoUtils.mult with factor 2, and type1_n is not
            // applied to any of them.
            DynamicPowerBreakup
                RB = AlgoUtils.dpb(type1, "1R", _c),
                WB = AlgoUtils.dpb(type1, "1W", _c),
                RSC = AlgoUtils.dpb(type1, "1R", _c),
                WSC = AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c);

            //1R: read power only
            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.add(RSC, RB, _c))
                       .addForWrite(PortCapability.portCap("1R"), null);

            //1W: write power only
            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null)
                       .addForWrite(PortCapability.portCap("1W"), AlgoUtils.add(RSC, AlgoUtils.max(WB, WSC), _c));

            //1R1W: read and write power
            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.add(RSC, RB, _c))
                       .addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(RSC, WB, _c), WSC, _c));

            //derive missing totals from read and write power
            for (PortCapability pc : mdyn.portCapSet())
            {
                // A capability with no total gets read plus write, or whichever of the two is
                // non-null. For example, 1R has a null write, so its total is its read RSC+RB.
                // 1R1W sums its read RSC+RB with its write RSC+WB+WSC.
                if (mdyn.getForTotal(pc) == null)
                {
                    DynamicPowerBreakup
                        r = mdyn.getForRead(pc),
                        w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
                }
            }

            // Stored so that later calls return this result without rebuilding it.
            _dpRef.set(mdyn);
        }

        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency()
    {
        // Returns the latency of the type1 array as is.
        return type1.getLatency();
    }

    @Override
    public String toString()
    {
        return "MM_1R1W1J_T100(type1=" + this.type1 + ", type1_n=" + this.type1_n
               + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", p=" + this.p
               + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks()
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

/*
 * Models a macro assembled from three component macros, type1, type2 and type3, each paired with
 * an instance count, and derives its per-port dynamic power and its non-flopped latency from the
 * components' own figures. The constructor stores every parameter and records the three
 * component/count pairs in insertion order in _types, which alone drives types(), equals and
 * hashCode. getMacroDynamicPower builds its result on first call and caches it in _dpRef, which
 * allRefsToCleanupBeforeReporting exposes. Whether the bank count r is zero decides if type2
 * enters the power and latency figures at all.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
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

public class MM_2RW_MT2_DRAMA extends MM_2RW_ABSTRACT implements MacroLike
{
    private final MacroLike type1;
    private final int type1_n;
    /**
     * Role tags are static, so every instance carries the same roles whatever macros are passed
     * in.
     */
    public final static Roles    type1_roles   = new Roles("BASE");

    private final MacroLike type2;
    private final int type2_n;
    public final static Roles    type2_roles   = new Roles("UNDEFINED");

    private final MacroLike type3;
    private final int type3_n;
    public final static Roles    type3_roles   = new Roles("UNDEFINED");

    private final BankCount m;

    private final BankCount n;

    private final BankCount r;

    private final Bits bP;

    private final Frequency fP;

    private final Words wP;

    private final BankCount nP;

    private final Words wPP;

    private final Words wPPP;

    private final Words wPPPP;

    private final Bits p;

    private final NumBanks numBanks;

    @Override
    public String getAlgo()
    {
        return "2RW_MT2_DRAMA";
    }
    
    @Override
    public String getActualAlgo()
    {
        return "2RW_MT2_DRAMA";
    }
    
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
    {
        // Starts from the parent's references and appends the power cache, so a caller walking
        // this list also reaches the cached power result.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }
    

    @Override
    public int hashCode()
    {
        // Computed from _types on the first call and reused after that.
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null)
        {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MM_2RW_MT2_DRAMA other = (MM_2RW_MT2_DRAMA) obj;
        // Only the component/count pairs are compared, so two instances with the same three macros
        // and counts are equal even when m, r or the other sizing values differ.
        return _types.equals(other._types);
    }

    // Data Members
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>>   _types;
    /**
     * Null until hashCode first runs.
     */
    private final AtomicReference<Integer>              _hashCodeRef = new AtomicReference<>();
    /**
     * Null until getMacroDynamicPower has built its result.
     */
    private final AtomicReference<MacroDynamicPower>    _dpRef       = new AtomicReference<>();

    // CTOR
    public MM_2RW_MT2_DRAMA(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, 
            BankCount m, BankCount n, BankCount r, 
            Bits bP, Frequency fP, Words wP, BankCount nP, Words wPP, Words wPPP, Words wPPPP, Bits p,
            NumBanks numBanks, MacroLike type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n)
    {
        // The parent takes f, w and b; every other parameter is kept only in this class.
        super(_ar, _ax, f, w, b);

        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.type3 = type3;
        this.type3_n = type3_n;
        this.m = m;
        this.n = n;
        this.r = r;
        this.bP = bP;
        this.fP = fP;
        this.wP = wP;
        this.nP = nP;
        this.wPP = wPP;
        this.wPPP = wPPP;
        this.wPPPP = wPPPP;
        this.p = p;
        this.numBanks = numBanks;

        // Entries keep the order type1, type2, type3; each pair holds the macro and count exactly
        // as passed, with no checks on null or count values.
        this._types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
        _types.put("type2", new Utils.Pair<>(type2, type2_n));
        _types.put("type3", new Utils.Pair<>(type3, type3_n));
    }

    // Core
    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
    {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower()
    {
        // A cached result is returned as is; otherwise it is built below and stored, and two
        // threads arriving together may both build it, with the later set kept.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null)
        {
            mdyn = new MacroDynamicPower();

            CellCountBreakup _c = getCellCountBreakup();
            // NOOP is given a breakup made only from the cell-count breakup, with no component
            // power added.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c)); // Specify NOOP

            // RS is one type3 read; WS is two type3 writes.
            DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
            DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);
            // With r equal to zero only type1's read is used; otherwise AlgoUtils.max picks
            // between type1's and type2's reads. WB1 below follows the same rule for writes.
            DynamicPowerBreakup RB = (ArithUtils.compare(r, 0) == 0) ? AlgoUtils.dpb(type1, "1R", _c) : AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c));
            // RR scales RB by m; for m = 4 it is four RB, which 2R weighs against 2*RB.
            DynamicPowerBreakup RR = AlgoUtils.mult(m, RB, _c);
            DynamicPowerBreakup WB1 = (ArithUtils.compare(r, 0) == 0) ? AlgoUtils.dpb(type1, "1W", _c) : AlgoUtils.max(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c));
            // WB is two WB1 plus (m - 2) RB; for m = 4 that is 2*WB1 + 2*RB, and for m = 2 the RB
            // term is multiplied by zero.
            DynamicPowerBreakup WB = AlgoUtils.add(AlgoUtils.mult(2, WB1, _c), AlgoUtils.mult(ArithUtils.sub(m, 2), RB, _c), _c);

            // Each port total adds type3 terms to type1/type2 terms; the two-port cases take RS
            // twice, and 2W also takes WB twice.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.add(RS, RB, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(AlgoUtils.add(RS, WS, _c), WB, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), AlgoUtils.add(AlgoUtils.mult(2, RS, _c), AlgoUtils.max(AlgoUtils.mult(2, RB, _c), RR), _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), WS, _c), RB, _c), WB, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), WS, _c), AlgoUtils.mult(2, WB, _c), _c));

            // Fill out the RW's if not already added
            for (PortCapability pc : mdyn.portCapSet())
            {
                // Any capability in the set that still lacks a total gets its read figure, its
                // write figure, or their sum when both exist.
                if (mdyn.getForTotal(pc) == null)
                {
                    DynamicPowerBreakup r = mdyn.getForRead(pc), w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
                }
            }
            // Later calls skip all the arithmetic above until _dpRef is cleared.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency()
    {
        // Latency is type3's plus the larger of type1's and type2's; with r = 0, type2 is swapped
        // for lat(0), giving type3 plus max(type1, 0).
        return AlgoUtils.add(type3.getLatency(), AlgoUtils.max(type1.getLatency(), (ArithUtils.compare(r, 0) == 0) ? AlgoUtils.lat(0) : type2.getLatency()));
    }

    @Override
    public String toString()
    {
        // numBanks is read through getNumBanks, and the two cache references are printed with
        // whatever they currently hold.
        return "MM_2RW_MT2_DRAMA(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n + ", m=" + this.m + ", n=" + this.n + ", r=" + this.r + ", bP=" + this.bP + ", fP=" + this.fP + ", wP=" + this.wP + ", nP=" + this.nP + ", wPP=" + this.wPP + ", wPPP=" + this.wPPP 
                + ", wPPPP=" + this.wPPPP + ", p=" + this.p + ", numBanks=" + this.getNumBanks() + ", _types=" 
                + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
    }

    @Override
    public NumBanks getNumBanks()
    {
        return this.numBanks;
    }


}

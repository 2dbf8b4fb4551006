/*
 * Estimates a 1K2L macro built from eight component macro types, each paired with an instance
 * count and a fixed BASE or SPARE role. Construction records the components, the sizing values and
 * the caller's bank and gate counts. It also packs the eight (macro, count) pairs into an ordered
 * map, and equals and hashCode read only that map. Dynamic power is derived on first request from
 * the read and write costs of type1, type2 and type3 and cached in _dpRef. That reference is
 * included among those cleaned up before reporting. Latency comes from type1 to type4.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils.Pair;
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

import lombok.Getter;
import lombok.ToString;

/**
 * Equality and hashing are written by hand below rather than generated by Lombok, and they read
 * only _types.
 */
@ToString
public class MM_1K2L_A404 extends MM_1K2L_ABSTRACT implements MacroLike
{
    //@formatter:off
    final private MacroLike type1;          final private int type1_n;      public static final Roles type1_roles = new Roles("BASE");
    final private MacroLike type2;          final private int type2_n;      public static final Roles type2_roles = new Roles("BASE");
    final private MacroLike type3;          final private int type3_n;      public static final Roles type3_roles = new Roles("SPARE");
    final private MacroLike type4;          final private int type4_n;      public static final Roles type4_roles = new Roles("SPARE");
    final private MacroLike type5;          final private int type5_n;      public static final Roles type5_roles = new Roles("SPARE");
    final private MacroLike type6;          final private int type6_n;      public static final Roles type6_roles = new Roles("SPARE");
    final private MacroLike type7;          final private int type7_n;      public static final Roles type7_roles = new Roles("SPARE");
    final private MacroLike type8;          final private int type8_n;      public static final Roles type8_roles = new Roles("BASE");
    //@formatter:on

    final private BankCount n;
    final private Bits y;
    final private Bits m;
    final private Bits yP;
    final private Bits yPP;
    final private Bits yPPP;
    final private Bits bP;
    final private Bits p;
    final private Bits r;
    final private Bits l;
    final private Bits lP;
    final private Bits s;
    final private Words q;
    final private Words wP;
    /**
     * Supplied precomputed by the caller; the Lombok getters fulfil getNumBanks and getGateCount,
     * which the wrapper classes forward to.
     */
    @Getter final private NumBanks numBanks;
    @Getter final private Double gateCount;

    /**
     * Built once in the constructor and the sole input to equals and hashCode.
     */
    final private LinkedHashMap<String, Pair<Object, Integer>> _types;

    /**
     * Holds the first computed hash. It is not returned by allRefsToCleanupBeforeReporting, so it
     * persists while _dpRef is reset.
     */
    final private AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    final private AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public String getAlgo()
    {
        return "1K2L_A404";
    }

    @Override
    public String getActualAlgo()
    {
        return "1K2L_A404";
    }

    @Override
    //----------------------------------------------------------------------------------
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
    //----------------------------------------------------------------------------------
    {
        List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    //----------------------------------------------------------------------------------
    public int hashCode()
    //----------------------------------------------------------------------------------
    {
        // Using lazy eval with cache for hashCode
        Integer hashCode = _hashCodeRef.get();
        // Two threads may both see null and compute the hash; both store a value derived from the
        // same _types, so the race only repeats work.
        if (hashCode == null)
        {
            hashCode = this._types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override
    //----------------------------------------------------------------------------------
    public boolean equals(Object obj)
    //----------------------------------------------------------------------------------
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals an
        // MM_1K2L_A404 even with identical types.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        MM_1K2L_A404 other = (MM_1K2L_A404) obj;
        // Bits, words, bank and gate counts and the sizing fields are not compared; two macros
        // with the same eight (macro, count) pairs are equal.
        return this._types.equals(other._types);
    }

    //----------------------------------------------------------------------------------
    public MM_1K2L_A404(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, BankCount n, Bits y, Bits m, Bits yP, Bits yPP, Bits yPPP, Bits bP, Bits p, Bits r, Bits l, Bits lP, Bits s, Words q,
            Words wP, NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n, MacroLike type4, int type4_n, MacroLike type5, int type5_n, MacroLike type6, int type6_n, MacroLike type7, int type7_n,
            MacroLike type8, int type8_n)
    //----------------------------------------------------------------------------------
    {
        super(ar, ax, frequency, words, bits);
        //@formatter:off
        this.type1 = type1;     this.type1_n = type1_n;  
        this.type2 = type2;     this.type2_n = type2_n;  
        this.type3 = type3;     this.type3_n = type3_n;  
        this.type4 = type4;     this.type4_n = type4_n;  
        this.type5 = type5;     this.type5_n = type5_n;  
        this.type6 = type6;     this.type6_n = type6_n;  
        this.type7 = type7;     this.type7_n = type7_n;  
        this.type8 = type8;     this.type8_n = type8_n;  
        //@formatter:on

        this.n = n;
        this.y = y;
        this.m = m;
        this.yP = yP;
        this.yPP = yPP;
        this.yPPP = yPPP;
        this.bP = bP;
        this.p = p;
        this.r = r;
        this.l = l;
        this.lP = lP;
        this.s = s;
        this.q = q;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;

        //@formatter:off
        this._types = newLinkedHashMap();
        // The LinkedHashMap keeps type1 to type8 in insertion order, so iteration, hashing and
        // printing see a fixed order.
        this._types.put("type1", new Pair<Object, Integer>(type1, type1_n));
        this._types.put("type2", new Pair<Object, Integer>(type2, type2_n));
        this._types.put("type3", new Pair<Object, Integer>(type3, type3_n));
        this._types.put("type4", new Pair<Object, Integer>(type4, type4_n));
        this._types.put("type5", new Pair<Object, Integer>(type5, type5_n));
        this._types.put("type6", new Pair<Object, Integer>(type6, type6_n));
        this._types.put("type7", new Pair<Object, Integer>(type7, type7_n));
        this._types.put("type8", new Pair<Object, Integer>(type8, type8_n));
        //@formatter:on
    }

    @Override
    //----------------------------------------------------------------------------------
    public LinkedHashMap<String, Pair<Object, Integer>> types()
    //----------------------------------------------------------------------------------
    {
        // Returns the live map rather than a copy. Changing it after hashCode has run leaves the
        // cached hash stale, while equals reads the new contents.
        return _types;
    }

    @Override
    //----------------------------------------------------------------------------------
    public MacroDynamicPower getMacroDynamicPower()
    //----------------------------------------------------------------------------------
    {
        // Computed on the first call with an empty cache and reused afterwards until _dpRef is
        // reset.
        MacroDynamicPower dynamicPower = _dpRef.get();
        if (dynamicPower == null)
        {
            dynamicPower = new MacroDynamicPower();

            CellCountBreakup cellCounts = getCellCountBreakup();

            // The NOOP entry gets a breakup built from the cell counts alone, with no component
            // read or write added.
            dynamicPower.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(cellCounts));

            DynamicPowerBreakup spareRead = dpb(type3, "1R", cellCounts);
            // Each spare-side write costs three type3 writes and each second-level write two type2
            // writes, scaled through mult on the single-port breakups.
            DynamicPowerBreakup spareWrite = mult(3, dpb(type3, "1W", cellCounts), cellCounts);
            DynamicPowerBreakup baseRead = dpb(type1, "1R", cellCounts);
            DynamicPowerBreakup baseWrite = dpb(type1, "1W", cellCounts);
            DynamicPowerBreakup secondRead = dpb(type2, "1R", cellCounts);
            DynamicPowerBreakup secondWrite = mult(2, dpb(type2, "1W", cellCounts), cellCounts);

            // A read touches one read each of type3, type2 and type1.
            DynamicPowerBreakup readGroup = add(add(spareRead, secondRead, cellCounts), baseRead, cellCounts);
            // A write combines reads of type3 and type2 with three type3 writes, two type2 writes
            // and one type1 write. With every 1R costing 1 and every 1W costing 2, the write group
            // totals 1 + 6 + 1 + 4 + 2 = 14, the read group 3 and the 1R1W group 17.
            DynamicPowerBreakup writeGroup = add(add(add(add(spareRead, spareWrite, cellCounts), secondRead, cellCounts), secondWrite, cellCounts), baseWrite, cellCounts);
            DynamicPowerBreakup doubleWriteGroup = mult(2, writeGroup, cellCounts);
            DynamicPowerBreakup readWriteGroup = add(readGroup, writeGroup, cellCounts);
            DynamicPowerBreakup doubleRWGroup = add(readGroup, doubleWriteGroup, cellCounts);

            dynamicPower = dynamicPower.addForTotal(portCap("1R"), readGroup);
            dynamicPower = dynamicPower.addForTotal(portCap("1W"), writeGroup);
            dynamicPower = dynamicPower.addForTotal(portCap("1R1W"), readWriteGroup);

            // Fills in any port capability whose total is still missing from its read and write
            // breakups. It uses the read alone, the write alone, or their sum when both exist; if
            // both are missing, null is recorded as the total.
            for (PortCapability pc : dynamicPower.portCapSet())
            {
                if (dynamicPower.getForTotal(pc) == null)
                {
                    DynamicPowerBreakup readBreakup = dynamicPower.getForRead(pc);
                    DynamicPowerBreakup writeBreakup = dynamicPower.getForWrite(pc);
                    dynamicPower = dynamicPower.addForTotal(pc, readBreakup == null ? writeBreakup : writeBreakup == null ? readBreakup : readBreakup.add(writeBreakup, cellCounts));
                }
            }

            // Stored only after every entry is filled, so a concurrent caller either recomputes or
            // reads a finished result.
            _dpRef.set(dynamicPower);
        }
        return dynamicPower;
    }

    @Override
    //----------------------------------------------------------------------------------
    public Latency getNonFloppedLatency()
    //----------------------------------------------------------------------------------
    {
        // Uses AlgoUtils.max over type1 to type4 only; the counts and type5 to type8 do not affect
        // it.
        return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency(), type4.getLatency());
    }
}

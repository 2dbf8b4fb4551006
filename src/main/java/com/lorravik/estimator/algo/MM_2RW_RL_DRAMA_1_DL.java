/*
 * Models a two-port macro built from four sub-macros, each paired with a count, and estimates its
 * dynamic power for each port capability by combining the sub-macros' own 1R and 1W power.
 * getMacroDynamicPower builds the table once from the cell-count breakup and caches it in _dpRef,
 * which allRefsToCleanupBeforeReporting exposes for clearing. Equality rests only on the _types
 * map: equals compares it and hashCode caches its hash. Latency is the largest of the four
 * sub-macro latencies, and the bank count is returned as given.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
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

import lombok.ToString;

import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;

@ToString
public class MM_2RW_RL_DRAMA_1_DL extends MM_2RW_ABSTRACT implements MacroLike
{
    /**
     * Sub-macros and their counts; type1 carries the BASE role, and the other three are tagged
     * UNDEFINED.
     */
    private final MacroLike type1;
    private final int       type1_n;
    public static final Roles type1_roles = new Roles("BASE");
    private final MacroLike type2;
    private final int       type2_n;
    public static final Roles type2_roles = new Roles("UNDEFINED");
    private final MacroLike type3;
    private final int       type3_n;
    public static final Roles type3_roles = new Roles("UNDEFINED");
    private final MacroLike type4;
    private final int       type4_n;
    public static final Roles type4_roles = new Roles("UNDEFINED");
    
    
    /**
     * Sizing parameters kept as passed in; of these, getMacroDynamicPower reads only m, and
     * getNumBanks returns numBanks.
     */
    private final BankCount m;
    private final BankCount n;
    private final Bits      bP;
    private final Frequency fP;
    private final Words     wP;
    private final Words     wPP;
    private final Words     wPPP;
    private final Words     wPPPP;
    private final Bits      p;
    private final NumBanks numBanks;
    
    
    /**
     * Holds the four (macro, count) pairs under keys type1 to type4 in that order; equals,
     * hashCode and types() all work from it.
     */
    private final LinkedHashMap<String, Utils.Pair<Object,Integer>> _types;
    @Override
    public String getAlgo() {
        return "2RW_RL_DRAMA_1_DL";
    }
    @Override
    public String getActualAlgo() {
        return "2RW_RL_DRAMA_1_DL";
    }
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Adds the power cache to the parent's list so it can be cleared; the hash cache is not
        // included.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }
    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if(null == hashCode) {
            // Computed once from _types and reused, so a later change to that map would not be
            // reflected.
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
        MM_2RW_RL_DRAMA_1_DL other = (MM_2RW_RL_DRAMA_1_DL) obj;
        // Only sub-macros and counts are compared; frequency, words, bits and the sizing fields
        // play no part.
        return _types.equals(other._types);
    }
    public MM_2RW_RL_DRAMA_1_DL( AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount m, BankCount n, Bits bP,  Frequency fP,  Words wP,  Words wPP,  Words wPPP,  Words wPPPP,  Bits p, NumBanks numBanks, MacroLike type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n, MacroLike type4, int type4_n)
    {
        super( _ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.type3 = type3;
        this.type3_n = type3_n;
        this.type4 = type4;
        this.type4_n = type4_n;
        this.m = m;
        this.n = n;
        this.bP = bP;
        this.fP = fP;
        this.wP = wP;
        this.wPP = wPP;
        this.wPPP = wPPP;
        this.wPPPP = wPPPP;
        this.p = p;
        this.numBanks = numBanks;
        
        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
        _types.put("type2", new Utils.Pair<>(type2, type2_n));
        _types.put("type3", new Utils.Pair<>(type3, type3_n));
        _types.put("type4", new Utils.Pair<>(type4, type4_n));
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
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            // Building blocks: RS and WS come from type4, RC and WC from type3, with each write
            // doubled; RB is one type1 read.
            DynamicPowerBreakup RS = dpb(type4, "1R", _c);
            DynamicPowerBreakup WS = mult(2, dpb(type4, "1W", _c), _c);
            DynamicPowerBreakup RC = dpb(type3, "1R", _c);
            DynamicPowerBreakup WC = mult(2, dpb(type3, "1W", _c), _c);
            DynamicPowerBreakup RB = dpb(type1, "1R", _c);
            // RR is m type1 reads plus one type2 read, and WB is one type1 write and one type2
            // write plus m - 1 type1 reads; with m = 4, RR = 4·RB + R2 and WB = W1 + W2 + 3·RB.
            DynamicPowerBreakup RR = add(mult(m, RB, _c), dpb(type2, "1R", _c), _c);
            DynamicPowerBreakup WB = add(add(dpb(type1, "1W", _c), dpb(type2, "1W", _c), _c), mult(ArithUtils.sub(m, 1), RB, _c), _c);
            DynamicPowerBreakup g1R_G =  add(add(RS, RC, _c), RB, _c);
            // A single write costs RS, WS and RC plus whichever of WC and WB is larger.
            DynamicPowerBreakup g1W_G =  add(add(add(RS, WS, _c), RC, _c), max(WC, WB), _c);
            // Two reads take the larger of two plain type1 reads and RR, plus two each of RS and
            // RC; 1R1W is simply the single-read total plus the single-write total.
            DynamicPowerBreakup g2R_G =  add(add(max(mult(2, RB, _c), RR), mult(2, RS, _c), _c), mult(2, RC, _c), _c);
            DynamicPowerBreakup g1R1W_G =  add(g1R_G, g1W_G, _c);
            // Two writes add up two RS, one WS, one RC, one WC and two WB.
            DynamicPowerBreakup g2W_G =  add(add(add(add(mult(2, RS, _c), WS, _c), RC, _c), WC, _c), mult(2, WB, _c), _c);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), g2R_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), g2W_G);
            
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

            // Cached so later calls return this same table until the reference is cleared.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency()
    {
        // The slowest of the four sub-macros sets the latency.
        return max(type1.getLatency(), type2.getLatency(), type3.getLatency(), type4.getLatency());
    }

    @Override
    public NumBanks getNumBanks()
    {
        return numBanks;
    }

}

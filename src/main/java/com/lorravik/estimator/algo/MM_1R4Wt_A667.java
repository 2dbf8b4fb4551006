/*
 * Estimates a 1R4Wt memory macro built from three kinds of sub-macro, each stored with a count.
 * The sub-macros and their counts go into the _types map, and equals and hashCode use nothing
 * else. getMacroDynamicPower combines the sub-macros' 1R and 1W power breakups for each port
 * capability. It computes the result once and caches it in _dpRef, which
 * allRefsToCleanupBeforeReporting exposes. Latency is the slowest sub-macro plus one, bank and
 * gate counts are returned as given, and n, ws, bP, p and wP are only printed by toString.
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

public class MM_1R4Wt_A667 extends MM_1R4Wt_ABSTRACT implements MacroLike {
    /**
     * Both names are the same because this class is the concrete macro; wrappers such as
     * MM_1R4Wt_MEMOIR report their own algo and return this name as their actual algo.
     */
    @Override public String getAlgo () { return "1R4Wt_A667";    }
    @Override public String getActualAlgo () { return "1R4Wt_A667"; }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting () {
        // Adds the dynamic-power cache to the parent's references; the hash-code cache is not
        // listed.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    //region ---------------------------- SUB MACROS -----------------------------------
    private final MacroArray<MacroLike> type1;
    private final int type1_n;
    /**
     * Role labels published for each sub-macro kind; only type1 is marked BASE.
     */
    public static final Roles type1_roles = new Roles("BASE");

    private final MacroLike type2;
    private final int type2_n;
    public static final Roles type2_roles = new Roles("UNDEFINED");
    
    private final MacroLike type3;
    private final int type3_n;
    public static final Roles type3_roles = new Roles("UNDEFINED");
    //endregion ---------------------------- SUB MACROS ----------------------------------

    private final BankCount n;
    private final WordsArray ws;
    private final Bits bP;
    private final Bits p;
    private final Words wP;

    private final NumBanks numBanks;
    private final Double  gateCount;

    /**
     * Maps "type1", "type2" and "type3" to a pair of sub-macro and count; filled in the
     * constructor and the only input to equals and hashCode.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    private final AtomicReference<Integer>        _hashCodeRef = new AtomicReference<>();
    private final AtomicReference<MacroDynamicPower> _dpRef      = new AtomicReference<>();

    @Override
    public int hashCode () {
        // Computed from _types on the first call and then cached, so later changes to the map
        // returned by types() do not change the value returned here.
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override
    public boolean equals (Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MM_1R4Wt_A667 other = (MM_1R4Wt_A667) obj;
        // Only the sub-macros and counts are compared; frequency, words, bits, bank count and gate
        // count play no part.
        return _types.equals(other._types);
    }

    public MM_1R4Wt_A667 ( AlgoRunner   _ar
                                   , AlgoContext _ax
                                   , Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits bP, Bits p, Words wP, NumBanks numBanks, Double gateCount
                                   , MacroArray<MacroLike> type1, int type1_n
                                   , MacroLike type2, int type2_n
                                   , MacroLike type3, int type3_n
                                   ) {
        // Frequency, words and bits go to the parent, which adds the fixed 1R4Wt port capability;
        // the other arguments are stored unchecked, and the power and latency methods need all
        // three sub-macros non-null.
        super(_ar, _ax, f, w, b);
        this.type1   = type1;
        this.type1_n = type1_n;
        this.type2   = type2;
        this.type2_n = type2_n;
        this.type3   = type3;
        this.type3_n = type3_n;
        this.n    = n;
        this.ws   = ws;
        this.bP   = bP;
        this.p    = p;
        this.wP   = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;

        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
        _types.put("type2", new Utils.Pair<>(type2, type2_n));
        _types.put("type3", new Utils.Pair<>(type3, type3_n));
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types () {
        // Returns the live map, not a copy.
        return _types;
    }

    @Override
    @SuppressWarnings("unchecked")
    public MacroDynamicPower getMacroDynamicPower () {
        // Built on the first call; later calls return the cached object.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = this.getCellCountBreakup();

            // NOOP gets only a total, built from the cell counts, so the fill-in loop below skips
            // it.
            mdyn.addForTotal     (PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // The suffix S marks type3, B marks type1 and C marks type2; each write to the macro
            // is charged three type3 writes and two type2 writes against one type1 write.
            DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
            DynamicPowerBreakup WS = AlgoUtils.mult(3, AlgoUtils.dpb(type3, "1W", _c), _c);

            DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
            DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);

            DynamicPowerBreakup RC =                AlgoUtils.dpb(type2, "1R", _c);
            DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c);

            // A read costs one read of each sub-macro kind.
            DynamicPowerBreakup g1R_G =                             AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c);
            // A write costs RS + WS + RC + WC + WB: it also reads the type3 and type2 sub-macros,
            // but does not read type1.
            DynamicPowerBreakup g1W_G =                 AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, WS, _c), RC, _c), WC, _c), WB, _c);
            // Write ports scale linearly, so 4W costs four times g1W_G.
            DynamicPowerBreakup g2W_G = AlgoUtils.mult(2, g1W_G, _c);
            DynamicPowerBreakup g3W_G = AlgoUtils.mult(3, g1W_G, _c);
            DynamicPowerBreakup g4W_G = AlgoUtils.mult(4, g1W_G, _c);

            mdyn = mdyn.addForRead (PortCapability.portCap("1R"   ), g1R_G);
            // Null marks the unused side, and the loop below then takes the total from the other
            // side alone.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"   ), null);
            mdyn = mdyn.addForRead (PortCapability.portCap("1W"   ), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"   ), g1W_G);
            mdyn = mdyn.addForRead (PortCapability.portCap("2W"   ), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2W"   ), g2W_G);
            mdyn = mdyn.addForRead (PortCapability.portCap("3W"   ), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("3W"   ), g3W_G);
            mdyn = mdyn.addForRead (PortCapability.portCap("4W"   ), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("4W"   ), g4W_G);

            // Mixed ports pair the single-read cost with the matching write multiple.
            mdyn = mdyn.addForRead (PortCapability.portCap("1R1W" ), g1R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W" ), g1W_G);

            mdyn = mdyn.addForRead (PortCapability.portCap("1R2W" ), g1R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W" ), g2W_G);

            mdyn = mdyn.addForRead (PortCapability.portCap("1R3W" ), g1R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R3W" ), g3W_G);

            mdyn = mdyn.addForRead (PortCapability.portCap("1R4W" ), g1R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R4W" ), g4W_G);

            // Fills each missing total from read plus write, or from whichever side is non-null:
            // 1W gets g1W_G, while 1R2W gets g1R_G plus g2W_G.
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, (r == null ? w :
                                                 w == null ? r :
                                                 r.add(w, _c)
                                               ));
                }
            }
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency () {
        // Example: sub-macro latencies of 2, 3 and 1 give a maximum of 3, plus one stage, for 4.
        return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency()), 1);
    }

    @Override
    public String toString () {
        // The AtomicReference fields print whatever cached values exist at that moment.
        return "MM_1R4Wt_A667(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", p=" + this.p + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
    }

    @Override
    public NumBanks getNumBanks () {
        return numBanks;
    }

    @Override
    public Double getGateCount () {
        return gateCount;
    }
}

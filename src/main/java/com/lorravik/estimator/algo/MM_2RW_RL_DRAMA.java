/*
 * Describes a memory macro assembled from four building-block types, reporting dynamic power per
 * port capability and non-flopped latency derived from the blocks' own figures. The ordered
 * type-to-count map built in the constructor is the sole basis of equals and hashCode. Among the
 * many size parameters kept, only m and r enter the power and latency arithmetic. The power result
 * is built once and held in a reference that allRefsToCleanupBeforeReporting returns, so clearing
 * it forces a rebuild on the next request.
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

public class MM_2RW_RL_DRAMA extends MM_2RW_ABSTRACT implements MacroLike {

    private final MacroLike type1;
    private final int type1_n;
    /**
     * Only type1 carries the BASE role; the other three type roles are UNDEFINED.
     */
    public static final Roles type1_roles = new Roles("BASE");
    private final MacroLike type2;
    private final int type2_n;
    public static final Roles type2_roles = new Roles("UNDEFINED");
    private final MacroLike type3;
    private final int type3_n;
    public static final Roles type3_roles = new Roles("UNDEFINED");
    private final MacroLike type4;
    private final int type4_n;
    public static final Roles type4_roles = new Roles("UNDEFINED");
    /**
     * Only m and r from these parameters are read in calculations here; n and the fields through
     * mP are kept only for toString.
     */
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
    private final BankCount mP;
    private final NumBanks numBanks;
    /**
     * Holds each block paired with its count under keys type1 to type4; two instances with equal
     * maps are equal even if their other parameters differ.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    /**
     * Holds the hash after the first hashCode call so that later calls skip rehashing the map.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    /**
     * Holds the computed power result until the cleanup step clears it.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public String getAlgo() {
        return "2RW_RL_DRAMA";
    }

    @Override
    public String getActualAlgo() {
        return "2RW_RL_DRAMA";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Adds this class's power cache to whatever references the superclass already reports for
        // cleanup.
        final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        Integer hashCode = this._hashCodeRef.get();
        // The hash is derived from the map only; no size parameter affects it.
        if(hashCode == null) {
            hashCode = _types.hashCode();
            this._hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) { return true; }
        if(obj == null) { return false; }
        // Exact class comparison, so a subclass instance is never equal to this class even when
        // their maps match.
        if(getClass() != obj.getClass()) { return false; }
        @SuppressWarnings("null")
        final MM_2RW_RL_DRAMA other = (MM_2RW_RL_DRAMA)obj;
        return _types.equals(other._types);
    }

    /**
     * @param _ar The algo runner
     * @param _ax The algo context
     * @param type1 The 1st type of building block this memory is comprised of
     * @param type1_n the number of blocks of this type
     * @param type2 The 2nd type of building block this memory is comprised of
     * @param type2_n the number of blocks of this type
     * @param type3 The 3rd type of building block this memory is comprised of
     * @param type3_n the number of blocks of this type
     * @param type4 The 4th type of building block this memory is comprised of
     * @param type4_n the number of blocks of this type
     */
    public MM_2RW_RL_DRAMA(AlgoRunner _ar, AlgoContext _ax,
            Frequency f, Words w, Bits b, BankCount m, BankCount n,
            BankCount r, Bits bP, Frequency fP, Words wP,
            BankCount nP,
            Words wPP, Words wPPP, Words wPPPP, Bits p, BankCount mP,
            NumBanks numBanks,
            MacroLike type1, int type1_n, MacroLike type2, int type2_n,
            MacroLike type3, int type3_n, MacroLike type4, int type4_n) {
        super(_ar, _ax, f, w, b);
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
        this.r = r;
        this.bP = bP;
        this.fP = fP;
        this.wP = wP;
        this.nP = nP;
        this.wPP = wPP;
        this.wPPP = wPPP;
        this.wPPPP = wPPPP;
        this.p = p;
        this.mP = mP;
        this.numBanks = numBanks;
        // Keys go in as type1, type2, type3, type4, so iteration and printing follow that order.
        this._types = Utils.newLinkedHashMap();
        this._types.put("type1", new Utils.Pair<>(type1, type1_n));
        this._types.put("type2", new Utils.Pair<>(type2, type2_n));
        this._types.put("type3", new Utils.Pair<>(type3, type3_n));
        this._types.put("type4", new Utils.Pair<>(type4, type4_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        // Hands out the live map, not a copy.
        return this._types;
    }

    /**
     * Computes (once, then caches) the dynamic power per port capability.
     *
     * @return The MacroDynamicPower for this Macro
     */
    @SuppressWarnings("null")
    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if(mdyn == null) {
            mdyn = new MacroDynamicPower();
            final CellCountBreakup _c = getCellCountBreakup();

            // NOOP receives a breakup with only cell counts and no block contribution.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // A write here costs twice the block's single-write figure; the read costs one
            // single-read figure.
            final DynamicPowerBreakup RS = AlgoUtils.dpb(type4, "1R", _c), WS = AlgoUtils.mult(2, AlgoUtils.dpb(type4, "1W", _c), _c);
            final DynamicPowerBreakup RC = AlgoUtils.dpb(type3, "1R", _c), WC = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);
            // If r is 0, type2 is ignored and the base read comes from type1 alone; otherwise the
            // larger of the two figures is taken.
            final DynamicPowerBreakup RB = ArithUtils.compare(this.r, 0) == 0 ? AlgoUtils.dpb(type1, "1R", _c) : AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c));
            // RR is (m+1) × RB; with m = 2 that gives 3 × RB.
            final DynamicPowerBreakup RR = AlgoUtils.mult(ArithUtils.add(m, 1), RB, _c);
            final DynamicPowerBreakup WB1 = ArithUtils.compare(this.r, 0) == 0 ? AlgoUtils.dpb(type1, "1W", _c) : AlgoUtils.max(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c));
            // WB adds two base writes to m−1 base reads; with m = 2 that is 2 × WB1 + RB.
            final DynamicPowerBreakup WB = AlgoUtils.add(AlgoUtils.mult(2, WB1, _c), AlgoUtils.mult(ArithUtils.sub(m, 1), RB, _c), _c);

            final DynamicPowerBreakup g1R_G = AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c);
            // The write path pays RS, WS and RC, plus the larger of WC and WB.
            final DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, WS, _c), RC, _c), AlgoUtils.max(WC, WB), _c);
            // For two reads, the base part is the max of 2 × RB and RR; with m = 1 these are
            // equal, and the RS and RC terms are each doubled.
            final DynamicPowerBreakup g2R_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.max(AlgoUtils.mult(2, RB, _c), RR), AlgoUtils.mult(2, RS, _c), _c), AlgoUtils.mult(2, RC, _c), _c);
            final DynamicPowerBreakup g1R1W_G = AlgoUtils.add(g1R_G, g1W_G, _c);
            // Two writes charge two RS, one each of WS, RC and WC, and WB twice.
            final DynamicPowerBreakup g2W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), WS, _c), RC, _c), WC, _c), AlgoUtils.mult(2, WB, _c), _c);
            // The value returned by addForTotal is kept, so later entries build on the same
            // object.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), g2R_G);
            mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), g2W_G);

            //compute total only if not already present in map
            for(PortCapability pc : mdyn.portCapSet()) {
                // Entries whose total is already set, including all six set above, are left
                // unchanged.
                if(mdyn.getForTotal(pc) == null) {
                    final DynamicPowerBreakup r = mdyn.getForRead(pc), w = mdyn.getForWrite(pc);
                    // Falls back to whichever part exists when the other is null, and sums them
                    // when both exist.
                    mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
                }
            }
            // The result is cached only once all totals are in place.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    /**
     * Max latency across the building block types; type2 is left out when r is 0.
     *
     * @return the latency
     */
    @Override
    public Latency getNonFloppedLatency() {
        // When r is 0, latency 0 replaces type2's latency in the max, so type2 cannot raise the
        // result.
        return AlgoUtils.max(type1.getLatency(),
                ArithUtils.compare(this.r, 0) == 0 ? AlgoUtils.lat(0) : type2.getLatency(),
                type3.getLatency(), type4.getLatency());
    }

    @Override
    public String toString() {
        // Lists all fields, including the current state of the hash and power caches.
        return "MM_2RW_RL_DRAMA(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", type3=" + type3 + ", type3_n=" + type3_n + ", type4=" + type4 + ", type4_n=" + type4_n + ", m=" + m + ", n=" + n + ", r=" + r + ", bP=" + bP + ", fP=" + fP + ", wP=" + wP + ", nP=" + nP + ", wPP=" + wPP + ", wPPP=" + wPPP + ", wPPPP=" + wPPPP + ", p=" + p + ", mP=" + mP + ", numBanks=" + getNumBanks() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
    }

    @Override
    public NumBanks getNumBanks() {
        return this.numBanks;
    }
}

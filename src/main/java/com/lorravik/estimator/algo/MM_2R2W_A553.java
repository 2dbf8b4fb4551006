/*
 * Describes a composite macro with up to two read and two write ports, built from two groups of
 * component macros. Each group is stored with its count in an ordered map that equals and hashCode
 * compare. getMacroDynamicPower derives read, write and total power per port capability from each
 * group's single-port costs, doubling each write cost. The table is cached in _dpRef on the first
 * call. Latency is the larger of the two group latencies.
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

public class MM_2R2W_A553 extends MM_2R2W_ABSTRACT implements MacroLike {

    // first type-group
    private final MacroLike type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");

    // second type-group
    private final MacroLike type2;
    /**
     * Paired with type2 in _types; used for identity only, not in the power sums.
     */
    private final int type2_n;
    public static final Roles type2_roles = new Roles("UNDEFINED");

    private final BankCount n;

    private final Bits bP;

    private final Bits bv;

    private final NumBanks numBanks;
    private final Double gateCount;
    /**
     * Holds type1 and type2 with their counts, in that order; n, bP, bv, numBanks and gateCount
     * play no part in equality or hashing.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    private final AtomicReference<Integer> _hashCodeRef;
    /**
     * Null until the first getMacroDynamicPower call; exposed through
     * allRefsToCleanupBeforeReporting.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef;

    @Override
    public String getAlgo() {
        return "2R2W_A553";
    }

    @Override
    public String getActualAlgo() {
        return "2R2W_A553";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Same refs as the parent plus the power cache, so resetting every returned ref discards
        // this table as well.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            // Computed from _types once, then reused by later calls.
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (this.getClass() != obj.getClass()) {
            return false;
        } else {
            MM_2R2W_A553 other = (MM_2R2W_A553) obj;
            return this._types.equals(other._types);
        }
    }

    public MM_2R2W_A553(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n,
        Bits bP, Bits bv, NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n, MacroLike type2, int type2_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.n = n;
        this.bP = bP;
        this.bv = bv;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        // Fixed keys let equals match groups by name, so two instances with the same macros and
        // counts are equal.
        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
        _types.put("type2", new Utils.Pair<>(type2, type2_n));
        _dpRef = new AtomicReference<>();
        _hashCodeRef = new AtomicReference<>();
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = this._dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // Unlike the three-group variant, both write costs are doubled: WB = 2 × type1 write,
            // WC = 2 × type2 write.
            DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c), WB = AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c);
            DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c), WC = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1W", _c), _c);

            // With every single-port cost at 1 unit, g1R_G = 1+1 = 2 and g2R_G = 4.
            DynamicPowerBreakup g1R_G = AlgoUtils.add(RC, RB, _c);
            DynamicPowerBreakup g2R_G = AlgoUtils.mult(2, g1R_G, _c);

            // Same units: g1W_G = RC+WC+WB = 1+2+2 = 5; g2W_G = 2·RC+WC+2·WB = 2+2+4 = 8, since WC
            // is not doubled for the second write.
            DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(RC, WC, _c), WB, _c);
            DynamicPowerBreakup g2W_G = AlgoUtils.add(
                AlgoUtils.add(AlgoUtils.mult(2, RC, _c), WC, _c),
                AlgoUtils.mult(2, WB, _c), _c);

            // read ports only
            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), g1R_G);
            // A null write part marks a read-only capability, so its total becomes the read sum
            // alone.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap("2R"), g2R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);

            // write ports only
            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), g1W_G);
            mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), g2W_G);

            // first read and first write
            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), g1R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), g1W_G);

            // first read and both write
            mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), g1R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), g2W_G);

            // both read and first write
            mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), g2R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), g1W_G);

            // both read and both write
            mdyn = mdyn.addForRead(PortCapability.portCap("2R2W"), g2R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), g2W_G);

            // fill in missing totals from the read and write parts
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc), w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, (r == null) ? w : ((w == null) ? r : r.add(w, _c)));
                }
            }
            // Set after the full table is built, so later calls reuse it instead of recomputing.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // max latency over all type-groups
        Latency maxLatency = AlgoUtils.max(type1.getLatency(), type2.getLatency());

        return maxLatency;
    }

    @Override
    public String toString() {
        // Both cache refs print their current values, so they read null before hashCode or
        // getMacroDynamicPower has run.
        return "MM_2R2W_A553(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2="
            + this.type2 + ", type2_n=" + this.type2_n + ", n=" + this.n + ", bP=" + this.bP
            + ", bv=" + bv + ", numBanks=" + this.getNumBanks() + ", gateCount="
            + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef="
            + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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

/*
 * Models a 1RW1W macro made from a single child macro, type1, with an instance count, and derives
 * every port's dynamic power and the latency from that child alone. The constructor stores the
 * child, the configuration values and the precomputed bank and gate figures, and puts the
 * child/count pair into _types, which alone drives equals and hashCode. getMacroDynamicPower
 * builds read, write and total entries per port capability from the child's 1R and 1W breakups. It
 * caches them in _dpRef, which is also handed out for cleanup before reporting.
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
import com.lorravik.estimator.common.Words;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class MM_1RW1W_B30 extends MM_1RW1W_ABSTRACT implements MacroLike {
    @Override
    public String getAlgo() {
        return "1RW1W_B30";
    }

    @Override
    public String getActualAlgo() {
        return "1RW1W_B30";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Appends the dynamic-power cache to the superclass's list so the stored value is
        // reachable by whatever processes these references.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    private final MacroLike type1;
    private final int type1_n;
    public final static com.lorravik.estimator.common.Roles type1_roles = new com.lorravik.estimator.common.Roles("BASE");
    // cfg params
    private final BankCount n;
    private final Bits bP;
    private final Words wP;
    // cached or derived values
    private final NumBanks numBanks;
    private final Double gateCount;

    /**
     * Single-entry map from type1 to the child and its count; equal children with different counts
     * give unequal macros.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();

    @Override
    public int hashCode() {
        // Computed from _types on the first call and reused from _hashCodeRef afterwards.
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            // Only _types takes part in the hash code
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a wrapper holding an equal B30 is not equal to it, and an
        // A107 never equals a B30.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MM_1RW1W_B30 other = (MM_1RW1W_B30) obj;
        // Only _types takes part in equality
        return _types.equals(other._types);
    }

    /**
     * Null until getMacroDynamicPower first runs.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

    public MM_1RW1W_B30(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n,
            Bits bP, Words wP, NumBanks numBanks, Double gateCount,
            MacroLike type1, int type1_n) {
        super(_ar, _ax, f, w, b);
        // inputs
        this.type1 = type1;
        this.type1_n = type1_n;
        // cfg params
        this.n = n;
        this.bP = bP;
        this.wP = wP;
        // cached or derived values
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        // types
        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // Builds only when nothing is cached; later calls return the stored object.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            final CellCountBreakup _c = getCellCountBreakup();


            // NOOP gets a breakup made from the cell counts alone, with no contribution from the
            // child.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            // Reads on the 1R and 1R1W ports both cost one type1 read, and writes on the 1W and
            // 1R1W ports both cost one type1 write.
            mdyn = mdyn.addForRead(
                PortCapability.portCap("1R"),
                AlgoUtils.dpb(type1, "1R", _c)
            );

            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);

            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);

            mdyn = mdyn.addForWrite(
                PortCapability.portCap("1W"),
                AlgoUtils.dpb(type1, "1W", _c)
            );

            mdyn = mdyn.addForRead(
                PortCapability.portCap("1R1W"),
                AlgoUtils.dpb(type1, "1R", _c)
            );

            mdyn = mdyn.addForWrite(
                PortCapability.portCap("1R1W"),
                AlgoUtils.dpb(type1, "1W", _c)
            );

            mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);

            // Two writes in one cycle are counted as twice the child's single-write breakup.
            mdyn = mdyn.addForWrite(
                PortCapability.portCap("2W"),
                AlgoUtils.mult(
                    2,
                    AlgoUtils.dpb(type1, "1W", _c),
                    _c
                )
            );

            // Capabilities that already have a total are skipped. With the entries above, 1R's
            // total is its read, the totals for 1W and 2W are their writes, and 1R1W's total is
            // the type1 read breakup added to the type1 write breakup.
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    // The total is the sum of read and write,
                    //   or whichever of them is present
                    mdyn = mdyn.addForTotal(
                        pc,
                        (r == null ?
                        w :
                            (w == null ? r : r.add(w, _c))));
                }
            }
            _dpRef.set(mdyn);
        }
          
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // With only one child, the latency before flops is simply that child's latency.
        return type1.getLatency();
    }

    @Override
    public String toString() {
        // AtomicReference fields print their held value, which is null until the hash or power has
        // been computed.
        return ("MM_1RW1W_B30" + "(" + "type1=" + type1 + ", type1_n=" + type1_n +
            ", n=" + n + ", bP=" + bP + ", wP=" + wP +
            ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() +
            ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")");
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

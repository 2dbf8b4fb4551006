/*
 * Prices a macro made of one component macro, type1, which is recorded with the count type1_n,
 * under the algorithm name "3RWs_S1500". getMacroDynamicPower maps each port capability onto
 * type1's per-access breakups, combining two of them where type1 is not asked for a three-port
 * figure. It then fills in missing totals from the read and write parts and caches the table in
 * _dpRef for later reuse and cleanup. Equality and hashing depend only on _types, and latency is
 * the sum of two type1 latencies.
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
import lombok.Getter;
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@ToString
public class MM_3RWs_S1500 extends MM_3RWs_ABSTRACT implements MacroLike {

    /**
     * Component macro whose breakups and latency are combined to price this macro.
     */
    private final MacroLike type1;
    /**
     * Count paired with type1 in _types, and therefore part of equals and hashCode.
     */
    private final int type1_n;

    @Override
    public String getAlgo() {
        return "3RWs_S1500";
    }

    @Override
    public String getActualAlgo() {
        return "3RWs_S1500";
    }

    public static final Roles type1_roles = new Roles("BASE");
    private final BankCount n;
    private final Words wP;
    @Getter
    private final NumBanks numBanks;
    @Getter
    private final Double gateCount;
    /**
     * One-entry map from "type1" to (type1, type1_n), used as the sole basis of equals and
     * hashCode.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    /**
     * Stores the hash after its first computation and is null before that.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    /**
     * Lazily filled dynamic power table, exposed through allRefsToCleanupBeforeReporting.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Starts from a copy of the superclass refs and adds the power cache, leaving the hash
        // cache out.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            // Depends on _types alone, which keeps it consistent with equals, where only _types is
            // compared.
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
        // Requires the exact same class, so an instance of any other class with equal _types still
        // compares unequal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MM_3RWs_S1500 other = (MM_3RWs_S1500) obj;
        return _types.equals(other._types);
    }

    public MM_3RWs_S1500(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, Words wP, NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
        super(_ar, _ax, f, w, b);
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
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        // Builds the table only once per instance unless the cache is cleared; racing first
        // callers may both build it, and the last set wins.
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();
            // NOOP gets a total taken from the cell-count breakup and no read or write part.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // 1R and 2R reads come directly from type1's matching breakups, and their write parts
            // are null.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.dpb(type1, "2R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
            // 3R is priced as type1's 2R plus 1R, so read costs of a and b give a 3R read of a+b.
            mdyn = mdyn.addForRead(PortCapability.portCap("3R"), AlgoUtils.add(AlgoUtils.dpb(type1, "2R", _c), AlgoUtils.dpb(type1, "1R", _c), _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("3R"), null);

            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
            // 1W and 2W writes come directly from type1, with null read parts.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), AlgoUtils.dpb(type1, "2W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("3W"), null);
            // 3W is priced as type1's 1W plus 2W write cost.
            mdyn = mdyn.addForWrite(PortCapability.portCap("3W"), AlgoUtils.add(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type1, "2W", _c), _c));

            // Mixed capabilities pair type1's read breakup for the read count with its write
            // breakup for the write count.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "2W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "2R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "1W", _c));

            // totals not set explicitly are the sum of the read and write parts
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    // A null side is skipped: 1R's total is its read alone, 2R1W's total is 2R
                    // plus 1W, and the total is null only if both parts are null.
                    mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
                }

            }

            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // Two type1 latencies are added together; a type1 latency of L gives 2L.
        return AlgoUtils.add(type1.getLatency(), type1.getLatency());
    }

}

/*
 * Models a 1R1Ws macro built from one sub-macro, type1, with an instance count. Its dynamic power
 * and latency come straight from type1, while the bank count and gate count are stored as the
 * caller gives them. Equality and the cached hash depend only on the one-entry type map. Dynamic
 * power is recorded as read and write parts for 1R, 1W and 1R1W, totals are then derived from
 * those parts, and the result is memoised and exposed for cleanup before reporting.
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

import lombok.ToString;

@ToString
public class MM_1R1Ws_S21 extends MM_1R1Ws_ABSTRACT implements MacroLike {
    private final MacroLike type1;
    public static final Roles type1_roles = new Roles("BASE");
    private final int type1_n;

    private final BankCount n;

    private final Words wP;

    private final NumBanks numBanks;

    private final Double gateCount;

    /**
     * One entry, type1 to (macro, count). equals and hashCode read only this, so n, wP, numBanks
     * and gateCount never affect equality.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    @Override
    public String getAlgo() {
        return "1R1Ws_S21";
    }

    @Override
    public String getActualAlgo() {
        return "1R1Ws_S21";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    /**
     * Lazily cached _types.hashCode(). Concurrent first calls store the same value, so no lock is
     * needed while the entries' hashes stay fixed.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        MM_1R1Ws_S21 other = (MM_1R1Ws_S21) obj;
        return _types.equals(other._types);
    }

    /**
     * Holds the first computed MacroDynamicPower. allRefsToCleanupBeforeReporting adds it to the
     * superclass's list.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    public MM_1R1Ws_S21(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, BankCount n, Words wP, NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
        super(ar, ax, frequency, words, bits);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;

        this._types = Utils.newLinkedHashMap();
        this._types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return this._types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = this._dpRef.get();

        // Computed once; later calls reuse the stored object, so type1's figures must not change
        // afterwards.
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();

            CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // 1R gets only a read part. The null write makes the total loop below take the read
            // part alone.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);

            // 1W mirrors 1R: a null read and type1's write.
            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));

            // 1R1W charges both type1's read and write, which the loop adds together.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));

            // For each capability with no total yet, the total is the read part when write is
            // null, the write part when read is null, and read.add(write) otherwise. So, if none
            // is set yet, 1R gets type1's 1R figure, 1W type1's 1W figure, and 1R1W the sum of
            // both.
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
                }
            }

            this._dpRef.set(mdyn);
        }

        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // Exactly type1's latency; no stage of its own is added here.
        return this.type1.getLatency();
    }

    @Override
    public NumBanks getNumBanks() {
        return numBanks;
    }

    @Override
    public Double getGateCount() {
        // Returns the value passed to the constructor rather than one derived from type1.
        return gateCount;
    }

}

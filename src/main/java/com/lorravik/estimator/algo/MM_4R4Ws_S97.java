/*
 * Models a 4R4Ws macro built from one base macro, type1, taken type1_n times. Bank count and gate
 * count are passed in ready-made, and latency is taken from the base. Its dynamic-power table maps
 * every read/write port combination from 1R up to 4R4W onto the base macro's matching read and
 * write breakups through AlgoUtils.dpb, then fills in totals. The table and the hash code are
 * computed on first use and cached in atomic references. Identity is decided solely by the
 * one-entry types map.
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

import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@ToString
public class MM_4R4Ws_S97 extends MM_4R4Ws_ABSTRACT implements MacroLike {

    /**
     * Base macro whose per-port power breakups and latency are reused. type1_n counts how many of
     * it are used and is recorded only inside _types.
     */
    private final MacroLike type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");

    private final BankCount n;
    private final Words wP;
    private final NumBanks numBanks;
    /**
     * numBanks and gateCount are supplied precomputed by the caller and returned unchanged by
     * their getters.
     */
    private final Double gateCount;

    /**
     * One entry keyed "type1" holding the base macro and its count. It is the sole input to equals
     * and hashCode.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    /**
     * Lazy caches for hashCode and getMacroDynamicPower. A null value means the result has not
     * been computed yet.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public String getAlgo() {
        return "4R4Ws_"+"S97";
    }

    /**
     * Same string as getAlgo, since this class computes its figures itself instead of wrapping
     * another macro.
     */
    @Override
    public String getActualAlgo() {
        return "4R4Ws_"+"S97";
    }

    /**
     * Adds the power cache to the parent's list, so that if it is reset to null the table is
     * rebuilt on the next call. The hash cache is not listed because it depends only on _types.
     */
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    /**
     * Hashes _types once and stores the result. Concurrent first calls may each compute it, but
     * they store the same value.
     */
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
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MM_4R4Ws_S97 other = (MM_4R4Ws_S97) obj;
        return _types.equals(other._types);
    }

    public MM_4R4Ws_S97(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, Words wP, NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;

        // Insertion-ordered map, so types() lists the single "type1" entry first.
        this._types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    /**
     * Builds the per-port power table once, caches it in _dpRef, and returns the cached object on
     * later calls.
     */
    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            // One cell-count breakup is computed up front and shared by every dpb lookup and by
            // the no-op total.
            CellCountBreakup _c = getCellCountBreakup();
            // The no-op port gets a total built from the cell breakup alone, with no read or write
            // entry.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            // Pure read ports take type1's matching read breakup and record null for write.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.dpb(type1, "2R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap("3R"), AlgoUtils.dpb(type1, "3R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("3R"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap("4R"), AlgoUtils.dpb(type1, "4R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("4R"), null);
            // Pure write ports mirror that pattern: null for read, and type1's matching write
            // breakup for write.
            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), AlgoUtils.dpb(type1, "2W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("3W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("3W"), AlgoUtils.dpb(type1, "3W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("4W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("4W"), AlgoUtils.dpb(type1, "4W", _c));
            // Mixed ports split into their parts. For example, "3R2W" uses type1's "3R" breakup
            // for read and its "2W" breakup for write.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "2R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "1W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("3R1W"), AlgoUtils.dpb(type1, "3R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("3R1W"), AlgoUtils.dpb(type1, "1W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("4R1W"), AlgoUtils.dpb(type1, "4R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("4R1W"), AlgoUtils.dpb(type1, "1W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "2W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1, "2R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1, "2W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("3R2W"), AlgoUtils.dpb(type1, "3R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("3R2W"), AlgoUtils.dpb(type1, "2W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("4R2W"), AlgoUtils.dpb(type1, "4R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("4R2W"), AlgoUtils.dpb(type1, "2W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("1R3W"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R3W"), AlgoUtils.dpb(type1, "3W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("2R3W"), AlgoUtils.dpb(type1, "2R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R3W"), AlgoUtils.dpb(type1, "3W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("3R3W"), AlgoUtils.dpb(type1, "3R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("3R3W"), AlgoUtils.dpb(type1, "3W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("4R3W"), AlgoUtils.dpb(type1, "4R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("4R3W"), AlgoUtils.dpb(type1, "3W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("1R4W"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R4W"), AlgoUtils.dpb(type1, "4W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("2R4W"), AlgoUtils.dpb(type1, "2R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R4W"), AlgoUtils.dpb(type1, "4W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("3R4W"), AlgoUtils.dpb(type1, "3R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("3R4W"), AlgoUtils.dpb(type1, "4W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("4R4W"), AlgoUtils.dpb(type1, "4R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("4R4W"), AlgoUtils.dpb(type1, "4W", _c));
            // Ports without an explicit total get read plus write
            for (PortCapability pc : mdyn.portCapSet()) {
                // Only ports still lacking a total are filled, so NOOP keeps its cell-based total.
                // A null side is skipped: "1R" has a null write, so its total is just its read
                // breakup, while "2R1W" sums the "2R" read and "1W" write breakups.
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
                }
            }
            // Stored only after every port has a total, so a cached table is always complete.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // Latency comes straight from the base macro, with nothing added for the surrounding
        // logic.
        return type1.getLatency();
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

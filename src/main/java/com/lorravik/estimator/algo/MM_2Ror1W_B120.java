/*
 * Models a two-reads-or-one-write macro built from a single type1 component and its count. The
 * constructor stores sizes, bank data and gate count, and records only type1 with its count in
 * _types, which alone drives equals and hashCode. getMacroDynamicPower lazily derives read, write
 * and total dynamic power for the 1W, 1R and 2R port capabilities. It takes them from type1's 1R
 * and 1W breakups with fixed multipliers and caches the result in _dpRef. Latency comes straight
 * from type1.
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
public class MM_2Ror1W_B120 extends MM_2Ror1W_ABSTRACT implements MacroLike {

    private final MacroLike type1;

    private final int type1_n;

    public static final Roles type1_roles = new Roles("BASE");

    private final BankCount n;

    private final Bits bP;

    private final Words wP;

    private final NumBanks numBanks;

    private final Double gateCount;


    /**
     * Holds "type1" paired with its count. n, numBanks, gateCount and the other sizes are outside
     * this map, so they do not affect equality or hashing.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    private final AtomicReference<Integer> _hashCodeRef;
    private final AtomicReference<MacroDynamicPower> _dpRef;

    public String getAlgo() {
        return "2Ror1W_B120";
    }

    public String getActualAlgo() {
        return "2Ror1W_B120";
    }

    /**
     * Appends _dpRef to the superclass references, so clearing them before reporting also discards
     * the cached dynamic power.
     */
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }


    /**
     * Hash of _types, computed on first call and cached. A race between threads only repeats the
     * same computation.
     */
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }

        return hashCode;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class check, so a B20 with the same component never equals a B120.
        if (getClass() != obj.getClass())
            return false;
        MM_2Ror1W_B120 other = (MM_2Ror1W_B120) obj;
        return _types.equals(other._types);
    }

    public MM_2Ror1W_B120(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b,
                          BankCount n, Bits bP, Words wP, NumBanks numBanks,
                          Double gateCount, MacroLike type1, int type1_n) {

        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.bP = bP;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;

        _hashCodeRef = new AtomicReference<Integer>();
        _dpRef = new AtomicReference<MacroDynamicPower>();

        _types = Utils.newLinkedHashMap();
        _types.put("type1",
                new Utils.Pair<Object, Integer>(type1, type1_n));

    }

    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }


    /**
     * Built once per instance from the cell-count breakup and cached. Later calls return the same
     * object until _dpRef is cleared.
     */
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();

            mdyn.addForTotal(PortCapability.portCap("NOOP"),
                    new DynamicPowerBreakup(_c));

            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
            // The multipliers are fixed: 2 on the type1 write breakup for a write, 1 on the read
            // breakup for one read, and 2 on the read breakup for two reads. None of them depends
            // on n.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"),
                    AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c));

            mdyn = mdyn.addForRead(PortCapability.portCap("1R"),
                    AlgoUtils.mult(1, AlgoUtils.dpb(type1, "1R", _c), _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);

            mdyn = mdyn.addForRead(PortCapability.portCap("2R"),
                    AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1R", _c), _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);


            for (PortCapability pc : mdyn.portCapSet()) {

                // port capabilities without a total get the sum of their read and write parts
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    // A null side falls back to the other side. So the total for 1W is its write
                    // part, and the totals for 1R and 2R are their read parts.
                    mdyn = mdyn.addForTotal(pc, (r == null) ? w : (w == null ? r : r.add(w, _c)));
                }

            }
            _dpRef.set(mdyn);
        }

        return mdyn;
    }


    /**
     * Latency is that of the single type1 component, with no maximum taken.
     */
    public Latency getNonFloppedLatency() {
        return type1.getLatency();
    }

    public NumBanks getNumBanks() {
        return numBanks;
    }

    public Double getGateCount() {
        return gateCount;
    }


}

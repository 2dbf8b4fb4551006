/*
 * Describes a composite macro with up to two read and two write ports, built from three groups of
 * component macros. Each group is stored with its count in an ordered map, and that map alone
 * drives equality and hashing. getMacroDynamicPower combines each group's single-port read and
 * write power, using fixed multipliers, into one table per port capability. The table is built on
 * the first call and kept in _dpRef, which is exposed for cleanup. Latency is the largest group
 * latency, and bank and gate counts are returned as given.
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

public class MM_2R2W_A53 extends MM_2R2W_ABSTRACT implements MacroLike {

    // first type-group
    private final MacroArray<MacroLike> type1;
    /**
     * Stored with type1 in _types, so it affects equality and hashing but never enters the power
     * sums.
     */
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");

    // second type-group; a single macro, not an array
    private final MacroLike type2;
    private final int type2_n;
    public static final Roles type2_roles = new Roles("UNDEFINED");

    // third type-group
    private final MacroLike type3;
    private final int type3_n;

    public static final Roles type3_roles = new Roles("UNDEFINED");

    private final BankCount n;
    private final WordsArray ws;

    private final Bits p;
    private final Words wP;

    private final NumBanks numBanks;
    private final Double gateCount;
    /**
     * Group name maps to a (macro, count) pair in the order type1, type2, type3. This is the only
     * state equals and hashCode compare, so instances differing only in n, ws, p, wP, numBanks or
     * gateCount are equal.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    /**
     * Holds _types.hashCode() once hashCode has run; empty before that.
     */
    private final AtomicReference<Integer> _hashCodeRef;
    /**
     * Null until getMacroDynamicPower first runs; listed for cleanup, and a reset to null makes
     * the next call rebuild the table.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef;

    @Override
    public String getAlgo() {
        return "2R2W_A53";
    }

    @Override
    public String getActualAlgo() {
        return "2R2W_A53";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Extends the parent's refs with the power cache, so clearing every returned ref also
        // drops the cached table.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        // Computed from _types on the first call and reused afterwards.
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
        } else if (obj == null) {
            return false;
        } else if (this.getClass() != obj.getClass()) {
            return false;
        } else {
            MM_2R2W_A53 other = (MM_2R2W_A53) obj;
            return this._types.equals(other._types);
        }
    }

    public MM_2R2W_A53(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n,
        WordsArray ws, Bits p, Words wP, NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1,
        int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.type3 = type3;
        this.type3_n = type3_n;
        this.n = n;
        this.ws = ws;
        this.p = p;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        // Keys are fixed names, so equals matches each group's macro and count by name; insertion
        // order sets what types() and toString show.
        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
        _types.put("type2", new Utils.Pair<>(type2, type2_n));
        _types.put("type3", new Utils.Pair<>(type3, type3_n));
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
        // Only the first call builds the table; later calls return the cached instance until
        // _dpRef is reset.
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // R* is one read of a group; W* is a weighted write: 4 times the third group's write
            // here, 2 times the first's and 3 times the second's.
            DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c), WS = AlgoUtils.mult(4, AlgoUtils.dpb(type3, "1W", _c), _c);
            DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c), WB = AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c);
            DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c), WC = AlgoUtils.mult(3, AlgoUtils.dpb(type2, "1W", _c), _c);

            // With every single-port read and write worth 1 unit, g1R_G = 1+1+1 = 3 and g2R_G = 6.
            DynamicPowerBreakup g1R_G = AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c);
            DynamicPowerBreakup g2R_G = AlgoUtils.mult(2, g1R_G, _c);

            // Same units: g1W_G = RS+WS+RC+WC+WB = 1+4+1+3+2 = 11; g2W_G doubles RS, RC and WB,
            // giving 2+4+2+3+4 = 15.
            DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, WS, _c), RC, _c), WC, _c), WB, _c);
            DynamicPowerBreakup g2W_G = AlgoUtils.add(
                AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), WS, _c), AlgoUtils.mult(2, RC, _c), _c), WC, _c),
                AlgoUtils.mult(2, WB, _c), _c);

            // read ports only
            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), g1R_G);
            // A null write part marks a read-only capability, so the total loop takes the read
            // part alone.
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
            // Stored only after every capability is filled in.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // max latency over all type-groups
        Latency maxLatency = AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency());

        return maxLatency;
    }

    @Override
    public String toString() {
        // AtomicReference.toString prints its current content, so the hash and power show null
        // until first computed.
        return "MM_2R2W_A53(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" +
            this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" +
            this.type3_n + ", n=" + this.n + ", ws=" + this.ws + ", p=" + this.p + ", wP=" + wP
            + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount()
            + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef="
            + this._dpRef + ")";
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

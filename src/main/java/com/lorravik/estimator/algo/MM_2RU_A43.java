/*
 * Models a memory built from three component macros and derives its dynamic power and latency from
 * theirs. The components are type1 (an array of macros) and the single macros type2 and type3,
 * each with a count. The constructor records the components in an ordered map, and that map alone
 * drives equality and hashing. getMacroDynamicPower combines the components' single-port read and
 * write power into a read group and a write group for each port mix, fills in any missing totals
 * and caches the table. That cached table is handed out for cleanup before reporting.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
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

public class MM_2RU_A43 extends MM_2RU_ABSTRACT implements MacroLike {

    private final MacroArray<MacroLike> type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");
    private final MacroLike type2;
    private final int type2_n;
    public static final Roles type2_roles = new Roles("UNDEFINED");
    private final MacroLike type3;
    private final int type3_n;
    public static final Roles type3_roles = new Roles("UNDEFINED");
    private final BankCount n;
    private final WordsArray ws;
    private final Bits bP;
    private final Bits p;
    private final Words wP;
    private final Bits bPP;
    private final NumBanks numBanks;
    private final Double gateCount;
    private final LinkedHashMap<String, Pair<Object, Integer>> _types;
    /**
     * Hash of _types, computed on first use and then reused; concurrent first calls may each
     * compute it from the same map.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    /**
     * Power table built lazily by getMacroDynamicPower; null means it has not been built yet.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public String getAlgo() {
        return "2RU_A43";
    }

    @Override
    public String getActualAlgo() {
        return "2RU_A43";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Extends the parent's list with the power cache; once that reference is reset to null,
        // the next getMacroDynamicPower call builds the table again.
        final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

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
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an instance of a subclass is never equal to this one.
        // Only the component macros and their counts are compared, so two instances that differ in
        // n, ws, bP, p, wP, bPP, numBanks or gateCount still count as equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MM_2RU_A43 other = (MM_2RU_A43) obj;
        return _types.equals(other._types);
    }

    public MM_2RU_A43(final AlgoRunner _ar, final AlgoContext _ax, final Frequency f, final Words w, final Bits b, final BankCount n,
            final WordsArray ws, final Bits bP, final Bits p, final Words wP, final Bits bPP, final NumBanks numBanks, final Double gateCount,
            final MacroArray<MacroLike> type1, final int type1_n, final MacroLike type2, final int type2_n, final MacroLike type3,
            final int type3_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.type3 = type3;
        this.type3_n = type3_n;
        this.n = n;
        this.ws = ws;
        this.bP = bP;
        this.p = p;
        this.wP = wP;
        this.bPP = bPP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        // Insertion order type1, type2, type3 fixes the iteration order seen through types() and
        // toString; map equality itself ignores that order.
        this._types = Utils.newLinkedHashMap();
        this._types.put("type1", new Pair<Object, Integer>(type1, type1_n));
        this._types.put("type2", new Pair<Object, Integer>(type2, type2_n));
        this._types.put("type3", new Pair<Object, Integer>(type3, type3_n));
    }

    @Override
    public LinkedHashMap<String, Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public com.lorravik.estimator.common.MacroDynamicPower getMacroDynamicPower() {
        // Concurrent first calls may each build a table; the later set replaces the earlier one.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            final CellCountBreakup _c = getCellCountBreakup();
            // NOOP
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            // per-type read power and doubled write power
            final DynamicPowerBreakup RS = dpb(type3, "1R", _c);
            // Names pair a port kind with a component: R and W are the 1R and 1W breakups, and S
            // is type3, B is type1 and C is type2. Every W term is already doubled.
            final DynamicPowerBreakup WS = mult(2, dpb(type3, "1W", _c), _c);
            final DynamicPowerBreakup RB = dpb(type1, "1R", _c);
            final DynamicPowerBreakup WB = mult(2, dpb(type1, "1W", _c), _c);
            final DynamicPowerBreakup RC = dpb(type2, "1R", _c);
            final DynamicPowerBreakup WC = mult(2, dpb(type2, "1W", _c), _c);

            // Worked example with every 1R and 1W breakup equal to 1 unit: RS=RB=RC=1 and
            // WS=WB=WC=2. One read then costs 3 and two reads cost 6. One write costs
            // RS+WS+RC+WC+WB=8 and two writes cost 2+2+2+2+4=12.
            final DynamicPowerBreakup g1R_G = add(add(RS, RC, _c), RB, _c);
            final DynamicPowerBreakup g2R_G = mult(2, g1R_G, _c);
            final DynamicPowerBreakup g1W_G = add(add(add(add(RS, WS, _c), RC, _c), WC, _c), WB, _c);
            // Two writes double only the type3 and type2 reads and the type1 write; WS and WC
            // enter once.
            final DynamicPowerBreakup g2W_G = add(add(add(add(mult(2, RS, _c), WS, _c), mult(2, RC, _c), _c), WC, _c), mult(2, WB, _c), _c);
            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), g1R_G);
            // Pure-read mixes get no write group and pure-write mixes get no read group, so the
            // total loop below falls back to the side that is not null.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap("2R"), g2R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), g1W_G);
            mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), g2W_G);
            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), g1R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), g1W_G);
            mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), g1R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), g2W_G);
            mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), g2R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), g1W_G);
            mdyn = mdyn.addForRead(PortCapability.portCap("2R2W"), g2R_G);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), g2W_G);
            // Fills a total only where none was set: read plus write when both exist, otherwise
            // whichever is present, otherwise null. With the numbers above, 1R1W totals 3+8=11 and
            // 1R totals 3.
            for (final PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    final DynamicPowerBreakup r = mdyn.getForRead(pc);
                    final DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
                }
            }
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // The result follows the slowest of the three components.
        return max(type1.getLatency(), type2.getLatency(), type3.getLatency());
    }

    @Override
    public String toString() {
        // Prints numBanks and gateCount through their getters and includes both cache references,
        // whose contents show whether the hash and the power table have been computed yet.
        return "MM_2RU_A43"+"(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", type3=" + type3
                + ", type3_n=" + type3_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", p=" + p + ", wP=" + wP + ", bPP=" + bPP + ", numBanks="
                + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef
                + ")";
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

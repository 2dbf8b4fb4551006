/*
 * Models a memory built from one component macro, type1, and its count. Its dynamic power is given
 * directly as totals for one and two read-update ports, and its latency is that of the component.
 * The constructor records the component in an ordered map that alone drives equality and hashing.
 * The power table is built once, cached and exposed for cleanup before reporting.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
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

public class MM_2RU_A44 extends MM_2RU_ABSTRACT implements MacroLike {

    private final MacroLike type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");
    private final BankCount n;
    private final Bits bP;
    private final NumBanks numBanks;
    private final Double gateCount;
    private final LinkedHashMap<String, Pair<Object, Integer>> _types;
    /**
     * Hash of _types, computed on first use and reused afterwards.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    /**
     * Power table cached by getMacroDynamicPower; null means it has not been built yet.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public String getAlgo() {
        return "2RU_A44";
    }

    @Override
    public String getActualAlgo() {
        return "2RU_A44";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Adds the power cache to the parent's list; resetting it to null makes the next
        // getMacroDynamicPower call rebuild the table.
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
        // Requires an exact class match; beyond that only type1 and type1_n are compared, so n,
        // bP, numBanks and gateCount do not affect equality.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MM_2RU_A44 other = (MM_2RU_A44) obj;
        return _types.equals(other._types);
    }

    public MM_2RU_A44(final AlgoRunner _ar, final AlgoContext _ax, final Frequency f, final Words w, final Bits b, final BankCount n,
            final Bits bP, final NumBanks numBanks, final Double gateCount, final MacroLike type1, final int type1_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.bP = bP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        // The only entry is type1 with its count; types(), equals and hashCode all read this map.
        this._types = Utils.newLinkedHashMap();
        this._types.put("type1", new Pair<Object, Integer>(type1, type1_n));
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
            final DynamicPowerBreakup RB = dpb(type1, "1R", _c);
            // Both breakups are taken unscaled here; the port multipliers below apply the scaling.
            final DynamicPowerBreakup WB = dpb(type1, "1W", _c);
            // read-update totals scale with the number of read-update ports
            mdyn = mdyn.addForTotal(PortCapability.portCap("1RU"), add(mult(2, RB, _c), mult(2, WB, _c), _c));
            // Worked example with RB=WB=1 unit: 1RU totals 2+2=4 and 2RU totals 4+4=8, so two
            // ports cost exactly twice one port.
            mdyn = mdyn.addForTotal(PortCapability.portCap("2RU"), add(mult(4, RB, _c), mult(4, WB, _c), _c));

            // Only fills entries whose total is still null, as read plus write or whichever side
            // exists; the totals set above are left as they are.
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
        // The component's latency is passed through unchanged.
        return type1.getLatency();
    }

    @Override
    public String toString() {
        // Prints numBanks and gateCount through their getters and includes both cache references,
        // which show whether the hash and power table have been computed.
        return "MM_2RU_A44" + "(type1=" + type1 + ", type1_n=" + type1_n + ", n=" + n + ", bP=" + bP + ", numBanks=" + getNumBanks()
                + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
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

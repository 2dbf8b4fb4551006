/*
 * Models a 1R2Ws macro built from one base macro, type1, used type1_n times, and prices its
 * dynamic power per port mode from that base macro's read and write figures. The constructor
 * stores bank count, gate count and sizing values, and records type1 with its count in an ordered
 * map that alone drives equality and hashing. getMacroDynamicPower builds the power table on first
 * call, caches it in _dpRef and returns the cached table after that. _dpRef is appended to the
 * cleanup list next to the parent's references.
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
public class MM_1R2Ws_S63 extends MM_1R2Ws_ABSTRACT implements
        MacroLike {
    private final MacroLike type1;
    private final int type1_n;

    @Override
    public String getAlgo() {
        return "1R2Ws_S63";
    }

    @Override
    public String getActualAlgo() {
        return "1R2Ws_S63";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        final List<AtomicReference<?>> ret = Utils.newArrList(super
                .allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    public static final Roles type1_roles = new Roles("BASE");

    private final BankCount n;
    private final Words wP;

    private final NumBanks numBanks;
    private final Double gateCount;
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    /**
     * Holds the hash of _types once computed; null means it has not been computed yet.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

    @Override
    public int hashCode() {
        Integer _hashCode = _hashCodeRef.get();
        if (_hashCode == null) {
            _hashCode = _types.hashCode();
            _hashCodeRef.set(_hashCode);
        }
        return _hashCode;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final MM_1R2Ws_S63 other = (MM_1R2Ws_S63) obj;
        // Only the type maps are compared, so instances with the same base macro and count are
        // equal even if n, wP, bank count or gate count differ.
        return _types.equals(other._types);
    }

    public MM_1R2Ws_S63(AlgoRunner _ar,
            AlgoContext _ax,
            Frequency f, Words w, Bits b,
            BankCount n, Words wP,
            NumBanks numBanks,
            Double gateCount,
            MacroLike type1, int type1_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;

        this.type1_n = type1_n;
        this.n = n;
        this.wP = wP;

        this.numBanks = numBanks;
        this.gateCount = gateCount;

        this._types = Utils.newLinkedHashMap();
        // The cast fits the pair to the map's Pair<Object, Integer> values; the single key "type1"
        // is all that equality and hashing see.
        this._types.put("type1", new Utils.Pair<>((Object) type1, type1_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // A cached table is returned as is; two threads arriving together may each build one, and
        // the later set wins.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();

            // Cell counts are fetched once and passed to every breakup so all entries share the
            // same basis.
            final CellCountBreakup _c = getCellCountBreakup();
            // NOOP gets only a total, built from the cell counts, so the fill loop below leaves it
            // untouched.
            mdyn.addForTotal(PortCapability
                    .portCap("NOOP"),
                    new DynamicPowerBreakup(_c));

            // 1 read port

            mdyn = mdyn.addForRead(PortCapability
                    .portCap("1R"),
                    AlgoUtils.dpb(type1, "1R", _c));

            // A null marks a direction the mode does not use; the final loop then takes the total
            // from the other direction alone.
            mdyn = mdyn.addForWrite(PortCapability
                    .portCap("1R"),
                    null);

            // 1 write port

            mdyn = mdyn.addForRead(PortCapability
                    .portCap("1W"),
                    null);

            mdyn = mdyn.addForWrite(PortCapability
                    .portCap("1W"),
                    AlgoUtils.dpb(type1, "1W", _c));

            // 2 write ports

            mdyn = mdyn.addForRead(PortCapability
                    .portCap("2W"),
                    null);

            // Two writes are priced as twice the base single-write figure: a 1W breakup X becomes
            // 2·X here and for the write half of 1R2W.
            mdyn = mdyn.addForWrite(PortCapability
                    .portCap("2W"),
                    AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c));

            // 1R1W and 1R2W carry both a read and a write figure, so their totals come out as
            // sums.
            mdyn = mdyn.addForRead(PortCapability
                    .portCap("1R1W"),
                    AlgoUtils.dpb(type1, "1R", _c));

            mdyn = mdyn.addForWrite(PortCapability
                    .portCap("1R1W"),
                    AlgoUtils.dpb(type1, "1W", _c));

            mdyn = mdyn.addForRead(PortCapability
                    .portCap("1R2W"),
                    AlgoUtils.dpb(type1, "1R", _c));

            mdyn = mdyn.addForWrite(PortCapability
                    .portCap("1R2W"),
                    AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c));

            // Now populate all "For[Total]" values based on "For[Read]" and "For[Write]"

            for (final PortCapability pc : mdyn.portCapSet()) {
                // Only modes still lacking a total are filled, which keeps NOOP's preset value.
                if (mdyn.getForTotal(pc) == null) {
                    final DynamicPowerBreakup r = mdyn
                            .getForRead(pc);
                    final DynamicPowerBreakup w = mdyn
                            .getForWrite(pc);
                    // Write alone if read is null, read alone if write is null, else their sum;
                    // for 1R2W that is 1R + 2·1W, and two nulls give a null total.
                    mdyn = mdyn
                            .addForTotal(pc,
                                    r == null ? w
                                            : w == null ? r : r.add(w, _c));
                }
            }

            // Stored only after the whole table is built, so other callers never see a half-filled
            // one.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // Taken directly from the base macro's getLatency.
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

/*
 * Models a 1R3W macro that takes its figures from one inner macro, type1. The constructor records
 * type1 with type1_n in an ordered map, and that map alone drives equality and the cached hash
 * code. Dynamic power is built once from type1's per-port figures and the cell counts, then cached
 * in _dpRef. That reference is added to the parent's cleanup list before reporting. Latency comes
 * from type1, while bank count and gate count are returned exactly as passed to the constructor.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.NumBanks;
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
public class MM_1R3W_B725
    extends MM_1R3W_ABSTRACT
    implements MacroLike
{
    private final MacroLike type1;
    private final int type1_n;
    public  final static Roles type1_roles = new Roles("BASE");
    private final Bits bP;
    private final Words wP;
    private final NumBanks numBanks;
    private final Double gateCount;
    /**
     * Holds the single key "type1" mapped to (type1, type1_n). types() returns this map itself
     * rather than a copy, and equals and hashCode both read it.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    /**
     * Starts null and is set on the first hashCode call.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    /**
     * Starts null and is filled on the first getMacroDynamicPower call.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public String getAlgo()
    {
        return "1R3W_B725";
    }

    @Override
    public String getActualAlgo()
    {
        // Same value as getAlgo, because this class is the concrete design itself rather than a
        // wrapper around another macro.
        return "1R3W_B725";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
    {
        // Starts from the parent's references and appends the power cache, so cleanup covers both.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode()
    {
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            // Computed from _types on the first call only. Later calls return the stored value
            // even if the map returned by types() has since been changed.
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The classes must match exactly, so a B726 holding an identical map is never equal to a
        // B725.
        if (getClass() != obj.getClass())
            return false;
        MM_1R3W_B725 other = (MM_1R3W_B725)obj;
        // Only _types is compared; frequency, words, bits, numBanks and gateCount play no part in
        // equality.
        return _types.equals(other._types);
    }

    public MM_1R3W_B725
        (final AlgoRunner ar,
         final AlgoContext ax,
         final Frequency f,
         final Words w,
         final Bits b,
         final Bits bP,
         final Words wP,
         final NumBanks numBanks,
         final Double gateCount,
         final MacroLike type1,
         int type1_n)
    {
        super(ar, ax, f, w, b);
        this.type1   = type1;
        this.type1_n = type1_n;
        this.bP      = bP;
        this.wP      = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        _types       = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
    {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower()
    {
        // Read and write power per port capability; missing totals are built
        // from the read and write parts.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            // Cell counts are read once and shared by the NOOP entry and every per-port lookup
            // below.
            final CellCountBreakup cells = getCellCountBreakup();
            // NOOP gets a total built from the cell counts alone, with no read or write part.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(cells));
            // Single-kind ports: 1R reads use type1's 1R figure, and 1W, 2W and 3W writes use the
            // figure with the same name, while the other side of each port is set to null.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", cells));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", cells));
            mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), AlgoUtils.dpb(type1, "2W", cells));
            mdyn = mdyn.addForRead(PortCapability.portCap("3W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("3W"), AlgoUtils.dpb(type1, "3W", cells));
            // Mixed ports pair the 1R read with the write figure for the same write count; for
            // example, 1R2W reads from 1R and writes from 2W.
            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", cells));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", cells));
            mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "1R", cells));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "2W", cells));
            mdyn = mdyn.addForRead(PortCapability.portCap("1R3W"), AlgoUtils.dpb(type1, "1R", cells));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R3W"), AlgoUtils.dpb(type1, "3W", cells));
            // Fills each missing total. If one side is null, the other side becomes the total; for
            // example, 1R has no write, so its total is its 1R read. If both are present they are
            // summed with cells, as for 1R3W, which is the 1R read plus the 3W write. If both are
            // null, the total stays null.
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc,
                                            r == null ? w : (w == null ? r : r.add(w, cells)));
                }
            }
            // Stored so that later calls return this same object without rebuilding it.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency()
    {
        // Latency is taken straight from type1, and type1_n does not change it.
        return this.type1.getLatency();
    }

    @Override
    public NumBanks getNumBanks()
    {
        return numBanks;
    }

    @Override
    public Double getGateCount()
    {
        return gateCount;
    }
}

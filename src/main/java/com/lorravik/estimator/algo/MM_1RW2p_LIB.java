/*
 * Describes the 1RW2p_LIB macro, made from one component macro, type1, paired with a count,
 * type1_n; frequency, words and bits go to MM_1RW2p_ABSTRACT. The (type1, type1_n) entry in _types
 * is the only input to equals and hashCode, so instances with different sizes, banks or gate
 * counts can still be equal. Dynamic power is computed on the first call from the cell-count
 * breakup plus the component's "1R" and "1W" figures, memoized in _dpRef, and that reference is
 * exposed for reset before reporting.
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

import lombok.Getter;
import lombok.ToString;

@ToString
public class MM_1RW2p_LIB extends MM_1RW2p_ABSTRACT implements MacroLike {

    /**
     * Component macro whose figures give this macro's per-port power and its latency.
     */
    private final MacroLike type1;

    /**
     * Kept with type1 in _types, so a different count gives a different equality and hash.
     */
    private final int type1_n;

    public static final Roles type1_roles = new Roles("BASE");

    private final BankCount n;

    @Override
    public String getAlgo() {
        return "1RW2p_LIB";
    }

    /**
     * Matches getAlgo, because this macro is its own actual algorithm and does not delegate to a
     * wrapped one.
     */
    @Override
    public String getActualAlgo() {
        return "1RW2p_LIB";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Appends _dpRef to the superclass's list, so resetting these references to null forces
        // getMacroDynamicPower to recompute.
        List<AtomicReference<?>>
                ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Getter
    private final NumBanks numBanks;

    @Getter
    private final Double gateCount;

    /**
     * Ordered map with the one key "type1" mapped to (component, count); equals and hashCode
     * depend on nothing else.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    /**
     * Cached hash, empty until the first hashCode call.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

    private final AtomicReference<MacroDynamicPower> _dpRef
            = new AtomicReference<>();

    @Override
    public int hashCode() {
        // When empty, the hash is computed from _types and saved; the map is not changed after
        // construction, so the saved value stays current.
        Integer hashCode = _hashCodeRef.get();
        if(hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class check, so a subclass or a sibling macro with the same component never
        // compares equal.
        if (getClass() != obj.getClass())
            return false;
        MM_1RW2p_LIB other = (MM_1RW2p_LIB) obj;
        // Only the component and its count are compared; sizes, n, numBanks and gateCount are
        // ignored.
        return _types.equals(other._types);
    }

    public MM_1RW2p_LIB(final AlgoRunner ar,
                        final AlgoContext ax,
                        final Frequency frequency,
                        final Words words,
                        final Bits bits,
                        final BankCount n,
                        final NumBanks numBanks,
                        final Double gateCount,
                        final MacroLike type1, final int type1_n) {
        super(ar, ax, frequency, words, bits);
        this.type1 = type1;
        this.type1_n = type1_n;

        this.n = n;

        this.numBanks = numBanks;
        this.gateCount = gateCount;

        _types = Utils.newLinkedHashMap();
        // Filled here because equals and hashCode both need the map from the start.
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // Empty means the map is not built yet or has been reset through
        // allRefsToCleanupBeforeReporting.
        MacroDynamicPower mdyn = _dpRef.get();
        if(mdyn == null) {
            mdyn = new MacroDynamicPower();
            // This one breakup is shared by the NOOP entry, the dpb calls and r.add below.
            final CellCountBreakup _c = getCellCountBreakup();
            {
                // NOOP power is a breakup built from the cell counts only.
                mdyn.addForTotal(PortCapability.portCap("NOOP"),
                        new DynamicPowerBreakup(_c));
            }
            // AlgoUtils.dpb turns type1's "1R" figure and the breakup into the read total; the
            // next call does the same for "1W".
            mdyn = mdyn.addForTotal(
                    PortCapability.portCap("1R"),
                    AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForTotal(
                    PortCapability.portCap("1W"),
                    AlgoUtils.dpb(type1, "1W", _c));

            // Fill in missing totals from the read and write parts
            for(PortCapability pc : mdyn.portCapSet()) {
                // Missing totals are filled from the parts: write alone when read is null, read
                // alone when write is null, otherwise r.add(w, _c).
                if(mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc,
                            r == null ? w : (w == null ? r : r.add(w, _c)));
                }
            }
            // Saved after every total is filled, so a cached map is always the finished one.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // The component's latency is returned as this macro's non-flopped latency.
        return type1.getLatency();
    }
}

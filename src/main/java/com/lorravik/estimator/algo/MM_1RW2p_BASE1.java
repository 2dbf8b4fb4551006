/*
 * Describes the 1RW2p_BASE1 macro, built from one component macro, type1, paired with a count,
 * type1_n, while frequency, words and bits go to MM_1RW2p_ABSTRACT. The constructor records the
 * component and its count in _types, and equals and hashCode read only that map, so two instances
 * match whenever their component and count match, whatever their sizes, banks or gate count.
 * Dynamic power is built on the first request from the cell-count breakup and the component's "1R"
 * and "1W" figures, then kept in _dpRef, which is also handed out with the references to reset
 * before reporting.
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
public class MM_1RW2p_BASE1 extends MM_1RW2p_ABSTRACT implements MacroLike {

    /**
     * Component macro that supplies this macro's read and write power figures and its latency.
     */
    private final MacroLike type1;

    /**
     * Stored beside type1 in _types, so it takes part in equality and hashing.
     */
    private final int type1_n;

    public static final Roles type1_roles = new Roles("BASE");

    private final BankCount n;

    @Override
    public String getAlgo() {
        return "1RW2p_BASE1";
    }

    /**
     * Same string as getAlgo, because this class reports itself as the actual algorithm rather
     * than wrapping another macro.
     */
    @Override
    public String getActualAlgo() {
        return "1RW2p_BASE1";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Adds the dynamic-power cache to the superclass's references; a caller that resets these
        // to null makes getMacroDynamicPower rebuild on its next call.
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
     * Insertion-ordered map from role name to (component, count), holding the single entry
     * "type1"; it is the whole identity used by equals and hashCode.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    /**
     * Null until hashCode first runs.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

    private final AtomicReference<MacroDynamicPower> _dpRef
            = new AtomicReference<>();

    @Override
    public int hashCode() {
        // A null read means the value has not been computed yet, so it is taken from _types and
        // stored for later calls.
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
        // Requires an exact class match, so an instance of another class is never equal even if
        // its _types map matches.
        if (getClass() != obj.getClass())
            return false;
        MM_1RW2p_BASE1 other = (MM_1RW2p_BASE1) obj;
        // Frequency, words, bits, n, numBanks and gateCount are not compared; only type1 and
        // type1_n decide.
        return _types.equals(other._types);
    }

    public MM_1RW2p_BASE1(final AlgoRunner ar,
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
        // Must be filled in the constructor because hashCode and equals both read _types.
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // Null means the map has not been built yet or was reset through
        // allRefsToCleanupBeforeReporting.
        MacroDynamicPower mdyn = _dpRef.get();
        if(mdyn == null) {
            mdyn = new MacroDynamicPower();
            // The same breakup is passed to every entry below and to r.add, so all the parts are
            // combined on one basis.
            final CellCountBreakup _c = getCellCountBreakup();
            {
                // The NOOP capability gets a breakup built from the cell counts alone, with no
                // component figure.
                mdyn.addForTotal(PortCapability.portCap("NOOP"),
                        new DynamicPowerBreakup(_c));
            }
            // The "1R" total is produced by AlgoUtils.dpb from type1's "1R" figure and the shared
            // breakup; "1W" follows the same way.
            mdyn = mdyn.addForTotal(
                    PortCapability.portCap("1R"),
                    AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForTotal(
                    PortCapability.portCap("1W"),
                    AlgoUtils.dpb(type1, "1W", _c));

            // Fill in missing totals from the read and write parts
            for(PortCapability pc : mdyn.portCapSet()) {
                // A capability with no total takes the write part if the read part is null, the
                // read part if the write part is null, and r.add(w, _c) if both exist; a
                // capability with only a read part therefore gets that part unchanged.
                if(mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc,
                            r == null ? w : (w == null ? r : r.add(w, _c)));
                }
            }
            // Stored only after the fill-in loop, so later calls get the completed map.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // Non-flopped latency is the component's latency, with no adjustment.
        return type1.getLatency();
    }
}

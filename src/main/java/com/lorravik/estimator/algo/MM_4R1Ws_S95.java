/*
 * Estimates a 4R1Ws macro built from a single base macro type used a given number of times. The
 * constructor records the base macro, its count, and the bank and gate figures, and builds a
 * one-entry type table. Latency comes from the base macro. Dynamic power is assembled once from
 * the base macro's per-port figures, then cached in an atomic reference that is also listed among
 * the references returned for cleanup. Equality and hash code rest only on the type table.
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

import static com.lorravik.estimator.common.PortCapability.portCap;

public class MM_4R1Ws_S95
        extends MM_4R1Ws_ABSTRACT
        implements MacroLike {
    /**
     * Adds the dynamic power cache to the parent's references; the hash code cache is not
     * included.
     */
    @SuppressWarnings({"DuplicatedCode"})
    @Override
    public List<AtomicReference<?>>
    allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public String getAlgo() {
        return "4R1Ws_S95";
    }

    /**
     * Same value as getAlgo, because this class does the estimating itself rather than wrapping
     * another macro.
     */
    @Override
    public String getActualAlgo() {
        return "4R1Ws_S95";
    }


    /**
     * The only building block: every read and write power figure and the latency come from it.
     */
    private final MacroLike type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");

    private final BankCount n;
    private final Words wP;
    private final NumBanks numBanks;
    private final Double gateCount;
    /**
     * Holds a single entry keyed type1 that pairs the base macro with its count; equality and
     * hashing compare this map.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    public MM_4R1Ws_S95(final AlgoRunner _ar
            , final AlgoContext _ax
            , Frequency f
            , Words w
            , Bits b
            , final BankCount n
            , final Words wP
            , final NumBanks numBanks
            , final Double gateCount
            , final MacroLike type1
            , final int type1_n
    ) {
        super(_ar
                , _ax
                , f
                , w
                , b
        );
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        this._types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @SuppressWarnings({"DuplicatedCode"})
    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // Returns the cached result if present; otherwise builds it from the cell count breakup
        // and stores it.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();
            // NOOP gets only a total, made from the cell count breakup, with no port figures from
            // the base macro.
            mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));
            // Each pure read capability maps to the base macro's figure for the same read count
            // and has no write part.
            mdyn = mdyn.addForRead(portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(portCap("1R"), null);
            mdyn = mdyn.addForRead(portCap("2R"), AlgoUtils.dpb(type1, "2R", _c));
            mdyn = mdyn.addForWrite(portCap("2R"), null);
            mdyn = mdyn.addForRead(portCap("3R"), AlgoUtils.dpb(type1, "3R", _c));
            mdyn = mdyn.addForWrite(portCap("3R"), null);
            mdyn = mdyn.addForRead(portCap("4R"), AlgoUtils.dpb(type1, "4R", _c));
            mdyn = mdyn.addForWrite(portCap("4R"), null);
            // A pure write takes the base macro's 1W figure and has no read part.
            mdyn = mdyn.addForRead(portCap("1W"), null);
            mdyn = mdyn.addForWrite(portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));
            // Mixed capabilities pair the figure for their read count with the 1W figure; for
            // example, 3R1W uses the base macro's 3R for reads and 1W for writes.
            mdyn = mdyn.addForRead(portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));
            mdyn = mdyn.addForRead(portCap("2R1W"), AlgoUtils.dpb(type1, "2R", _c));
            mdyn = mdyn.addForWrite(portCap("2R1W"), AlgoUtils.dpb(type1, "1W", _c));
            mdyn = mdyn.addForRead(portCap("3R1W"), AlgoUtils.dpb(type1, "3R", _c));
            mdyn = mdyn.addForWrite(portCap("3R1W"), AlgoUtils.dpb(type1, "1W", _c));
            mdyn = mdyn.addForRead(portCap("4R1W"), AlgoUtils.dpb(type1, "4R", _c));
            mdyn = mdyn.addForWrite(portCap("4R1W"), AlgoUtils.dpb(type1, "1W", _c));
            // fill in missing totals from the read and write parts
            for (PortCapability pc : mdyn.portCapSet()) {
                // Only capabilities without a total are filled, so NOOP keeps its own. The total
                // is the write part when read is null, the read part when write is null, and
                // otherwise their sum. So 1R gets its 1R read figure, 1W gets its 1W write figure,
                // and 2R1W gets the 2R read added to the 1W write.
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc,
                            r == null
                                    ? w
                                    : (w == null
                                    ? r
                                    : r.add(w, _c)));
                }
            }
            // Stored only after the totals are filled, so later calls receive the finished object.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // Non-flopped latency is taken as the base macro's latency, with nothing added here.
        return type1.getLatency();
    }

    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

    @Override
    public int hashCode() {
        // Computed from the type table on the first call and then reused; the cached value does
        // not follow later edits to that map.
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so an instance of a subclass never equals an MM_4R1Ws_S95
        // with the same types.
        if (getClass() != obj.getClass())
            return false;
        MM_4R1Ws_S95 other = (MM_4R1Ws_S95) obj;
        // Only the type table is compared, so two instances with the same base macro and count are
        // equal even if their bank count, gate count, frequency or size differ.
        return _types.equals(other._types);
    }

    @Override
    public NumBanks getNumBanks() {
        return numBanks;
    }

    @Override
    public Double getGateCount() {
        return gateCount;
    }

    @Override
    public String toString() {
        // Printing _dpRef shows the cached power object, or null if getMacroDynamicPower has not
        // run yet.
        return "MM_4R1Ws_S95(type1=" + type1 + ", type1_n=" + type1_n + ", n=" + n + ", wP=" + wP + ", numBanks="
                + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef="
                + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
    }

}

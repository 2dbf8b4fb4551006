/*
 * Models a macro with a "1RU" port capability built from one sub-macro type and its count.
 * Equality and hashCode depend only on the one-entry type map filled in the constructor. The hash
 * code and the dynamic power table are computed on first use and cached, and the power cache is
 * added to the cleanup list so reporting sees a fresh table. Dynamic power records type1's read
 * and write breakups for "1RU", and the total comes from their sum. Latency is type1's own
 * latency.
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
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.common.PortCapability.portCap;

@EqualsAndHashCode(callSuper = false)
@ToString
public class MM_1RU_B2 extends MM_1RU_ABSTRACT implements MacroLike {
    /**
     * This is the concrete algorithm rather than a wrapper, so both names match.
     */
    public String getAlgo() {
        return "1RU_B2";
    }
    public String getActualAlgo() {
        return "1RU_B2";
    }

    /**
     * Gets the reference objects that must be cleared before reporting
     * @return a modifiable list object so subclasses can add to the list
     */
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Copies the superclass list and adds the cached power table so it is cleared before
        // reporting.
        final List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    /**
     * The only sub-macro type, used under the role "BASE"; type1_n is the count stored with it in
     * the type map.
     */
    private final MacroLike type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");

    private final BankCount n;
    private final Bits bP;
    private final Words wP;
    private final NumBanks numBanks;
    private final Double gateCount;
    /**
     * One-entry map "type1" → (sub-macro, count). It is the only input to equals and hashCode, and
     * types() returns it directly rather than a copy.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    @EqualsAndHashCode.Exclude private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    @EqualsAndHashCode.Exclude private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public int hashCode() {
        // Computed lazily; concurrent callers may both compute it, but they store the same value
        // while _types is unchanged.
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
        // Requires an exact class match, so a subclass or a wrapper with the same map never
        // compares equal.
        if (getClass() != obj.getClass())
            return false;
        MM_1RU_B2 other = (MM_1RU_B2) obj;
        return _types.equals(other._types);
    }


    /**
     * Frequency, words and bits go to the superclass; the type map receives a single entry for
     * type1.
     */
    public MM_1RU_B2(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, BankCount n, Bits bP, Words wP, NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
        super(ar, ax, frequency,words,bits);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.bP = bP;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        _types = newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1 , type1_n ));
    }

    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    public MacroDynamicPower getMacroDynamicPower() {
        // Returns the cached table, or builds it once and stores it.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            final CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));

            // Unlike the 1R8W macro, this stores separate read and write breakups instead of a
            // total; the loop below then derives the total.
            mdyn = mdyn.addForRead(portCap("1RU"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(portCap("1RU"), AlgoUtils.dpb(type1, "1W", _c));

            // For "1RU", the total becomes read.add(write, _c); if only one of the two is present,
            // that one is used unchanged.
            for(PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc,  r == null ? w : w == null ? r : r.add(w,_c));
                }
            }

            _dpRef.set(mdyn);
        }

        return mdyn;
    }
    public Latency getNonFloppedLatency() {
        // Passes type1's latency through with nothing added, unlike the 1R8W macro, which adds 2.
        return type1.getLatency();
    }
    public NumBanks getNumBanks() {
        return numBanks;
    }
    public Double getGateCount() {
        return gateCount;
    }


}

/*
 * Estimates a 2R1W4M2D macro built from two groups of sub-macros. Reads and writes of type1 feed
 * the read and modify costs. Writes and reads of type2 feed the D and modify costs. The two arrays
 * and their counts are kept in an ordered map that drives types(), equals and hashCode, so the
 * other constructor values, such as bank count and gate count, do not affect equality. Dynamic
 * power per port capability is computed on the first request and cached in an atomic reference
 * that is listed for cleanup before reporting. Latency comes from type1 alone.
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

public
class MM_2R1W4M2D_M73
    extends MM_2R1W4M2D_ABSTRACT
    implements MacroLike
{
    /**
     * First group of sub-macros. Its 1R power is the cost of one read, its 1W power is one of the
     * two parts of each modify, and its latencies alone set getNonFloppedLatency.
     */
    private final MacroArray<MacroLike> type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");

    /**
     * Second group of sub-macros. Its 1W power is the cost charged per D operation, and its 1R
     * power is the other part of each modify.
     */
    private final MacroArray<MacroLike> type2;
    private final int type2_n;
    public static final Roles type2_roles = new Roles("UNDEFINED");

    private final BankCount n;


    private final WordsArray ws;
    private final Bits bP;
    private final Bits bPP;
    private final NumBanks numBanks;
    private final Double gateCount;
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    /**
     * Lazily filled caches for the hash code and the dynamic power; a null value means the result
     * has not been computed yet.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public String getAlgo() {
        return "2R1W4M2D_M73";
    }
    @Override
    public String getActualAlgo() {
        return "2R1W4M2D_M73";
    }
    /**
     * Only the dynamic-power cache is added. If a caller sets it back to null, the next
     * getMacroDynamicPower call rebuilds the breakdown.
     */
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        final List<AtomicReference<?>> ret =
            Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }


    /**
     * Derived from _types on the first call and then reused, so it reflects the map as it stood at
     * that moment.
     */
    @Override
    public
    int
    hashCode() {
        Integer hashCode =  _hashCodeRef.get();
        if (hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override
    public boolean equals(final Object obj) {
        if(this == obj) {
            return true;
        }
        if(obj == null) {
            return false;
        }
        // Uses an exact class match rather than instanceof, so a subclass instance never equals an
        // M73 instance. Equality then depends only on the two type entries.
        if(getClass() != obj.getClass()) {
            return false;
        }
        final MM_2R1W4M2D_M73 other = (MM_2R1W4M2D_M73) obj;
        return _types.equals(other._types);
    }

    public MM_2R1W4M2D_M73(final AlgoRunner _ar,
                                final AlgoContext ax,
                                final Frequency frequency,
                                final Words words,
                                final Bits bits,
                                // the algo-specific portion
                                final BankCount n,
                                final WordsArray ws,
                                final Bits bP,
                                final Bits bPP,
                                final NumBanks numBanks,
                                final Double gateCount,
                                final MacroArray<MacroLike> type1,
                                final int type1_n,
                                final MacroArray<MacroLike> type2,
                                final int type2_n)
                                {
        super(_ar, ax, frequency, words, bits);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.n = n;
        this.ws = ws;
        this.bP = bP;
        this.bPP = bPP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        // Insertion order keeps type1 before type2 in the map returned by types(), and this map is
        // the basis of equals and hashCode.
        this._types = Utils.<String,Utils.Pair<Object,Integer>>newLinkedHashMap();
        this._types.put("type1",new Utils.Pair<Object,Integer>(type1,type1_n));
        this._types.put("type2",new Utils.Pair<Object,Integer>(type2,type2_n));
    }
    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public
    MacroDynamicPower
    getMacroDynamicPower() {
        // Returns the cached breakdown when one is present; otherwise builds one entry per port
        // capability and stores it.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            final CellCountBreakup cellCount = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"),new DynamicPowerBreakup(cellCount));

            // There are three building blocks. RB, one read, is type1's 1R power. DQ, one D
            // operation, is type2's 1W power. WB, one modify, is type1's 1W power plus type2's 1R
            // power.
            final DynamicPowerBreakup RB =
                AlgoUtils.dpb(type1,"1R",cellCount);
            final DynamicPowerBreakup DQ =
                AlgoUtils.dpb(type2,"1W",cellCount);
            final DynamicPowerBreakup WB =
                AlgoUtils.add(AlgoUtils.dpb(type1, "1W", cellCount),
                              AlgoUtils.dpb(type2, "1R", cellCount),cellCount);

            // Every combination below is a linear sum: a capability with r reads, m modifies and d
            // D operations costs r*RB + m*WB + d*DQ. For example, 1R3M2D is RB + 2*DQ + 3*WB, and
            // 4M is 4*WB.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1M"),WB);
            mdyn = mdyn.addForTotal(PortCapability.portCap("2M"),AlgoUtils.mult(2,WB,cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("3M"),AlgoUtils.mult(3,WB,cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("4M"),AlgoUtils.mult(4,WB,cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1D"),DQ);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1M1D"),AlgoUtils.add(DQ,WB,cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("2M1D"),AlgoUtils.add(DQ,AlgoUtils.mult(2,WB,cellCount),cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("3M1D"),AlgoUtils.add(DQ,AlgoUtils.mult(3,WB,cellCount),cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("4M1D"),AlgoUtils.add(DQ,AlgoUtils.mult(4,WB,cellCount),cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("2D"),AlgoUtils.mult(2,DQ,cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1M2D"),AlgoUtils.add(AlgoUtils.mult(2,DQ,cellCount),
                                        WB,cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("2M2D"),AlgoUtils.add(AlgoUtils.mult(2,DQ,cellCount),
                                        AlgoUtils.mult(2,WB,cellCount),cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("3M2D"),AlgoUtils.add(AlgoUtils.mult(2,DQ,cellCount),
                                        AlgoUtils.mult(3,WB,cellCount),cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("4M2D"),AlgoUtils.add(AlgoUtils.mult(2,DQ,cellCount),
                                        AlgoUtils.mult(4,WB,cellCount),cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"),RB);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1M"),AlgoUtils.add(RB,WB,cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R2M"),AlgoUtils.add(RB,AlgoUtils.mult(2,WB,cellCount),cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R3M"),AlgoUtils.add(RB,AlgoUtils.mult(3,WB,cellCount),cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R4M"),AlgoUtils.add(RB,AlgoUtils.mult(4,WB,cellCount),cellCount));
            // Two reads cost twice RB; 2R appears only on its own, never combined with modifies or
            // D operations.
            mdyn = mdyn.addForTotal(PortCapability.portCap("2R"),AlgoUtils.mult(2,RB,cellCount));
            // From here on, each entry adds RB to the matching modify and D combination defined
            // above.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1D"),AlgoUtils.add(RB,DQ,cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1M1D"),
                                    AlgoUtils.add(AlgoUtils.add(RB,DQ,cellCount),WB,cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R2M1D"),
                                    AlgoUtils.add(AlgoUtils.add(RB,DQ,cellCount),
                                        AlgoUtils.mult(2,WB,cellCount),cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R3M1D"),
                                    AlgoUtils.add(AlgoUtils.add(RB,DQ,cellCount),
                                        AlgoUtils.mult(3,WB,cellCount),cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R4M1D"),
                                    AlgoUtils.add(AlgoUtils.add(RB,DQ,cellCount),
                                        AlgoUtils.mult(4,WB,cellCount),cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R2D"),
                                    AlgoUtils.add(RB,AlgoUtils.mult(2,DQ,cellCount),
                                        cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1M2D"),
                                    AlgoUtils.add(AlgoUtils.add(RB,AlgoUtils.mult(2,DQ,cellCount),
                                        cellCount),WB,cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R2M2D"),
                                    AlgoUtils.add(AlgoUtils.add(RB,
                                            AlgoUtils.mult(2,DQ,cellCount),
                                            cellCount),
                                        AlgoUtils.mult(2,WB,cellCount),cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R3M2D"),
                                    AlgoUtils.add(AlgoUtils.add(RB,AlgoUtils.mult(2,DQ,cellCount),
                                            cellCount),
                                        AlgoUtils.mult(3,WB,cellCount),cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R4M2D"),
                                    AlgoUtils.add(AlgoUtils.add(RB,AlgoUtils.mult(2,DQ,cellCount),
                                            cellCount),AlgoUtils.mult(4,WB,cellCount),cellCount));

            // fill in missing totals from the read and write parts
            for (final PortCapability pc : mdyn.portCapSet()) {
                // A capability that has no total gets read plus write, or whichever of the two
                // exists. The set is fetched once, so reassigning mdyn inside the loop does not
                // change what is iterated.
                if (mdyn.getForTotal(pc) == null) {
                    final DynamicPowerBreakup r = mdyn.getForRead(pc);
                    final DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn =
                        mdyn.addForTotal(pc,(r==null)?w:(w==null)?r:r.add(w,cellCount));
                }
            }
            // Stored only after the whole breakdown is built, so other readers of _dpRef see
            // either null or the finished result.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public
    Latency getNonFloppedLatency() {
        // Only type1's latencies are considered, and the largest of them becomes the macro's
        // non-flopped latency.
        return AlgoUtils.max(type1.getLatency());
    }

    @Override
    public String toString() {
        // Calls getNumBanks and getGateCount rather than reading the fields, so a subclass
        // override shows up in the string.
        return "MM_2R1W4M2D_M73(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" +
            type2 + ", type2_n=" + type2_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP +
            ", bPP=" + bPP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() +
            ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" +
            _dpRef + ")";
    }

    @Override
    public
    NumBanks
    getNumBanks() {
        // The bank count passed to the constructor is returned as is; it is not derived from type1
        // or type2.
        return numBanks;
    }

    @Override
    public
    Double
    getGateCount() {
        return gateCount;
    }
}

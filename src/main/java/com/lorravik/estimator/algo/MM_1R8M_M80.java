/*
 * Models a 1R8M macro built from two arrays of smaller macros, one with the BASE role and one with
 * the UNDEFINED role. Its dynamic power for each port pattern is derived from the read and write
 * power of those two arrays. The constructor records both arrays and their counts in an ordered
 * map, which then serves as the identity for equals and hashCode and as the answer to types().
 * Dynamic power and the hash code are computed on first request and cached in atomic references,
 * and only the power cache is handed out for cleanup before reporting.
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

@lombok.ToString
@lombok.EqualsAndHashCode(callSuper = false)
public class MM_1R8M_M80 extends MM_1R8M_ABSTRACT implements MacroLike {
    /**
     * Its 1R power forms the read path and its 1W power is part of every modify; its latency alone
     * sets getNonFloppedLatency.
     */
    private final MacroArray<MacroLike> type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");
    /**
     * Used in the opposite roles to type1: its 1W power is added to a read, and its 1R power to a
     * modify.
     */
    private final MacroArray<MacroLike> type2;
    private final int type2_n;
    public static final Roles type2_roles = new Roles("UNDEFINED");
    private final BankCount n;
    private final WordsArray ws;
    private final Bits bP;
    private final NumBanks numBanks;
    private final Double gateCount;
    /**
     * The constructor fixes the key order as type1 then type2; types() returns this map itself.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    
    @Override
    public String getAlgo() {
        return "1R8M_M80";
    }

    @Override
    public String getActualAlgo() {
        return "1R8M_M80";
    }
    
    /**
     * Caches the hash of _types after its first use; because it is not in the cleanup list, it
     * persists across reports.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    /**
     * Caches the table built by getMacroDynamicPower, and is the reference this class adds to the
     * cleanup list.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
        // Two threads may both compute the hash, but both store the same value from the same map,
        // so the result does not change.
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Requires an exact class match, so an instance of a subclass never equals an MM_1R8M_M80.
        if (getClass() != obj.getClass()) return false;
        MM_1R8M_M80 other = (MM_1R8M_M80) obj;
        // Only the two arrays and their counts are compared; frequency, words, bits, bank count
        // and gate count play no part in equality.
        return _types.equals(other._types);
    }

    public MM_1R8M_M80(AlgoRunner ar,
                          AlgoContext ax,
                          Frequency frequency,
                          Words words,
                          Bits bits,
                          BankCount n,
                          WordsArray ws,
                          Bits bP,
                          NumBanks numBanks,
                          Double gateCount,
                          MacroArray<MacroLike> type1, int type1_n,
                          MacroArray<MacroLike> type2, int type2_n)
    {
        super(ar, ax, frequency, words, bits);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.n = n;
        this.ws = ws;
        this.bP = bP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;

        // Each key pairs an array with its count, and this map is the only input to equals and
        // hashCode.
        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
        _types.put("type2", new Utils.Pair<>(type2, type2_n));
    }
    
    
    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // The table is built on the first call only; later calls return the cached table until the
        // reference is cleared.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup cellCount = getCellCountBreakup();
            
            // The NOOP entry comes straight from the cell counts, with no array power added.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(cellCount));

            // RB is type1's read power, and DQ adds type2's write power to it to give the cost of
            // one read port. WB sums type1's write power and type2's read power to give the cost
            // of one modify port.
            DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", cellCount);
            DynamicPowerBreakup DQ = AlgoUtils.add(RB, AlgoUtils.dpb(type2, "1W", cellCount), cellCount);
            DynamicPowerBreakup WB = AlgoUtils.add(AlgoUtils.dpb(type1, "1W", cellCount), AlgoUtils.dpb(type2, "1R", cellCount), cellCount);
            
            // addForTotal returns the table to use next, so its result is reassigned at each step.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), DQ);
            
            
            mdyn = mdyn.addForTotal(PortCapability.portCap("1M"), WB);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1M"), AlgoUtils.add(DQ, WB, cellCount));
            
            // Each kM total is k times WB, and each 1RkM total is DQ plus that amount; for
            // example, 3M is WB times 3 and 1R3M is DQ plus WB times 3.
            mdyn = mdyn.addForTotal(PortCapability.portCap("2M"), AlgoUtils.mult(2, WB, cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R2M"), AlgoUtils.add(DQ, AlgoUtils.mult(2, WB, cellCount), cellCount));
            
            mdyn = mdyn.addForTotal(PortCapability.portCap("3M"), AlgoUtils.mult(3, WB, cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R3M"), AlgoUtils.add(DQ, AlgoUtils.mult(3, WB, cellCount), cellCount));
            
            mdyn = mdyn.addForTotal(PortCapability.portCap("4M"), AlgoUtils.mult(4, WB, cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R4M"), AlgoUtils.add(DQ, AlgoUtils.mult(4, WB, cellCount), cellCount));
            
            mdyn = mdyn.addForTotal(PortCapability.portCap("5M"), AlgoUtils.mult(5, WB, cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R5M"), AlgoUtils.add(DQ, AlgoUtils.mult(5, WB, cellCount), cellCount));
            
            mdyn = mdyn.addForTotal(PortCapability.portCap("6M"), AlgoUtils.mult(6, WB, cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R6M"), AlgoUtils.add(DQ, AlgoUtils.mult(6, WB, cellCount), cellCount));
            
            mdyn = mdyn.addForTotal(PortCapability.portCap("7M"), AlgoUtils.mult(7, WB, cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R7M"), AlgoUtils.add(DQ, AlgoUtils.mult(7, WB, cellCount), cellCount));
            
            mdyn = mdyn.addForTotal(PortCapability.portCap("8M"), AlgoUtils.mult(8, WB, cellCount));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R8M"), AlgoUtils.add(DQ, AlgoUtils.mult(8, WB, cellCount), cellCount));

            // For any capability the table knows of that still lacks a total, the total becomes
            // read plus write, or whichever of the two exists; if both are null, null is passed.
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup read  = mdyn.getForRead(pc);
                    DynamicPowerBreakup write = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, read == null ?
                                            write :
                                            write == null ?
                                            read :
                                            read.add(write, cellCount));
                }
            }
            // The table is cached only after it is complete, so a concurrent caller that finds the
            // reference empty builds its own table instead of reading a partial one.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

 
    @Override
    public Latency getNonFloppedLatency() {
        // Takes the largest type1 latency plus one, and does not read type2's latencies; for
        // example, type1 latencies of 2 and 3 give 4.
        return AlgoUtils.add(AlgoUtils.max(type1.getLatency()),
                             1);
    }

    @Override
    public NumBanks getNumBanks() {
        // Returns the bank count passed to the constructor, unchanged.
        return numBanks;
    }

    @Override
    public Double getGateCount() {
        // Returns the gate count passed to the constructor, unchanged.
        return gateCount;
    }
}

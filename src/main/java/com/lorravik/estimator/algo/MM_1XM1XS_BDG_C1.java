/*
 * Models a memory macro built from two library memories, type1 in the TAG role and type2 in the
 * BASE role, each with an instance count, and reports its dynamic power per port capability. The
 * constructor records both memories and their counts in _types, which alone drives equals and
 * hashCode. The other sizing values are only stored, then printed by toString or returned by
 * getNumBanks and getGateCount. getMacroDynamicPower builds the power table once and caches it in
 * _dpRef, which allRefsToCleanupBeforeReporting hands to callers.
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

public class MM_1XM1XS_BDG_C1 extends MM_1XM1XS_ABSTRACT implements MacroLike {
// lib memories:
    private final MacroLike type1;
    private final int   type1_n;
    /**
     * Role labels are static, so every instance shares them and they play no part in equals or
     * hashCode.
     */
    public static final Roles type1_roles = new Roles("TAG");
    private final MacroLike type2;
    private final int   type2_n;
    public static final Roles type2_roles = new Roles("BASE");

    /**
     * None of these sizing values enters equals, hashCode or the power calculation; they appear
     * only in toString.
     */
    private final BankCount n;
    private final Words wP;
    private final Bits bytes;
    private final Bits btag;
    private final Bits p;
    private final Bits pecc;
    private final Bits pP;
    private final Bits bP;
    private final NumBanks numBanks;
    private final Double gateCount;

    @Override
    public String getAlgo() {
      return "1XM1XS_BDG_C1";
    }
    
    @Override
    public String getActualAlgo() {
        return "1XM1XS_BDG_C1";
    }

    /**
     * Keys "type1" and "type2" map to (macro, count) pairs, so two instances with equal library
     * memories and counts compare equal even when their sizing values differ.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
    

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Appends the cached power table to the superclass's references so it is listed with them.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
      // Computed from _types on the first call and reused afterwards.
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
        if (getClass() != obj.getClass())
            return false;
        MM_1XM1XS_BDG_C1 other = (MM_1XM1XS_BDG_C1) obj;
        return _types.equals(other._types);
    }

    
    public MM_1XM1XS_BDG_C1(final AlgoRunner _ar,
                                final AlgoContext _ax,
                                final Frequency f,
                                final Words w,
                                final Bits b,
                                final BankCount n, 
                                final Words wP,
                                final Bits bytes,
                                final Bits btag,
                                final Bits p,
                                final Bits pecc,
                                final Bits pP,
                                final Bits bP,
                                final NumBanks numBanks,
                                final Double gateCount,
                                final MacroLike type1,
                                final int type1_n,
                                final MacroLike type2,
                                final int type2_n) {
      super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.n = n;
        this.wP = wP;
        this.bytes = bytes;
        this.btag = btag;
        this.p = p;
        this.pecc = pecc;
        this.pP = pP;
        this.bP = bP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        this._types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
        _types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
    }
    
    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }
    
    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            final CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            
            // A read charges four type1 reads plus one type2 read, and a write charges one write
            // to each memory. For example, a type1 read of 2 units and a type2 read of 5 give RB =
            // 4*2+5 = 13.
            final DynamicPowerBreakup RB = AlgoUtils.add(AlgoUtils.mult(4, AlgoUtils.dpb(type1, "1R", _c), _c), AlgoUtils.dpb(type2, "1R", _c), _c);
            final DynamicPowerBreakup WB = AlgoUtils.add(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c), _c);

            
            // 1XM is read-only: its read uses RB and its write stays null.
            mdyn = mdyn.addForRead(PortCapability.portCap("1XM"), RB);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1XM"), null);
    
            // 1XS is write-only: it has no read, and its write uses WB.
            mdyn = mdyn.addForRead(PortCapability.portCap("1XS"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1XS"), WB);
            
    
            // just ADD!
            mdyn = mdyn.addForRead(PortCapability.portCap("1XM1XS"), RB);
            // The combined 1XM1XS capability reuses RB for reads, but its write charges only a
            // type2 write rather than the type1 plus type2 sum in WB.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1XM1XS"), AlgoUtils.dpb(type2, "1W", _c));
            
            // Each capability without a total gets read plus write when both exist, otherwise
            // whichever one is non-null. Traced: 1XM totals RB, 1XS totals WB, and 1XM1XS totals
            // RB plus a type2 write.
            for (PortCapability pc : mdyn.portCapSet()) {
              if (mdyn.getForTotal(pc) == null) {
                final DynamicPowerBreakup r = mdyn.getForRead(pc);
                final DynamicPowerBreakup w = mdyn.getForWrite(pc);
                mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
              }
            }
            
            
            // The table is stored only after it is complete, so a caller reading the cache sees
            // either nothing or the full table.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
      // Non-flopped latency is the larger of the two library memories' latencies.
      return AlgoUtils.max(type1.getLatency(), type2.getLatency());
    }
    
    @Override
    public String toString() {
      // The cache references are printed too, which shows whether the hash and the power table
      // have been computed yet.
      return "MM_1XM1XS_BDG_C1(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", n=" + n + ", wP="
          + wP + ", bytes=" + bytes + ", btag=" + btag + ", p=" + p + ", pecc=" + pecc + ", pP=" + pP + ", bP=" + bP + ", numBanks=" + getNumBanks()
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

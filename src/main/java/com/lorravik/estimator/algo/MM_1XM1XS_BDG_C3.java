/*
 * Models a memory macro made of two library memories, type1 in the TAG role and type2 in the BASE
 * role, each with an instance count, and reports its dynamic power per port capability. Equality
 * and hashing use only the map _types built in the constructor; the other sizing values are just
 * stored, printed or returned by getNumBanks and getGateCount. getMacroDynamicPower fills a
 * per-capability table on first call and caches it in _dpRef, which is also returned by
 * allRefsToCleanupBeforeReporting.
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

public class MM_1XM1XS_BDG_C3 extends MM_1XM1XS_ABSTRACT implements MacroLike {
// lib memories:
    private final MacroLike type1;
    private final int   type1_n;
    /**
     * Static role labels are shared by all instances and ignored by equals and hashCode.
     */
    public static final Roles type1_roles = new Roles("TAG");
    private final MacroLike type2;
    private final int   type2_n;
    public static final Roles type2_roles = new Roles("BASE");

    /**
     * These sizing values are read only by toString and have no effect on equality or power.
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
      return "1XM1XS_BDG_C3";
    }
    
    @Override
    public String getActualAlgo() {
        return "1XM1XS_BDG_C3";
    }

    /**
     * Maps "type1" and "type2" to (macro, count) pairs, so two instances with the same library
     * memories and counts are equal even when the sizing values differ.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
    

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Extends the superclass's reference list with _dpRef so the power cache is listed
        // alongside them.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
      // Computed once from _types and then served from _hashCodeRef.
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
        MM_1XM1XS_BDG_C3 other = (MM_1XM1XS_BDG_C3) obj;
        return _types.equals(other._types);
    }

    
    public MM_1XM1XS_BDG_C3(final AlgoRunner _ar,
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

            
            // A read charges four type1 reads and one type2 read, and a write charges one write to
            // each memory. With type1 and type2 reads of 1 and 6 units, RB = 4*1+6 = 10.
            final DynamicPowerBreakup RB = AlgoUtils.add(AlgoUtils.mult(4, AlgoUtils.dpb(type1, "1R", _c), _c), AlgoUtils.dpb(type2, "1R", _c), _c);
            final DynamicPowerBreakup WB = AlgoUtils.add(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c), _c);

            
            // 1XM is a read-only capability with a null write entry.
            mdyn = mdyn.addForRead(PortCapability.portCap("1XM"), RB);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1XM"), null);
    
            // 1XS is a write-only capability: a null read and a WB write.
            mdyn = mdyn.addForRead(PortCapability.portCap("1XS"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1XS"), WB);
            
    
            // just ADD!
            mdyn = mdyn.addForRead(PortCapability.portCap("1XM1XS"), RB);
            // The combined 1XM1XS write charges only a type2 write, while its read reuses RB.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1XM1XS"), AlgoUtils.dpb(type2, "1W", _c));
            
            // Totals are filled only where none exists: read plus write, or the non-null one
            // alone. So 1XM totals RB, 1XS totals WB, and 1XM1XS totals RB plus a type2 write.
            for (PortCapability pc : mdyn.portCapSet()) {
              if (mdyn.getForTotal(pc) == null) {
                final DynamicPowerBreakup r = mdyn.getForRead(pc);
                final DynamicPowerBreakup w = mdyn.getForWrite(pc);
                mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
              }
            }
            
            
            // The cache is set after the loop, so stored tables always carry their totals.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
      // The larger latency of the two library memories is the macro's latency before flops.
      return AlgoUtils.max(type1.getLatency(), type2.getLatency());
    }
    
    @Override
    public String toString() {
      // Also prints the two cache references, which reveals whether the hash and the power table
      // have been computed.
      return "MM_1XM1XS_BDG_C3(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", n=" + n + ", wP="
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

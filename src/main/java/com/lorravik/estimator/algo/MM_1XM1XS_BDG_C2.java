/*
 * Models a memory macro made of two library memories, type1 in the TAG role and type2 in the BASE
 * role, each with an instance count, and reports its dynamic power per port capability. Compared
 * with its sibling classes it takes two more sizing values, wPP and bPP, but they are only stored
 * and printed. Identity rests on _types alone. The power table is built lazily, cached in _dpRef
 * and exposed through allRefsToCleanupBeforeReporting.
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

public class MM_1XM1XS_BDG_C2 extends MM_1XM1XS_ABSTRACT implements MacroLike {
// lib memories:
    private final MacroLike type1;
    private final int   type1_n;
    /**
     * These role labels are shared static values and take no part in equality.
     */
    public static final Roles type1_roles = new Roles("TAG");
    private final MacroLike type2;
    private final int   type2_n;
    public static final Roles type2_roles = new Roles("BASE");

    /**
     * The sizing values, including wPP and bPP, affect neither equality nor the power figures;
     * toString is their only reader here.
     */
    private final BankCount n;
    private final Words wP;
    private final Words wPP;
    private final Bits bytes;
    private final Bits btag;
    private final Bits p;
    private final Bits pecc;
    private final Bits pP;
    private final Bits bP;
    private final Bits bPP;
    private final NumBanks numBanks;
    private final Double gateCount;

    @Override
    public String getAlgo() {
      return "1XM1XS_BDG_C2";
    }
    
    @Override
    public String getActualAlgo() {
        return "1XM1XS_BDG_C2";
    }

    /**
     * Holds the "type1" and "type2" (macro, count) pairs in insertion order; equals and hashCode
     * depend on it and nothing else.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
    

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Adds _dpRef to the references collected by the superclass so the cached power table is
        // included with them.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override
    public int hashCode() {
      // The hash of _types is worked out once, on the first call, and kept in _hashCodeRef.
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
        MM_1XM1XS_BDG_C2 other = (MM_1XM1XS_BDG_C2) obj;
        return _types.equals(other._types);
    }

    
    public MM_1XM1XS_BDG_C2(final AlgoRunner _ar,
                                final AlgoContext _ax,
                                final Frequency f,
                                final Words w,
                                final Bits b,
                                final BankCount n, 
                                final Words wP,
                                final Words wPP,
                                final Bits bytes,
                                final Bits btag,
                                final Bits p,
                                final Bits pecc,
                                final Bits pP,
                                final Bits bP,
                                final Bits bPP,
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
        this.wPP = wPP;
        this.bytes = bytes;
        this.btag = btag;
        this.p = p;
        this.pecc = pecc;
        this.pP = pP;
        this.bP = bP;
        this.bPP = bPP;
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

            
            // A read costs four type1 reads plus one type2 read, and a write costs one write to
            // each memory. With a type1 read at 3 units and a type2 read at 4, RB = 4*3+4 = 16.
            final DynamicPowerBreakup RB = AlgoUtils.add(AlgoUtils.mult(4, AlgoUtils.dpb(type1, "1R", _c), _c), AlgoUtils.dpb(type2, "1R", _c), _c);
            final DynamicPowerBreakup WB = AlgoUtils.add(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c), _c);

            
            // 1XM only reads, so its write entry is null.
            mdyn = mdyn.addForRead(PortCapability.portCap("1XM"), RB);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1XM"), null);
    
            // 1XS only writes, so its read entry is null and its write is WB.
            mdyn = mdyn.addForRead(PortCapability.portCap("1XS"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1XS"), WB);
            
    
            // just ADD!
            mdyn = mdyn.addForRead(PortCapability.portCap("1XM1XS"), RB);
            // For the combined 1XM1XS capability the read is RB, while the write charges only
            // type2, not WB.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1XM1XS"), AlgoUtils.dpb(type2, "1W", _c));
            
            // A capability lacking a total gets read plus write, or whichever of the two is
            // non-null. So 1XM totals RB, 1XS totals WB, and 1XM1XS totals RB plus one type2
            // write.
            for (PortCapability pc : mdyn.portCapSet()) {
              if (mdyn.getForTotal(pc) == null) {
                final DynamicPowerBreakup r = mdyn.getForRead(pc);
                final DynamicPowerBreakup w = mdyn.getForWrite(pc);
                mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
              }
            }
            
            
            // The table is published only once fully built, so later calls return it without
            // recomputing.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
      // Latency without flops is whichever of the two library memories' latencies is larger.
      return AlgoUtils.max(type1.getLatency(), type2.getLatency());
    }
    
    @Override
    public String toString() {
      // Includes wPP, bPP and the cache references, so the output also shows whether the hash and
      // the power table are filled.
      return "MM_1XM1XS_BDG_C2(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", n=" + n + ", wP="
          + wP + ", wPP=" + wPP + ", bytes=" + bytes + ", btag=" + btag + ", p=" + p + ", pecc=" + pecc + ", pP=" + pP + ", bP=" + bP + ", bPP=" + bPP
          + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef="
          + _dpRef + ")";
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

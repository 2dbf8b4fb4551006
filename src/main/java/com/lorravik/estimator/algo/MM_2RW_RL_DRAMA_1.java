/*
 * Models a memory macro from four component macros with counts. Its latency is the maximum over
 * all four components. It also builds a cached dynamic-power table for NOOP, 1R, 1W, 1R1W, 2R and
 * 2W from the components' per-port power and the bank count m. type2 always contributes, with no
 * condition on any parameter: its read is added to m scaled base reads, and its write is added to
 * type1's write. Equality and the hash depend only on the component/count map. The power table is
 * built on the first call, cached in _dpRef and listed for cleanup with the parent's references.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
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

public class MM_2RW_RL_DRAMA_1 extends MM_2RW_ABSTRACT implements MacroLike {

    // ==============================================================================================
    // 2-read-write port MM, DRAMA_1 variant
    // ==============================================================================================

    // ===Base Component===
    private final MacroLike type1;
    private final int type1_n;
    /**
     * Only type1 is tagged BASE; the remaining role tags are UNDEFINED.
     */
    public static final Roles type1_roles = new Roles("BASE");

    private final MacroLike type2;
    private final int type2_n;
    public static final Roles type2_roles = new Roles("UNDEFINED");

    private final MacroLike type3;
    private final int type3_n;
    public static final Roles type3_roles = new Roles("UNDEFINED");

    private final MacroLike type4;
    private final int type4_n;
    public static final Roles type4_roles = new Roles("UNDEFINED");

    // ===Datatypes===
    private final BankCount m;
    private final BankCount n;
    private final Bits bP;
    private final Frequency fP;
    private final Words wP;
    private final Words wPP;
    private final Words wPPP;
    private final Words wPPPP;
    private final Bits p;

    private final NumBanks numBanks;

    @Override
    public String getAlgo() {
      return "2RW_RL_DRAMA_1";
    }
  
    @Override
    public String getActualAlgo() {
      return "2RW_RL_DRAMA_1";
    }
  
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
      // Appends _dpRef to a new list holding the parent's references, so the cached power goes
      // through the same cleanup.
      List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
      ret.add(_dpRef);
      return ret;
    }
  
    /**
     * Maps the fixed keys type1 to type4 to component/count pairs; identity and types() are
     * derived from it.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  
    @Override
    public int hashCode() {
      // The hash is derived lazily from _types and stored; two threads racing on the first call
      // just compute it twice.
      Integer hashCode = _hashCodeRef.get();
      if (hashCode == null) {
        hashCode = _types.hashCode();
        _hashCodeRef.set(hashCode);
      }
      return hashCode;
    }
  
    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      // Instances of different classes, including subclasses, are never equal.
      if (getClass() != obj.getClass()) {
        return false;
      }
      MM_2RW_RL_DRAMA_1 other = (MM_2RW_RL_DRAMA_1) obj;
      // Only the component/count pairs are compared; m, n and the word and bit sizes play no part,
      // consistent with hashCode.
      return _types.equals(other._types);
    }

    public MM_2RW_RL_DRAMA_1(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount m, BankCount n, Bits bP, Frequency fP, Words wP, Words wPP, Words wPPP, Words wPPPP, Bits p, NumBanks numBanks, MacroLike type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n, MacroLike type4, int type4_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.type3 = type3;
        this.type3_n = type3_n;
        this.type4 = type4;
        this.type4_n = type4_n;
        this.m = m;
        this.n = n;
        this.bP = bP;
        this.fP = fP;
        this.wP = wP;
        this.wPP = wPP;
        this.wPPP = wPPP;
        this.wPPPP = wPPPP;
        this.p = p;
        this.numBanks = numBanks;
        this._types = Utils.newLinkedHashMap();
            // Insertion order is fixed at type1 through type4, giving a stable toString and
            // iteration order.
            this._types.put("type1", new Utils.Pair<>(type1, type1_n));
            this._types.put("type2", new Utils.Pair<>(type2, type2_n));
            this._types.put("type3", new Utils.Pair<>(type3, type3_n));
            this._types.put("type4", new Utils.Pair<>(type4, type4_n));
        }

    @Override
      public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
          return _types;
      }

      @Override
    public Latency getNonFloppedLatency() {
      // The latency is the maximum of all four component latencies; no component is skipped.
      return AlgoUtils.max(
        type1.getLatency(),
        type2.getLatency(),
        type3.getLatency(),
        type4.getLatency()
      );
    }

    @Override
    public String toString() {
        return "MM_2RW_RL_DRAMA_1(" + "type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", type3=" + type3 + ", type3_n=" + type3_n + ", type4=" + type4 + ", type4_n=" + type4_n + ", m=" + m + ", n=" + n + ", bP=" + bP + ", fP=" + fP + ", wP=" + wP + ", wPP=" + wPP + ", wPPP=" + wPPP + ", wPPPP=" + wPPPP + ", p=" + p + ", numBanks=" + getNumBanks() + ", _types=" + _types + ", " +
        "_hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
      }

      @Override
      public NumBanks getNumBanks() {
        return this.numBanks;
      }

    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
    @Override
    public MacroDynamicPower getMacroDynamicPower() {
      // calculator as per algo
      MacroDynamicPower mdyn = _dpRef.get();
      if(mdyn == null) {
        mdyn = new MacroDynamicPower();
        CellCountBreakup _c = getCellCountBreakup();
        // NOOP is recorded as a breakup over the cell counts with no component power.
        mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
        // RS and RC are one type4 read and one type3 read; WS is twice a type4 write.
        DynamicPowerBreakup RS = AlgoUtils.dpb(type4, "1R", _c), WS = AlgoUtils.mult(2, AlgoUtils.dpb(type4, "1W", _c), _c), RC = AlgoUtils.dpb(type3, "1R", _c);
        // WC is twice a type3 write, and RB is always a single type1 read.
        DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c), RB = AlgoUtils.dpb(type1, "1R", _c);
        // RR = m × RB plus one type2 read; with m = 2 that is 2 × RB plus the type2 read.
        DynamicPowerBreakup RR = AlgoUtils.add(AlgoUtils.mult(m, RB, _c), AlgoUtils.dpb(type2, "1R", _c), _c);
        // WB sums one type1 write, one type2 write and (m − 1) × RB; with m = 2 that is both
        // writes plus one RB.
        DynamicPowerBreakup WB = AlgoUtils.add(AlgoUtils.add(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c), _c), AlgoUtils.mult(ArithUtils.sub(m, 1), RB, _c), _c);
        
        // One read costs RS + RC + RB.
        DynamicPowerBreakup g1R_G = AlgoUtils.add(
          AlgoUtils.add(
            RS,
            RC, _c
          ),
          RB, _c
        );

        // One write costs RS + WS + RC plus the larger of WC and WB.
        DynamicPowerBreakup g1W_G = AlgoUtils.add(
          AlgoUtils.add(
            AlgoUtils.add(
              RS,
              WS, _c
            ),
            RC, _c
          ),
          AlgoUtils.max(
            WC,
            WB
          ), _c
        );

        // Two reads cost max(2 × RB, RR) + 2 × RS + 2 × RC; with m = 2, RR is 2 × RB plus the
        // type2 read, so the comparison turns on that extra read.
        DynamicPowerBreakup g2R_G = AlgoUtils.add(
          AlgoUtils.add(
            AlgoUtils.max(
              AlgoUtils.mult(
                2,
                RB, _c
              ),
              RR
            ), AlgoUtils.mult(
              2,
              RS, _c
            ), _c
          ),
          AlgoUtils.mult(
            2,
            RC, _c
          ), _c
        );

        // A read together with a write is the sum of the 1R and 1W figures.
        DynamicPowerBreakup g1R1W_G = AlgoUtils.add(
          g1R_G,
          g1W_G, _c
        );

        // Two writes cost 2 × RS + WS + RC + WC + 2 × WB, with WC and WB both added in full.
        DynamicPowerBreakup g2W_G = AlgoUtils.add(
          AlgoUtils.add(
            AlgoUtils.add(
              AlgoUtils.add(
                AlgoUtils.mult(
                  2,
                  RS, _c
                ),
                WS, _c
              ),
              RC, _c
            ),
            WC, _c
          ),
          AlgoUtils.mult(
            2,
            WB, _c
          ), _c
        );

        // The returned table is kept after each addForTotal, so every later step builds on it.
        mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
        mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
        mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
        mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), g2R_G);
        mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), g2W_G);

        // Any capability still lacking a total is given read plus write, or the single side
        // present; with neither side, the total remains null.
        for (PortCapability pc : mdyn.portCapSet()) {
          // if we don't have total fill in total with read + write
          if (mdyn.getForTotal(pc) == null) {
            // These locals shadow the field names within the loop body.
            DynamicPowerBreakup r = mdyn.getForRead(pc),
                w = mdyn.getForWrite(pc);
            mdyn = mdyn.addForTotal(pc, (r == null) ? w : ((w == null) ? r : r.add(w, _c)));
          }
        }

        // Stored only once complete, so readers of _dpRef see either no table or a finished one;
        // parallel first calls may both build, and the last store is kept.
        _dpRef.set(mdyn);
      }
      return mdyn;
    }
}

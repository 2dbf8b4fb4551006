/*
 * Models a memory macro built from three sub-macros in the BASE, TAG and MT roles, and derives its
 * dynamic power per port capability from their single-read and single-write costs. The constructor
 * stores each sub-macro with its count in an ordered map, and that map alone drives equals and
 * hashCode. getMacroDynamicPower combines the sub-macro costs into one write cost and one read
 * cost, then scales them into totals for 1W to 5W and 1R1W to 1R5W. Both the power table and the
 * hash are computed on first use and cached in atomic references, and the power reference is added
 * to the list from allRefsToCleanupBeforeReporting.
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

import lombok.ToString;

@ToString
public class MM_1R5Wc_F3 extends MM_1R5Wc_ABSTRACT implements MacroLike {
  /**
   * Sub-macro in the BASE role: its 1R and 1W costs enter the read and write sums, and its latency
   * counts toward getNonFloppedLatency.
   */
  private final MacroLike type1;
  private final int type1_n; // BASE
  public static final Roles type1_roles = new Roles("BASE");

  private final MacroLike type2;
  private final int type2_n; // TAG
  public static final Roles type2_roles = new Roles("TAG");

  private final MacroLike type3;
  private final int type3_n; // MT
  public static final Roles type3_roles = new Roles("MT");

  /**
   * Added to 5 to give how many MT reads one write costs and how many TAG reads one read costs;
   * with n of 3 that is 8 of each.
   */
  private final BankCount n;
  private final Bits bP;
  private final Bits p;
  private final Words wP;
  private final BankCount m;
  private final Bits bv;
  private final NumBanks numBanks;
  private final Double gateCount;

  /**
   * Ordered map from slot name to the (sub-macro, count) pair; it is the only state equals
   * compares and hashCode hashes, so instances differing only in frequency, n, bank count or gate
   * count are equal.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  /**
   * Cache of _types.hashCode(); it stays null until hashCode is first called.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  /**
   * Cache of the table built by getMacroDynamicPower; it stays null until that method first runs.
   */
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public String getAlgo() {
    // getAlgo and getActualAlgo return the same identifier because this macro wraps no other
    // macro.
    return "1R5Wc_F3";
  }

  @Override
  public String getActualAlgo() {
    return "1R5Wc_F3";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Appends the power-table cache to the references collected by the superclass.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(this._dpRef);
    return ret;
  }

  @Override
  public int hashCode() {
    Integer hashCode = _hashCodeRef.get();
    // This class fills the map only in the constructor, so the cached hash stays valid; concurrent
    // first calls may each compute it, but they store the same value.
    if (hashCode == null) {
      hashCode = _types.hashCode();
      this._hashCodeRef.set(hashCode);
    }
    return hashCode;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires an exact class match, so an MM_1R5Wc_F4 with identical sub-macros never equals this
    // class.
    if (getClass() != obj.getClass()) {
      return false;
    }
    MM_1R5Wc_F3 other = (MM_1R5Wc_F3) obj;
    if (this._types == null) {
      if (other._types != null) {
        return false;
      }
    } else if (!this._types.equals(other._types)) {
      return false;
    }
    return true;
  }

  public MM_1R5Wc_F3(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, Bits bP, Bits p, Words wP, BankCount m, Bits bv,
      NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n) {
    // Frequency, words and bits go to the superclass, and every other argument is kept here.
    super(_ar, _ax, f, w, b);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.type2 = type2;
    this.type2_n = type2_n;
    this.type3 = type3;
    this.type3_n = type3_n;

    this.n = n;
    this.bP = bP;
    this.p = p;
    this.wP = wP;
    this.m = m;
    this.bv = bv;

    this.numBanks = numBanks;
    this.gateCount = gateCount;

    // Entries are always inserted in the order type1, type2, type3, so types() iterates in that
    // order.
    this._types = Utils.newLinkedHashMap();
    this._types.put("type1", new Utils.Pair<>(this.type1, this.type1_n));
    this._types.put("type2", new Utils.Pair<>(this.type2, this.type2_n));
    this._types.put("type3", new Utils.Pair<>(this.type3, this.type3_n));
  }

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    // Hands out the map instance held here rather than a new one.
    return this._types;
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    // Returns the cached table when present; otherwise it builds the table once and stores it at
    // the end.
    MacroDynamicPower mdyn = this._dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = this.getCellCountBreakup();
      // The NOOP capability gets a breakup constructed from the cell counts alone.
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

      // Per-access costs of each sub-macro for one read (1R) and one write (1W), all looked up
      // against the same cell-count breakup.
      DynamicPowerBreakup RB = AlgoUtils.dpb(this.type1, "1R", _c);
      DynamicPowerBreakup WB = AlgoUtils.dpb(this.type1, "1W", _c);

      DynamicPowerBreakup RT = AlgoUtils.dpb(this.type2, "1R", _c);
      DynamicPowerBreakup WT = AlgoUtils.dpb(this.type2, "1W", _c);

      DynamicPowerBreakup RV = AlgoUtils.dpb(this.type3, "1R", _c);
      // The MT write cost is five MT writes, and this factor flows into both p1W and p1R below;
      // with n of 3, p1W is 8 MT reads plus one base write, one tag write and five MT writes.
      DynamicPowerBreakup WV = AlgoUtils.mult(Integer.valueOf(5), AlgoUtils.dpb(this.type3, "1W", _c), _c);

      // one write: (n+5) MT reads plus base, tag and MT writes
      DynamicPowerBreakup p1W = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(ArithUtils.add(this.n, Integer.valueOf(5)), RV, _c), WB, _c),
          WT, _c), WV, _c);

      // one read: (n+5) tag reads plus base read, MT and tag writes
      DynamicPowerBreakup p1R = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(ArithUtils.add(this.n, Integer.valueOf(5)), RT, _c), RB, _c),
          WV, _c), WT, _c);

      // Pure-write capabilities scale linearly: kW costs k times p1W, so 3W is three single-write
      // costs.
      mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), p1W);
      mdyn = mdyn.addForTotal(PortCapability.portCap("2W"),
          AlgoUtils.mult(Integer.valueOf(2), p1W, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("3W"),
          AlgoUtils.mult(Integer.valueOf(3), p1W, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("4W"),
          AlgoUtils.mult(Integer.valueOf(4), p1W, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("5W"),
          AlgoUtils.mult(Integer.valueOf(5), p1W, _c));

      // Each mixed capability adds one read to k writes, so 1R2W is 2·p1W plus p1R; the multiplier
      // of 1 keeps the five lines in the same form.
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(1), p1W, _c), p1R, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(2), p1W, _c), p1R, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(3), p1W, _c), p1R, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"), AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(4), p1W, _c), p1R, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R5W"), AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(5), p1W, _c), p1R, _c));


      // add all portCaps which have read or write but no total
      for (PortCapability pc : mdyn.portCapSet()) {
        // Only capabilities without a total are filled, and totals set above are left untouched.
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          // The total is read plus write when both exist, whichever one exists otherwise, and null
          // when neither does.
          mdyn = mdyn.addForTotal(pc, (r == null ? w : (w == null ? r : r.add(w, _c))));
        }
      }

      // The cache is set only after every capability has been added; two concurrent first calls
      // may each build a table, and the later store wins.
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    // Sums the BASE and TAG latencies; the MT sub-macro's latency does not enter.
    return AlgoUtils.add(this.type1.getLatency(), this.type2.getLatency());
  }

  @Override
  public NumBanks getNumBanks() {
    // Bank count and gate count are taken from the constructor and returned unchanged, not derived
    // from the sub-macros.
    return this.numBanks;
  }

  @Override
  public Double getGateCount() {
    return this.gateCount;
  }
}

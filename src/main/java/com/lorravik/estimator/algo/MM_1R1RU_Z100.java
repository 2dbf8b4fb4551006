/*
 * Models a memory macro built from one array of type1 base macros, and prices its dynamic power
 * for each port capability from the 1R and 1W figures of the base macro. The constructor stores
 * the sizing values and records type1 with its count in _types, which alone decides equality and
 * the cached hash code. getMacroDynamicPower builds its result on the first call, stores it in
 * _dpRef and returns the stored object afterwards. allRefsToCleanupBeforeReporting hands _dpRef
 * out with the superclass's references, so the cache can be reset.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsArray;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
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
import lombok.val;

@ToString
public class MM_1R1RU_Z100 extends MM_1R1RU_ABSTRACT implements MacroLike {
  /**
   * Base macro array whose per-operation dynamic power feeds getMacroDynamicPower and whose
   * latency is the whole macro's non-flopped latency.
   */
  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  /**
   * Role label for the type1 slot, shared by every instance; being static, it is not part of
   * _types or equality.
   */
  public static final Roles type1_roles = new Roles("BASE");

  /**
   * Sizing values kept as given; none of them enters equals or hashCode, so two instances with the
   * same type1 and count compare equal even if these differ.
   */
  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Words wP;
  private final BankCount m;
  private final NumBanks numBanks;
  private final Double gateCount;

  /**
   * Holds the single entry "type1" -> (type1, type1_n); it is returned by types() and is the only
   * input to equals and hashCode.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  /**
   * Lazily filled hash; it stays correct only while the map returned by types() is not changed
   * after the first hashCode call.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Adds the dynamic-power cache to the list, so clearing these references to null makes the
    // next getMacroDynamicPower call rebuild the result.
    val ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  // Computed once from _types and cached.
  @Override
  public int hashCode() {
    Integer hashCode = _hashCodeRef.get();
    if (hashCode == null) {
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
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
    // Exact class match, so an instance of a subclass never equals this one, even with equal
    // _types.
    if (getClass() != obj.getClass()) {
      return false;
    }
    MM_1R1RU_Z100 other = (MM_1R1RU_Z100) obj;
    return _types.equals(other._types);
  }

  @Override
  public String getAlgo() {
    return "1R1RU_Z100";
  }

  @Override
  public String getActualAlgo() {
    return "1R1RU_Z100";
  }

  public MM_1R1RU_Z100(
      AlgoRunner _ar,
      AlgoContext _ax,
      Frequency f,
      Words w,
      Bits b,
      BankCount n,
      WordsArray ws,
      Bits bP,
      Words wP,
      BankCount m,
      NumBanks numBanks,
      Double gateCount,
      MacroArray<MacroLike> type1,
      int type1_n) {
    super(_ar, _ax, f, w, b);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.n = n;
    this.ws = ws;
    this.bP = bP;
    this.wP = wP;
    this.m = m;
    this.numBanks = numBanks;
    this.gateCount = gateCount;
    this._types = Utils.newLinkedHashMap();
    this._types.put("type1", new Utils.Pair<>(type1, type1_n));
  }

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return _types;
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    // Returns the cached result when there is one; otherwise builds it and stores it only at the
    // end.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      // Cell-count breakup passed to every power object and arithmetic call below.
      val _c = getCellCountBreakup();
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
      // Per-operation power of one base macro: RB for a read, WB for a write.
      val RB = AlgoUtils.dpb(type1, "1R", _c);
      val WB = AlgoUtils.dpb(type1, "1W", _c);
      val R1 = RB;
      AlgoUtils.add(R1, AlgoUtils.mult(ArithUtils.sub(m, 1), RB, _c), _c);
      // A write costs one base write plus m-1 base reads; for example, m = 3 gives WB + 2 * RB.
      val W = AlgoUtils.add(WB, AlgoUtils.mult(ArithUtils.sub(m, 1), RB, _c), _c);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), R1);
      // Two reads are charged at twice the single-read cost.
      mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), AlgoUtils.add(R1, R1, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), W);
      // A combined read and write is the single read plus the write cost above; with m = 3 that is
      // RB + WB + 2 * RB.
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(R1, W, _c));
      // Port capabilities without a total get one from their read and write parts.
      for (PortCapability pc : mdyn.portCapSet())
        if (mdyn.getForTotal(pc) == null) {
          val r = mdyn.getForRead(pc);
          val w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
        }
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    // Only the base macro's latency counts.
    return type1.getLatency();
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

/*
 * Models a macro made of three sub-macros, the type1 array, type2 and type3, and derives dynamic
 * power for each port capability and latency from them. The constructor stores the sub-macros and
 * their counts in an ordered _types map, which alone drives equality and the cached hash code.
 * getMacroDynamicPower charges each read to all three sub-macros. Each write is charged a read
 * plus a weighted write on type3 and on type2, and a write on type1. These are scaled and summed
 * into totals up to 1R3W, and the result is cached in _dpRef. Latency is the largest of the three
 * sub-macro latencies.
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

public class MM_1R3W_2p_RL extends MM_1R3W_ABSTRACT implements MacroLike {
  @Override
  public String getAlgo()
  {
    return "1R3W_2p_RL";
  }

  @Override
  public String getActualAlgo()
  {
    return "1R3W_2p_RL";
  }


  /**
   * type1 has the BASE role and type2 and type3 are tagged UNDEFINED, yet all three enter both the
   * power and the latency calculation.
   */
  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");
  private final MacroLike type2;
  private final int type2_n;
  public static final Roles type2_roles = new Roles("UNDEFINED");
  private final MacroLike type3;
  private final int type3_n;
  public static final Roles type3_roles = new Roles("UNDEFINED");

  /**
   * n, ws, bP, p and wP are only stored and printed by this class and take no part in its power or
   * latency figures.
   */
  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Bits p;
  private final Words wP;

  private final NumBanks numBanks;

  /**
   * Maps slot name to (sub-macro, count) for the three slots; it is the only state equals and
   * hashCode look at.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
  {
    // Adds _dpRef to the superclass references; once it holds null, the next getMacroDynamicPower
    // call recomputes the result.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }
  @Override
  public int hashCode()
  {
    // Lazily caches _types.hashCode(); threads racing on the first call store the same value.
    Integer hashCode = _hashCodeRef.get();
    if (hashCode == null) {
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
    }
    return hashCode;
  }

  @Override
  public boolean equals(final Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    MM_1R3W_2p_RL other = (MM_1R3W_2p_RL) obj;
    // Equality depends only on _types, so matching sub-macros and counts make two instances equal
    // whatever their n, ws, bP, p, wP or numBanks.
    return this._types.equals(other._types);
  }

  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  public MM_1R3W_2p_RL(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits bP, Bits p, Words wP, NumBanks numBanks, MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n)
  {
    super(_ar, _ax, f, w, b);

    this.type1 = type1;
    this.type1_n = type1_n;
    this.type2 = type2;
    this.type2_n = type2_n;
    this.type3 = type3;
    this.type3_n = type3_n;
    this.n = n;
    this.ws = ws;
    this.bP = bP;
    this.p = p;
    this.wP = wP;
    this.numBanks = numBanks;

    // Insertion order type1, type2, type3 is kept for printing; map equality and hashing ignore
    // order.
    _types = Utils.newLinkedHashMap();
    _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
    _types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
    _types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));
  }

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
  {
    return _types;
  }

  @SuppressWarnings("unchecked")
  @Override
  public MacroDynamicPower getMacroDynamicPower()
  {
    // Returns the cached result if present; otherwise it is built completely before being placed
    // in _dpRef.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
			
			// This one cell-count breakup is threaded through every helper call so all combined
			// breakups share it.
			CellCountBreakup _c = getCellCountBreakup();

      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

      // leaf values
      DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
      DynamicPowerBreakup WS = AlgoUtils.mult(4, AlgoUtils.dpb(type3, "1W", _c), _c);
      DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
      DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
      DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
      DynamicPowerBreakup WC = AlgoUtils.mult(3, AlgoUtils.dpb(type2, "1W", _c), _c);

      // derived values
      DynamicPowerBreakup g1R_G = AlgoUtils.add(AlgoUtils.add(RS, RC, _c), RB, _c);
      DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS, WS, _c), RC, _c), WC, _c), WB, _c);
      // Multi-write totals scale the single-write cost, giving 20 for 2W and 30 for 3W in the
      // example.
      DynamicPowerBreakup g2W_G = AlgoUtils.mult(2, g1W_G, _c);
      DynamicPowerBreakup g3W_G = AlgoUtils.mult(3, g1W_G, _c);

      // Each mixed capability adds one read to a write total, giving 13, 23 and 33 for 1R1W, 1R2W
      // and 1R3W.
      DynamicPowerBreakup g1R1W_G = AlgoUtils.add(g1R_G, g1W_G, _c);
      DynamicPowerBreakup g1R2W_G = AlgoUtils.add(g1R_G, g2W_G, _c);
      DynamicPowerBreakup g1R3W_G = AlgoUtils.add(g1R_G, g3W_G, _c);

      // All seven computed totals are registered before the fill loop, so that loop only affects
      // capabilities still left without a total.
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), g2W_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), g3W_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), g1R2W_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), g1R3W_G);

      // A missing total becomes the read part, the write part, or their sum when both exist; with
      // neither, it stays null.
      for (PortCapability pc: mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null) ? r : r.add(w, _c));
        }
      }

      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency()
  {
    // The largest of the three sub-macro latencies is taken, with nothing added: latencies 1, 2
    // and 3 give 3.
    return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency());
  }

  @Override
  public String toString() {
    // Prints the AtomicReference holders themselves and reads numBanks through getNumBanks so an
    // override shows its value.
    return "MM_1R3W_2p_RL(type1=" + this.type1 + 
      ", type1_n=" + this.type1_n + 
      ", type2=" + this.type2 + 
      ", type2_n=" + this.type2_n + 
      ", type3=" + this.type3 + 
      ", type3_n=" + this.type3_n + 
      ", n=" + this.n + 
      ", ws=" + this.ws + 
      ", bP=" + this.bP + 
      ", p=" + this.p + 
      ", wP=" + this.wP + 
      ", numBanks=" + getNumBanks() + 
      ", _types=" + this._types + 
      ", _hashCodeRef=" + this._hashCodeRef + 
      ", _dpRef=" + this._dpRef + 
      ")";
  }

  @Override
  public NumBanks getNumBanks() {
    return numBanks;
  }
}

/*
 * Models a composite of four component macros, type1 to type4, each with a count, and gives its
 * dynamic power per port capability and its non-flopped latency. The constructor fills the ordered
 * _types map, which equals and hashCode use. getMacroDynamicPower turns the components' 1R and 1W
 * power into read and write terms and sums them per capability. A type3 read term is charged to
 * both read and write groups. The table is cached in _dpRef, which allRefsToCleanupBeforeReporting
 * exposes alongside the superclass references.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.algo.common.ArithUtils.sub;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.Words2DArray;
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

public class MM_4RW_dp_RL extends MM_4RW_ABSTRACT implements MacroLike {
  /**
   * type1 to type3 are labelled BASE and type4 UNDEFINED. type1 and type2 are arrays, while type3
   * and type4 are single macros. Each component and its count enter _types and so decide equality.
   */
  private final Macro2DArray<MacroLike> type1; public final static Roles type1_roles = new Roles("BASE"); private final int type1_n;
  private final MacroArray<MacroLike> type2; public final static Roles type2_roles = new Roles("BASE"); private final int type2_n;
  private final MacroLike type3; public final static Roles type3_roles = new Roles("BASE"); private final int type3_n;
  private final MacroLike type4; public final static Roles type4_roles = new Roles("UNDEFINED"); private final int type4_n;

  /**
   * Only m feeds the power formulas, multiplying component read power in RR and, minus one, in WB;
   * the rest are carried for toString.
   */
  private final BankCount m;
  private final BankCount n;
  private final Words2DArray ws;
  private final Bits bP;
  private final Words wPP;
  private final WordsArray wc;
  private final WordsArray wr;
  private final Words wPPP;
  private final Bits p;
  
  private final NumBanks numBanks;
  
  @Override
  public String getAlgo() {
    return "4RW_dp_RL";
  }
  
  @Override
  public String getActualAlgo() {
    return "4RW_dp_RL";
  }
  
  /**
   * Puts _dpRef in the inherited list so the cached table can be cleared with the others before
   * reporting; a cleared reference makes the next getMacroDynamicPower call recompute.
   */
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  /**
   * Stores the hash of _types once it is first computed.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
  @Override
  public int hashCode() {
    Integer hashCode = _hashCodeRef.get();
    if(hashCode == null) {
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
    }
    return hashCode;
  }
  
  /**
   * Equality and hashing both rest only on _types, so instances with matching components and
   * counts are equal whatever their m, n, sizes or numBanks. The getClass test keeps MM_4RW_dp_MT
   * instances apart.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MM_4RW_dp_RL other = (MM_4RW_dp_RL) obj;
    return this._types.equals(other._types);
  }
  
  public MM_4RW_dp_RL(final AlgoRunner _ar, final AlgoContext _ax,
      Frequency f,
      Words w,
      Bits b,

      BankCount m,
      BankCount n,
      Words2DArray ws,
      Bits bP,
      Words wPP,
      WordsArray wc,
      WordsArray wr,
      Words wPPP,
      Bits p,
      
      NumBanks numBanks,
      
      Macro2DArray<MacroLike> type1, int type1_n,
      MacroArray<MacroLike> type2, int type2_n,
      MacroLike type3, int type3_n,
      MacroLike type4, int type4_n
      ) 
  {
    super(_ar, _ax, f, w, b);
    this.type1 = type1; this.type1_n = type1_n;
    this.type2 = type2; this.type2_n = type2_n;
    this.type3 = type3; this.type3_n = type3_n;
    this.type4 = type4; this.type4_n = type4_n;
    this.m = m;
    this.n = n;
    this.ws = ws;
    this.bP = bP;
    this.wPP = wPP;
    this.wc = wc;
    this.wr = wr;
    this.wPPP = wPPP;
    this.p = p;
    this.numBanks = numBanks;

    // Entries go in as type1 to type4, the order callers of types() see; _types must be set before
    // equals or hashCode run.
    _types = Utils.newLinkedHashMap();
    _types.put("type1", new Pair<Object, Integer>(this.type1, this.type1_n));
    _types.put("type2", new Pair<Object, Integer>(this.type2, this.type2_n));
    _types.put("type3", new Pair<Object, Integer>(this.type3, this.type3_n));
    _types.put("type4", new Pair<Object, Integer>(this.type4, this.type4_n));
  }
  
  private final LinkedHashMap<String, Pair<Object, Integer>> _types;
  @Override
  public LinkedHashMap<String, Pair<Object, Integer>> types() {
    return _types;
  }
  
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    // Returns the stored table if _dpRef holds one. Otherwise it builds the table with _c, the
    // cell-count breakup, threaded through every dpb, add and mult call, and stores it.
    MacroDynamicPower mdyn = _dpRef.get();
    
    if(mdyn == null) {
      mdyn = new MacroDynamicPower();
      final CellCountBreakup _c = getCellCountBreakup();
      mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));
      
      // type4 supplies RS, one read, and WS, two writes; type3 supplies RC and WC the same way.
      final DynamicPowerBreakup RS = dpb(type4, "1R", _c);
      final DynamicPowerBreakup WS = mult(2, dpb(type4, "1W", _c), _c);
      final DynamicPowerBreakup RC = dpb(type3, "1R", _c);
      final DynamicPowerBreakup WC = mult(2, dpb(type3, "1W", _c), _c);
      // RB is the larger of one type1 or one type3 read. RR compares m type1 reads plus a type2
      // read against m type3 reads plus a type4 read.
      final DynamicPowerBreakup RB =          max(dpb(type1, "1R", _c), dpb(type3, "1R", _c));
      final DynamicPowerBreakup RR = max(add(mult(m, dpb(type1, "1R", _c), _c), dpb(type2, "1R", _c), _c)
                                                                ,add(mult(m, dpb(type3, "1R", _c), _c), dpb(type4, "1R", _c), _c)
                                                                );
      // Each side costs one component write, m minus one reads of it and one partner write; WB
      // keeps the larger side. With m of 2, each side is one write, one read and one partner
      // write.
      final DynamicPowerBreakup WB = max(
                                                                       add(
                                                                             add(
                                                                                   dpb(type1, "1W", _c)
                                                                                 , mult(sub(m, 1), dpb(type1, "1R", _c), _c)
                                                                                 , _c)
                                                                 , dpb(type2, "1W", _c)
                                                                 , _c)
                                                        , add(
                                                                             add(
                                                                                   dpb(type3, "1W", _c)
                                                                                 , mult(sub(m, 1), dpb(type3, "1R", _c), _c)
                                                                                 , _c)
                                                               , dpb(type4, "1W", _c)
                                                               , _c)
                                                        );

      // 1R
      final DynamicPowerBreakup g1R_G  = add(add(RS, RC, _c), RB, _c);
      final DynamicPowerBreakup g2R_G  = mult(2, g1R_G, _c);
      // One read costs RS + RC + RB. Three reads add one read to the larger of two reads or 2RS +
      // 2RC + RR, and four reads double that larger term. With plain numbers RS 1, RC 1, RB 2 and
      // RR 7, 1R is 4 and the alternative is 11, so 3R is 15 and 4R is 22.
      final DynamicPowerBreakup g3R_G  = add(g1R_G, max(mult(2, g1R_G, _c), add(add(add(add(RS, RS, _c), RC, _c), RC, _c), RR, _c)), _c);
      final DynamicPowerBreakup g4R_G  = mult(2, max(mult(2,g1R_G, _c), add(add(add(add(RS, RS, _c), RC, _c), RC, _c), RR, _c)), _c);
      // 1W
      final DynamicPowerBreakup g1W_G  = add(add(add(add(RS, WS, _c), WC, _c), RC, _c), WB, _c);
      // One write, RS + WS + WC + RC + WB, also pays a type3 read. 2W and 3W scale it by 2 and 3,
      // and 4W below scales it by 4.
      final DynamicPowerBreakup g2W_G  = mult(2,g1W_G, _c);
      final DynamicPowerBreakup g3W_G  = mult(3,g1W_G, _c);
      
      // Mixed totals add the read-only and write-only groups, so 3R1W includes the max-based 3R
      // term.
      final DynamicPowerBreakup g1R1W_G = add(g1R_G, g1W_G, _c);
      final DynamicPowerBreakup g2R1W_G = add(g2R_G, g1W_G, _c);
      final DynamicPowerBreakup g1R2W_G = add(g1R_G, g2W_G, _c);
      final DynamicPowerBreakup g2R2W_G = add(g2R_G, g2W_G, _c);
      final DynamicPowerBreakup g1R3W_G = add(g1R_G, g3W_G, _c);
      final DynamicPowerBreakup g3R1W_G = add(g3R_G, g1W_G, _c);

      mdyn = mdyn.addForTotal(portCap("1R"), g1R_G);
      mdyn = mdyn.addForTotal(portCap("2R"), g2R_G);
      mdyn = mdyn.addForTotal(portCap("3R"), g3R_G);
      mdyn = mdyn.addForTotal(portCap("4R"), g4R_G);
      mdyn = mdyn.addForTotal(portCap("1W"), g1W_G);
      mdyn = mdyn.addForTotal(portCap("2W"), g2W_G);
      mdyn = mdyn.addForTotal(portCap("3W"), g3W_G);
      mdyn = mdyn.addForTotal(portCap("4W"), mult(4, g1W_G, _c));
      mdyn = mdyn.addForTotal(portCap("1R1W"), g1R1W_G);
      mdyn = mdyn.addForTotal(portCap("2R1W"), g2R1W_G);
      mdyn = mdyn.addForTotal(portCap("1R2W"), g1R2W_G);
      mdyn = mdyn.addForTotal(portCap("2R2W"), g2R2W_G);
      mdyn = mdyn.addForTotal(portCap("1R3W"), g1R3W_G);
      mdyn = mdyn.addForTotal(portCap("3R1W"), g3R1W_G);

      // Fill any missing totals from the read and write parts
      for(PortCapability pc : mdyn.portCapSet()) {
        // Capabilities left without a total get read plus write, or the one that is present; if
        // both are absent, the total remains null.
        if(mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
        }
      }
      
      _dpRef.set(mdyn);
    }
    
    return mdyn;
  }

  /**
   * The result is just the slowest of the four component latencies; no term is added to it.
   */
  @Override
  public Latency getNonFloppedLatency() {
    return max(
                        this.type1.getLatency()
                      , this.type2.getLatency()
                      , this.type3.getLatency()
                      , this.type4.getLatency()
                      );
  }

  @Override
  public String toString() {
    return "MM_4RW_dp_RL(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", type3=" + type3 + ", type3_n=" + type3_n
        + ", type4=" + type4 + ", type4_n=" + type4_n + ", m=" + m + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", wPP=" + wPP
        + ", wc=" + wc + ", wr=" + wr + ", wPPP=" + wPPP + ", p=" + p + ", numBanks=" + getNumBanks() + ", _types=" + _types 
        + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
  }

  @Override
  public NumBanks getNumBanks() {
    return numBanks;
  }

}

/*
 * Models a composite built from five component macros, type1 to type5, each with a count, and
 * reports its dynamic power per port capability and its non-flopped latency from those components.
 * The constructor records the components in the ordered _types map, and that map alone drives
 * equals and hashCode. getMacroDynamicPower turns each component's 1R and 1W power into read and
 * write terms and combines them into totals for NOOP and 1R through 3R1W. It caches the result in
 * _dpRef, which allRefsToCleanupBeforeReporting passes on with the superclass references.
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

public class MM_4RW_dp_MT extends MM_4RW_ABSTRACT implements MacroLike {
  /**
   * Each component field sits beside a static Roles label and the count given with it: type1 to
   * type4 are BASE and type5 is UNDEFINED. Both the component and its count go into _types, so
   * they decide equality.
   */
  private final Macro2DArray<MacroLike> type1; public final static Roles type1_roles = new Roles("BASE"); private final int type1_n;
  private final MacroArray<MacroLike> type2; public final static Roles type2_roles = new Roles("BASE"); private final int type2_n;
  private final MacroArray<MacroLike> type3; public final static Roles type3_roles = new Roles("BASE"); private final int type3_n;
  private final MacroLike type4; public final static Roles type4_roles = new Roles("BASE"); private final int type4_n;
  private final MacroLike type5; public final static Roles type5_roles = new Roles("UNDEFINED"); private final int type5_n;

  /**
   * m scales component read power in RR and, reduced by one, in WB; the other values here are
   * stored and printed by toString.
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
    return "4RW_dp_MT";
  }
  
  @Override
  public String getActualAlgo() {
    return "4RW_dp_MT";
  }
  
  /**
   * Adds _dpRef to the inherited list so the cached power table is handed over with the other
   * references for cleanup before reporting; once it is cleared, the next getMacroDynamicPower
   * call rebuilds the table.
   */
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  /**
   * Keeps the hash of _types after the first call so later calls skip rehashing the component map.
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
   * Two instances are equal exactly when their _types maps match, meaning the same five components
   * with the same counts; m, n, the sizes and numBanks play no part, which matches hashCode.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // The exact-class test keeps an MM_4RW_dp_RL with identical components from ever comparing
    // equal.
    if (getClass() != obj.getClass())
      return false;
    MM_4RW_dp_MT other = (MM_4RW_dp_MT) obj;
    return this._types.equals(other._types);
  }
  
  public MM_4RW_dp_MT(final AlgoRunner _ar, final AlgoContext _ax,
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
      MacroArray<MacroLike> type3, int type3_n,
      MacroLike type4, int type4_n,
      MacroLike type5, int type5_n
      ) 
  {
    super(_ar, _ax, f, w, b);
    this.type1 = type1; this.type1_n = type1_n;
    this.type2 = type2; this.type2_n = type2_n;
    this.type3 = type3; this.type3_n = type3_n;
    this.type4 = type4; this.type4_n = type4_n;
    this.type5 = type5; this.type5_n = type5_n;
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

    // The LinkedHashMap keeps insertion order type1 to type5 for callers of types(); it must be
    // filled here before equals or hashCode can run.
    _types = Utils.newLinkedHashMap();
    _types.put("type1", new Pair<Object, Integer>(this.type1, this.type1_n));
    _types.put("type2", new Pair<Object, Integer>(this.type2, this.type2_n));
    _types.put("type3", new Pair<Object, Integer>(this.type3, this.type3_n));
    _types.put("type4", new Pair<Object, Integer>(this.type4, this.type4_n));
    _types.put("type5", new Pair<Object, Integer>(this.type5, this.type5_n));
  }
  
  private final LinkedHashMap<String, Pair<Object, Integer>> _types;
  @Override
  public LinkedHashMap<String, Pair<Object, Integer>> types() {
    return _types;
  }
  
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
  /**
   * Computes the table on the first call and stores it in _dpRef; later calls return the stored
   * object until that reference is cleared. _c, the cell-count breakup, is passed through every
   * dpb, add and mult call.
   */
  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    MacroDynamicPower mdyn = _dpRef.get();
    
    if(mdyn == null) {
      mdyn = new MacroDynamicPower();
      final CellCountBreakup _c = getCellCountBreakup();
      mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));
      
      // RS is one type5 read and WS two type5 writes; every read and write group below pays these.
      final DynamicPowerBreakup RS = dpb(type5, "1R", _c);
      final DynamicPowerBreakup WS = mult(2, dpb(type5, "1W", _c), _c);
      // RB is the larger single read of type1 or type3. RR is the larger of m type1 reads plus one
      // type2 read, or m type3 reads plus one type4 read.
      final DynamicPowerBreakup RB =          max(dpb(type1, "1R", _c), dpb(type3, "1R", _c));
      final DynamicPowerBreakup RR = max(add(mult(m, dpb(type1, "1R", _c), _c), dpb(type2, "1R", _c), _c)
                                                                ,add(mult(m, dpb(type3, "1R", _c), _c), dpb(type4, "1R", _c), _c)
                                                                );
      // Each side costs one component write, m minus one reads of that component and one write of
      // its partner (type2 for type1, type4 for type3); WB keeps the larger side. With m of 4, a
      // side is one write, three reads and one partner write.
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
      final DynamicPowerBreakup g1R_G  = add(RS, RB, _c);
      // One read costs RS + RB, and two reads cost twice that.
      final DynamicPowerBreakup g2R_G  = mult(2, g1R_G, _c);
      // Three reads cost three RS and one RB, plus the larger of two more RB or one RR. With plain
      // numbers RS 1, RB 2 and RR 5, this gives 3 + 2 + max(4, 5) = 10, while 1R is 3 and 2R is 6.
      final DynamicPowerBreakup g3R_G  = add(add(mult(3, RS, _c), RB, _c),   max(mult(2, RB, _c), RR)                           , _c);
      // 4R is twice 2R, so four times 1R, with no RR term.
      final DynamicPowerBreakup g4R_G  = mult(2, g2R_G, _c);
      // 1W
      final DynamicPowerBreakup g1W_G  = add(add(RS, WS, _c), WB, _c);
      // One write costs RS + WS + WB; 2W, 3W and 4W scale it by 2, 3 and 4.
      final DynamicPowerBreakup g2W_G  = mult(2,g1W_G, _c);
      final DynamicPowerBreakup g3W_G  = mult(3,g1W_G, _c);
      
      // Each mixed capability is the sum of its read-only and write-only totals computed above.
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
        // A capability still without a total gets read plus write, or whichever one is present;
        // when both are null the total stays null.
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
   * Latency is type5's latency added to the slowest of type1 to type4.
   */
  @Override
  public Latency getNonFloppedLatency() {
    return add(
                type5.getLatency()
                , max(
                        this.type1.getLatency()
                      , this.type2.getLatency()
                      , this.type3.getLatency()
                      , this.type4.getLatency()
                      )
                );
  }

  @Override
  public String toString() {
    return "MM_4RW_dp_MT(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n + ", type3=" + type3 + ", type3_n=" + type3_n
        + ", type4=" + type4 + ", type4_n=" + type4_n + ", type5=" + type5 + ", type5_n=" + type5_n + ", m=" + m + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", wPP=" + wPP
        + ", wc=" + wc + ", wr=" + wr + ", wPPP=" + wPPP + ", p=" + p + ", numBanks=" + getNumBanks() + ", _types=" + _types 
        + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
  }

  @Override
  public NumBanks getNumBanks() {
    return numBanks;
  }

}

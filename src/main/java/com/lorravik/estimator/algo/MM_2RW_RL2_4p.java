/*
 * Describes a memory macro made of a two-dimensional bank array, a row array and a single cell,
 * each with a count, and derives its dynamic power per port capability and its latency from those
 * components. Identity comes only from the ordered _types map built in the constructor. The power
 * breakup is computed once, partly scaled by m, and kept in _dpRef, which is also handed out for
 * cleanup with the parent's references. Latency is the largest of the three component latencies.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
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

public class MM_2RW_RL2_4p extends MM_2RW_ABSTRACT implements MacroLike {

  @Override
  public String getAlgo() {
    return "2RW_RL2_4p";
  }

  @Override
  public String getActualAlgo() {
    return "2RW_RL2_4p";
  }

  /**
   * Extends the parent's cleanup list with _dpRef. Because the power method tests that reference
   * for null, clearing it makes the next call rebuild the breakup.
   */
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  /**
   * Hashes only _types and stores the result in _hashCodeRef on first use. The stored value stays
   * fixed even if the map from types() is later altered.
   */
  @Override
  public int hashCode() {
    Integer hashCode = _hashCodeRef.get();
    if (hashCode == null) {
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
    }
    return hashCode;
  }

  
  /**
   * Compares _types only, so the sizing fields m, n, ws and numBanks play no part. Objects of any
   * other class, subclasses included, are unequal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MM_2RW_RL2_4p other = (MM_2RW_RL2_4p) obj;
    return _types.equals(other._types);
  }


  /**
   * Component, count and Roles tag per line; the type numbering matches the _types keys.
   */
  private final Macro2DArray<MacroLike> bankArray; private final int bankArrayCount; public static final Roles type1_roles = new Roles("BASE");
  private final MacroArray<MacroLike> rowArray; private final int rowArrayCount; public static final Roles type2_roles = new Roles("BASE");
  private final MacroLike cell; private final int cellCount; public static final Roles type3_roles = new Roles("UNDEFINED");
  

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

  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  

  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
  

  /**
   * The parent receives frequency, width and bits. _types is then populated as type1, type2,
   * type3, and that insertion order is kept for iteration and printing.
   */
  public MM_2RW_RL2_4p(AlgoRunner _ar, AlgoContext _ax,
        Frequency f, Words w, Bits b, 
        BankCount m, BankCount n, Words2DArray ws, Bits bP, Words wPP, WordsArray wc, WordsArray wr, Words wPPP, Bits p, NumBanks _numBanks, Macro2DArray<MacroLike> bankArray, int bankArrayCount, MacroArray<MacroLike> rowArray, int rowArrayCount, MacroLike cell, int cellCount
        ) {
    
    super(_ar, _ax, f, w, b);
    this.bankArray = bankArray;
    this.bankArrayCount = bankArrayCount;
    this.rowArray = rowArray;
    this.rowArrayCount = rowArrayCount;
    this.cell = cell;
    this.cellCount = cellCount;
    this.m = m;
    this.n = n;
    this.ws = ws;
    this.bP = bP;
    this.wPP = wPP;
    this.wc = wc;
    this.wr = wr;
    this.wPPP = wPPP;
    this.p = p;
    this.numBanks = _numBanks;
    this._types = Utils.newLinkedHashMap();
    this._types.put("type1", new Utils.Pair<>(bankArray, bankArrayCount));
    this._types.put("type2", new Utils.Pair<>(rowArray, rowArrayCount));
    this._types.put("type3", new Utils.Pair<>(cell, cellCount));
    
  }

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() { return _types; }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {

    // Computed once per instance and cached in _dpRef.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = getCellCountBreakup();
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c)); 

      // RSC, a single cell read, appears in every port mix; WSC doubles a cell write.
      final DynamicPowerBreakup RSC = AlgoUtils.dpb(cell, "1R", _c);
      final DynamicPowerBreakup WSC = AlgoUtils.mult(2, AlgoUtils.dpb(cell, "1W", _c), _c);
      final DynamicPowerBreakup RB = AlgoUtils.dpb(bankArray, "1R", _c);
      // RR is m bank-array reads plus a row-array read. With m = 2 that is two bank reads and a
      // row read, the same bank-read count as the 2·RB branch of 2R, plus the row read.
      final DynamicPowerBreakup RR = AlgoUtils.add(AlgoUtils.mult(m, AlgoUtils.dpb(bankArray, "1R", _c), _c), AlgoUtils.dpb(rowArray, "1R", _c), _c);
      // WB is a bank-array write, m − 1 bank-array reads and a row-array write. With m = 2 that is
      // one bank write, one bank read and one row write.
      final DynamicPowerBreakup WB = AlgoUtils.add(AlgoUtils.add(AlgoUtils.dpb(bankArray, "1W", _c), AlgoUtils.mult(ArithUtils.sub(m, 1), AlgoUtils.dpb(bankArray, "1R", _c), _c), _c), AlgoUtils.dpb(rowArray, "1W", _c), _c); 

      mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.add(RSC, RB, _c));
      // Write paths take the larger of WSC and WB, plus a cell read. 1R1W adds a second cell read
      // and one bank read.
      mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(RSC, AlgoUtils.max(WSC, WB), _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RSC, _c), RB, _c), AlgoUtils.max(WSC, WB), _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), AlgoUtils.add(AlgoUtils.mult(2, RSC, _c), AlgoUtils.max(AlgoUtils.mult(2, RB, _c), RR), _c));
      // For 2W the cell and bank write costs are added, not maxed: two cell reads, WSC and twice
      // WB.
      mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RSC, _c), WSC, _c), AlgoUtils.mult(2, WB, _c), _c));

      // Port capabilities without a total get read + write combined.
      for (final PortCapability pc : mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null) {
          final DynamicPowerBreakup r = mdyn.getForRead(pc);
          final DynamicPowerBreakup w = mdyn.getForWrite(pc);
          // If only one of read and write is present it becomes the total, and if both are present
          // their sum does. If neither is present, the total is null.
          mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
        }
      }

      // Two threads making the first call at once may both compute; whichever sets last wins.
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    // The counts and m do not enter; only the slowest component type matters.
    return AlgoUtils.max(bankArray.getLatency(), rowArray.getLatency(), cell.getLatency());
  }
  

  @Override
  public String toString() {
    // The cache fields print their current contents, so the text differs before and after hashCode
    // or getMacroDynamicPower has run.
    return "MM_2RW_RL2_4p(" + "type1=" + bankArray + ", " + "type1_n=" + bankArrayCount + ", " + "type2=" + rowArray + ", " + "type2_n=" + rowArrayCount + ", " + "type3=" + cell + ", " + "type3_n=" + cellCount + ", " + "m=" + m + ", " + "n=" + n + ", " + "ws=" + ws + ", " + "bP=" + bP + ", " + "wPP=" + wPP + ", " + "wc=" + wc + ", " + "wr=" + wr + ", " + "wPPP=" + wPPP + ", " + "p=" + p + ", " + "numBanks=" + getNumBanks() + ", " + "_types=" + _types + ", " + "_hashCodeRef=" + _hashCodeRef + ", " + "_dpRef=" + _dpRef + ")";
  }

  @Override
  public NumBanks getNumBanks() {
    return numBanks;
  }

}

/*
 * Computes the figures for one 12R24W1p variant from a single inner macro array, stored with its
 * count under the key "type1". Equality and the lazily cached hash depend only on that map.
 * getMacroDynamicPower builds per-port-combination totals once from the array's read and write
 * breakups, caches them, and exposes the cache through allRefsToCleanupBeforeReporting. Latency is
 * the largest latency of the inner array.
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

public class MM_12R24W1p_P506 extends MM_12R24W1p_ABSTRACT  
implements MacroLike
{
    /**
     * Inner array that the power and latency calculations draw on; it is also part of _types, and
     * therefore of equality.
     */
    private final MacroArray<MacroLike> type1;

    /**
     * Count stored next to type1 in _types; it affects equality and hashing but no calculation
     * here.
     */
    private final int type1_n;
    

    public static final Roles type1_roles = new Roles("BASE");
    

    private final BankCount n;

    private final WordsArray ws;

    private final Bits bP;

    private final Words wP;

    private final NumBanks numBanks;

    private final Double gateCount;

    /**
     * Returned directly by types(), not copied, so callers and equality share this one map.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    /**
     * Holds the hash once it has been computed; nothing in this class clears it.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

    /**
     * Empty until getMacroDynamicPower first completes; it is listed for cleanup with the
     * superclass's references.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public List<AtomicReference<?>> 
  allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  @Override
  public int hashCode() {
    Integer hashCode = _hashCodeRef.get();
    // If two threads race here, both compute _types.hashCode() and store the same number.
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
    // getClass comparison means a subclass instance is never equal to this class even with
    // identical _types.
    if (getClass() != obj.getClass())
      return false;
    MM_12R24W1p_P506 other = (MM_12R24W1p_P506) obj;
    // Ignores n, ws, bP, wP, numBanks and gateCount; two instances differing only in those values
    // are equal.
    return _types.equals(other._types);
  }

  public MM_12R24W1p_P506(
    AlgoRunner _ar, AlgoContext _ax,
    Frequency f, Words w, Bits b, 
    BankCount n, WordsArray ws, Bits bP, Words wP, NumBanks numBanks, Double gateCount,
    MacroArray<MacroLike> type1, int type1_n) {
    // Frequency, words and bits go to the superclass along with the fixed PORTCAP; the rest are
    // stored here.
    super(_ar, _ax, f,w,b);
    this.type1 = type1; this.type1_n = type1_n;
    this.n = n;
    this.ws = ws;
    this.bP = bP;
    this.wP = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;
    // Created after type1 and type1_n are assigned, so the pair holds the constructor's values.
    _types = Utils.newLinkedHashMap();
    _types.put("type1",new Utils.Pair<>(type1,type1_n));
  }

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return _types;
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    MacroDynamicPower mdyn = _dpRef.get();
    if(mdyn == null) {
      // The order is: a NOOP entry from the cell-count breakup, then combination totals from RB
      // and WB, then the pass that fills totals still missing.
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = getCellCountBreakup();
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
      // Read and write breakups of type1 are fetched once. Each write-heavy entry multiplies WB by
      // its write count, and the read variants add RB: 2W is 2 × WB, 1R2W is RB plus 2 × WB.
      DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
      DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(RB, WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("2W"),  AlgoUtils.mult(2, WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(RB, AlgoUtils.mult(2, WB, _c), _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.mult(3, WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(RB, AlgoUtils.mult(3, WB, _c), _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("4W"), AlgoUtils.mult(4, WB, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"), AlgoUtils.add(RB, AlgoUtils.mult(4, WB, _c), _c));

      // Derive missing totals from the read and write parts
      for(PortCapability pc : mdyn.portCapSet()) {
        if(mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          // A lone read part or a lone write part is used as the total, both parts are summed, and
          // no parts leave the total null.
          mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r: r.add(w, _c)));
        } 
      }
      // Cached only at the end, so the reference never holds a partly filled result.
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency 
  getNonFloppedLatency() {
    // The largest latency among type1's entries becomes the latency of this macro.
    return AlgoUtils.max(type1.getLatency());
  }

  @Override
  public String toString() {
    // getNumBanks() and getGateCount() are called here instead of reading the fields directly, so
    // overrides show in the output.
    return "MM_12R24W1p_P506(" +
        "type1=" + type1 +
        ", type1_n=" + type1_n +
        

        ", n=" + n +
        ", ws=" + ws +
        ", bP=" + bP +
        ", wP=" + wP +
        ", numBanks=" + getNumBanks() +
        ", gateCount=" + getGateCount() +

        ", _types=" + _types +
        ", _hashCodeRef=" + _hashCodeRef +
        ", _dpRef=" + _dpRef + ")";
  }

  @Override
  public String getActualAlgo() {
    // getActualAlgo and getAlgo return the same name because this class does the computation
    // itself.
    return "12R24W1p_P506";
  }

  @Override
  public String getAlgo() {
    return "12R24W1p_P506";
  }

  @Override
  public NumBanks getNumBanks() {
    return this.numBanks;
  }

  @Override
  public Double getGateCount() {
    return this.gateCount;
  }

  
}

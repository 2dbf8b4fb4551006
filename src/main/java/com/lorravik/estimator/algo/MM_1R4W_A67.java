/*
 * Models a macro with one read port and four write ports, built from three sub-macros: type1 is an
 * array and type2 and type3 are single macros, each paired with a count. The constructor stores
 * these parts and records the three macro/count pairs in _types, and only that map drives equals
 * and hashCode. getMacroDynamicPower combines the sub-macros' per-port read and write power into a
 * total for each port capability and caches the result in _dpRef. allRefsToCleanupBeforeReporting
 * exposes that cache for clearing. Latency is the largest of the three sub-macro latencies.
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

public class MM_1R4W_A67 extends MM_1R4W_ABSTRACT implements MacroLike {

  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  /**
   * Static role labels: type1 is tagged BASE and the other two UNDEFINED.
   */
  public final static Roles type1_roles = new Roles("BASE");

  private final MacroLike type2;
  private final int type2_n;
  public final static Roles type2_roles = new Roles("UNDEFINED");

  private final MacroLike type3;
  private final int type3_n;
  public final static Roles type3_roles = new Roles("UNDEFINED");

  private final BankCount n;
  private final WordsArray ws;
  private final Bits bP;
  private final Bits p;
  private final Words wP;

  @Override
  public String getAlgo() {
    return "1R4W_A67";
  }

  @Override
  public String getActualAlgo() {
    return "1R4W_A67";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Extends the parent's list with _dpRef; once that ref is cleared, the next
    // getMacroDynamicPower call rebuilds the breakup instead of returning the cached one.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  private final NumBanks numBanks;
  private final Double gateCount;

  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  /**
   * Hashes only _types, matching equals, and caches the value after the first call so the map is
   * hashed once.
   */
  @Override
  public int hashCode() {
    Integer hashCode = this._hashCodeRef.get();
    if (hashCode == null) {
      hashCode = this._types.hashCode();
      this._hashCodeRef.set(hashCode);
    }
    return hashCode;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // Exact class comparison means a subclass instance never equals an MM_1R4W_A67, and only the
    // three macro/count pairs are compared; n, ws, bP, p, wP, numBanks and gateCount play no part.
    if (this.getClass() != obj.getClass()) return false;
    MM_1R4W_A67 other = (MM_1R4W_A67) obj;
    return this._types.equals(other._types);
  }




  public MM_1R4W_A67(AlgoRunner _ar, AlgoContext _ax, Frequency frequency,
      Words words, Bits bits, BankCount n, WordsArray ws, Bits bP, Bits p,
      Words wP, NumBanks numBanks, Double gateCount,
      MacroArray<MacroLike> type1, int type1_n,
      MacroLike type2, int type2_n,
      MacroLike type3, int type3_n) {
super(_ar, _ax, frequency, words, bits);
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
this.gateCount = gateCount;
// The linked map keeps insertion order type1, type2, type3, so types() and toString list the pairs
// in that order.
this._types = Utils.newLinkedHashMap();
_types.put("type1", new Utils.Pair<>(type1,type1_n));
_types.put("type2", new Utils.Pair<>(type2,type2_n));
_types.put("type3", new Utils.Pair<>(type3,type3_n));
}

  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return this._types;
  }

  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    // Built on the first call and cached in _dpRef; later calls return the same object until the
    // ref is cleared.
    MacroDynamicPower mdyn = this._dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = this.getCellCountBreakup();
      // NOOP gets a breakup built from the cell-count breakup alone, with no sub-macro read or
      // write terms.
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
      DynamicPowerBreakup RS = AlgoUtils.dpb(this.type3, "1R", _c);
      DynamicPowerBreakup WS = AlgoUtils.mult(3, AlgoUtils.dpb(this.type3, "1W", _c), _c);
      DynamicPowerBreakup RB = AlgoUtils.dpb(this.type1, "1R", _c);
      DynamicPowerBreakup WB = AlgoUtils.dpb(this.type1, "1W", _c);
      DynamicPowerBreakup RC = AlgoUtils.dpb(this.type2, "1R", _c);
      DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(this.type2, "1W", _c), _c);
      // One read costs a read of each of type3, type2 and type1. One write costs a type3 read,
      // three type3 writes, a type2 read, two type2 writes and a type1 write.
      DynamicPowerBreakup g1R_G = AlgoUtils.add(AlgoUtils.add(RS,RC,_c),RB,_c);
      DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS,WS,_c),RC,_c),WC,_c),WB,_c);
      // Multi-port totals are sums of the single-port ones: 2W is 2×1W, 3W is 1W+2W, 4W is 2W+2W,
      // 1R3W is 1W+1R+2W and 1R4W is 2W+1R+2W, that is one read plus four writes.
      DynamicPowerBreakup g2W_G = AlgoUtils.mult(2, g1W_G, _c);
      DynamicPowerBreakup g1R1W_G = AlgoUtils.add(g1R_G,g1W_G,_c);
      DynamicPowerBreakup g1R2W_G = AlgoUtils.add(g1R_G,g2W_G,_c);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), g2W_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), g1R2W_G);
      mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.add(g1W_G, g2W_G, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("4W"), AlgoUtils.add(g2W_G, g2W_G, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(g1W_G, g1R2W_G, _c));
      mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"), AlgoUtils.add(g2W_G, g1R2W_G, _c));
      // Any capability whose total is still null gets one from its read and write parts: their sum
      // when both exist, otherwise whichever one is non-null.
      for (PortCapability pc : mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
        }
      }
      this._dpRef.set(mdyn);
    }
    return mdyn;
}

@Override
public Latency getNonFloppedLatency() {
  // Takes the maximum of the three sub-macro latencies via AlgoUtils.max; the counts type1_n to
  // type3_n do not affect it.
  return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency());
}

public String toString() {
  // Uses getNumBanks and getGateCount rather than the fields, and prints the cache refs, so the
  // output changes once hashCode or getMacroDynamicPower has run.
  return "MM_1R4W_A67(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", p=" + this.p + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount()  + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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

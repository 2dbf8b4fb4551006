/*
 * Models a macro assembled from five component types, three of them arrays of macros, and supplies
 * its dynamic power, latency, bank count and gate count. The constructor stores every component
 * with its count in _types, along with several bank, width, word and frequency parameters; _types
 * alone drives equals and the cached hashCode. getMacroDynamicPower builds a power table once,
 * seeding only the NOOP total before deriving totals for capabilities that have none, and memoizes
 * it in _dpRef. Latency comes from the type1 array alone.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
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

import lombok.ToString;

@ToString
public class MM_4R5Ws_A33 extends MM_4R5Ws_ABSTRACT implements MacroLike {

  /**
   * Array of base components; its latencies alone set getNonFloppedLatency.
   */
  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");

  private final MacroLike type2;
  private final int type2_n;
  public static final Roles type2_roles = new Roles("BASE");

  private final MacroLike type3;
  private final int type3_n;
  /**
   * Role labels per component: type1 and type2 are BASE, type3 is UNDEFINED, and type4 and type5
   * are MT.
   */
  public static final Roles type3_roles = new Roles("UNDEFINED");

  private final MacroArray<MacroLike> type4;
  private final int type4_n;
  public static final Roles type4_roles = new Roles("MT");

  private final MacroArray<MacroLike> type5;
  private final int type5_n;
  public static final Roles type5_roles = new Roles("MT");

  /**
   * The bank, width, word and frequency parameters below are only stored. None of them enter
   * _types, so they do not affect equality.
   */
  private final BankCount n;

  private final BankCount nP;

  private final Bits bP;

  private final WordsArray ws;

  private final WordsArray wsP;

  private final Bits p;

  private final Words wPP;

  private final Words wP;

  private final Frequency fP;

  private final Bits bPP;

  private final Bits bPPP;

  private final NumBanks numBanks;
  private final Double gateCount;

  /**
   * Components keyed type1 to type5, each paired with its count. Equal maps mean equal macros,
   * whatever the other constructor arguments are.
   */
  private final LinkedHashMap<String, Pair<Object, Integer>> _types;

  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override public String getAlgo() {
    return "4R5Ws_A33";
  }

  @Override
  public String getActualAlgo() {
    return "4R5Ws_A33";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  @Override
  public int hashCode() {
    // Cached after the first call; the map's hash combines the hashes of all five components and
    // their counts.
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

    MM_4R5Ws_A33 other = (MM_4R5Ws_A33)obj;

    return this._types.equals(other._types);
  }

  public MM_4R5Ws_A33(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, BankCount n, BankCount nP, Bits bP, WordsArray ws, WordsArray wsP, Bits p, Words wPP, Words wP, Frequency fP, Bits bPP, Bits bPPP, 
         NumBanks numBanks, Double gateCount, 
         MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n, MacroArray<MacroLike> type4, int type4_n, MacroArray<MacroLike> type5, int type5_n) {
    super(ar, ax, frequency, words, bits);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.type2 = type2;
    this.type2_n = type2_n;
    this.type3 = type3;
    this.type3_n = type3_n;
    this.type4 = type4;
    this.type4_n = type4_n;
    this.type5 = type5;
    this.type5_n = type5_n;
    this.n = n;
    this.nP = nP;
    this.bP = bP;
    this.ws = ws;
    this.wsP = wsP;
    this.p = p;
    this.wPP = wPP;
    this.wP = wP;
    this.fP = fP;
    this.bPP = bPP;
    this.bPPP = bPPP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;
    _types = newLinkedHashMap();

    // All five components go in, in a fixed order, each with its count.
    _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
    _types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
    _types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));
    _types.put("type4", new Utils.Pair<Object, Integer>(type4, type4_n));
    _types.put("type5", new Utils.Pair<Object, Integer>(type5, type5_n));
  }

	@Override public LinkedHashMap<String, Pair<Object, Integer>> types() { return _types; }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    // Returns the cached table when present; otherwise builds it and publishes it once.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = this.getCellCountBreakup();
      // NOOP's total comes straight from the cell counts; no read or write breakups are added here
      // for other capabilities.
      mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));

      // For each capability in the table that lacks a total, the total becomes the read breakup,
      // the write breakup, or read.add(write) when both exist. Capabilities that already have a
      // total are skipped.
      for (PortCapability pc : mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, (r == null ? w : (w == null ? r : r.add(w, _c))));
        }
      }
      _dpRef.set(mdyn);
    }
    return mdyn;
  }

  @Override public Latency getNonFloppedLatency() {
    // Takes AlgoUtils.max over the type1 array's latencies; type2 to type5 do not contribute.
    return max(this.type1.getLatency());
  }

  @Override
  public NumBanks getNumBanks() {
    // Bank count and gate count are returned as given to the constructor.
    return numBanks;
  }

  @Override
  public Double getGateCount() {
    return gateCount;
  }

}

/*
 * Models a four-port read/write macro built from one base macro, type1, used type1_n times, and
 * derives its dynamic power and latency from that base. getMacroDynamicPower builds its power
 * table lazily. Each port capability from 1R to 2R2W gets a read breakup and a write breakup drawn
 * from type1's 1R, 2R, 1W and 2W figures, and then a total is filled in. The table is cached in
 * _dpRef until a caller clears the references that allRefsToCleanupBeforeReporting hands out.
 * Identity rests only on the _types map, which the constructor fills with type1 and its count.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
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

public class MM_4RWs_S1600 extends MM_4RWs_ABSTRACT implements MacroLike {

  /**
   * Base macro from which every power and latency figure here is derived; it is paired with
   * type1_n in _types.
   */
  private final MacroLike type1;
  private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");

  private final BankCount n;
  private final Words wP;

  private final NumBanks numBanks;
  private final Double gateCount;

  /**
   * Maps the key "type1" to the base macro and its instance count, filled once in the constructor.
   * It is the sole input to equals and hashCode, so two macros with equal type1 and type1_n
   * compare equal even when frequency, words, bits, n, wP, numBanks or gateCount differ.
   */
  private final LinkedHashMap<String, Pair<Object, Integer>> _types;

  /**
   * Lazy caches for the hash of _types and the built dynamic power table; null means not yet
   * computed.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

  @Override
  public String getAlgo() {
    return "4RWs_S1600";
  }

  @Override
  public String getActualAlgo() {
    return "4RWs_S1600";
  }

  /**
   * @return List of all AtomicReference fields that need to be reset/nulled out.
   */
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Starts from the superclass's references and adds _dpRef, so clearing the list makes
    // getMacroDynamicPower rebuild on its next call; _hashCodeRef is left out and keeps its cached
    // value.
    final List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);

    return ret;
  }

  // Hash of _types, computed once and cached.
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
  public boolean equals(final Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // Requires the exact class, so a subclass or another macro type holding an equal _types map
    // never compares equal.
    if (getClass() != obj.getClass()) return false;

    MM_4RWs_S1600 other = (MM_4RWs_S1600) obj;

    return _types.equals(other._types);
  }


  public MM_4RWs_S1600(final AlgoRunner _ar,
      final AlgoContext _ax,
      final Frequency f,
      final Words w,
      final Bits b,
      final BankCount n,
      final Words wP,
      final NumBanks numBanks,
      final Double gateCount,
      final MacroLike type1,
      final int type1_n)
  {
    super(_ar, _ax, f, w, b);

    this.type1 = type1;
    this.type1_n = type1_n;

    this.n = n;
    this.wP = wP;

    this.numBanks = numBanks;
    this.gateCount = gateCount;

    this._types = newLinkedHashMap();

    _types.put("type1", new Pair<Object, Integer>(type1, type1_n));
  }

  @Override
  public LinkedHashMap<String, Pair<Object, Integer>> types() {
    return _types;
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    // Returns the cached table when present; otherwise it builds the table once and stores it, so
    // repeated calls share one instance.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {

      mdyn = new MacroDynamicPower();

      final CellCountBreakup _c = getCellCountBreakup();
      // NOOP gets its total directly from the cell count breakup, so the total-filling loop below
      // leaves it untouched.
      mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));

      // Read-only capabilities carry a null write, and 1R and 2R map straight to type1's own 1R
      // and 2R figures.
      mdyn = mdyn.addForRead(portCap("1R"), dpb(type1, "1R", _c));
      mdyn = mdyn.addForWrite(portCap("1R"), null);

      mdyn = mdyn.addForRead(portCap("2R"), dpb(type1, "2R", _c));
      mdyn = mdyn.addForWrite(portCap("2R"), null);

      // Capabilities wider than type1's ports are split: 3R is one 2R access plus one 1R access,
      // and 4R is two 2R accesses, each pair summed with add.
      mdyn = mdyn.addForRead(portCap("3R"), add(dpb(type1, "2R", _c), dpb(type1, "1R", _c), _c));
      mdyn = mdyn.addForWrite(portCap("3R"), null);

      mdyn = mdyn.addForRead(portCap("4R"), add(dpb(type1, "2R", _c), dpb(type1, "2R", _c), _c));
      mdyn = mdyn.addForWrite(portCap("4R"), null);

      mdyn = mdyn.addForRead(portCap("1W"), null);
      // Write-only capabilities mirror the reads with a null read: 3W is 1W plus 2W, and 4W is two
      // 2W.
      mdyn = mdyn.addForWrite(portCap("1W"), dpb(type1, "1W", _c));

      mdyn = mdyn.addForRead(portCap("2W"), null);
      mdyn = mdyn.addForWrite(portCap("2W"), dpb(type1, "2W", _c));

      mdyn = mdyn.addForRead(portCap("3W"), null);
      mdyn = mdyn.addForWrite(portCap("3W"), add(dpb(type1, "1W", _c), dpb(type1, "2W", _c), _c));

      mdyn = mdyn.addForRead(portCap("4W"), null);
      mdyn = mdyn.addForWrite(portCap("4W"), add(dpb(type1, "2W", _c), dpb(type1, "2W", _c), _c));

      // Mixed capabilities take the read side and the write side separately from type1; for
      // example, 1R3W reads like 1R and writes like 1W plus 2W.
      mdyn = mdyn.addForRead(portCap("1R1W"), dpb(type1, "1R", _c));
      mdyn = mdyn.addForWrite(portCap("1R1W"), dpb(type1, "1W", _c));

      mdyn = mdyn.addForRead(portCap("1R2W"), dpb(type1, "1R", _c));
      mdyn = mdyn.addForWrite(portCap("1R2W"), dpb(type1, "2W", _c));

      mdyn = mdyn.addForRead(portCap("2R1W"), dpb(type1, "2R", _c));
      mdyn = mdyn.addForWrite(portCap("2R1W"), dpb(type1, "1W", _c));

      mdyn = mdyn.addForRead(portCap("1R3W"), dpb(type1, "1R", _c));
      mdyn = mdyn.addForWrite(portCap("1R3W"), add(dpb(type1, "1W", _c), dpb(type1, "2W", _c), _c));

      mdyn = mdyn.addForRead(portCap("3R1W"), add(dpb(type1, "2R", _c), dpb(type1, "1R", _c), _c));
      mdyn = mdyn.addForWrite(portCap("3R1W"), dpb(type1, "1W", _c));

      mdyn = mdyn.addForRead(portCap("2R2W"), dpb(type1, "2R", _c));
      mdyn = mdyn.addForWrite(portCap("2R2W"), dpb(type1, "2W", _c));

      // Total = read + write, or whichever of the two is present.
      for (final PortCapability pc : mdyn.portCapSet()) {
        // For 1R1W the total becomes type1's 1R read plus its 1W write, while 4R has a null write,
        // so its total is just its 2R plus 2R read sum.
        if (mdyn.getForTotal(pc) == null) {
          final DynamicPowerBreakup r = mdyn.getForRead(pc);
          final DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
        }
      }

      // The table is stored only after every total is filled, so a caller that gets it through
      // _dpRef never sees a partly built table.
      _dpRef.set(mdyn);
    }

    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    // Non-flopped latency is type1's latency counted twice, summed with add.
    return add(type1.getLatency(), type1.getLatency());
  }

  @Override
  public String toString() {
    return "MM_4RWs_S1600(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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

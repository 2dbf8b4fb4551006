/*
 * Models a 2R2Ws macro backed by one sub-macro type, type1, and builds its dynamic-power table by
 * reusing type1's own breakup for each read or write count. _types holds only type1 and its count,
 * and it alone drives equals and hashCode; the hash is cached in _hashCodeRef. The power table is
 * built on the first getMacroDynamicPower call and kept in _dpRef. allRefsToCleanupBeforeReporting
 * exposes _dpRef so the table can be cleared. Latency comes straight from type1.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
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

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.common.PortCapability.portCap;

//PORTCAPS:NOOP/1R/2R/1W/2W/1R1W/1R2W/2R1W/2R2W

public class MM_2R2Ws_S75
extends MM_2R2Ws_ABSTRACT
implements MacroLike
{
  /**
   * The single sub-macro type; every power and latency figure is drawn from it.
   */
  private final MacroLike type1;
  private final int type1_n;
  public final static Roles type1_roles = new Roles ("BASE");

  private final BankCount n;
  private final Words wP;
  private final NumBanks numBanks;
  private final Double gateCount;

  /**
   * The only entry is "type1" mapped to (type1, type1_n). Two instances with the same type1 and
   * count are therefore equal whatever their n, wP, numBanks or gateCount.
   */
  private final LinkedHashMap<String, Pair<Object, Integer>> _types;
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<> ();
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<> ();

  @Override
  public String getAlgo ()
  {
    return "2R2Ws_S75";
  }

  @Override
  public String getActualAlgo ()
  {
    return "2R2Ws_S75";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting ()
  {
    List<AtomicReference<?>> ret =
      newArrList (super.allRefsToCleanupBeforeReporting ());
    // Exposes the power cache so it can be cleared and rebuilt on the next call.
    ret.add (_dpRef);
    return ret;
  }

  @Override
  public int hashCode ()
  {
    Integer hashCode = _hashCodeRef.get ();
    if (hashCode == null)
    {
      // Computed once from _types and reused on later calls.
      hashCode = _types.hashCode ();
      _hashCodeRef.set (hashCode);
    }
    return hashCode;
  }

  @Override
  public boolean equals (Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // An exact class match is required, so a subclass instance never compares equal to this class.
    if (getClass () != obj.getClass ())
      return false;
    MM_2R2Ws_S75 other = (MM_2R2Ws_S75) obj;
    return _types.equals (other._types);
  }

  public MM_2R2Ws_S75 (AlgoRunner ar, AlgoContext ax, Frequency frequency,
    Words words, Bits bits, BankCount n, Words wP,
    NumBanks numBanks, Double gateCount,
    MacroLike type1, int type1_n)
  {
    super (ar, ax, frequency, words, bits);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.n = n;
    this.wP = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;
    this._types = newLinkedHashMap ();
    this._types.put ("type1", new Pair<> (type1, type1_n));
  }

  @Override
  public LinkedHashMap<String, Pair<Object, Integer>> types ()
  {
    return this._types;
  }

  @Override
  public MacroDynamicPower getMacroDynamicPower ()
  {
    MacroDynamicPower mdyn = _dpRef.get ();
    if (mdyn == null)
    {
      mdyn = new MacroDynamicPower ();
      CellCountBreakup _c = getCellCountBreakup ();
      // NOOP is given a breakup built from the cell counts only, with no read or write part.
      mdyn.addForTotal (portCap ("NOOP"), new
        DynamicPowerBreakup (_c));
      //READ
      mdyn = mdyn.addForRead (portCap ("1R"), AlgoUtils.dpb (this.type1, "1R", _c));
      // Nothing is weighted or summed here: each read or write count maps to type1's breakup for
      // that same access string. Pure read modes record a null write part, and the object returned
      // by each add call is kept in mdyn.
      mdyn = mdyn.addForWrite (portCap ("1R"), (DynamicPowerBreakup) null);
      mdyn = mdyn.addForRead (portCap ("2R"), AlgoUtils.dpb (this.type1, "2R", _c));
      mdyn = mdyn.addForWrite (portCap ("2R"), (DynamicPowerBreakup) null);
      //WRITE
      mdyn = mdyn.addForRead (portCap ("1W"), (DynamicPowerBreakup) null);
      mdyn = mdyn.addForWrite (portCap ("1W"), AlgoUtils.dpb (this.type1, "1W", _c));
      mdyn = mdyn.addForRead (portCap ("2W"), (DynamicPowerBreakup) null);
      mdyn = mdyn.addForWrite (portCap ("2W"), AlgoUtils.dpb (this.type1, "2W", _c));
      //MIX
      mdyn = mdyn.addForRead (portCap ("1R1W"), AlgoUtils.dpb (this.type1, "1R", _c));
      // Mixed modes take their read part and write part from separate single-kind breakups, e.g.
      // 2R1W reads from "2R" and writes from "1W".
      mdyn = mdyn.addForWrite (portCap ("1R1W"), AlgoUtils.dpb (this.type1, "1W", _c));
      mdyn = mdyn.addForRead (portCap ("2R1W"), AlgoUtils.dpb (this.type1, "2R", _c));
      mdyn = mdyn.addForWrite (portCap ("2R1W"), AlgoUtils.dpb (this.type1, "1W", _c));
      mdyn = mdyn.addForRead (portCap ("1R2W"), AlgoUtils.dpb (this.type1, "1R", _c));
      mdyn = mdyn.addForWrite (portCap ("1R2W"), AlgoUtils.dpb (this.type1, "2W", _c));
      mdyn = mdyn.addForRead (portCap ("2R2W"), AlgoUtils.dpb (this.type1, "2R", _c));
      mdyn = mdyn.addForWrite (portCap ("2R2W"), AlgoUtils.dpb (this.type1, "2W", _c));
      // Capabilities without a total get the non-null part, or read plus write. For example, 1R2W
      // totals type1's 1R breakup plus its 2W breakup.
      for (PortCapability pc : mdyn.portCapSet ())
      {
        if (mdyn.getForTotal (pc) != null)
          continue;
        DynamicPowerBreakup r = mdyn.getForRead (pc);
        DynamicPowerBreakup w = mdyn.getForWrite (pc);
        mdyn = mdyn.addForTotal (pc, r == null ? w : w == null ? r :
          r.add (w, _c));
      }
      _dpRef.set (mdyn);
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency ()
  {
    // No max is needed, since type1 is the only sub-macro.
    return this.type1.getLatency ();
  }

  @Override
  public String toString ()
  {
    final StringBuilder sb = new StringBuilder ();
    sb.append ("MM_2R2Ws_S75");
    sb.append ("(type1=");
    sb.append (this.type1);
    sb.append (", type1_n=");
    sb.append (this.type1_n);
    sb.append (", n=");
    sb.append (this.n);
    sb.append (", wP=");
    sb.append (this.wP);
    sb.append (", numBanks=");
    // Uses the getters for banks and gate count. The AtomicReferences print their current
    // contents, which shows whether each cache is filled.
    sb.append (getNumBanks ());
    sb.append (", gateCount=");
    sb.append (getGateCount ());
    sb.append (", _types=");
    sb.append (this._types);
    sb.append (", _hashCodeRef=");
    sb.append (this._hashCodeRef);
    sb.append (", _dpRef=");
    sb.append (this._dpRef);
    sb.append (")");
    return sb.toString ();
  }

  @Override
  public NumBanks getNumBanks ()
  {
    return this.numBanks;
  }

  @Override
  public Double getGateCount ()
  {
    return this.gateCount;
  }
}

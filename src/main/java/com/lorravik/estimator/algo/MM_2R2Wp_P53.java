/*
 * Models a memory built from three kinds of sub-macros, each with a count, and derives its dynamic
 * power per port capability from their single-port read and write costs. The constructor records
 * every input and fills _types, and only _types drives equals and hashCode. getMacroDynamicPower
 * builds the power table on its first call and caches it in _dpRef.
 * allRefsToCleanupBeforeReporting hands that reference out so the table can be cleared and
 * rebuilt. Latency is the largest latency among the three sub-macros.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils.Pair;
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

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.common.PortCapability.portCap;

//X READ: 1XR,  2XR,  1XR+1XW, 1XR+2XW, 2XR+1XW, 2XR+2XW (generally: mXR+nXW)
//XWRITE: 1XW,  2XW,
//XNOOP: NO ports selected
//FLOP: max. latency of any pipeline element

public class MM_2R2Wp_P53
extends MM_2R2Wp_ABSTRACT
implements MacroLike
{
  /**
   * Sub-macros with role BASE; their 1R and 1W breakups enter the power table as RB and WB.
   */
  private final MacroArray<MacroLike> type1;
  private final int type1_n;
  public final static Roles type1_roles = new Roles ("BASE");

  /**
   * Supplies the RC and WC costs.
   */
  private final MacroLike type2;
  private final int type2_n;
  public final static Roles type2_roles = new Roles ("UNDEFINED");

  /**
   * Supplies the RS and WS costs, with WS weighted four times.
   */
  private final MacroLike type3;
  private final int type3_n;
  public final static Roles type3_roles = new Roles ("UNDEFINED");

  private final BankCount n;
  private final WordsArray ws;
  private final Bits p;
  private final Words wP;
  private final NumBanks numBanks;
  private final Double gateCount;

  /**
   * Insertion-ordered map from name to (macro, count) for the three types. Equality and hashing
   * use only this map, so other inputs such as frequency, numBanks or gateCount do not tell two
   * instances apart.
   */
  private final LinkedHashMap<String, Pair<Object, Integer>> _types;
  /**
   * Holds the hash of _types after its first computation.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<> ();
  /**
   * Power table cache, empty until getMacroDynamicPower first runs.
   */
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<> ();

  @Override
  public String getAlgo ()
  {
    return "2R2Wp_P53";
  }

  @Override
  public String getActualAlgo ()
  {
    return "2R2Wp_P53";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting ()
  {
    List<AtomicReference<?>> ret =
      newArrList (super.allRefsToCleanupBeforeReporting ());
    // Exposing _dpRef lets the cached power table be cleared, so the next getMacroDynamicPower
    // call rebuilds it.
    ret.add (_dpRef);
    return ret;
  }

  @Override
  public int hashCode ()
  {
    // Computed once from _types and reused on later calls.
    Integer hashCode = _hashCodeRef.get ();
    if (hashCode == null)
    {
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
    // An exact class match is required, so an instance of a subclass never equals an MM_2R2Wp_P53.
    if (getClass () != obj.getClass ())
      return false;
    MM_2R2Wp_P53 other = (MM_2R2Wp_P53) obj;
    return _types.equals (other._types);
  }

  public MM_2R2Wp_P53 (AlgoRunner ar, AlgoContext ax, Frequency frequency,
    Words words, Bits bits, BankCount n, WordsArray ws, Bits p,
    Words wP, NumBanks numBanks, Double gateCount,
    MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n,
    MacroLike type3, int type3_n)
  {
    super (ar, ax, frequency, words, bits);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.type2 = type2;
    this.type2_n = type2_n;
    this.type3 = type3;
    this.type3_n = type3_n;
    this.n = n;
    this.ws = ws;
    this.p = p;
    this.wP = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;
    // Keys go in the fixed order type1, type2, type3, each paired with its count.
    this._types = newLinkedHashMap ();
    this._types.put ("type1", new Pair<> (type1, type1_n));
    this._types.put ("type2", new Pair<> (type2, type2_n));
    this._types.put ("type3", new Pair<> (type3, type3_n));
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
      // The same cell-count breakup is passed to every combining call below.
      CellCountBreakup _c = getCellCountBreakup ();
      // NOOP is given a breakup built from the cell counts alone, with no read or write part.
      mdyn.addForTotal (portCap ("NOOP"), new
        DynamicPowerBreakup (_c));
      // Unit costs: an R value is one read of a sub-macro type and a W value is one write. The
      // writes are weighted by 4 for type3, 2 for type1 and 3 for type2.
      DynamicPowerBreakup RS = AlgoUtils.dpb (this.type3, "1R", _c);
      DynamicPowerBreakup WS = AlgoUtils.mult (4,
        AlgoUtils.dpb (this.type3, "1W", _c), _c);
      DynamicPowerBreakup RB = AlgoUtils.dpb (this.type1, "1R", _c);
      DynamicPowerBreakup WB = AlgoUtils.mult (2,
        AlgoUtils.dpb (this.type1, "1W", _c), _c);
      DynamicPowerBreakup RC = AlgoUtils.dpb (this.type2, "1R", _c);
      DynamicPowerBreakup WC = AlgoUtils.mult (3,
        AlgoUtils.dpb (this.type2, "1W", _c), _c);
      //1R/2R
      DynamicPowerBreakup g1R_G = AlgoUtils.add (AlgoUtils.add (RS, RC, _c),
        RB, _c);
      // One read touches each sub-macro type once (RS+RC+RB), and two reads double that sum.
      DynamicPowerBreakup g2R_G = AlgoUtils.mult (2, g1R_G, _c);
      //1W/2W
      DynamicPowerBreakup g1W_G = AlgoUtils.add (
        AlgoUtils.add (AlgoUtils.add (AlgoUtils.add (RS, WS, _c), RC, _c),
          WC, _c), WB, _c);
      // A single write adds all three weighted writes plus the type3 and type2 reads, but no type1
      // read. The double write doubles RS, RC and WB while WS and WC stay single. With every unit
      // cost equal to 1, one write is 1+4+1+3+2 = 11 and two writes are 2+4+2+3+4 = 15.
      DynamicPowerBreakup g2W_G = AlgoUtils.add (AlgoUtils.add (
        AlgoUtils.add (
          AlgoUtils.add (AlgoUtils.mult (2, RS, _c), WS, _c),
          AlgoUtils.mult (2, RC, _c), _c),
        WC, _c), AlgoUtils.mult (2, WB, _c), _c);

      //READ
      mdyn = mdyn.addForRead (portCap ("1R"), g1R_G);
      // The object returned by each add call is kept in mdyn; pure read modes record a null write
      // part.
      mdyn = mdyn.addForWrite (portCap ("1R"), (DynamicPowerBreakup) null);
      mdyn = mdyn.addForRead (portCap ("2R"), g2R_G);
      mdyn = mdyn.addForWrite (portCap ("2R"), (DynamicPowerBreakup) null);

      //WRITE
      mdyn = mdyn.addForRead (portCap ("1W"), (DynamicPowerBreakup) null);
      mdyn = mdyn.addForWrite (portCap ("1W"), g1W_G);
      mdyn = mdyn.addForRead (portCap ("2W"), (DynamicPowerBreakup) null);
      mdyn = mdyn.addForWrite (portCap ("2W"), g2W_G);

      //MIX
      mdyn = mdyn.addForRead (portCap ("1R1W"), g1R_G);
      // Mixed modes pair the read group for the read count with the write group for the write
      // count, e.g. 2R1W uses g2R_G and g1W_G.
      mdyn = mdyn.addForWrite (portCap ("1R1W"), g1W_G);
      mdyn = mdyn.addForRead (portCap ("1R2W"), g1R_G);
      mdyn = mdyn.addForWrite (portCap ("1R2W"), g2W_G);
      mdyn = mdyn.addForRead (portCap ("2R1W"), g2R_G);
      mdyn = mdyn.addForWrite (portCap ("2R1W"), g1W_G);
      mdyn = mdyn.addForRead (portCap ("2R2W"), g2R_G);
      mdyn = mdyn.addForWrite (portCap ("2R2W"), g2W_G);
      // Fills in a total for each capability that lacks one: the lone non-null part, or read plus
      // write when both exist. For example, 1R totals g1R_G and 2R2W totals g2R_G plus g2W_G.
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
    return AlgoUtils.max (this.type1.getLatency (),
      this.type2.getLatency (), this.type3.getLatency ());
  }

  @Override
  public String toString ()
  {
    final StringBuilder sb = new StringBuilder ();
    sb.append ("MM_2R2Wp_P53");
    sb.append ("(type1=");
    sb.append (this.type1);
    sb.append (", type1_n=");
    sb.append (this.type1_n);
    sb.append (", type2=");
    sb.append (this.type2);
    sb.append (", type2_n=");
    sb.append (this.type2_n);
    sb.append (", type3=");
    sb.append (this.type3);
    sb.append (", type3_n=");
    sb.append (this.type3_n);
    sb.append (", n=");
    sb.append (this.n);
    sb.append (", ws=");
    sb.append (this.ws);
    sb.append (", p=");
    sb.append (this.p);
    sb.append (", wP=");
    sb.append (this.wP);
    sb.append (", numBanks=");
    // numBanks and gateCount are printed through their getters. The AtomicReferences print their
    // current contents, which shows whether the caches are filled.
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

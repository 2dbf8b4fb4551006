/*
 * Models a macro made of type1_n copies of a sub-macro type1 and reports dynamic power for each
 * port-capability combination from 1R up to 3R3W. The first call to getMacroDynamicPower builds
 * the table from type1's single-direction breakups, using this macro's cell counts, adds a total
 * for each capability and caches the result in _dpRef; allRefsToCleanupBeforeReporting exposes
 * that reference. Non-flopped latency is type1's latency. Equality and the cached hash code rest
 * only on _types, filled once in the constructor.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.NumBanks;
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

public class MM_3R3W_B796 extends MM_3R3W_ABSTRACT implements MacroLike {

  /**
   * Sub-macro that supplies every read and write breakup in the power table as well as the
   * non-flopped latency.
   */
  private final MacroLike type1;
  /**
   * Only stored in _types and printed by toString; it takes no part in the power or latency
   * computed here.
   */
  private final int type1_n;
  
  public static final Roles type1_roles = new Roles("BASE");

  private final Bits bP;
  private final Words wP;

  private final NumBanks numBanks;
  private final Double gateCount;
  
  /**
   * One entry, "type1" -> (type1, type1_n), set by the constructor; it is the sole input to equals
   * and hashCode, so bP, wP, numBanks and gateCount do not affect identity.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types; 
  /*
   * How can we "share" types across macros? How can we detect that a new macro
   * was invoked with the same type of sub-macros?
   */
  
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();

  @Override
  public String getAlgo() {
    return "3R3W_B796";
  }

  @Override
  public String getActualAlgo() {
    return "3R3W_B796";
  }
  
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Returns the superclass's references plus _dpRef, the cache holding the dynamic power table.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }
  
  @Override
	public int hashCode() {
		// The hash of _types is computed on the first call and stored, and every later call
		// returns the stored value.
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
		// getClass comparison instead of instanceof, so equality needs the exact same class, not
		// just a shared superclass.
		if (getClass() != obj.getClass())
			return false;
		MM_3R3W_B796 other = (MM_3R3W_B796) obj;
		return _types.equals(other._types);
	}
  
  public MM_3R3W_B796(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
    Bits bP, Words wP, NumBanks numBanks, Double gateCount, 
    MacroLike type1, int type1_n) {
    super(ar, ax, frequency, words, bits);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.bP = bP;
    this.wP = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;

    _types = Utils.newLinkedHashMap();
    _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
  }
  
  @Override
  public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
    return _types;
  }

  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    // Building happens only while _dpRef is null; after that the same table object is returned on
    // every call.
    MacroDynamicPower mdyn = _dpRef.get();

    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup cellCounts = getCellCountBreakup();

      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(cellCounts));

      // 1R
      mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", cellCounts));
      // Read-only capabilities 1R, 2R and 3R carry no write breakup, so their totals later equal
      // their read breakups.
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);

      // 2R
      mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.dpb(type1, "2R", cellCounts));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);

      // 3R
      mdyn = mdyn.addForRead(PortCapability.portCap("3R"), AlgoUtils.dpb(type1, "3R", cellCounts));
      mdyn = mdyn.addForWrite(PortCapability.portCap("3R"), null);

      // 1W
      mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
      // Write-only capabilities carry no read breakup, so their totals later equal their write
      // breakups.
      mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", cellCounts));
      
      // 2W
      mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), AlgoUtils.dpb(type1, "2W", cellCounts));
      
      // 3W
      mdyn = mdyn.addForRead(PortCapability.portCap("3W"), null);
      // 3W is the write capability that the 3R2W variant lacks, and it feeds 1R3W, 2R3W and 3R3W
      // below.
      mdyn = mdyn.addForWrite(PortCapability.portCap("3W"), AlgoUtils.dpb(type1, "3W", cellCounts));      

      // 1R 1W
      mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", cellCounts));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", cellCounts));

      // 1R 2W
      mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "1R", cellCounts));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "2W", cellCounts));

      // 1R 3W
      mdyn = mdyn.addForRead(PortCapability.portCap("1R3W"), AlgoUtils.dpb(type1, "1R", cellCounts));
      // Combined capabilities pick type1's breakups by direction: 1R3W takes its read side from
      // type1's "1R" and its write side from type1's "3W".
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R3W"), AlgoUtils.dpb(type1, "3W", cellCounts));
      
      // 2R 1W
      mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "2R", cellCounts));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "1W", cellCounts));

      // 2R 2W
      mdyn = mdyn.addForRead(PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1, "2R", cellCounts));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1, "2W", cellCounts));
      
      // 2R 3W
      mdyn = mdyn.addForRead(PortCapability.portCap("2R3W"), AlgoUtils.dpb(type1, "2R", cellCounts));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R3W"), AlgoUtils.dpb(type1, "3W", cellCounts));
      
      // 3R 1W
      mdyn = mdyn.addForRead(PortCapability.portCap("3R1W"), AlgoUtils.dpb(type1, "3R", cellCounts));
      mdyn = mdyn.addForWrite(PortCapability.portCap("3R1W"), AlgoUtils.dpb(type1, "1W", cellCounts));

      // 3R 2W
      mdyn = mdyn.addForRead(PortCapability.portCap("3R2W"), AlgoUtils.dpb(type1, "3R", cellCounts));
      mdyn = mdyn.addForWrite(PortCapability.portCap("3R2W"), AlgoUtils.dpb(type1, "2W", cellCounts));

      // 3R 3W
      mdyn = mdyn.addForRead(PortCapability.portCap("3R3W"), AlgoUtils.dpb(type1, "3R", cellCounts));
      mdyn = mdyn.addForWrite(PortCapability.portCap("3R3W"), AlgoUtils.dpb(type1, "3W", cellCounts));

      
      // Each capability that still lacks a total gets one: for "1W" (read null) the write breakup
      // itself, for "3R3W" the sum read.add(write, cellCounts), and null when both sides are null.
      for (PortCapability pc : mdyn.portCapSet()) {
        if (mdyn.getForTotal(pc) == null) {
          DynamicPowerBreakup readBreakup = mdyn.getForRead(pc);
          DynamicPowerBreakup writeBreakup = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc,
                                  readBreakup == null ?
                                      writeBreakup :
                                        writeBreakup == null ?
                                            readBreakup :
                                            readBreakup.add(writeBreakup, cellCounts));
        }
      }

      // The table is stored only after all totals exist, so anyone reading _dpRef sees it
      // complete.
      _dpRef.set(mdyn);
    }

    return mdyn;
  }
  

  /* **************************
   * Latency Functions
   * **************************/
  @Override
  public Latency getNonFloppedLatency() {
    // Taken directly from type1; bP, wP, numBanks and type1_n do not enter it.
    return type1.getLatency();
  }
  
  /**
  * Returns the entity's state in string
  */
  @Override
  public String toString() {
    // Bank count and gate count are read through their getters, so an overriding subclass would
    // have its own values printed here.
    return "MM_3R3W_B796(" + "type1=" + type1 + ", type1_n=" + type1_n + ", bP=" + bP + ", wP=" + wP
        + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef="
        + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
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

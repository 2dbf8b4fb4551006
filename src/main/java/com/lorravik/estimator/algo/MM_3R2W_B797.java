/*
 * Models a macro built from type1_n copies of a sub-macro type1 and reports its dynamic power for
 * each port-capability combination from 1R up to 3R2W. getMacroDynamicPower takes each read and
 * write entry from type1's breakup for the matching single-direction capability, computed with
 * this macro's own cell counts. It then fills in the totals and caches the table in _dpRef, which
 * allRefsToCleanupBeforeReporting hands out. Non-flopped latency comes straight from type1, and
 * equality and hashing rest only on the _types map built in the constructor.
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

public class MM_3R2W_B797 extends MM_3R2W_ABSTRACT implements MacroLike {

  /**
   * Sub-macro whose latency becomes this macro's non-flopped latency and whose per-capability
   * breakups feed every read and write entry of the power table.
   */
  private final MacroLike type1;
  /**
   * Count of type1 instances; here it only enters the _types entry and toString, so it changes
   * equality and hashing but not the power or latency computed in this class.
   */
  private final int type1_n;
  
  public static final Roles type1_roles = new Roles("BASE");

  private final Bits bP;
  private final Words wP;

  private final NumBanks numBanks;
  private final Double gateCount;
  
  /**
   * Holds the single entry "type1" -> (type1, type1_n), set in the constructor; equals and
   * hashCode look at nothing else, so two instances differing only in bP, wP, numBanks or
   * gateCount compare equal.
   */
  private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
  /*
   * How can we "share" types across macros? How can we detect that a new macro
   * was invoked with the same type of sub-macros?
   */
  
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();

  @Override
  public String getAlgo() {
    return "3R2W_B797";
  }

  @Override
  public String getActualAlgo() {
    return "3R2W_B797";
  }
  
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Starts from the superclass's references and appends _dpRef, the cache that
    // getMacroDynamicPower fills.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }
  
  @Override
	public int hashCode() {
		// The first call hashes _types and stores the value; later calls return the stored value
		// without rehashing.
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
		// Exact class match rather than instanceof, so an instance of a subclass never equals a
		// B797, even with equal _types.
		if (getClass() != obj.getClass())
			return false;
		MM_3R2W_B797 other = (MM_3R2W_B797) obj;
		return _types.equals(other._types);
	}
  
  public MM_3R2W_B797(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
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
    // The table is built only while _dpRef holds null; once set, every call returns the same
    // object.
    MacroDynamicPower mdyn = _dpRef.get();

    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup cellCounts = getCellCountBreakup();

      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(cellCounts));

      // 1R
      mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", cellCounts));
      // Pure-read capabilities get a null write entry, and pure-write ones further down get a null
      // read entry, so the totals loop takes the non-null side alone.
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);

      // 2R
      mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.dpb(type1, "2R", cellCounts));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);

      // 3R
      mdyn = mdyn.addForRead(PortCapability.portCap("3R"), AlgoUtils.dpb(type1, "3R", cellCounts));
      mdyn = mdyn.addForWrite(PortCapability.portCap("3R"), null);

      // 1W
      mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", cellCounts));

      // 2W
      mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
      mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), AlgoUtils.dpb(type1, "2W", cellCounts));

      // 1R 1W
      mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", cellCounts));
      // Mixed capabilities reuse type1's single-direction breakups: 1R1W pairs type1's "1R" read
      // with its "1W" write, and the totals loop adds the two.
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", cellCounts));

      // 1R 2W
      mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "1R", cellCounts));
      mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "2W", cellCounts));

      // 2R 1W
      mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "2R", cellCounts));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "1W", cellCounts));

      // 2R 2W
      mdyn = mdyn.addForRead(PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1, "2R", cellCounts));
      mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1, "2W", cellCounts));

      // 3R 1W
      mdyn = mdyn.addForRead(PortCapability.portCap("3R1W"), AlgoUtils.dpb(type1, "3R", cellCounts));
      mdyn = mdyn.addForWrite(PortCapability.portCap("3R1W"), AlgoUtils.dpb(type1, "1W", cellCounts));

      // 3R 2W
      mdyn = mdyn.addForRead(PortCapability.portCap("3R2W"), AlgoUtils.dpb(type1, "3R", cellCounts));
      mdyn = mdyn.addForWrite(PortCapability.portCap("3R2W"), AlgoUtils.dpb(type1, "2W", cellCounts));

      // Only capabilities without a total are filled: for "2R" (write null) the total is the read
      // breakup itself, for "3R2W" it is read.add(write, cellCounts), and if both sides are null
      // the total stays null.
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

      // The table is published only after every total is filled, so a caller reading _dpRef gets
      // the complete table.
      _dpRef.set(mdyn);
    }

    return mdyn;
  }
  

  /* **************************
   * Latency Functions
   * **************************/
  @Override
  public Latency getNonFloppedLatency() {
    // The value is type1's latency unchanged; bP, wP, numBanks and type1_n play no part.
    return type1.getLatency();
  }
  
  /**
  * Returns the entity's state in string
  */
  @Override
  public String toString() {
    return "MM_3R2W_B797(" + "type1=" + type1 + ", type1_n=" + type1_n + ", bP=" + bP + ", wP=" + wP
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

package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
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

/**
 * 1R2W variant that puts two writes on two 1W banks, so write power is charged as twice the
 * sub-macro's figure.
 */
public class MM_1R2W_B90 extends MM_1R2W_ABSTRACT implements MacroLike {

  @Override
  public String getAlgo() {
    return "1R2W_B90";
  }

  @Override
  public String getActualAlgo() {
    return "1R2W_B90";
  }

  // ----------------------------- DATA-MEMBERS --------------------------------------------------

  // type definitions
  //-----------------
  private final MacroLike  type1;
  private final int        type1_n;

  public static final Roles   type1_roles = new Roles("BASE");
  
  /**
   * n is kept only for toString; it takes no part in equals, hashCode or power.
   */
  private final BankCount  n;
  private final Bits       bP;
  private final Words      wP;
  private final NumBanks   numBanks;
  private final Double     gateCount;

  /**
   * Only "type1" is stored, so equality ignores n, bP, wP, numBanks and gateCount.
   */
  private final LinkedHashMap<String, Pair<Object,Integer>> _types;

  /**
   * Hash cache: the first hashCode call computes it, later calls reuse it. This holds only while
   * _types does not change after construction.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
  private final AtomicReference<MacroDynamicPower> _dpRef  = new AtomicReference<MacroDynamicPower>();

  
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    // _dpRef is added so the cached dynamic power is among the references returned for cleanup
    // before reporting.
    ret.add(_dpRef);
    return ret;
  }
  
  
  // ------------------------------- HASHCODE + EQUALS -------------------------------------------

  @Override
  public int hashCode() {
    Integer hashCode = _hashCodeRef.get();
    if(hashCode == null) {
      hashCode = _types.hashCode();
      _hashCodeRef.set(hashCode);
    }
    return hashCode;
  }
  
  @Override
  public boolean equals(Object obj) {
    if(this == obj) return true;
    if(obj == null) return false;
    // Exact class match keeps B90 and B786 apart even with identical _types.
    if (getClass() != obj.getClass()) return false;

    MM_1R2W_B90 other = (MM_1R2W_B90) obj;
    return _types.equals(other._types);
  }

  // --------------------------- CONSTRUCTOR -----------------------------------------------------

  public MM_1R2W_B90(
      AlgoRunner    _ar,      AlgoContext   _ax,
      Frequency     f,        Words         w,         Bits             b,
      BankCount     n,
      Bits          bP,       Words         wP,        NumBanks         numBanks,
      Double        gateCount,
      MacroLike     type1,   int           type1_n) {

    super(_ar, _ax, f, w, b);
    
    this.type1              = type1;
    this.type1_n            = type1_n;
    this.n                  = n;
    this.bP                 = bP;
    this.wP                 = wP;
    this.numBanks           = numBanks;
    this.gateCount          = gateCount;

    _types = Utils.newLinkedHashMap();
    _types.put("type1", new Pair<Object,Integer>(type1, type1_n));
  }

  @Override
  public LinkedHashMap<String, Pair<Object, Integer>> types() {
    return _types;
  }

  // ---------------------------- DYNAMIC POWER ------------------------------

  @Override
  public MacroDynamicPower getMacroDynamicPower() {

    // Built once and cached; a racing rebuild gives the same result.
    MacroDynamicPower mdyn = _dpRef.get();
    
    if(mdyn == null) {
      
      mdyn = new MacroDynamicPower();

      // get cell count breakup for this macro
      final CellCountBreakup _c = this.getCellCountBreakup();

      // For NOOP portcap, macro and all sub-macros will have no
      // dynamic power, so all fields can be zero
      mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

      // For 1R portcap, connect 1-bit macro only
      mdyn =
          mdyn.addForRead(
              PortCapability.portCap("1R"),
              AlgoUtils.dpb(type1, "1R", _c));
      mdyn =
          mdyn.addForWrite(PortCapability.portCap("1R"), null);

      // For 1W portcap, connect 1-bit macro only
      mdyn =
          mdyn.addForRead(
              PortCapability.portCap("1W"), null);
      mdyn =
          mdyn.addForWrite(
              PortCapability.portCap("1W"),
              AlgoUtils.dpb(type1, "1W", _c));

      /* MemComp-style: Split 2w across two 1w banks */
      
      mdyn =
          mdyn.addForRead(
              PortCapability.portCap("2W"), null);
      // 2W write = 2 x type1's 1W write, one per bank; e.g. a 1W figure of 3 gives 6.
      mdyn =
          mdyn.addForWrite(
              PortCapability.portCap("2W"),
              AlgoUtils.mult(2,
                  AlgoUtils.dpb(type1, "1W", _c),
                  _c)
                  );


      // For 1R1W portcap, connect 1-bit macro with types 1R and 1W
      mdyn =
          mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
      mdyn =
          mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));

      // For 1R2W portcap, connect 1-bit macro with type 1R for reads
      // and twice type 1W for writes
      
      mdyn =
          mdyn.addForRead(
              PortCapability.portCap("1R2W"),
              AlgoUtils.dpb(type1, "1R", _c));

      // Here it is 2 x type1's 1W figure. If type1's 1W figure is 3, the 1R2W write part
      // is 6.
      mdyn =
          mdyn.addForWrite(
              PortCapability.portCap("1R2W"),
              AlgoUtils.mult(2,
                  AlgoUtils.dpb(type1, "1W", _c),
                  _c)
                   );

      // Derive the total from read and write parts wherever it is not set yet

      for(final PortCapability pc : mdyn.portCapSet()) {
        // Each total is read plus write, or the one part that is set. For example, 1R2W total = 1R
        // read + 2 x 1W write.
        if(mdyn.getForTotal(pc) == null) {
          // doesn't have the dpb specified; calculate
          final DynamicPowerBreakup r = mdyn.getForRead(pc);
          final DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, (r == null) ? w : ((w == null) ? r : r.add(w, _c)));
        }
      }

      _dpRef.set(mdyn);
    }

    return mdyn;
  }

  // ------------------------------ NON-FLOPPED DELAY --------------------

  @Override
  public Latency getNonFloppedLatency() {
    // Latency comes straight from type1, whatever the bank split.
    return type1.getLatency();
  }

  @Override
	public String toString() {
		return "MM_1R2W_B90(type1=" + type1 +
				 ", type1_n=" + type1_n + ", n=" + n + ", bP=" + bP + ", wP="
				+ wP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef="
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

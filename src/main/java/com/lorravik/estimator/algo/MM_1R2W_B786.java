/*
 * Models a 1R2W macro built from one sub-macro, type1, which is counted type1_n times.
 * getMacroDynamicPower maps each port capability to type1's own figures: 1R reads use type1's 1R
 * figure, 1W and 2W writes use the figures of the same name, and 1R2W pairs the 1R read with the
 * 2W write. Any total not yet set is then filled from the read and write parts. The result is
 * cached in _dpRef, which is also handed out through allRefsToCleanupBeforeReporting. Equality and
 * hashing depend only on the _types map, and latency comes straight from type1.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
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

public class MM_1R2W_B786 extends MM_1R2W_ABSTRACT implements MacroLike {

  @Override
  public String getAlgo() {
    // Same string as getActualAlgo, so a wrapper that reports its selected macro's getAlgo shows
    // 1R2W_B786.
    return "1R2W_B786";
  }

  @Override
  public String getActualAlgo() {
    return "1R2W_B786";
  }

  // ----------------------------- DATA-MEMBERS --------------------------------------------------

  // type definitions
  //-----------------
  private final MacroLike  type1;
  /**
   * Paired with type1 in _types, so it takes part in hashCode and equals.
   */
  private final int        type1_n;

  /**
   * One shared role set for the type1 slot, the same for every instance.
   */
  public static final Roles   type1_roles = new Roles("BASE");
  
  private final Bits       bP;
  private final Words      wP;
  private final NumBanks   numBanks;
  /**
   * Returned unchanged by getGateCount; it is a boxed Double, so it can be null.
   */
  private final Double     gateCount;

  /**
   * The single key "type1" maps to (type1, type1_n). This map alone decides hashCode and equals,
   * so two instances that differ only in bP, wP, numBanks or gateCount compare equal.
   */
  private final LinkedHashMap<String, Pair<Object,Integer>> _types;

  /**
   * Null until the first hashCode call computes the hash of _types.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
  /**
   * Null means getMacroDynamicPower must build the power table on its next call.
   */
  private final AtomicReference<MacroDynamicPower> _dpRef  = new AtomicReference<MacroDynamicPower>();

  
  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Starts from the superclass references and appends the power cache, so the cached power is
    // among the references handled before reporting.
    List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }
  
  
  // ------------------------------- HASHCODE + EQUALS -------------------------------------------

  @Override
  public int hashCode() {
    Integer hashCode = _hashCodeRef.get();
    // The first call computes the hash and later calls reuse it; the hash depends only on _types,
    // matching equals below.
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
    // Exact class check, so another 1R2W variant with the same _types is never equal to this one.
    if (getClass() != obj.getClass()) return false;

    MM_1R2W_B786 other = (MM_1R2W_B786) obj;
    return _types.equals(other._types);
  }

  // --------------------------- CONSTRUCTOR -----------------------------------------------------

  public MM_1R2W_B786(
      AlgoRunner    _ar,      AlgoContext   _ax,
      Frequency     f,        Words         w,         Bits             b,
      Bits          bP,       Words         wP,        NumBanks         numBanks,
      Double        gateCount,
      MacroLike     type1,    int           type1_n) {

    // Frequency, words and bits go to the superclass; the remaining arguments are kept here.
    super(_ar, _ax, f, w, b);
    
    this.type1              = type1;
    this.type1_n            = type1_n;
    this.bP                 = bP;
    this.wP                 = wP;
    this.numBanks           = numBanks;
    this.gateCount          = gateCount;

    _types = Utils.newLinkedHashMap();
    // Registers the only sub-macro slot this macro has.
    _types.put("type1", new Pair<Object,Integer>(type1, type1_n));
  }

  @Override
  public LinkedHashMap<String, Pair<Object, Integer>> types() {
    return _types;
  }

  // ---------------------------- DYNAMIC POWER ------------------------------

  @Override
  public MacroDynamicPower getMacroDynamicPower() {

    // Lazy build: the first call fills the cache, and later calls return the same object until the
    // reference is cleared.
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
      // 1R has no write part; null here leaves the total to come from the read part alone in the
      // loop below.
      mdyn =
          mdyn.addForWrite(PortCapability.portCap("1R"), null);

      // For 1W portcap, connect 1-bit macro only
      mdyn =
          mdyn.addForRead(
              PortCapability.portCap("1W"), null);
      // 1W is write-only, so the read side is null and the write side takes type1's 1W figure.
      mdyn =
          mdyn.addForWrite(
              PortCapability.portCap("1W"),
              AlgoUtils.dpb(type1, "1W", _c));

      // For 2W portcap, also connect 1-bit macro, but 2W
      mdyn =
          mdyn.addForRead(
              PortCapability.portCap("2W"), null);
      // The write part is type1's 2W figure as it is, with no multiplier.
      mdyn =
          mdyn.addForWrite(
              PortCapability.portCap("2W"),
              AlgoUtils.dpb(type1, "2W", _c));


      // For 1R1W portcap, connect 1-bit macro with types 1R and 1W
      mdyn =
          mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
      mdyn =
          mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));


      // For 1R2W portcap, connect 1-bit macro with types 1R and 2W
      
      mdyn =
          mdyn.addForRead(
              PortCapability.portCap("1R2W"),
              AlgoUtils.dpb(type1, "1R", _c));

     

      // 1R2W pairs type1's 1R figure on the read side with its 2W figure on the write side.
      mdyn =
          mdyn.addForWrite(
              PortCapability.portCap("1R2W"),
              AlgoUtils.dpb(type1, "2W", _c));

      // Derive the total from read and write parts wherever it is not set yet

      for(final PortCapability pc : mdyn.portCapSet()) {
        // Only capabilities without a total are filled, so a total set earlier is kept.
        if(mdyn.getForTotal(pc) == null) {
          // doesn't have the dpb specified; calculate
          final DynamicPowerBreakup r = mdyn.getForRead(pc);
          final DynamicPowerBreakup w = mdyn.getForWrite(pc);
          // The total is read alone, write alone, or read.add(write). For 1R the write part is
          // null, so the total equals the 1R read; for 1R2W both parts exist, so the total is
          // type1's 1R plus type1's 2W.
          mdyn = mdyn.addForTotal(pc, (r == null) ? w : ((w == null) ? r : r.add(w, _c)));
        }
      }

      // Cached only once every capability has a total; if two calls race past the null check, each
      // builds its own table and the last set wins.
      _dpRef.set(mdyn);
    }

    return mdyn;
  }

  // ------------------------------ NON-FLOPPED DELAY --------------------

  @Override
  public Latency getNonFloppedLatency() {
    // Non-flopped latency is type1's latency unchanged, whatever type1_n is.
    return type1.getLatency();
  }

  @Override
	public String toString() {
		// The cache references print their current values, so the output shows null for a hash or
		// power not yet computed.
		return "MM_1R2W_B786(type1=" + type1 +
				 ", type1_n=" + type1_n + ", bP=" + bP + ", wP="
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

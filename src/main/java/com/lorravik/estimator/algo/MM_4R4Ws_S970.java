/*
 * Models a macro built from one base component (type1, used type1_n times) and derives its dynamic
 * power, latency, bank count and gate count from that component. The constructor records the
 * component and its count in _types, and that map alone drives equals and the cached hashCode.
 * getMacroDynamicPower builds a read, write and total power table for port capabilities up to four
 * reads and four writes. It uses only the component's 1R, 2R, 1W and 2W breakups and memoizes the
 * table in _dpRef. allRefsToCleanupBeforeReporting returns that cache together with the
 * superclass's references.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.common.PortCapability.portCap;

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

import lombok.ToString;

@ToString
public class MM_4R4Ws_S970 extends MM_4R4Ws_ABSTRACT implements MacroLike {

  /**
   * Base component whose per-port power breakups and latency feed every derived figure in this
   * class.
   */
  private final MacroLike type1;
  private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");

  private final BankCount n;

  private final Words wP;

  private final NumBanks numBanks;
  private final Double gateCount;

  /**
   * Maps each component name to a (component, count) pair. It is the only input to equals and
   * hashCode, so two instances with equal components but different frequency, words, bits, banks
   * or gate count compare equal.
   */
  private final LinkedHashMap<String, Pair<Object, Integer>> _types;

  /**
   * Lazily filled hashCode cache; null means the hash has not been computed yet.
   */
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
  
  /**
   * Memoized power table from getMacroDynamicPower; null means the next call must rebuild it.
   */
  private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override public String getAlgo() {
    return "4R4Ws_S970";
  }

  @Override
  public String getActualAlgo() {
    return "4R4Ws_S970";
  }

  @Override
  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
    // Copies the superclass list and appends _dpRef. If a caller resets these references, the next
    // getMacroDynamicPower call finds null and rebuilds the table.
    List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
    ret.add(_dpRef);
    return ret;
  }

  @Override
  public int hashCode() {
    // The hash is computed once from _types and then served from the cache, so later changes to
    // the map returned by types() do not change the cached value.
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

    // Requires an exact class match, so an instance of a subclass never equals this one.
    if (getClass() != obj.getClass())
      return false;

    MM_4R4Ws_S970 other = (MM_4R4Ws_S970)obj;

    return this._types.equals(other._types);
  }

  public MM_4R4Ws_S970(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, BankCount n, Words wP, 
         NumBanks numBanks, Double gateCount, 
         MacroLike type1, int type1_n) {
    super(ar, ax, frequency, words, bits);
    this.type1 = type1;
    this.type1_n = type1_n;
    this.n = n;
    this.wP = wP;
    this.numBanks = numBanks;
    this.gateCount = gateCount;
    _types = newLinkedHashMap();
    
    // Only type1 and its count are recorded; n, wP, numBanks and gateCount stay out of _types and
    // so out of equality.
    _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
  }

  @Override public LinkedHashMap<String, Pair<Object, Integer>> types() { return _types; }

  @Override
  public MacroDynamicPower getMacroDynamicPower() {
    // A non-null cache skips the whole build below and is returned as is.
    MacroDynamicPower mdyn = _dpRef.get();
    if (mdyn == null) {
      mdyn = new MacroDynamicPower();
      CellCountBreakup _c = this.getCellCountBreakup();
      // NOOP gets a total built directly from the cell counts, with no read or write part.
      mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));

      // Each capability gets a read and a write breakup, and null marks a side with no ports of
      // that kind. For example, pure-read capabilities get a null write.
      mdyn = mdyn.addForRead(portCap("1R"),  AlgoUtils.dpb(this.type1, "1R", _c));
      mdyn = mdyn.addForWrite(portCap("1R"), null);
      
      mdyn = mdyn.addForRead(portCap("2R"), AlgoUtils.dpb(this.type1, "2R", _c));
      mdyn = mdyn.addForWrite(portCap("2R"), null);
      
      // Three and four ports are composed from the component's one- and two-port figures: 3R adds
      // the 1R and 2R breakups, and 4R adds 2R twice. The writes below follow the same scheme with
      // 1W and 2W.
      mdyn = mdyn.addForRead(portCap("3R"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "1R", _c), AlgoUtils.dpb(this.type1, "2R", _c), _c));
      mdyn = mdyn.addForWrite(portCap("3R"), null);
      
      mdyn = mdyn.addForRead(portCap("4R"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "2R", _c), AlgoUtils.dpb(this.type1, "2R", _c), _c));
      mdyn = mdyn.addForWrite(portCap("4R"), null);
      
      mdyn = mdyn.addForRead(portCap("1W"), null);
      mdyn = mdyn.addForWrite(portCap("1W"),  AlgoUtils.dpb(this.type1, "1W", _c));
      
      mdyn = mdyn.addForRead(portCap("2W"), null);
      mdyn = mdyn.addForWrite(portCap("2W"),  AlgoUtils.dpb(this.type1, "2W", _c));
      
      mdyn = mdyn.addForRead(portCap("3W"), null);
      mdyn = mdyn.addForWrite(portCap("3W"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "1W", _c), AlgoUtils.dpb(this.type1, "2W", _c), _c));
      
      mdyn = mdyn.addForRead(portCap("4W"), null);
      mdyn = mdyn.addForWrite(portCap("4W"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "2W", _c), AlgoUtils.dpb(this.type1, "2W", _c), _c));
      
      // Mixed capabilities pick the read figure by read count and the write figure by write count,
      // independently. For example, 3R2W reads cost 1R+2R and its writes cost 2W.
      mdyn = mdyn.addForRead(portCap("1R1W"), AlgoUtils.dpb(this.type1, "1R", _c));
      mdyn = mdyn.addForWrite(portCap("1R1W"), AlgoUtils.dpb(this.type1, "1W", _c));
      
      mdyn = mdyn.addForRead(portCap("2R1W"), AlgoUtils.dpb(this.type1, "2R", _c));
      mdyn = mdyn.addForWrite(portCap("2R1W"), AlgoUtils.dpb(this.type1, "1W", _c));
      
      mdyn = mdyn.addForRead(portCap("3R1W"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "1R", _c), AlgoUtils.dpb(this.type1, "2R", _c), _c));
      mdyn = mdyn.addForWrite(portCap("3R1W"), 
                AlgoUtils.dpb(this.type1, "1W", _c));
      
      mdyn = mdyn.addForRead(portCap("4R1W"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "2R", _c), AlgoUtils.dpb(this.type1, "2R", _c), _c));
      mdyn = mdyn.addForWrite(portCap("4R1W"), 
                AlgoUtils.dpb(this.type1, "1W", _c));
          
      mdyn = mdyn.addForRead(portCap("1R2W"), AlgoUtils.dpb(this.type1, "1R", _c));
      mdyn = mdyn.addForWrite(portCap("1R2W"), AlgoUtils.dpb(this.type1, "2W", _c));
      
      mdyn = mdyn.addForRead(portCap("2R2W"), AlgoUtils.dpb(this.type1, "2R", _c));
      mdyn = mdyn.addForWrite(portCap("2R2W"), AlgoUtils.dpb(this.type1, "2W", _c));
      
      mdyn = mdyn.addForRead(portCap("3R2W"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "1R", _c), AlgoUtils.dpb(this.type1, "2R", _c), _c));
      mdyn = mdyn.addForWrite(portCap("3R2W"), AlgoUtils.dpb(this.type1, "2W", _c));
      
      mdyn = mdyn.addForRead(portCap("4R2W"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "2R", _c), AlgoUtils.dpb(this.type1, "2R", _c), _c));
      mdyn = mdyn.addForWrite(portCap("4R2W"), AlgoUtils.dpb(this.type1, "2W", _c));
      
      mdyn = mdyn.addForRead(portCap("1R3W"), AlgoUtils.dpb(this.type1, "1R", _c));
      mdyn = mdyn.addForWrite(portCap("1R3W"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "1W", _c), AlgoUtils.dpb(this.type1, "2W", _c), _c));
      
      mdyn = mdyn.addForRead(portCap("2R3W"), AlgoUtils.dpb(this.type1, "2R", _c));
      mdyn = mdyn.addForWrite(portCap("2R3W"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "1W", _c), AlgoUtils.dpb(this.type1, "2W", _c), _c));
      
      mdyn = mdyn.addForRead(portCap("3R3W"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "1R", _c), AlgoUtils.dpb(this.type1, "2R", _c), _c));
      mdyn = mdyn.addForWrite(portCap("3R3W"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "1W", _c), AlgoUtils.dpb(this.type1, "2W", _c), _c));
      
      mdyn = mdyn.addForRead(portCap("4R3W"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "2R", _c), AlgoUtils.dpb(this.type1, "2R", _c), _c));
      mdyn = mdyn.addForWrite(portCap("4R3W"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "1W", _c), AlgoUtils.dpb(this.type1, "2W", _c), _c));
      
      mdyn = mdyn.addForRead(portCap("1R4W"), AlgoUtils.dpb(this.type1, "1R", _c));
      mdyn = mdyn.addForWrite(portCap("1R4W"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "2W", _c), AlgoUtils.dpb(this.type1, "2W", _c), _c));
      
      mdyn = mdyn.addForRead(portCap("2R4W"), AlgoUtils.dpb(this.type1, "2R", _c));
      mdyn = mdyn.addForWrite(portCap("2R4W"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "2W", _c), AlgoUtils.dpb(this.type1, "2W", _c), _c));
      
      mdyn = mdyn.addForRead(portCap("3R4W"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "1R", _c), AlgoUtils.dpb(this.type1, "2R", _c), _c));
      mdyn = mdyn.addForWrite(portCap("3R4W"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "2W", _c), AlgoUtils.dpb(this.type1, "2W", _c), _c));
      
      mdyn = mdyn.addForRead(portCap("4R4W"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "2R", _c), AlgoUtils.dpb(this.type1, "2R", _c), _c));
      mdyn = mdyn.addForWrite(portCap("4R4W"), AlgoUtils.add(AlgoUtils.dpb(this.type1, "2W", _c), AlgoUtils.dpb(this.type1, "2W", _c), _c));
      
      // Fills each missing total with the read breakup if there is no write, the write if there is
      // no read, and otherwise read.add(write). For 3R2W this gives (1R+2R)+2W. Entries that
      // already have a total are left alone.
      for(PortCapability pc:mdyn.portCapSet()) {
        if(mdyn.getForTotal(pc)==null) {
          DynamicPowerBreakup r = mdyn.getForRead(pc);
          DynamicPowerBreakup w = mdyn.getForWrite(pc);
          mdyn = mdyn.addForTotal(pc, (r==null?w:(w==null?r:r.add(w, _c))));
        }
      }
      // The table is published to the cache only after it is fully built.
      _dpRef.set(mdyn);
      
    }
    return mdyn;
  }

  @Override
  public Latency getNonFloppedLatency() {
    // type1's latency is passed twice to AlgoUtils.add, so a component latency L yields the sum of
    // L and L.
    return AlgoUtils.add(this.type1.getLatency(), this.type1.getLatency());
  } 

  @Override
  public NumBanks getNumBanks() {
    // Bank count and gate count are returned as given to the constructor; nothing here derives
    // them.
    return numBanks;
  }

  @Override
  public Double getGateCount() {
    return gateCount;
  }
  
}

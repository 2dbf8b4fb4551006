/*
 * Estimates dynamic power for a four-read-or-one-write macro made from one underlying macro,
 * type1, recorded in _types for equality, hashing and types(). getMacroDynamicPower sets each
 * port's total directly from type1's 1W, 1R and 2R breakups, fills any remaining totals from read
 * and write parts, and caches the table in _dpRef until that reference is cleared.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.min;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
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

import lombok.Getter;
import lombok.ToString;

@ToString
public class MM_4Ror1W_BASE2 extends MM_4Ror1W_ABSTRACT implements MacroLike {
	@Override
	public String getAlgo() {
		return "4Ror1W_BASE2";
	}
	@Override
	public String getActualAlgo() {
		return "4Ror1W_BASE2";
	}
  /**
   * Adds _dpRef so that clearing these references makes getMacroDynamicPower rebuild its table on
   * the next call.
   */
  @Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
  //////////////////////////////////////////////////////////////////////////
  // MACROS                                                               //
  //////////////////////////////////////////////////////////////////////////
	private final MacroLike type1;
	private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");

  //////////////////////////////////////////////////////////////////////////
  // WIRINGS                                                              //
  //////////////////////////////////////////////////////////////////////////
	@Getter private final NumBanks numBanks;
	@Getter private final Double gateCount;
  
  //////////////////////////////////////////////////////////////////////////
  // INTERNAL STATE                                                       //
  //////////////////////////////////////////////////////////////////////////
  private final LinkedHashMap<String, Pair<Object, Integer>> _types;

	// caches the hash code of _types
  private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  /**
   * Computed from _types once and cached, so _types must not change after construction.
   */
  @Override
  public int hashCode() {
    Integer hashCode = _hashCodeRef.get();
    if (hashCode == null) {
    	hashCode = _types.hashCode();
    	_hashCodeRef.set(hashCode);
    }
    return hashCode;
  }

  /**
   * Compares only the concrete class and _types, so frequency, words, bits, numBanks and gateCount
   * never affect equality.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MM_4Ror1W_BASE2 other = (MM_4Ror1W_BASE2) obj;
  	return this._types.equals(other._types);
  }

  public MM_4Ror1W_BASE2(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
			NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
  	super(ar, ax, frequency, words, bits);

  	this.type1 = type1;
  	this.type1_n = type1_n;
  	
  	this.numBanks = numBanks;
  	this.gateCount = gateCount;

  	_types = newLinkedHashMap();
    _types.put("type1", new Pair<>(type1, type1_n));
   }
  
  @Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() {
		return _types;
	}

	/**
	 * Per port, with A, B and C for type1's 1W, 1R and 2R breakups: 1W totals 2A, 1R totals B, 2R
	 * takes the lower of C and 2B via min, 3R totals B plus C, and 4R totals 2C; for example, when
	 * C is below 2B, 2R takes C.
	 */
	public MacroDynamicPower getMacroDynamicPower() {
  	MacroDynamicPower mdyn = _dpRef.get();
  	if(mdyn == null) {
  		mdyn = new MacroDynamicPower();
  		
  		// Computed once and passed to every dpb, mult, min and add call, so all breakups share the
  		// same cell counts.
  		CellCountBreakup cellCount = getCellCountBreakup();
  		mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(cellCount));
  		
  	//Port-1
  		mdyn = mdyn.addForTotal(portCap("1W"), 
  				mult(2, dpb(type1, "1W", cellCount), cellCount));
  	//Port-2
  		mdyn = mdyn.addForTotal(portCap("1R"), dpb(type1, "1R", cellCount));
  	//Port-3
  		mdyn = mdyn.addForTotal(portCap("2R"), min(dpb(type1, "2R", cellCount), mult(2, dpb(type1, "1R", cellCount), cellCount)));
  	//Port-4
  		mdyn = mdyn.addForTotal(portCap("3R"), add(dpb(type1, "1R", cellCount), dpb(type1, "2R", cellCount), cellCount));
  	//Port-5
  		mdyn = mdyn.addForTotal(portCap("4R"), mult(2, dpb(type1, "2R", cellCount), cellCount));
  		
  		// Covers any port whose total is still null, using the write part, the read part, or their
  		// sum when both exist.
  		for(PortCapability pc : mdyn.portCapSet()) {
  			if(mdyn.getForTotal(pc) == null) {
  				DynamicPowerBreakup read = mdyn.getForRead(pc);
  				DynamicPowerBreakup write = mdyn.getForWrite(pc);
  				mdyn = mdyn.addForTotal(pc, 
  						(read == null) ? write :
  							(write == null) ? read :
  								(read.add(write, cellCount)) );
  			}
  		}
  		_dpRef.set(mdyn);
  	}
  	return mdyn;
	}
	
	/**
	 * Passes through type1's latency with no added stage.
	 */
	public Latency getNonFloppedLatency() {
  	return type1.getLatency();
	}
}

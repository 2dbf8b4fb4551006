/*
 * Models a 3Ror1W macro built from one sub-macro, type1, used type1_n times, which is recorded in
 * _types, the only state that decides equality and the hash code. Dynamic power is built on the
 * first call to getMacroDynamicPower and cached in _dpRef; allRefsToCleanupBeforeReporting returns
 * that reference along with the parent's. The latency before flops is type1's latency.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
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

import lombok.Getter;
import lombok.ToString;

@ToString
public class MM_3Ror1W_B60 extends MM_3Ror1W_ABSTRACT implements MacroLike {
	@Override
	public String getAlgo() {
		return "3Ror1W_B60";
	}
	@Override
	public String getActualAlgo() {
		return "3Ror1W_B60";
	}
  @Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
		// Only the power cache is added here; _hashCodeRef is not in the list.
		ret.add(_dpRef);
		return ret;
	}
	
  //////////////////////////////////////////////////////////////////////////
  // MACROS                                                               //
  //////////////////////////////////////////////////////////////////////////
	private final MacroLike type1;
	/**
	 * Paired with type1 in _types, so it takes part in equality and hashing.
	 */
	private final int type1_n;
  public static final Roles type1_roles = new Roles("BASE");

  //////////////////////////////////////////////////////////////////////////
  // PARAMETERS                                                           //
  //////////////////////////////////////////////////////////////////////////
  private final BankCount n;
  private final Bits bP;
  private final Words wP;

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
	
	/**
	 * Null until getMacroDynamicPower first builds the breakup; it then holds the result for later
	 * calls.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

  @Override
  public int hashCode() {
    // The hash is computed from _types on first use and then reused. Concurrent first calls each
    // compute and store the same value.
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
    // This is an exact class match, so an instance of a subclass never equals an instance of this
    // class.
    if (getClass() != obj.getClass())
      return false;
    MM_3Ror1W_B60 other = (MM_3Ror1W_B60) obj;
  	// Only _types is compared, so two macros with the same type1 and count are equal even if n,
  	// bP, wP, numBanks or gateCount differ.
  	return this._types.equals(other._types);
  }

  public MM_3Ror1W_B60(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits,
			BankCount n, Bits bP, Words wP, NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
  	super(ar, ax, frequency, words, bits);

  	this.type1 = type1;
  	this.type1_n = type1_n;
  	
  	this.n = n;
  	this.bP = bP;
  	this.wP = wP;
  	
  	this.numBanks = numBanks;
  	this.gateCount = gateCount;

  	_types = newLinkedHashMap();
    // The map holds a single entry, keyed "type1", as a (macro, count) pair.
    _types.put("type1", new Pair<>(type1, type1_n));
   }
  
  @Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() {
		// The live map is returned, not a copy, and the hash code is cached from it on first use.
		return _types;
	}

	public MacroDynamicPower getMacroDynamicPower() {
  	// The breakup is rebuilt only while the cache is empty.
  	MacroDynamicPower mdyn = _dpRef.get();
  	if(mdyn == null) {
  		mdyn = new MacroDynamicPower();
  		
  		CellCountBreakup cellCount = getCellCountBreakup();
  		// NOOP gets its total directly from the cell count, so the fill loop below leaves it
  		// alone.
  		mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(cellCount));
  		
  	//Port-1  	
  		mdyn = mdyn.addForRead(portCap("1W"), null);
  		// A write costs three type1 writes, so the 1W write entry is 3 times the type1 1W breakup,
  		// e.g. 3 x 2.5 = 7.5 units if one type1 write costs 2.5.
  		mdyn = mdyn.addForWrite(portCap("1W"), 
  				mult(3, dpb(type1, "1W", cellCount), cellCount));
  	//Port-2
  		mdyn = mdyn.addForRead(portCap("1R"), mult(1, dpb(type1, "1R", cellCount), cellCount));
  		// Read-only ports get a null write entry, so in the loop their total becomes the read
  		// breakup alone.
  		mdyn = mdyn.addForWrite(portCap("1R"), null);
  	//Port-3
  		mdyn = mdyn.addForRead(portCap("2R"), mult(2, dpb(type1, "1R", cellCount), cellCount));
  		mdyn = mdyn.addForWrite(portCap("2R"), null);
  	//Port-4
  		mdyn = mdyn.addForRead(portCap("3R"), mult(3, dpb(type1, "1R", cellCount), cellCount));
  		mdyn = mdyn.addForWrite(portCap("3R"), null);
  		
  		// Any port without a total gets read plus write, or whichever side is non-null. For
  		// example, 1W has a null read, so its total is the 3 x type1 write breakup.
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
  		// Two callers racing past the null check may each build a breakup and store it.
  		_dpRef.set(mdyn);
  	}
  	return mdyn;
	}
	
	public Latency getNonFloppedLatency() {
  	// No stage is added on top of type1's own latency.
  	return type1.getLatency();
	}
	
}

/*
 * Models a macro built from one inner macro, type1, and prices each read/write port mix using
 * type1's 1R, 1W and 2W dynamic power figures. The constructor stores the sizing values and
 * records type1 with its count in the _types map, and only that map drives equals and hashCode.
 * getMacroDynamicPower builds the power table on its first call and caches it in _dpRef. That
 * reference is returned by allRefsToCleanupBeforeReporting, so resetting it forces a rebuild.
 * Write sides for three and four writes are formed by adding type1's 2W figure to its 1W or 2W
 * figure.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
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

public class MM_1R4Ws_S67 extends MM_1R4Ws_ABSTRACT implements MacroLike
{
	private final MacroLike type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	
	private final BankCount n;
	private final Words wP;
	private final NumBanks numBanks;
	private final Double gateCount;
	/**
	 * Holds the single entry "type1" mapped to (type1, type1_n); because equals and hashCode
	 * compare only this map, two instances that differ only in n, wP, numBanks or gateCount are
	 * equal.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	
	@Override
	public String getAlgo()
	{
		return "1R4Ws_S67";
	}

	@Override
	public String getActualAlgo()
	{
		return "1R4Ws_S67";
	}

	/**
	 * Stays null until the first hashCode call; two threads racing here may both compute the
	 * value, but both store the same result from _types.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
	{
		// Copies the parent's list and appends _dpRef; if a caller resets that reference to null,
		// the next getMacroDynamicPower call rebuilds the whole table.
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
	@Override
	public int hashCode() 
	{
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null)
		{
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	@Override
	public boolean equals(final Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so a subclass instance holding an equal map is
		// never equal to this one.
		if (getClass() != obj.getClass())
			return false;
		final MM_1R4Ws_S67 other = (MM_1R4Ws_S67) obj;

		return _types.equals(other._types);
	}

	public MM_1R4Ws_S67(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, Words wP, 
			   NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) 
	{
		super(_ar, _ax, f, w, b);
		this.type1 = type1;
		this.type1_n = type1_n;
	
		this.n = n;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		
		this._types = Utils.newLinkedHashMap();
		// Only type1 and its count go into the map; the other constructor arguments are kept as
		// plain fields.
		this._types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
		}
	
	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types(){	return this._types;	}
		
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public MacroDynamicPower getMacroDynamicPower() 
	{
		MacroDynamicPower mdyn = _dpRef.get();
		if(mdyn==null) {
			mdyn = new MacroDynamicPower();
			// Fetched once and passed to every dpb and add call below, so all entries are built
			// against the same cell breakup.
			final CellCountBreakup _c = this.getCellCountBreakup();
			//note: this is just a non-null sentinel, not an actual value:
			mdyn.addForTotal(PortCapability.portCap("NOOP"),  new DynamicPowerBreakup(_c));
			// A lone read port takes type1's 1R figure, and its write side is recorded as null.
			final DynamicPowerBreakup RB =  AlgoUtils.dpb(type1, "1R", _c);
			mdyn =mdyn.addForRead(PortCapability.portCap("1R"), RB);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null); //not available
			
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null); //not available
			final DynamicPowerBreakup WB =   AlgoUtils.dpb(type1, "1W", _c);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), WB);
			
			mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null); 
			DynamicPowerBreakup pc2W =  AlgoUtils.dpb(type1, "2W", _c);
			mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), pc2W);
			
			mdyn = mdyn.addForRead(PortCapability.portCap("3W"), null); 
			// Three writes are priced as type1's 2W figure plus its 1W figure; if 2W were 5 and 1W
			// were 3, the 3W write entry would be 8.
			DynamicPowerBreakup pc3W =  AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "1W", _c), _c);
			mdyn = mdyn.addForWrite(PortCapability.portCap("3W"), pc3W);

			mdyn = mdyn.addForRead(PortCapability.portCap("4W"), null); 
			// Four writes are two 2W figures added together; with 2W at 5, this gives 10.
			DynamicPowerBreakup pc4W = AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "2W", _c), _c);
			mdyn = mdyn.addForWrite(PortCapability.portCap("4W"), pc4W);

			//TODO: Rather than duplicating code, create a quadaplexer factory
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));
			
			mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1, "2W", _c));

			mdyn = mdyn.addForRead(PortCapability.portCap("1R3W"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R3W"), AlgoUtils.add(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type1, "2W", _c), _c));
	
			mdyn = mdyn.addForRead(PortCapability.portCap("1R4W"), AlgoUtils.dpb(type1, "1R", _c));
			// Each mixed port pairs type1's 1R read with the same write composition as the
			// pure-write entry that has the same write count.
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R4W"), AlgoUtils.add(AlgoUtils.dpb(type1, "2W", _c), AlgoUtils.dpb(type1, "2W", _c), _c));
			
			//fill in each missing total as read + write (or whichever of the two is present)
			for(final PortCapability pc : mdyn.portCapSet())
				if(mdyn.getForTotal(pc) == null)
				{
					// For each port mix still lacking a total, the total is read plus write. When
					// one side is null, the other side is used alone, so 1R totals RB and 1W
					// totals WB; a mix with both sides null gets a null total.
					final DynamicPowerBreakup r = mdyn.getForRead(pc), w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w,_c)));
				}

			// Stored only after the table is complete, so later calls return this same object
			// without recomputing.
			this._dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {		return this.type1.getLatency();	}

	@Override
	public String toString() {
		return "MM_1R4Ws_S67(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
	}

	@Override
	public NumBanks getNumBanks() {
		return this.numBanks;
	}

	@Override
	public Double getGateCount() {
		return this.gateCount;
	}

}

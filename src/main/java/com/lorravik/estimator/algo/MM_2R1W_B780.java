/*
 * Estimates the dynamic power and latency of a 2R1W macro made of a single base sub-macro, type1,
 * with an instance count. getMacroDynamicPower records a read part and a write part for each port
 * capability, leaving the unused side null, and then derives each total from those parts. The
 * result is cached in _dpRef, which is added to the references cleared before reporting. Equality
 * and the hash depend only on type1 and its count, and the latency is type1's own.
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

@SuppressWarnings("serial")
public class MM_2R1W_B780 extends MM_2R1W_ABSTRACT implements MacroLike 
{
	@Override
	public String getAlgo()
	{
		return "2R1W_B780";
	}

	@Override
	public String getActualAlgo()
	{
		return "2R1W_B780";
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
	{
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	private final MacroLike type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
   
	private final BankCount n;
	private final Bits bP;
	private final Words wP;
   
	private final NumBanks numBanks;
	private final Double gateCount;
	/**
	 * Holds only type1 and its count. n, bP, wP, numBanks and gateCount appear only in toString,
	 * so they do not affect equality.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public int hashCode() {
		// Computed once and cached, which assumes _types is not changed after construction.
		Integer hashCode = _hashCodeRef.get();
		if(hashCode == null)
		{
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        MM_2R1W_B780 other = (MM_2R1W_B780) obj;
		return _types.equals (other._types);
	}


	public MM_2R1W_B780(
		AlgoRunner _ar,
		AlgoContext _ax,
		Frequency f,
		Words w,
		Bits b,
		BankCount n,
		Bits bP,
		Words wP,

		NumBanks numBanks,
		Double gateCount,

		MacroLike type1, int type1_n
	)
	{
		super(_ar,_ax,f,w,b);
   
		this.type1 = type1;
		this.type1_n = type1_n;
   
		this.n = n;
		this.bP = bP;
		this.wP = wP;

		this.numBanks = numBanks;
		this.gateCount = gateCount;

		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
	{
		return _types;
	}

	public MacroDynamicPower getMacroDynamicPower()
	{
		
		// Later calls return this cached object without recomputing it.
		MacroDynamicPower mdyn = _dpRef.get();
		if(mdyn == null)
		{

			mdyn = new MacroDynamicPower();

	
			CellCountBreakup _c = getCellCountBreakup();


			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

	
			mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
			// Each write is taken as two type1 writes, and two reads as two type1 single reads;
			// type1's 2R figure is not used.
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1R", _c), _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1R", _c), _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1W", _c), _c));

			// fill in missing totals from the read and write parts
			for (PortCapability pc: mdyn.portCapSet())
			{
			
				// The total is read plus write, or whichever side is not null. Treat the breakups
				// as numbers with type1 1R at 3 and 1W at 4. Then 1R gives 3, 1W gives 8, 2R gives
				// 6, 1R1W gives 3+8=11 and 2R1W gives 6+8=14.
				if(mdyn.getForTotal(pc) == null)
				{
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
			 
					mdyn = mdyn.addForTotal(pc,
						(r == null)? w : ((w == null)? r : r.add(w,_c))
					);
				}
			}

			_dpRef.set(mdyn);
		}

		return mdyn;

	}
		
	public Latency getNonFloppedLatency() 
	{
		// No extra cycles are added to type1's latency.
		return(type1.getLatency());
	}

	@Override
	public String toString() {
		// Shows the contents of the cached hash and power, so the text differs before and after
		// they are computed.
		return "MM_2R1W_B780(type1=" + type1 + ", type1_n=" + type1_n + ", n=" + n + ", bP=" + bP + ", wP=" + wP
				+ ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types
				+ ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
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

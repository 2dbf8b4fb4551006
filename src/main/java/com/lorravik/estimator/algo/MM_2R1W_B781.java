/*
 * Estimates the dynamic power and latency of a 2R1W macro built from one base sub-macro, type1,
 * which is used directly for each access. getMacroDynamicPower stores a read part and a write part
 * for each port capability, taken from type1's own 1R, 2R and 1W figures. It then fills each
 * missing total from those parts and caches the result in _dpRef, which is added to the references
 * cleared before reporting. Equality and the hash rest only on type1 and its count.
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

@SuppressWarnings("serial")
public class MM_2R1W_B781 extends MM_2R1W_ABSTRACT implements MacroLike 
{
	@Override
	public String getAlgo()
	{
		return "2R1W_B781";
	}

	@Override
	public String getActualAlgo()
	{
		return "2R1W_B781";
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
   
	private final Bits bP;
	private final Words wP;
   
	private final NumBanks numBanks;
	private final Double gateCount;
	/**
	 * Holds only type1 and its count, so bP, wP, numBanks and gateCount take no part in equality.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public int hashCode() {
		// Computed from _types once and then cached.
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
        // Requires an exact class match, so an instance of another 2R1W class is never equal.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        MM_2R1W_B781 other = (MM_2R1W_B781) obj;
		return _types.equals (other._types);
	}


	public MM_2R1W_B781(
		AlgoRunner _ar,
		AlgoContext _ax,
		Frequency f,
		Words w,
		Bits b,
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
		
		MacroDynamicPower mdyn = _dpRef.get();
		if(mdyn == null)
		{

			mdyn = new MacroDynamicPower();

	
			CellCountBreakup _c = getCellCountBreakup();


			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

	
			mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
			// Two reads use type1's single 2R access rather than a doubled 1R, and writes are
			// taken once, unlike the doubled writes in MM_2R1W_B780.
			mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.dpb(type1, "2R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "2R", _c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "1W", _c));
				
			// fill in missing totals from the read and write parts
			for (PortCapability pc: mdyn.portCapSet())
			{
			
				// The total is read plus write, or whichever side is not null. Treating the
				// breakups as numbers with 1R=3, 2R=5 and 1W=4 gives 1R=3, 2R=5, 1W=4, 1R1W=7 and
				// 2R1W=9.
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
		// The macro latency equals type1's, with nothing added.
		return(type1.getLatency());
	}

	@Override
	public String toString() {
		// Includes the AtomicReference contents, which are filled only after hashCode or
		// getMacroDynamicPower has run.
		return "MM_2R1W_B781(type1=" + type1 + ", type1_n=" + type1_n + ", bP=" + bP + ", wP=" + wP + ", numBanks="
				+ getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef="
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

/*
 * Estimates the dynamic power and latency of a 2R1W macro. The macro is built from an array of
 * base sub-macros (type1) and two further sub-macros (type2, type3), each with an instance count.
 * The constructor records the three sub-macros and their counts in an ordered map, and that map
 * alone decides equality and the hash. getMacroDynamicPower combines the sub-macros' per-access
 * power into a total for each port capability and caches the result in _dpRef.
 * allRefsToCleanupBeforeReporting adds _dpRef to the references cleared before reporting.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsArray;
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
public class MM_2R1W_A82 extends MM_2R1W_ABSTRACT implements MacroLike 
{
	@Override
	public String getAlgo()
	{
		return "2R1W_A82";
	}

	@Override
	public String getActualAlgo()
	{
		return "2R1W_A82";
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
	{
		// Builds a list from the inherited references and appends _dpRef, so the cached power
		// result is cleared together with them.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
   
	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("UNDEFINED");
   
	private final MacroLike type3;
	private final int type3_n;
	public static final Roles type3_roles = new Roles("UNDEFINED");
   
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Bits p;
	private final Words wP;

	private final NumBanks numBanks;
	private final Double gateCount;
	/**
	 * Holds the keys type1, type2 and type3, in insertion order, each mapped to its sub-macro and
	 * count. Because equals and hashCode look only at this map, two instances that differ only in
	 * n, ws, bP, p, wP, numBanks or gateCount compare equal.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public int hashCode() 
	{
		// The hash is computed from _types once and then cached, which relies on the map not
		// changing after construction.
		Integer hashCode = _hashCodeRef.get();
		if(hashCode == null)
		{
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) 
	{
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Requires an exact class match, so another 2R1W class is never equal, even with identical
        // types.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        MM_2R1W_A82 other = (MM_2R1W_A82) obj;
		return _types.equals (other._types);
	}


	public MM_2R1W_A82(
		AlgoRunner _ar,
		AlgoContext _ax,
		Frequency f,
		Words w,
		Bits b,
		BankCount n,
		WordsArray ws,
		Bits bP,
		Bits p,
		Words wP,
		NumBanks numBanks,
		Double gateCount,
   
		MacroArray<MacroLike> type1, int type1_n,
		MacroLike type2, int type2_n,
		MacroLike type3, int type3_n
	)
	{
		super(_ar,_ax,f,w,b);
   
		this.type1 = type1;
		this.type1_n = type1_n;
   
		this.type2 = type2;
		this.type2_n = type2_n;
   
		this.type3 = type3;
		this.type3_n = type3_n;
   
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.p = p;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;

		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
		_types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
		_types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
	{
		return _types;
	}

	public MacroDynamicPower getMacroDynamicPower()
	{
		
		// After the first call the stored result is returned without being rebuilt.
		MacroDynamicPower mdyn = _dpRef.get();
		if(mdyn == null)
		{

			mdyn = new MacroDynamicPower();

	
			CellCountBreakup _c = getCellCountBreakup();


			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

	
			// The type2 and type3 parts count twice for a read and three times for a write. The
			// type1 parts are taken once, from its 1R, 2R or 1W figure.
			DynamicPowerBreakup RS = AlgoUtils.mult(2, AlgoUtils.dpb(type2, "1R", _c), _c);
			DynamicPowerBreakup WS = AlgoUtils.mult(3, AlgoUtils.dpb(type2, "1W", _c), _c);
			DynamicPowerBreakup RC = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1R", _c), _c);
			DynamicPowerBreakup WC = AlgoUtils.mult(3, AlgoUtils.dpb(type3, "1W", _c), _c);
			DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			DynamicPowerBreakup R2B = AlgoUtils.dpb(type1, "2R", _c);
			DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);

			DynamicPowerBreakup g1R  = AlgoUtils.add (AlgoUtils.add (RS,RC,_c),RB,_c);
			// Two reads cost twice the type2 and type3 read parts, plus the larger of two type1
			// single reads or one type1 2R access. Treat each breakup as a number, with type2 and
			// type3 reads and writes at 1, and type1 1R at 1, 2R at 1.5 and 1W at 1. Then RS=RC=2,
			// WS=WC=3, g1R=5, g2R=4+4+max(2,1.5)=10, g1W=2+2+1+6+3=14 and ng1W=2+2+3+1=8.
			DynamicPowerBreakup g2R  = AlgoUtils.add (AlgoUtils.add (AlgoUtils.mult(2,RS,_c), AlgoUtils.mult(2,RC,_c), _c), AlgoUtils.max(AlgoUtils.mult(2,RB,_c),R2B), _c);
			DynamicPowerBreakup g1W  = AlgoUtils.add (AlgoUtils.add (AlgoUtils.add (AlgoUtils.add (RS,RC,_c),WB,_c),AlgoUtils.mult(2,WS,_c),_c),WC,_c);
			DynamicPowerBreakup ng1W = AlgoUtils.add (AlgoUtils.add (AlgoUtils.add (RS,RC,_c),WS,_c),WB,_c);

			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R);
			// A lone write uses the lighter ng1W, while 1R1W and 2R1W add the heavier g1W. With
			// the numbers above, 1W=8, 1R1W=5+14=19 and 2R1W=10+14=24.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), ng1W);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), g2R);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(g1R,g1W,_c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), AlgoUtils.add(g2R,g1W,_c));

			// fill in missing totals from the read and write parts
			for (PortCapability pc: mdyn.portCapSet())
			{
			
				// A capability with no total gets read plus write, or whichever of the two exists.
				// If both are missing, the total stays null.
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
		// Takes the worst latency of the three sub-macros and adds 2, so latencies of 1, 3 and 2
		// give 5.
		return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency()), Integer.valueOf(2));
	}

	@Override
	public String toString() {
		// Prints the contents of both AtomicReferences, so the text changes once hashCode or
		// getMacroDynamicPower has filled them.
		return "MM_2R1W_A82(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n
				+ ", type3=" + type3 + ", type3_n=" + type3_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", p=" + p
				+ ", wP=" + wP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types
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

/*
 * Describes a composite macro of three components (type1 held as a MacroArray, type2 and type3 as
 * single macros) and derives its dynamic power per port capability and its latency from theirs.
 * The constructor records each component with its count in an ordered map, and that map alone
 * drives equality and the hash code. getMacroDynamicPower builds read and write breakups for each
 * capability from 1R to 2R2W once and caches the table in _dpRef. getNonFloppedLatency takes the
 * largest component latency.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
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

public class MM_2R2W_A653 extends MM_2R2W_ABSTRACT implements MacroLike
{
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
	private final Bits bPP;
	private final NumBanks numBanks;
	private final Double gateCount;
	/**
	 * Keyed "type1", "type2" and "type3", each pairing a component with its count; equals and
	 * hashCode read nothing else, so two instances differing only in n, ws, the bit and word
	 * fields, numBanks or gateCount compare equal.
	 */
	private final LinkedHashMap<String, Pair<Object, Integer>> _types;

	/**
	 * Computed from _types on first use and never refreshed afterwards.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();

	/**
	 * Cache for getMacroDynamicPower; null means the table has not been built yet, or was cleared,
	 * and will be recomputed.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

	@Override
	public String getAlgo()
	{
		return "2R2W_A653";
	}

	@Override
	public String getActualAlgo()
	{
		return "2R2W_A653";
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
	{
		// Copies the parent's list and appends _dpRef; if a caller clears the listed refs, the
		// next getMacroDynamicPower call rebuilds the table because it recomputes whenever the ref
		// holds null.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode()
	{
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
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		MM_2R2W_A653 other = (MM_2R2W_A653) obj;
		return _types.equals(other._types);
	}

	public MM_2R2W_A653(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b,
			BankCount n,
			WordsArray ws,
			Bits bP, Bits p, Words wP, Bits bPP,
			NumBanks numBanks,
			Double gateCount,
			MacroArray<MacroLike> type1, int type1_n,
			MacroLike type2, int type2_n,
			MacroLike type3, int type3_n)
	{
		super(_ar, _ax, f, w, b);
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
		this.bPP = bPP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Pair<Object, Integer>(type1, type1_n));
		_types.put("type2", new Pair<Object, Integer>(type2, type2_n));
		_types.put("type3", new Pair<Object, Integer>(type3, type3_n));
	}

	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types()
	{
		// Returns the same map instance that equals and the cached hash rely on, not a copy.
		return _types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower()
	{
		MacroDynamicPower mdyn = _dpRef.get();
		if(mdyn == null)
		{
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = this.getCellCountBreakup();
			mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));

			// R terms are a component's 1R breakup and W terms its 1W breakup scaled by a
			// per-component factor: 4 for type3 (S), 2 for type1 (B) and 3 for type2 (C).
			DynamicPowerBreakup RS = dpb(type3, "1R", _c);
			DynamicPowerBreakup WS = mult(4, dpb(type3, "1W", _c), _c);
			DynamicPowerBreakup RB = dpb(type1, "1R", _c);
			DynamicPowerBreakup WB = mult(2, dpb(type1, "1W", _c), _c);
			DynamicPowerBreakup RC = dpb(type2, "1R", _c);
			DynamicPowerBreakup WC = mult(3, dpb(type2, "1W", _c), _c);

			// A single read touches each of the three components once; a dual read is that sum
			// doubled.
			DynamicPowerBreakup g1R_G = add(add(RS, RC, _c), RB, _c);
			DynamicPowerBreakup g2R_G = mult(2, g1R_G, _c);
			// A write also pays the read terms: one write is RS+WS+RC+WC+WB, and two writes double
			// RS, RC and WB but keep WS and WC single, giving 2·RS+WS+2·RC+WC+2·WB.
			DynamicPowerBreakup g1W_G = add(add(add(add(RS, WS, _c), RC, _c), WC, _c), WB, _c);
			DynamicPowerBreakup g2W_G = add(
					add(add(add(mult(2, RS, _c), WS, _c), mult(2, RC, _c), _c), WC, _c),
					mult(2, WB, _c),
					_c);

			// Pure-read capabilities store a null write part and pure-write ones a null read part,
			// so the loop below can take the non-null part as the total.
			mdyn = mdyn.addForRead(portCap("1R"), g1R_G);
			mdyn = mdyn.addForWrite(portCap("1R"), null);
			
			mdyn = mdyn.addForRead(portCap("2R"), g2R_G);
			mdyn = mdyn.addForWrite(portCap("2R"), null); 

			mdyn = mdyn.addForRead(portCap("1W"), null);
			mdyn = mdyn.addForWrite(portCap("1W"), g1W_G);

			mdyn = mdyn.addForRead(portCap("2W"), null);
			mdyn = mdyn.addForWrite(portCap("2W"), g2W_G);

			// Mixed capabilities pair the matching read and write groups; for example, 1R2W reads
			// with g1R_G and writes with g2W_G.
			mdyn = mdyn.addForRead(portCap("1R1W"), g1R_G);
			mdyn = mdyn.addForWrite(portCap("1R1W"), g1W_G);

			mdyn = mdyn.addForRead(portCap("1R2W"), g1R_G);
			mdyn = mdyn.addForWrite(portCap("1R2W"), g2W_G);

			mdyn = mdyn.addForRead(portCap("2R1W"), g2R_G);
			mdyn = mdyn.addForWrite(portCap("2R1W"), g1W_G);

			mdyn = mdyn.addForRead(portCap("2R2W"), g2R_G);
			mdyn = mdyn.addForWrite(portCap("2R2W"), g2W_G);


			// fill in missing totals from the read and write parts
			for(PortCapability pc : mdyn.portCapSet())
			{
				// For example, 2R has read g2R_G and write null, so its total becomes g2R_G; 2R1W
				// has both parts, so its total is g2R_G.add(g1W_G); a capability with neither part
				// gets a null total.
				if(mdyn.getForTotal(pc) == null)
				{
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r==null ? w : w==null ? r : r.add(w, _c));
				}
			}
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency()
	{
		Latency type1_l = type1.getLatency();
		Latency type2_l = type2.getLatency();
		Latency type3_l = type3.getLatency();

		// The slowest of the three components sets the latency; no component latency is added to
		// another.
		return max(type1_l, type2_l, type3_l);
	}

	@Override
	public String toString()
	{
		return "MM_2R2W_A653(type1=" + this.type1 + ", type1_n=" + this.type1_n
				+ ", type2=" + this.type2 + ", type2_n=" + this.type2_n
				+ ", type3=" + this.type3 + ", type3_n=" + this.type3_n
				+ ", n=" + this.n + ", ws=" + this.ws
				+ ", bP=" + this.bP + ", p=" + this.p + ", wP=" + this.wP + ", bPP=" + this.bPP
				+ ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount()
				+ ", _types=" + this._types
				+ ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef
				+ ")";
	}

	@Override
	public NumBanks getNumBanks()
	{
		return numBanks;
	}

	@Override
	public Double getGateCount()
	{
		return gateCount;
	}
}

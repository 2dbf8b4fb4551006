/*
 * Describes a composite macro of three components in which type1 and type2 are compared by max and
 * type3 is added on top, and derives its dynamic power per port capability and its latency from
 * them. The constructor records each component with its count in an ordered map that alone drives
 * equality and the hash code. getMacroDynamicPower stores a total for each capability from 1R to
 * 2R2W once and caches the table in _dpRef.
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

public class MM_2R2W_A75 extends MM_2R2W_ABSTRACT implements MacroLike
{
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("BASE");
	private final MacroLike type3;
	private final int type3_n;
	public static final Roles type3_roles = new Roles("UNDEFINED");
	private final BankCount n;
	private final WordsArray ws;
	private final Words wP;
	private final Bits p;
	private final NumBanks numBanks;
	private final Double gateCount;
	/**
	 * Equality and the hash code depend only on this map, so instances differing in n, ws, wP, p,
	 * numBanks or gateCount compare equal.
	 */
	private final LinkedHashMap<String, Pair<Object, Integer>> _types;

	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();

	/**
	 * A null value means the table is rebuilt on the next getMacroDynamicPower call.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

	@Override
	public String getAlgo()
	{
		return "2R2W_A75";
	}

	@Override
	public String getActualAlgo()
	{
		return "2R2W_A75";
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
	{
		// Appends _dpRef to the parent's list, so clearing the listed refs makes
		// getMacroDynamicPower recompute, since it rebuilds whenever the ref holds null.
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
		MM_2R2W_A75 other = (MM_2R2W_A75) obj;
		return _types.equals(other._types);
	}

	public MM_2R2W_A75(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b,
			BankCount n,
			WordsArray ws,
			Words wP, Bits p,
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
		this.wP = wP;
		this.p = p;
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

			// WS doubles type3's 1W breakup and W2S doubles its 2W breakup; RB, RR and WB each
			// take the larger of type1 and type2 for 1R, 2R and 1W, so only the costlier of the
			// two counts.
			DynamicPowerBreakup RS = dpb(type3, "1R", _c);
			DynamicPowerBreakup WS = mult(2, dpb(type3, "1W", _c), _c);
			DynamicPowerBreakup W2S = mult(2, dpb(type3, "2W", _c), _c);
			DynamicPowerBreakup RB = max(dpb(type1, "1R", _c), dpb(type2, "1R", _c));
			DynamicPowerBreakup RR = max(dpb(type1, "2R", _c), dpb(type2, "2R", _c));
			DynamicPowerBreakup WB = max(dpb(type1, "1W", _c), dpb(type2, "1W", _c));

			// Stored as the 2W total in place of g2W_G: ng2W is 2·RS+2·WS+2·WB, with WS already
			// twice type3's 1W, while g2W_G uses W2S once and feeds only the 1R2W and 2R2W totals.
			DynamicPowerBreakup ng2W = add(add(add(add(add(RS, RS, _c), WS, _c), WS, _c), WB, _c), WB, _c);
			DynamicPowerBreakup g1R_G = add(RS, RB, _c);
			// Two reads cost two type3 reads plus the larger of two single reads (2·RB) or one
			// dual read (RR); if 2·RB wins, the 2R total is 2·RS+2·RB.
			DynamicPowerBreakup g2R_G = add(add(RS, RS, _c), max(mult(2, RB, _c), RR), _c);
			DynamicPowerBreakup g1W_G = add(add(RS, WS, _c), WB, _c);
			DynamicPowerBreakup g2W_G = add(add(add(add(RS, RS, _c), W2S, _c), WB, _c), WB, _c);
			// Mixed capabilities add their read group and write group, so 2R1W is g2R_G plus
			// g1W_G.
			DynamicPowerBreakup g1R1W_G = add(g1R_G, g1W_G, _c);
			DynamicPowerBreakup g1R2W_G = add(g1R_G, g2W_G, _c);
			DynamicPowerBreakup g2R1W_G = add(g2R_G, g1W_G, _c);
			DynamicPowerBreakup g2R2W_G = add(g2R_G, g2W_G, _c);

			// Totals are set directly with no separate read or write parts, so the loop below
			// fills only capabilities still lacking a total, from whatever read and write parts
			// they hold.
			mdyn = mdyn.addForTotal(portCap("1R"), g1R_G);
			mdyn = mdyn.addForTotal(portCap("2R"), g2R_G);
			mdyn = mdyn.addForTotal(portCap("1W"), g1W_G);
			mdyn = mdyn.addForTotal(portCap("2W"), ng2W);
			mdyn = mdyn.addForTotal(portCap("1R1W"), g1R1W_G);
			mdyn = mdyn.addForTotal(portCap("1R2W"), g1R2W_G);
			mdyn = mdyn.addForTotal(portCap("2R1W"), g2R1W_G);
			mdyn = mdyn.addForTotal(portCap("2R2W"), g2R2W_G);


			// fill in missing totals from the read and write parts
			for(PortCapability pc : mdyn.portCapSet())
			{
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

		// Only the slower of type1 and type2 counts, and type3 is added to it; for example,
		// latencies 2, 3 and 1 give max(2, 3) + 1 = 4.
		return add(max(type1_l, type2_l), type3_l);
	}

	@Override
	public String toString()
	{
		// Uses getNumBanks and getGateCount rather than the fields, so a subclass override shows
		// up in the text.
		return "MM_2R2W_A75(type1=" + this.type1 + ", type1_n=" + this.type1_n
				+ ", type2=" + this.type2 + ", type2_n=" + this.type2_n
				+ ", type3=" + this.type3 + ", type3_n=" + this.type3_n
				+ ", n=" + this.n + ", ws=" + this.ws
				+ ", wP=" + this.wP + ", p=" + this.p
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

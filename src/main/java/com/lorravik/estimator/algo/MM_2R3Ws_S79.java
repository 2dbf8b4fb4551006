/*
 * Models a two-read, three-write macro built from a single component, type1. Its dynamic power
 * table sets read and write parts separately for each port mix. Reads use type1's 1R or 2R cost,
 * writes use its 1W or 2W cost, and three writes are costed as 2W plus 1W. A final pass turns each
 * pair of parts into a total. Gate and bank counts are supplied at construction, and the power
 * table and hash code are cached in atomic references on first use.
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

public class MM_2R3Ws_S79 extends MM_2R3Ws_ABSTRACT implements MacroLike
{
	@Override
	public String getAlgo()
	{
		return "2R3Ws_S79";
	}

	@Override
	public String getActualAlgo()
	{
		return "2R3Ws_S79";
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
	{
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Exposes the power cache for clearing so the table is rebuilt on the next request.
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode()
	{
		// Derived from _types alone, matching equals. Racing threads store the same value, so the
		// unsynchronised lazy cache is consistent.
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// An exact class match means instances of other classes with the same _types are never
		// equal to this one.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final MM_2R3Ws_S79 other = (MM_2R3Ws_S79) obj;
		return this._types.equals(other._types);
	}

	private final MacroLike		type1;
	private final int			type1_n;
	public static final Roles	type1_roles	= new Roles("BASE");
	/**
	 * n and wP are read only by toString; numBanks and gateCount are returned directly by their
	 * getters.
	 */
	private final BankCount		n;
	private final Words			wP;
	private final NumBanks		numBanks;
	/**
	 * Returned as given by getGateCount, which may be null if the caller passed null.
	 */
	private final Double		gateCount;
	/**
	 * Single entry "type1" mapped to (type1, type1_n); it is the sole basis of equals and
	 * hashCode.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	public MM_2R3Ws_S79(final AlgoRunner _ar, final AlgoContext _ax, final Frequency f, final Words w,
						final Bits b, final BankCount n, final Words wP, final NumBanks numBanks,
						final Double gateCount, final MacroLike type1, final int type1_n)
	{
		super(_ar,_ax,f,w,b);
		this.type1 = type1; this.type1_n = type1_n;
		this.n = n; this.wP = wP; this.numBanks = numBanks; this.gateCount = gateCount;
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1",new Utils.Pair<>(type1,type1_n));
	}


	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
	{
		return _types;
	}

	@Override
    public MacroDynamicPower getMacroDynamicPower()
	{
		// Concurrent first callers may each build a table; the last one stored is kept.
		MacroDynamicPower mdyn =_dpRef.get();
        if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			final CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// Each mix takes its read part from type1's cost for the same read count and its write
			// part from type1's cost for the same write count. A null part marks that no access of
			// that kind occurs.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1,"1R",_c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.dpb(type1,"2R",_c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1,"1W",_c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("2W"), AlgoUtils.dpb(type1,"2W",_c));
			mdyn = mdyn.addForRead(PortCapability.portCap("3W"), null);
			// There is no single 3W cost from type1, so three writes are costed as a 2W plus a 1W
			// access. For example, 2W=5 and 1W=3 give 8.
			mdyn = mdyn.addForWrite(PortCapability.portCap("3W"), AlgoUtils.add(AlgoUtils.dpb(type1,"2W",_c),AlgoUtils.dpb(type1,"1W",_c),_c));
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1,"1R",_c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1,"1W",_c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1,"2R",_c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1,"1W",_c));
			mdyn = mdyn.addForRead(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1,"1R",_c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R2W"), AlgoUtils.dpb(type1,"2W",_c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1,"2R",_c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R2W"), AlgoUtils.dpb(type1,"2W",_c));
			mdyn = mdyn.addForRead(PortCapability.portCap("1R3W"), AlgoUtils.dpb(type1,"1R",_c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R3W"), AlgoUtils.add(AlgoUtils.dpb(type1,"2W",_c),AlgoUtils.dpb(type1,"1W",_c),_c));
			mdyn = mdyn.addForRead(PortCapability.portCap("2R3W"), AlgoUtils.dpb(type1,"2R",_c));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R3W"), AlgoUtils.add(AlgoUtils.dpb(type1,"2W",_c),AlgoUtils.dpb(type1,"1W",_c),_c));
			// Mixes without a total get read + write, or the one non-null part alone. For example,
			// 1R has a null write part, so its total equals its read part, and 2R1W totals to
			// type1's 2R cost plus its 1W cost.
			for (final PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					final DynamicPowerBreakup r = mdyn.getForRead(pc);
					final DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(
						pc,
						(r == null) ? w : ((w == null) ? r : r.add(w,_c))
					);
				}
			}
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
    public Latency getNonFloppedLatency()
	{
		// Latency is type1's alone, with no added stage, since every access goes to that one
		// component.
		return type1.getLatency();
	}

	@Override
	public String toString()
	{
		return "MM_2R3Ws_S79(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", n=" + this.n + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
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

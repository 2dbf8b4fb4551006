/*
 * Models a two-read, three-write macro assembled from three component macros: type1 (a macro
 * array) and type2 as alternative base components, and type3, whose cost is added on every access.
 * The dynamic power for each read/write port mix is derived from the single-access costs of these
 * components. One read costs type3's read plus the larger of the two base reads. One write costs a
 * type3 read and write plus the larger base write. The power table and the hash code are computed
 * on first request and kept in atomic references, and equality rests only on the component map
 * built in the constructor.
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

public class MM_2R3W_dp_MT extends MM_2R3W_ABSTRACT implements MacroLike
{
	@Override
	public String getAlgo()
	{
		return "2R3W_dp_MT";
	}

	@Override
	public String getActualAlgo()
	{
		return "2R3W_dp_MT";
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
	{
		// Adds this class's power cache to the references collected by the superclass, so a
		// cleared cache is rebuilt on the next getMacroDynamicPower call.
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode()
	{
		// The hash comes only from _types, which matches equals. Two threads racing here both
		// compute and store the same value, so the lazy cache stays consistent.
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
		// An exact class match is required rather than instanceof, so an instance of another class
		// with the same components is never equal to this one.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final MM_2R3W_dp_MT other = (MM_2R3W_dp_MT) obj;
		return this._types.equals(other._types);
	}

	/**
	 * type1 is held as an array of macros while type2 and type3 are single macros; all three feed
	 * dpb, max and getLatency below.
	 */
	private final MacroArray<MacroLike>	type1;
	/**
	 * Each count is stored with its component in _types and printed by toString, but the power and
	 * latency calculations here do not read it.
	 */
	private final int					type1_n;
	public static final Roles			type1_roles	= new Roles("BASE");
	private final MacroLike				type2;
	private final int					type2_n;
	public static final Roles			type2_roles	= new Roles("BASE");
	private final MacroLike				type3;
	private final int					type3_n;
	public static final Roles			type3_roles	= new Roles("UNDEFINED");
	/**
	 * n, ws, bP, p and wP are kept for toString only; numBanks is returned by getNumBanks.
	 */
	private final BankCount				n;
	private final WordsArray			ws;
	private final Bits					bP;
	private final Bits					p;
	private final Words					wP;
	private final NumBanks				numBanks;
	/**
	 * Insertion-ordered map from "type1", "type2" and "type3" to a (component, count) pair. It is
	 * the sole basis of equals and hashCode, and types() hands out this same map.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	public MM_2R3W_dp_MT(final AlgoRunner _ar, final AlgoContext _ax, final Frequency f, final Words w,
						 final Bits b, final BankCount n,
						 final WordsArray ws, final Bits bP, final Bits p,
						 final Words wP, final NumBanks numBanks,
						 final MacroArray<MacroLike> type1, final int type1_n,
						 final MacroLike type2, final int type2_n,
						 final MacroLike type3, final int type3_n)
	{
		super(_ar,_ax,f,w,b);
		this.type1 = type1; this.type1_n = type1_n;
		this.type2 = type2; this.type2_n = type2_n;
		this.type3 = type3; this.type3_n = type3_n;
		this.n = n; this.ws = ws; this.bP = bP; this.p = p; this.wP = wP; this.numBanks = numBanks;
		// Insertion order fixes the key order as type1, type2, type3 for iteration and printing.
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Utils.Pair<>(type1,type1_n));
		this._types.put("type2", new Utils.Pair<>(type2,type2_n));
		this._types.put("type3", new Utils.Pair<>(type3,type3_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
	{
		return _types;
	}

	@Override
    public MacroDynamicPower getMacroDynamicPower()
	{
		// A cached table is returned as is. Concurrent first calls may each build one, and the
		// last set wins.
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			final CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			// RS and WS are type3's single read and write costs. RB and WB take the costlier of
			// type1 and type2 for the same access.
			final DynamicPowerBreakup RS = AlgoUtils.dpb(type3,"1R",_c);
			final DynamicPowerBreakup WS = AlgoUtils.dpb(type3,"1W",_c);
			final DynamicPowerBreakup RB = AlgoUtils.max(
				AlgoUtils.dpb(type1,"1R",_c),
				AlgoUtils.dpb(type2,"1R",_c)
			);
			final DynamicPowerBreakup WB = AlgoUtils.max(
				AlgoUtils.dpb(type1,"1W",_c),
				AlgoUtils.dpb(type2,"1W",_c)
			);
			// A write also pays a type3 read. For example, RS=1, WS=2 and WB=3 give t1W=6, so the
			// 3W entry below is 18.
			final DynamicPowerBreakup t1R = AlgoUtils.add(RS,RB,_c);
			final DynamicPowerBreakup t1W = AlgoUtils.add(
				AlgoUtils.add(RS,WS,_c),
				WB,
				_c
			);
			// Every mix is linear: k reads and m writes cost k·t1R + m·t1W. For example, 2R3W is
			// 2·t1R + 3·t1W, and 2R is built as t1R + t1R.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"),t1R);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"),t1W);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"),AlgoUtils.mult(2,t1W,_c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("3W"),AlgoUtils.mult(3,t1W,_c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"),AlgoUtils.add(t1R,t1W,_c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"),AlgoUtils.add(t1R,AlgoUtils.mult(2,t1W,_c),_c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"),AlgoUtils.add(t1R,AlgoUtils.mult(3,t1W,_c),_c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"),AlgoUtils.add(t1R,t1R,_c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"),AlgoUtils.add(
				AlgoUtils.add(t1R,t1R,_c),
				t1W,
				_c
			));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R2W"),AlgoUtils.add(
				AlgoUtils.add(t1R,t1R,_c),
				AlgoUtils.mult(2,t1W,_c),
				_c
			));
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R3W"),AlgoUtils.add(
				AlgoUtils.add(t1R,t1R,_c),
				AlgoUtils.mult(3,t1W,_c),
				_c
			));
			// For any capability still without a total, the total is taken from its read part, its
			// write part, or their sum when both exist. Capabilities given totals above are
			// skipped by the null check.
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
		// Latency is type3's latency plus the slower of type1 and type2, the same serial sum used
		// for power.
		return AlgoUtils.add(type3.getLatency(),AlgoUtils.max(type1.getLatency(),type2.getLatency()));
	}

	@Override
	public String toString()
	{
		return "MM_2R3W_dp_MT(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", p=" + this.p + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
	}

	@Override
    public NumBanks getNumBanks() {
		return this.numBanks;
	}

}

/*
 * Estimates dynamic power and latency for a macro built from a type1 bank array and one type2
 * macro, composing its per-port costs from those components' 1R, 2R, 3R and 1W breakups scaled by
 * the bank count n. getMacroDynamicPower builds the table on first call and caches it in _dpRef,
 * which allRefsToCleanupBeforeReporting exposes. equals and hashCode use only _types, so instances
 * with equal components and counts compare equal whatever their frequency, words or bank settings.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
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

import lombok.ToString;

@ToString
public class MM_6Ror4R1W_XR extends MM_6Ror4R1W_ABSTRACT implements MacroLike {
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	
	public static final Roles type1_roles=new Roles("BASE");

	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles=new Roles("BASE");

	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;

	private final Words wP;

	private final NumBanks numBanks;
	private final Double gateCount;

	/**
	 * Maps "type1" and "type2" to each component with its count; types() returns this same
	 * instance.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

	private final AtomicReference<Integer> _hashCodeRef=new AtomicReference<Integer>();
	/**
	 * Null until the first getMacroDynamicPower call; if reset to null, the next call rebuilds the
	 * table.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef=new AtomicReference<MacroDynamicPower>();

	@Override
	public String getAlgo() {
		return "6Ror4R1W_XR";
	}

	@Override
	public String getActualAlgo() {
		return "6Ror4R1W_XR";
	}
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Appends _dpRef to a fresh copy of the superclass's refs, so clearing them also drops the
		// cached power table.
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		Integer hashCode=_hashCodeRef.get();
		// No locking: concurrent first calls each compute the same value from _types, so the
		// cached hash stays consistent.
		if(hashCode==null) {
			hashCode=_types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final MM_6Ror4R1W_XR other=(MM_6Ror4R1W_XR) obj;
		return _types.equals(other._types);
	}
	
	public MM_6Ror4R1W_XR(final AlgoRunner ar,final AlgoContext ax,final Frequency frequency,final Words words,final Bits bits,
			final BankCount n,final WordsArray ws,final Bits bP, final Words wP, final NumBanks numBanks, final Double gateCount,
			final MacroArray<MacroLike> type1, final int type1_n,
			final MacroLike type2, final int type2_n) {
		super(ar,ax,frequency,words,bits);
		this.type1=type1; this.type1_n=type1_n;
		this.type2=type2; this.type2_n=type2_n;
		this.n=n; this.ws=ws; this.bP=bP; this.wP=wP;
		this.numBanks=numBanks;
		this.gateCount=gateCount;
		this._types=Utils.newLinkedHashMap();
		this._types.put("type1",new Utils.Pair<Object, Integer>(type1,type1_n));
		this._types.put("type2",new Utils.Pair<Object, Integer>(type2,type2_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return this._types;
	}
	
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		// Concurrent first calls may each build a table from the same inputs; the last set wins.
		MacroDynamicPower mdyn=_dpRef.get();
		if(mdyn==null) {
			mdyn=new MacroDynamicPower();
			final CellCountBreakup _c=getCellCountBreakup();

			mdyn.addForTotal(PortCapability.portCap("NOOP"),new DynamicPowerBreakup(_c));

			final DynamicPowerBreakup RB=AlgoUtils.dpb(type1, "1R", _c);
			final DynamicPowerBreakup RB2=AlgoUtils.dpb(type1, "2R", _c);
			final DynamicPowerBreakup RB3=AlgoUtils.dpb(type1, "3R", _c);
			final DynamicPowerBreakup RC=AlgoUtils.dpb(type2, "1R", _c);
			// RA is n-1 type1 single reads plus one type2 read, e.g. n=4 gives 3·RB + RC; RA2 and
			// RA3 repeat this with the 2R and 3R breakups.
			final DynamicPowerBreakup RA=AlgoUtils.add(AlgoUtils.mult(ArithUtils.sub(this.n, 1), RB, _c), RC, _c);
			final DynamicPowerBreakup RA2=AlgoUtils.add(AlgoUtils.mult(ArithUtils.sub(this.n, 1), RB2, _c), AlgoUtils.dpb(type2, "2R", _c), _c);
			final DynamicPowerBreakup RA3=AlgoUtils.add(AlgoUtils.mult(ArithUtils.sub(this.n, 1), RB3, _c), AlgoUtils.dpb(type2, "3R", _c), _c);
			final DynamicPowerBreakup WB=AlgoUtils.dpb(type1, "1W", _c);
			final DynamicPowerBreakup WC=AlgoUtils.dpb(type2, "1W", _c);
			// A write costs one type1 write, n-1 type1 single reads and one type2 write; with n=4
			// that is WB + 3·RB + WC.
			final DynamicPowerBreakup W=AlgoUtils.add(
					AlgoUtils.add(
							WB,
							AlgoUtils.mult(ArithUtils.sub(this.n, 1), RB, _c),
							_c),
					WC,
					_c);

			mdyn=mdyn.addForTotal(PortCapability.portCap("1R"), RB);
			mdyn=mdyn.addForTotal(PortCapability.portCap("2R"), RB2);
			mdyn=mdyn.addForTotal(PortCapability.portCap("3R"), RB3);
			// 4R to 6R add RB3 to RA, RA2 or RA3, e.g. 5R = RB3 + (n-1)·RB2 + type2's 2R cost.
			mdyn=mdyn.addForTotal(PortCapability.portCap("4R"), AlgoUtils.add(RB3, RA, _c));
			mdyn=mdyn.addForTotal(PortCapability.portCap("5R"), AlgoUtils.add(RB3, RA2, _c));
			mdyn=mdyn.addForTotal(PortCapability.portCap("6R"), AlgoUtils.add(RB3, RA3, _c));
			mdyn=mdyn.addForTotal(PortCapability.portCap("1W"),W);

			mdyn=mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(RB, W, _c));
			mdyn=mdyn.addForTotal(PortCapability.portCap("2R1W"), AlgoUtils.add(RB2, W, _c));
			// With n=4, 3R1W = RB2 + (WB + 3·RB + WC) + (3·RB + RC).
			mdyn=mdyn.addForTotal(PortCapability.portCap("3R1W"), AlgoUtils.add(AlgoUtils.add(RB2, W, _c), RA, _c));
			mdyn=mdyn.addForTotal(PortCapability.portCap("4R1W"), AlgoUtils.add(AlgoUtils.add(RB2, W, _c), RA2, _c));

			// fill in missing totals from the read and write parts
			for(final PortCapability pc:mdyn.portCapSet()) {
				if(mdyn.getForTotal(pc)==null) {
					final DynamicPowerBreakup r=mdyn.getForRead(pc);
					final DynamicPowerBreakup w=mdyn.getForWrite(pc);
					// A one-sided entry uses the side present; if both are null the total is set
					// to null.
					mdyn=mdyn.addForTotal(pc, r==null?w:(w==null?r:r.add(w, _c)));
				}
			}
			
			this._dpRef.set(mdyn);
		}
		return mdyn;
	}
	
	@Override
	public Latency getNonFloppedLatency() {
		// The larger of the two component latencies, with nothing added.
		return AlgoUtils.max(type1.getLatency(),type2.getLatency());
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

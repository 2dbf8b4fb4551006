/*
 * Estimates a macro built from one type1 component, where k concurrent C operations cost k times
 * that component's single read plus single write. getMacroDynamicPower builds the table on first
 * call and caches it in _dpRef, which allRefsToCleanupBeforeReporting exposes. equals and hashCode
 * use only _types, and latency adds 2 to the component's latency.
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

import lombok.ToString;

@ToString
public class MM_8Cor1A_C80 extends MM_8Cor1A_ABSTRACT implements MacroLike {
	private final MacroLike type1;
	private final int type1_n;
	
	public static final Roles type1_roles=new Roles("BASE");
	
	private final BankCount n;
	private final Bits bP;

	private final NumBanks numBanks;
	private final Double gateCount;

	/**
	 * Holds one entry, "type1", mapped to the component and type1_n; instances that differ in n,
	 * bP, banks or gate count but share these are equal.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	
	private final AtomicReference<Integer> _hashCodeRef=new AtomicReference<Integer>();
	private final AtomicReference<MacroDynamicPower> _dpRef=new AtomicReference<MacroDynamicPower>();

	@Override
	public String getAlgo() {
		return "8Cor1A_C80";
	}

	@Override
	public String getActualAlgo() {
		return "8Cor1A_C80";
	}
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Only _dpRef is appended; _hashCodeRef is not, so the cached hash survives a cleanup.
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		// Concurrent first calls compute the same value from _types, so the unlocked
		// check-then-set gives a consistent hash.
		Integer hashCode=_hashCodeRef.get();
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
		// An exact class match, so a subclass instance never equals an MM_8Cor1A_C80.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final MM_8Cor1A_C80 other=(MM_8Cor1A_C80) obj;
		return _types.equals(other._types);
	}

	public MM_8Cor1A_C80(final AlgoRunner ar,final AlgoContext ax,final Frequency frequency,final Words words,final Bits bits,
			final BankCount n,final Bits bP, final NumBanks numBanks, final Double gateCount, final MacroLike type1, final int type1_n) {
		super(ar,ax,frequency,words,bits);
		this.type1=type1;
		this.type1_n=type1_n;
		this.n=n; this.bP=bP;
		this.numBanks=numBanks;
		this.gateCount=gateCount;
		this._types=Utils.newLinkedHashMap();
		this._types.put("type1",new Utils.Pair<Object, Integer>(type1,type1_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return this._types;
	}
	
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn=_dpRef.get();
		if(mdyn==null) {
			mdyn=new MacroDynamicPower();
			// The same cell-count breakup goes into every add and mult, so all entries in the
			// table share it.
			final CellCountBreakup _c=getCellCountBreakup();

			mdyn.addForTotal(PortCapability.portCap("NOOP"),new DynamicPowerBreakup(_c));

			// Every entry below is built from these two type1 breakups alone.
			final DynamicPowerBreakup RB=AlgoUtils.dpb(type1, "1R", _c);
			final DynamicPowerBreakup WB=AlgoUtils.dpb(type1, "1W", _c);

			mdyn=mdyn.addForTotal(PortCapability.portCap("1C"),AlgoUtils.add(RB, WB, _c));
			// Each kC entry scales both sides by k, e.g. 3C = 3·RB + 3·WB.
			mdyn=mdyn.addForTotal(PortCapability.portCap("2C"),AlgoUtils.add(AlgoUtils.mult(2,RB, _c), AlgoUtils.mult(2,WB, _c),_c));
			mdyn=mdyn.addForTotal(PortCapability.portCap("3C"),AlgoUtils.add(AlgoUtils.mult(3,RB, _c), AlgoUtils.mult(3,WB, _c),_c));
			mdyn=mdyn.addForTotal(PortCapability.portCap("4C"),AlgoUtils.add(AlgoUtils.mult(4,RB, _c), AlgoUtils.mult(4,WB, _c),_c));
			mdyn=mdyn.addForTotal(PortCapability.portCap("5C"),AlgoUtils.add(AlgoUtils.mult(5,RB, _c), AlgoUtils.mult(5,WB, _c),_c));
			mdyn=mdyn.addForTotal(PortCapability.portCap("6C"),AlgoUtils.add(AlgoUtils.mult(6,RB, _c), AlgoUtils.mult(6,WB, _c),_c));
			mdyn=mdyn.addForTotal(PortCapability.portCap("7C"),AlgoUtils.add(AlgoUtils.mult(7,RB, _c), AlgoUtils.mult(7,WB, _c),_c));
			mdyn=mdyn.addForTotal(PortCapability.portCap("8C"),AlgoUtils.add(AlgoUtils.mult(8,RB, _c), AlgoUtils.mult(8,WB, _c),_c));
			// 1A gets the same cost as 8C: eight reads plus eight writes.
			mdyn=mdyn.addForTotal(PortCapability.portCap("1A"),AlgoUtils.add(AlgoUtils.mult(8,RB, _c), AlgoUtils.mult(8,WB, _c),_c));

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
		// A type1 latency of 3, for example, gives 5.
		return AlgoUtils.add(this.type1.getLatency(),2);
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

/*
 * Models a macro built from two inner macros, type1 and type2, and derives per-access dynamic
 * power and latency from them using the bank count n and the count r. Depending on r, a per-bank
 * read or write figure is type1's alone or the larger of type1's and type2's, and a separate term
 * comes from type1 when r is zero, else from type2. These terms are combined into totals for 1R,
 * 2R and 1W, the table is cached in _dpRef, and identity rests on the _types map alone.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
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

public class MM_2Ror1W_XR_PR_DRAMA extends MM_2Ror1W_ABSTRACT implements MacroLike {
	private final MacroLike type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("UNDEFINED");
	private final BankCount n;
	private final BankCount r;
	private final Bits bP;
	private final Words wP;
	private final BankCount nP;
	private final Words wPP;
	private final Frequency fP;
	private final NumBanks numBanks;
	/**
	 * Ordered map holding "type1" then "type2", each with its count; equals and hashCode compare
	 * only this map.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	/**
	 * Stores the hash of _types after its first computation.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	/**
	 * Stores the power table after its first build; reported through
	 * allRefsToCleanupBeforeReporting.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
	

	public String getAlgo() {
		return "2Ror1W_XR_PR_DRAMA";
	}

	@Override
	public String getActualAlgo() {
		return "2Ror1W_XR_PR_DRAMA";
	}
	
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
	@Override
	public int hashCode()
	{
		Integer hashCode = this._hashCodeRef.get();
		if ( hashCode == null )
		{
			hashCode =  _types.hashCode();
			this._hashCodeRef.set(hashCode);
		} // Computed an hash for the 1st time
		return hashCode;

	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MM_2Ror1W_XR_PR_DRAMA other = (MM_2Ror1W_XR_PR_DRAMA) obj;
		// Only _types is compared, so n, r, bP, wP, nP, wPP, fP and numBanks do not affect
		// equality.
		return _types.equals(other._types);
	}

	public MM_2Ror1W_XR_PR_DRAMA(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, BankCount n, BankCount r, Bits bP, Words wP, BankCount nP, Words wPP, Frequency fP, NumBanks numBanks, MacroLike type1, int type1_n, MacroLike type2, int type2_n)
	{
		super(ar, ax, frequency, words, bits);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.n = n;
		this.r = r;
		this.bP = bP;
		this.wP = wP;
		this.nP = nP;
		this.wPP = wPP;
		this.fP = fP;
		this.numBanks = numBanks;
		this._types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
		_types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
	}

	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types(){
		return _types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = this._dpRef.get();
		if ( mdyn != null ) return mdyn;
		mdyn = new MacroDynamicPower();

		CellCountBreakup _c = this.getCellCountBreakup();

		mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
		// RB is type1's 1R figure when compare(r, 1) is not positive, otherwise the larger of
		// type1's and type2's 1R figures.
		DynamicPowerBreakup RB = ArithUtils.compare(this.r,1).intValue()<=0? AlgoUtils.dpb(this.type1,"1R",_c) :
			AlgoUtils.max(	AlgoUtils.dpb(this.type1,"1R",_c),AlgoUtils.dpb(this.type2,"1R",_c));

		// WB picks its write figure by the same r test as RB, using each macro's 1W figure.
		DynamicPowerBreakup WB = ArithUtils.compare(this.r,1).intValue()<=0? AlgoUtils.dpb(this.type1,"1W",_c) :
			AlgoUtils.max(	AlgoUtils.dpb(this.type1,"1W",_c),AlgoUtils.dpb(this.type2,"1W",_c));

		// RC and WC use type1 only when r compares equal to 0; any other r uses type2's figure
		// alone.
		DynamicPowerBreakup RC = ArithUtils.compare(this.r,0).intValue()==0? AlgoUtils.dpb(this.type1,"1R",_c) :
			AlgoUtils.dpb(this.type2,"1R",_c);

		DynamicPowerBreakup WC = ArithUtils.compare(this.r,0).intValue()==0? AlgoUtils.dpb(this.type1,"1W",_c) :
			AlgoUtils.dpb(this.type2,"1W",_c);
		mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), RB);
		// A 2R access costs n times RB plus RC; for example, with n = 4 it is 4·RB + RC.
		mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), AlgoUtils.add(AlgoUtils.mult(this.n, RB,_c), RC, _c));
		// A 1W access costs WB, plus (n − 1) times RB, plus WC; for example, with n = 4 it is WB +
		// 3·RB + WC.
		mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(AlgoUtils.add(WB, AlgoUtils.mult(ArithUtils.sub(this.n, 1), RB,_c), _c), WC, _c));

		// Only capabilities that still lack a total are filled here. 1R, 2R and 1W already have
		// totals, so this affects only other capabilities in the set, combining their read and
		// write entries.
		for (PortCapability pc : mdyn.portCapSet()) {
			if ( mdyn.getForTotal(pc) != null ) continue;
			DynamicPowerBreakup r = mdyn.getForRead(pc);
			DynamicPowerBreakup w = mdyn.getForWrite(pc);
			mdyn = mdyn.addForTotal(pc, (r == null) ? w :
				(w==null) ? r : r.add(w,  _c));
		}

		this._dpRef.set(mdyn);

		return mdyn;
	}


	@Override
	public Latency getNonFloppedLatency() {
		// The latency is the larger of type1's latency and type2's; when r compares equal to 0,
		// type2 is left out and AlgoUtils.lat(0) takes its place.
		Latency nonFloppedL = AlgoUtils.max(
				this.type1.getLatency(),
				ArithUtils.compare(this.r,0).intValue()==0? AlgoUtils.lat(0) :
				this.type2.getLatency()
				);
		
		return nonFloppedL;
	}
	
	@Override
	public String toString() {
		return "MM_2Ror1W_XR_PR_DRAMA(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", n=" + this.n + ", r=" + this.r + ", bP=" + this.bP + ", wP=" + this.wP + ", nP=" + this.nP + ", wPP=" + this.wPP + ", fP=" + this.fP + ", numBanks=" + this.getNumBanks() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
	}

	@Override
	public NumBanks getNumBanks() {
		return this.numBanks;
	}


	
	
	

}

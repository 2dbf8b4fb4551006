/*
 * Estimates a composite macro from three sub-macros, each paired with a count: type1 and type2
 * share the BASE role, and type3 sits in series with them. getMacroDynamicPower builds one power
 * entry per port capability from the sub-macros' own 1R, 2R, 1W and 1R1W entries (type1, type2)
 * and 1R, 1W and 2W entries (type3), then caches the result in _dpRef. Equality and the cached
 * hash code rest only on the pairs in _types. Latency is the larger of type1's and type2's latency
 * plus type3's.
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

public class MM_2R2W_A76 extends MM_2R2W_ABSTRACT implements MacroLike {
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	/**
	 * Role labels for each sub-macro slot; the two base slots share BASE, and type3 carries a
	 * different label.
	 */
	public static final Roles type1_roles = new Roles("BASE");
	private final MacroLike type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("BASE");
	private final MacroLike type3;
	private final int type3_n;
	public static final Roles type3_roles = new Roles("UNDEFINED");
	
	private final BankCount n; 				// (number_of_banks)
	private final WordsArray ws; 				// (number_of_words)
	private final Words wP; 				// (number_of_wordselect)
	private final Bits p; 					// (number_of__per_port_io_bits)
	private final NumBanks numBanks;
	private final Double gateCount;
	@Override
	public String getAlgo() {
		return "2R2W_A76";
	}
	@Override
	public String getActualAlgo() {
		return "2R2W_A76";
	}
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Adds the power cache to the parent's list; once that reference is emptied, the next
		// getMacroDynamicPower call rebuilds the table instead of returning stale values.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	
	/**
	 * Sub-macro/count pairs keyed type1 to type3; equals and hashCode use only this map, so
	 * instances that differ only in n, ws, wP, p, numBanks or gateCount compare equal.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
	@Override
	public int hashCode() {
		// The hash is computed on the first call and reused afterwards, so it reflects _types as
		// it stood at that moment.
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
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
		MM_2R2W_A76 other = (MM_2R2W_A76) obj;
		return _types.equals(other._types);
	}
	public MM_2R2W_A76(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Words wP, Bits p, NumBanks numBanks, Double gateCount
			,MacroArray<MacroLike> type1, int type1_n
			,MacroLike type2, int type2_n
			,MacroLike type3, int type3_n
	) {
		// Only f, w and b go to the parent; every other argument is stored here and used for
		// reporting or power.
		super(_ar,_ax,f,w,b);
		this.type1 = type1; this.type1_n = type1_n;
		this.type2 = type2; this.type2_n = type2_n;
		this.type3 = type3; this.type3_n = type3_n;
		this.n = n; this.ws = ws; this.wP = wP; this.p = p; this.numBanks = numBanks; this.gateCount = gateCount;

		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Utils.Pair<Object,Integer>(type1,type1_n));
		this._types.put("type2", new Utils.Pair<Object,Integer>(type2,type2_n));
		this._types.put("type3", new Utils.Pair<Object,Integer>(type3,type3_n));
	}
@Override
	public LinkedHashMap<java.lang.String, Utils.Pair<Object, java.lang.Integer>> types() {
		return this._types;
	}
	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		// The table is built only when the cache is empty and is then reused until the cache is
		// cleared.
		MacroDynamicPower mdyn = _dpRef.get(); // cache it
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			// Costs of type3 alone: its single-write and dual-write entries are counted twice,
			// while its read entry is counted once.
			DynamicPowerBreakup RS = AlgoUtils.dpb(this.type3, "1R", _c);
			DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(this.type3, "1W", _c), _c);
			DynamicPowerBreakup W2S = AlgoUtils.mult(2, AlgoUtils.dpb(this.type3, "2W", _c), _c);
			
			// Each base cost takes whichever of type1 and type2 is larger for that operation.
			DynamicPowerBreakup RB = AlgoUtils.max(AlgoUtils.dpb(this.type1, "1R", _c), AlgoUtils.dpb(this.type2,"1R", _c));
			DynamicPowerBreakup RR = AlgoUtils.max(AlgoUtils.dpb(this.type1, "2R", _c), AlgoUtils.dpb(this.type2,"2R", _c));
			DynamicPowerBreakup RW = AlgoUtils.max(AlgoUtils.dpb(this.type1, "1R1W", _c), AlgoUtils.dpb(this.type2,"1R1W", _c));
			DynamicPowerBreakup WB = AlgoUtils.max(AlgoUtils.dpb(this.type1, "1W", _c), AlgoUtils.dpb(this.type2,"1W", _c));
			
			// ng2W (two RS reads, one WS, two WB) is not the 2W total; the reported 2W entry uses
			// g2W_G, which includes the doubled 2W of type3 in W2S.
			DynamicPowerBreakup ng2W = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS,RS,_c),WS,_c),WB,_c),WB,_c);
			// A double base read costs whichever is larger: two single reads or one dual read. A
			// mixed access likewise takes the larger of the base 1R1W entry and a separate read
			// plus write.
			DynamicPowerBreakup gRR = AlgoUtils.max(AlgoUtils.mult(2, RB,_c), RR);
			DynamicPowerBreakup gRW = AlgoUtils.max(RW, AlgoUtils.add(RB,WB,_c));
			
			// Example, with add, mult and max taken at their names and each cost as one number:
			// RS=1, RB=3, WS=2, WB=4 gives g1R=4, g1W=1+2+4=7 and g2R=1+1+max(6,RR).
			DynamicPowerBreakup g1R_G = AlgoUtils.add(RS,RB,_c);
			DynamicPowerBreakup g2R_G = AlgoUtils.add(AlgoUtils.add(RS,RS,_c),gRR,_c);
			DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(RS,WS,_c),WB,_c);
			DynamicPowerBreakup g2W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS,RS,_c),W2S,_c),WB,_c),WB,_c);
			DynamicPowerBreakup g1R1W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS,RS,_c),WS,_c),gRW,_c);
			// Three-port and four-port capabilities take the larger of two splits into smaller
			// groups. With the numbers above and g2W=9, g1R1W=8, and so on, 1R2W is max(8+7,
			// 4+9)=15.
			DynamicPowerBreakup g1R2W_G = AlgoUtils.max(AlgoUtils.add(g1R1W_G,g1W_G,_c),AlgoUtils.add(g1R_G,g2W_G,_c));
			DynamicPowerBreakup g2R1W_G = AlgoUtils.max(AlgoUtils.add(g1R1W_G,g1R_G,_c),AlgoUtils.add(g2R_G,g1W_G,_c));
			DynamicPowerBreakup g2R2W_G = AlgoUtils.max(AlgoUtils.add(g1R1W_G,g1R1W_G,_c),AlgoUtils.add(g2R_G,g2W_G,_c));
	
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), g1R_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), g2R_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), g1W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), g2W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), g1R1W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), g1R2W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), g2R1W_G);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R2W"), g2R2W_G);
			
			// For any capability that has read or write parts but no total, the total is filled in
			// from whichever parts exist, or from their sum when both exist.
			for(PortCapability pc: mdyn.portCapSet()) {
				if(mdyn.getForTotal(pc) == null) { // fill in missing ones from read and write
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r==null? w : w==null? r : r.add(w,_c));
				}
			}
			_dpRef.set(mdyn);
		}
		return mdyn;
	}
	
	@Override
	public Latency getNonFloppedLatency() {
		// Example: type1 latency 3, type2 latency 5 and type3 latency 2 give max(3,5)+2=7.
		return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type2.getLatency()), type3.getLatency());
	}
	@Override
	public String toString() {
		return "MM_2R2W_A76(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n
				+ ", type3=" + type3 + ", type3_n=" + type3_n + ", n=" + n + ", ws=" + ws + ", wP=" + wP + ", p="
				+ p + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef
				+ ", _dpRef=" + _dpRef + ")";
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

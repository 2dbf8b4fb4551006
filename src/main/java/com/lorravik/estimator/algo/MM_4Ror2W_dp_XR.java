/*
 * Models a 4Ror2W macro built from an array of type1 macros plus one type2 macro, with the bank
 * count n driving the cost of the second read and of each write. On first request, dynamic power
 * is derived from type1's and type2's single-port read and write breakups, combined per port
 * capability, and cached in _dpRef until cleanup clears it. Equality and hashing use only the
 * types map, and non-flopped latency is the larger of the two sub-macros' latencies.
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
public class MM_4Ror2W_dp_XR extends MM_4Ror2W_ABSTRACT implements MacroLike {
	@Override public String getAlgo() {
		return "4Ror2W_dp_XR";
	}
	
	@Override public String getActualAlgo() {
		return "4Ror2W_dp_XR";
	}

	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public final static Roles type1_roles = new Roles("BASE");
	private final MacroLike type2;
	private final int type2_n;
	public final static Roles type2_roles = new Roles("BASE");

	/**
	 * Bank count; only n-1 is used, as the number of extra type1 reads paid by a second read or by
	 * a write.
	 */
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Words wP;

    private final NumBanks numBanks;
    
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
	
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();


	@Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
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
		
		MM_4Ror2W_dp_XR other = (MM_4Ror2W_dp_XR) obj;
		return _types.equals(other._types);
	}

	public MM_4Ror2W_dp_XR(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, WordsArray ws, Bits bP, Words wP, NumBanks numBanks, MacroArray<MacroLike> type1, int type1_n, MacroLike type2, int type2_n) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1; this.type1_n = type1_n;
		this.type2 = type2; this.type2_n = type2_n;
		this.n = n; this.ws = ws; this.bP = bP; this.wP = wP;
		this.numBanks = numBanks;
		
		// Insertion order puts type1 before type2; equality compares both pairs, so the same
		// macros with different counts are not equal.
		_types = Utils.newLinkedHashMap();
		_types.put("type1", new Utils.Pair<>(type1, type1_n));
		_types.put("type2", new Utils.Pair<>(type2, type2_n));
	}

	@Override public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return _types;
	}

	@Override public NumBanks getNumBanks() {
		return numBanks;
	}
	
	@Override public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
	        
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			
			// Basic per-port costs: RB and WB come from the type1 array and RC and WC from type2,
			// each evaluated against this macro's cell counts.
			DynamicPowerBreakup
				RB = AlgoUtils.dpb(type1, "1R", _c),
				WB = AlgoUtils.dpb(type1, "1W", _c),
				RC = AlgoUtils.dpb(type2, "1R", _c),
				WC = AlgoUtils.dpb(type2, "1W", _c);
			
			// A first read costs one type1 read; a second read, or a write, also reads the other
			// n-1 type1 banks and touches type2. For n = 4, R2 = 4·RB + RC and W = WB + 3·RB + WC.
			DynamicPowerBreakup
				R1 = RB,
				R2 = AlgoUtils.add(AlgoUtils.add(R1, AlgoUtils.mult(ArithUtils.sub(n, 1), RB, _c), _c), RC, _c),
				W = AlgoUtils.add(AlgoUtils.add(WB, AlgoUtils.mult(ArithUtils.sub(n, 1), RB, _c), _c), WC, _c);
			
			// Read totals pair these: 2R is two plain reads, 3R is one plain read plus one R2, and
			// 4R is two R2s; with n = 4, 4R comes to 8·RB + 2·RC.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), R1);
			mdyn = mdyn.addForTotal(PortCapability.portCap("2R"), AlgoUtils.add(R1, R1, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("3R"), AlgoUtils.add(R1, R2, _c));
			mdyn = mdyn.addForTotal(PortCapability.portCap("4R"), AlgoUtils.add(R2, R2, _c));
			
			mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), W);
			// Two writes cost twice one write, each carrying its own n-1 type1 reads.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.add(W, W, _c));
			
			// fill in totals that are missing from the read and write parts
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null) ? w : (w == null ? r : r.add(w, _c)));
				}
			}
			
			// Two threads that miss the cache together may each build and store a result; later
			// calls reuse whichever one was stored.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}
	
	@Override
	public Latency getNonFloppedLatency() {
		// Latency is whichever of type1's and type2's is larger, as decided by AlgoUtils.max.
		return AlgoUtils.max(type1.getLatency(), type2.getLatency());
	}
}

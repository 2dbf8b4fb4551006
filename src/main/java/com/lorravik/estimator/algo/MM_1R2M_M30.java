/*
 * Models a 1R2M macro built from two groups of sub-macros, type1 and type2, each stored with an
 * instance count. The constructor records both groups in an ordered map, and that map alone drives
 * equality and the cached hash code. getMacroDynamicPower builds per-port read, write and total
 * energy from the sub-macros' own 1R and 1W energies on its first call and caches the result. That
 * cache is added to the references returned for cleanup before reporting. Latency comes only from
 * the type1 group.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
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

import lombok.Getter;
import lombok.ToString;

@ToString()
public class MM_1R2M_M30 extends MM_1R2M_ABSTRACT implements MacroLike {
	/**
	 * First sub-macro group: its 1R energy feeds the read path, its 1W energy feeds the write
	 * path, and its latency sets this macro's latency.
	 */
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");
	private final MacroArray<MacroLike> type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("UNDEFINED");

	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	@Getter private final NumBanks numBanks;
	@Getter private final Double gateCount;

	/**
	 * Ordered map from group name to a pair of macro array and count; equals and hashCode read
	 * only this map, so two instances with the same groups and counts are equal whatever their
	 * frequency, words or bits.
	 */
	private final LinkedHashMap<String, Pair<Object, Integer>> _types;
	/**
	 * Holds the hash after the first hashCode call.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public String getAlgo() {
		return "1R2M_M30";
	}
	@Override
	public String getActualAlgo() {
		return "1R2M_M30";
	}
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Copies the parent's list so the cached dynamic power can be added without changing it.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		// The map must not change after the first call, because the stored hash is returned from
		// then on without being recomputed.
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
		MM_1R2M_M30 other = (MM_1R2M_M30) obj;
		return _types.equals(other._types);
	}
	public MM_1R2M_M30(AlgoRunner     _ar,    AlgoContext    _ax,
				Frequency    frequency, Words          words, Bits             bits,
				BankCount    n,         WordsArray     ws,    Bits             bP, 
				NumBanks numBanks,
				Double gateCount,
				MacroArray<MacroLike> type1, int type1_n,
				MacroArray<MacroLike> type2, int type2_n) {
		super(_ar, _ax, frequency, words, bits);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1",  new Pair<>(type1,  type1_n));
		this._types.put("type2",  new Pair<>(type2,  type2_n));
	}

	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() {
		return _types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn                   = new MacroDynamicPower();
			CellCountBreakup _c    = getCellCountBreakup();
			// NOOP gets its total here, so the fill-in loop below skips it.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
			DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
			// Read energy is a type1 1R access summed with a type2 1W access.
			DynamicPowerBreakup DQ = AlgoUtils.add(RB, AlgoUtils.dpb(type2, "1W", _c), _c);
			// Write energy is a type1 1W access summed with a type2 1R access.
			DynamicPowerBreakup WB = AlgoUtils.add(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1R", _c), _c);

			// Energy calculations							
			mdyn = mdyn.addForRead( PortCapability.portCap("1R"),       DQ);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"),       null);
			mdyn = mdyn.addForRead( PortCapability.portCap("1M"),       null);	// No read for 1M
			mdyn = mdyn.addForWrite(PortCapability.portCap("1M"),      WB);
			mdyn = mdyn.addForRead( PortCapability.portCap("1R1M"),     DQ);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1M"),    WB);
			mdyn = mdyn.addForRead( PortCapability.portCap("2M"),       null);	// No read for 2M
			// Two write ports are charged twice the single-write energy.
			mdyn = mdyn.addForWrite(PortCapability.portCap("2M"),       AlgoUtils.mult(2,WB,_c));
			mdyn = mdyn.addForRead( PortCapability.portCap("1R2M"),     DQ);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R2M"),     AlgoUtils.mult(2,WB,_c));
			
			// Fills each missing total from read plus write, or from whichever one is set: 1R gets
			// DQ, 1M gets WB, 1R1M gets DQ plus WB, and 1R2M gets DQ plus twice WB.
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (r == null) ? w : ((w == null) ? r : r.add(w,_c)));
				}
			}
			// Later calls return this object without recomputing it.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency() {
		// One more than the largest type1 latency; for example, a maximum of 2 gives 3.
		return AlgoUtils.add(AlgoUtils.max(type1.getLatency()), 1);
	}
}

/*
 * Models a memory macro built from up to five kinds of sub-macro, each stored with an int count,
 * and derives its dynamic power per port capability from the sub-macros' own breakups. The
 * constructor records the sub-macros in an ordered map, and that map alone drives types(), equals
 * and hashCode. getMacroDynamicPower builds the power table once and caches it in an
 * AtomicReference. allRefsToCleanupBeforeReporting exposes that reference together with the
 * superclass references. Latency comes from type1 alone.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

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

import lombok.Getter;
import lombok.ToString;

@ToString
public
class MM_3Cor1A_RL extends MM_3Cor1A_ABSTRACT implements MacroLike {
	/**
	 * Each type slot pairs a sub-macro with an int count and a static Roles tag; only type1 is a
	 * MacroArray and tagged BASE, while the rest are UNDEFINED.
	 */
	private final MacroArray<MacroLike> type1; private final int type1_n; public static final Roles type1_roles = new Roles("BASE");
	private final MacroLike type2; private final int type2_n; public static final Roles type2_roles = new Roles("UNDEFINED");
	private final MacroLike type3; private final int type3_n; public static final Roles type3_roles = new Roles("UNDEFINED");
	private final MacroLike type4; private final int type4_n; public static final Roles type4_roles = new Roles("UNDEFINED");
	private final MacroLike type5; private final int type5_n; public static final Roles type5_roles = new Roles("UNDEFINED");
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Bits p;
	private final Words wP;
	@Getter private final NumBanks numBanks;
	@Getter private final Double gateCount;
	/**
	 * Insertion-ordered map from "type1" to "type5", each to a (sub-macro, count) pair; since
	 * equality and hashing read only this map, instances that differ only in n, ws, bP, p, wP,
	 * numBanks or gateCount compare equal.
	 */
	private final LinkedHashMap<String, Pair<Object, Integer>> _types;
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	@Override
	public int hashCode() {
		// The hash is computed from _types on the first call and reused afterwards, so it assumes
		// the map's contents stay as the constructor left them.
		Integer hashCode = _hashCodeRef.get();
		if (hashCode == null) {
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		// Requires an exact class match, so an instance of a subclass never equals an
		// MM_3Cor1A_RL.
		if (getClass() != obj.getClass()) { return false; }
		MM_3Cor1A_RL other = (MM_3Cor1A_RL) obj;
		return _types.equals(other._types);
	}

	@Override public String getAlgo() {return "3Cor1A_RL";}
	@Override public String getActualAlgo() {return "3Cor1A_RL";}
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}
	public MM_3Cor1A_RL(AlgoRunner _ar,
			AlgoContext _ax,
			Frequency f,
			Words w,
			Bits b,
			BankCount n,
			WordsArray ws,
			Bits bP,
			Bits p,
			Words wP,
			NumBanks numBanks,
			Double gateCount,
			MacroArray<MacroLike> type1, int type1_n,
			MacroLike type2, int type2_n,
			MacroLike type3, int type3_n,
			MacroLike type4, int type4_n,
			MacroLike type5, int type5_n
	) {
		super(_ar, _ax, f, w, b);
		this.type1 = type1; this.type1_n = type1_n;
		this.type2 = type2; this.type2_n = type2_n;
		this.type3 = type3; this.type3_n = type3_n;
		this.type4 = type4; this.type4_n = type4_n;
		this.type5 = type5; this.type5_n = type5_n;
		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.p = p;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		this._types = newLinkedHashMap();
		this._types.put("type1", new Pair<>(type1, type1_n));
		this._types.put("type2", new Pair<>(type2, type2_n));
		this._types.put("type3", new Pair<>(type3, type3_n));
		this._types.put("type4", new Pair<>(type4, type4_n));
		this._types.put("type5", new Pair<>(type5, type5_n));
	}
	@Override
	public LinkedHashMap<String, Pair<Object, Integer>> types() { return _types; }

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		// A null value means the table has not been built yet, or the reference was cleared
		// through the cleanup list.
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();
			CellCountBreakup _c = getCellCountBreakup();
// 3Cor1A_RL:
			mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));
			// Base reads and writes come from type1 and extra reads from type2, while type3 reads
			// and writes are each taken twice through mult.
			DynamicPowerBreakup RB = dpb(type1, "1R", _c);
			DynamicPowerBreakup WB = dpb(type1, "1W", _c);
			DynamicPowerBreakup RC = dpb(type2, "1R", _c);
			DynamicPowerBreakup WT = mult(2, dpb(type3, "1W", _c), _c);
			DynamicPowerBreakup RT = mult(2, dpb(type3, "1R", _c), _c);
			mdyn = mdyn.addForTotal(portCap("1C"), add(RB, WB, _c));
			// 2C costs two base reads and two base writes plus WT, which is already two type3
			// writes.
			mdyn = mdyn.addForTotal(portCap("2C"), add(add(mult(2, RB, _c), mult(2, WB, _c), _c), WT, _c));
			mdyn = mdyn.addForTotal(portCap("3C"), add(mult(3, RB, _c), mult(3, WB, _c), _c));
			// 1A weights type3 heavily: RT and WT each already count two type3 accesses, so
			// mult(6, ...) yields twelve type3 reads and twelve type3 writes on top of one type1
			// read and write.
			mdyn = mdyn.addForTotal(portCap("1A"), add(add(add(RB, WB, _c), mult(6, RT, _c), _c), mult(6, WT, _c), _c));
			// fill in missing totals from the read and write parts
			for (PortCapability pc : mdyn.portCapSet()) {
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup
							r = mdyn.getForRead(pc),
							w = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
				}
			}
			// The table is cached only after every total is filled, so the reference never holds a
			// half-built table from this call.
			_dpRef.set(mdyn);
		}
		return mdyn;
	}
	@Override
	public Latency getNonFloppedLatency() {
		// Only type1's latency counts; the other sub-macros play no part in it.
		return type1.getLatency();
	}
}

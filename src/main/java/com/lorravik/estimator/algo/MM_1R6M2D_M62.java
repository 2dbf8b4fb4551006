/*
 * Estimates a 1R6M2D macro built from two inner macro arrays, type1 and type2, each paired with a
 * count. The constructor records these pairs in an ordered types map, and equals and hashCode use
 * only that map. On the first call, getMacroDynamicPower takes three unit costs from the arrays:
 * one R, one M and one D. It scales and sums them into a table keyed by every port mix from "1M"
 * up to "1R6M2D", then caches the table until a caller resets the cache reference. Bank count and
 * gate count arrive precomputed and are returned unchanged.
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

import lombok.NonNull;
import lombok.ToString;

@ToString
public class MM_1R6M2D_M62 extends MM_1R6M2D_ABSTRACT implements MacroLike {
	@NonNull
	private final MacroArray<MacroLike> type1;
	/**
	 * Stored as the count in the "type1" entry of the types map, so it takes part in equals and
	 * hashCode.
	 */
	private final int type1_n;
	public static final Roles type1_roles = new Roles("BASE");

	@NonNull
	private final MacroArray<MacroLike> type2;
	private final int type2_n;
	public static final Roles type2_roles = new Roles("UNDEFINED");

	@NonNull
	private final BankCount n;

	@NonNull
	private final WordsArray ws;

	@NonNull
	private final Bits bP;

	@NonNull
	private final Bits bPP;

	/**
	 * Precomputed by the caller; getNumBanks returns it as given, and gateCount below is handled
	 * the same way by getGateCount.
	 */
	@NonNull
	private final NumBanks numBanks;

	@NonNull
	private final Double gateCount;

	/**
	 * Ordered map with "type1" before "type2", each pairing an array with its count. It is the
	 * whole identity of this macro for equals and hashCode. types() returns this same map object.
	 */
	@NonNull
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

	// Lazily computed caches
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
	/**
	 * Holds the built dynamic-power table; null means not yet built, so if a caller resets it
	 * through the cleanup list the next getMacroDynamicPower call rebuilds it.
	 */
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

	@Override
	public String getAlgo() {
		return "1R6M2D_M62";
	}

	@Override
	public String getActualAlgo() {
		return "1R6M2D_M62";
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		// Only the dynamic-power cache joins the inherited references; _hashCodeRef is left out,
		// so a computed hash code survives cleanup.
		ret.add(this._dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		// Lazy cache: the first call hashes _types and stores the result. Two threads racing here
		// both store the hash of the same map.
		Integer hashCode = this._hashCodeRef.get();
		if (hashCode == null) {
			hashCode = this._types.hashCode();
			this._hashCodeRef.set(hashCode);
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same class, so a wrapper such as MM_1R6M2D never equals an M62, even
		// with identical types.
		if (getClass() != obj.getClass()) {
			return false;
		}
		MM_1R6M2D_M62 other = (MM_1R6M2D_M62) obj;

		// Two instances with the same arrays and counts are equal even if n, ws, bP, bPP, numBanks
		// or gateCount differ.
		return this._types.equals(other._types);
	}

	public MM_1R6M2D_M62(
			AlgoRunner ar,
			AlgoContext ax,
			Frequency frequency,
			Words words,
			Bits bits,

			BankCount n,

			WordsArray ws,

			Bits bP,
			Bits bPP,

			NumBanks numBanks,
			Double gateCount,

			MacroArray<MacroLike> type1, int type1_n,
			MacroArray<MacroLike> type2, int type2_n
	) {
		// Frequency, words and bits go to the shared base, which also sets the port capability to
		// 1R6M2D.
		super(ar, ax, frequency, words, bits);

		this.type1 = type1;
		this.type1_n = type1_n;

		this.type2 = type2;
		this.type2_n = type2_n;

		this.n = n;

		this.ws = ws;

		this.bP = bP;
		this.bPP = bPP;

		this.numBanks = numBanks;
		this.gateCount = gateCount;

		// Insertion order keeps "type1" ahead of "type2", so iterating types() gives a stable
		// order; the int counts are boxed into the pairs.
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Utils.Pair<>(type1, type1_n));
		this._types.put("type2", new Utils.Pair<>(type2, type2_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
		return this._types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower() {
		// Only a null cache triggers the build below; the finished table is stored at the end and
		// returned on later calls.
		MacroDynamicPower mdyn = this._dpRef.get();
		if (mdyn == null) {
			mdyn = new MacroDynamicPower();

			// One cell-count breakup is fetched and passed to every dpb, add and mult call, so all
			// entries are computed against the same counts.
			final CellCountBreakup _c = this.getCellCountBreakup();

			// The NOOP total is a breakup built directly from the cell counts, with no port
			// activity taken from either array.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

			// RB, the cost of one R, is type1's breakup for "1R".
			final DynamicPowerBreakup RB = AlgoUtils.dpb(this.type1, "1R", _c);

			// DQ, the cost of one D, is type2's breakup for "1W".
			final DynamicPowerBreakup DQ = AlgoUtils.dpb(this.type2, "1W", _c);

			// WB, the cost of one M, adds a "1W" on type1 to a "1R" on type2, so every M touches
			// both arrays.
			final DynamicPowerBreakup WB = AlgoUtils.add(AlgoUtils.dpb(this.type1, "1W", _c),
					AlgoUtils.dpb(this.type2, "1R", _c), _c);

			mdyn = mdyn.addForTotal(PortCapability.portCap("1M"), WB); // 1M

			// Each nM entry scales WB by n; for example, "4M" is 4 × WB.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2M"), AlgoUtils.mult(Integer.valueOf(2), WB, _c)); // 2M
			mdyn = mdyn.addForTotal(PortCapability.portCap("3M"), AlgoUtils.mult(Integer.valueOf(3), WB, _c)); // 3M
			mdyn = mdyn.addForTotal(PortCapability.portCap("4M"), AlgoUtils.mult(Integer.valueOf(4), WB, _c)); // 4M
			mdyn = mdyn.addForTotal(PortCapability.portCap("5M"), AlgoUtils.mult(Integer.valueOf(5), WB, _c)); // 5M
			mdyn = mdyn.addForTotal(PortCapability.portCap("6M"), AlgoUtils.mult(Integer.valueOf(6), WB, _c)); // 6M

			mdyn = mdyn.addForTotal(PortCapability.portCap("1D"), DQ); // 1D

			// Mixed entries add the unit costs; for example, "3M1D" is DQ + 3 × WB.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1M1D"), AlgoUtils.add(DQ, WB, _c)); // 1M + 1D
			mdyn = mdyn.addForTotal(PortCapability.portCap("2M1D"),
					AlgoUtils.add(DQ, AlgoUtils.mult(Integer.valueOf(2), WB, _c), _c)); // 2M + 1D
			mdyn = mdyn.addForTotal(PortCapability.portCap("3M1D"),
					AlgoUtils.add(DQ, AlgoUtils.mult(Integer.valueOf(3), WB, _c), _c)); // 3M + 1D
			mdyn = mdyn.addForTotal(PortCapability.portCap("4M1D"),
					AlgoUtils.add(DQ, AlgoUtils.mult(Integer.valueOf(4), WB, _c), _c)); // 4M + 1D
			mdyn = mdyn.addForTotal(PortCapability.portCap("5M1D"),
					AlgoUtils.add(DQ, AlgoUtils.mult(Integer.valueOf(5), WB, _c), _c)); // 5M + 1D
			mdyn = mdyn.addForTotal(PortCapability.portCap("6M1D"),
					AlgoUtils.add(DQ, AlgoUtils.mult(Integer.valueOf(6), WB, _c), _c)); // 6M + 1D

			// Two D operations cost 2 × DQ, and every xM2D entry below adds x × WB to that.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2D"), AlgoUtils.mult(Integer.valueOf(2), DQ, _c)); // 2D

			mdyn = mdyn.addForTotal(PortCapability.portCap("1M2D"),
					AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(2), DQ, _c), WB, _c)); // 1M + 2D
			// For example, "2M2D" is 2 × DQ + 2 × WB.
			mdyn = mdyn.addForTotal(PortCapability.portCap("2M2D"),
					AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(2), DQ, _c),
							AlgoUtils.mult(Integer.valueOf(2), WB, _c), _c)); // 2M + 2D
			mdyn = mdyn.addForTotal(PortCapability.portCap("3M2D"),
					AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(2), DQ, _c),
							AlgoUtils.mult(Integer.valueOf(3), WB, _c), _c)); // 3M + 2D
			mdyn = mdyn.addForTotal(PortCapability.portCap("4M2D"),
					AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(2), DQ, _c),
							AlgoUtils.mult(Integer.valueOf(4), WB, _c), _c)); // 4M + 2D
			mdyn = mdyn.addForTotal(PortCapability.portCap("5M2D"),
					AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(2), DQ, _c),
							AlgoUtils.mult(Integer.valueOf(5), WB, _c), _c)); // 5M + 2D
			mdyn = mdyn.addForTotal(PortCapability.portCap("6M2D"),
					AlgoUtils.add(AlgoUtils.mult(Integer.valueOf(2), DQ, _c),
							AlgoUtils.mult(Integer.valueOf(6), WB, _c), _c)); // 6M + 2D

			// From here on, each entry adds one read on type1 (RB) to one of the mixes above.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), RB); // 1R

			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1M"), AlgoUtils.add(RB, WB, _c)); // 1R + 1M

			mdyn = mdyn.addForTotal(PortCapability.portCap("1R2M"),
					AlgoUtils.add(RB, AlgoUtils.mult(Integer.valueOf(2), WB, _c), _c)); // 1R + 2M
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R3M"),
					AlgoUtils.add(RB, AlgoUtils.mult(Integer.valueOf(3), WB, _c), _c)); // 1R + 3M
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R4M"),
					AlgoUtils.add(RB, AlgoUtils.mult(Integer.valueOf(4), WB, _c), _c)); // 1R + 4M
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R5M"),
					AlgoUtils.add(RB, AlgoUtils.mult(Integer.valueOf(5), WB, _c), _c)); // 1R + 5M
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R6M"),
					AlgoUtils.add(RB, AlgoUtils.mult(Integer.valueOf(6), WB, _c), _c)); // 1R + 6M

			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1D"), AlgoUtils.add(RB, DQ, _c)); // 1R + 1D

			// "1R1M1D" is RB + DQ + WB; the same pattern with n × WB gives "1R2M1D" through
			// "1R6M1D".
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1M1D"),
					AlgoUtils.add(AlgoUtils.add(RB, DQ, _c), WB, _c)); // 1R + 1M + 1D
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R2M1D"),
					AlgoUtils.add(AlgoUtils.add(RB, DQ, _c), AlgoUtils.mult(Integer.valueOf(2), WB, _c), _c)); // 1R + 2M + 1D
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R3M1D"),
					AlgoUtils.add(AlgoUtils.add(RB, DQ, _c), AlgoUtils.mult(Integer.valueOf(3), WB, _c), _c)); // 1R + 3M + 1D
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R4M1D"),
					AlgoUtils.add(AlgoUtils.add(RB, DQ, _c), AlgoUtils.mult(Integer.valueOf(4), WB, _c), _c)); // 1R + 4M + 1D
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R5M1D"),
					AlgoUtils.add(AlgoUtils.add(RB, DQ, _c), AlgoUtils.mult(Integer.valueOf(5), WB, _c), _c)); // 1R + 5M + 1D
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R6M1D"),
					AlgoUtils.add(AlgoUtils.add(RB, DQ, _c), AlgoUtils.mult(Integer.valueOf(6), WB, _c), _c)); // 1R + 6M + 1D

			mdyn = mdyn.addForTotal(PortCapability.portCap("1R2D"),
					AlgoUtils.add(RB, AlgoUtils.mult(Integer.valueOf(2), DQ, _c), _c)); // 1R + 2D

			mdyn = mdyn.addForTotal(PortCapability.portCap("1R1M2D"),
					AlgoUtils.add(AlgoUtils.add(RB, AlgoUtils.mult(Integer.valueOf(2), DQ, _c), _c), WB, _c)); // 1R + 1M + 2D
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R2M2D"),
					AlgoUtils.add(AlgoUtils.add(RB, AlgoUtils.mult(Integer.valueOf(2), DQ, _c), _c),
							AlgoUtils.mult(Integer.valueOf(2), WB, _c), _c)); // 1R + 2M + 2D
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R3M2D"),
					AlgoUtils.add(AlgoUtils.add(RB, AlgoUtils.mult(Integer.valueOf(2), DQ, _c), _c),
							AlgoUtils.mult(Integer.valueOf(3), WB, _c), _c)); // 1R + 3M + 2D
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R4M2D"),
					AlgoUtils.add(AlgoUtils.add(RB, AlgoUtils.mult(Integer.valueOf(2), DQ, _c), _c),
							AlgoUtils.mult(Integer.valueOf(4), WB, _c), _c)); // 1R + 4M + 2D
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R5M2D"),
					AlgoUtils.add(AlgoUtils.add(RB, AlgoUtils.mult(Integer.valueOf(2), DQ, _c), _c),
							AlgoUtils.mult(Integer.valueOf(5), WB, _c), _c)); // 1R + 5M + 2D
			// The full capability is RB + 2 × DQ + 6 × WB. With RB = 1, DQ = 2 and WB = 3 in any
			// unit, it totals 1 + 4 + 18 = 23.
			mdyn = mdyn.addForTotal(PortCapability.portCap("1R6M2D"),
					AlgoUtils.add(AlgoUtils.add(RB, AlgoUtils.mult(Integer.valueOf(2), DQ, _c), _c),
							AlgoUtils.mult(Integer.valueOf(6), WB, _c), _c)); // 1R + 6M + 2D

			// Fill in missing totals from the read and write parts
			for (PortCapability pc : mdyn.portCapSet()) {
				// A capability with no total gets one built from its parts: if both exist it gets
				// r.add(w), if only one exists it gets that one, and if neither exists null is
				// passed as the total.
				if (mdyn.getForTotal(pc) == null) {
					DynamicPowerBreakup r = mdyn.getForRead(pc);
					DynamicPowerBreakup w = mdyn.getForWrite(pc);

					mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
				}

			}

			// Stored only after every entry exists, so _dpRef never exposes a partly built table.
			// Concurrent first calls may each build one, and the last set wins.
			this._dpRef.set(mdyn);
		}
		return mdyn;

	}

	@Override
	public Latency getNonFloppedLatency() {
		// Takes the largest latency reported by the type1 array; type2's latency does not enter
		// this value.
		return AlgoUtils.max(this.type1.getLatency());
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

/*
 * Models a macro built from two sub-macros, type1 and type2, and reports its dynamic power for
 * each port capability. The constructor stores both sub-macros with their counts in the ordered
 * _types map, and that map alone drives equals and hashCode. getMacroDynamicPower builds the power
 * table once from the sub-macros' 1R and 1W breakups, scaled by n, and caches it in _dpRef.
 * allRefsToCleanupBeforeReporting adds _dpRef to the parent's list. Non-flopped latency is the
 * larger of the two sub-macros' latencies.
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

public class MM_4R1RWp_A201 extends MM_4R1RWp_ABSTRACT implements MacroLike
{
	/**
	 * Queried for its 1R and 1W power and its latency; its read power is scaled by n in the
	 * multi-read and write formulas.
	 */
	private final MacroArray<MacroLike> type1;
	private final int type1_n;
	/**
	 * Both sub-macro slots declare the same "BASE" role.
	 */
	public final static Roles type1_roles = new Roles("BASE");
	private final MacroLike type2;
	private final int type2_n;
	public final static Roles type2_roles = new Roles("BASE");

	/**
	 * Multiplier in the power formulas: two-read power uses n copies of type1 read power, and
	 * write power uses n minus one.
	 */
	private final BankCount n;
	private final WordsArray ws;
	private final Bits bP;
	private final Words wP;
	private final NumBanks numBanks;
	private final Double gateCount;
	/**
	 * Maps "type1" and "type2", in that insertion order, to each sub-macro paired with its count;
	 * it is the only state used by equals and hashCode.
	 */
	private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

	/**
	 * Lazy caches filled on first use; a cached hash does not see later changes to the map
	 * returned by types().
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
	private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

	@Override
	public String getAlgo()
	{
		return "4R1RWp_A201";
	}

	@Override
	public String getActualAlgo()
	{
		return "4R1RWp_A201";
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
	{
		// Copies the parent's list before adding, so the returned list also includes _dpRef.
		List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode()
	{
		Integer hashCode = _hashCodeRef.get();
		// Check-then-set is not atomic, so concurrent first callers may each compute the hash, but
		// each computation reads the same map.
		if (hashCode == null)
		{
			hashCode = _types.hashCode();
			_hashCodeRef.set(hashCode);
		}
		return hashCode.intValue();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact runtime class, so a subclass instance never equals this one.
		if (getClass() != obj.getClass())
			return false;
		MM_4R1RWp_A201 other = (MM_4R1RWp_A201) obj;
		// Frequency, words, bits, n, bank count and gate count take no part in equality.
		return _types.equals(other._types);
	}

	public MM_4R1RWp_A201(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, BankCount n,
			WordsArray ws, Bits bP, Words wP, NumBanks numBanks, Double gateCount, MacroArray<MacroLike> type1,
			int type1_n, MacroLike type2, int type2_n)
	{
		super(ar, ax, frequency, words, bits);
		this.type1 = type1;
		this.type1_n = type1_n;
		this.type2 = type2;
		this.type2_n = type2_n;

		this.n = n;
		this.ws = ws;
		this.bP = bP;
		this.wP = wP;
		this.numBanks = numBanks;
		this.gateCount = gateCount;
		this._types = Utils.newLinkedHashMap();
		this._types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
		this._types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
	}

	@Override
	public LinkedHashMap<String, Utils.Pair<Object, Integer>> types()
	{
		return this._types;
	}

	@Override
	public MacroDynamicPower getMacroDynamicPower()
	{
		MacroDynamicPower mdyn = _dpRef.get();
		if (mdyn == null)
		{
			// Built in a local and stored in _dpRef only after every entry is filled, so a
			// half-built table is never cached.
			mdyn = new MacroDynamicPower();

			CellCountBreakup cellCounts = getCellCountBreakup();
			// NOOP already has a total from the cell counts alone, so the totalling loop below
			// skips it.
			mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(cellCounts));

			DynamicPowerBreakup type1ReadPower = AlgoUtils.dpb(type1, "1R", cellCounts);
			DynamicPowerBreakup type1WritePower = AlgoUtils.dpb(type1, "1W", cellCounts);

			DynamicPowerBreakup type2ReadPower = AlgoUtils.dpb(type2, "1R", cellCounts);
			DynamicPowerBreakup type2WritePower = AlgoUtils.dpb(type2, "1W", cellCounts);

			DynamicPowerBreakup oneReadPower = type1ReadPower;
			// With n = 3, this gives 3 × type1 read + type2 read.
			DynamicPowerBreakup twoReadPower = AlgoUtils.add(AlgoUtils.mult(n, type1ReadPower, cellCounts),
					type2ReadPower, cellCounts);

			// One write costs type1 write + (n − 1) × type1 read + type2 write; with n = 3 that is
			// type1 write + 2 × type1 read + type2 write.
			DynamicPowerBreakup oneWritePower = AlgoUtils.add(
					AlgoUtils.add(type1WritePower,
							AlgoUtils.mult(ArithUtils.sub(n, Integer.valueOf(1)), type1ReadPower, cellCounts),
							cellCounts),
					type2WritePower, cellCounts);

			// read-modify-write: a write plus a read of type2
			DynamicPowerBreakup oneWriteRmwPower = AlgoUtils.add(
					AlgoUtils.add(
							AlgoUtils.add(type1WritePower,
									AlgoUtils.mult(ArithUtils.sub(n, Integer.valueOf(1)), type1ReadPower, cellCounts),
									cellCounts),
							type2WritePower, cellCounts),
					type2ReadPower, cellCounts);

			// Every add returns the table to keep using, hence the reassignment; null marks a
			// capability with no read or no write side.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R"), oneReadPower);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);

			mdyn = mdyn.addForRead(PortCapability.portCap("2R"), twoReadPower);
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);

			mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), oneWritePower);

			// For 1R1W the write side takes the read-modify-write cost, which adds one type2 read
			// to the plain write cost.
			mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), oneReadPower);
			mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), oneWriteRmwPower);

			// Multi-read capabilities scale the single-read cost by their read count, and each
			// xR1W capability uses the plain one-write cost for its write side.
			mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), AlgoUtils.mult(Integer.valueOf(2), oneReadPower, cellCounts));
			mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), oneWritePower);

			mdyn = mdyn.addForRead(PortCapability.portCap("3R"), AlgoUtils.mult(Integer.valueOf(3), oneReadPower, cellCounts));
			mdyn = mdyn.addForWrite(PortCapability.portCap("3R"), null);

			mdyn = mdyn.addForRead(PortCapability.portCap("3R1W"), AlgoUtils.mult(Integer.valueOf(3), oneReadPower, cellCounts));
			mdyn = mdyn.addForWrite(PortCapability.portCap("3R1W"), oneWritePower);

			mdyn = mdyn.addForRead(PortCapability.portCap("4R"), AlgoUtils.mult(Integer.valueOf(4), oneReadPower, cellCounts));
			mdyn = mdyn.addForWrite(PortCapability.portCap("4R"), null);

			mdyn = mdyn.addForRead(PortCapability.portCap("4R1W"), AlgoUtils.mult(Integer.valueOf(4), oneReadPower, cellCounts));
			mdyn = mdyn.addForWrite(PortCapability.portCap("4R1W"), oneWritePower);

			mdyn = mdyn.addForRead(PortCapability.portCap("5R"), AlgoUtils.mult(Integer.valueOf(5), oneReadPower, cellCounts));
			mdyn = mdyn.addForWrite(PortCapability.portCap("5R"), null);

			mdyn = mdyn.addForRead(PortCapability.portCap("5R1W"), AlgoUtils.mult(Integer.valueOf(5), oneReadPower, cellCounts));
			mdyn = mdyn.addForWrite(PortCapability.portCap("5R1W"), oneWritePower);

			// Fills in each missing total as read plus write, or whichever side is non-null; for
			// 2R the write is null, so the total is twoReadPower, and with both null the total
			// stays null.
			for (PortCapability pc : mdyn.portCapSet())
			{
				if (mdyn.getForTotal(pc) == null)
				{
					DynamicPowerBreakup read = mdyn.getForRead(pc);
					DynamicPowerBreakup write = mdyn.getForWrite(pc);
					mdyn = mdyn.addForTotal(pc, (read == null ? write : (write == null ? read : read.add(write, cellCounts))));
				}
			}

			_dpRef.set(mdyn);
		}
		return mdyn;
	}

	@Override
	public Latency getNonFloppedLatency()
	{
		// Only the sub-macros' latencies count here; n and the counts do not change the result.
		return AlgoUtils.max(type1.getLatency(), type2.getLatency());
	}

	@Override
	public String toString()
	{
		return "MM_4R1RWp_A201(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2
				+ ", type2_n=" + this.type2_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", wP="
				+ this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types="
				+ this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
	}

	@Override
	public NumBanks getNumBanks()
	{
		return numBanks;
	}

	@Override
	public Double getGateCount()
	{
		return gateCount;
	}

}

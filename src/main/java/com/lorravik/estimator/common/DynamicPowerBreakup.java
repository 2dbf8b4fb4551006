/*
 * Holds, for each cell and operating-frequency key, how many instances run in each port
 * capability, and sums that into a dynamic power figure. Every constructor fills the map and then
 * calls adjustNoops against a CellCountBreakup, so the PC_NOOP count takes up the cells not
 * counted under other capabilities. Keys known only to the cell count get an all-NOOP entry. add
 * and mult build fresh maps and pass them through the private constructor, so their results are
 * re-adjusted against the cell count given. totalPower caches its sum and never clears it, so the
 * map must not change after the first call.
 */
package com.lorravik.estimator.common;

import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.estimator.common.Power.ZERO;
import static java.lang.Math.max;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.CellCountBreakup.CellKey;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ToString
@EqualsAndHashCode(exclude = "totRef")
public class DynamicPowerBreakup implements Summarizable, Serializable,
		Comparable<DynamicPowerBreakup> {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory
			.getLogger(DynamicPowerBreakup.class);
	/**
	 * Read once when the class loads, so a later change of log level does not turn the debug check
	 * on or off.
	 */
	private static final boolean debug = LOG.isDebugEnabled();

	// Port usage counts for every cell key
	@Getter
	private final Map<CellCountBreakup.CellKey, Map<PortCapability, Integer>> value;

	/**
	 * Cache for totalPower, null until first computed; equals and hashCode leave it out so
	 * breakups with equal counts match whether or not it is filled.
	 */
	private final AtomicReference<Power> totRef = new AtomicReference<Power>();

	// When true, the NOOP count may become negative
	private static final boolean LET_NOOP_GO_NEGATIVE = false;

	/**
	 * Keeps the given map itself rather than a copy; add and mult pass maps they have just built,
	 * so nothing else shares them.
	 */
	private DynamicPowerBreakup(
			final CellCountBreakup ccb,
			final Map<CellKey, Map<PortCapability, Integer>> value) {
		this.value = value;
		adjustNoops(ccb);
	}

	/**
	 * Copies each inner map, so the NOOP adjustment below never alters the counts held by d.
	 */
	public DynamicPowerBreakup(final CellCountBreakup ccb,
			final DynamicPowerBreakup d) {
		this.value = newHashMap();

		for (Entry<CellKey, Map<PortCapability, Integer>> e : d.value
				.entrySet()) {
			Map<PortCapability, Integer> m1 = newHashMap(e.getValue());
			this.value.put(e.getKey(), m1);
		}
		adjustNoops(ccb);
	}

	/**
	 * items come in groups of four: Cell, Frequency, PortCapability, Integer; a length that is not
	 * a multiple of four or a wrong type fails with an array index or cast exception.
	 */
	public DynamicPowerBreakup(final CellCountBreakup ccb, Object... items) {
		value = newHashMap();

		for (int i = 0; i < items.length; i += 4) {
			Cell c = (Cell) items[i];
			Frequency opf = (Frequency) items[i + 1];
			PortCapability pc = (PortCapability) items[i + 2];
			Integer num = (Integer) items[i + 3];
			CellKey cf = new CellKey(c, opf);
			Map<PortCapability, Integer> m1 = this.value.get(cf);
			if (m1 == null) {
				m1 = newHashMap();
				this.value.put(cf, m1);
			}
			Integer onum = m1.get(pc);
			// We add it to what we already have
			m1.put(pc, num + (onum == null ? 0 : onum));
		}
		adjustNoops(ccb);
	}

	public Set<CellCountBreakup.CellKey> cellKeySet() {
		return this.value.keySet();
	}

	public Map<PortCapability, Integer> cellKeyPortCountMap(
			CellCountBreakup.CellKey p) {
		return this.value.get(p);
	}

	@Override
	public String summary() {
		return Utils.summary(this.value);
	}

	/**
	 * Adjust NOOPs so they account all the cells
	 */
	private void adjustNoops(CellCountBreakup ccb) {
		// NOOP takes whatever the port count breakup doesn't use up
		for (Entry<CellKey, Map<PortCapability, Integer>> e : this.value
				.entrySet()) {
			CellKey cf = e.getKey();
			Map<PortCapability, Integer> m1 = e.getValue();
			// used sums every non-NOOP count; with a total of 10 and counts 3 and 4, NOOP becomes
			// 3, and with counts 8 and 4 it is clamped to 0. Any NOOP value already present is
			// overwritten.
			int used = 0;
			for (Entry<PortCapability, Integer> e1 : m1.entrySet()) {
				if (!PortCapability.PC_NOOP.equals(e1.getKey()))
					used += e1.getValue();
			}
			// Every key in the map must have a count in ccb, since a null total fails when unboxed
			// in the comparison below.
			Integer total = ccb.cellKeyCount(cf);
			if (used > total && debug)
				LOG.debug("Something wrong used=" + used + " total=" + total
						+ " for DynamicPowerBreakup=" + this.summary()
						+ " & CellCountBreakup=" + ccb.summary());
			m1.put(PortCapability.PC_NOOP,
					LET_NOOP_GO_NEGATIVE ? (total - used) : max(0, total - used));
		}
		// Keys present in the cell count but absent here get a map holding only NOOP set to the
		// full count.
		for (CellKey cf : ccb.cellKeySet()) {
			if (!this.value.containsKey(cf)) {
				Map<PortCapability, Integer> m1 = hashMap(
						PortCapability.PC_NOOP, ccb.cellKeyCount(cf));
				this.value.put(cf, m1);
			}
		}
	}

	/**
	 * NOOP entries are summed like any other capability, each count times the cell's per-operation
	 * power at that frequency. Two threads may both compute it at once; each stores an equal sum.
	 */
	public Power totalPower() {
		Power total = totRef.get();
		if (total == null) {
			total = ZERO;
			for (Entry<CellKey, Map<PortCapability, Integer>> e1 : this.value
					.entrySet()) {
				Cell cell = e1.getKey().cell();
				Frequency opf = e1.getKey().opf();
				for (Entry<PortCapability, Integer> e2 : e1.getValue()
						.entrySet()) {
					PortCapability pc = e2.getKey();
					Integer num = e2.getValue();
					total = total.add(cell.getDynamicPowerForOp(pc, opf).mult(
							num));
				}
			}
			totRef.set(total);
		}

		return total;
	}

	/**
	 * Orders by total power, so comparing may trigger the first computation of either side.
	 */
	@Override
	public int compareTo(DynamicPowerBreakup o) {
		return totalPower().compareTo(o.totalPower());
	}

	/**
	 * Counts are summed per key and capability; summed NOOP values are then replaced by
	 * adjustNoops against ccb.
	 */
	public DynamicPowerBreakup add(final DynamicPowerBreakup o,
			CellCountBreakup ccb) {
		return new DynamicPowerBreakup(ccb, mergeAdd(this.value, o.value));
	}

	/**
	 * Every count, NOOP included, is multiplied by k (3 becomes 6 for k of 2), and NOOP is then
	 * recomputed against ccb.
	 */
	public DynamicPowerBreakup mult(final int k, CellCountBreakup ccb) {
		return new DynamicPowerBreakup(ccb, multConstant(k, this.value));
	}

	/**
	 * Inner maps of m1 are copied before m2 is added on top, so neither input is changed.
	 */
	private static Map<CellCountBreakup.CellKey, Map<PortCapability, Integer>> mergeAdd(
			Map<CellCountBreakup.CellKey, Map<PortCapability, Integer>> m1,
			Map<CellCountBreakup.CellKey, Map<PortCapability, Integer>> m2) {
		// First create a clone of m1
		Map<CellCountBreakup.CellKey, Map<PortCapability, Integer>> ret = newHashMap();

		for (Entry<CellCountBreakup.CellKey, Map<PortCapability, Integer>> e : m1
				.entrySet()) {
			ret.put(e.getKey(), new HashMap<PortCapability, Integer>(e
					.getValue()));
		}
		// Now add items from m2, building on top of m1
		for (Entry<CellCountBreakup.CellKey, Map<PortCapability, Integer>> e : m2
				.entrySet()) {
			CellKey ck = e.getKey();
			Map<PortCapability, Integer> v = ret.get(ck);
			// A key found only in m2 gets a copy of its map rather than the map itself.
			if (v == null)
				ret.put(ck, new HashMap<PortCapability, Integer>(e.getValue()));
			else {
				for (Entry<PortCapability, Integer> e1 : e.getValue()
						.entrySet()) {
					PortCapability pc = e1.getKey();
					Integer val = v.get(pc);
					v.put(pc, (val == null ? 0 : val) + e1.getValue());
				}
			}
		}
		return ret;
	}

	private static Map<CellCountBreakup.CellKey, Map<PortCapability, Integer>> multConstant(
			int k, Map<CellCountBreakup.CellKey, Map<PortCapability, Integer>> m) {
		Map<CellCountBreakup.CellKey, Map<PortCapability, Integer>> ret = newHashMap();
		for (Entry<CellCountBreakup.CellKey, Map<PortCapability, Integer>> e : m
				.entrySet()) {
			HashMap<PortCapability, Integer> hm = new HashMap<PortCapability, Integer>(
					e.getValue());
			for (Entry<PortCapability, Integer> e1 : hm.entrySet()) {
				// Writes into the copy hm, leaving the inner maps of m untouched; large products
				// wrap around as int arithmetic does.
				e1.setValue(e1.getValue().intValue() * k);
			}
			ret.put(e.getKey(), hm);
		}
		return ret;
	}
}

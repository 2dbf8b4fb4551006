/*
 * Aggregates a list of macro tallies, each a macro with an instance count, into figures for the
 * whole collection. Additive figures such as area, cell area, static power, cell count and gate
 * count are sums over tallies weighted by count. Latency, frequency limits, dynamic power and
 * refresh frequency take the most limiting single macro instead. Area, cell area, static power and
 * peak dynamic power are cached on first call and stay fixed until cleanupBeforeReporting clears
 * them, so tallies added after a first call are not reflected until then.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Area;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.CellCountBreakup;
import com.lorravik.estimator.common.DynamicPowerBreakup;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Power;
import com.lorravik.estimator.common.RefreshUtils;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MacroCollection<M extends MacroLike> implements Summarizable, Serializable  {
	private static final long serialVersionUID = 6388075867210352229L;

	private static final Logger L = LoggerFactory.getLogger(MacroCollection.class);

	/**
	 * Stored exactly as passed to the constructor, so addToTally also appends to the caller's list
	 * and getMacroTallies exposes that same list.
	 */
	private final List<MacroTally<M>> macroTallies;
	
	/**
	 * Lazily filled caches where null means not yet computed; cleanupBeforeReporting resets them.
	 */
	private final AtomicReference<Area> areaRef = new AtomicReference<>();
	private final AtomicReference<Area> cellAreaRef = new AtomicReference<>();
	private final AtomicReference<Power> spRef = new AtomicReference<>();
	private final AtomicReference<Power> dpRef = new AtomicReference<>();
	
	private List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		List<AtomicReference<?>> ret = Utils.newArrList();
		ret.add( areaRef );
		ret.add( cellAreaRef );
		ret.add( spRef );
		ret.add( dpRef );
		return ret;
	}
	
	/**
	 * Returns minus the sum of squared counts, so counts 2 and 3 give -(4+9) = -13; for a fixed
	 * total, spreading instances more evenly over macros raises the value.
	 */
	protected Long variabilityFactor1(){
		long k = 0; //NonNormalized L2 norm of number of macros
		for (MacroTally<?> m : macroTallies) {
			k += m.getCount()*m.getCount();
		}
		return -k; //minimize this to maximize the variability;		
	}
	
	/**
	 * Sums the squared word count of each tally's macro regardless of its instance count, so
	 * widths 4 and 8 give 16+64 = 80.
	 */
	protected Long variabilityFactor2(){
		long k = 0; //L2 norm of widths of macros
		for (MacroTally<?> m : macroTallies) {
			int w = m.getMacro().getWords().intValue();
			k += w*w;
		}
		return k; 
	}
	
	/**
	 * Appends a new tally rather than merging with an existing entry for the same macro, and
	 * leaves the cached totals untouched.
	 */
	public void addToTally(M m, BankCount numBanks) {
		macroTallies.add( new MacroTally<>(m, numBanks.intValue()) );
	}
	
	/**
	 * Clearing the caches makes the next query recompute from the current tallies; each macro is
	 * also asked to clear its own state.
	 */
	public void cleanupBeforeReporting() {
		for (AtomicReference<?> ref : allRefsToCleanupBeforeReporting()) {
			ref.set(null);
		}
		for (MacroTally<M> mt : macroTallies) {
			mt.macro.cleanupBeforeReporting();
		}
	}
	
	/**
	 * Sums each macro's area times its count, so two instances of area 10 plus one of area 5 give
	 * 25; the total is computed once, then served from the cache.
	 */
	public Area area() {
		Area area = areaRef.get();
		if (area == null) {
			area = Area.ZERO;
			for (MacroTally<M> mt : macroTallies) {
				area = area.add( mt.macro.getArea().mult(mt.count) );
			}
			areaRef.set(area);
		}
		return area;
	}

	public Area cellArea() {
		Area ca = cellAreaRef.get();
		if (ca == null) {
			ca = Area.ZERO;
			for (MacroTally<M> mt : macroTallies) {
				ca = ca.add( mt.macro.getCellArea().mult(mt.count) );
			}
			cellAreaRef.set(ca);
		}
		return ca;
	}
	
	/**
	 * Returns the largest latency by compareTo; like the other iterator-based methods here, it
	 * takes the first element unchecked and so throws NoSuchElementException when there are no
	 * tallies.
	 */
	public Latency getLatency() {
		Iterator<MacroTally<M>> mts = macroTallies.iterator();
		Latency max = mts.next().macro.getLatency();
		while (mts.hasNext()) {
			Latency next = mts.next().macro.getLatency();
			if (next.compareTo(max) > 0) {
				max = next;
			}
		}
		return max;
	}
	
	/**
	 * Keeps the smallest of the macros' maximum frequencies, since the collection can run no
	 * faster than its slowest macro.
	 */
	public Frequency maxFrequency() {
		Iterator<MacroTally<M>> mts = macroTallies.iterator();
		Frequency maxF = mts.next().macro.maxFrequency();
		while (mts.hasNext()) {
			Frequency next = mts.next().macro.maxFrequency();
			if (next.compareTo(maxF) < 0)
				maxF = next;
		}
		return maxF;		
	}
	
	/**
	 * Keeps the largest of the macros' minimum frequencies, so together with maxFrequency it
	 * bounds the range that every macro supports.
	 */
	public Frequency minFrequency() {
		Iterator<MacroTally<M>> mts = macroTallies.iterator();
		Frequency minF = mts.next().macro.minFrequency();
		while (mts.hasNext()) {
			Frequency next = mts.next().macro.minFrequency();
			if (next.compareTo(minF) > 0)
				minF = next;
		}
		return minF;		
	}
		
	/**
	 * Picks the single macro breakup that compares largest, without scaling by count; each
	 * candidate is built against the whole collection's cell count breakup.
	 */
	public DynamicPowerBreakup dynamicPowerBreakupTotal(PortCapability portcap) {
		CellCountBreakup ccb = cellCountBreakup();
		Iterator<MacroTally<M>> mts = macroTallies.iterator();
		DynamicPowerBreakup max = new DynamicPowerBreakup(ccb, mts.next().macro.getDynamicPowerBreakupTotal(portcap) );
		while (mts.hasNext()) {
			DynamicPowerBreakup next = new DynamicPowerBreakup(ccb, mts.next().macro.getDynamicPowerBreakupTotal(portcap) );
			if (next.compareTo(max) > 0) {
				max = next;
			}
		}
		return max;		
	}

	/**
	 * Unlike dynamicPowerBreakupTotal, sums every macro's breakup scaled by its instance count.
	 */
	public DynamicPowerBreakup dynamicPowerBreakupTotal_ALL(PortCapability pc) {
		CellCountBreakup ccb = cellCountBreakup();
		DynamicPowerBreakup tot = new DynamicPowerBreakup(ccb);
		for (MacroTally<M> mt : macroTallies) {
			tot = tot.add( new DynamicPowerBreakup(ccb,mt.macro.getDynamicPowerBreakupTotal(pc)).mult(mt.count, ccb),ccb );
		}
		return tot;		
	}

	/**
	 * Builds a working copy whose entries the custom walk can replace without touching
	 * macroTallies.
	 */
	private List<MacroTally<M>> cloneMacroTallies() {
		List<MacroTally<M>> ret = new ArrayList<>( macroTallies.size() );
		for (MacroTally<M> tally: macroTallies) {
			ret.add( new MacroTally<M>( tally.getMacro(), tally.getCount() ) );
		}
		return ret;
	}

	/*
		Compute functional dynamic power usage across the macros
		@args - os : pairs (pc1, n1, pc2, n2, ....)
	*/
	public DynamicPowerBreakup dynamicPowerBreakupTotal_Custom(Object[] os) {
		CellCountBreakup ccb = cellCountBreakup();
		DynamicPowerBreakup ret = new DynamicPowerBreakup(ccb);

		// Instances are handed to port capabilities in tally order, and the position carries over
		// between pairs. With tallies A:2 and B:3 and pairs (p1,3,p2,2), p1 gets both A and one B,
		// then p2 gets the remaining two B, which exhausts the last tally and restarts from a
		// fresh copy.
		List<MacroTally<M>> macros = cloneMacroTallies();
		int currMacroIdx = 0;
		// os must alternate PortCapability and Integer and have even length, otherwise a cast or
		// os[i+1] throws.
		for (int i = 0; i < os.length; i+=2) {
			PortCapability pc = (PortCapability) os[i];
			Integer cnt = (Integer) os[i+1];
			while (cnt != 0) {
				M m = macros.get(currMacroIdx).getMacro();
				int mc = macros.get(currMacroIdx).getCount();
				int x = Math.min(mc, cnt);
				cnt -= x;
				macros.set( currMacroIdx, new MacroTally<>(m, mc - x) );
				ret = ret.add( m.getDynamicPowerBreakupTotal(pc).mult(x,ccb) , ccb);
				// The index moves only when a tally is exhausted; after the last tally the copy is
				// rebuilt, so further demand cycles through all macros again.
				if (mc == x) { //reset for next PC - we want stateless behavior
					if (currMacroIdx == macros.size() - 1) {
						macros = cloneMacroTallies();
						currMacroIdx = 0;
					} else {
						currMacroIdx++;
					}
				}
			}
		}
		return ret;
	}
		
	
	/**
	 * Count-weighted sum like area, cached in spRef.
	 */
	public Power staticPower() {
		Power sp = spRef.get();
		if (sp == null) {
			sp = Power.ZERO;
			for (MacroTally<M> mt : macroTallies) {
				sp = sp.add( mt.macro.getStaticPower().mult(mt.count) );
			}
			spRef.set(sp);
		}
		return sp;
	}

	/**
	 * Renders each entry as the macro summary, a colon and its count, joined by comma and newline,
	 * then indented and bracketed.
	 */
	public String summaryForMacroTallies(String indent) {
		List<String> sums = Utils.newArrList( macroTallies.size() );
		for (MacroTally<M> mt : macroTallies) {
			sums.add( mt.getMacro().summary() + ":" + mt.getCount() );
		}
		return "[" + Utils.indent(indent, Utils.join(",\n", sums)) + "]";
	
	}
	
	/**
	 * Weighted by count, like gateCount; neither result is cached.
	 */
	public int cellCount() {
		int cc = 0;
		for (MacroTally<M> mt : macroTallies) {
			cc += mt.macro.getCellCount() * mt.count;
		}
		return cc;
	}

	public CellCountBreakup cellCountBreakup() {
		CellCountBreakup ccb = new CellCountBreakup();
		for (MacroTally<M> mt : macroTallies) {
			ccb = ccb.add( mt.getMacro().getCellCountBreakup().mult(mt.getCount()) );
		}
		return ccb;
	}
	
	public Double gateCount() {
		double gc = 0;
		for (MacroTally<M> mt : macroTallies) {
			gc += mt.macro.getGateCount() * mt.count;
		}
		return gc;
	}
	
	/**
	 * Largest peak dynamic power of any single macro, not multiplied by count, cached in dpRef.
	 */
	public Power maxDynamicPowerTotal() {
		Power max = dpRef.get();
		if (max == null) {
			Iterator<MacroTally<M>> mts = macroTallies.iterator();
			max = mts.next().macro.getMaxDynamicPowerTotal();
			while (mts.hasNext()) {
				Power next = mts.next().macro.getMaxDynamicPowerTotal();
				if (next.compareTo(max) > 0) {
					max = next;
				}
			}
			dpRef.set(max);
		}
		return max;		
	}
	
	/**
	 * Static power covers every instance, while dynamic power counts only the peak single macro.
	 */
	public Power maxPower() {
		return staticPower().add( maxDynamicPowerTotal() );
	}

	/**
	 * Returns the lowest blocking refresh frequency across macros by compareTo.
	 */
	public RefreshUtils.RefreshFrequency blockingRefreshFrequency(boolean dlpr) {
		Iterator<MacroTally<M>> mts = macroTallies.iterator();
		RefreshUtils.RefreshFrequency min = mts.next().macro.blockingRefreshFrequency(dlpr);
		while (mts.hasNext()) {
			RefreshUtils.RefreshFrequency next = mts.next().macro.blockingRefreshFrequency(dlpr);
			if (next.compareTo(min) < 0) {
				min = next;
			}
		}
		return min;		
	}

	@ConstructorProperties({"macroTallies"})
	public MacroCollection(List<MacroTally<M>> macroTallies) {
		this.macroTallies = macroTallies;
	}
		/**
		 * Equality and hash depend only on the tally list; cached values are ignored.
		 */
		@java.lang.Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof MacroCollection<?>)) return false;
		final MacroCollection<?> other = (MacroCollection<?>) o;
		if (!other.canEqual((java.lang.Object) this)) return false;
		final java.lang.Object this$macroTallies = this.getMacroTallies();
		final java.lang.Object other$macroTallies = other.getMacroTallies();
		if (this$macroTallies == null ? other$macroTallies != null : !this$macroTallies.equals(other$macroTallies)) return false;
		return true;
	}

	/**
	 * Lets a subclass refuse equality with instances of other classes.
	 */
	protected boolean canEqual(java.lang.Object other) {
		return other instanceof MacroCollection<?>;
	}

	@java.lang.Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final java.lang.Object $macroTallies = this.getMacroTallies();
		// Gives 59 times 1 plus the list hash, or 43 for a null list.
		result = result * PRIME + ($macroTallies == null ? 43 : $macroTallies.hashCode());
		return result;
	}

	public List<MacroTally<M>> getMacroTallies() {
		return this.macroTallies;
	}
}

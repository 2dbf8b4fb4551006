/*
 * Models a composite memory macro whose area, power, cell count, gate count and frequency limits
 * are built up from the sub-components a subclass lists in types(). Each entry pairs a component,
 * either a MacroLike or a MacroCollection, with the number of copies used. Most metrics loop over
 * that map, dispatch on the component's kind, scale by the count and sum, while frequency and
 * refresh limits take the tightest value across entries. Area, cell area and static power are
 * computed once, held in atomic references and cleared by cleanupBeforeReporting, so they are
 * recomputed afterwards. Flop-stage settings copied at construction add latency and, for memory
 * types other than AMC, extra gates.
 */
package com.lorravik.estimator.common;

import com.google.common.base.Strings;
import com.lorravik.common.filter.IFilterable;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.AlgoBase;
import com.lorravik.estimator.algo.AlgoProps;
import com.lorravik.estimator.algo.AlgoRunner;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.Macro2DArrayTally;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.MacroArrayTally;
import com.lorravik.estimator.algo.common.MacroCollection;
import com.lorravik.estimator.algo.common.MacroTally;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;
import lombok.Setter;

import org.codehaus.jackson.annotate.JsonProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the algorithm names, the component map, the non-flopped latency and the
 * dynamic power model; every other metric here is derived from those.
 */
public abstract class MemoirMacro implements MacroLike, IFilterable {

	private static final Logger LOG = LoggerFactory.getLogger(MemoirMacro.class);

	private static final long serialVersionUID = 4125892944930773970L;

	@Getter
	private final PortCapability portCapability;
	@Getter
	private final Frequency 	frequency;
	@Getter
	private final Words			words;
	@Getter
	private final Bits			bits;
	@Getter
	private final ActivityFactor af;

	@Getter
	private final boolean dlpr;

	/**
	 * Flop-stage counts copied from the context; getLatency and getAdditionalGatesDueToFlops unbox
	 * them, so they must be non-null.
	 */
	@Getter
	private final Integer flopin;
	@Getter
	private final Integer flopout;
	@Getter
	private final Integer flopecc;
	@Getter
	private final Integer flopcrc;
	@Getter
	private final Integer flopcmd;
	@Getter
	private final Integer flopmem;
	/**
	 * Always 0 or 1, taken from the runner's non-estimation switches rather than from the context.
	 */
	@Getter
	private final Integer flopdmem;
	@Getter
	private final Integer flopdout;
	/**
	 * Clock-gate stage counts, kept for toString and property lookup; no metric in this class
	 * reads them.
	 */
	@Getter
	private final Integer cgflopi;
	@Getter
	private final Integer cgflopo;
	@Getter
	private final Integer cgflope;
	@Getter
	private final Integer cgflopm;
	@Getter
	private final Integer cgflopc;

	@Getter
	private final ErrorCorrection ecc;

	@Getter @Setter
	private Integer rid;

	/**
	 * Overwritten on every getGateCountWithFlops call with the latest result; no method reads it
	 * back as a cache.
	 */
	private Double gateCountWithFlops;

	/**
	 * Supplies the per-gate area that getArea multiplies by the gate count.
	 */
	private final UnitArea unitArea;

	/**
	 * Lazily filled caches for area, cell area and static power; null means "not yet computed",
	 * and cleanupBeforeReporting resets each to null.
	 */
	private final AtomicReference<Area> areaRef 	 = new AtomicReference<Area>();
	private final AtomicReference<Area> cellAreaRef  = new AtomicReference<Area>();
	private final AtomicReference<Power> spRef 		 = new AtomicReference<Power>();

	/**
	 * Getters found once per class load for extractProperty, leaving out the unit area and the
	 * three cache references so they cannot be looked up as properties.
	 */
	private static final Map<String, Method> gettersMap = Utils.extractAllGetters(MemoirMacro.class,
																				  Utils.arrList("unitArea",
																				  			    "areaRef",
																				  			    "cellAreaRef",
																				  			    "spRef"));

	/**
	 * Builds a fresh list on each call; cleanupBeforeReporting sets every reference in it to null.
	 */
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {

		List<AtomicReference<?>> ret = Utils.newArrList();
		ret.add(areaRef);
		ret.add(cellAreaRef);
		ret.add(spRef);

		return ret;

	}

	/**
	 * Copies its settings out of the context and runner at construction, so later changes to the
	 * context do not reach this object.
	 */
	public MemoirMacro(final AlgoRunner algoRunner, final AlgoContext algoContext, final PortCapability portCapability,
					   final Frequency frequency, final Words words, final Bits bits) {

		this.portCapability = portCapability;
		this.frequency 		= frequency;
		this.words 			= words;
		this.bits 			= bits;

		this.af = algoContext.af;

		this.dlpr = algoContext.dlpr;

		this.flopin = algoContext.flopStage.getflopin();
		this.flopout = algoContext.flopStage.getflopout();
		this.flopecc = algoContext.flopStage.getflopecc();
		this.flopcrc = algoContext.flopStage.getflopcrc();
		this.flopcmd = algoContext.flopStage.getflopcmd();
		this.flopmem = algoContext.flopStage.getflopmem();

		this.cgflopi = algoContext.clockGateStage.getflopin();
		this.cgflopo = algoContext.clockGateStage.getflopout();
		this.cgflope = algoContext.clockGateStage.getflopecc();
		this.cgflopm = algoContext.clockGateStage.getflopmem();
		this.cgflopc = algoContext.clockGateStage.getflopcmd();

		this.ecc = algoContext.ecc;

		this.unitArea = algoRunner.getLibh().unitArea;

		// The ternary binds after &&, so each field is 1 only when the switch list exists and
		// contains the exact string, and 0 otherwise, including when the list is null.
		this.flopdmem = (algoRunner.getNonEstSwitches() != null) && (algoRunner.getNonEstSwitches().contains("fdmem")) ? 1 : 0;
		this.flopdout = (algoRunner.getNonEstSwitches() != null) && (algoRunner.getNonEstSwitches().contains("fdout")) ? 1 : 0;

	}

	@Override
	@JsonProperty
	public String summary() {

		// Header line, for example algo "A" running as actual algo "B" starts "MM_A::MM_B(", while
		// equal names give just "MM_A("; gate count 12345 prints as "gc=12.345k", and the refresh
		// part is added only when its value is not 0.0.
		String mmSum = "MM_" + this.getAlgo() + (this.getAlgo().equals(this.getActualAlgo()) ? "" : "::MM_" + this.getActualAlgo()) + "(" + this.getPortCapability().summary() + "," +
							this.getFrequency().summary() + "(" + this.maxFrequency().summary() + ")," +
							this.getWords().summary() + "x" + this.getBits().summary() + "," +
							this.getArea().summary() + "(" + this.getCellArea().summary() + ")," +
							this.getMaxPower().summary() + "(" + this.getStaticPower().summary() + ")," +
							this.getLatency().summary() + "," + "nb=" + this.getNumBanks().summary() + "," +
							"cc=" + this.getCellCount() + "," +
							"gc=" + Utils.roundup((double)this.getGateCountWithFlops() / 1000.0, 3) + "k" +
							((this.blockingRefreshFrequency(this.dlpr).getValue() == 0.0) ? "" :
								"," + this.blockingRefreshFrequency(this.dlpr).summary()) +
    	            		")";

		final String indent = "    ";
		StringBuilder typeSum = new StringBuilder();
		// One indented line per component follows the header, in the map's insertion order.
		for (Map.Entry<String, Utils.Pair<Object, Integer>> entry: this.types().entrySet()) {
			Integer type_n = entry.getValue().second();
			// Components with a zero count are left out of the listing.
			if (type_n == 0) {
				continue;
			}
			String typeName = entry.getKey();
			Object type = entry.getValue().first();
			typeSum.append("\n" + indent + typeName);
			if (type instanceof MacroLike) {
				// A MacroLike named "bank" used twice prints "bank(2)", and its nested summary is
				// indented by 4 + 4 + 3 = 11 spaces so it lines up after the count.
				String typen_str = "(" + type_n + ")";
				String myident = indent + Strings.repeat(" ", typeName.length() + typen_str.length());
				typeSum.append(typen_str);
				typeSum.append(Utils.indent(myident, ((MacroLike)type).summary()));
			}
			else if (type instanceof MacroCollection) {
				// A collection used once prints only "(", three copies print "(3x"; the extra
				// space in the indent accounts for that difference.
				String typen_str = "(" + (type_n == 1 ? "" : (type_n + "x"));
				String myident = indent + Strings.repeat(" ", typeName.length() + typen_str.length() + 1);
				typeSum.append(typen_str);
				typeSum.append(Utils.indent(myident, ((MacroCollection)type).summary()));
			}
			else {
				throw new IllegalArgumentException("Dont understand type of object: " + type);
			}
		}

		return mmSum + typeSum.toString();

	}

	@Override
	public MemType getMemoryType() {
		// Classification uses the actual algorithm, not the reported one.
		AlgoProps props = AlgoBase.getAlgoProps(this.getActualAlgo());
		return getMemoryType(props);
	}

	/**
	 * isBase is checked before isSeq, so a props object reporting both is AMC; anything that is
	 * neither is AMP.
	 */
	public static MemType getMemoryType(AlgoProps props) {
		if (props.isBase()) {
			return MemType.AMC;
		}
		else if (props.isSeq()) {
			return MemType.AMS;
		}
		return MemType.AMP;
	}

	@Override
	public Integer getResultId() {
		return this.rid;
	}

	public abstract String getAlgo();
	public abstract String getActualAlgo();

	public abstract LinkedHashMap<String, Utils.Pair<Object, Integer>> types();

	/**
	 * Unlike most other methods, zero-count entries keep their key here, mapped to null, so the
	 * result has one key per map entry.
	 */
	public Map<String, Object> getTypes() {
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Utils.Pair<Object, Integer>> entry: this.types().entrySet()) {
			String typeStr = entry.getKey();
			Object type = entry.getValue().first();
			Integer type_n = entry.getValue().second();
			Object tally = null;
			if (type_n != 0) {
				if (type instanceof MacroLike) {
					tally = new MacroTally<>(((MacroLike)type), type_n);
				}
				else if (type instanceof MacroArray) {
					tally = new MacroArrayTally<>(((MacroArray)type), type_n);
				}
				else if (type instanceof Macro2DArray) {
					tally = new Macro2DArrayTally<>(((Macro2DArray)type), type_n);
				}
				else {
					throw new IllegalArgumentException("Dont understand type of object: " + type);
				}
			}
			res.put(typeStr, tally);
		}
		return res;
	}

	/**
	 * Returns the map's values view, so iteration follows the subclass's insertion order.
	 */
	public Collection<Utils.Pair<Object, Integer>> typeAndNums() {
		return this.types().values();
	}

	/**
	 * Compares variability of two objects of same type. Acceptable types:
	 *    MacroLike
	 *    MacroArray
	 *    Macro2DArray
	 */
	@Override
	public Integer compareVariability(MacroLike o1) {

		// Both sides must be the exact same runtime class, which makes the cast and the shared
		// component keys below valid.
		if (this.getClass() != o1.getClass()) {
			throw new EstimatorRuntimeException("Cannot compare variablity of " + this.getClass().getName() + " and " + o1.getClass().getName());
		}

		MemoirMacro other = (MemoirMacro)o1;

		// Ordering is by actual algorithm name, then bank count, then cell count; only when all
		// three tie are the components compared one by one.
		int c = this.getActualAlgo().compareTo(other.getActualAlgo());
		if (c == 0) {
			c = this.getNumBanks().compareTo(other.getNumBanks());
			if (c == 0) {
				c = this.getCellCount()- other.getCellCount();
				if (c == 0) {
					Map<String, Utils.Pair<Object, Integer>> types = this.types();
					Map<String, Utils.Pair<Object, Integer>> otypes = other.types();

					// Walks this object's keys and expects the other map to hold an entry under
					// each one.
					for (String typeStr : types.keySet()) {
						Object type = types.get(typeStr).first();
						Object otype = otypes.get(typeStr).first();

						// A missing component sorts before a present one; two missing ones tie and
						// move on to the next key.
						if (type == null) {
							if ((otype == null)) {
								continue;
							}
							else {
								return -1;
							}
						}
						else if (otype == null) {
							return 1;
						}

						if (type instanceof MacroLike) {
							c = ((MacroLike)type).compareVariability((MacroLike)otype);
						}
						else if (type instanceof MacroArray) {
							c = ((MacroArray)type).compareVariability((MacroArray)otype);
						}
						else if (type instanceof Macro2DArray) {
							c = ((Macro2DArray)type).compareVariability((Macro2DArray)otype);
						}
						else {
							throw new IllegalArgumentException("Dont understand type of object: " + type);
						}

						// The first component that differs decides the result.
						if (c != 0) {
							return c;
						}
					}
				}
			}
		}
		// A final tie is only logged; zero is still returned.
		if (c == 0) {
			LOG.debug("Having a hard time determining variability between\n" + this.summary() + "\n" + other.summary());
		}
		return c;

	}

	@Override
	public void cleanupBeforeReporting() {

		// Caches are cleared before components are cleaned, so the next metric call recomputes
		// from the cleaned components.
		List<AtomicReference<?>> allRefs = this.allRefsToCleanupBeforeReporting();
		for (AtomicReference<?> ref : allRefs) {
			ref.set(null);
		}

		// Recurses into every component, including zero-count ones, skipping only null entries.
		for (Utils.Pair<Object, Integer> pair : this.typeAndNums()) {
			Object type = pair.first();
			if (type == null) {
				continue;
			}
			else if (type instanceof MacroLike) {
					((MacroLike)type).cleanupBeforeReporting();
			} else if (type instanceof MacroCollection) {
					((MacroCollection)type).cleanupBeforeReporting();
			}
			else {
				throw new IllegalArgumentException("Dont understand type of object: " + type);
			}
		}

	}

	@Override
	public Area getArea() {

		// Read and write are separate steps, so two threads may both compute the area; both
		// produce the same value and the last write wins.
		Area area = this.areaRef.get();
		if (area == null) {
			// Starts from the gates of this macro, flops included, times the unit gate area, then
			// adds each component's area scaled by its count.
			area = this.unitArea.getGate().getArea().mult(this.getGateCountWithFlops());
			for (Utils.Pair<Object, Integer> pair : this.typeAndNums()) {
				Object type = pair.first();
				int type_n = pair.second();
				if (type_n == 0) {
					continue;
				}
				Area typeArea = null;
				if (type instanceof MacroLike) {
					typeArea = ((MacroLike)type).getArea();
				}
				else if (type instanceof MacroCollection) {
					typeArea = ((MacroCollection)type).area();
				}
				else {
					throw new IllegalArgumentException("Dont understand type of object: " + type);
				}
				// For example a component of area 5.0 used 4 times adds 20.0.
				area = area.add(typeArea.mult(type_n));
			}
			this.areaRef.set(area);
		}
		return area;

	}

	@Override
	public Area getCellArea() {

		Area area = this.cellAreaRef.get();
		if (area == null) {
			// Cell area starts at zero and counts only component cell areas, without the gate area
			// that getArea adds.
			area = Area.ZERO;
			for (Utils.Pair<Object, Integer> pair : this.typeAndNums()) {
				Object type = pair.first();
				int type_n = pair.second();
				if (type_n == 0) {
					continue;
				}
				Area typeCellArea = null;
				if (type instanceof MacroLike) {
					typeCellArea = ((MacroLike)type).getCellArea();
				}
				else if (type instanceof MacroCollection) {
					typeCellArea = ((MacroCollection)type).cellArea();
				}
				else {
					throw new IllegalArgumentException("Dont understand type of object: " + type);
				}
				area = area.add(typeCellArea.mult(type_n));
			}
			this.cellAreaRef.set(area);
		}
		return area;

	}

	/**
	 * Bits stored per normalised area unit, for example 1024 words of 32 bits over normalised area
	 * 2.0 gives 16384.0.
	 */
	private static double calcDensity(final Words words, final Bits bits, final Area area) {
		return (((double)words.getValue() * (double)bits.getValue()) / area.getNormalizedValue());
	}

	public double getDensity() {
		return MemoirMacro.calcDensity(this.getWords(), this.getBits(), this.getArea());
	}

	public double getCellDensity() {
		return MemoirMacro.calcDensity(this.getWords(), this.getBits(), this.getCellArea());
	}

	@Override
	public Power getStaticPower() {

		// Cached the same way as area: computed once, summed over non-zero-count components scaled
		// by count.
		Power sp = this.spRef.get();
		if (sp == null) {
			sp = Power.ZERO;
			for (Utils.Pair<Object, Integer> pair : this.typeAndNums()) {
				Object type = pair.first();
				int type_n = pair.second();
				if (type_n == 0) {
					continue;
				}
				Power typePower = null;
				if (type instanceof MacroLike) {
					typePower = ((MacroLike)type).getStaticPower();
				}
				else if (type instanceof MacroCollection) {
					typePower = ((MacroCollection)type).staticPower();
				}
				else {
					throw new IllegalArgumentException("Dont understand type of object: " + type);
				}
				sp = sp.add(typePower.mult(type_n));
			}
			this.spRef.set(sp);
		}
		return sp;

	}

	@Override
	public abstract MacroDynamicPower getMacroDynamicPower();

	@Override
	public Latency getLatency() {
		// Only the in, out, ecc and crc flop stages add cycles; for example base latency 2 with
		// flopin 1 and flopout 1 gives 4.
		Latency lat = this.getNonFloppedLatency();
		if (this.flopin != 0) {
			lat = lat.add(Latency.of(this.flopin));
		}
		if (this.flopout != 0) {
			lat = lat.add(Latency.of(this.flopout));
		}
		if (this.flopecc != 0) {
			lat = lat.add(Latency.of(this.flopecc));
		}
		if (this.flopcrc != 0) {
			lat = lat.add(Latency.of(this.flopcrc));
		}
		return lat;
	}

	public abstract Latency getNonFloppedLatency();

	/**
	 * These six accessors all delegate to the subclass's MacroDynamicPower for the given port
	 * capability or its maximum.
	 */
	@Override
	public DynamicPowerBreakup getDynamicPowerBreakupTotal(PortCapability pc) {
		return this.getMacroDynamicPower().getForTotal(pc);
	}

	@Override
	public DynamicPowerBreakup getDynamicPowerBreakupRead(PortCapability pc) {
		return this.getMacroDynamicPower().getForRead(pc);
	}

	@Override
	public DynamicPowerBreakup getDynamicPowerBreakupWrite(PortCapability pc) {
		return this.getMacroDynamicPower().getForWrite(pc);
	}

	@Override
	public Power getMaxDynamicPowerTotal() {
		return this.getMacroDynamicPower().maxForTotal();
	}

	@Override
	public Power getMaxDynamicPowerRead() {
		return this.getMacroDynamicPower().maxForRead();
	}

	@Override
	public Power getMaxDynamicPowerWrite() {
		return this.getMacroDynamicPower().maxForWrite();
	}

	@Override
	public Power getMaxPower() {
		// Adds static power to the largest total dynamic power, not to an averaged one.
		return this.getStaticPower().add(this.getMaxDynamicPowerTotal());
	}

	@Override
	public Frequency maxFrequency() {
		// Keeps the smallest of the components' maximum frequencies, so the slowest component
		// limits the macro; at least one entry is required because next is called without a
		// hasNext check.
		Iterator<Utils.Pair<Object, Integer>> tns = this.typeAndNums().iterator();
		// Zero-count entries take part here as well, unlike the summed metrics.
		Frequency maxF = MemoirMacro.typeMaxFreq(tns.next().first());
		while (tns.hasNext()) {
			Frequency next = MemoirMacro.typeMaxFreq(tns.next().first());
			if (next.compareTo(maxF) < 0) {
				maxF = next;
			}
		}
		return maxF;
	}

	private static Frequency typeMaxFreq(Object type) {
		if (type == null) {
			// A missing component reports the largest frequency so it never lowers the minimum.
			return Frequency.LARGEST;
		}
		else if (type instanceof MacroLike) {
			return ((MacroLike)type).maxFrequency();
		}
		else if (type instanceof MacroCollection) {
			return ((MacroCollection)type).maxFrequency();
		}
		else {
			throw new IllegalArgumentException("Dont understand type of object: " + type);
		}
	}

	@Override
	public Frequency minFrequency() {
		// Keeps the largest of the components' minimum frequencies; a missing component reports
		// zero so it never raises it.
		Iterator<Utils.Pair<Object, Integer>> tns = this.typeAndNums().iterator();
		Frequency minF = MemoirMacro.typeMinFreq(tns.next().first());
		while (tns.hasNext()) {
			Frequency next = MemoirMacro.typeMinFreq(tns.next().first());
			if (next.compareTo(minF) > 0) {
				minF = next;
			}
		}
		return minF;
	}

	private static Frequency typeMinFreq(Object type) {
		if (type == null) {
			return Frequency.ZERO;
		}
		else if (type instanceof MacroLike) {
			return ((MacroLike)type).minFrequency();
		}
		else if (type instanceof MacroCollection) {
			return ((MacroCollection)type).minFrequency();
		}
		else {
			throw new IllegalArgumentException("Dont understand type of object: " + type);
		}
	}

	@Override
	public int getCellCount() {

		// The compound += narrows the double product back to int on each step, dropping any
		// fraction.
		int cc = 0;
		for (Utils.Pair<Object, Integer> pair : this.typeAndNums()) {
			Object type = pair.first();
			int type_n = pair.second();
			if (type_n == 0) {
				continue;
			}
			double count = 0;
			if (type instanceof MacroLike) {
				count = ((MacroLike)type).getCellCount();
			}
			else if (type instanceof MacroCollection) {
				count = ((MacroCollection)type).cellCount();
			}
			else {
				throw new IllegalArgumentException("Dont understand type of object: " + type);
			}
			cc += (count * type_n);
		}
		return cc;

	}

	@Override
	public CellCountBreakup getCellCountBreakup() {

		// Sums each component's breakup scaled by its count, starting from an empty breakup.
		CellCountBreakup ret = new CellCountBreakup();

		for (Map.Entry<String, Utils.Pair<Object, Integer>> entry: this.types().entrySet()) {
			Object type = entry.getValue().first();
			Integer type_n = entry.getValue().second();
			if (type_n == 0) {
				continue;
			}
			CellCountBreakup tccb;
			if (type instanceof MacroLike) {
				tccb = ((MacroLike)type).getCellCountBreakup();
			}
			else if (type instanceof MacroCollection) {
				tccb = ((MacroCollection)type).cellCountBreakup();
			}
			else {
				throw new IllegalArgumentException("Dont understand type of object: " + type);
			}
			ret = ret.add(tccb.mult(type_n));
		}

		return ret;

	}

	/**
	 * Every sub-port capability must have a total dynamic breakup; any missing ones are listed in
	 * one warning and the check fails.
	 */
	private boolean checkMacroDynamicPowerTotalOkForActivity() {
		MacroDynamicPower mdp = this.getMacroDynamicPower();
		List<PortCapability> missing = Utils.newArrList();
		Set<PortCapability> subPorts = this.getPortCapability().subPortCaps();
		for (PortCapability pc : subPorts) {
			if (mdp.getForTotal(pc) == null) {
				missing.add(pc);
			}
		}
		if (missing.size() > 0) {
			LOG.warn("Algo " + this.getActualAlgo() + " has missing power for: " + missing);
			return false;
		}
		return true;
	}

	@Override
	public ActivityBreakup getActivityBreakup() {
		// Returns null rather than a partial breakup when the power data is incomplete.
		if (this.checkMacroDynamicPowerTotalOkForActivity()) {
			return new ActivityBreakup(this.getPortCapability(),
								   	   this.getAf(),
								   	   this.getCellCountBreakup(),
								   	   this.getMacroDynamicPower());
		}
		return null;
	}

	@Override
	public Power getActvityDynamicPowerTotal() {
		if (this.checkMacroDynamicPowerTotalOkForActivity()) {
			// Probability-weighted average of total dynamic power, for example probabilities 0.5
			// and 0.5 on powers 10 and 20 give 15.
			Map<PortCapability, Double> probs = this.getAf().getProbs(this.getPortCapability());
			Power avg = Power.ZERO;
			for (PortCapability pc : probs.keySet()) {
				avg = avg.add(this.getDynamicPowerBreakupTotal(pc).totalPower().mult(probs.get(pc)));
			}
			return avg;
		}
		return null;
	}

	@Override
	public Double getGateCount() {

		// Starts from the fixed NUM_GATES_FOR_MM base and adds each component's gates times its
		// count.
		double gates = NUM_GATES_FOR_MM;
		for (Utils.Pair<Object, Integer> pair : this.typeAndNums()) {
			Object type = pair.first();
			int type_n = pair.second();
			if (type_n == 0) {
				continue;
			}
			double typeGates = 0;
			if (type instanceof MacroLike) {
				typeGates = ((MacroLike)type).getGateCount();
			}
			else if (type instanceof MacroCollection) {
				typeGates = ((MacroCollection)type).gateCount();
			}
			else {
				throw new IllegalArgumentException("Dont understand type of object: " + type);
			}
			gates += (typeGates * type_n);
		}

		return gates;
	}

	@Override
	public Double getGateCountWithFlops() {
		// AMC macros get no flop gates; every other type adds them, and the result is recomputed
		// on each call.
		this.gateCountWithFlops = this.getGateCount() + (this.getMemoryType().equals(MemType.AMC) ? 0 : this.getAdditionalGatesDueToFlops());
		return this.gateCountWithFlops;
	}

    private Double getAdditionalGatesDueToFlops() {

    	// Each flop is costed at a fixed 20 gates; every enabled stage multiplies its count by
    	// this and by a flop width.
    	final double GATES_PER_FLOP = 20;

		double gates = 0;
        if (this.flopin > 0) {
        	// Input and output flop widths come from PortCapability, based on the port setup, lg
        	// of the word count and the bit width.
        	gates += this.flopin * GATES_PER_FLOP * PortCapability.getNumFlopsForFlopIn(this.portCapability, Utils.lg(this.words.getValue()), this.bits.getValue());
        }
        if (this.flopmem > 0) {
        	gates += this.flopmem * GATES_PER_FLOP * this.getAdditionalFlopsDueToFlopmemOrFlopcmd(true);
        }
        if (this.flopcmd > 0) {
        	gates += this.flopcmd * GATES_PER_FLOP * this.getAdditionalFlopsDueToFlopmemOrFlopcmd(false);
        }
        if (this.flopout > 0) {
        	gates += this.flopout * GATES_PER_FLOP * PortCapability.getNumFlopsForFlopOut(this.portCapability, Utils.lg(this.words.getValue()), this.bits.getValue());
        }
        if (this.flopecc > 0) {
        	// ECC and CRC flops each cover bits + lg(words) + 1; with bits 32, lg 10 and flopecc 1
        	// that is 20 × 43 = 860 gates.
        	gates += this.flopecc * GATES_PER_FLOP * (this.bits.getValue() + Utils.lg(this.words.getValue()) + 1);
        }
        if (this.flopcrc > 0) {
        	gates += this.flopcrc * GATES_PER_FLOP * (this.bits.getValue() + Utils.lg(this.words.getValue()) + 1);
        }
        if (this.flopdmem > 0) {
        	// The dmem stage counts flops the same way as flopmem, and dout the same way as
        	// flopout.
        	gates += this.flopdmem * GATES_PER_FLOP * this.getAdditionalFlopsDueToFlopmemOrFlopcmd(true);
        }
        if (this.flopdout > 0) {
        	gates += this.flopdout * GATES_PER_FLOP * PortCapability.getNumFlopsForFlopOut(this.portCapability, Utils.lg(this.words.getValue()), this.bits.getValue());
        }
    	return gates;

    }

    @SuppressWarnings("unchecked")
    public Double getAdditionalFlopsDueToFlopmemOrFlopcmd(Boolean isFlopMem) {

        // Counts flops across every non-zero-count component; for a collection each tally is
        // counted by its own count and macro.
        double flops = 0;

        for (Map.Entry<String, Utils.Pair<Object, Integer>>entry : this.types().entrySet()){
        	String typeName = entry.getKey();
        	Integer type_n = entry.getValue().second();
        	if (type_n == 0) {
        		continue;
        	}
        	Object type = entry.getValue().first();
        	if (type instanceof MacroLike) {
        		MacroLike ml = (MacroLike)type;
        		// An entry named "type1" counts only its bits when flopMem is asked for; otherwise
        		// lg(words) + bits + 2. For example 2 copies of 16 bits with lg 8 give 32 or 2 ×
        		// 26 = 52.
        		flops += (typeName.equals("type1") && isFlopMem) ? (double)(type_n * ml.getBits().intValue()) : type_n*(Utils.lg(ml.getWords().intValue()) + ml.getBits().intValue() + 2);
        	}
        	else if (type instanceof MacroCollection) {
        		// The unchecked cast assumes a collection's tallies are MacroTally objects.
        		for (MacroTally<?> tally : (List<MacroTally<?>>)((MacroCollection)type).getMacroTallies()) {
        			flops += (typeName.equals("type1") && isFlopMem) ? (double)(tally.getCount() * tally.getMacro().getBits().intValue()) :
        																tally.getCount() * (Utils.lg(tally.getMacro().getWords().intValue()) + tally.getMacro().getBits().intValue() + 2);
        		}
        	}
        	else {
    			throw new IllegalArgumentException("Dont understand type of object: " + type);
        	}
        }
        return flops;
    }

    @Override
    public Comparable<?> extractProperty(String propName) {
		// Looks the property up through the getters gathered in gettersMap.
		return Utils.extractProperty(this,
									 MemoirMacro.gettersMap,
									 propName);

    }

    @Override
	public RefreshUtils.RefreshFrequency blockingRefreshFrequency(boolean dlpr) {
		// Keeps the entry whose refresh frequency compares lowest, zero-count entries included;
		// like maxFrequency it needs at least one entry.
		Iterator<Utils.Pair<Object, Integer>> tns = this.typeAndNums().iterator();
		RefreshUtils.RefreshFrequency rF = MemoirMacro.typeRefFreq(tns.next().first(), dlpr);
		while (tns.hasNext()) {
			RefreshUtils.RefreshFrequency next = MemoirMacro.typeRefFreq(tns.next().first(), dlpr);
			if (next.compareTo(rF) < 0) {
				rF = next;
			}
		}
		return rF;
	}

	private static RefreshUtils.RefreshFrequency typeRefFreq(Object type, boolean dlpr) {
		if (type == null) {
			// A missing component contributes a refresh frequency of 0.0.
			return new RefreshUtils.RefreshFrequency(0.0);
		}
		else if (type instanceof MacroLike) {
			return ((MacroLike)type).blockingRefreshFrequency(dlpr);
		}
		else if (type instanceof MacroCollection) {
			return ((MacroCollection)type).blockingRefreshFrequency(dlpr);
		}
		else {
			throw new IllegalArgumentException("Dont understand type of object: " + type);
		}
	}

	/**
	 * Uses the dlpr flag captured from the context at construction.
	 */
	public RefreshUtils.RefreshFrequency getRefreshFrequency() {
		return this.blockingRefreshFrequency(this.dlpr);
	}

	@Override
	public Frequency getMaxFrequency() {
		return this.maxFrequency();
	}

	@Override
	public String toString() {
		// Printing calls getGateCountWithFlops, which recomputes gates and overwrites the stored
		// gate count.
		return "MemoirMacro(portCapability=" + this.getPortCapability() + ", frequency=" + this.getFrequency() + ", words=" + this.getWords() +
			   ", bits=" + this.getBits() + ", af=" + this.getAf() + ", dlpr=" + this.isDlpr() + ", flopin=" + this.getFlopin() +
			   ", flopout=" + this.getFlopout() + ", flopecc=" + this.getFlopecc() + ", flopcrc=" + this.getFlopcrc() + ", flopcmd=" + this.getFlopcmd() +
			   ", flopmem=" + this.getFlopmem() + ", flopdmem=" + this.getFlopdmem() + ", flopdout=" + this.getFlopdout() + ", cgflopi=" + this.getCgflopi() +
			   ", cgflopo=" + this.getCgflopo() + ", cgflope=" + this.getCgflope() + ", cgflopm=" + this.getCgflopm() + ", cgflopc=" + this.getCgflopc() +
			   ", ecc=" + this.getEcc() + ", rid=" + this.getRid() + ", gateCountWithFlops=" + this.getGateCountWithFlops() + ", unitArea=" + this.unitArea +
			   ", areaRef=" + this.areaRef + ", cellAreaRef=" + this.cellAreaRef + ", spRef=" + this.spRef + ")";
	}

}

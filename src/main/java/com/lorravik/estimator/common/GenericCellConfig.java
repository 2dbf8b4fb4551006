/*
 * Holds cell equations for each library, keyed by port capability. They are read from a JSON
 * config that Jackson maps into UnNormalized, which the constructor then converts to typed keys
 * and equations. getSuperPackedCells tries every library that has an equation for the requested
 * port capability and sizes a super-packed cell with getSuperPackedCell. It then groups the
 * results by latency. Cell building goes through generateCell, createNewCell and verify, which
 * reject sizes or frequencies outside the equation's limits and otherwise build a Cell2 whose area
 * and power come from the equation's models. Each step returns its result paired with a Diag in an
 * RV, and callers merge those diagnostics upward.
 */
package com.lorravik.estimator.common;

import static com.lorravik.common.filter.FilterUtils.filterPasses;
import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.ceil;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedHashSet;

import com.lorravik.common.filter.Filter;
import com.lorravik.common.filter.IFilterable;
import com.lorravik.common.libmgr.DerateLib;
import com.lorravik.common.libmgr.ReadVendorTechConfigFile;
import com.lorravik.common.util.AlgoCommon;
import com.lorravik.common.util.MiscUtils;
import com.lorravik.estimator.common.Diag.Msg;

import java.io.File;
import java.io.Reader;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ToString
@EqualsAndHashCode
public class GenericCellConfig implements Serializable {
	final private static Logger L = LoggerFactory.getLogger(GenericCellConfig.class);

	/**
	 * Every cell built by createNewCell gets this read delay, so all super-packed cells from this
	 * class share one latency bucket unless SuperPackedCell changes it.
	 */
	public static final Latency FIXED_LATENCY = Latency.of(2);

	@Getter
	private final String eqnConfigFile;

	@Getter
	private final UnitArea unitArea;

	// eqnLib ==> [ PortCap => CellEquation ]
	private final LinkedHashMap<String, LinkedHashMap<PortCapability, CellEquation>> config;

	/**
	 * One shared instance is returned by verify and by createNewCell on success; callers here only
	 * read it through _addAll.
	 */
	private static final Diag EMPTY_DIAG = Diag.NEW_EMPTY();

	/**
	 * Returns the field itself, so changes made through it alter this config, including what
	 * getEqnLibs and derate see.
	 */
	public LinkedHashMap<String, LinkedHashMap<PortCapability, CellEquation>> config() {
		return config;
	}

	/**
	 * Merges the port capabilities of all libraries, in library order; a capability offered by
	 * several libraries appears once.
	 */
	public Set<PortCapability> allPortCaps() {
		Set<PortCapability> ret = newLinkedHashSet();
		for (LinkedHashMap<PortCapability, CellEquation> v : config.values()) {
			ret.addAll(v.keySet());
		}
		return ret;
	}


	/**
	 * Library order and per-library entry order follow the parsed JSON because LinkedHashMaps are
	 * used throughout; if two port-cap strings parse to equal PortCapability keys, the later
	 * equation replaces the earlier one.
	 */
	public GenericCellConfig(
			UnNormalized un,
			String eqnConfigPath) {

		this.eqnConfigFile = eqnConfigPath;

		this.config = new LinkedHashMap<>();

		this.unitArea = un.unitArea == null ? null : new UnitArea(un.unitArea);

		for (Entry<String, LinkedHashMap<String, CellEquation.UnNormalized>> entry : un.config.entrySet()) {
			final LinkedHashMap<PortCapability, CellEquation> pc2ce = new LinkedHashMap<PortCapability, CellEquation>();
			for (Entry<String, CellEquation.UnNormalized> entry2 : entry.getValue().entrySet()) {
				final PortCapability pc = PortCapability.portCap(entry2.getKey());
				final CellEquation ce = new CellEquation(entry2.getValue());
				pc2ce.put(pc, ce);
			}
			this.config.put(entry.getKey(), pc2ce);
		}

	}

	/**
	 * Returns null for a null or empty path; unknown JSON properties are ignored, and any read,
	 * parse or conversion failure surfaces as a RuntimeException wrapping the cause.
	 */
	public static GenericCellConfig fromFile(String path) {

		GenericCellConfig gcc = null;

		if (path == null || path.compareTo("") == 0) {
			return null;
		}

		try {
			final Reader r = ReadVendorTechConfigFile.getConfigReader(path);
			final UnNormalized un = new ObjectMapper()
					  .configure(
									  DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
					  		false)
					  .readValue(r, UnNormalized.class);
			MiscUtils.CloseReader(r);
	  	gcc = new GenericCellConfig(un, path);

		} catch (Exception e) { throw new RuntimeException(e); }

		return gcc;
	}

	/**
	 * Key view of the live map, in config order.
	 */
	public Collection<String> getEqnLibs() {
		return config.keySet();
	}


	// Generate all relatively simple super packed cells that can be used to
	// store a memory that fits in (pc, f, w, b)
	public RV<HashMap<Latency, List<GeneralSuperPackedCell>>> getSuperPackedCells(
			PortCapability pc,
			Frequency f, Words w, Bits b,
			WSPType wspt,
			Filter lf,
			Filter cf,
			File uc,
			File ec,
			Integer flopmem,
			Integer flopcmd) {

		final List<GeneralSuperPackedCell> lspc = newArrList();
		Diag diag = Diag.NEW_EMPTY();

		// Set when any library has an equation for pc, even if lf then rejects it, so
		// PC_FILTERED_ALL_CELLS is reported only when no library supports pc at all.
		boolean portCapFound = false;

		for (final String libName: getEqnLibs()) {

			// Never null here, because libName comes from the same map's keys.
			final Map<PortCapability, CellEquation> libEqns = config().get(libName);

			final CellEquation ce = libEqns.get(pc);

			if (ce != null) portCapFound = true;

			if (ce != null && filterPasses(lf, ce)) {

				final RV<GeneralSuperPackedCell> spc = getSuperPackedCell(
						libName, ce, pc, f, w, b, wspt, cf, flopmem, flopcmd);
				if (spc.rv() != null) lspc.add(spc.rv());
				diag._addAll(spc.diag());
			}
		}

		if (!portCapFound) diag._add(Msg.PC_FILTERED_ALL_CELLS, pc.externalUserString());

		// Buckets cells by latency; the first cell of a latency creates its list, and later ones
		// are appended in library order.
		final HashMap<Latency, List<GeneralSuperPackedCell>> ret = newHashMap();

		for (GeneralSuperPackedCell spc: lspc) {

			final Latency lat = spc.getLatency();
			List<GeneralSuperPackedCell> spcsForLat = ret.get(lat);
			if (spcsForLat == null) {
				spcsForLat = arrList(spc);
				ret.put(lat, spcsForLat);
			} else {
				spcsForLat.add(spc);
			}
		}

		return RV.of(ret, diag);
	}

	public RV<GeneralSuperPackedCell> getSuperPackedCell(
			String libName,
			CellEquation ce,
			PortCapability pc, Frequency f, Words w, Bits b,
			WSPType wspt,
			Filter cf,
			Integer flopmem,
			Integer flopcmd) {

		// Number of word-stacked sub-cells needed, e.g. w=3000 with maxWords=1024 gives
		// ceil(3000/1024)=3; NOWSP allows only 1, and POTWSP lets AlgoCommon recompute the factor.
		int wspf = ceil(w.intValue(), ce.getMaxWords().intValue());
		switch (wspt) {
		case NOWSP: if (wspf != 1) {
			return RV.of(null, Diag.of(Msg.WORDS_TOO_BIG, w));
		} break;
		case POTWSP: wspf = AlgoCommon.potwspSuperPackingFactor(w.intValue(), wspf); break;
		default: break;
		}

		// Sub-cell width and depth are split evenly, e.g. b=72 with maxBits=64 gives bspf=2 and
		// bp=ceil(72/2)=36, and w=3000 with wspf=3 gives wp=1000.
		int bspf = ceil(b.intValue(), ce.getMaxBits().intValue());
		Words wp = new Words(ceil(w.intValue(), wspf));
		Bits bp = new Bits(ceil(b.intValue(), bspf));

		// unequal superpacking
		final Words minw = ce.getMinWords();
		// If the even split falls under the equation's minimum, the sub-cell is grown to the
		// minimum and the factor is recomputed, e.g. w=100 with minWords=128 gives wp=128 and
		// wspf=ceil(100/128)=1.
		if (minw.compareTo(wp) > 0) {
			wp = minw;
			wspf = ceil(w.intValue(), wp.intValue());
		}

		final Bits minb = ce.getMinBits();
		// Same for bits, e.g. bp=36 with minBits=40 gives bp=40 and bspf=ceil(72/40)=2.
		if (minb.compareTo(bp) > 0) {
			bp = minb;

			bspf = ceil(b.intValue(), bp.intValue());
		}

		GeneralSuperPackedCell spc = null;
		Diag diag = Diag.NEW_EMPTY();

		// The sub-cell dimensions (wp, bp), not the full memory, are checked against the equation
		// by generateCell.
		final RV<Cell> c = generateCell(libName, pc, f, wp, bp);

		// The cell filter is applied to the single sub-cell; diagnostics from generation are kept
		// whether or not the cell passes.
		if (c.rv() != null && filterPasses(cf, (IFilterable) c.rv())) {
			spc = new SuperPackedCell(c.rv(), wspf, bspf, flopmem, flopcmd);
		}

		diag._addAll(c.diag());

		return RV.of(spc, diag);
	}


	// Generate all "suitable" cells to store a memory that fits in (pc, f, w, b)
	public RV<Set<Cell>> generateCells(PortCapability pc, Frequency f, Words w, Bits b) {
		// A HashSet, so the result has no library order; libraries whose equation rejects the
		// request add only diagnostics.
		Set<Cell> cset = new HashSet<Cell>();
		Diag diag = Diag.NEW_EMPTY();
		for (Entry<String, LinkedHashMap<PortCapability, CellEquation>> libentry : config.entrySet()) {
			if (libentry.getValue().containsKey(pc)) {
				final RV<Cell> cell = createCell(libentry.getKey(), pc, libentry.getValue().get(pc), f, w, b);
				if (cell.rv() != null) cset.add(cell.rv());
				diag._addAll(cell.diag());
			}
		}
		return RV.of(cset, diag);

	}

	// Generate one Cell to store a memory that fits in (pc, f, w, b)
	public RV<Cell> generateCell(String libname, PortCapability pc, Frequency f, Words w, Bits b) {
		// Precondition: libname must be a configured library and pc must have an equation in it.
		final CellEquation ce = config.get(libname).get(pc);
		return createCell(libname, pc, ce, f, w, b);
	}

	final private RV<Cell> createCell(String libname, PortCapability pc, CellEquation ce, Frequency f, Words w, Bits b) {
		return createNewCell(libname, pc, ce, f, w, b);
	}

	private RV<Cell> createNewCell(String key, PortCapability pc, CellEquation celleq, Frequency f, Words w, Bits b) {
		// On the first failed limit, no cell is built and only that diagnostic is returned.
		final Diag d = verify(celleq, f, w, b);
		if (!d.hasNothing()) return RV.of(null, d);

		final Cell2 c = new Cell2();

		// Name is library, words and bits, e.g. library "lib" with 128 words and 40 bits gives
		// "lib_128x40"; it is used for both name fields.
		final String name = key + "_" + w.intValue() + "x" + b.intValue();
		c.setName(name);
		c.setMemoirName(name);
		c.setWords(w);
		// Modelled as a single bank whose sub-cell holds all the words.
		c.setSubCellCount(BankCount.ONE);
		c.setSubCellWords(w);
		c.setBits(b);
		final Area a = celleq.getAreaModel().calculateArea(w, b);
		c.setArea(a);
		c.setMaxFrequency(celleq.getMaxFrequency());
		c.setMinFrequency(celleq.getMinFrequency());
		c.setPortCapability(pc);
		c.setPower(generateCellPower(celleq, pc, f, w, b));

		// These feature flags and granularities are fixed for every generated cell: writes are per
		// bit, and reads return the full width.
		c.setPowerGated(true);
		c.setRegisteredReadData(true);
		c.setRegisteredWriteData(true);
		c.setEccBitsPresent(true);
		c.setBistPresent(true);
		c.setRedundancyPresent(true);
		c.setReadDelayCycles(FIXED_LATENCY);
		c.setWriteGranularity(new Bits(1));
		c.setReadGranularity(new Bits(b.intValue()));
		return RV.of(c, EMPTY_DIAG);
	}

	/**
	 * Limits are checked in this order: max and min frequency, then words, then bits; only the
	 * first failure is reported. Values equal to a limit pass.
	 */
	private Diag verify (CellEquation celleq, Frequency f, Words w, Bits b) {
		if (f.compareTo(celleq.getMaxFrequency()) > 0) {
			return Diag.of(Msg.MAXF_FILTERED_ALL_CELLS, f);
		}
		if (f.compareTo(celleq.getMinFrequency()) < 0) {
			return Diag.of(Msg.MINF_FILTERED_ALL_CELLS, f);
		}
		if (w.compareTo(celleq.getMaxWords()) > 0) {
			return Diag.of(Msg.WORDS_TOO_BIG, w);
		}
		if (w.compareTo(celleq.getMinWords()) < 0) {
			return Diag.of(Msg.WORDS_TOO_SMALL, w);
		}
		if (b.compareTo(celleq.getMaxBits()) > 0) {
			return Diag.of(Msg.BITS_TOO_BIG, b);
		}
		if (b.compareTo(celleq.getMinBits()) < 0) {
			return Diag.of(Msg.BITS_TOO_SMALL, b);
		}
		return EMPTY_DIAG;
	}

	private CellPower generateCellPower(CellEquation celleq, PortCapability pc, Frequency f, Words w, Bits b) {
		final Power staticPower = celleq.getStaticPowerModel().calculatePower(w, b);
		final Power readPower = celleq.getDynamicReadPowerModel().calculatePower(w, b);
		final Power writePower =  celleq.getDynamicWritePowerModel().calculatePower(w, b);
		final Pvtf pvtf = celleq.getPvtf();

		// Dynamic power is keyed by single-operation port capabilities, with NOOP at zero; all
		// three powers depend only on words and bits.
		final HashMap<PortCapability, Power> dynpowerenum = new HashMap<PortCapability, Power>();
		dynpowerenum.put(PortCapability.portCap("NOOP"), Power.ZERO);
		dynpowerenum.put(PortCapability.portCap("1R"), readPower);
		dynpowerenum.put(PortCapability.portCap("1W"), writePower);

		final DynamicPower dyn = DynamicPower.fromMap(dynpowerenum);

		return new CellPower(staticPower, dyn, pvtf);
	}


	/**
	 * A derate entry applies to every library whose name contains its key, or to all libraries for
	 * "*". Only the derate map of the matching key is applied. A library matched
	 * by several keys is derated once per match, so the effects compound.
	 */
	public void derate(DerateLib drLib) {
		for (final String libname : config.keySet()) {
			for (final String matchlibname : drLib.getDeratelib().keySet()) {
				if (libname.contains(matchlibname) || matchlibname.contentEquals("*")) {
					for (final PortCapability pc : config.get(libname).keySet()) {
						final CellEquation ce = config.get(libname).get(pc);
						ce.derate(drLib.getDeratelib().get(matchlibname));
					}
				}
			}
		}
	}

	/**
	 * Raw JSON shape: library name to port-capability string to unparsed equation; the no-arg
	 * constructor and public fields let Jackson fill it.
	 */
	@NoArgsConstructor
	@AllArgsConstructor
	@EqualsAndHashCode
	public static class UnNormalized {

		public LinkedHashMap<String, LinkedHashMap<String, CellEquation.UnNormalized>> config;

		public UnitArea.UnNormalized unitArea;

	}

}

/*
 * Builds compound pseudo-library macros for one port capability by asking the algo runner for
 * super-packed pseudo cells across pumping factors, sub-packing factors and bank multiples, then
 * grouping them per latency. getMacros first resolves the joined library and cell filters through
 * one cache, folds the request into an immutable key and looks it up in a second cache whose
 * loader runs genMacrosByStriding. That loader walks the FMulInp set; genMacrosBySubPacking walks
 * sub-packing factors; genMacrosForOneSubpf fetches cells; addSpCells wraps each cell into a macro
 * inside a per-latency aggregator. Diagnostics from every fetch are merged into one Diag returned
 * with the sorted lists.
 */
package com.lorravik.estimator.algo;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.filter.CellFilter;
import com.lorravik.common.filter.Filter;
import com.lorravik.common.filter.LibFilter;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.aggregate.AggregatorFactory;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.FMulInp;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.CompoundLibraryMacro.PumpingFactor;
import com.lorravik.estimator.common.CompoundPseudoLibraryMacro;
import com.lorravik.estimator.common.CostFunction;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.GeneralSuperPackedCell;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.common.Roles;
import com.lorravik.estimator.common.TypeProps;
import com.lorravik.estimator.common.WSPType;
import com.lorravik.estimator.common.Words;

import static com.lorravik.estimator.common.Words.MIN_WORDS;

import java.beans.ConstructorProperties;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import lombok.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class A_CM_Pseudo extends AlgoBase<CompoundPseudoLibraryMacro> {
	private static final Logger L = LoggerFactory.getLogger(A_CM_Pseudo.class);

	private final PortCapability portCap;
	/**
	 * Keyed by the whole generation context so identical requests reuse already generated macros;
	 * its loader is genMacrosByStriding.
	 */
	private final Cache<MyAlgoContext, RV<HashMap<Latency, List<CompoundPseudoLibraryMacro>>>> mem;
	/**
	 * Maps raw filter inputs to the joined (library filter, cell filter) pair that becomes part of
	 * the macro cache key.
	 */
	private final Cache<FilterContext, Pair<Filter, Filter>> memF;
	/**
	 * Every pumping-factor and port-capability combination derived from portCap, fixed at
	 * construction.
	 */
	private final Set<FMulInp> fMulInps;

    @Value
    private static class MyAlgoContext {
        Frequency forig;
        Words wl;
        Bits bl;
        BankCount lpbc;
        CostFunction c;
        WSPType wspt;
        boolean ns, fm;
        Filter lf, cf;
        File uc, ec;
        private final boolean dlpr;
        private final Integer flopmem;
        private final Integer flopcmd;
        
        @ConstructorProperties({"forig", "wl", "bl", "lpbc", "c", "wspt", "ns", "fm", "lf", "cf", "uc", "ec", "dlpr",
                "flopmem", "flopcmd"})
        public MyAlgoContext(Frequency forig, Words wl, Bits bl, BankCount lpbc, CostFunction c, WSPType wspt,
                             boolean ns, boolean fm, Filter lf, Filter cf,
                             File uc, File ec, boolean dlpr, Integer flopmem, Integer flopcmd) {
            this.forig = forig;
            this.wl = wl;
            this.bl = bl;
            this.lpbc = lpbc;
            this.c = c;
            this.wspt = wspt;
            this.ns = ns;
            this.fm = fm;
            this.lf = lf;
            this.cf = cf;
            this.uc = uc;
            this.ec = ec;
            this.dlpr = dlpr;
            this.flopmem = flopmem;
            this.flopcmd = flopcmd;
        }
    }

	/**
	 * Cache key for the filter join; requests with equal roles and filters reuse the same joined
	 * pair.
	 */
	@Value
	private static class FilterContext {
		Roles roles;

		LibFilter ul, el, lf;
		CellFilter cf;

		@ConstructorProperties({"roles", "ul", "el", "lf", "cf"})
		public FilterContext(Roles roles, LibFilter ul, LibFilter el,
				LibFilter lf, CellFilter cf) {
			super();
			this.roles = roles;
			this.ul = ul;
			this.el = el;
			this.lf = lf;
			this.cf = cf;
		}
	}

	public A_CM_Pseudo(PortCapability portCap) {
		this.portCap = portCap;
		fMulInps = FMulInp.getAllFMulInps(portCap);
		// No runner is supplied here, so neither cache is built.
		mem = null;
		memF = null;
	}

	public A_CM_Pseudo(AlgoRunner algoRunner, PortCapability portCap) {
		super(algoRunner);
		this.portCap = portCap;

		fMulInps = FMulInp.getAllFMulInps(portCap);

		// The cache name carries the port capability summary, giving each port capability its own
		// cache.
		mem = this.algoRunner.newCache("A_CM_PSEUDO_" + portCap.summary(), true,
				new CacheLoader<MyAlgoContext, RV<HashMap<Latency, List<CompoundPseudoLibraryMacro>>>>() {
					@Override
					public RV<HashMap<Latency, List<CompoundPseudoLibraryMacro>>> load(
                            MyAlgoContext ax) {
						return genMacrosByStriding(ax);
					}
				});

		memF = this.algoRunner
				.newCache(
						"A_CM_PSEUDO_" + portCap.summary() + "_filter",
						false,
						new CacheLoader<FilterContext, Pair<Filter, Filter>>() {
							@Override
							public Pair<Filter, Filter> load(FilterContext key)
									throws Exception {
								// Library filters ul, el and lf are ANDed under the roles; the
								// cell filter is joined the same way below.
								Filter lf = LibFilter
										.joinMatchingFiltersByAnd(key.roles,
												key.ul, key.el, key.lf);
								Filter cf = CellFilter.joinMatchingFiltersByAnd(
										key.roles, key.cf);
								return Pair.of(lf, cf);
							}
						});
	}

	@Override
	public AlgoProps algoProps() {
		return new AlgoProps("A_CM_" + portCap, portCap, true,
				Utils.arrList("LIB", "PSEUDO"), new ArrayList<String>(0),
				Utils.arrList(new TypeProps("CM_" + portCap, new Roles("BASE"))));
	}

	@Override
	public RV<HashMap<Latency, List<CompoundPseudoLibraryMacro>>> getMacros(
			AlgoContext ax) {
		// Generic libraries produce no pseudo macros, so an empty map with a diagnostic is
		// returned before any cache lookup.
		if (algoRunner.getLibh().isGeneric) {
			return RV.of(
					new HashMap<Latency, List<CompoundPseudoLibraryMacro>>(),
					Diag.of(Diag.Msg.EQN_LIBS_DONT_SUPPORT_PSEUDO, portCap));
		}

		// Filters are resolved first because the joined pair is part of the macro cache key built
		// below.
		FilterContext fx = new FilterContext(ax.roles, ax.ul.toLibFilter(),
				ax.el.toLibFilter(), ax.lf, ax.cf);
		Pair<Filter, Filter> pff = memF.getUnchecked(fx);
		// When ns is true, sub-packing is limited to a factor of 1 in genMacrosBySubPacking.
		boolean ns = A_CM.calcNS(ax.subpt, ax.roles);
		MyAlgoContext max = new MyAlgoContext(ax.f, ax.w, ax.b, ax.lpbc, ax.c, ax.wspt,
				ns, ax.fm, pff.first(), pff.second(), ax.uc, ax.ec, ax.dlpr, ax.flopStage.getflopmem(), ax.flopStage.getflopcmd());
		// On a miss, Guava runs the loader; exceptions from it surface wrapped in an unchecked
		// exception.
		return mem.getUnchecked(max);
	}

	private RV<HashMap<Latency, List<CompoundPseudoLibraryMacro>>> genMacrosByStriding(
            MyAlgoContext ax) {
		Diag diag = Diag.NEW_EMPTY();
		HashMap<Latency, Aggregator<CompoundPseudoLibraryMacro>> aggrs = Utils
				.newHashMap();

		// pumped variants are only considered when fm is set
		for (FMulInp fmulInp : fMulInps) {
			if (!ax.fm && !PumpingFactor.ONE.equals(fmulInp.getPf())) {
				continue;
			}
			// Each surviving input supplies its own pumping factor plus separate fmul and cell
			// port capabilities.
			genMacrosBySubPacking(aggrs, diag, ax, fmulInp.getPf(),
					fmulInp.getFmulPC(), fmulInp.getCellPC());
		}

		HashMap<Latency, List<CompoundPseudoLibraryMacro>> ret = Utils
				.newHashMap();
		for (Entry<Latency, Aggregator<CompoundPseudoLibraryMacro>> e : aggrs
				.entrySet()) {
			// Latencies that never produced a cell have no aggregator and are absent from the
			// result.
			ret.put(e.getKey(), e.getValue().toSortedList());
		}
		return RV.of(ret, diag);
	}

	private void genMacrosBySubPacking(
			HashMap<Latency, Aggregator<CompoundPseudoLibraryMacro>> aggrs,
			Diag diag, MyAlgoContext ax, PumpingFactor pf,
			PortCapability fmulPC, PortCapability cellPC) {
		// Every subpf from 1 to maxsubpf is tried, so ns forces a single pass at subpf 1.
		int maxsubpf = (ax.ns) ? 1 : maxPossibleSubpf(ax.wl, ax.bl);

		// Operating frequency after pumping the original frequency by pf.
		Frequency opf = PumpingFactor.getPumpedFrequency(ax.forig, pf);

		int subpf = 1;
		do { // do-while loop so that it executes at least once
			genMacrosForOneSubpf(subpf, aggrs, diag, ax, pf, opf, fmulPC,
					cellPC);
		} while (++subpf <= maxsubpf);
	}

	private int maxPossibleSubpf(Words words, Bits bits) {
		// s1 caps the packed width in bits; s2 caps by word count with integer division, e.g. 100
		// words and MIN_WORDS 11 give 100 / 10 = 10.
		int s1 = AlgoRunnerUtils.MAX_BITS_FOR_SUB_PACKING / bits.intValue();
		int s2 = words.intValue() / (MIN_WORDS.intValue() - 1);
		// NOTE :: max should atleast be 1
		return Math.max(1, Math.min(Integer.MAX_VALUE, Math.min(s1, s2)));

	}

	/**
	 * Wraps each returned cell into a macro that records subpf and bsubpf, creating a latency's
	 * aggregator on first use, ordered by the cost function's comparator.
	 */
	private void addSpCells(
			int subpf,
			int bsubpf,
			HashMap<Latency, Aggregator<CompoundPseudoLibraryMacro>> aggrs,
			Diag diag, MyAlgoContext ax,
			PumpingFactor pf, Frequency opf,
			RV<HashMap<Latency, List<GeneralSuperPackedCell>>> spCellsPerLat) {
		for (Entry<Latency, List<GeneralSuperPackedCell>> e : spCellsPerLat
				.rv().entrySet()) {
			Aggregator<CompoundPseudoLibraryMacro> aggrForLat = aggrs.get(e
					.getKey());
			if (aggrForLat == null) {
				aggrForLat = AggregatorFactory.<CompoundPseudoLibraryMacro> newInstanceEqualsEquiv(
						1, ax.c.getComparator((CompoundPseudoLibraryMacro) null, true));
				aggrs.put(e.getKey(), aggrForLat);
			}

			for (GeneralSuperPackedCell spCell : e.getValue()) {
				aggrForLat.add(new CompoundPseudoLibraryMacro(algoRunner,
						portCap, ax.forig, pf, opf, ax.wl, ax.bl, subpf,
						ax.lpbc, bsubpf, spCell));
			}
		}
		// The fetch's diagnostics are merged after all its cells are added.
		diag._addAll(spCellsPerLat.diag());
	}

	private void genMacrosForOneSubpf(
			int subpf,
			HashMap<Latency, Aggregator<CompoundPseudoLibraryMacro>> aggrs,
			Diag diag, MyAlgoContext ax,
			PumpingFactor pf, Frequency opf,
			PortCapability fmulPC, PortCapability cellPC) {
		// Sub-packing multiplies the physical bit width, e.g. 32 bits at subpf 2 asks for 64-bit
		// cells, with the word count reduced through wl.ceil(subpf).
		Bits bActual = ax.bl.mult(subpf);
		Words wActual = ax.wl.ceil(subpf);

		// bank striding is limited to a single pass
		int maxbsubpf = 1;
		int bsubpf = 1;
		do { // do-while loop so that it executes at least once
			// Physical bank count is the logical count times bsubpf; at bsubpf 1 it equals lpbc.
			BankCount ppbc = ax.lpbc.mult(bsubpf);
			// NOTE :: 256 * 512 = 128K is max possible SRAM words
			if (bsubpf > 1 && ppbc.intValue() > AlgoRunnerUtils.PSEUDO_MAX_NUM_PPBC && wActual.intValue() < AlgoRunnerUtils.PSEUDO_MIN_BANK_SIZE) {
				return;
			}

			RV<HashMap<Latency, List<GeneralSuperPackedCell>>> spCellsPerLat;

			// The two calls differ only in the flag after dlpr: true for subpf 1, false for any
			// larger subpf.
			if (subpf == 1) {
				spCellsPerLat = algoRunner.getSuperPackedPseudoCells(ax.c,
						fmulPC, cellPC, ax.forig, opf, ax.wl, ax.bl, wActual,
						bActual, ax.wspt, ppbc, ax.lf, ax.cf, ax.uc, ax.ec, ax.dlpr, true, ax.flopmem, ax.flopcmd);
			} else {
				spCellsPerLat = algoRunner.getSuperPackedPseudoCells(ax.c,
						fmulPC, cellPC, ax.forig, opf, ax.wl, ax.bl, wActual,
						bActual, ax.wspt, ppbc,  ax.lf, ax.cf, ax.uc, ax.ec, ax.dlpr, false, ax.flopmem, ax.flopcmd);
			}

			// Empty results skip addSpCells, so neither an aggregator nor their diagnostics are
			// added.
			if (spCellsPerLat.rv().size() > 0) {
				addSpCells(subpf, bsubpf, aggrs, diag, ax, pf, opf, spCellsPerLat);
			}
		} while (++bsubpf <= maxbsubpf);
	}

	/**
	 * Words divided by n * 256 and truncated, e.g. 1024 words over 2 banks gives 1024 / 512 = 2.
	 */
	private int maxPossibleBsubpf(Words words, BankCount n) {
		float k = (float) words.intValue() / (n.intValue() * 512 / 2);
		return (int) k;
	}

}

/*
 * Builds compound library macros for one port capability, grouped by latency. getMacros joins the
 * library and cell filters (memoised in memF), then looks up mem, whose loader genMacrosByStriding
 * does the real work. It loops over every FMulInp and, through genMacrosBySubPacking, over
 * sub-packing factors from 1 up to a computed maximum. Each pass fetches super-packed cells from
 * the source chosen by TYPE, and addSpCells wraps them into macros gathered in one aggregator per
 * latency. When the context holds a non-default smurf, a second SMP lookup is merged into the LIB
 * or GCC result.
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
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.CompoundLibraryMacro;
import com.lorravik.estimator.common.CompoundLibraryMacro.PumpingFactor;
import com.lorravik.estimator.common.CostFunction;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.GeneralSuperPackedCell;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.common.Roles;
import com.lorravik.estimator.common.SmurfCell;
import com.lorravik.estimator.common.SubPackingType;
import com.lorravik.estimator.common.TypeProps;
import com.lorravik.estimator.common.WSPType;
import com.lorravik.estimator.common.Words;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import lombok.Getter;
import lombok.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class A_CM extends AlgoBase<CompoundLibraryMacro> {

	private static final Logger L = LoggerFactory.getLogger(A_CM.class);

	/**
	 * Picks the cell source in genMacrosBySubPacking: LIB uses getSuperPackedCells, GCC uses
	 * getGenericSuperPackedCells, SMP uses the context's smurf.
	 */
	private enum TYPE {
		LIB, GCC, SMP
	}

	@Getter
	@Value
	private static class MyAlgoContext {
		TYPE type;
		Frequency forig;
		Words wl;
		Bits bl;
		CostFunction c;
		WSPType wspt;
		boolean ns;
		boolean fm;
		Filter lf;
		Filter cf;
		File uc;
		File ec;
		boolean dlpr;
		Integer flopmem;
		Integer flopcmd;
		SmurfCell smurf;
	}

	/**
	 * Cache key for memF; any differing filter or file gives a separate joined filter pair.
	 */
	@Getter
	@Value
	private static class FilterContext {
		Roles roles;
		LibFilter ul;
		LibFilter el;
		LibFilter lf;
		CellFilter cf;
		File uc;
		File ec;
	}

	private final PortCapability portCap;
	/**
	 * Holds the per-latency macro lists built by genMacrosByStriding, keyed by the full generation
	 * context.
	 */
	private final Cache<MyAlgoContext, RV<HashMap<Latency, List<CompoundLibraryMacro>>>> mem;
	private final Cache<FilterContext, Pair<Filter, Filter>> memF;
	/**
	 * Computed once from portCap; each entry supplies a pumping factor plus the fmul and cell port
	 * capabilities for one generation pass.
	 */
	private final Set<FMulInp> fMulInps;

	/**
	 * Builds no caches, so mem and memF stay null with this constructor.
	 */
	public A_CM(PortCapability portCap) {
		super();
		this.portCap = portCap;
		this.fMulInps = FMulInp.getAllFMulInps(portCap);
		this.mem = null;
		this.memF = null;
	}

	public A_CM(AlgoRunner algoRunner, PortCapability portCap) {
		super(algoRunner);
		this.portCap = portCap;

		this.fMulInps = FMulInp.getAllFMulInps(portCap);

		this.mem = this.algoRunner.newCache("A_CM_" + portCap.summary(), true, new CacheLoader<MyAlgoContext, RV<HashMap<Latency, List<CompoundLibraryMacro>>>>() {
			@Override
			public RV<HashMap<Latency, List<CompoundLibraryMacro>>> load(MyAlgoContext ax) {
				return genMacrosByStriding(ax);
			}
		});

		this.memF = this.algoRunner.newCache("A_CM_" + portCap.summary() + "_filter", false, new CacheLoader<FilterContext, Pair<Filter, Filter>>() {
			@Override
			public Pair<Filter, Filter> load(FilterContext key) throws Exception {
				// The first element of the pair is the library filter and the second the cell
				// filter; each is an AND of the filters that match the requested roles.
				final Filter lf = LibFilter.joinMatchingFiltersByAnd(key.roles, key.ul, key.el, key.lf);
				final Filter cf = CellFilter.joinMatchingFiltersByAnd(key.roles, key.cf);
				return Pair.of(lf, cf);
			}
		});
	}

	@Override
	public AlgoProps algoProps() {
		return new AlgoProps("A_CM_" + this.portCap, this.portCap, true, Utils.<String>arrList("LIB"), new ArrayList<String>(0), Utils.<TypeProps>arrList(new TypeProps("CM_" + this.portCap, new Roles("BASE"))));
	}

	/**
	 * True for NS, or for NSNB when the roles lack BASE. Example: NSNB with roles {BASE} gives
	 * false, so sub-packing above 1 stays allowed.
	 */
	protected static boolean calcNS(SubPackingType subpt, Roles roles) {
		return (subpt == SubPackingType.NS || (subpt == SubPackingType.NSNB && !roles.contains(Roles.TypeRole.BASE)));
	}

	@Override
	public RV<HashMap<Latency, List<CompoundLibraryMacro>>> getMacros(AlgoContext ax) {
		final FilterContext fx = new FilterContext(ax.roles, ax.ul.toLibFilter(), ax.el.toLibFilter(), ax.lf, ax.cf, ax.uc, ax.ec);
		final Pair<Filter, Filter> pff = this.memF.getUnchecked(fx);

		// A generic library switches the primary lookup from LIB to GCC.
		final boolean generic = this.algoRunner.getLibh().isGeneric;

		final boolean ns = calcNS(ax.subpt, ax.roles);

		final MyAlgoContext maxlib = new MyAlgoContext(generic ? TYPE.GCC : TYPE.LIB, ax.f, ax.w, ax.b, ax.c, ax.wspt, ns, ax.fm, pff.first(), pff.second(), ax.uc, ax.ec, ax.dlpr, ax.flopStage.getflopmem(), ax.flopStage.getflopcmd(), ax.smurf);
		final RV<HashMap<Latency, List<CompoundLibraryMacro>>> retlib = this.mem.getUnchecked(maxlib);

		// The SMP context differs from maxlib only in type, so it gets its own cache entry.
		if (!ax.smurf.isDefaultSmurf()) {
			final MyAlgoContext maxsmp = new MyAlgoContext(TYPE.SMP, ax.f, ax.w, ax.b, ax.c, ax.wspt, ns, ax.fm, pff.first(), pff.second(), ax.uc, ax.ec, ax.dlpr, ax.flopStage.getflopmem(), ax.flopStage.getflopcmd(), ax.smurf);
			final RV<HashMap<Latency, List<CompoundLibraryMacro>>> retsmp = this.mem.getUnchecked(maxsmp);

			final HashMap<Latency, List<CompoundLibraryMacro>> retcomb = Utils.newHashMap();

			// Lists are copied into retcomb so that the addAll below never alters the lists held
			// in the cached retlib and retsmp.
			for (Entry<Latency, List<CompoundLibraryMacro>> e : retlib.rv().entrySet()) {
				retcomb.put(e.getKey(), new ArrayList<CompoundLibraryMacro>(e.getValue()));
			}
			for (Entry<Latency, List<CompoundLibraryMacro>> e : retsmp.rv().entrySet()) {
				final List<CompoundLibraryMacro> lst = retcomb.get(e.getKey());
				if (lst == null) {
					retcomb.put(e.getKey(), new ArrayList<CompoundLibraryMacro>(e.getValue()));
				} else {
					lst.addAll(e.getValue());
				}
			}

			// Diagnostics from both lookups are kept, LIB or GCC first, then SMP.
			final Diag diagcomb = Diag.NEW_EMPTY();
			diagcomb._addAll(retlib.diag());
			diagcomb._addAll(retsmp.diag());

			return RV.of(retcomb, diagcomb);
		} else {
			// Returns the cached object itself, not a copy.
			return retlib;
		}
	}

	/**
	 * Runs once per distinct MyAlgoContext as the mem loader; every pass writes into the same
	 * per-latency aggregators, so macros from all pumping factors and sub-packing factors compete
	 * together.
	 */
	private RV<HashMap<Latency, List<CompoundLibraryMacro>>> genMacrosByStriding(MyAlgoContext ax) {
		final HashMap<Latency, Aggregator<CompoundLibraryMacro>> aggrs = Utils.newHashMap();
		final Diag diag = Diag.NEW_EMPTY();

		for (FMulInp fmulInp : this.fMulInps) {
			// skip pumped variants when pumping is disabled
			if (!ax.fm && !CompoundLibraryMacro.PumpingFactor.ONE.equals(fmulInp.getPf())) {
				continue;
			}
			genMacrosBySubPacking(aggrs, diag, ax, fmulInp.getPf(), fmulInp.getFmulPC(), fmulInp.getCellPC());
		}

		// Each aggregator is turned into a sorted list, one per latency that received cells.
		HashMap<Latency, List<CompoundLibraryMacro>> ret = Utils.newHashMap();
		for (Entry<Latency, Aggregator<CompoundLibraryMacro>> e : aggrs.entrySet()) {
			ret.put(e.getKey(), e.getValue().toSortedList());
		}

		return RV.of(ret, diag);
	}

	private void genMacrosBySubPacking(HashMap<Latency, Aggregator<CompoundLibraryMacro>> aggrs, Diag diag, MyAlgoContext ax, PumpingFactor pf, PortCapability fmulPC, PortCapability cellPC) {
		final TYPE type = ax.type;

		// With ns set, only subpf 1 is tried.
		final int maxsubpf = ax.ns ? 1 : maxPossibleSubpf(ax.wl, ax.bl);

		final Frequency opf = PumpingFactor.getPumpedFrequency(ax.forig, pf);

		int subpf = 1;
		// The do-while always runs subpf 1, even when maxsubpf is 1.
		do {
			// Bits and words for this pass are derived from the requested ones by subpf, while the
			// original wl and bl are passed on as well.
			final Bits bActual = ax.bl.mult(subpf);
			final Words wActual = ax.wl.ceil(subpf);

			switch (type) {
			case LIB:
				final RV<HashMap<Latency, List<GeneralSuperPackedCell>>> spCellsPerLat;
				// The two calls differ only in the boolean argument, which is true only on the
				// first pass.
				if (subpf == 1) {
					spCellsPerLat = this.algoRunner.getSuperPackedCells(ax.c, fmulPC, cellPC, ax.forig, opf, ax.wl, ax.bl, wActual, bActual, ax.wspt, ax.lf, ax.cf, ax.uc, ax.ec, ax.dlpr, true, ax.flopmem, ax.flopcmd);
				} else {
					spCellsPerLat = this.algoRunner.getSuperPackedCells(ax.c, fmulPC, cellPC, ax.forig, opf, ax.wl, ax.bl, wActual, bActual, ax.wspt, ax.lf, ax.cf, ax.uc, ax.ec, ax.dlpr, false, ax.flopmem, ax.flopcmd);
				}
				// An empty library result is skipped, dropping its diagnostics too; the GCC and
				// SMP branches always pass their diag on.
				if (spCellsPerLat.rv().size() > 0) {
					addSpCells(subpf, aggrs, diag, ax, pf, opf, spCellsPerLat);
				}
				break;
			case GCC:
				addSpCells(subpf, aggrs, diag, ax, pf, opf, this.algoRunner.getGenericSuperPackedCells(cellPC, opf, wActual, bActual, ax.wspt, ax.lf, ax.cf, ax.uc, ax.ec, ax.flopmem, ax.flopcmd));
				break;
			case SMP:
				addSpCells(subpf, aggrs, diag, ax, pf, opf, ax.smurf.getSmurfCells(ax.c, fmulPC, cellPC, ax.forig, opf, ax.wl, ax.bl, wActual, bActual, ax.wspt, ax.flopmem, ax.flopcmd, this.algoRunner.getLibmgr().getUnitArea()));
				break;
			}
		} while (++subpf <= maxsubpf);

	}

	private int maxPossibleSubpf(Words words, Bits bits) {
		// Integer division truncates. Example: if bits is a quarter of MAX_BITS_FOR_SUB_PACKING,
		// s1 is 4; with s2 equal to 10 the result is 4. When either quotient is 0, the result is
		// clamped up to 1.
		final int s1 = AlgoRunnerUtils.MAX_BITS_FOR_SUB_PACKING / bits.intValue();
		final int s2 = words.intValue() / (Words.MIN_WORDS.intValue() - 1);
		return Math.max(1, Math.min(Integer.MAX_VALUE, Math.min(s1, s2)));
	}

	private void addSpCells(int subpf, HashMap<Latency, Aggregator<CompoundLibraryMacro>> aggrs, Diag diag, MyAlgoContext ax, PumpingFactor pf, Frequency opf, final RV<HashMap<Latency, List<GeneralSuperPackedCell>>> spCellsPerLat) {
		for (Entry<Latency, List<GeneralSuperPackedCell>> e : spCellsPerLat.rv().entrySet()) {
			// The aggregator for a latency is created on first use, with the cost function's
			// comparator, and reused by later passes.
			Aggregator<CompoundLibraryMacro> aggrForLat = aggrs.get(e.getKey());
			if (aggrForLat == null) {
				aggrForLat = AggregatorFactory.<CompoundLibraryMacro> newInstanceEqualsEquiv(1, ax.c.getComparator((CompoundLibraryMacro) null, true));
				aggrs.put(e.getKey(), aggrForLat);
			}
			for (GeneralSuperPackedCell spCell : e.getValue()) {
				// Each macro records the original frequency, the pumping factor, the pumped
				// frequency, the requested words and bits, and the subpf that produced its cell.
				aggrForLat.add(new CompoundLibraryMacro(this.algoRunner, this.portCap, ax.forig, pf, opf, ax.wl, ax.bl, subpf, spCell));
			}
		}

		// Diagnostics are appended even when the map was empty.
		diag._addAll(spCellsPerLat.diag());
	}
}

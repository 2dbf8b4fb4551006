/*
 * Runs the estimator's algorithm stage over a list of cuts and answers the library-cell queries
 * that the algorithms make back into it. run starts a heap monitor thread, then _run hands each
 * cut to an algorithm instance chosen by the cut's algorithm name, merges the returned macros
 * through an aggregator and stores one result per cut for getCutResult. While a cut runs, the
 * algorithms call getSuperPackedCells and getSuperPackedPseudoCells. These first try a grid built
 * for the request's size-independent context and otherwise compute word and bit packing factors
 * over cells that filterCells selects from the library manager. Every layer is memoized in caches
 * registered by name through newCache, and the soft-valued clearable ones are invalidated when
 * heap use reaches 80 percent.
 */
package com.lorravik.estimator.algo;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.lorravik.common.build.Mode;
import com.lorravik.common.filter.CellFilterUtil;
import com.lorravik.common.filter.Filter;
import com.lorravik.common.filter.FilterUtils;
import com.lorravik.common.filter.RelationalData;
import com.lorravik.common.libmgr.LibContext;
import com.lorravik.common.libmgr.LibraryManager;
import com.lorravik.common.util.AlgoCommon;
import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.aggregate.AggregatorFactory;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.LibraryHint;
import com.lorravik.estimator.algo.common.StriderFactory;
import com.lorravik.estimator.algo.common.SuperPackedGridHint;
import com.lorravik.estimator.algo.common.SuperPackedGridNormal;
import com.lorravik.estimator.algo.common.SuperPackedGridParams;
import com.lorravik.estimator.algo.common.SuperPackedGridPseudo;
import com.lorravik.estimator.common.AlgorithmIP;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.CostFunction;
import com.lorravik.estimator.common.Cut;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.EstimatorRuntimeException;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.GeneralSuperPackedCell;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.Library;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.ModeConfig;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.common.RefreshUtils;
import com.lorravik.estimator.common.SuperPackedCell;
import com.lorravik.estimator.common.SuperPackedPseudoCell;
import com.lorravik.estimator.common.WSPType;
import com.lorravik.estimator.common.Words;
import com.lorravik.estimator.run.EstimatorSession;
import com.lorravik.estimator.util.ProgressHelper;

import java.beans.ConstructorProperties;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the shared state for one estimation: the cuts, library access, hints and all named caches.
 * Call run before getCutResult, because results fills only as _run finishes each cut. Algorithm
 * instances call back into the public getters and cell queries while run is in progress, so those
 * queries must stay usable from inside processCut.
 */
public class AlgoRunner {
	/**
	 * Each name must be unique within one runner. newCache picks cache settings by matching these
	 * exact names or the public prefixes below, and it throws for a name that matches neither.
	 */
	private static final String CACHE_NAME_LIB_FILTER									= "A_AA_LibFilter";
	private static final String CACHE_NAME_SUPER_PACKED_GRID_PSEUDO					= "A_AA_SuperPackedGridPseudo";
	private static final String CACHE_NAME_SUPER_PACKED_GRID_NORMAL					= "A_AA_SuperPackedGridNormal";
	private static final String CACHE_NAME_SUPER_PACKED_PSEUDO_CELLS_LOOP				= "A_AA_SuperPackedPseudoCellsLoop";
	private static final String CACHE_NAME_SUPER_PACKED_CELLS_LOOP					= "A_AA_SuperPackedCellsLoop";
	private static final String CACHE_NAME_ALGO_INSTANCES								= "A_AA_AlgoInstances";
	/**
	 * Prefixes for caches that other code registers through newCache. Any name starting with A_MM
	 * gets full concurrency, and any name starting with A_CM gets soft values as well. A name
	 * starting with A_CM_PSEUDO also starts with A_CM, and both branches give it the same
	 * settings.
	 */
	public static final String CACHE_NAME_PREFIX_A_MM									= "A_MM";
	public static final String CACHE_NAME_PREFIX_A_CM									= "A_CM";
	public static final String CACHE_NAME_PREFIX_A_CM_PSEUDO							= "A_CM_PSEUDO";
	public static final Logger L			= LoggerFactory.getLogger(AlgoRunner.class);
	
	private final Mode mode;
	private final LibContext libctx;
	private final LibraryManager libmgr;
	private final List<Cut> cuts;
	private final SuperPackedGridHint spgh;
	/**
	 * One factory per runner, created in the constructor and handed to algorithms through
	 * getStriderFactory.
	 */
	private final StriderFactory striderFactory;
	private final EstimatorSession.SessionInfo sessionInfo;
	private final ProgressHelper prgh;
	
	/**
	 * Stays null unless the eight-argument constructor supplies it. Algorithms read it through
	 * getNonEstArgsNValues, and the switch list below through getNonEstSwitches.
	 */
	private Map<String, String> nonEstArgsNValues;
	private List<String> nonEstSwitches;
	/**
	 * Built once from the library context and manager, then passed into the AlgoContext of every
	 * cut.
	 */
	private final LibraryHint libh;

	/**
	 * Every cache registered by name, used for the duplicate-name check and the hit-ratio log.
	 * Both registries are declared before the cache fields because instance initializers run in
	 * source order and those fields call newCache. Moving the registries below them would cause a
	 * NullPointerException at construction.
	 */
	private final Map<String, Cache<?, ?>> caches = Utils.newTreeMap(); 
	/**
	 * The subset of caches that clearCaches invalidates under heap pressure and at the end of run.
	 * A cache left out of this map keeps its entries for the whole life of the runner.
	 */
	private final Map<String, Cache<?, ?>> clearableCaches = Utils.newTreeMap();
	/**
	 * Holds one entry per processed cut, in processing order. The map is synchronized so other
	 * threads can read through getCutResult while _run writes to it.
	 */
	private final Map<Cut, RV<List<MacroLike>>> results = Collections.synchronizedMap(new LinkedHashMap<Cut, RV<List<MacroLike>>>());
	
	/**
	 * Shared empty diagnostic that isAllowed returns when nothing blocks an algorithm. Callers
	 * must clone a diagnostic before adding to it, as the packing loops do with theirs.
	 */
	private static final Diag EMPTY_ALLOWED_DIAG = Diag.NEW_EMPTY();
	/**
	 * Algorithm objects keyed by their prefixed name. Each name is created once through
	 * AlgoBase.createAlgoInstance with this runner and then reused for every later cut. The cache
	 * is not clearable, so instances survive heap-pressure clears.
	 */
	private final Cache<String, AlgoBase<?>> algoInstances = newCache(
				CACHE_NAME_ALGO_INSTANCES,
				false,
				new CacheLoader<String, AlgoBase<?>>() {
					@Override
					public AlgoBase<?> load(String algo) throws Exception {
						return AlgoBase.createAlgoInstance(algo, AlgoRunner.this);
					}
				}
			);

	/**
	 * Returned by checkSuperPackedRet when every latency yields exactly nr packed cells. It then
	 * replaces any diagnostics gathered along the way.
	 */
	private static final Diag EMPTY_SUPER_PACKED_DIAG = Diag.NEW_EMPTY();
	/**
	 * Memo of genSuperPackedCellsLoop keyed by all of its arguments. It is soft-valued and
	 * clearable, so an entry dropped by the collector or by clearCaches is recomputed on the next
	 * lookup with the same context.
	 */
	private final Cache<SuperPackedCellContext, RV<HashMap<Latency, List<GeneralSuperPackedCell>>>> memSP = newCache(
			CACHE_NAME_SUPER_PACKED_CELLS_LOOP,
			true,
			new CacheLoader<SuperPackedCellContext, RV<HashMap<Latency, List<GeneralSuperPackedCell>>>>() {
				@Override
				public RV<HashMap<Latency, List<GeneralSuperPackedCell>>> load(SuperPackedCellContext spc) {
					// The loop takes ns before the flop counts while the context stores it last.
					// Each field is read by name, so this order difference has no effect.
					return genSuperPackedCellsLoop(spc.c, spc.cellPC, spc.opf, spc.wActual, spc.bActual, spc.wspt, spc.lf, spc.cf, spc.uc, spc.ec, spc.dlpr, spc.ns, spc.flopmem, spc.flopcmd);
				}
			}
		);

	/**
	 * Memo of genSuperPackedPseudoCellsLoop, built like memSP except that its key also carries the
	 * bank count ppbc.
	 */
	private final Cache<SuperPackedPseudoCellContext, RV<HashMap<Latency, List<GeneralSuperPackedCell>>>> memSPP = newCache(
			CACHE_NAME_SUPER_PACKED_PSEUDO_CELLS_LOOP,
			true,
			new CacheLoader<SuperPackedPseudoCellContext, RV<HashMap<Latency, List<GeneralSuperPackedCell>>>>() {
				@Override
				public RV<HashMap<Latency, List<GeneralSuperPackedCell>>> load(SuperPackedPseudoCellContext spc) {
					return genSuperPackedPseudoCellsLoop(spc.c, spc.cellPC, spc.opf, spc.wActual, spc.bActual, spc.wspt, spc.ppbc, spc.lf, spc.cf, spc.uc, spc.ec, spc.dlpr, spc.ns, spc.flopmem, spc.flopcmd);
				}
			}
		);

	/**
	 * One grid per SuperPackedGridContext, built on first use and kept across clears. Its key
	 * leaves out the requested words, bits, flop counts and bank count. So one grid serves every
	 * size requested under the same cost function, port capability, frequency, filters and flags.
	 */
	private final Cache<SuperPackedGridContext, SuperPackedGridNormal> memSPGN = newCache(
			CACHE_NAME_SUPER_PACKED_GRID_NORMAL,
			false,
			new CacheLoader<SuperPackedGridContext, SuperPackedGridNormal>() {
				@Override
				public SuperPackedGridNormal load(SuperPackedGridContext key) {
					// Summary text that labels the grid, built from the key parts that decide
					// which cells are eligible.
					String keyStr = Utils.summaries(key.c, key.cellPC, key.opf, key.wspt, key.lf, key.cf, key.dlpr).toString();
					// The full filtered cell set, grouped by latency, read through memLF so the
					// grid and the fallback loops share one filtering pass.
					RV<HashMap<Latency, ArrayList<Cell>>> cellsrv = AlgoRunner.this.filterCells(key.c, key.cellPC, key.opf, key.lf, key.cf, key.uc, key.ec, key.dlpr, false);
					RV<HashMap<Latency, ArrayList<Cell>>> bwcellsrv = null;
					// When ns is false the grid also receives the cells with one-bit write
					// granularity. When ns is true, bwcellsrv stays null.
					if (!key.ns) {
						bwcellsrv = AlgoRunner.this.filterCells(key.c, key.cellPC, key.opf, key.lf, key.cf, key.uc, key.ec, key.dlpr, true);
					}
					// Grid parameters depend on the mode, the library context's V and T values and
					// the cell port capability. With no configured entry the defaults apply, and
					// in both cases the hint from the cuts is applied on top.
					SuperPackedGridParams spgp = ModeConfig.getSuperPackedGridParams(mode, libctx.getV(), libctx.getT(), key.cellPC);
					if (spgp == null) {
						spgp = SuperPackedGridParams.DEFAULT;
					}
					spgp = spgp.applyHint(spgh);
					SuperPackedGridNormal s = new SuperPackedGridNormal(keyStr, spgp, key.c, cellsrv, bwcellsrv, key.wspt);
					return s;
				}
			}
		);

	/**
	 * Built the same way as memSPGN, producing the pseudo-cell grid that getSuperPackedPseudoCells
	 * consults.
	 */
	private final Cache<SuperPackedGridContext, SuperPackedGridPseudo> memSPGP = newCache(
			CACHE_NAME_SUPER_PACKED_GRID_PSEUDO,
			false,
			new CacheLoader<SuperPackedGridContext, SuperPackedGridPseudo>() {
				@Override
				public SuperPackedGridPseudo load(SuperPackedGridContext key) {
					String keyStr = Utils.summaries(key.c, key.cellPC, key.opf, key.wspt, key.lf, key.cf, key.dlpr).toString();
					RV<HashMap<Latency, ArrayList<Cell>>> cellsrv = AlgoRunner.this.filterCells(key.c, key.cellPC, key.opf, key.lf, key.cf, key.uc, key.ec, key.dlpr, false);
					RV<HashMap<Latency, ArrayList<Cell>>> bwcellsrv = null;
					if (!key.ns) {
						bwcellsrv = AlgoRunner.this.filterCells(key.c, key.cellPC, key.opf, key.lf, key.cf, key.uc, key.ec, key.dlpr, true);
					}
					SuperPackedGridParams spgp = ModeConfig.getSuperPackedGridParams(mode, libctx.getV(), libctx.getT(), key.cellPC);
					if (spgp == null) {
						spgp = SuperPackedGridParams.DEFAULT;
					}
					spgp = spgp.applyHint(spgh);
					SuperPackedGridPseudo s = new SuperPackedGridPseudo(keyStr, spgp, key.c, cellsrv, bwcellsrv, key.wspt);
					return s;
				}
			}
		);
	
	/**
	 * Memo of the library filtering pipeline. It is not clearable, so filtering runs once per
	 * distinct LibFilterContext for the whole run.
	 */
	private final Cache<LibFilterContext, RV<HashMap<Latency, ArrayList<Cell>>>> memLF = newCache(
				CACHE_NAME_LIB_FILTER,
				false,
				new CacheLoader<LibFilterContext, RV<HashMap<Latency, ArrayList<Cell>>>>() {
					@Override
					public RV<HashMap<Latency, ArrayList<Cell>>> load(LibFilterContext lfc) {
						// The static pipeline returns a flat list, possibly empty, with a
						// diagnostic naming the stage that emptied it.
						RV<ArrayList<Cell>> filteredCells = AlgoRunner.filterCells(libmgr, lfc.c, lfc.cellPC, lfc.opf, lfc.lf, lfc.cf, lfc.uc, lfc.ec, lfc.dlpr, lfc.onlyBitWritable);
						Diag diag = filteredCells.diag();
						// Buckets the cells by latency and keeps each bucket in list order. An
						// empty list gives an empty map, and the caller then learns why only from
						// the carried diagnostic.
						HashMap<Latency, ArrayList<Cell>> ret = Utils.newHashMap();
						for (Cell cell : filteredCells.rv()) {
							ArrayList<Cell> lstForLat = ret.get(cell.getLatency());
							if (lstForLat == null) {
								lstForLat = Utils.newArrList();
								ret.put(cell.getLatency(), lstForLat);
							}
							lstForLat.add(cell);
						}
						return RV.of(ret, diag);
					}
				}
			);
	
	
	/**
	 * Convenience form with a default session info and no progress helper, so incNShowProgress
	 * does nothing.
	 */
	public AlgoRunner (Mode mode, LibContext libctx, LibraryManager libmgr, List<Cut> cuts) {
		this(mode, libctx, libmgr, cuts, new EstimatorSession.SessionInfo(false, -1, -1), null);
	}
	
	public AlgoRunner (Mode mode, LibContext libctx, LibraryManager libmgr, List<Cut> cuts, EstimatorSession.SessionInfo sessionInfo) {
		this(mode, libctx, libmgr, cuts, sessionInfo, null);
	}
	
	/**
	 * Also stores the pass-through arguments and switches that algorithms can read later.
	 */
	public AlgoRunner (
			Mode mode,
			LibContext libctx,
			LibraryManager libmgr,
			List<Cut> cuts,
			EstimatorSession.SessionInfo sessionInfo,
			ProgressHelper prgh,
			Map<String, String> nonEstArgsNValues,
			List<String> nonEstSwitches
		)
	{
		this(mode, libctx, libmgr, cuts, sessionInfo, prgh);
		this.nonEstArgsNValues = nonEstArgsNValues;
		this.nonEstSwitches = nonEstSwitches;
	}

	/**
	 * The main constructor, which every other constructor ends up calling.
	 */
	public AlgoRunner (
			Mode mode,
			LibContext libctx,
			LibraryManager libmgr,
			List<Cut> cuts,
			EstimatorSession.SessionInfo sessionInfo,
			ProgressHelper prgh
		)
	{
		this.mode = mode;
		this.libctx = libctx;
		this.libmgr = libmgr;
		this.cuts = cuts;
		this.sessionInfo = sessionInfo;
		this.prgh = prgh;
		this.striderFactory = new StriderFactory();
		this.libh = LibraryHint.instanceFrom(this.libctx, this.libmgr);
		// The grid hint takes the largest word count over all cuts plus the session's total cut
		// and group counts. It is fixed at construction, and every grid built later applies it
		// through applyHint.
		this.spgh = new SuperPackedGridHint(
				Cut.maxWordsFromCuts(this.cuts),
				sessionInfo.numTotalCuts,
				sessionInfo.numGroups
			);
	}

	/**
	 * Builds a loading cache whose settings depend on the name, registers it and returns it. It is
	 * synchronized because it writes both registries. It runs during field initialization and also
	 * from other code that adds A_MM or A_CM caches.
	 */
	public synchronized <K, V> Cache<K, V> newCache(String name, boolean clearable, CacheLoader <K, V> loader) {
		// This full concurrency level is used for the prefixed caches and the two memoized packing
		// loops.
		int fullconclvl = AlgoRunnerUtils.concurrencyLvlForMapMaker();
		Integer concLevel = null, initialCapacity = null;
		boolean softValues = false;
		// An unknown name throws below, so any new cache needs its own branch here.
		if (name.startsWith(CACHE_NAME_PREFIX_A_MM)) {
			concLevel = fullconclvl;
		} else if (name.startsWith(CACHE_NAME_PREFIX_A_CM_PSEUDO)) {
			softValues = true;
			concLevel = fullconclvl;
		} else if (name.startsWith(CACHE_NAME_PREFIX_A_CM)) {
			softValues = true;
			concLevel = fullconclvl;
		} else if (name.equals(CACHE_NAME_SUPER_PACKED_PSEUDO_CELLS_LOOP)) {
			softValues = true;
			concLevel = fullconclvl;
		} else if (name.equals(CACHE_NAME_SUPER_PACKED_CELLS_LOOP)) {
			softValues = true;
			concLevel = fullconclvl;
		} else if (name.equals(CACHE_NAME_SUPER_PACKED_GRID_PSEUDO)) {
			// The chained assignment sets initialCapacity to 4, and the next line leaves concLevel
			// at 1. The algorithm-instance and filter branches below follow the same pattern,
			// ending with capacity 10 and level 1, and capacity 16 and level 2.
			concLevel = initialCapacity = 4;
			concLevel = 1; 
		} else if (name.equals(CACHE_NAME_SUPER_PACKED_GRID_NORMAL)) {
			concLevel = initialCapacity = 4;
			concLevel = 1; 
		} else if (name.equals(CACHE_NAME_ALGO_INSTANCES)) {
			concLevel = initialCapacity = 10; 
			concLevel = 1; 
		} else if (name.equals(CACHE_NAME_LIB_FILTER)) {
			concLevel = initialCapacity = 16;
			concLevel = 2;
		} else {
			throw new IllegalStateException("Cache name=" + name + " not recognized");
		}
		
		// Unchecked cast of the raw builder, so the typed loader can be passed to build.
		@SuppressWarnings("unchecked")
		CacheBuilder<K, V> builder = (CacheBuilder<K, V>) CacheBuilder.newBuilder();
		// Soft values let the garbage collector drop entries when memory runs short. A dropped
		// entry is reloaded through the loader on its next request.
		if (softValues) {
			builder = builder.softValues();
		}
		if (concLevel != null) {
			builder = builder.concurrencyLevel(concLevel);
		}
		if (initialCapacity != null) {
			builder = builder.initialCapacity(initialCapacity);
		}
		// The cache is built before the duplicate check. A second call with the same name
		// therefore throws, and the new cache is never registered.
		Cache<K, V> cache = builder.build(loader);
		if (!caches.containsKey(name)) {
			caches.put(name, cache);
		} else {
			throw new IllegalStateException("Cache with name=" + name + " already exists");
		}
		// Among the caches declared in this class, only memSP and memSPP pass true. Caches created
		// elsewhere choose for themselves.
		if (clearable) {
			clearableCaches.put(name, cache);
		}
		return cache;
	}
	
	/**
	 * Builds the per-cache statistics line that _run logs. It skips caches with no loads or at
	 * most one request. Each other cache adds its name, hit rate rounded to three places, request
	 * count in parentheses, and total load time converted from nanoseconds to seconds. Entries are
	 * separated by newlines.
	 */
	private synchronized String getCacheHitRatioInfo() {
		String s = "";
		int cnt = 0;
		for (Map.Entry<String, Cache<?, ?>> e : caches.entrySet()) {
			String name = e.getKey();
			Cache<?, ?> c = e.getValue();
			CacheStats cs = c.stats();
			if (cs.loadCount() == 0 || cs.requestCount() <= 1) {
				continue;
			}
			if (cnt > 0 && cnt % 1 == 0) {
				s += "\n";
			}
			s += name + ": " + Utils.roundup(cs.hitRate(), 3) + "(" + cs.requestCount() + ")(" + Utils.roundup(cs.totalLoadTime() / 1.0e9, 2) + ")\t";
			++ cnt;
		}
		return s;
	}
	
	/**
	 * Invalidates every clearable cache. It is called from both the monitor thread and run, and it
	 * shares the lock used by newCache so the registry is not read while a cache is being added.
	 */
	private synchronized void clearCaches() {
		for (Cache<?, ?> cache : clearableCaches.values()) {
			cache.invalidateAll();
		}
	}

	/**
	 * Runs _run alongside a background heap monitor. It stops the monitor by flag and join on both
	 * normal and exceptional exit, so no thread keeps clearing caches after run returns.
	 */
	public void run () {
		// The only way to stop the monitor; an interrupt is logged and the loop continues.
		final AtomicBoolean stopHMT = new AtomicBoolean(false);

		Thread hmt = new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls every 100 ms. At 80 percent heap use or more it invalidates the clearable
				// caches and requests a collection, and this repeats on each poll while usage
				// stays that high.
				while (!stopHMT.get()) {
					double hup = Utils.heapUsedPercent();
					if (hup >= 80) {
						L.warn("Clearing caches --> hup=" + Utils.roundup(hup, 2));
						clearCaches();
						System.gc();
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						L.warn("HMT interrupted but continuing ... ");
					}
				}
			}
		});
		hmt.start();
		
		try {
			// After a normal run the clearable caches are emptied once more, releasing packed-cell
			// lists that getCutResult never reads.
			_run();
			clearCaches();
			System.gc();
		} catch (Throwable t) {
			// Any failure, including an Error, first stops and joins the monitor so the thread
			// does not outlive the call.
			stopHMT.set(true);
			try {
				hmt.join();
			} catch (InterruptedException e) {
				throw new EstimatorRuntimeException(e);
			}
			// Rethrown unchanged. Rethrowing a Throwable compiles here because the try block
			// throws no checked exceptions.
			throw t;
		}
		
		stopHMT.set(true);
		try {
			hmt.join();
		} catch (InterruptedException e) {
			throw new EstimatorRuntimeException(e);
		}
	}
	
	/**
	 * Processes the cuts one at a time in list order and times each one. A cut whose processing
	 * throws is recorded with an empty macro list and an EXCEPTION diagnostic carrying the root
	 * cause's display string. Later cuts still run, and every cut in the list gets an entry in
	 * results.
	 */
	private void _run () {
		L.debug("Number of library macros in global list: " + libmgr.numCellsInGlobalList() + ", num worker threads: " + AlgoRunnerUtils.getNumWorkerThreads());
		long start = System.currentTimeMillis();
		for (Cut cut : cuts) {
			L.info("Processing cut: " + cut.summary());
			long cutStart = System.currentTimeMillis();
			RV<List<MacroLike>> res = null;
			try {
				res = processCut(cut);
			} catch (Throwable t) {
				res = RV.of(
					new ArrayList<MacroLike>(),
					Diag.of(
							Diag.Msg.EXCEPTION,
							Utils.getRootCauseUserDisplayString(t)
						)
				);
				L.info("Processing cut " + cut.summary() + " failed ", t);
			}
			// The result is stored even on failure, so getCutResult returns null only for cuts
			// that were not in the list.
			results.put(cut, res);
			long cutEnd = System.currentTimeMillis();
			incNShowProgress(cut, cutStart, cutEnd);
		}
		long end = System.currentTimeMillis();
		L.debug("Time taken in algo module : " + Utils.timeTo2DecimalPlaces(start, end));
		L.debug("Cache Hit Ratios: \n" + getCacheHitRatioInfo());
	}

	/**
	 * Records the cut's timing, then logs overall progress and the estimated time remaining.
	 * Nothing happens when no progress helper was supplied.
	 */
	private void incNShowProgress (Cut cut, long cutStart, long cutEnd) {
		if (prgh != null) {
			prgh.addCutTime(cut, cutStart, cutEnd);
			ProgressHelper.Progress prg = prgh.incAndGet();
			L.info("Done: " + prg.currOfTotalProgress() + " Est. time remaining: " + prg.estimatedTimeRemaining());
		}
	}

	/**
	 * Picks the algorithm from the cut's algorithm name and asks it for macros grouped by latency.
	 * It then merges all latencies into one aggregator configured from the cut and numbers the
	 * results from 1. A name containing one plus sign splits into two parts and is resolved
	 * through AlgorithmIP.pcOfAlgos; a plain name is used as given.
	 */
	private RV<List<MacroLike>> processCut (Cut cut) {
		AlgoBase<MacroLike> algoObj = getAlgoInstance(
				// a composite algorithm name contains a "+"
				Utils.splitIntoStringList(
						cut.a.name(),
						"\\+"
					).size() > 1 ?
				AlgorithmIP.pcOfAlgos(cut.a.name()) :
				cut.a.name()
			);
		
		// The context comes from the cut, combined with the library hint built in the constructor.
		RV<HashMap<Latency, List<MacroLike>>> macros = algoObj.getMacros(cut.createAlgoContext(libh));
		// All latencies feed this single aggregator, which is configured by the cut's nr, cost
		// function c and tl. Macros of different latencies are therefore collected together rather
		// than per latency.
		Aggregator<MemoirMacro> aggr = AggregatorFactory.greedyAggregatorForMMWithNumBanksEquivWithTLSensitivity(cut.nr, cut.c, cut.tl);
		for (Map.Entry<Latency, List<MacroLike>> e : macros.rv().entrySet()) {
			for (MacroLike m : e.getValue()) {
				// Each macro is cast to MemoirMacro. Any other MacroLike throws
				// ClassCastException, which _run records as an EXCEPTION result for this cut.
				aggr.add((MemoirMacro) m);
			}
		}
		List<MacroLike> res = Utils.newArrList();
		// Ids follow the aggregator's sorted order: the first macro gets 1, the next 2, and so on.
		Integer rid = 1;
		for (MemoirMacro m : aggr.toSortedList()) {
			m.setRid(rid++);
			res.add(m);
		}
		// Only the diagnostic from getMacros is passed on with the numbered list.
		return RV.of(res, macros.diag());
	}
	
	/**
	 * Returns the stored result for c, or null if that cut was not processed. The lookup depends
	 * on the equals and hashCode of Cut.
	 */
	public RV<List<MacroLike>> getCutResult (Cut c) {
		return results.get(c);
	}
	
	/**
	 * Checks whether algo may run in context ax. Only at recursion depth 0 must the short name be
	 * listed and enabled for the current mode. At every depth, the context's algorithm group must
	 * accept the algorithm's tags. The first failing check's message is returned; otherwise the
	 * shared empty diagnostic is.
	 */
	public Diag isAllowed (AlgoContext ax, AlgoBase<?> algo) {
		AlgoProps props = AlgoBase.getAlgoProps(algo);
		String name = props.getShortName();
		if (ax.rdepth == 0) {
			if (!AlgoListing.getAllAlgos().contains(name)) {
				return Diag.of(Diag.Msg.NO_SUCH_ALGO, name);
			}
			if (!ModeConfig.isAlgoEstimatorEnabled(mode, name)) {
				return Diag.of(Diag.Msg.NON_ESTIMABLE_ALGO, name);
			}
		}
		if (!ax.ag.accepts(props.getTags())) {
			return Diag.of(Diag.Msg.ALGO_GROUP_FILTERED_ALGO, name);
		}
		return EMPTY_ALLOWED_DIAG;
	}

	/**
	 * Normalizes the name, then fetches the cached instance. Names already starting with A_CM_ or
	 * A_MM_ are kept as they are, and all others get A_MM_ in front, so Foo and A_MM_Foo resolve
	 * to one instance.
	 */
	private AlgoBase<?> _getAlgoInstance (String algo) {
		algo = algo.matches("^A_[CM]M_.*$") ? algo : "A_MM_" + algo;
		// On a miss, the loader creates the instance. A failure inside createAlgoInstance surfaces
		// as an unchecked exception.
		return algoInstances.getUnchecked(algo);
	}

	/**
	 * Typed view of the cached instance. The cast is unchecked, so a wrong macro type shows up
	 * only when the elements are used.
	 */
	@SuppressWarnings("unchecked")
	public <M extends MacroLike> AlgoBase<M> getAlgoInstance (String algo) {
		return (AlgoBase<M>) _getAlgoInstance(algo);
	}

	/**
	 * A name whose cached instance is not an A_CM throws ClassCastException here; the pseudo
	 * getter below behaves the same way for A_CM_Pseudo.
	 */
	public A_CM getACMInstance (String algo) {
		return (A_CM) _getAlgoInstance(algo);
	}

	public A_CM_Pseudo getACMPseudoInstance (String algo) {
		return (A_CM_Pseudo) _getAlgoInstance(algo);
	}

	/**
	 * Decides which diagnostic a packing loop reports. Success needs a non-empty map in which
	 * every latency list holds exactly nr cells, and then the shared empty diagnostic replaces
	 * diag. For example, with nr 1, a map of two latencies where one list is empty returns diag
	 * unchanged.
	 */
	public static Diag checkSuperPackedRet (
			HashMap<Latency, List<GeneralSuperPackedCell>> ret,
			Diag diag,
			int nr
		)
	{
		boolean allOk = ret.size() > 0;
		for (List<GeneralSuperPackedCell> lst : ret.values()) {
			if (lst.size() != nr) {
				allOk = false;
				break;
			}
		}
		return allOk ? EMPTY_SUPER_PACKED_DIAG : diag;
	}

	/**
	 * Computes the packed cells for the requested words and bits, per latency. The cells come
	 * through memLF, and each one gets a word factor and a bit factor. The results go into an
	 * aggregator sized nr 1 and ordered by the cost function's comparator. The diagnostic is then
	 * settled by checkSuperPackedRet.
	 */
	protected RV<HashMap<Latency, List<GeneralSuperPackedCell>>> genSuperPackedCellsLoop (
			CostFunction c,
			PortCapability cellPC,
			Frequency opf,
			Words wActual,
			Bits bActual,
			WSPType wspt,
			Filter lf,
			Filter cf,
			File uc,
			File ec,
			boolean dlpr,
			boolean ns,
			Integer flopmem,
			Integer flopcmd
		)
	{
		int nr = 1;
		HashMap<Latency, List<GeneralSuperPackedCell>> ret = Utils.newHashMap();
		// onlyBitWritable is the inverse of ns, so with ns false only cells with one-bit write
		// granularity are packed.
		RV<HashMap<Latency, ArrayList<Cell>>> filteredCellsPerLat = filterCells(c, cellPC, opf, lf, cf, uc, ec, dlpr, !ns);
		// This diagnostic belongs to the cached filter result, so it is cloned before anything is
		// added to it.
		Diag diag = filteredCellsPerLat.diag();
		for (Map.Entry<Latency, ArrayList<Cell>> e : filteredCellsPerLat.rv().entrySet()) {
			Latency lat = e.getKey();
			ArrayList<Cell> filteredCells = e.getValue();
			// A fresh aggregator is made for each latency, so each latency's list is ranked
			// separately.
			Aggregator<GeneralSuperPackedCell> aggr = AggregatorFactory.newInstanceEqualsEquiv(nr, c.getComparator((GeneralSuperPackedCell) null, true));
			// Reset for each latency, so WORDS_TOO_BIG is added at most once per latency, each
			// time to a new clone of the current diagnostic.
			boolean wordsTooBigDiagAdded = false;
			for (Cell cell : filteredCells) {
				int cellWords = cell.getWords().intValue();
				// The word factor is how many cells are needed to cover the requested depth,
				// rounded up. For example, 1000 words on 256-word cells gives 4.
				int wspf = Utils.ceil(wActual.intValue(), cellWords);
				boolean wordsTooBig = false;
				// NOWSP accepts only a factor of 1, so the 1000-word example is rejected. POTWSP
				// replaces the factor with the result of AlgoCommon.potwspSuperPackingFactor, and
				// any other type keeps the plain factor.
				switch (wspt) {
				case NOWSP:
					wordsTooBig = wspf != 1;
					break;
				case POTWSP:
					wspf = AlgoCommon.potwspSuperPackingFactor(cellWords, wspf);
					break;
				default:
					break;
				}
				// A rejected cell is skipped. If every cell of a latency is skipped, that
				// latency's list is empty and checkSuperPackedRet returns diag.
				if (wordsTooBig) {
					if (!wordsTooBigDiagAdded) {
						diag = Diag.clone(diag);
						diag._add(Diag.Msg.WORDS_TOO_BIG);
						wordsTooBigDiagAdded = true;
					}
					continue;
				}
				// The bit factor rounds the width up in the same way: 72 bits on 32-bit cells
				// gives 3.
				int bspf = Utils.ceil(bActual.intValue(), cell.getBits().intValue());
				aggr.add(new SuperPackedCell(cell, wspf, bspf, flopmem, flopcmd));
			}
			// toSortedList yields the latency's entries in comparator order.
			ret.put(lat, aggr.toSortedList());
		}
		diag = checkSuperPackedRet(ret, diag, nr);
		return RV.of(ret, diag);
	}

	/**
	 * Pseudo-cell variant of genSuperPackedCellsLoop. It also spreads the request over ppbc banks
	 * and checks those banks against each cell's sub-cells before computing the word and bit
	 * factors.
	 */
	protected RV<HashMap<Latency, List<GeneralSuperPackedCell>>> genSuperPackedPseudoCellsLoop (
			CostFunction c,
			PortCapability cellPC,
			Frequency opf,
			Words wActual,
			Bits bActual,
			WSPType wspt,
			BankCount ppbc,
			Filter lf,
			Filter cf,
			File uc,
			File ec,
			boolean dlpr,
			boolean ns,
			Integer flopmem,
			Integer flopcmd
		)
	{
		int nr = 1;
		HashMap<Latency, List<GeneralSuperPackedCell>> ret = Utils.newHashMap();
		RV<HashMap<Latency, ArrayList<Cell>>> filteredCellsPerLat = filterCells(c, cellPC, opf, lf, cf, uc, ec, dlpr, !ns);
		Diag diag = filteredCellsPerLat.diag();
		for (Map.Entry<Latency, ArrayList<Cell>> e : filteredCellsPerLat.rv().entrySet()) {
			Latency lat = e.getKey();
			ArrayList<Cell> filteredCells = e.getValue();
			Aggregator<GeneralSuperPackedCell> aggr = AggregatorFactory.newInstanceEqualsEquiv(nr, c.getComparator((GeneralSuperPackedCell) null, true));
			boolean wordsTooBigDiagAdded = false;
			final int n = ppbc.intValue();
			final int w = wActual.intValue();
			final int b = bActual.intValue();
			// Words per bank, rounded up: 1000 words over 4 banks gives 250.
			final int wb = Utils.ceil(w, n);
			for (Cell cell : filteredCells) {
				final int n1 = cell.getSubCellCount().intValue();
				final int wb1 = cell.getSubCellWords().intValue();
				final int b1 = cell.getBits().intValue();
				// The number of cells needed to supply n banks from n1 sub-cells each. Any value
				// above 1 rejects the cell; for example, 4 banks on a 2-sub-cell cell gives 2.
				// Every accepted cell therefore reaches SuperPackedPseudoCell with mspf 1.
				final int mspf = Utils.ceil(n, n1);
				// The word factor per bank: 250 words on 128-word sub-cells gives 2, which NOWSP
				// then rejects.
				int wspf = Utils.ceil(wb, wb1);
				boolean wordsTooBig = false;
				if (mspf > 1) {
					wordsTooBig = true;
				} else {
					switch (wspt) {
					case NOWSP:
						wordsTooBig = wspf != 1;
						break;
					case POTWSP:
						wspf = AlgoCommon.potwspSuperPackingFactor(wb1, wspf);
						break;
					default:
						break;
					}
				}
				if (wordsTooBig) {
					if (!wordsTooBigDiagAdded) {
						diag = Diag.clone(diag);
						diag._add(Diag.Msg.WORDS_TOO_BIG);
						wordsTooBigDiagAdded = true;
					}
					continue;
				}
				// For example, 72 bits over 36-bit cells gives 2.
				int bspf = Utils.ceil(b, b1);
				aggr.add(new SuperPackedPseudoCell(cell, mspf, wspf, bspf, flopmem, flopcmd));
			}
			ret.put(lat, aggr.toSortedList());
		}
		diag = checkSuperPackedRet(ret, diag, nr);
		return RV.of(ret, diag);
	}

	/**
	 * Passes the request to the library context's generic cell source, bypassing this class's
	 * caches and filterCells.
	 */
	public RV<HashMap<Latency, List<GeneralSuperPackedCell>>> getGenericSuperPackedCells (
			PortCapability cellPC,
			Frequency opf,
			Words wActual,
			Bits bActual,
			WSPType wspt,
			Filter lf,
			Filter cf,
			File uc,
			File ec,
			Integer flopmem,
			Integer flopcmd
		)
	{
		return libctx.getGcc().getSuperPackedCells(cellPC, opf, wActual, bActual, wspt, lf, cf, uc, ec, flopmem, flopcmd);
	}
	
	/**
	 * Returns packed cells for one request. Unless the session disables the grid, the grid for the
	 * request's size-independent context is asked first, and its answer is used when the pair's
	 * first element is TRUE. Otherwise the result comes from memSP, which runs
	 * genSuperPackedCellsLoop once for this exact set of arguments.
	 */
	public RV<HashMap<Latency, List<GeneralSuperPackedCell>>> getSuperPackedCells (
			CostFunction c,
			PortCapability fmulPC,
			PortCapability cellPC,
			Frequency fOrig,
			Frequency opf,
			Words wl,
			Bits bl,
			Words wActual,
			Bits bActual,
			WSPType wspt,
			Filter lf,
			Filter cf,
			File uc,
			File ec,
			boolean dlpr,
			boolean ns,
			Integer flopmem,
			Integer flopcmd
		)
	{
		if (!sessionInfo.disableGrid) {
			SuperPackedGridNormal spgn = memSPGN.getUnchecked(
					new SuperPackedGridContext(c, cellPC, opf, wspt, lf, cf, uc, ec, dlpr, ns)
				);
			Utils.Pair<Boolean, RV<HashMap<Latency, List<GeneralSuperPackedCell>>>> ret = spgn.getSPC(wActual, bActual, flopmem, flopcmd, ns);
			if (ret.first() == Boolean.TRUE) {
				return ret.second(); 
			}
		}
		// The fallback key includes the requested size and flop counts, so each distinct request
		// gets its own entry.
		SuperPackedCellContext ctx = new SuperPackedCellContext(
					c,
					cellPC,
					opf,
					wActual,
					bActual,
					wspt,
					lf,
					cf,
					uc,
					ec,
					dlpr,
					flopmem,
					flopcmd,
					ns
				);
		return memSP.getUnchecked(ctx);
	}
	
	/**
	 * Pseudo-cell counterpart of getSuperPackedCells. The grid is also asked with ppbc, and the
	 * fallback key includes ppbc, so different bank counts never share an entry.
	 */
	public RV<HashMap<Latency, List<GeneralSuperPackedCell>>> getSuperPackedPseudoCells (
			CostFunction c,
			PortCapability fmulPC,
			PortCapability cellPC,
			Frequency fOrig,
			Frequency opf,
			Words wl,
			Bits bl,
			Words wActual,
			Bits bActual,
			WSPType wspt,
			BankCount ppbc,
			Filter lf,
			Filter cf,
			File uc,
			File ec,
			boolean dlpr,
			boolean ns,
			Integer flopmem,
			Integer flopcmd
		)
	{
		if (!sessionInfo.disableGrid) {
			SuperPackedGridPseudo spgp = memSPGP.getUnchecked(
					new SuperPackedGridContext(c, cellPC, opf, wspt, lf, cf, uc, ec, dlpr, ns)
				);
			Utils.Pair<Boolean, RV<HashMap<Latency, List<GeneralSuperPackedCell>>>> ret = spgp.getSPC(wActual, bActual, ppbc, flopmem, flopcmd, ns);
			if (ret.first() == Boolean.TRUE) {
				return ret.second(); 
			}
		}
		SuperPackedPseudoCellContext ctx = new SuperPackedPseudoCellContext(
					c,
					cellPC,
					opf,
					wActual,
					bActual,
					wspt,
					ppbc,
					lf,
					cf,
					uc,
					ec,
					dlpr,
					flopmem,
					flopcmd,
					ns
				);
		return memSPP.getUnchecked(ctx);
	}
	
	/**
	 * Instance wrapper that routes filtering through memLF. The grids and both packing loops then
	 * reuse one filtered result per distinct set of filter inputs.
	 */
	private RV<HashMap<Latency, ArrayList<Cell>>> filterCells (
			CostFunction c,
			PortCapability cellPC,
			Frequency opf,
			Filter lf,
			Filter cf,
			File uc,
			File ec,
			boolean dlpr,
			boolean onlyBitWritable
		)
	{
		LibFilterContext ctx = new LibFilterContext(c, cellPC, opf, lf, cf, uc, ec, dlpr, onlyBitWritable);
		return memLF.getUnchecked(ctx);
	}

	/**
	 * Keeps the cells whose memoir name is among the unique lines of file, or, when include is
	 * false, those whose name is not. Input order is kept, and a name must match a line exactly.
	 */
	public static ArrayList<Cell> filteredCellList (ArrayList<Cell> tempcells, File file, Boolean include) {
		Set<String> listofCells = FileUtils.GetUniqueLines(file);
		ArrayList<Cell> filteredCells = new ArrayList<Cell>();
		for (Cell cell : tempcells) {
			if (include) { // include
				if (listofCells.contains(cell.getMemoirName())) {
					filteredCells.add(cell);
				}
			} else { // exclude
				if (!listofCells.contains(cell.getMemoirName())) {
					filteredCells.add(cell);
				}
			}
		}
		return filteredCells;
	}
	
	/**
	 * Runs the cell filtering pipeline in a fixed order: library filter, use-cell list,
	 * exclude-cell list, cell filter, port capability, maximum and minimum frequency, then
	 * refresh. The first stage that leaves nothing returns the empty list with a diagnostic naming
	 * that stage and its input. The surviving cells are optionally reduced to bit-writable ones
	 * and then trimmed within groups of equal size and latency.
	 */
	private static RV<ArrayList<Cell>> filterCells (
			LibraryManager libmgr,
			CostFunction c,
			PortCapability cellPC,
			Frequency opf,
			Filter lf,
			Filter cf,
			File uc,
			File ec,
			boolean dlpr,
			boolean onlyBitWritable
		)
	{
		ArrayList<Cell> tempcells = new ArrayList<Cell>();
		
		// An empty global list is reported before lf is applied, so it is not mistaken for the
		// library filter removing everything.
		if (libmgr.numCellsInGlobalList() == 0) {
			return RV.of(tempcells, Diag.of(Diag.Msg.NO_CELLS_IN_LIBRARY));
		}

		// lf selects libraries, and each selected library contributes all of its cells.
		List<Library> filteredLibs = FilterUtils.filterList(libmgr.getGlobalLibraryList(), lf);
		for (Library lib : filteredLibs) {
			tempcells.addAll(lib.getCells());
		}
		
		if (tempcells.size() == 0) {
			return RV.of(tempcells, Diag.of(Diag.Msg.LF_FILTERED_ALL_CELLS, lf));
		}

		// File.length is zero for an empty or missing file, so such a list is ignored rather than
		// removing every cell.
		if (uc != null && uc.length() > 0) {
			tempcells = filteredCellList(tempcells, uc, true);
		}
		if (tempcells.size() == 0) {
			return RV.of(tempcells, Diag.of(Diag.Msg.USE_CELLS, uc));
		}

		if (ec != null && ec.length() > 0) {
			tempcells = filteredCellList(tempcells, ec, false);
		}
		if (tempcells.size() == 0) {
			return RV.of(tempcells, Diag.of(Diag.Msg.EXCLUDE_CELLS, ec));
		}
		
		tempcells = FilterUtils.filterList(tempcells, cf);
		if (tempcells.size() == 0) {
			return RV.of(tempcells, Diag.of(Diag.Msg.CF_FILTERED_ALL_CELLS, cf));
		}
		
		// The port capability must match cellPC exactly.
		Filter pFilter = CellFilterUtil.createPortCapabilityFilter(
					RelationalData.RelationalOP.EQUALS,
					cellPC
				);
		tempcells = FilterUtils.filterList(tempcells, pFilter);
		if (tempcells.size() == 0) {
			return RV.of(tempcells, Diag.of(Diag.Msg.PC_FILTERED_ALL_CELLS, cellPC.externalUserString()));
		}
		
		// Keeps cells whose maximum frequency satisfies GREATEREQ against opf. The next filter
		// keeps those whose minimum satisfies LESSEQ, so opf must fall within each remaining
		// cell's range.
		Filter maxFFilter = CellFilterUtil.createMaxFrequencyFilter(
				RelationalData.RelationalOP.GREATEREQ,
				opf
			);
		tempcells = FilterUtils.filterList(tempcells, maxFFilter);
		if (tempcells.size() == 0) {
			return RV.of(tempcells, Diag.of(Diag.Msg.MAXF_FILTERED_ALL_CELLS, opf));
		}
		
		Filter minFFilter = CellFilterUtil.createMinFrequencyFilter(
				RelationalData.RelationalOP.LESSEQ,
				opf
			);
		tempcells = FilterUtils.filterList(tempcells, minFFilter);
		if (tempcells.size() == 0) {
			return RV.of(tempcells, Diag.of(Diag.Msg.MINF_FILTERED_ALL_CELLS, opf));
		}
		// drop cells that fail the refresh check at the operating frequency
		filterForRefresh(tempcells, opf, dlpr);
		if (tempcells.size() == 0) {
			return RV.of(tempcells, Diag.of(Diag.Msg.REFRESH_CRITERIA_EMPTY));
		}
		assert tempcells.size() > 0;
		
		if (onlyBitWritable) {
			tempcells = filterBitWritableCells(tempcells);
		}

		// Trimming runs last, so it compares only cells that passed every earlier filter.
		ArrayList<Cell> tempcells1 = trimCellsOfEqualPCAndFreqAndSubCellCount(tempcells, c);
		L.debug("Filter libs: " + Utils.summaries(c, cellPC, opf) + " " + tempcells.size() + " => " + tempcells1.size());
		return RV.of(tempcells1, Diag.NEW_EMPTY());
	}

	/**
	 * Removes, in place, each cell for which RefreshUtils.checkForRefresh returns false at opf and
	 * dlpr. The caller ignores the returned list, which is the same object, and relies on the
	 * mutation.
	 */
	private static ArrayList<Cell> filterForRefresh(ArrayList<Cell> templist, Frequency opf, boolean dlpr) {
		for (Iterator<Cell> iterator = templist.iterator(); iterator.hasNext();) {
			Cell cell = iterator.next();
			// For each cell
				boolean refreshflag = RefreshUtils.checkForRefresh(cell, opf, dlpr);
				if (!refreshflag) {
					iterator.remove();
				}
		}
		return templist;
	}
	
	/**
	 * Returns a new list holding only the cells whose write granularity equals one bit.
	 */
	private static ArrayList<Cell> filterBitWritableCells(ArrayList<Cell> cells) {
		Bits bits = new Bits(1);
		ArrayList<Cell> bwCells = Utils.<Cell>newArrList();
		for (Cell cell : cells) {
			if (cell.getWriteGranularity().equals(bits))
				bwCells.add(cell);
		}
		return bwCells;
	}
	
	/**
	 * Grouping key for trimming: two cells share a group when their words, bits, sub-cell count
	 * and latency are all equal.
	 */
	private static class CellGroupKey {
		private final Words w;
		private final Bits b;
		private final BankCount s;
		private final Latency l;
		
		@ConstructorProperties({ "w", "b", "s", "l" })
		public CellGroupKey(Words w, Bits b, BankCount s, Latency l) {
			this.w = w;
			this.b = b;
			this.s = s;
			this.l = l;
		}
	
		public Words getW() {
			return this.w;
		}
	
		public Bits getB() {
			return this.b;
		}
	
		public BankCount getS() {
			return this.s;
		}
	
		public Latency getL() {
			return this.l;
		}
	
		public String toString() {
			return "AlgoRunner.CellGroupKey(w=" +
					getW() +
					", b=" +
					getB() +
					", s=" +
					getS() +
					", l=" +
					getL() +
					")";
		}
	
		/**
		 * Combines the four fields with multiplier 59, using 43 for a null field, so keys that are
		 * equal hash alike.
		 */
		@Override
		public int hashCode () {
			final int PRIME = 59;
			int result = 1;
			final Object $w = getW();
			result = result * PRIME + ($w == null ? 43 : $w.hashCode());
			final Object $b = getB();
			result = result * PRIME + ($b == null ? 43 : $b.hashCode());
			final Object $s = getS();
			result = result * PRIME + ($s == null ? 43 : $s.hashCode());
			final Object $l = getL();
			result = result * PRIME + ($l == null ? 43 : $l.hashCode());
			return result;
		}
	
		/**
		 * Value equality over the four fields, where a null equals only a null. canEqual keeps the
		 * check symmetric if a subclass overrides it.
		 */
		public boolean equals(final Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof CellGroupKey)) {
				return false;
			}
			final CellGroupKey other = (CellGroupKey) o;
			if (!other.canEqual(this)) {
				return false;
			}
			final Object this$w = getW();
			final Object other$w = other.getW();
			if (this$w == null ? other$w != null : !this$w.equals(other$w)) {
				return false;
			}
			final Object this$b = getB();
			final Object other$b = other.getB();
			if (this$b == null ? other$b != null : !this$b.equals(other$b)) {
				return false;
			}
			final Object this$s = getS();
			final Object other$s = other.getS();
			if (this$s == null ? other$s != null : !this$s.equals(other$s)) {
				return false;
			}
			final Object this$l = getL();
			final Object other$l = other.getL();
			if (this$l == null ? other$l != null : !this$l.equals(other$l)) {
				return false;
			}
			return true;
		}
	
		protected boolean canEqual(final Object other) {
			return other instanceof CellGroupKey;
		}
	}
	
	/**
	 * Within each group of equal words, bits, sub-cell count and latency, keeps only the cells not
	 * beaten under comparatorCellsOfEqualPCAndFreq. Each new cell n is compared with every kept
	 * cell o: +1 keeps o, 0 keeps both, and -1 keeps n. For example, group {A} with cmp(A,B) = -1
	 * becomes {B}. Group {A, C} with cmp(A,n) = +1 and cmp(C,n) = -1 becomes {A, n}.
	 */
	private static ArrayList<Cell> trimCellsOfEqualPCAndFreqAndSubCellCount (ArrayList<Cell> cells, CostFunction cf) {
		Comparator<Cell> cmp = cf.comparatorCellsOfEqualPCAndFreq();
		Map<CellGroupKey, Set<Cell>> m = Utils.newHashMap();
		for (Cell n : cells) {
			Bits b = n.getBits();
			Words w = n.getWords();
			BankCount s = n.getSubCellCount();
			Latency l = n.getLatency();
			
			CellGroupKey cgk = new CellGroupKey(w, b, s, l);
			Set<Cell> oldc = m.get(cgk);
			if (oldc == null) {
				oldc = Utils.<Cell>hashSet(n);
				m.put(cgk, oldc);
			} else {
				Set<Cell> newc = Utils.newHashSet();
				for (Cell o : oldc) {
					int k = cmp.compare(o, n);
					// Only results of exactly -1, 0 and +1 are handled; any other value drops o
					// without adding n.
					switch (k) {
					case +1:
						newc.add(o);
						break;
					case 0:
						newc.add(n);
						newc.add(o);
						break;
					case -1:
						newc.add(n);
						break;
					}
				}
				// The group's set is replaced on every insertion, so a cell dropped earlier is
				// never reconsidered.
				m.put(cgk, newc);
			}
		}
		
		// The output order follows hash-map and hash-set iteration, not the input order.
		ArrayList<Cell> tc = Utils.newArrList();
		for (Set<Cell> s : m.values()) {
			tc.addAll(s);
		}
		
		return tc;
	}
	
	public LibraryManager getLibmgr() {
		return libmgr;
	}
	
	public Map<String, String> getNonEstArgsNValues () {
		return nonEstArgsNValues;
	}
	
	public List<String> getNonEstSwitches () {
		return nonEstSwitches;
	}
	
	public StriderFactory getStriderFactory () {
		return striderFactory;
	}
	
	public LibraryHint getLibh() {
		return libh;
	}

	/**
	 * Key for memLF, holding every input of the static filterCells. The cost function is part of
	 * the key because the trimming step depends on it.
	 */
	private static class LibFilterContext {
		private final CostFunction c;
		private final PortCapability cellPC;
		private final Frequency opf;
		private final Filter lf;
		private final Filter cf;
		private final File uc;
		private final File ec;
		private final boolean dlpr;
		private final boolean onlyBitWritable;

		@ConstructorProperties({ "c", "cellPC", "opf", "lf", "cf", "uc", "ec", "dlpr", "onlyBitWritable" })
		public LibFilterContext(CostFunction c, PortCapability cellPC, Frequency opf, Filter lf, Filter cf, File uc, File ec, boolean dlpr, boolean onlyBitWritable) {
			this.c = c;
			this.cellPC = cellPC;
			this.opf = opf;
			this.lf = lf;
			this.cf = cf;
			this.uc = uc;
			this.ec = ec;
			this.dlpr = dlpr;
			this.onlyBitWritable = onlyBitWritable;
		}

		public CostFunction getC() {
			return this.c;
		}
	
		public PortCapability getCellPC() {
			return this.cellPC;
		}
	
		public Frequency getOpf() {
			return this.opf;
		}
	
		public Filter getLf() {
			return this.lf;
		}
	
		public Filter getCf() {
			return this.cf;
		}
	
		public File getUc() {
			return this.uc;
		}
	
		public File getEc() {
			return this.ec;
		}
	
		public boolean isDlpr() {
			return this.dlpr;
		}
	
		public boolean isOnlyBitWritable() {
			return this.onlyBitWritable;
		}
	
		public String toString() {
			return "AlgoRunner.LibFilterContext(c=" +
					getC() +
					", cellPC=" +
					getCellPC() +
					", opf=" +
					getOpf() +
					", lf=" +
					getLf() +
					", cf=" +
					getCf() +
					", uc=" +
					getUc() +
					", ec=" +
					getEc() +
					", dlpr=" +
					isDlpr() +
					", onlyBitWritable=" +
					isOnlyBitWritable() +
					")";
		}
	
		/**
		 * Hashes all nine fields with the same null and boolean constants as the other keys, so
		 * equal contexts land in the same cache slot.
		 */
		@Override
		public int hashCode () {
			final int PRIME = 59;
			int result = 1;
			final Object $c = getC();
			result = result * PRIME + ($c == null ? 43 : $c.hashCode());
			final Object $cellPC = getCellPC();
			result = result * PRIME + ($cellPC == null ? 43 : $cellPC.hashCode());
			final Object $opf = getOpf();
			result = result * PRIME + ($opf == null ? 43 : $opf.hashCode());
			final Object $lf = getLf();
			result = result * PRIME + ($lf == null ? 43 : $lf.hashCode());
			final Object $cf = getCf();
			result = result * PRIME + ($cf == null ? 43 : $cf.hashCode());
			final Object $uc = getUc();
			result = result * PRIME + ($uc == null ? 43 : $uc.hashCode());
			final Object $ec = getEc();
			result = result * PRIME + ($ec == null ? 43 : $ec.hashCode());
			result = result * PRIME + (isDlpr() ? 79 : 97);
			result = result * PRIME + (isOnlyBitWritable() ? 79 : 97);
			return result;
		}
	
		/**
		 * A cache hit needs every field equal under its own equals method, including both files
		 * and both filters.
		 */
		public boolean equals(final Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof LibFilterContext)) {
				return false;
			}
			final LibFilterContext other = (LibFilterContext) o;
			if (!other.canEqual(this)) {
				return false;
			}
			final Object this$c = getC();
			final Object other$c = other.getC();
			if (this$c == null ? other$c != null : !this$c.equals(other$c)) {
				return false;
			}
			final Object this$cellPC = getCellPC();
			final Object other$cellPC = other.getCellPC();
			if (this$cellPC == null ? other$cellPC != null : !this$cellPC.equals(other$cellPC)) {
				return false;
			}
			final Object this$opf = getOpf();
			final Object other$opf = other.getOpf();
			if (this$opf == null ? other$opf != null : !this$opf.equals(other$opf)) {
				return false;
			}
			final Object this$lf = getLf();
			final Object other$lf = other.getLf();
			if (this$lf == null ? other$lf != null : !this$lf.equals(other$lf)) {
				return false;
			}
			final Object this$cf = getCf();
			final Object other$cf = other.getCf();
			if (this$cf == null ? other$cf != null : !this$cf.equals(other$cf)) {
				return false;
			}
			final Object this$uc = getUc();
			final Object other$uc = other.getUc();
			if (this$uc == null ? other$uc != null : !this$uc.equals(other$uc)) {
				return false;
			}
			final Object this$ec = getEc();
			final Object other$ec = other.getEc();
			if (this$ec == null ? other$ec != null : !this$ec.equals(other$ec)) {
				return false;
			}
			if (isDlpr() != other.isDlpr()) {
				return false;
			}
			if (isOnlyBitWritable() != other.isOnlyBitWritable()) {
				return false;
			}
			return true;
		}
	
		protected boolean canEqual(final Object other) {
			return other instanceof LibFilterContext;
		}
	}

	/**
	 * Key for the two grid caches. It holds the inputs that decide which cells are eligible. The
	 * requested words, bits, bank count and flop counts are left out and are passed to getSPC
	 * instead.
	 */
	public static class SuperPackedGridContext {
		private final CostFunction c;
		private final PortCapability cellPC;
		private final Frequency opf;
		private final WSPType wspt;
		private final Filter lf;
		private final Filter cf;
		private final File uc;
		private final File ec;
		private final boolean dlpr;
		private final boolean ns;

		@ConstructorProperties({ "c", "cellPC", "opf", "wspt", "lf", "cf", "uc", "ec", "dlpr", "ns" })
		public SuperPackedGridContext(CostFunction c, PortCapability cellPC, Frequency opf, WSPType wspt, Filter lf, Filter cf, File uc, File ec, boolean dlpr, boolean ns) {
			this.c = c;
			this.cellPC = cellPC;
			this.opf = opf;
			this.wspt = wspt;
			this.lf = lf;
			this.cf = cf;
			this.uc = uc;
			this.ec = ec;
			this.dlpr = dlpr;
			this.ns = ns;
		}

		public CostFunction getC() {
			return this.c;
		}

		public PortCapability getCellPC() {
			return this.cellPC;
		}

		public Frequency getOpf() {
			return this.opf;
		}

		public WSPType getWspt() {
			return this.wspt;
		}

		public Filter getLf() {
			return this.lf;
		}

		public Filter getCf() {
			return this.cf;
		}

		public File getUc() {
			return this.uc;
		}

		public File getEc() {
			return this.ec;
		}

		public boolean isDlpr() {
			return this.dlpr;
		}

		public boolean isNs() {
			return this.ns;
		}

		@Override
		public String toString() {
			return "AlgoRunner.SuperPackedGridContext(c=" +
					getC() +
					", cellPC=" +
					getCellPC() +
					", opf=" +
					getOpf() +
					", wspt=" +
					getWspt() +
					", lf=" +
					getLf() +
					", cf=" +
					getCf() +
					", uc=" +
					getUc() +
					", ec=" +
					getEc() +
					", dlpr=" +
					isDlpr() +
					", ns=" +
					isNs() +
					")";
		}

		/**
		 * Hashes all ten fields. Requests that differ only in size hash alike because size is not
		 * part of this key.
		 */
		@Override
		public int hashCode () {
			final int PRIME = 59;
			int result = 1;
			final Object $c = getC();
			result = result * PRIME + ($c == null ? 43 : $c.hashCode());
			final Object $cellPC = getCellPC();
			result = result * PRIME + ($cellPC == null ? 43 : $cellPC.hashCode());
			final Object $opf = getOpf();
			result = result * PRIME + ($opf == null ? 43 : $opf.hashCode());
			final Object $wspt = getWspt();
			result = result * PRIME + ($wspt == null ? 43 : $wspt.hashCode());
			final Object $lf = getLf();
			result = result * PRIME + ($lf == null ? 43 : $lf.hashCode());
			final Object $cf = getCf();
			result = result * PRIME + ($cf == null ? 43 : $cf.hashCode());
			final Object $uc = getUc();
			result = result * PRIME + ($uc == null ? 43 : $uc.hashCode());
			final Object $ec = getEc();
			result = result * PRIME + ($ec == null ? 43 : $ec.hashCode());
			result = result * PRIME + (isDlpr() ? 79 : 97);
			result = result * PRIME + (isNs() ? 79 : 97);
			return result;
		}

		/**
		 * Field-by-field equality over the ten key fields, where a null equals only a null.
		 */
		public boolean equals(final Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof SuperPackedGridContext)) {
				return false;
			}
			final SuperPackedGridContext other = (SuperPackedGridContext) o;
			if (!other.canEqual(this)) {
				return false;
			}
			final Object this$c = getC();
			final Object other$c = other.getC();
			if (this$c == null ? other$c != null : !this$c.equals(other$c)) {
				return false;
			}
			final Object this$cellPC = getCellPC();
			final Object other$cellPC = other.getCellPC();
			if (this$cellPC == null ? other$cellPC != null : !this$cellPC.equals(other$cellPC)) {
				return false;
			}
			final Object this$opf = getOpf();
			final Object other$opf = other.getOpf();
			if (this$opf == null ? other$opf != null : !this$opf.equals(other$opf)) {
				return false;
			}
			final Object this$wspt = getWspt();
			final Object other$wspt = other.getWspt();
			if (this$wspt == null ? other$wspt != null : !this$wspt.equals(other$wspt)) {
				return false;
			}
			final Object this$lf = getLf();
			final Object other$lf = other.getLf();
			if (this$lf == null ? other$lf != null : !this$lf.equals(other$lf)) {
				return false;
			}
			final Object this$cf = getCf();
			final Object other$cf = other.getCf();
			if (this$cf == null ? other$cf != null : !this$cf.equals(other$cf)) {
				return false;
			}
			final Object this$uc = getUc();
			final Object other$uc = other.getUc();
			if (this$uc == null ? other$uc != null : !this$uc.equals(other$uc)) {
				return false;
			}
			final Object this$ec = getEc();
			final Object other$ec = other.getEc();
			if (this$ec == null ? other$ec != null : !this$ec.equals(other$ec)) {
				return false;
			}
			if (isDlpr() != other.isDlpr()) {
				return false;
			}
			if (isNs() != other.isNs()) {
				return false;
			}
			return true;
		}

		protected boolean canEqual(final Object other) {
			return other instanceof SuperPackedGridContext;
		}
	}

	/**
	 * Key for memSPP, holding every argument of genSuperPackedPseudoCellsLoop, including ppbc and
	 * the flop counts.
	 */
	public static final class SuperPackedPseudoCellContext {
		private final CostFunction c;
		private final PortCapability cellPC;
		private final Frequency opf;
		private final Words wActual;
		private final Bits bActual;
		private final WSPType wspt;
		private final BankCount ppbc;
		private final Filter lf;
		private final Filter cf;
		private final File uc;
		private final File ec;
		private final boolean dlpr;
		private final Integer flopmem;
		private final Integer flopcmd;
		private final boolean ns;

		@ConstructorProperties({ "c", "cellPC", "opf", "wActual", "bActual", "wspt", "ppbc", "lf", "cf", "uc", "ec", "dlpr", "flopmem", "flopcmd", "ns" })
		public SuperPackedPseudoCellContext(CostFunction c, PortCapability cellPC, Frequency opf, Words wActual, Bits bActual, WSPType wspt, BankCount ppbc, Filter lf, Filter cf, File uc, File ec, boolean dlpr,
				Integer flopmem, Integer flopcmd, boolean ns) {
			this.c = c;
			this.cellPC = cellPC;
			this.opf = opf;
			this.wActual = wActual;
			this.bActual = bActual;
			this.wspt = wspt;
			this.ppbc = ppbc;
			this.lf = lf;
			this.cf = cf;
			this.uc = uc;
			this.ec = ec;
			this.dlpr = dlpr;
			this.flopmem = flopmem;
			this.flopcmd = flopcmd;
			this.ns = ns;
		}

		public CostFunction getC() {
			return this.c;
		}

		public PortCapability getCellPC() {
			return this.cellPC;
		}

		public Frequency getOpf() {
			return this.opf;
		}

		public Words getWActual() {
			return this.wActual;
		}

		public Bits getBActual() {
			return this.bActual;
		}

		public WSPType getWspt() {
			return this.wspt;
		}

		public BankCount getPpbc() {
			return this.ppbc;
		}

		public Filter getLf() {
			return this.lf;
		}

		public Filter getCf() {
			return this.cf;
		}

		public File getUc() {
			return this.uc;
		}

		public File getEc() {
			return this.ec;
		}

		public boolean isDlpr() {
			return this.dlpr;
		}

		public Integer getFlopmem() {
			return this.flopmem;
		}

		public Integer getFlopcmd() {
			return this.flopcmd;
		}

		public boolean isNs() {
			return this.ns;
		}

		@Override
		public String toString() {
			return "AlgoRunner.SuperPackedPseudoCellContext(c=" +
					getC() +
					", cellPC=" +
					getCellPC() +
					", opf=" +
					getOpf() +
					", wActual=" +
					getWActual() +
					", bActual=" +
					getBActual() +
					", wspt=" +
					getWspt() +
					", ppbc=" +
					getPpbc() +
					", lf=" +
					getLf() +
					", cf=" +
					getCf() +
					", uc=" +
					getUc() +
					", ec=" +
					getEc() +
					", dlpr=" +
					isDlpr() +
					", flopmem=" +
					getFlopmem() +
					", flopcmd=" +
					getFlopcmd() +
					", ns=" +
					isNs() +
					")";
		}

		/**
		 * Same hashing scheme as the other keys. The flop counts are boxed Integers, and a null
		 * one hashes as 43.
		 */
		@Override
		public int hashCode () {
			final int PRIME = 59;
			int result = 1;
			final Object $c = getC();
			result = result * PRIME + ($c == null ? 43 : $c.hashCode());
			final Object $cellPC = getCellPC();
			result = result * PRIME + ($cellPC == null ? 43 : $cellPC.hashCode());
			final Object $opf = getOpf();
			result = result * PRIME + ($opf == null ? 43 : $opf.hashCode());
			final Object $wActual = getWActual();
			result = result * PRIME + ($wActual == null ? 43 : $wActual.hashCode());
			final Object $bActual = getBActual();
			result = result * PRIME + ($bActual == null ? 43 : $bActual.hashCode());
			final Object $wspt = getWspt();
			result = result * PRIME + ($wspt == null ? 43 : $wspt.hashCode());
			final Object $ppbc = getPpbc();
			result = result * PRIME + ($ppbc == null ? 43 : $ppbc.hashCode());
			final Object $lf = getLf();
			result = result * PRIME + ($lf == null ? 43 : $lf.hashCode());
			final Object $cf = getCf();
			result = result * PRIME + ($cf == null ? 43 : $cf.hashCode());
			final Object $uc = getUc();
			result = result * PRIME + ($uc == null ? 43 : $uc.hashCode());
			final Object $ec = getEc();
			result = result * PRIME + ($ec == null ? 43 : $ec.hashCode());
			result = result * PRIME + (isDlpr() ? 79 : 97);
			final Object $flopmem = getFlopmem();
			result = result * PRIME + ($flopmem == null ? 43 : $flopmem.hashCode());
			final Object $flopcmd = getFlopcmd();
			result = result * PRIME + ($flopcmd == null ? 43 : $flopcmd.hashCode());
			result = result * PRIME + (isNs() ? 79 : 97);
			return result;
		}

		/**
		 * The class is final, so instanceof alone keeps equality symmetric without a canEqual
		 * step.
		 */
		public boolean equals(final Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof SuperPackedPseudoCellContext)) {
				return false;
			}
			final SuperPackedPseudoCellContext other = (SuperPackedPseudoCellContext) o;
			final Object this$c = getC();
			final Object other$c = other.getC();
			if (this$c == null ? other$c != null : !this$c.equals(other$c)) {
				return false;
			}
			final Object this$cellPC = getCellPC();
			final Object other$cellPC = other.getCellPC();
			if (this$cellPC == null ? other$cellPC != null : !this$cellPC.equals(other$cellPC)) {
				return false;
			}
			final Object this$opf = getOpf();
			final Object other$opf = other.getOpf();
			if (this$opf == null ? other$opf != null : !this$opf.equals(other$opf)) {
				return false;
			}
			final Object this$wActual = getWActual();
			final Object other$wActual = other.getWActual();
			if (this$wActual == null ? other$wActual != null : !this$wActual.equals(other$wActual)) {
				return false;
			}
			final Object this$bActual = getBActual();
			final Object other$bActual = other.getBActual();
			if (this$bActual == null ? other$bActual != null : !this$bActual.equals(other$bActual)) {
				return false;
			}
			final Object this$wspt = getWspt();
			final Object other$wspt = other.getWspt();
			if (this$wspt == null ? other$wspt != null : !this$wspt.equals(other$wspt)) {
				return false;
			}
			final Object this$ppbc = getPpbc();
			final Object other$ppbc = other.getPpbc();
			if (this$ppbc == null ? other$ppbc != null : !this$ppbc.equals(other$ppbc)) {
				return false;
			}
			final Object this$lf = getLf();
			final Object other$lf = other.getLf();
			if (this$lf == null ? other$lf != null : !this$lf.equals(other$lf)) {
				return false;
			}
			final Object this$cf = getCf();
			final Object other$cf = other.getCf();
			if (this$cf == null ? other$cf != null : !this$cf.equals(other$cf)) {
				return false;
			}
			final Object this$uc = getUc();
			final Object other$uc = other.getUc();
			if (this$uc == null ? other$uc != null : !this$uc.equals(other$uc)) {
				return false;
			}
			final Object this$ec = getEc();
			final Object other$ec = other.getEc();
			if (this$ec == null ? other$ec != null : !this$ec.equals(other$ec)) {
				return false;
			}
			if (isDlpr() != other.isDlpr()) {
				return false;
			}
			final Object this$flopmem = getFlopmem();
			final Object other$flopmem = other.getFlopmem();
			if (this$flopmem == null ? other$flopmem != null : !this$flopmem.equals(other$flopmem)) {
				return false;
			}
			final Object this$flopcmd = getFlopcmd();
			final Object other$flopcmd = other.getFlopcmd();
			if (this$flopcmd == null ? other$flopcmd != null : !this$flopcmd.equals(other$flopcmd)) {
				return false;
			}
			if (isNs() != other.isNs()) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Key for memSP, holding every argument of genSuperPackedCellsLoop.
	 */
	public static final class SuperPackedCellContext {
		private final CostFunction c;
		private final PortCapability cellPC;
		private final Frequency opf;
		private final Words wActual;
		private final Bits bActual;
		private final WSPType wspt;
		private final Filter lf;
		private final Filter cf;
		private final File uc;
		private final File ec;
		private final boolean dlpr;
		private final Integer flopmem;
		private final Integer flopcmd;
		private final boolean ns;

		@ConstructorProperties({ "c", "cellPC", "opf", "wActual", "bActual", "wspt", "lf", "cf", "uc", "ec", "dlpr", "flopmem", "flopcmd", "ns" })
		public SuperPackedCellContext(CostFunction c, PortCapability cellPC, Frequency opf, Words wActual, Bits bActual, WSPType wspt, Filter lf, Filter cf, File uc, File ec, boolean dlpr, Integer flopmem, Integer flopcmd, boolean ns) {
			this.c = c;
			this.cellPC = cellPC;
			this.opf = opf;
			this.wActual = wActual;
			this.bActual = bActual;
			this.wspt = wspt;
			this.lf = lf;
			this.cf = cf;
			this.uc = uc;
			this.ec = ec;
			this.dlpr = dlpr;
			this.flopmem = flopmem;
			this.flopcmd = flopcmd;
			this.ns = ns;
		}

		public CostFunction getC() {
			return this.c;
		}

		public PortCapability getCellPC() {
			return this.cellPC;
		}

		public Frequency getOpf() {
			return this.opf;
		}

		public Words getWActual() {
			return this.wActual;
		}

		public Bits getBActual() {
			return this.bActual;
		}

		public WSPType getWspt() {
			return this.wspt;
		}

		public Filter getLf() {
			return this.lf;
		}

		public Filter getCf() {
			return this.cf;
		}

		public File getUc() {
			return this.uc;
		}

		public File getEc() {
			return this.ec;
		}

		public boolean isDlpr() {
			return this.dlpr;
		}

		public Integer getFlopmem() {
			return this.flopmem;
		}

		public Integer getFlopcmd() {
			return this.flopcmd;
		}

		public boolean isNs() {
			return this.ns;
		}

		@Override
		public String toString() {
			return "AlgoRunner.SuperPackedCellContext(c=" +
					getC() +
					", cellPC=" +
					getCellPC() +
					", opf=" +
					getOpf() +
					", wActual=" +
					getWActual() +
					", bActual=" +
					getBActual() +
					", wspt=" +
					getWspt() +
					", lf=" +
					getLf() +
					", cf=" +
					getCf() +
					", uc=" +
					getUc() +
					", ec=" +
					getEc() +
					", dlpr=" +
					isDlpr() +
					", flopmem=" +
					getFlopmem() +
					", flopcmd=" +
					getFlopcmd() +
					", ns=" +
					isNs() +
					")";
		}

		/**
		 * Hashes all fourteen fields, with 43 for any null object and 79 or 97 for each boolean.
		 */
		@Override
		public int hashCode () {
			final int PRIME = 59;
			int result = 1;
			final Object $c = getC();
			result = result * PRIME + ($c == null ? 43 : $c.hashCode());
			final Object $cellPC = getCellPC();
			result = result * PRIME + ($cellPC == null ? 43 : $cellPC.hashCode());
			final Object $opf = getOpf();
			result = result * PRIME + ($opf == null ? 43 : $opf.hashCode());
			final Object $wActual = getWActual();
			result = result * PRIME + ($wActual == null ? 43 : $wActual.hashCode());
			final Object $bActual = getBActual();
			result = result * PRIME + ($bActual == null ? 43 : $bActual.hashCode());
			final Object $wspt = getWspt();
			result = result * PRIME + ($wspt == null ? 43 : $wspt.hashCode());
			final Object $lf = getLf();
			result = result * PRIME + ($lf == null ? 43 : $lf.hashCode());
			final Object $cf = getCf();
			result = result * PRIME + ($cf == null ? 43 : $cf.hashCode());
			final Object $uc = getUc();
			result = result * PRIME + ($uc == null ? 43 : $uc.hashCode());
			final Object $ec = getEc();
			result = result * PRIME + ($ec == null ? 43 : $ec.hashCode());
			result = result * PRIME + (isDlpr() ? 79 : 97);
			final Object $flopmem = getFlopmem();
			result = result * PRIME + ($flopmem == null ? 43 : $flopmem.hashCode());
			final Object $flopcmd = getFlopcmd();
			result = result * PRIME + ($flopcmd == null ? 43 : $flopcmd.hashCode());
			result = result * PRIME + (isNs() ? 79 : 97);
			return result;
		}

		/**
		 * The class is also final, so equality comes down to the instanceof test and the fourteen
		 * field comparisons.
		 */
		public boolean equals(final Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof SuperPackedCellContext)) {
				return false;
			}
			final SuperPackedCellContext other = (SuperPackedCellContext) o;
			final Object this$c = getC();
			final Object other$c = other.getC();
			if (this$c == null ? other$c != null : !this$c.equals(other$c)) {
				return false;
			}
			final Object this$cellPC = getCellPC();
			final Object other$cellPC = other.getCellPC();
			if (this$cellPC == null ? other$cellPC != null : !this$cellPC.equals(other$cellPC)) {
				return false;
			}
			final Object this$opf = getOpf();
			final Object other$opf = other.getOpf();
			if (this$opf == null ? other$opf != null : !this$opf.equals(other$opf)) {
				return false;
			}
			final Object this$wActual = getWActual();
			final Object other$wActual = other.getWActual();
			if (this$wActual == null ? other$wActual != null : !this$wActual.equals(other$wActual)) {
				return false;
			}
			final Object this$bActual = getBActual();
			final Object other$bActual = other.getBActual();
			if (this$bActual == null ? other$bActual != null : !this$bActual.equals(other$bActual)) {
				return false;
			}
			final Object this$wspt = getWspt();
			final Object other$wspt = other.getWspt();
			if (this$wspt == null ? other$wspt != null : !this$wspt.equals(other$wspt)) {
				return false;
			}
			final Object this$lf = getLf();
			final Object other$lf = other.getLf();
			if (this$lf == null ? other$lf != null : !this$lf.equals(other$lf)) {
				return false;
			}
			final Object this$cf = getCf();
			final Object other$cf = other.getCf();
			if (this$cf == null ? other$cf != null : !this$cf.equals(other$cf)) {
				return false;
			}
			final Object this$uc = getUc();
			final Object other$uc = other.getUc();
			if (this$uc == null ? other$uc != null : !this$uc.equals(other$uc)) {
				return false;
			}
			final Object this$ec = getEc();
			final Object other$ec = other.getEc();
			if (this$ec == null ? other$ec != null : !this$ec.equals(other$ec)) {
				return false;
			}
			if (isDlpr() != other.isDlpr()) {
				return false;
			}
			final Object this$flopmem = getFlopmem();
			final Object other$flopmem = other.getFlopmem();
			if (this$flopmem == null ? other$flopmem != null : !this$flopmem.equals(other$flopmem)) {
				return false;
			}
			final Object this$flopcmd = getFlopcmd();
			final Object other$flopcmd = other.getFlopcmd();
			if (this$flopcmd == null ? other$flopcmd != null : !this$flopcmd.equals(other$flopcmd)) {
				return false;
			}
			if (isNs() != other.isNs()) {
				return false;
			}
			return true;
		}

	}
}

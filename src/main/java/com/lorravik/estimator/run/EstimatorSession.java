/*
 * Runs an estimation over a list of cuts. Each power-only cut gets extra cuts for the other cost
 * functions, and cuts are grouped so that each group runs through one AlgoRunner sharing one
 * LibraryManager. Every result passes through postProcessCutResult into a concurrent map keyed by
 * cut. After all groups finish, power-only results are rebuilt from their companion cuts, then
 * each requested cut is cleaned up and re-aggregated. getCells and the emit methods read that map,
 * so they expect run to have stored a result for every requested cut.
 */
package com.lorravik.estimator.run;

import com.google.common.collect.ComparisonChain;
import com.lorravik.common.build.Mode;
import com.lorravik.common.filter.CellFilter;
import com.lorravik.common.filter.LibFilter;
import com.lorravik.common.libmgr.LibContext;
import com.lorravik.common.libmgr.LibraryManager;
import com.lorravik.common.libmgr.LibraryManagerProvider;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.aggregate.AggregatorFactory;
import com.lorravik.estimator.algo.AlgoRunner;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.CellCountBreakup;
import com.lorravik.estimator.common.CostFunction;
import com.lorravik.estimator.common.Cut;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.MemoryUsage;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.db.DBPersistor;
import com.lorravik.estimator.emit.Emitter;
import com.lorravik.estimator.util.ProgressHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.ToString;

import org.codehaus.jackson.JsonNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok builds a constructor from every field except results, because results is already
 * initialized. As the class is Serializable, the transient fields come back as null, zero or false
 * after deserialization; only args, mode, cuts, libctx and results are kept.
 */
@AllArgsConstructor
public class EstimatorSession implements Runnable, Serializable {
	private static final Logger L = LoggerFactory.getLogger(EstimatorSession.class);

	@Getter private final String[] args;
	@Getter private final Mode mode;
	@Getter private final List<Cut> cuts;
	@Getter private final LibContext libctx;
	@Getter private final transient LibraryManagerProvider libMgrProvider;

	@Getter private final transient boolean persistToOutFile;
	@Getter private final transient File outTxtFile;
	@Getter private final transient File outJsnFile;
	@Getter private final transient File outKryoFile;
	@Getter private final transient File outXlsxFile;
	@Getter private final transient DBPersistor dbPersistor;
	@Getter private final transient int jobId;
	@Getter private final transient long jtime;
	@Getter private final transient boolean persistToDB;
	@Getter private final transient boolean disableGrid;

	private final transient Emitter emitter;
	private final transient Map<String, String> nonEstArgsNValues;
	private final transient List<String> nonEstSwitches;

	/**
	 * Holds results for the requested cuts and also for the companion cuts added for power-only
	 * cuts, so lookups depend on Cut's equals and hashCode.
	 */
	private final ConcurrentHashMap<Cut, RV<List<MacroLike>>> results = new ConcurrentHashMap<Cut, RV<List<MacroLike>>>();
	
	/**
	 * Gathers distinct cells from every macro of every requested cut, keyed by memoir name. A
	 * repeated name overwrites the value but keeps its first insertion position.
	 */
	public Map<String, Cell> getCells() {
		Map<String, Cell> cells = Utils.newLinkedHashMap();
		for (Cut c : getCuts()) {
			for (MacroLike m : getCutResult(c).rv()) {
				for (CellCountBreakup.CellKey ck : m.getCellCountBreakup().cellKeySet()) {
					cells.put(ck.cell().getMemoirName(), ck.cell());
				}
			}
		}
		return cells;
	}

	public RV<List<MacroLike>> getCutResult(
			final Cut cut) {
		return results.get(cut);
	}
	
	/**
	 * Every store goes through postProcessCutResult, so stored values are always already
	 * normalized.
	 */
	public void setCutResult(
			final Cut cut, 
			final RV<List<MacroLike>> result) {
		final RV<List<MacroLike>> processed = postProcessCutResult(cut, result);
		results.put(cut, processed);
	}
	
	/**
	 * The checks run in order. A null result, list or diag becomes an empty list with
	 * NO_RESULTS_UNKNOWN. A fatal message drops the macros but keeps the diag. A warning keeps the
	 * result unchanged, even when the count matches. For example, with cut.nr 3 and three macros,
	 * the diag is reset to empty. An empty list with no messages gets NO_RESULTS_UNKNOWN.
	 */
	private RV<List<MacroLike>> postProcessCutResult(
			final Cut cut, 
			final RV<List<MacroLike>> result) {
		if (result == null || result.rv() == null || result.diag() == null) {
			return RV.of(new ArrayList<MacroLike>(), Diag.of(Diag.Msg.NO_RESULTS_UNKNOWN));
		}

		if (result.diag().hasFatalMsg()) {
			return RV.of(new ArrayList<MacroLike>(), result.diag());
		}
		if (result.diag().hasWarningMsg()) {
			return result;
		}
		if (result.rv().size() == cut.nr) {
			return RV.of(result.rv(), Diag.NEW_EMPTY());
		}
		
		if (result.rv().isEmpty() && result.diag().hasNothing()) {
			return RV.of(result.rv(), Diag.of(Diag.Msg.NO_RESULTS_UNKNOWN));
		}
		
		return result;
	}
	
	/**
	 * Builds one derated library manager per run, which every cut group then shares.
	 */
	private LibraryManager createNewLibMgr() {
		return libMgrProvider
				.newEstimatorLibMgr()
				.derate(libctx.getDrLib());
	}
	
	@Override
	public void run() {
		MemoryUsage.logMemoryUsageAfterGC("Start EstimatorSession");
		// The linked set drops duplicate cuts while keeping the requested order.
		Set<Cut> cutSet = Utils.newLinkedHashSet(getCuts());
		cutSet = addCutsForPower(cutSet);
		// With no cuts, library loading and the search are skipped entirely.
		if (cutSet.size() > 0) {
			Collection<List<Cut>> groupedCuts = groupCuts(cutSet);
			SessionInfo sessionInfo = new SessionInfo(disableGrid, cutSet.size(), groupedCuts.size());

			EstimatorCmdLineRunner.L.info("Loading libraries ..");
			LibraryManager libmgr = createNewLibMgr();
			MemoryUsage.logMemoryUsageAfterGC("After Loading Libs");

			ProgressHelper prgh = new ProgressHelper(cutSet.size());
			EstimatorCmdLineRunner.L.info("Searching for designs ..");
			for (List<Cut> gcuts : groupedCuts) {
				AlgoRunner algoRunner = 
						new AlgoRunner( getMode(),
										getLibctx(), 
										libmgr,
										gcuts, sessionInfo, prgh,
										nonEstArgsNValues,
										nonEstSwitches);
				MemoryUsage.logMemoryUsageAfterGC("Before AlgoRunner");
				algoRunner.run();
				MemoryUsage.logMemoryUsageAfterGC("After AlgoRunner");
				for (Cut c : gcuts) {
					// Results are copied out right after each group runs, before the next group's
					// AlgoRunner is built.
					setCutResult(c, algoRunner.getCutResult(c));
				}
			}
			// The order matters here. Power merging reads the companion cuts' stored results, so
			// it must follow every group. Cleanup comes after it so that the merged power lists
			// are also cleaned and re-aggregated.
			hackPowerResults();
			cleanupBeforeReporting();
			
			L.debug("Longest running cuts: ");
			for (Utils.Pair<Cut, Long> p : prgh.getLongestRunningCuts()) {
				L.debug(p.first().summary() + " => " + p.second());
			}
		}
		MemoryUsage.logMemoryUsageAfterGC("Done EstimatorSession");
	}

	/**
	 * Handles only the requested cuts. It cleans each macro, casts it to MemoirMacro and
	 * re-aggregates it using the cut's nr, cost function and tl. Any Throwable, such as a missing
	 * result or a failed cast, replaces that cut's result with an empty list and an EXCEPTION
	 * diag, so one failing cut does not stop the others.
	 */
	public void cleanupBeforeReporting() {
		RV<List<MacroLike>> res;
		for (Cut cut : getCuts()) {
			try {
				res = getCutResult(cut);
				Aggregator<MemoirMacro> aggr = AggregatorFactory.greedyAggregatorForMMWithNumBanksEquivWithTLSensitivity(cut.nr, cut.c, cut.tl);
				for (MacroLike m : res.rv()) {
					m.cleanupBeforeReporting();
					aggr.add((MemoirMacro) m);
				}
				List<MacroLike> lst = Utils.newArrList();
				for (MemoirMacro m : aggr.toSortedList()) {
					lst.add(m);
				}
				res = RV.of(lst, res.diag());
			} catch(Throwable t) {
				res = RV.of(new ArrayList<MacroLike>(), Diag.of(Diag.Msg.EXCEPTION, Utils.getRootCauseUserDisplayString(t)));
				L.info("Cleanup failed for cut " + cut.summary(), t);
			}

			setCutResult(cut, res);
		}
	}

	public void emitResults() {
		emitter.emitResults(this);
	}
	
	public JsonNode getResultsJsonRoot() {
		return emitter.getResultsJsonRoot(this);
	}
	
	/**
	 * For each requested power-only cut, merges the macros and diagnostics stored under
	 * cut.assocCostFunction for every cost function into one POWER_ONLY aggregation. On any
	 * failure, that cut gets an empty list with an EXCEPTION diag.
	 */
	private void hackPowerResults() {
		for (Cut cut : getCuts()) {
			if (CostFunction.POWER_ONLY.equals(cut.c)) {
				RV<List<MacroLike>> res = null;
				try {
					Aggregator<MemoirMacro> aggr = AggregatorFactory.greedyAggregatorForMMWithNumBanksEquivWithTLSensitivity(cut.nr, CostFunction.POWER_ONLY, cut.tl);
					Diag diag = Diag.NEW_EMPTY();
					for (CostFunction cf : CostFunction.allCostFunctions) {
						Cut c = cut.assocCostFunction(cf);
						RV<List<MacroLike>> p = getCutResult(c);
						for (MacroLike m : p.rv()) {
							aggr.add((MemoirMacro) m);
						}
						diag._addAll(p.diag());
					}
					List<MacroLike> lst = Utils.newArrList();
					for (MemoirMacro m : aggr.toSortedList()) {
						lst.add(m);
					}
					res = RV.of(lst, diag);
				} catch(Throwable t) {
					res = RV.of(new ArrayList<MacroLike>(), Diag.of(Diag.Msg.EXCEPTION, Utils.getRootCauseUserDisplayString(t)));
					L.info("Combining power res for cut " + cut.summary() + " failed ", t);
				}
				setCutResult(cut, res);
			}
		}
	}
	
	/**
	 * Each power-only cut adds one companion cut per other cost function. A companion that equals
	 * an already requested cut collapses in the set, so it is computed only once.
	 */
	private Set<Cut> addCutsForPower(final Set<Cut> origCutSet) {
		Set<Cut> addedCutSet = Utils.newLinkedHashSet(origCutSet);
		List<CostFunction> allCfsExceptPower = Utils.newArrList(CostFunction.allCostFunctions);
		allCfsExceptPower.remove(CostFunction.POWER_ONLY);

		for (Cut cut : origCutSet) {
			if (CostFunction.POWER_ONLY.equals(cut.c)) {
				for (CostFunction cf : allCfsExceptPower) {
					addedCutSet.add(cut.assocCostFunction(cf));
				}				
			}
		}
		return addedCutSet;
	}
	
	@Data
	private static class CutGroupKey implements Comparable<CutGroupKey> {
		private final CostFunction c;
		private final Frequency f;
		private final boolean nowsp, potwsp;
	    private final LibFilter lf;
	    private final CellFilter cf;
	    private final boolean dlpr;

		@Override
		public int compareTo(CutGroupKey o) {
			if (this.equals(o)) {
				return 0;
			}
			int cmp =  ComparisonChain.start()
					.compare(this.f, o.f)
					.compare(this.c, o.c)
					.compare(this.nowsp, o.nowsp)
					.compare(this.potwsp, o.potwsp)
					.compare(this.lf.summary(), o.lf.summary())
					.compare(this.cf.summary(), o.cf.summary())
					.compare(this.dlpr, o.dlpr)
					.result();
			// This is reached when the keys differ but tie on every compared value, for example
			// two filters with equal summaries. Throwing here stops the TreeMap from silently
			// merging distinct groups.
			if (cmp == 0) {
				throw new RuntimeException("CutGroupKeys " + this + " and " + o + " not equal but compareTo returns 0");
			}
			return cmp;
		}
	};
	
	private static CutGroupKey cutGroupKey(final Cut cut) {
		return new CutGroupKey(
				cut.c, cut.f, 
				cut.nowsp, cut.potwsp,
				cut.lf, cut.cf, cut.dlpr);
	}
	
	/**
	 * The TreeMap groups by compareTo, so groups run ordered by frequency, then cost function,
	 * then the remaining key fields. Within a group, cuts run ordered by b, then w, then a.
	 */
	private static Collection<List<Cut>> groupCuts(final Set<Cut> cuts) {
		Map<CutGroupKey, List<Cut>> cgr = Utils.newTreeMap();
		for (Cut c : cuts) {
			CutGroupKey key = cutGroupKey(c);
			List<Cut> gcuts = cgr.get(key);
			if (gcuts == null) {
				gcuts = new ArrayList<Cut>();
				cgr.put(key, gcuts);
			}
			gcuts.add(c);
		}
		// sort the cuts in each group
		for (List<Cut> gCuts : cgr.values()) {
			Collections.sort(gCuts, new Comparator<Cut>() {
				@Override
				public int compare(Cut c1, Cut c2) {
					return ComparisonChain.start()
							.compare(c1.b, c2.b)
							.compare(c1.w, c2.w)
							.compare(c1.a, c2.a)
							.result();
				}
			});
		}
		return cgr.values();
	}
	
	@AllArgsConstructor
	@ToString
	public static class SessionInfo {
		public final boolean disableGrid;
		public final int numTotalCuts;
		public final int numGroups;
	}
}

/*
 * Enumerates candidate 2RW memory macros by striding over bank counts, bank splits and widths, and
 * builds each candidate from three sub-macro kinds: one 1RW2p, some 1RW and two 1R1W. Results are
 * cached per AlgoContext. getMacros checks permission and then reads the cache, whose loader
 * applies any mode config before striding. Striding runs on a fresh thread pool in two phases.
 * First, one task per m stride builds closures. Then those closures are split among nt threads,
 * each writing only to its own aggregator, diag and worst-value slot. The slots are merged once
 * every thread has finished.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
import com.lorravik.estimator.algo.common.BankCountStrider;
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.ModeConfig;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.common.Roles;
import com.lorravik.estimator.common.TypeProps;
import com.lorravik.estimator.common.Words;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class A_MM_2RW_RL2_DRAMA extends AlgoBase<MM_2RW_RL2_DRAMA> {

	/**
	 * Read once at class load, so later log-level changes do not switch tracing or debug summaries
	 * on or off.
	 */
	private static final Logger L   = LoggerFactory.getLogger(A_MM_2RW_RL2_DRAMA.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Maps each requested context to per-latency macro lists plus diagnostics; a cache load runs
	 * the whole stride search for that context.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL2_DRAMA>>>> mem;

	/**
	 * Component algorithms, looked up by name from the runner; they match the deps listed in
	 * algoProps.
	 */
	private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

	/**
	 * Leaves the cache and component references null; getMacros and striding rely on what the
	 * runner constructor sets up.
	 */
	public A_MM_2RW_RL2_DRAMA() {
		super ();

		mem = null;
		A_CM_1RW2p_INSTANCE = null;
		A_CM_1RW_INSTANCE = null;
		A_CM_1R1W_INSTANCE = null;
	}

	public A_MM_2RW_RL2_DRAMA(AlgoRunner _algoRunner) {
		super (_algoRunner);

		// If a config exists for this mode, a and rdepth, a context it rejects yields an empty map
		// tagged ALGO_CONFIG_FILTERED. Otherwise the merged context drives generation, while the
		// cache key stays the caller's context.
		mem = algoRunner.newCache("A_MM_2RW_RL2_DRAMA", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_RL2_DRAMA>>>> () { public RV<HashMap<Latency, List<MM_2RW_RL2_DRAMA>>> load(AlgoContext ax) {
			AlgoConfig ac = ModeConfig.getAlgoConfig (ax.mode, ax.a, ax.rdepth);
			if (ac != null) {
				if (!ac.algoContextOk(ax))
					return RV.of(new HashMap<> (), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
				ax = ac.mergedAlgoContext(ax);
			}
			return genMacrosByStriding(ax);}});

		A_CM_1RW2p_INSTANCE = _algoRunner.getAlgoInstance ("A_CM_1RW2p");
		A_CM_1RW_INSTANCE = _algoRunner.getAlgoInstance ("A_CM_1RW");
		A_CM_1R1W_INSTANCE = _algoRunner.getAlgoInstance ("A_CM_1R1W");
	}

	@Override
	protected AlgoProps algoProps() {

		String name = "A_MM_2RW_RL2_DRAMA";

		// Only the 1RW2p type carries the BASE role; 1RW and 1R1W are marked UNDEFINED.
		PortCapability pc = PortCapability.portCap("2RW");

		List<String> tags = Utils.arrList("RL", "PSEUDO");

		List<String> deps = Utils.arrList("A_CM_1RW2p", "A_CM_1RW", "A_CM_1R1W");

		List<TypeProps> typeProps = Utils.arrList(
			new TypeProps ("1RW2p", new Roles ("BASE")),
			new TypeProps ("1RW", new Roles ("UNDEFINED")),
			new TypeProps ("1R1W", new Roles ("UNDEFINED")));

		return new AlgoProps (name, pc, true, tags, deps, typeProps);
	}

	@Override
	public RV<HashMap<Latency, List<MM_2RW_RL2_DRAMA>>> getMacros (AlgoContext ax) {
		// A non-empty Diag means the request is refused; it is returned with an empty map and the
		// cache is not touched.
		Diag allowed = algoRunner.isAllowed(ax, this); if (!allowed.hasNothing()) return RV.of (new HashMap<> (), allowed);
		return mem.getUnchecked (ax);
	}

	private RV<HashMap<Latency, List<MM_2RW_RL2_DRAMA>>> genMacrosByStriding (AlgoContext _ax) {

		// Each cache load gets its own pool; nt sets how many thread-local slots are created.
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		final ExecutorService es = pair.first();
		final int nt = pair.second();

		try {
			RV<HashMap<Latency, List<MM_2RW_RL2_DRAMA>>> ret = genMacrosByStriding (_ax, es, nt);
			return ret;
		} catch (Exception e) {
			// Checked exceptions, including task failures rethrown by Future.get, leave as
			// unchecked; finally shuts the pool down either way.
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_2RW_RL2_DRAMA>>> genMacrosByStriding (final AlgoContext _ax, final ExecutorService _es, final int _nt) throws Exception {
		final Frequency f = _ax.f;
		final Words w = _ax.w;
		final Bits b = _ax.b;
		final boolean _efopt = _ax.efopt;
		final Utils.fn1<Object, MM_2RW_RL2_DRAMA> _propfn = _ax.c.getPropFn((MM_2RW_RL2_DRAMA)null, true);

		final HashMap<Latency, Aggregator<MM_2RW_RL2_DRAMA>> _aggr = Utils.newHashMap();
		final Diag _diag = Diag.NEW_EMPTY ();

		// lists of thread-local data structures
		final List<HashMap<Latency, Aggregator<MM_2RW_RL2_DRAMA>>> _aggrs = Utils.newArrList(_nt); for (int i=0; i<_nt; i++) _aggrs.add(new HashMap<> ());
		final List<Diag> _diags = Utils.newArrList(_nt); for (int i=0; i<_nt; i++) _diags.add(Diag.NEW_EMPTY());
		// Each thread's worst value starts at propMaxVal and is updated by addToAggr.
		final List<Object> _worstPropVals = Utils.newArrList(_nt); for (int i=0; i<_nt; i++) _worstPropVals.add(_ax.c.propMaxVal());

		// list of closures that generate the macros
		List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();

		// Each future yields the closures, plus diagnostics, built for one m stride.
		List<Future<RV<List<Utils.fn1<Void, Integer>>>>> _futs = Utils.newLinkedList();

		for (int pass=0; pass<1; pass++) {
			// The 1RW2p component is queried at twice the requested frequency; the others use f.
			final Frequency fP = ArithUtils.mult(f, 2);
				
		
			BankCountStrider m_s = new BankCountStrider (Integer.valueOf(1), _ax.bcl.max(0));
			RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s); _diag._addAll (m_strides.diag());

			for (final BankCount m : m_strides.rv()) {
				final Words wP = ArithUtils.ceil (w, m);
				// mP = m + 1 1RW2p components; for m = 3, mP = 4.
				final BankCount mP = ArithUtils.add (m, Integer.valueOf(1));

				// The task only enumerates the inner strides and builds closures; no component
				// lookup happens until the closures run. Its _closures and _diag shadow the outer
				// ones.
				_futs.add(_es.submit (new Callable<RV<List<Utils.fn1<Void, Integer>>>> () { public RV<List<Utils.fn1<Void, Integer>>> call() {
					List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
					Diag _diag = Diag.NEW_EMPTY ();


		final BankCountStrider n_s = new BankCountStrider (Integer.valueOf(1), _ax.bcl.max(1));
		RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s); _diag._addAll (n_strides.diag());


		for (final BankCount n : n_strides.rv()) {
			final Words wPP = ArithUtils.ceil (wP, n);
			final Words wPPPP = ArithUtils.mult(wPP, m);
			final Bits p = AlgoUtils.TAG_BITS(n);
			// Total banks are m * n; combinations the bank-count limit rejects are skipped with
			// BCL_NEVER_SATISFIED.
			final NumBanks numBanks  = new NumBanks (ArithUtils.mult(m, n));

			if (!_ax.bcl.accepts(numBanks)) {
				_diag._add (Diag.Msg.BCL_NEVER_SATISFIED);
				continue;
			}


		// r is bounded by 0 and min(n - 1, 2), so n = 1 allows only r = 0. nP = n - r then scales
		// wPP into wPPP.
		final BankCountStrider r_s = new BankCountStrider (Integer.valueOf(0), ArithUtils.min(ArithUtils.sub(n, Integer.valueOf(1)), Integer.valueOf(2)));
		RV<List<BankCount>> r_strides = algoRunner.getStriderFactory().getAllStrides(r_s); _diag._addAll (r_strides.diag());


		for (final BankCount r : r_strides.rv()) {
			final BankCount nP = ArithUtils.sub (n, r);
			final Words wPPP = ArithUtils.mult(wPP, nP);


		// The starting width adds check bits for the first scheme found, in the order ECC, HEC,
		// QEC, OEC, then parity (+1); with none, it is b.
		final BitsStrider bP_s = new BitsStrider (Integer.valueOf(_ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
		_ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
		_ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
		_ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
		_ax.ecc.hasParity() ? b.getValue()+1 :
		b.getValue()));
		RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s); _diag._addAll (bP_strides.diag());


		for (final Bits bP : bP_strides.rv()) {

              // One closure per full (m, n, r, bP) stride; it runs later on a pool thread with
              // that thread's index.
              _closures.add (new Utils.fn1<Void, Integer> () { public Void invoke(Integer _tidx) {
										HashMap<Latency, Aggregator<MM_2RW_RL2_DRAMA>> _aggr = _aggrs.get(_tidx);
										Diag _diag = _diags.get(_tidx);
										Object _worstPropVal = _worstPropVals.get(_tidx);
										// Carries the best property value reached so far across
										// the three component lookups; each pruning call receives
										// it and returns the updated value.
										Object _bPVTNow = _ax.c.propZeroVal();;

				
				// The summary string is built only when debug logging is on.
				String stride = "";
				if (debug) {
					stride = Utils.summaries(f, w, b, m, n, r, bP, fP, wP, nP, wPP, wPPP, wPPPP, p, mP, numBanks).toString();
					L.debug("Generating one stride for params: " + stride);
				}
				
			int type1_n = mP.intValue();
			HashMap<Latency, List<MacroLike>> type1_s = null;
			// A zero count substitutes a single null under Latency.ZERO, so the cross product
			// below still runs once for that type.
			if (type1_n!=0) {
						RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW2p_INSTANCE.getMacros (_ax.assocFWB_A_CM(fP, wPPP, bP, nP, MM_2RW_RL2_DRAMA.type1_roles));
						type1_s = rv.rv();

						// With efopt on, candidates that cannot beat this thread's worst value are
						// dropped before combining.
						if (_efopt) {
							Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
								removeWorserTypesNCalcBestPropVal (_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);

							type1_s = p1.first();
							_bPVTNow = p1.second();
						}
						_diag._addAll (rv.diag());
			} else { List<MacroLike> l = Utils.newArrList(1); l.add(null);
									type1_s = Utils.hashMap (Latency.ZERO, l); }

			// An empty map means no usable component, so the stride is abandoned and nothing is
			// aggregated.
			if (type1_s.size()==0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; }
			if (trace) L.trace("Constructed type1_s " + type1_s.size());

			// Zero whenever r = 0, which skips the 1RW query; for m = 3 and r = 2 it is 4 * 2 = 8.
			int type2_n = mP.intValue() * r.intValue();
			HashMap<Latency, List<MacroLike>> type2_s = null;
			if (type2_n!=0) {
						RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros (_ax.assocFWB_A_CM(f, wPP, bP, MM_2RW_RL2_DRAMA.type2_roles));
						type2_s = rv.rv();

						if (_efopt) {
							Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
								removeWorserTypesNCalcBestPropVal (_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n);

							type2_s = p1.first();
							_bPVTNow = p1.second();
						}
						_diag._addAll (rv.diag());
			} else {List<MacroLike> l = Utils.newArrList(1); l.add(null);
									type2_s = Utils.hashMap (Latency.ZERO, l); }

			if (type2_s.size()==0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; }
			if (trace) L.trace("Constructed type2_s " + type2_s.size());

			int type3_n = 2;
			HashMap<Latency, List<MacroLike>> type3_s = null;
			if (type3_n!=0) {
						// Two 1R1W components, each wPPPP deep and p tag bits wider than bP.
						RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros (_ax.assocFWB_A_CM(f, wPPPP, ArithUtils.add(bP, p), MM_2RW_RL2_DRAMA.type3_roles));
						type3_s = rv.rv();

						if (_efopt) {
							Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
								removeWorserTypesNCalcBestPropVal (_ax.c, _bPVTNow, _worstPropVal, type3_s, type3_n);

							type3_s = p1.first();
							_bPVTNow = p1.second();
						}
						_diag._addAll (rv.diag());
			} else {List<MacroLike> l = Utils.newArrList(1); l.add(null);
									type3_s = Utils.hashMap (Latency.ZERO, l); }

			if (type3_s.size()==0) { if (trace) L.trace("Constructed 0 new macros for stride " + stride); return null; }
			if (trace) L.trace("Constructed type3_s " + type3_s.size());


			// Every combination across all latencies becomes a macro; with 2, 3 and 1 candidates
			// that gives 6 macros.
			for (List<MacroLike> type1_l : type1_s.values())
			for (MacroLike type1 : type1_l)
			for (List<MacroLike> type2_l : type2_s.values())
			for (MacroLike type2 : type2_l)
			for (List<MacroLike> type3_l : type3_s.values())
			for (MacroLike type3 : type3_l) {
					MM_2RW_RL2_DRAMA mac = new MM_2RW_RL2_DRAMA (algoRunner, _ax, f, w, b, m, n, r, bP, fP, wP, nP, wPP, wPPP, wPPPP, p, mP, numBanks, type1, type1_n, type2, type2_n, type3, type3_n);
					// Receives the full worst-value list and the thread index, so only this
					// thread's entry is read or updated.
					AlgoBase.addToAggr (_ax, _aggr, mac, _propfn, _worstPropVals, _tidx);
				}
  return null;

			}});

		} // bP

		} // r
 } // n


						return RV.of(_closures, _diag);} }));

			} // m

		} // pass

		// Tasks are awaited in submission order; removing each future lets finished ones be
		// released while waiting.
		for (Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = _futs.iterator(); iter.hasNext(); ) {  Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next(); iter.remove(); _closures.addAll (fut.get().rv());
				  _diag._addAll(fut.get().diag()); }


		// now for each thread take a subset of these closures to process
		List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(_nt);	int k = 0; for (int i=0; i<_nt; i++) lClosures.add(new ArrayList<> ());
		// Round-robin split: with nt = 4 and 10 closures, threads get 3, 3, 2 and 2.
		for (Utils.fn1<Void, Integer> c : _closures) { lClosures.get(k).add(c); k = (k+1) % _nt; }

		List<Future<Void>> futs = Utils.newLinkedList();

		for (int i=0; i<_nt; i++) {
			final int tidx = i;
			final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
			// Each pool task runs its share serially, passing its fixed index so all writes stay
			// in slot tidx.
			futs.add (_es.submit (new Callable<Void> () { public Void call() {
        for (Utils.fn1<Void, Integer> c : cs) c.invoke(tidx);
        return null; } }));
		}

		// Waiting on every future here ensures no thread is still writing when the slots are
		// merged.
		for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {  Future<Void> fut = iter.next(); iter.remove();  fut.get(); }

		// Merging is single-threaded and happens only after all threads have finished.
		for (HashMap<Latency, Aggregator<MM_2RW_RL2_DRAMA>> _a : _aggrs) {
			addToAggr (_ax, _aggr, _a);
		}

		for (Diag _d : _diags) _diag._addAll(_d);

		// Turns the merged per-latency aggregators and collected diagnostics into the cached
		// result.
		return aggrsToRes (_aggr, _diag);
	}

}

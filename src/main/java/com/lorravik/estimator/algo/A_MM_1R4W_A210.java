/*
 * Generates candidate 1R4W macros for one AlgoContext. It enumerates bank counts, per-bank word
 * arrays and padded bit widths, and for each combination combines 1RW macro arrays, 1RW macros and
 * 5R4W macros fetched from two dependent algorithm instances, passed to MM_1R4W_A210 with counts
 * 1, 4 and 1. Results are memoized per context in a cache whose loader first applies any
 * mode-specific AlgoConfig filter or merge. Generation uses a fresh thread pool in two phases:
 * stride tasks enumerate parameters and return closures, then the closures are dealt round-robin
 * to workers that each write only to their own thread-indexed aggregator, diag and worst-value
 * slot, which are merged at the end.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
import com.lorravik.estimator.algo.common.BankCountStrider;
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsArray;
import com.lorravik.estimator.algo.common.WordsArrayStrider;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class A_MM_1R4W_A210 extends AlgoBase<MM_1R4W_A210>
{

	private static final Logger L = LoggerFactory.getLogger(A_MM_1R4W_A210.class);
	/**
	 * Both flags are read once when the class loads, so a log level changed later does not switch
	 * the debug summaries or trace messages on or off.
	 */
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Keyed by the context as passed to getMacros; each value holds the latency-to-macros map
	 * together with its diagnostics.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R4W_A210>>>> mem;

	private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
	private final AlgoBase<MacroLike> A_CM_5R4W_INSTANCE;

   /**
    * Leaves the cache and both dependency instances null, so only instances built with an
    * AlgoRunner can produce macros.
    */
   @SuppressWarnings("unchecked")
   public A_MM_1R4W_A210() { mem = null; A_CM_1RW_INSTANCE = null; A_CM_5R4W_INSTANCE = null; }

  @SuppressWarnings("unchecked")
	public A_MM_1R4W_A210(final AlgoRunner algoRunner)
	{
		super(algoRunner);
		mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_1R4W_A210>>>> newCache
		(
      "A_MM_1R4W_A210", false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R4W_A210>>>>()
      {

        public RV<HashMap<Latency, List<MM_1R4W_A210>>> load(AlgoContext ax)
        {
          // With no config for this mode, depth and a, the context is used unchanged. A rejected
          // context caches an empty map carrying ALGO_CONFIG_FILTERED. Reassigning ax changes only
          // what is generated, never the cache key.
          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax))
              return RV.of(new HashMap<Latency, List<MM_1R4W_A210>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            ax = ac.mergedAlgoContext(ax);
          }
          return genMacrosByStriding(ax);
        }
      }
    );
		// These names match the deps declared in algoProps; the instances supply the 1RW and 5R4W
		// building blocks.
		this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
		this.A_CM_5R4W_INSTANCE = algoRunner.getAlgoInstance("A_CM_5R4W");

	}

	protected AlgoProps algoProps()
	{
    String name = "A_MM_1R4W_A210";
    PortCapability pc = PortCapability.portCap("1R4W");
    List<String> tags = Utils.arrList("MT");
    List<String> deps = Utils.arrList("A_CM_1RW", "A_CM_5R4W");
    List<TypeProps> typeProps = Utils.arrList(
      new TypeProps("1RW", new Roles("BASE")),
      new TypeProps("1RW", new Roles("BASE", "SPARE")),
      new TypeProps("5R4W", new Roles("MT"))
    );
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	/**
	 * A non-empty diag from the runner means this algorithm is not allowed for the context; the
	 * empty result is then returned without touching or filling the cache. Guava's getUnchecked
	 * wraps a failing load in an unchecked exception.
	 */
	public RV<HashMap<Latency, List<MM_1R4W_A210>>> getMacros(final AlgoContext ax)
	{
		final Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing())
      return RV.of(new HashMap<Latency, List<MM_1R4W_A210>>(), allowed);
    else
      return mem.getUnchecked(ax);
	}

	/**
	 * A new pool is created for every cache load and shut down in finally, even when generation
	 * throws; checked exceptions such as ExecutionException from Future.get are rethrown unchecked
	 * via Throwables.propagate.
	 */
	private RV<HashMap<Latency, List<MM_1R4W_A210>>> genMacrosByStriding(final AlgoContext ax)
	{
    final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      final RV<HashMap<Latency, List<MM_1R4W_A210>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1R4W_A210>>> genMacrosByStriding(final AlgoContext ax, final ExecutorService executor, final int threadCount) throws Exception
  {

		final Frequency f = ax.f;
		final Words w = ax.w;
		final Bits b = ax.b;

		final boolean efOpt = ax.efopt;
		final fn1<Object, MM_1R4W_A210> propFn = ax.c.<MM_1R4W_A210>getPropFn(null, true);

		// aggr and diag collect the merged result. The three lists below hold one slot per worker
		// thread, indexed by the thread index each closure receives, so workers never write to a
		// shared slot.
		final HashMap<Latency, Aggregator<MM_1R4W_A210>> aggr = Utils.<Latency, Aggregator<MM_1R4W_A210>> newHashMap();
		final Diag diag = Diag.NEW_EMPTY();
		
		final List<HashMap<Latency, Aggregator<MM_1R4W_A210>>> aggrs = Utils.<HashMap<Latency, Aggregator<MM_1R4W_A210>>> newArrList(threadCount);
		for (int i = 0; i < threadCount; i ++)
		  aggrs.add(new HashMap<Latency, Aggregator<MM_1R4W_A210>>());
		
		final List<Diag> diags = Utils.<Diag> newArrList(threadCount);
		for (int i = 0; i < threadCount; i ++)
		  diags.add(Diag.NEW_EMPTY());

		// Each thread's worst value starts at propMaxVal and is tightened by addToAggr as that
		// thread adds macros.
		final List<Object> worstPropVals = Utils.<Object> newArrList(threadCount);
		for (int i = 0; i < threadCount; i ++)
		  worstPropVals.add(ax.c.propMaxVal());

		final List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>> newArrList();
		final List<Future<RV<List<fn1<Void, Integer>>>>> strideFutures = Utils.<Future<RV<List<fn1<Void, Integer>>>>> newLinkedList();

		// The body runs exactly once.
		for (int __ = 0; __ < 1; __++)
		{

			// Bank counts start at 1 and are bounded by ax.bcl.max(0); the strider factory may
			// return fewer strides along with diagnostics.
			final BankCountStrider nStrider = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(0));
			final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().<BankCount> getAllStrides(nStrider);
			diag._addAll(nStrides.diag());

			for (final BankCount n : nStrides.rv())
			{

        // Bit width for the 5R4W part, derived from the bank count as n times lg(n + 4).
        final Bits p = AlgoUtils.bits(ArithUtils.mult(AlgoUtils.lg(ArithUtils.add(n, Integer.valueOf(4))), n));

        final NumBanks numBanks = new NumBanks(n);
        // Strided counts the bank-count limit rejects are skipped with BCL_NEVER_SATISFIED instead
        // of producing macros.
        if (!ax.bcl.accepts(numBanks)) { diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue; }
        // estimated gate count as a function of bank count, bit width and frequency
        final Double gateCount = ArithUtils.mult(Double.valueOf(4.0D), ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794D), ArithUtils.mult(Double.valueOf(36.50803D), AlgoUtils.D(n))), ArithUtils.mult(Double.valueOf(60.721119D), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992D), AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589D), AlgoUtils.D(b)), AlgoUtils.D(f))));

				// One task per bank count. It only enumerates word arrays and bit widths and
				// returns closures; no macros are built until the closures run in the second
				// phase.
				strideFutures.add(executor.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {

					@Override
					public RV<List<fn1<Void, Integer>>> call()
					{
            final List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
            final Diag diag = Diag.NEW_EMPTY();

						final WordsArrayStrider wsStrider = new WordsArrayStrider(n, w, ax.bnkt);
						final RV<List<WordsArray>> wsStrides = algoRunner.getStriderFactory().<WordsArray> getAllStrides(wsStrider);
						diag._addAll(wsStrides.diag());

						for( final WordsArray ws : wsStrides.rv())
						{

							// The largest per-bank word count sizes the type2 and type3 macros,
							// while type1 uses the whole word array.
							final Words wP = ws.max();

              // The starting width is b plus check bits for the first matching mode in the order
              // ECC, HEC, QEC, OEC; parity adds one bit, e.g. b = 32 gives 33; with none of these
              // it is b.
              final BitsStrider bpStrider = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() : ax.ecc.hasParity() ? Integer.valueOf(b.getValue() + 1) : b.getValue());
							final RV<List<Bits>> bpStrides = algoRunner.getStriderFactory().<Bits> getAllStrides(bpStrider);
							diag._addAll(bpStrides.diag());

							for (final Bits bP : bpStrides.rv())
							{

                // Each (word array, bit width) pair yields one closure capturing the stride
                // values; it runs later with the index of the worker that executes it.
                closures.add(
                  new fn1<Void, Integer>()
                  {

                    @Override
                    public Void invoke(final Integer threadIdx)
                    {

                      final HashMap<Latency, Aggregator<MM_1R4W_A210>> aggr = aggrs.get(threadIdx);
                      final Diag diag = diags.get(threadIdx);
                      final Object worstPropVal = worstPropVals.get(threadIdx);
                      // Running property value that each efOpt pruning step below takes in and
                      // hands back, so later types are pruned against what earlier types already
                      // contribute.
                      Object bpvtNow = ax.c.propZeroVal();

                      // The stride summary is built only at debug level; otherwise trace messages
                      // print an empty stride.
                      String stride = "";
                      if (debug) {
                        stride = Utils.summaries(f, w, b, n, ws, bP, wP, p, numBanks, gateCount).toString();
                        L.debug("Generating one stride for params: " + stride);
                      }

                      final int type1_n = 1;
                      HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                      if (type1_n != 0)
                      {
                        // Type1 candidates are macro arrays over the full word array ws at width
                        // bP, grouped by latency lists.
                        final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_1RW_INSTANCE.getMacroArrays(ax.assocFWB_A_CM(f, ws, bP, MM_1R4W_A210.type1_roles));
                        type1_s = rv.rv();
                        if (efOpt)
                        {
                          // Passes the running value, this thread's worst value and the count 1;
                          // the returned map replaces the candidates and the returned value
                          // becomes the new running value.
                          final Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bpvtNow, worstPropVal, type1_s, type1_n);
                          type1_s = pair.first();
                          bpvtNow = pair.second();
                        }
                        diag._addAll(rv.diag());
                      }
                      else
                      {
                        final List<MacroArray<MacroLike>> list = Utils.<MacroArray<MacroLike>>newArrList(1);
                        list.add(null);
                        type1_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.asList(Latency.ZERO), list);
                      }

                      // An empty map, from the dependency or after pruning, ends this closure with
                      // no macros; the dependency's diagnostics were already added above.
                      if (type1_s.size() == 0)
                      {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type1_s " + type1_s.size());

                      final int type2_n = 4;
                      HashMap<Latency, List<MacroLike>> type2_s = null;
                      if (type2_n != 0)
                      {
                        // Type2 candidates are single 1RW macros sized by wP and bP rather than
                        // arrays.
                        final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R4W_A210.type2_roles));
                        type2_s = rv.rv();
                        if (efOpt)
                        {
                          // The count 4 is passed so pruning accounts for four copies of this
                          // type.
                          final Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bpvtNow, worstPropVal, type2_s, type2_n);
                          type2_s = pair.first();
                          bpvtNow = pair.second();
                        }
                        diag._addAll(rv.diag());
                      }
                      else
                      {
                        final List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                        list.add(null);
                        type2_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
                      }

                      if (type2_s.size() == 0)
                      {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type2_s " + type2_s.size());

                      final int type3_n = 1;
                      HashMap<Latency, List<MacroLike>> type3_s = null;
                      if (type3_n != 0)
                      {
                        // Type3 comes from the 5R4W algorithm at width p instead of bP.
                        final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_5R4W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, p, MM_1R4W_A210.type3_roles));
                        type3_s = rv.rv();
                        if (efOpt)
                        {
                          final Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c, bpvtNow, worstPropVal, type3_s, type3_n);
                          type3_s = pair.first();
                          bpvtNow = pair.second();
                        }
                        diag._addAll(rv.diag());
                      }
                      else
                      {
                        final List<MacroLike> list = Utils.<MacroLike>newArrList(1);
                        list.add(null);
                        type3_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list);
                      }

                      if (type3_s.size() == 0)
                      {
                        if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                        return null;
                      }
                      if (trace) L.trace("Constructed type3_s " + type3_s.size());

              				// Builds one macro for every combination across all latency groups,
              				// e.g. 2 type1 arrays, 3 type2 and 2 type3 candidates give 12 macros.
              				for (final List<MacroArray<MacroLike>> type1_l : type1_s.values())
              					for (final MacroArray<MacroLike> type1 : type1_l)
              						for (final List<MacroLike> type2_l : type2_s.values())
              							for (final MacroLike type2 : type2_l)
              								for (final List<MacroLike> type3_l : type3_s.values())
              									for (final MacroLike type3 : type3_l)
              									{
              										final MM_1R4W_A210 m = new MM_1R4W_A210(algoRunner, ax, f, w, b, n, ws, bP, wP, p, numBanks, gateCount, type1, type1_n, type2, type2_n, type3, type3_n);
              										// Adds to this thread's aggregator and worst value
              										// only; the aggr captured here is the per-thread
              										// map, not the merged one.
              										addToAggr(ax, aggr, m, propFn, worstPropVals, threadIdx);
              									}

                      return null;
                    }
                  }
                );
							}
						}

						return RV.<List<fn1<Void, Integer>>> of(closures, diag);
					}
				}));
			}
		}

		// Waits for the stride tasks in submission order; a failed task surfaces here as
		// ExecutionException. Removing each future drops the reference once its closures are
		// taken.
		for (final Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = strideFutures.iterator(); iter.hasNext(); )
    {
      final Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // distribute the closures round-robin over the worker threads
    final List<List<fn1<Void, Integer>>> lClosures = Utils.<List<fn1<Void, Integer>>> newArrList(threadCount);
    // Closure i goes to list i mod threadCount, e.g. 7 closures over 3 threads give lists of 3, 2
    // and 2. threadCount must be at least 1 when any closure exists.
    int k = 0;
    for (int i = 0; i < threadCount; i ++)
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    for (final fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = ((k + 1) % threadCount);
    }

    final List<Future<Void>> futs = Utils.<Future<Void>> newLinkedList();
    for (int i = 0; i < threadCount; i ++)
    {
      // Each worker runs its list serially with a fixed index, so every per-thread slot is used by
      // exactly one task.
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(executor.submit(new Callable<Void>() {
        @Override
        public Void call()
        {
          for (final fn1<Void, Integer> c : cs) c.invoke(tidx);
          return null;
        }
      }));
    }

    // All workers must finish before merging, otherwise the per-thread maps could still be
    // changing; get rethrows any worker failure.
    for (final Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); )
    {
      final Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }

    // Per-thread results are merged only after every worker has finished, first aggregators and
    // then diagnostics.
    for (final HashMap<Latency, Aggregator<MM_1R4W_A210>> a : aggrs)
      addToAggr(ax, aggr, a);

    for (final Diag d : diags)
      diag._addAll(d);

		// Turns the merged per-latency aggregators into the returned map with the collected
		// diagnostics.
		return aggrsToRes(aggr, diag);
	}

}

/*
 * Generates candidate MM_1R1W_A24 macros for an AlgoContext and returns them grouped by Latency
 * together with diagnostics. getMacros first checks with the runner whether the context is
 * allowed, then reads a per-context cache whose loader applies any mode AlgoConfig before calling
 * genMacrosByStriding. Generation runs in two phases on a fresh thread pool. In the first, one
 * task per accepted bank count n builds one closure per padded bit width bP. In the second, the
 * closures are dealt round-robin to nt workers; each worker writes only to the aggregator and Diag
 * slot at its own thread index, and those slots are merged once every worker has finished.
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

/**
 * Composite algorithm over AlgoBase whose macros are each built from one A_CM_1R1W1p sub-macro
 * (type1) and two A_CM_1R1W sub-macros (type2, type3), as declared in algoProps.
 */
final public class A_MM_1R1W_A24
                extends AlgoBase<MM_1R1W_A24>
{
    /**
     * The trace and debug flags below are read once, when the class is initialised, so a later
     * change to the logger level does not switch the guarded logging on or off.
     */
    final private static Logger L = LoggerFactory.getLogger(A_MM_1R1W_A24.class);
    final private static boolean trace = L.isTraceEnabled();
    final private static boolean debug = L.isDebugEnabled();

    /**
     * Results are cached per AlgoContext key, so repeated getMacros calls for an equal context
     * reuse the first generated map and its Diag instead of striding again.
     */
    final private Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A24>>>>
                    mem;
    /**
     * Dependency algorithms are looked up by name from the runner; A_CM_1R1W_INSTANCE serves both
     * the type2 and type3 sub-macro queries.
     */
    final private AlgoBase<MacroLike> A_CM_1R1W1p_INSTANCE;
    final private AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and dependency handles null, so getMacros and generation can only run on
     * instances built with the AlgoRunner constructor.
     */
    public A_MM_1R1W_A24()
    {
        this.mem = null;
        this.A_CM_1R1W1p_INSTANCE = null;
        this.A_CM_1R1W_INSTANCE = null;
    }

    /**
     * Builds the loading cache and resolves both dependency algorithms once per instance; the
     * names fetched here match the deps listed in algoProps.
     */
    public A_MM_1R1W_A24(AlgoRunner algoRunner)
    {
        super(algoRunner);
        this.mem =
                this.algoRunner
                        .newCache("A_MM_1R1W_A24",
                                  false,
                                  new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A24>>>>()
                                  {
                                      @Override
                                      public RV<HashMap<Latency, List<MM_1R1W_A24>>> load(AlgoContext ax)
                                      {
                                          // A null AlgoConfig means no mode-specific configuration
                                          // applies, and the context is used unchanged.
                                          AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                                          if (ac != null) {
                                              // A rejected context still produces a cached value:
                                              // an empty map carrying ALGO_CONFIG_FILTERED, so
                                              // later lookups with the same key return that
                                              // diagnostic without regenerating.
                                              if (!ac.algoContextOk(ax)) {
                                                  return RV.of(
                                                          new HashMap<Latency, List<MM_1R1W_A24>>(),
                                                          Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                                              }

                                              // The merged context drives generation, but the
                                              // cache entry stays under the original key, so later
                                              // lookups with that key receive results built from
                                              // the merged settings.
                                              ax = ac.mergedAlgoContext(ax);
                                          }

                                          return genMacrosByStriding(ax);
                                      }
                                  });
        this.A_CM_1R1W1p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W1p");
        this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    /**
     * Declares the algorithm's identity to the runner: a 1R1W port capability, the DL and PSEUDO
     * tags, the two dependency names, and three TypeProps in type1, type2, type3 order, with only
     * the first given the BASE role.
     */
    @Override
    protected AlgoProps algoProps()
    {
        final String name = "A_MM_1R1W_A24";
        final PortCapability pc = PortCapability.portCap("1R1W");
        final List<String> tags = Utils.arrList(new String[]{"DL", "PSEUDO"});
        final List<String> deps = Utils.arrList(new String[]{"A_CM_1R1W1p", "A_CM_1R1W"});

        final List<TypeProps> typeProps =
                Utils.arrList(new TypeProps[]{new TypeProps("1R1W1p", new Roles("BASE")),
                        new TypeProps("1R1W", new Roles("UNDEFINED")),
                        new TypeProps("1R1W", new Roles("UNDEFINED"))});

        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    /**
     * Entry point used by the runner and by parent algorithms; the cache is consulted only after
     * the permission check.
     */
    @Override
    public RV<HashMap<Latency, List<MM_1R1W_A24>>> getMacros(AlgoContext ax)
    {
        // The permission check sits outside the cache, so a disallowed request returns its Diag
        // directly and never fills or reads a cache entry.
        final Diag allowed = this.algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<Latency, List<MM_1R1W_A24>>(),
                         allowed);
        }

        // getUnchecked runs the loader on a miss; a runtime exception thrown while loading reaches
        // the caller wrapped in Guava's UncheckedExecutionException.
        return this.mem.getUnchecked(ax);
    }

    /**
     * Owns the thread pool for one generation run: the pool is created here and shut down in
     * finally, so it is released whether generation returns or throws.
     */
    private RV<HashMap<Latency, List<MM_1R1W_A24>>> genMacrosByStriding(AlgoContext ax)
    {
        final Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = pair.first();
        final int nt = pair.second();

        try {
            RV<HashMap<Latency, List<MM_1R1W_A24>>> ret = genMacrosByStriding(ax,
                                                                              es,
                                                                              nt);
            return ret;
        } catch (Exception e) {
            // Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones,
            // such as ExecutionException from a failed future, in a RuntimeException.
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    /**
     * Striding worker. Phase one turns bank counts into closures on the pool; phase two runs those
     * closures on nt workers; the per-thread results are merged at the end. Exceptions from
     * futures propagate to the caller.
     */
    private RV<HashMap<Latency, List<MM_1R1W_A24>>> genMacrosByStriding(final AlgoContext ax,
                                                                        ExecutorService es,
                                                                        final int nt)
                throws Exception
    {
        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efOpt = ax.efopt;

        // The null argument is cast to MM_1R1W_A24 to select the typed overload of getPropFn; the
        // returned function is shared by every closure and passed into each addToAggr call.
        final Utils.fn1<Object, MM_1R1W_A24> propFn =
                ax.c.getPropFn((MM_1R1W_A24) null, true);

        // aggr and diag are the final merged results and are only touched by this calling thread,
        // after all workers have finished.
        final HashMap<Latency, Aggregator<MM_1R1W_A24>> aggr = Utils.newHashMap();
        final Diag diag = Diag.NEW_EMPTY();

        // One aggregator map per worker thread, indexed by the thread index passed to each
        // closure; because every worker uses a distinct index, no two workers write to the same
        // slot.
        final List<HashMap<Latency, Aggregator<MM_1R1W_A24>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_A24>>());
        }
        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            diags.add(Diag.NEW_EMPTY());
        }
        // Each thread's worst-property bound starts at the metric's maximum value; closures read
        // their thread's entry at start and hand the whole list plus their index to addToAggr.
        final List<Object> worstPropVals = Utils.newArrList(nt);
        for (int i = 0; i < nt; i++) {
            worstPropVals.add(ax.c.propMaxVal());
        }

        final List<Utils.fn1<Void, Integer>> allClosures = Utils.newArrList();
        // Linked list because entries are removed while the futures are drained below.
        final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFutures = Utils.newLinkedList();
        // A single pass, so each bank count from the strider is visited exactly once.
        for (int pass = 0; pass < 1; pass++) {
            // Bank counts are strided with 2 as the first argument and the bank-count limit's
            // max(0) as the second.
            final BankCountStrider nStrider =
                    new BankCountStrider(2, ax.bcl.max(0));
            final RV<List<BankCount>> nStrides =
                    this.algoRunner.getStriderFactory()
                                   .getAllStrides(nStrider);
            diag._addAll(nStrides.diag());
            for (final BankCount n : nStrides.rv()) {
                // p, wP and numBanks depend only on n, so they are computed once here and shared
                // by every bP closure created for this bank count.
                final Bits p = AlgoUtils.TAG_BITS(n);
                final Words wP = ArithUtils.ceil(w, n);
                final NumBanks numBanks = new NumBanks(new BankCount[]{n});
                // A bank count the limit does not accept is recorded as BCL_NEVER_SATISFIED and
                // skipped before any task is submitted for it.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                // Gate count is 1.3 times a polynomial in D(n), D(b) and D(f) with a constant
                // term, linear n and b terms, an n·b term and a b·f term; it does not depend on
                // bP, so it is computed once per bank count.
                final Double gateCount = ArithUtils.mult(1.3,
                                              ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803,AlgoUtils.D(n))),
                                                               ArithUtils.mult(60.721119,AlgoUtils.D(b))),
                                                       ArithUtils.mult(ArithUtils.mult(1.21992,AlgoUtils.D(n)),AlgoUtils.D(b))),
                                                  ArithUtils.mult(ArithUtils.mult(0.061526589,AlgoUtils.D(b)),AlgoUtils.D(f))));

                // One task per bank count; the task only builds closures and a local Diag and does
                // not touch the shared per-thread slots.
                strideFutures.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
                    @Override
                    public RV<List<Utils.fn1<Void, Integer>>> call()
                    {
                        final List<Utils.fn1<Void, Integer>> localClosures = Utils.newArrList();
                        final Diag localDiag = Diag.NEW_EMPTY();

                        // The strider's width is b plus extra check bits for the first error mode
                        // that applies, tested in the order ECC, HEC, QEC, OEC, parity. Parity
                        // adds exactly one bit, so b = 32 with parity gives 33; with none of the
                        // modes set the width is b.
                        final BitsStrider bPStrider =
                                new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b,AlgoUtils.ECC_BITS(b)).getValue()
                                                                : (ax.ecc.hasHEC() ? ArithUtils.add(b,AlgoUtils.HEC_BITS(b)).getValue()
                                                                                   : (ax.ecc.hasQEC() ? ArithUtils.add(b,AlgoUtils.QEC_BITS(b)).getValue()
                                                                                                      : (ax.ecc.hasOEC() ? ArithUtils.add(b,AlgoUtils.OEC_BITS(b)).getValue()
                                                                                                                         : (ax.ecc.hasParity() ? (b.getValue()+1)
                                                                                                                                               : b.getValue())))));
                        final RV<List<Bits>> bPStrides =
                                algoRunner.getStriderFactory().getAllStrides(bPStrider);
                        localDiag._addAll(bPStrides.diag());
                        // One closure per strided width bP; each captures n, p, wP, numBanks,
                        // gateCount and bP, and later runs on whichever worker thread receives it.
                        for (final Bits bP : bPStrides.rv()) {
                            localClosures.add(new Utils.fn1<Void, Integer>() {
                                @Override
                                public Void invoke(final Integer threadIdx)
                                {
                                    final HashMap<Latency, Aggregator<MM_1R1W_A24>> threadAggr = aggrs.get(threadIdx);
                                    final Diag threadDiag = diags.get(threadIdx);
                                    // bestPropVal starts at the metric's zero and is threaded
                                    // through all three type queries, so each pruning step sees
                                    // the bound accumulated by the types before it.
                                    Object worstPropVal = worstPropVals.get(threadIdx);
                                    Object bestPropVal = ax.c.propZeroVal();

                                    // The parameter summary is built only when debug logging is
                                    // on; otherwise the trace messages below print an empty stride
                                    // string.
                                    String stride = "";
                                    if (debug) {
                                        stride =
                                                Utils.summaries(f,
                                                          w,
                                                          b,
                                                          n,
                                                          bP,
                                                          p,
                                                          wP,
                                                          numBanks,
                                                          gateCount).toString();
                                        L.debug("Generating one stride for params: "
                                                        + stride);
                                    }

                                    // type1 uses a count of 1 and queries A_CM_1R1W1p with the
                                    // full word count w, padded width bP and bank count n.
                                    int type1_n = 1;
                                    HashMap<Latency, List<MacroLike>> type1_s = null;
                                    if (type1_n != 0) {
                                        RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W1p_INSTANCE.getMacros(ax.assocFWB_A_CM(f,
                                                                                                                                                            w,
                                                                                                                                                            bP,
                                                                                                                                                            n,
                                                                                                                                                            MM_1R1W_A24.type1_roles));
                                        type1_s = rv.rv();
                                        // With efOpt set, removeWorserTypesNCalcBestPropVal prunes
                                        // the sub-macro map against the current best and worst
                                        // bounds, using the type count, and returns the pruned map
                                        // with an updated best value.
                                        if (efOpt) {
                                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c,
                                                                                                                                     bestPropVal,
                                                                                                                                     worstPropVal,
                                                                                                                                     type1_s,
                                                                                                                                     type1_n);
                                            type1_s = pair.first();
                                            bestPropVal = pair.second();
                                        }
                                        threadDiag._addAll(rv.diag());
                                    } else {
                                        final List<MacroLike> singleton = Utils.newArrList(1);
                                        singleton.add(null);
                                        type1_s = Utils.hashMap(Latency.ZERO,
                                                                     singleton);
                                    }
                                    // An empty type1 set means no product can exist for this bP,
                                    // so the closure returns before querying the type2 and type3
                                    // dependencies.
                                    if (type1_s.size() == 0) {
                                        if (trace) {
                                            L.trace("Constructed 0 new macros for stride "
                                                            + stride);
                                        }
                                        return null;
                                    }

                                    if (trace) {
                                        L.trace("Constructed type1_s "
                                                        + type1_s.size());
                                    }

                                    // type2 uses a count of 2 and queries A_CM_1R1W with the
                                    // per-bank words wP and tag bits p.
                                    int type2_n = 2;
                                    HashMap<Latency, List<MacroLike>> type2_s = null;
                                    if (type2_n != 0) {
                                        RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,
                                                                                                                                                          wP,
                                                                                                                                                          p,
                                                                                                                                                          MM_1R1W_A24.type2_roles));
                                        type2_s = rv.rv();
                                        if (efOpt) {
                                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c,
                                                                                                                                     bestPropVal,
                                                                                                                                     worstPropVal,
                                                                                                                                     type2_s,
                                                                                                                                     type2_n);
                                            type2_s = pair.first();
                                            bestPropVal = pair.second();
                                        }
                                        threadDiag._addAll(rv.diag());
                                    } else {
                                        final List<MacroLike> singleton = Utils.newArrList(1);
                                        singleton.add(null);
                                        type2_s = Utils.hashMap(Latency.ZERO,
                                                                     singleton);
                                    }
                                    if (type2_s.size() == 0) {
                                        if (trace) {
                                            L.trace("Constructed 0 new macros for stride "
                                                            + stride);
                                        }
                                        return null;
                                    }

                                    if (trace) {
                                        L.trace("Constructed type2_s "
                                                        + type2_s.size());
                                    }

                                    // type3 uses a count of 1 and queries A_CM_1R1W with per-bank
                                    // words wP and padded width bP.
                                    int type3_n = 1;
                                    HashMap<Latency, List<MacroLike>> type3_s = null;
                                    if (type3_n != 0) {
                                        RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,
                                                                                                                                                          wP,
                                                                                                                                                          bP,
                                                                                                                                                          MM_1R1W_A24.type3_roles));
                                        type3_s = rv.rv();
                                        if (efOpt) {
                                            Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(ax.c,
                                                                                                                                     bestPropVal,
                                                                                                                                     worstPropVal,
                                                                                                                                     type3_s,
                                                                                                                                     type3_n);
                                            type3_s = pair.first();
                                            bestPropVal = pair.second();
                                        }
                                        threadDiag._addAll(rv.diag());
                                    } else {
                                        final List<MacroLike> singleton = Utils.newArrList(1);
                                        singleton.add(null);
                                        type3_s = Utils.hashMap(Latency.ZERO,
                                                                     singleton);
                                    }
                                    if (type3_s.size() == 0) {
                                        if (trace) {
                                            L.trace("Constructed 0 new macros for stride "
                                                            + stride);
                                        }
                                        return null;
                                    }

                                    if (trace) {
                                        L.trace("Constructed type3_s "
                                                        + type3_s.size());
                                    }

                                    // Every combination across all latency buckets is built, so
                                    // the macro count is the product of the three list totals; for
                                    // example, 2 type1, 3 type2 and 4 type3 sub-macros yield 24
                                    // candidates for this stride.
                                    for (final List<MacroLike> type1_l : type1_s.values()) {
                                        for (final MacroLike type1 : type1_l) {
                                            for (final List<MacroLike> type2_l : type2_s.values()) {
                                                for (final MacroLike type2 : type2_l) {
                                                    for (final List<MacroLike> type3_l : type3_s.values()) {
                                                        for (final MacroLike type3 : type3_l) {

                                                            MM_1R1W_A24 macro = new MM_1R1W_A24(algoRunner,
                                                                                                                              ax,
                                                                                                                              f,
                                                                                                                              w,
                                                                                                                              b,
                                                                                                                              n,
                                                                                                                              bP,
                                                                                                                              p,
                                                                                                                              wP,
                                                                                                                              numBanks,
                                                                                                                              gateCount,
                                                                                                                              type1,
                                                                                                                              type1_n,
                                                                                                                              type2,
                                                                                                                              type2_n,
                                                                                                                              type3,
                                                                                                                              type3_n);
                                                            // Each candidate goes into this thread's own
                                                            // aggregator; the full worstPropVals list and the
                                                            // thread index let addToAggr work with this thread's
                                                            // bound.
                                                            AlgoBase.addToAggr(ax,
                                                                               threadAggr,
                                                                               macro,
                                                                               propFn,
                                                                               worstPropVals,
                                                                               threadIdx);

                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    return null;
                                }
                            });
                        }
                        return RV.of(localClosures, localDiag);
                    }
                }));
            }
        }

        // Phase-one futures are drained in submission order; get blocks until each task finishes
        // and rethrows a task failure as ExecutionException.
        Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = strideFutures.iterator();
        while (iter.hasNext()) {
            final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            // get is called twice on a completed future, so both calls return the same RV, one
            // read for its closures and one for its Diag.
            allClosures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // distribute the closures round-robin over the worker threads
        final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        // Example: with nt = 3 and seven closures, worker 0 gets closures 0, 3 and 6, worker 1
        // gets 1 and 4, and worker 2 gets 2 and 5.
        int k = 0;
        for (int i=0; i < nt; i++) { lClosures.add(new ArrayList());}
        for (Utils.fn1<Void, Integer> c : allClosures) {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }

        final List<Future<Void>> closureFutures = Utils.newLinkedList();
        for (int i = 0; i < nt; i++) {
            // The loop index is copied into an effectively final local so the anonymous Callable
            // can capture it; it becomes the threadIdx passed to every closure in this worker's
            // list.
            int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs =
                    lClosures.get(i);
            closureFutures.add(es.submit(new Callable<Void>() {
                @Override
                public Void call()
                {
                    for (Utils.fn1<Void, Integer> c : cs) {
                        c.invoke(tidx);
                    }
                    return null;
                }
            }));
        }
        // All workers must finish before merging, since the per-thread aggregators and Diags are
        // written until then; a worker failure is rethrown here.
        Iterator<Future<Void>> iter1 = closureFutures.iterator();
        while (iter1.hasNext()) {
            final Future<Void> fut = iter1.next();
            iter1.remove();
            fut.get();
        }
        // Per-thread aggregators are folded into the single result map on the calling thread once
        // all workers are done.
        for (HashMap<Latency, Aggregator<MM_1R1W_A24>> a : aggrs) {
            addToAggr(ax, aggr, a);
        }
        for (Diag d : diags) {
            diag._addAll(d);
        }

        // The merged aggregators and the combined Diag from striding, stride tasks and workers
        // become the returned RV.
        return aggrsToRes(aggr, diag);
    }

}

/*
 * Enumerates candidate MM_1R1W_DL_DRAMT macros for a requested context and caches the per-latency
 * results by AlgoContext. A cache miss strides over a partition count n, a replication count r
 * bounded by min(n-1, 2), and a bank data width bP seeded from the data bits plus any ECC-style or
 * parity bits. For each (n, r, bP) it asks three dependent algorithms for four component types,
 * builds every combination of them into a macro, and adds it to a per-thread aggregator keyed by
 * latency. The work runs in two phases on a thread pool created per cache miss. First, one task
 * per partition count builds closures; then the closures are dealt round-robin to the threads, and
 * the per-thread aggregators and diagnostics are merged into one result.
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
 * Algorithm plug-in driven through getMacros; its three component algorithms are looked up by name
 * from the runner, and generated macro lists are memoized in the cache field.
 */
public final class A_MM_1R1W_DL_DRAMT extends AlgoBase<MM_1R1W_DL_DRAMT> {

    private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_DL_DRAMT.class);
    /**
     * Log levels are sampled once when the class loads, so the trace and debug guards below do not
     * follow later changes to the logger level.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    ///
    /// Memory to store previously generated groups
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_DL_DRAMT>>>> mem;
    /**
     * Supplies the type-1 component, counted once per macro and sized for wPP words across nP
     * banks.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W1p_INSTANCE;
    /**
     * Supplies the type-2 component, requested only when the replication count r is nonzero; r
     * copies are counted per macro.
     */
    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
    /**
     * Shared by types 3 and 4: type 3 is requested with the bank width bP, type 4 with the tag
     * width p and two copies.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    ///
    /// Constructor to create an invalid instance of the descendent
    public A_MM_1R1W_DL_DRAMT() {
        // Leaves the cache and the three component algorithms null; only the AlgoRunner
        // constructor wires them up, so macro generation needs an instance built that way.
        this.mem = null;
        this.A_CM_1R1W1p_INSTANCE = null;
        this.A_CM_1RW_INSTANCE = null;
        this.A_CM_1R1W_INSTANCE = null;
    }

    /**
     * The cache is created before the three dependency fields are assigned. The loader only runs
     * from getMacros, after construction has finished and those fields are set.
     */
    public A_MM_1R1W_DL_DRAMT(final AlgoRunner algoRunner) {
        super(algoRunner);

        ///
        /// Initialize memory
        ///
        mem = algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_DL_DRAMT>>>>newCache("A_MM_1R1W_DL_DRAMT", 
            false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_DL_DRAMT>>>>() {
                // Runs once per distinct AlgoContext missing from the cache. When ModeConfig has
                // an AlgoConfig for this mode, a and rdepth, a context it rejects yields an empty
                // map with ALGO_CONFIG_FILTERED. An accepted context is replaced by the merged
                // context, so striding explores only that configuration, though the cache key
                // stays the original context. With no AlgoConfig the full stride search runs.
                @Override public RV<HashMap<Latency, List<MM_1R1W_DL_DRAMT>>> load(AlgoContext ax) {
                    final AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                    if (ac != null) {
                        /// Don't need to run this algo
                        if (!ac.algoContextOk(ax)) {
                            return RV.<HashMap<Latency, List<MM_1R1W_DL_DRAMT>>>of(
                                new HashMap<Latency, List<MM_1R1W_DL_DRAMT>>(),
                                Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED)
                            );
                        }

                        /// Only consider this one config, instead of trying strides
                        ax = ac.mergedAlgoContext(ax);
                    }

                    return genMacrosByStriding(ax);
                }
            }
        );
        // These names are the same ones listed as deps in algoProps.
        A_CM_1R1W1p_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W1p");
        A_CM_1RW_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1RW");
        A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
    }

    @Override
    protected AlgoProps algoProps() {
        final String name = "A_MM_1R1W_DL_DRAMT";
        final PortCapability pc = PortCapability.portCap("1R1W");
        final List<String> tags = Utils.<String>arrList("DL", "PSEUDO");
        final List<String> deps = Utils.<String>arrList("A_CM_1R1W1p", "A_CM_1RW", "A_CM_1R1W");
        // One entry per component type, in the T1 to T4 order used in genMacrosByStriding: the
        // base 1R1W1p, the 1RW replica, and two 1R1W entries for the partition replica and the tag
        // bank.
        final List<TypeProps> typeProps = Utils.<TypeProps>arrList(
            new TypeProps("1R1W1p", new Roles("BASE")), new TypeProps("1RW", new Roles("UNDEFINED")),
            new TypeProps("1R1W", new Roles("UNDEFINED")), new TypeProps("1R1W", new Roles("UNDEFINED"))
        );
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    /**
     * The runner's permission check comes first; only an empty Diag reaches the cache. A
     * disallowed context is answered with an empty map carrying the reason and never populates the
     * cache.
     */
    @Override
    public RV<HashMap<Latency, List<MM_1R1W_DL_DRAMT>>> getMacros(AlgoContext ax) {
        final Diag allowed = algoRunner.isAllowed(ax, this);
        if (allowed.hasNothing()) {
            // getUnchecked surfaces a loader failure as an unchecked exception, including anything
            // propagated out of the striding search.
            return mem.getUnchecked(ax);
        } else {
            return RV.<HashMap<Latency, List<MM_1R1W_DL_DRAMT>>>of(
                new HashMap<Latency, List<MM_1R1W_DL_DRAMT>>(), allowed);
        }
    }

    ///////////////////
    // Private methods
    ///////////////////

    private RV<HashMap<Latency, List<MM_1R1W_DL_DRAMT>>> genMacrosByStriding(AlgoContext ax) {
        // A fresh pool per cache miss; its thread count decides how many per-thread aggregators,
        // diags and worst property values are allocated in the search.
        final Pair<ExecutorService, Integer> poolPair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService executor = poolPair.first(); 
        final int numThreads = poolPair.second();
        try {
            final RV<HashMap<Latency, List<MM_1R1W_DL_DRAMT>>> ret = genMacrosByStriding(ax, executor, numThreads);
            return ret;
        } catch(Exception e) {
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones, such as an ExecutionException from Future.get, in a RuntimeException.
            throw Throwables.propagate(e);
        } finally {
            // Runs on success and on failure, so a failed search does not leave the per-call pool
            // running.
            AlgoRunnerUtils.shutdownPool(executor);
        }
    }

    /**
     * Phase 1 submits one task per accepted partition count n; each task enumerates r and bP and
     * returns one closure per (n, r, bP) without building any macro. Phase 2 runs those closures
     * on numThreads tasks, each given its own index tidx into the shared per-thread lists. The
     * main thread blocks on every future of both phases before merging.
     */
    private RV<HashMap<Latency, List<MM_1R1W_DL_DRAMT>>> genMacrosByStriding(AlgoContext ax, ExecutorService executor,
        int numThreads
    ) throws Exception {
        final Frequency f = ax.f;
        /// word count and data size
        final Words w = ax.w;
        final Bits b = ax.b;
        /// early filtering optimization
        final boolean efOpt = ax.efopt;

        /// property methods
        final fn1<Object, MM_1R1W_DL_DRAMT> propFn = ax.c.<MM_1R1W_DL_DRAMT>getPropFn(null, true);

        // Final per-latency result; it is filled only after both phases finish, from the
        // per-thread maps.
        final HashMap<Latency, Aggregator<MM_1R1W_DL_DRAMT>> aggr =
            Utils.<Latency, Aggregator<MM_1R1W_DL_DRAMT>>newHashMap();
        // Collects diagnostics raised on the main thread and returned by phase-1 tasks; phase-2
        // diagnostics go to diags and are folded in at the end.
        Diag diag = Diag.NEW_EMPTY();

        ///////////////////////////////////////////////////////////////////////////
        /// To use the threads effectively, we are going to split the space (work)
        /// we want to explore amongst the number of threads we create.
        ///////////////////////////////////////////////////////////////////////////

        /// Each thread exclusively writes to one separate object => do not
        /// need locks to write to an object
        /// Each thread reads from all objects, but only after it is assured
        /// no thread is writing to the object.
        final List<HashMap<Latency, Aggregator<MM_1R1W_DL_DRAMT>>> aggrs =
            Utils.<HashMap<Latency, Aggregator<MM_1R1W_DL_DRAMT>>>newArrList(numThreads);
        // Exactly numThreads maps, so every tidx from 0 to numThreads-1 has its own.
        for (int i = 0; i < numThreads; i++) {
            aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_DL_DRAMT>>());
        }
        /// Same for diag
        final List<Diag> diags = Utils.newArrList(numThreads);
        for (int i = 0; i < numThreads; i++) {
            diags.add(Diag.NEW_EMPTY());
        }
        /// For property evaluation both in main and sub-stride generation
        final List<Object> worstPropVals = Utils.<Object>newArrList(numThreads);
        // Each thread starts from the property's maximum value as its worst value; the whole list
        // is later passed to addToAggr with the thread's index.
        for (int i = 0; i < numThreads; i++) {
            worstPropVals.add(ax.c.propMaxVal());
        }
        // Filled only on the main thread, in the order the phase-1 futures were submitted.
        final List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
        final List<Future<RV<List<fn1<Void, Integer>>>>> futs =
            Utils.<Future<RV<List<fn1<Void, Integer>>>>>newLinkedList();
        /// TRY_REPL_BEGIN
        for (int rep = 0; rep < 1; rep++) {
            ////
            /// Generate all possible values for number of partitions
            {
                // Partition count n runs from 1 up to the first dimension of the bank-count limit,
                // ax.bcl.max(0); the strider factory decides which values in that range are
                // produced.
                final BankCountStrider nStrider = new BankCountStrider(1, ax.bcl.max(0));
                final RV<List<BankCount>> nStrides = algoRunner.getStriderFactory().getAllStrides(nStrider);
                // Strider diagnostics are kept even when some strides are produced.
                diag._addAll(nStrides.diag());
                for (final BankCount n : nStrides.rv()) {
                    // Words per partition, derived from w and n by ArithUtils.ceil; used directly
                    // by T2, T3 and T4, and multiplied by nP for T1.
                    final Words wP = ArithUtils.ceil(w, n); 
                    /// Adding tag bits to arrive at addr bits
                    final Bits p = AlgoUtils.TAG_BITS(n); 
                    // Single-dimension bank count; it is used for the limit check and also,
                    // unchanged, in every macro built for this n.
                    final NumBanks numBanks = new NumBanks(new BankCount[]{n});
                    // A rejected partition count is skipped before any task is submitted, leaving
                    // only a BCL_NEVER_SATISFIED note.
                    if (!ax.bcl.accepts(numBanks)) {
                        diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                        continue;
                    }
                    // One task per accepted n; it captures n, wP, p and numBanks, which are final
                    // and fixed for this iteration.
                    futs.add(executor.<RV<List<fn1<Void, Integer>>>>submit(
                        new Callable<RV<List<fn1<Void, Integer>>>>(){
                            public RV<List<fn1<Void, Integer>>> call() {
                                // Local to this task and returned through its future, so tasks
                                // never share a closure list; the name shadows the outer closures
                                // list.
                                final List<fn1<Void, Integer>> closures =
                                    Utils.<fn1<Void, Integer>>newArrList();
                                // Task-local diag, which also shadows the outer one; it travels
                                // back in the returned RV and is merged by the main thread.
                                final Diag diag = Diag.NEW_EMPTY();

                                ////
                                /// Generate all possible values for number of replications
                                {
                                    // The upper bound on r is min(n-1, 2): n=1 allows only r=0,
                                    // and n=4 allows r up to 2. For any r within that bound, nP =
                                    // n - r stays at least 1.
                                    final BankCountStrider rStrider = new BankCountStrider(0,
                                        ArithUtils.min(ArithUtils.sub(n, 1), 2));
                                    final RV<List<BankCount>> rStrides = 
                                        algoRunner.getStriderFactory().getAllStrides(rStrider);
                                    diag._addAll(rStrides.diag());
                                    for (final BankCount r : rStrides.rv()) {
                                        // Example: n=4 and r=2 give nP=2, so wPP is twice wP.
                                        final BankCount nP = ArithUtils.sub(n, r); 
                                        /// Number of words with replication
                                        final Words wPP = ArithUtils.mult(wP, nP);

                                        ///
                                        /// Generate all possible values for the data size the bank
                                        {
                                            // The first of ECC, HEC, QEC or OEC that the context
                                            // has adds its check bits to b; parity alone adds a
                                            // single bit, and with none, b is used as is. For
                                            // example, b=32 with parity only seeds the strider
                                            // with 33.
                                            final BitsStrider bPStrider = new BitsStrider((ax.ecc.hasECC() ?
                                                ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() : (
                                                    ax.ecc.hasHEC() ? ArithUtils.add(b,
                                                        AlgoUtils.HEC_BITS(b)).getValue() : (
                                                        ax.ecc.hasQEC() ? ArithUtils.add(b,
                                                            AlgoUtils.QEC_BITS(b)).getValue() : (
                                                            ax.ecc.hasOEC() ? ArithUtils.add(b,
                                                                AlgoUtils.OEC_BITS(b)).getValue() : (
                                                                ax.ecc.hasParity() ? b.getValue()
                                                                    + 1 : b.getValue()
                                                                )))))
                                            ); 
                                            final RV<List<Bits>> bPStrides =
                                                algoRunner.getStriderFactory().getAllStrides(bPStrider);
                                            diag._addAll(bPStrides.diag());
                                            // One closure per bP; building it is cheap, and all
                                            // macro construction is deferred to phase 2.
                                            for (final Bits bP : bPStrides.rv()) {
                                                closures.add(new fn1<Void, Integer>() {
                                                    // Runs on a phase-2 thread, where tidx selects that
                                                    // thread's own aggregator, diag and worst value, so
                                                    // writes to them need no lock. Returning null before
                                                    // the loops drops this stride without producing any
                                                    // macros.
                                                    public Void invoke(Integer tidx) {
                                                        final HashMap<Latency, Aggregator<MM_1R1W_DL_DRAMT>>
                                                            aggr = aggrs.get(tidx);
                                                        final Diag diag = diags.get(tidx);
                                                        // Read once when the closure starts and used to
                                                        // filter all four types. The running best value
                                                        // bPVTNow starts at the property's zero. Each
                                                        // filtering step passes it in and takes back the
                                                        // updated value, so later types are filtered against
                                                        // what earlier types already contribute.
                                                        final Object worstPropVal = worstPropVals.get(tidx);
                                                        Object bPVTNow = ax.c.propZeroVal();
                                                        
                                                        // Filled only when debug is on, so the trace
                                                        // messages below show an empty stride otherwise.
                                                        String stride = "";
                                                        if (debug) {
                                                            stride = Utils.<Object>summaries(f, w, b, n, r,
                                                                bP, wP, nP, wPP, p, numBanks).toString();
                                                            L.debug("Generating one stride for params: " + stride); 
                                                        }

                                                        ///////////////////////////////
                                                        /// We have all parameters for single bank
                                                        ///////////////////////////////
                                                        /// Constructing T1
                                                        final int type1_n = 1;
                                                        HashMap<Latency, List<MacroLike>> type1_s = null;
                                                        if (type1_n != 0) {
                                                            // T1 is the only type requested with the replicated
                                                            // word count wPP and nP; the other types are sized
                                                            // per partition.
                                                            final RV<HashMap<Latency, List<MacroLike>>> rv =
                                                                A_CM_1R1W1p_INSTANCE.getMacros(ax.assocFWB_A_CM(f,
                                                                    wPP, bP, nP, MM_1R1W_DL_DRAMT.type1_roles)
                                                                );
                                                            type1_s = rv.rv();
                                                            // With early filtering,
                                                            // removeWorserTypesNCalcBestPropVal receives the
                                                            // candidates, their count, the running value and the
                                                            // thread's worst value. It returns a replacement map
                                                            // and the new running value.
                                                            if (efOpt) {
                                                                final Pair<HashMap<Latency, List<MacroLike>>,
                                                                    Object> pair = removeWorserTypesNCalcBestPropVal(
                                                                        ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                                                type1_s = pair.first();
                                                                bPVTNow = pair.second();
                                                            }
                                                            // The component algorithm's diagnostics are kept
                                                            // even when its result is pruned away or empty.
                                                            diag._addAll(rv.diag());
                                                        } else {
                                                            final List<MacroLike> list =
                                                                Utils.<MacroLike>newArrList(1);
                                                            list.add(null);
                                                            type1_s = Utils.<Latency, List<MacroLike>>hashMap(
                                                                Latency.ZERO, list
                                                            );
                                                        }
                                                        /// The associate methods will disallow this
                                                        /// configuration
                                                        if (type1_s.size() == 0) {
                                                            // An empty T1 map would leave the cross product
                                                            // empty; returning here also avoids querying the
                                                            // remaining component algorithms.
                                                            if (trace) {
                                                                L.trace("Constructed 0 new macros for stride " + stride); 
                                                            }
                                                            /// No point trying any combination now
                                                            return null;
                                                        } else {
                                                            if (trace) {
                                                                L.trace("Constructed type1_s " + type1_s.size()); 
                                                            }
                                                        }

                                                        ///////////////////////////////
                                                        /// We have all parameters for simple replicated bank
                                                        ///////////////////////////////
                                                        /// Constructing T2
                                                        final int type2_n = r.intValue();
                                                        HashMap<Latency, List<MacroLike>> type2_s = null;
                                                        // When r is 0, no type-2 macro is requested. A
                                                        // single null entry under Latency.ZERO makes the
                                                        // nested loops below run once with type2 null,
                                                        // instead of producing no combinations at all.
                                                        if (type2_n != 0) {
                                                            // T2 is sized per partition, wP words of bP bits,
                                                            // and is requested from the 1RW algorithm with its
                                                            // own roles.
                                                            final RV<HashMap<Latency, List<MacroLike>>> rv =
                                                                A_CM_1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP,
                                                                    bP, MM_1R1W_DL_DRAMT.type2_roles)
                                                                );
                                                            type2_s = rv.rv();
                                                            if (efOpt) {
                                                                final Pair<HashMap<Latency, List<MacroLike>>,
                                                                    Object> pair = removeWorserTypesNCalcBestPropVal(
                                                                        ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                                                                type2_s = pair.first();
                                                                bPVTNow = pair.second();
                                                            }
                                                            diag._addAll(rv.diag());
                                                        } else {
                                                            final List<MacroLike> list =
                                                                Utils.<MacroLike>newArrList(1);
                                                            list.add(null);
                                                            type2_s = Utils.<Latency, List<MacroLike>>hashMap(
                                                                Latency.ZERO, list
                                                            );
                                                        }
                                                        /// The associate methods will disallow this
                                                        /// configuration
                                                        if (type2_s.size() == 0) {
                                                            // An empty T2 map, whether from the 1RW algorithm or
                                                            // from filtering, means this stride yields no
                                                            // combination.
                                                            if (trace) {
                                                                L.trace("Constructed 0 new macros for stride " + stride); 
                                                            }
                                                            /// No point trying any combination now
                                                            return null;
                                                        } else {
                                                            if (trace) {
                                                                L.trace("Constructed type2_s " + type2_s.size()); 
                                                            }
                                                        }

                                                        ///////////////////////////////
                                                        /// We have all parameters for simple replicated bank
                                                        /// inside a partition
                                                        ///////////////////////////////
                                                        /// Constructing T3
                                                        final int type3_n = 1;
                                                        HashMap<Latency, List<MacroLike>> type3_s = null;
                                                        if (type3_n != 0) {
                                                            // T3 has the same word count and width as T2 but
                                                            // comes from the 1R1W algorithm with the type-3
                                                            // roles.
                                                            final RV<HashMap<Latency, List<MacroLike>>> rv =
                                                                A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP,
                                                                    bP, MM_1R1W_DL_DRAMT.type3_roles)
                                                                );
                                                            type3_s = rv.rv();
                                                            if (efOpt) {
                                                                final Pair<HashMap<Latency, List<MacroLike>>,
                                                                    Object> pair = removeWorserTypesNCalcBestPropVal(
                                                                        ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                                                                type3_s = pair.first();
                                                                bPVTNow = pair.second();
                                                            }
                                                            diag._addAll(rv.diag());
                                                        } else {
                                                            final List<MacroLike> list =
                                                                Utils.<MacroLike>newArrList(1);
                                                            list.add(null);
                                                            type3_s = Utils.<Latency, List<MacroLike>>hashMap(
                                                                Latency.ZERO, list
                                                            );
                                                        }
                                                        /// The associate methods will disallow this
                                                        /// configuration
                                                        if (type3_s.size() == 0) {
                                                            if (trace) {
                                                                L.trace("Constructed 0 new macros for stride " + stride); 
                                                            }
                                                            /// No point trying any combination now
                                                            return null;
                                                        } else {
                                                            if (trace) {
                                                                L.trace("Constructed type3_s " + type3_s.size()); 
                                                            }
                                                        }

                                                        ///////////////////////////////
                                                        /// We have all parameters for tag bank
                                                        ///////////////////////////////
                                                        /// Constructing T4
                                                        final int type4_n = 2;
                                                        HashMap<Latency, List<MacroLike>> type4_s = null;
                                                        if (type4_n != 0) {
                                                            // The tag bank T4 holds p tag bits per word for wP
                                                            // words, and two copies are counted per macro.
                                                            final RV<HashMap<Latency, List<MacroLike>>> rv =
                                                                A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP,
                                                                    p, MM_1R1W_DL_DRAMT.type4_roles)
                                                                );
                                                            type4_s = rv.rv();
                                                            if (efOpt) {
                                                                final Pair<HashMap<Latency, List<MacroLike>>,
                                                                    Object> pair = removeWorserTypesNCalcBestPropVal(
                                                                        ax.c, bPVTNow, worstPropVal, type4_s, type4_n);
                                                                type4_s = pair.first();
                                                                bPVTNow = pair.second();
                                                            }
                                                            diag._addAll(rv.diag());
                                                        } else {
                                                            final List<MacroLike> list =
                                                                Utils.<MacroLike>newArrList(1);
                                                            list.add(null);
                                                            type4_s = Utils.<Latency, List<MacroLike>>hashMap(
                                                                Latency.ZERO, list
                                                            );
                                                        }
                                                        /// The associate methods will disallow this
                                                        /// configuration
                                                        if (type4_s.size() == 0) {
                                                            if (trace) {
                                                                L.trace("Constructed 0 new macros for stride " + stride); 
                                                            }
                                                            /// No point trying any combination now
                                                            return null;
                                                        } else {
                                                            if (trace) {
                                                                L.trace("Constructed type4_s " + type4_s.size()); 
                                                            }
                                                        }

                                                        // Full cross product of the four maps across all
                                                        // their latencies. For example, 2, 1, 3 and 2
                                                        // candidates give 12 macros for this stride.
                                                        for (final List<MacroLike> type1_l : type1_s.values()) {
                                                            for (final MacroLike type1 : type1_l) {
                                                                for (final List<MacroLike> type2_l :
                                                                    type2_s.values()
                                                                ) {
                                                                    for (final MacroLike type2 : type2_l) {
                                                                        for (final List<MacroLike> type3_l :
                                                                            type3_s.values()
                                                                        ) {
                                                                            for (final MacroLike type3 : type3_l) {
                                                                                for (final List<MacroLike> type4_l :
                                                                                    type4_s.values()
                                                                                ) {
                                                                                    for (final MacroLike type4 : type4_l) {
                                                                                        // Each macro carries every stride parameter plus
                                                                                        // each chosen component and its count.
                                                                                        final MM_1R1W_DL_DRAMT m =
                                                                                            new MM_1R1W_DL_DRAMT(
                                                                                                algoRunner, ax, f, w, b,
                                                                                                n, r, bP, wP, nP, wPP,
                                                                                                p, numBanks,
                                                                                                type1, type1_n,
                                                                                                type2, type2_n,
                                                                                                type3, type3_n,
                                                                                                type4, type4_n
                                                                                            );

                                                                                        // Adds only to this thread's aggregator, passing the
                                                                                        // list of worst values and this thread's index along
                                                                                        // with the property function.
                                                                                        addToAggr(ax, aggr, m,
                                                                                            propFn, worstPropVals, tidx);
                                                                                    }
                                                                                }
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
                                        }
                                    }
                                }
                                // Returned to the main thread, which collects the closures and
                                // diagnostics from every task.
                                return RV.<List<fn1<Void, Integer>>>of(closures, diag);
                            }
                        }
                    ));
                }
            }
        }
        /// TRY_REPL_END

        Iterator<Future<RV<List<fn1<Void, Integer>>>>> futIter = futs.iterator();
        // Waits for the phase-1 tasks in submission order, so the combined closure list follows
        // the order of n whichever task finishes first. A failed task surfaces here as an
        // ExecutionException.
        while (futIter.hasNext()) {
            final Future<RV<List<fn1<Void, Integer>>>> fut = futIter.next();
            // Removing each future once its result is copied drops the list's reference to it.
            futIter.remove();
            closures.addAll(fut.get().rv());
            // A second get on a completed future returns the same result without running the task
            // again.
            diag._addAll(fut.get().diag());
        }
        final List<List<fn1<Void, Integer>>> lClosures = Utils.<List<fn1<Void, Integer>>>newArrList(numThreads);
        int k = 0;
        for (int i = 0; i < numThreads; i++) {
            lClosures.add(new ArrayList<fn1<Void, Integer>>());
        }

        for (final fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            // Deals closures round-robin. With 3 threads and 7 closures, thread 0 gets closures 0,
            // 3 and 6, thread 1 gets 1 and 4, and thread 2 gets 2 and 5.
            k = (k + 1) % numThreads;
        }

        ///////////////////////////////////////////////////
        List<Future<Void>> futs1 = Utils.<Future<Void>>newLinkedList();
        for (int i = 0; i < numThreads; i++) {
            // tidx fixes which per-thread aggregator, diag and worst value this task's closures
            // write to.
            final int tidx = i;
            final List<fn1<Void, Integer>> cs = lClosures.get(i);
            // Exactly one task per index, so no two running closures share a tidx.
            futs1.add(executor.<Void>submit(new Callable<Void>(){
                public Void call() {
                    for (fn1<Void, Integer> c : cs) {
                        c.<Void>invoke(tidx);
                    }
                    return null;
                }
            }));
        }

        Iterator<Future<Void>> taskIter = futs1.iterator();
        while (taskIter.hasNext()) {
            final Future<Void> fut = taskIter.next();
            taskIter.remove();
            // Blocking on every task before merging makes the per-thread writes visible here
            // through Future.get. It also rethrows the first failure met in list order.
            fut.get();
        }

        ///////////////////////////////////////////////////
        for (final HashMap<Latency, Aggregator<MM_1R1W_DL_DRAMT>> partAggr : aggrs) {
            // The per-thread maps are merged into aggr only now, after all their writers have
            // finished.
            addToAggr(ax, aggr, partAggr);
        }
        for (final Diag d : diags) {
            diag._addAll(d);
        }
        // Converts the merged aggregators and the combined diagnostics into the
        // latency-to-macro-list result that the cache stores for this context.
        return aggrsToRes(aggr, diag);
    }
}

/*
 * Builds memories of the 2Ror1W port type by pairing parts from the A_CM_1RW algorithm, and caches
 * results per AlgoContext. getMacros first checks permission with the runner; on a cache miss the
 * loader applies any mode config filter and calls genMacrosByStriding. Generation runs in two
 * stages on one thread pool. First, bank-count tasks walk the word-array and bit-width strides and
 * make one closure per stride. Then those closures are dealt over nt worker slots, and each slot
 * fills its own aggregator, diag and worst-value entry. The slot results are merged into
 * latency-keyed lists with diagnostics.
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

public final class A_MM_2Ror1W_A120 extends AlgoBase<MM_2Ror1W_A120> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_2Ror1W_A120.class);
    /**
     * Log levels are read once when the class loads, so later level changes do not turn debug
     * summaries or trace messages on or off.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    /**
     * Keyed by the caller's context before any config merge; each distinct context is generated
     * once and later calls reuse the stored result.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2Ror1W_A120>>>> mem;
    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;

    public A_MM_2Ror1W_A120() {
        super();
        // Leaves the cache and the A_CM_1RW dependency unset.
        this.mem = null;
        this.A_CM_1RW_INSTANCE = null;
    }

    public A_MM_2Ror1W_A120(AlgoRunner algoRunner) {
        super(algoRunner);

        this.mem = this.algoRunner.newCache("A_MM_2Ror1W_A120", false,
            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2Ror1W_A120>>>>() {
            @Override
            public RV<HashMap<Latency, List<MM_2Ror1W_A120>>> load(AlgoContext ax) {
                // A null config means no mode-specific filtering, so the context is used
                // unchanged.
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                    // A rejected context yields an empty map carrying ALGO_CONFIG_FILTERED instead
                    // of running generation, and that empty result is cached like any other.
                    if (!ac.algoContextOk(ax))
                        return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    // Generation runs on the merged context, but the cache entry stays under the
                    // original key.
                    ax = ac.mergedAlgoContext(ax);
                }

                return genMacrosByStriding(ax);
            }
        });

        // Looked up once here; every closure of this instance reuses it to fetch both the type-1
        // arrays and the type-2 macros.
        this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
    }

    @Override protected AlgoProps algoProps() {
        final String name = "A_MM_2Ror1W_A120";
        final PortCapability pc = PortCapability.portCap("2Ror1W");
        final List<String> tags = Utils.arrList(new String[]{"XR"});
        final List<String> deps = Utils.arrList(new String[]{"A_CM_1RW"});
        final List<TypeProps> typeProps = Utils.arrList(new TypeProps[]{
            new TypeProps("1RW", new Roles("BASE")),
            new TypeProps("1RW", new Roles("BASE", "SPARE"))
        });

        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override public RV<HashMap<Latency, List<MM_2Ror1W_A120>>> getMacros(AlgoContext ax) {
        final Diag allowed = algoRunner.isAllowed(ax, this);
        // Any non-empty diag from the runner means this algorithm may not run for the context; it
        // is returned with an empty map and the cache is never consulted.
        if (!allowed.hasNothing())
            return RV.of(new HashMap<>(), allowed);

        // On a miss getUnchecked loads through the loader above; a loader failure surfaces as an
        // unchecked exception.
        return mem.getUnchecked(ax);
    }

    private RV<HashMap<Latency, List<MM_2Ror1W_A120>>> genMacrosByStriding(final AlgoContext _ax) {
        // A fresh pool per generation; nt is the number of worker slots and sizes every per-slot
        // list below.
        final Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = _pair.first();
        final int nt = _pair.second();
        try {
            final RV<HashMap<Latency, List<MM_2Ror1W_A120>>> ret = genMacrosByStriding(_ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Checked exceptions from waiting on futures are rethrown unchecked.
            throw Throwables.propagate(e);
        } finally {
            // Runs on success and on failure, so a failed generation does not leave pool threads
            // running.
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    private RV<HashMap<Latency, List<MM_2Ror1W_A120>>>
    genMacrosByStriding(final AlgoContext _ax,
                        final ExecutorService _es,
                        final int _nt)
        throws Exception
    {
        final Frequency f = _ax.f;
        final Words w = _ax.w;
        final Bits b = _ax.b;

        final boolean _efopt = _ax.efopt;
        // Property function from the context's cost setting, handed to addToAggr for every macro
        // built.
        final Utils.fn1<Object, MM_2Ror1W_A120> _propfn = _ax.c.getPropFn((MM_2Ror1W_A120)null, true);
        // Final merged result; only the calling thread touches it, after all workers finish.
        final HashMap<Latency, Aggregator<MM_2Ror1W_A120>> _aggr = Utils.newHashMap();
        final Diag _diag = Diag.NEW_EMPTY();
        
        // One aggregator per worker slot, indexed by the tidx passed to each closure, so workers
        // never write to a shared map.
        final List<HashMap<Latency, Aggregator<MM_2Ror1W_A120>>> _aggrs = Utils.newArrList(_nt);
        for (int i = 0; i < _nt; ++i) _aggrs.add(new HashMap<Latency, Aggregator<MM_2Ror1W_A120>>());
        
        final List<Diag> _diags = Utils.newArrList(_nt);
        for (int i = 0; i < _nt; ++i) _diags.add(Diag.NEW_EMPTY());
        
        final List<Object> _worstPropVals = Utils.newArrList(_nt);
        // Each slot starts at the property's max value. addToAggr receives the whole list with a
        // slot index, and each closure reads its slot's value at start to guide pruning when efopt
        // is set.
        for (int i = 0; i < _nt; ++i) _worstPropVals.add(_ax.c.propMaxVal());

        final List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
        // Stage-one futures, one per accepted bank count, each yielding that count's closures and
        // diags.
        final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> _futs = Utils.newLinkedList();

        // N pass strides
        for (int pass = 0; pass < 1; ++pass) {

        // Bank counts are strided from 1 up to bcl.max(0).
        final BankCountStrider n_s = new BankCountStrider(Integer.valueOf(1), _ax.bcl.max(0));
        final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
        _diag._addAll(n_strides.diag());
        for (final BankCount n : n_strides.rv()) {

        final NumBanks numBanks = new NumBanks(new BankCount[] {n});
        // Counts that the limit rejects add BCL_NEVER_SATISFIED and submit no task.
        if (!_ax.bcl.accepts(numBanks)) {
            _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
            continue;
        }

        //noinspection ExpressionInsideLoop
        _futs.add(_es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
            // Runs on the pool but only enumerates strides and wraps each one in a closure; no
            // macros are built until stage two.
            @Override public RV<List<Utils.fn1<Void, Integer>>> call() {
                // These shadow the outer list and diag; the future hands them back and the calling
                // thread merges them.
                final List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
                final Diag _diag = Diag.NEW_EMPTY();

        // WA strides
        final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, _ax.bnkt);
        final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
        _diag._addAll(ws_strides.diag());
        for (final WordsArray ws : ws_strides.rv()) {

        // Additionally, W_P for the TYPE-2MODE macro
        final Words wP = ws.max();

        // The value given to the bits strider is b + 1 plus the check bits for b + 1 under the
        // first code the context has, tried in the order ECC, HEC, QEC, OEC. Parity adds one bit
        // instead. With b = 32 this gives 33 with no code and 34 with parity.
        final BitsStrider bP_s = new BitsStrider(Integer.valueOf(
                _ax.ecc.hasECC() ? ArithUtils.add(ArithUtils.add(b, Integer.valueOf(1)), AlgoUtils.ECC_BITS(ArithUtils.add(b, Integer.valueOf(1)))).getValue() :
                _ax.ecc.hasHEC() ? ArithUtils.add(ArithUtils.add(b, Integer.valueOf(1)), AlgoUtils.HEC_BITS(ArithUtils.add(b, Integer.valueOf(1)))).getValue() :
                _ax.ecc.hasQEC() ? ArithUtils.add(ArithUtils.add(b, Integer.valueOf(1)), AlgoUtils.QEC_BITS(ArithUtils.add(b, Integer.valueOf(1)))).getValue() :
                _ax.ecc.hasOEC() ? ArithUtils.add(ArithUtils.add(b, Integer.valueOf(1)), AlgoUtils.OEC_BITS(ArithUtils.add(b, Integer.valueOf(1)))).getValue() :
                _ax.ecc.hasParity() ? ArithUtils.add(b, Integer.valueOf(1)).getValue() + 1 :
                ArithUtils.add(b, Integer.valueOf(1)).getValue()));
        final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
        _diag._addAll(bP_strides.diag());
        for (final Bits bP : bP_strides.rv()) {

                 // Worked through with bit and word values of 34 and 1024: 34*1024 = 34816, the
                 // denominator is 281.109 + 34 + 2.368 = 317.477, the quotient is about 109.67,
                 // and 2.137 * (3659.489 + 109.67) gives about 8054.7.
                 Double gateCount =
                          ArithUtils.mult(Double.valueOf(2.137),
                                  ArithUtils.add(Double.valueOf(3659.488562),
                                          ArithUtils.div(ArithUtils.mult(AlgoUtils.D(bP), AlgoUtils.D(w)),
                                                  ArithUtils.add(ArithUtils.add(Double.valueOf(281.10901), AlgoUtils.D(bP)),
                                                          ArithUtils.mult(Double.valueOf(0.00231219), AlgoUtils.D(w))))));
                 // One closure per (bank count, words array, bit width) stride; it runs later on
                 // whichever worker slot it is dealt to.
                 _closures.add(new Utils.fn1<Void, Integer>() {
                    @Override public Void invoke(Integer _tidx) {
                        final HashMap<Latency, Aggregator<MM_2Ror1W_A120>> _aggr = _aggrs.get(_tidx);
                        final Diag _diag = _diags.get(_tidx);
                        final Object _worstPropVal = _worstPropVals.get(_tidx);
                        // Running best property value for this stride. It starts at zero and is
                        // carried from the type-1 pruning into the type-2 pruning.
                        Object _bPVTNow = _ax.c.propZeroVal();


        // Stays empty unless debug is on, so trace messages then show no parameters.
        String stride = "";
        if (debug) {
            stride = Utils.summaries(f, w, b, n, ws, bP, wP, numBanks, gateCount).toString();
            L.debug("Generating one stride for params: " + stride);
        }


        /**
         * TYPE-1MODE
         */

        final int type1_n = 1;
        HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
        if (type1_n != 0) {
            // Type-1 parts are arrays fetched for the whole words array ws, keyed by lists of
            // latencies.
            RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> type1Rv =
                     A_CM_1RW_INSTANCE.getMacroArrays(
                             _ax.assocFWB_A_CM(f, ws, bP, MM_2Ror1W_A120.type1_roles)
                     );

            type1_s = type1Rv.rv();
            
            // With efopt set, the fetched options are pruned against this slot's worst value and
            // the best value so far is updated.
            if (_efopt) {
                final Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> type1Pair =
                        removeWorserTypesNCalcBestPropVal(_ax.c,
                                _bPVTNow, _worstPropVal,
                                type1_s, type1_n
                        );
                
                type1_s = type1Pair.first();
                _bPVTNow = type1Pair.second();
            }
            
            _diag._addAll(type1Rv.diag());

        } else {
            final List<MacroArray<MacroLike>> type1List = Utils.newArrList(1);
            type1List.add(null);
            type1_s = Utils.hashMap(Arrays.asList(new Latency[]{Latency.ZERO}), type1List);
        }

        if (type1_s.size() == 0) {
            if (trace) L.trace("Constructed 0 new macros for stride " + stride);
            // An empty set means this stride yields no macro; returning null just ends this
            // closure.
            return null;
        }
        if (trace) L.trace("Constructed type1_s " + type1_s.size());

        
        /**
         * TYPE-2MODE
         */

        final int type2_n = 1;
        HashMap<Latency, List<MacroLike>> type2_s = null;
        if (type2_n != 0) {
            // Type-2 parts are single macros sized to wP, the largest entry of ws, at the same bit
            // width bP.
            RV<HashMap<Latency, List<MacroLike>>> type2Rv =
                      A_CM_1RW_INSTANCE.getMacros(
                            _ax.assocFWB_A_CM(f, wP, bP, MM_2Ror1W_A120.type2_roles)
                    );

            type2_s = type2Rv.rv();

            if (_efopt) {
                final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> type2Pair =
                        removeWorserTypesNCalcBestPropVal(_ax.c,
                                _bPVTNow, _worstPropVal,
                                type2_s, type2_n
                        );
                
                type2_s = type2Pair.first();
                _bPVTNow = type2Pair.second();
            }

            _diag._addAll(type2Rv.diag());

        } else {
            final List<MacroLike> type2List = Utils.newArrList(1);
            type2List.add(null);
            type2_s = Utils.hashMap(Latency.ZERO, type2List);
        }

        if (type2_s.size() == 0) {
            if (trace) L.trace("Constructed 0 new macros for stride " + stride);
            return null;
        }
        if (trace) L.trace("Constructed type2_s " + type2_s.size());


        // Every type-1 array is paired with every type-2 macro across all latency keys, so 3
        // arrays and 2 macros give 6 candidates.
        for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) { for (final MacroArray<MacroLike> type1 : type1_l) {
            for (final List<MacroLike> type2_l : type2_s.values()) { for (final MacroLike type2 : type2_l) {

                        final MM_2Ror1W_A120 macro =
                                        new MM_2Ror1W_A120(algoRunner,
                                                _ax, f, w, b, n, ws, bP, wP, numBanks, gateCount,
                                                type1, type1_n, type2, type2_n
                                        );
                        // Inside the closure _aggr is this slot's map, so only the worker holding
                        // tidx writes to it.
                        AlgoBase.addToAggr(_ax, _aggr, macro, _propfn, _worstPropVals, _tidx);

        }}}}
                
                        return null;
                    }
                 });

              
        }
        
        
        }
        

                // Returns this bank count's closures together with the stride diags gathered in
                // this task.
                return RV.of(_closures, _diag);
            }
        }));

        } 
        
        } // end of N pass strides
        
        // Waits in submission order; get rethrows a task failure, which ends generation through
        // the outer catch.
        final Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter = _futs.iterator();
        while (iter.hasNext()) {
            final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();

            _closures.addAll(fut.get().rv());
            _diag._addAll(fut.get().diag());
        }
        
        
        final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(_nt);
        int k = 0;
        for (int i = 0; i < _nt; ++i) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
        // Round-robin dealing: with nt = 4 and 10 closures the slots get 3, 3, 2 and 2 closures.
        for (final Utils.fn1<Void, Integer> c : _closures) { lClosures.get(k).add(c);  k = (k+1) % _nt; }
        final List<Future<Void>> futs = Utils.newLinkedList();
        for (int i = 0; i < _nt; ++i) {
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
            // Each slot's list runs in one task with its own index, so a slot's aggregator, diag
            // and worst value are used by one thread at a time.
            futs.add(_es.submit(new Callable<Void>() {
                @Override public Void call() {
                    for (final Utils.fn1<Void, Integer> c : cs)
                        c.invoke(tidx);
                    return null;
                }
            }));
        }
        
        final Iterator<Future<Void>> iter1 = futs.iterator();
        while (iter1.hasNext()) {
            final Future<Void> fut = iter1.next();
            iter1.remove();

            // Waits for every worker before merging, since the slot maps are read below.
            fut.get();
        }
        
        // Slot aggregators are folded into the single result only after all workers have finished.
        for (final HashMap<Latency, Aggregator<MM_2Ror1W_A120>> aggr : _aggrs)
            addToAggr(_ax, _aggr, aggr);
        
        for (final Diag d : _diags) _diag._addAll(d);
        return aggrsToRes(_aggr, _diag);
    }
}

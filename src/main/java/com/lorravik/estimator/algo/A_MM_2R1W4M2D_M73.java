/*
 * Generates candidate 2R1W4M2D macros for one context by stepping through bank counts and then
 * per-bank word arrays. Each candidate combines one 1R1W macro array of width b with two of the
 * wider width bPP, all taken from the A_CM_1R1W algorithm. Results are memoized per AlgoContext,
 * and the cache loader applies mode-config filtering before generation. Generation runs in two
 * phases on a fresh pool. First, one task per bank count turns word strides into closures. Those
 * closures are then dealt round-robin to thread indices, each writing only into its own
 * aggregator, diag and worst-value slot, and everything is merged at the end.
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

public final class A_MM_2R1W4M2D_M73 extends AlgoBase<MM_2R1W4M2D_M73>
{
    /**
     * Both flags are read once, when the class loads, so a later change of the logger level does
     * not alter what this class builds or logs.
     */
    private static final Logger L = LoggerFactory.getLogger(A_MM_2R1W4M2D_M73.class);
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    
    /**
     * Only the AlgoRunner constructor fills this cache. The no-arg constructor leaves it null, so
     * getMacros needs a runner-built instance.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R1W4M2D_M73>>>> mem;

    /**
     * Supplies the 1R1W macro arrays for both constituent types. It is the same algorithm named as
     * the dependency in algoProps.
     */
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves both fields null. Of the overridden methods, only algoProps works without them.
     */
    public A_MM_2R1W4M2D_M73() {
        super();
        this.mem = null;
        this.A_CM_1R1W_INSTANCE = null;
    }

    public A_MM_2R1W4M2D_M73(AlgoRunner algoRunner) {
        super(algoRunner);
        // Computes one cache entry. If a mode config exists for (mode, algo, rdepth), contexts it
        // rejects get an empty map with ALGO_CONFIG_FILTERED. Accepted contexts are merged with
        // the config before generation. The entry is still stored under the original, unmerged
        // key. With no config, the context is used as is.
        this.mem = algoRunner.newCache("A_MM_2R1W4M2D_M73", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R1W4M2D_M73>>>>() {
            @Override
            public RV<HashMap<Latency, List<MM_2R1W4M2D_M73>>> load(AlgoContext ax) {
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if ( ac != null ) {
                    if ( !ac.algoContextOk(ax) )
                        return RV.of(new HashMap<Latency,List<MM_2R1W4M2D_M73>>(),
                                     Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                    ax = ac.mergedAlgoContext(ax);
                }
                RV<HashMap<Latency,List<MM_2R1W4M2D_M73>>> ret = genMacrosByStriding(ax);
                return ret;
            }
        });
        this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }

    /**
     * Declares the port capability, the MALLOC tag, the single dependency A_CM_1R1W, and two 1R1W
     * type entries with roles BASE and UNDEFINED.
     */
    @Override
    protected AlgoProps algoProps()
    {
        final String name = "A_MM_2R1W4M2D_M73";
        final PortCapability pc = PortCapability.portCap("2R1W4M2D");
        final List<String> tags = Utils.arrList("MALLOC");
        final List<String> deps = Utils.arrList("A_CM_1R1W");
        final List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")),
                                                        new TypeProps("1R1W", new Roles("UNDEFINED")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    /**
     * Any message from isAllowed means refusal: an empty map is returned with that diag, and
     * nothing is cached, so permission is checked on every call. Otherwise getUnchecked loads on a
     * miss and wraps loader exceptions in an unchecked exception.
     */
    @Override
    public RV<HashMap<Latency, List<MM_2R1W4M2D_M73>>>
    getMacros(AlgoContext ax)
    {
        Diag allowed = algoRunner.isAllowed(ax, this);
        if ( !allowed.hasNothing() )
            return RV.of(new HashMap<Latency,List<MM_2R1W4M2D_M73>>(), allowed);
        else
            return mem.getUnchecked(ax);
    }

    /**
     * Each generation gets its own pool, shut down in finally whether or not generation fails.
     * Checked exceptions are rethrown unchecked through Throwables.propagate. _nt is the pool's
     * thread count and sizes all per-thread structures.
     */
    private RV<HashMap<Latency, List<MM_2R1W4M2D_M73>>>
    genMacrosByStriding(AlgoContext _ax)
    {
        final Utils.Pair<ExecutorService,Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService _es = _pair.first();
        final int _nt = _pair.second();
        RV<HashMap<Latency, List<MM_2R1W4M2D_M73>>> ret;
        try {
            ret = genMacrosByStriding(_ax, _es, _nt);
            return ret;
        } catch ( Exception e ) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(_es);
        }
    }
    
    private RV<HashMap<Latency, List<MM_2R1W4M2D_M73>>>
    genMacrosByStriding(final AlgoContext _ax, final ExecutorService _es, final int _nt) throws Exception
    {
        final Frequency f = _ax.f;
        final Words w = _ax.w;
        final Bits b = _ax.b;
        final boolean _efopt = _ax.efopt;


        // The resulting function is handed to every addToAggr call for the candidates built below.
        final Utils.fn1<Object, MM_2R1W4M2D_M73> _propfn = _ax.c.getPropFn((MM_2R1W4M2D_M73) null, true);

        // _aggr and _diag receive the final merged results; the per-thread copies are folded into
        // them only after all closures finish.
        final HashMap<Latency, Aggregator<MM_2R1W4M2D_M73>> _aggr = Utils.newHashMap();
        final Diag _diag = Diag.NEW_EMPTY();

        /* Thread specific structures */
        final List<HashMap<Latency, Aggregator<MM_2R1W4M2D_M73>>> _aggrs = Utils.newArrList(_nt);
        // Slot i of each list belongs to thread index i. Closures read only the slot for the index
        // they are invoked with.
        for ( int i = 0; i < _nt; i++ ) _aggrs.add(new HashMap<Latency,Aggregator<MM_2R1W4M2D_M73>>());
        final List<Diag> _diags = Utils.newArrList(_nt);
        for ( int i = 0; i < _nt; i++ ) _diags.add(Diag.NEW_EMPTY());
        final List<Object> _worstPropVals = Utils.newArrList(_nt);
        // Each thread's worst value starts at propMaxVal(). The list and the thread index are
        // passed to addToAggr, and closures read the slot when they start, for efopt pruning.
        for ( int i = 0; i < _nt; i++ ) _worstPropVals.add(_ax.c.propMaxVal());
        
        final List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();

        // Phase-one futures. A linked list makes the iterator removal during the join cheap.
        final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> _futs = Utils.newLinkedList();

        
        
        // The single-iteration loop serves only as a block around the bank-count stride.
        for ( int __ = 0; __ < 1; __++ ) {
            // Bank counts come from the runner's strider factory, using 4 and the bank-count
            // limit's max(0). The strider's diagnostics are kept even if no count survives.
            final BankCountStrider n_s = new BankCountStrider(4, _ax.bcl.max(0));
            final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);

            _diag._addAll(n_strides.diag());
            
            for ( final BankCount n : n_strides.rv() ) {
                final NumBanks numBanks = new NumBanks(n);
                // Counts the limit rejects add BCL_NEVER_SATISFIED and get no task.
                if ( !_ax.bcl.accepts(numBanks) ) {
                    _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }
                // gateCount = 3 * (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
                // 0.061526589·b·f), computed once per bank count because it does not depend on the
                // word stride. For D(n)=4, D(b)=32, D(f)=500 the sum is 1535.1794 + 146.03212 +
                // 1943.075808 + 156.14976 + 984.425424 = 4764.862512, so gateCount ≈ 14294.59.
                final Double gateCount = ArithUtils.mult(3.0, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,
                                                                            ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                                                                       ArithUtils.mult(60.721119, AlgoUtils.D(b))),
                                                                  ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
                                                             ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
                // One task per bank count. It only enumerates word-array strides for n, w and
                // _ax.bnkt and returns closures plus a diag. Its own _closures and _diag shadow
                // the outer ones, so tasks never share a list.
                _futs.add(_es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
                        @Override
                        public RV<List<Utils.fn1<Void,Integer>>> call() {
                            final List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
                            final Diag _diag = Diag.NEW_EMPTY();
                            {
                                final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, _ax.bnkt);
                                final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
                            
                                _diag._addAll(ws_strides.diag());

                                for ( final WordsArray ws : ws_strides.rv() ) {
                                    // bP is derived from the largest per-bank word count. bPP =
                                    // 2·bP + ECC_BITS(bP); for example, if bits(lg(...)) yields
                                    // 10, bPP = 20 + ECC_BITS(10).
                                    final Bits bP = AlgoUtils.bits(AlgoUtils.lg(ws.max()));
                                    final Bits bPP = ArithUtils.add(ArithUtils.mult(2, bP), AlgoUtils.ECC_BITS(bP));
                                        // Each closure runs later with a thread index. All
                                        // closures given one index run one after another in a
                                        // single task, so the per-thread map, diag and worst value
                                        // they touch need no locking.
                                        _closures.add(new Utils.fn1<Void,Integer>() {
                                                @Override
                                                public Void invoke(Integer _tidx) {
                                                    final HashMap<Latency, Aggregator<MM_2R1W4M2D_M73>> _aggr = _aggrs.get(_tidx);
                                                    final Diag _diag = _diags.get(_tidx);
                                                    final Object _worstPropVal = _worstPropVals.get(_tidx);
                                                    // Starts at propZeroVal() and is passed through both
                                                    // pruning calls. The type2 pruning therefore sees
                                                    // the best value left by type1.
                                                    Object _bPVTNow = _ax.c.propZeroVal();
                                                    String stride = "";
                                                    // The summary is built only at debug level.
                                                    // Otherwise the trace messages below print an empty
                                                    // stride.
                                                    if ( debug ) {
                                                        stride = Utils.summaries(f, w, b, n, ws, bP, bPP, numBanks, gateCount).toString();
                                                        L.debug("Generating one stride for params: " + stride);
                                                    }

                                                    boolean type1_useRAM                 = true;
                                                    boolean type2_useRAM                 = true;
                                                    // type1_n is 1 and type2_n is 2. Both values go to
                                                    // pruning and to the macro constructor.
                                                    final int type1_n = type1_useRAM?1:0;
                                                    final int type2_n = type2_useRAM?2:0;
                                                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s = null;
                                                    if ( type1_n != 0 ) {
                                                        // Type1 arrays are requested at the base width b
                                                        // with type1_roles. With efopt on,
                                                        // removeWorserTypesNCalcBestPropVal prunes them
                                                        // against this thread's worst value and returns the
                                                        // updated best value. The delegate's diag is kept
                                                        // either way.
                                                        RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>>
                                                            __rv = A_CM_1R1W_INSTANCE.getMacroArrays(_ax.assocFWB_A_CM(f, ws, b, MM_2R1W4M2D_M73.type1_roles));
                                                        type1_s = __rv.rv();
                                                        if ( _efopt ) {
                                                            final Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object>
                                                                __p1 = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
                                                            type1_s = __p1.first();
                                                            _bPVTNow = __p1.second();
                                                        }
                                                        _diag._addAll(__rv.diag());
                                                    } else {
                                                        List<MacroArray<MacroLike>> __l = Utils.newArrList(1);
                                                        __l.add(null);
                                                        type1_s  = Utils.hashMap(Arrays.asList(Latency.ZERO),
                                                                           __l);
                                                    }
                                                    // The check comes after pruning. If every type1
                                                    // option was removed, the closure ends without
                                                    // asking for type2 or building anything.
                                                    if ( type1_s.size() == 0 ) {
                                                        if ( trace )
                                                            L.trace("Constructed 0 new macros for stride " + stride);
                                                        return null;
                                                    } else if ( trace ) {
                                                        L.trace("Constructed type1_s " + type1_s.size());
                                                    }
                                                    HashMap<List<Latency>, List<MacroArray<MacroLike>>> type2_s = null;
                                                    if ( type2_n != 0 ) {
                                                        RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>>
                                                            __rv = A_CM_1R1W_INSTANCE.getMacroArrays(_ax.assocFWB_A_CM(f, ws, bPP, MM_2R1W4M2D_M73.type2_roles));
                                                        type2_s = __rv.rv();
                                                        if ( _efopt ) {
                                                            final Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object>
                                                                __p1 = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type2_s, type2_n);
                                                            type2_s = __p1.first();
                                                            _bPVTNow = __p1.second();
                                                        }
                                                        _diag._addAll(__rv.diag());
                                                    } else {
                                                        List<MacroArray<MacroLike>> __l = Utils.newArrList(1);
                                                        __l.add(null);
                                                        type2_s  = Utils.hashMap(Arrays.asList(Latency.ZERO),
                                                                           __l);
                                                    }
                                                    if ( type2_s.size() == 0 ) {
                                                        if ( trace )
                                                            L.trace("Constructed 0 new macros for stride " + stride);
                                                        return null;
                                                    } else if ( trace ) {
                                                        L.trace("Constructed type2_s " + type2_s.size());
                                                    }
                                                
                                                    // Builds the full cross product across all latency
                                                    // keys. For example, 3 type1 arrays and 4 type2
                                                    // arrays yield 12 candidates, each added to this
                                                    // thread's aggregator.
                                                    for ( final List<MacroArray<MacroLike>> type1_l : type1_s.values() )
                                                        for ( final MacroArray<MacroLike> type1 : type1_l )
                                                            for ( final List<MacroArray<MacroLike>> type2_l : type2_s.values() )
                                                                for ( final MacroArray<MacroLike> type2 : type2_l )
                                                                {
                                                                    final MM_2R1W4M2D_M73 __m = new MM_2R1W4M2D_M73(algoRunner,
                                                                                                                    _ax,
                                                                                                                    f,
                                                                                                                    w,
                                                                                                                    b,
                                                                                                                    n,
                                                                                                                    ws,
                                                                                                                    bP,
                                                                                                                    bPP,
                                                                                                                    numBanks,
                                                                                                                    gateCount,
                                                                                                                    type1,
                                                                                                                    type1_n,
                                                                                                                    type2,
                                                                                                                    type2_n);
                                                                    addToAggr(_ax, _aggr, __m, _propfn, _worstPropVals, _tidx);
                                                                }
                                                    return null;
                                                }
                                            });
                                    }
                                }
                            return RV.of(_closures, _diag);
                        }
                    }));
            }
        }
            
        {
            // The phase-one join waits in submission order. get() rethrows a task failure as
            // ExecutionException, which escapes this method. The second get() on the same future
            // returns the already-completed result.
            final Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = _futs.iterator();
            while ( iter.hasNext() ) {
                Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
                iter.remove();
                _closures.addAll(fut.get().rv());
                _diag._addAll(fut.get().diag());
            }
        }
            
        /* Distribute the closures round-robin over the threads */
        final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(_nt);
        {
            // k cycles 0.._nt-1. With 7 closures and _nt = 3, index 0 gets closures 0, 3 and 6,
            // index 1 gets 1 and 4, and index 2 gets 2 and 5. _nt must be positive whenever there
            // is at least one closure.
            int k = 0;
            for ( int i = 0; i < _nt; i++ ) lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
            for ( final Utils.fn1<Void, Integer> c : _closures ) {
                lClosures.get(k).add(c);
                k = (k + 1) % _nt;
            }
        }


        final List<Future<Void>> futs = Utils.newLinkedList();
        // One task per thread index runs its whole list in order with that index. This is what
        // keeps each per-thread slot confined to a single task.
        for ( int i = 0; i < _nt; i++ ) {
            final int tidx = i;
            final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add(_es.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        for ( final Utils.fn1<Void, Integer> c : cs )
                            c.invoke(tidx);
                        return null;
                    }
                }));
        }
        {
            // Blocks until every phase-two task ends and rethrows any failure before the merge
            // reads the per-thread data.
            final Iterator<Future<Void>> iter = futs.iterator();
            while ( iter.hasNext() ) {
                Future<Void> fut = iter.next();
                iter.remove();
                fut.get();
            }
        }
        
        // The merge happens only after all futures completed, so no closure is still writing into
        // the maps being read.
        for ( final HashMap<Latency, Aggregator<MM_2R1W4M2D_M73>> _a : _aggrs) addToAggr(_ax, _aggr, _a);
        for ( final Diag _d : _diags) _diag._addAll(_d);

        return aggrsToRes(_aggr, _diag);
    }

    
}

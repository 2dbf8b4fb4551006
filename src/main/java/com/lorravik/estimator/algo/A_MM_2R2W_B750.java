/*
 * Generates candidate MM_2R2W_B750 macros for an AlgoContext by stepping through bank counts and
 * padded bit widths, building each candidate from sub-macros returned by the A_CM_2R2W algorithm
 * and grouping them by latency. Results are kept per context in a cache, whose loader first
 * consults the mode's AlgoConfig. Generation runs in two parallel phases on a fresh thread pool.
 * First, each accepted bank count is expanded into closures, one per bit stride. Those closures
 * are then dealt round-robin to nt workers, each writing only its own aggregator, diag and
 * worst-property slot, and the slots are merged after every future completes.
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

public final class A_MM_2R2W_B750 extends AlgoBase<MM_2R2W_B750> {

    // === Constants

    private static final Logger L = LoggerFactory.getLogger(A_MM_2R2W_B750.class);
    /**
     * These flags are read once when the class is initialised, so later log level changes do not
     * affect the guards below.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();

    
    
    // === Instance Vars
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_B750>>>> mem;

    
    /**
     * Dependency algorithm, resolved by name from the runner, that each closure asks for the type1
     * sub-macros of its stride.
     */
    private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;
    
        
    // === Constructor(s)
                
    public A_MM_2R2W_B750() {
        // Leaves the cache and dependency unset, while getMacros and striding use both, so working
        // instances come from the AlgoRunner constructor.
        super();
        this.mem = null;
        this.A_CM_2R2W_INSTANCE = null;
    }
    
    public A_MM_2R2W_B750(AlgoRunner algoRunner) {
        super(algoRunner);
  
        // The loader looks up an AlgoConfig by mode, a and rdepth. With no config, the caller's
        // context drives generation unchanged.
        this.mem = this.algoRunner.newCache("A_MM_2R2W_B750",
            false,
            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R2W_B750>>>>() {
                @Override
                public RV<HashMap<Latency, List<MM_2R2W_B750>>> load(AlgoContext ax) {
                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);                  
                    if (ac != null) {
                        if (!ac.algoContextOk(ax)) {
                            // A rejected context yields an empty map with ALGO_CONFIG_FILTERED,
                            // and that result is cached like any other.
                            return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                        }
                        // Generation uses the merged context, while the cache entry stays keyed by
                        // the caller's context.
                        ax = ac.mergedAlgoContext(ax);
                    }
                    return genMacrosByStriding(ax);
                }
            });

        // The name matches the single dependency declared in algoProps.
        this.A_CM_2R2W_INSTANCE = this.algoRunner.getAlgoInstance("A_CM_2R2W");
    }
            



  /**
   * Declares the 2R2W port capability, the BASE tag, the dependency on A_CM_2R2W and one 2R2W type
   * in role BASE.
   */
  @Override protected AlgoProps algoProps() {
    String name = "A_MM_2R2W_B750";
    PortCapability pc = PortCapability.portCap("2R2W");
    List<String> tags = Utils.arrList("BASE");
    List<String> deps = Utils.arrList("A_CM_2R2W");
    List<TypeProps> typeProps = Utils.arrList(
        new TypeProps(
            "2R2W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

    // === Interface to Algo
                
    @Override public RV<HashMap<Latency, List<MM_2R2W_B750>>> getMacros(AlgoContext ax) {
        // Any non-empty Diag from the runner means refusal, returned with an empty map before the
        // cache is touched, so refusals are not cached.
        Diag allowed = this.algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(new HashMap<>(), allowed);
        }
        return mem.getUnchecked(ax);
    }
    
    
    // === Private Methods    
    
    private RV<HashMap<Latency, List<MM_2R2W_B750>>> genMacrosByStriding(AlgoContext ax) {
        // === Obtain threadpool
        
        Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        // nt is the pool's thread count and sizes every per-thread list in the worker method.
        ExecutorService es = pair.first();
        int nt = pair.second();
        try {
            RV<HashMap<Latency, List<MM_2R2W_B750>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones, such as ExecutionException from a failed task, in a RuntimeException.
            throw Throwables.propagate(e);
        } finally {
            // Each cache load creates its own pool, and it is shut down whether generation
            // succeeds or throws.
            AlgoRunnerUtils.shutdownPool(es);
        }        
    }

    private RV<HashMap<Latency, List<MM_2R2W_B750>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception {
      
        // === 2.  Strides Analysis

        // 2.a. Initialize input params
        //        to stride with, and combinatorialize them.

        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efOpt = ax.efopt;
        // Property function handed to addToAggr for every candidate macro.
        final fn1<Object, MM_2R2W_B750> propFn = ax.c.getPropFn((MM_2R2W_B750) null, true);

        // aggr and diag receive the merged results at the end. The lists below hold one slot per
        // thread index, so in phase two each worker touches only the slot for its own tidx.
        HashMap<Latency, Aggregator<MM_2R2W_B750>> aggr = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        final List<HashMap<Latency, Aggregator<MM_2R2W_B750>>> aggrs = Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i) { aggrs.add(new HashMap()); }
        final List<Diag> diags = Utils.newArrList(nt);
        for (int i = 0; i < nt; ++i) { diags.add(Diag.NEW_EMPTY()); }
        final List<Object> worstPropVals = Utils.newArrList(nt);
        // Each worst-property slot starts at propMaxVal.
        for (int i = 0; i < nt; ++i) { worstPropVals.add(ax.c.propMaxVal()); }

        List<fn1<Void, Integer>> closures = Utils.newArrList();
        List<Future<RV<List<fn1<Void, Integer>>>>> strideFutures = Utils.newLinkedList();
        // This block runs exactly once.
        for (int once = 0; once < 1; ++once) {
          {
            // Bank counts run from 1 up to ax.bcl.max(0).
            BankCountStrider nS = new BankCountStrider(1, ax.bcl.max(0)); // all strides
            RV<List<BankCount>> nStrides = this.algoRunner.getStriderFactory().getAllStrides(nS);
            diag._addAll(nStrides.diag());
            for (final BankCount n : nStrides.rv()) {
                final Words wP = ArithUtils.ceil(w, n);

                // If ECC is required, the bit strider should NOT include the ECC region. We simply just "+ECC_BITS" to the overall b.

                final NumBanks numBanks = new NumBanks(n);
                // Bank counts the constraint rejects produce no task and record
                // BCL_NEVER_SATISFIED.
                if (!ax.bcl.accepts(numBanks)) {
                    diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                    continue;
                }

                // Phase one is one task per accepted bank count. It returns its closures and a
                // local diag instead of writing shared state, so tasks need no coordination.
                strideFutures.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
                    @Override
                    public RV<List<fn1<Void, Integer>>> call() {
                        List<fn1<Void, Integer>> localClosures = Utils.newArrList();
                        Diag localDiag = Diag.NEW_EMPTY();

                        // Upper bound for bit strides: b plus the check bits of the first scheme
                        // found, in the order ECC, HEC, QEC, OEC, then parity adding one bit.
                        // Otherwise it is b itself.
                        BitsStrider bPS = new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                            : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                            : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                            : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                            : ax.ecc.hasParity() ? b.getValue() + 1 : b.getValue());

                        RV<List<Bits>> bPStrides = A_MM_2R2W_B750.this.algoRunner.getStriderFactory().getAllStrides(bPS);
                        localDiag._addAll(bPStrides.diag());
                        for (Bits bP : bPStrides.rv()) {
                            final Double D, gateCount;

                            // D is the difference of AlgoUtils.D between the padded width bP and
                            // the requested width b, and gateCount scales it by 3000. For example,
                            // D = 2.0 gives 6000.0.
                            D = ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b));
                            gateCount = ArithUtils.mult(3000.0, D);

                            localClosures.add(new fn1<Void, Integer>() {
                                @Override
                                public Void invoke(Integer tidx) {
                                    // The Integer argument is the worker index, selecting that
                                    // worker's private aggregator, diag and worst value.
                                    HashMap<Latency, Aggregator<MM_2R2W_B750>> aggr = aggrs.get(tidx);
                                    Diag diag = diags.get(tidx);
                                    Object worstPropVal = worstPropVals.get(tidx);

                                    // bPVTNow starts at propZeroVal and changes only through the
                                    // efOpt pruning below.
                                    Object bPVTNow = ax.c.propZeroVal();
                                    String stride = "";
                                    // The stride summary is built only under debug. Otherwise
                                    // trace messages show an empty stride.
                                    if (debug) {
                                        stride = Utils.summaries(f, w, b, n, bP, wP, numBanks, gateCount).toString();
                                        L.debug("Generating one stride for params: " + stride);
                                    }
                                    
                                    // === Now we construct +other+ macros.
                                    
                                    int type1N = n.intValue() * 1;
                                    // type1N equals the bank count, since it is multiplied by 1.
                                    HashMap<Latency, List<MacroLike>> type1S = null;
                                    // A zero count skips the dependency call and uses a map
                                    // holding one null entry under Latency.ZERO, so the loop below
                                    // still builds one macro.
                                    if (type1N != 0) {
                                      RV<HashMap<Latency, List<MacroLike>>> rv;
                                      
                                      // Sub-macros are requested for the per-bank words wP and
                                      // padded bits bP with the type1 roles.
                                      rv = A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_2R2W_B750.type1_roles));
                                      type1S = rv.rv();
                                      // With efOpt, removeWorserTypesNCalcBestPropVal filters the
                                      // sub-macros against this worker's worst value and returns
                                      // the updated bPVTNow.
                                      if (efOpt) {
                                        Pair<HashMap<Latency, List<MacroLike>>, Object> p1;
                                        p1 = removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow, worstPropVal, type1S, type1N);
                                        type1S = p1.first();
                                        bPVTNow = p1.second();
                                      }
                                      // The dependency's diagnostics go to the worker's own diag.
                                      diag._addAll(rv.diag());
                                    } else {
                                      List<MacroLike> l = Utils.newArrList(1); l.add(null);
                                      type1S = Utils.hashMap(Latency.ZERO, l);
                                    }

                                    // =====================
                                    // Common Macro Creation
                                    // =====================

                                    if (type1S.size() == 0) {
                                        // An empty sub-macro map means this stride produces no
                                        // macros.
                                        if (trace) { L.trace("Constructed 0 new macros for stride " + stride); }
                                        return null;
                                    }
                                    
                                    // log the number of type1_s
                                    if (trace) { L.trace("Constructed type1_s " + type1S.size() ); }
                                    // One candidate is built per sub-macro across every latency.
                                    // addToAggr receives the whole worstPropVals list together
                                    // with tidx.
                                    for (List<MacroLike> type1L : type1S.values()) {
                                    for (MacroLike  type1   : type1L) {
                                      MM_2R2W_B750 m = new MM_2R2W_B750(A_MM_2R2W_B750.this.algoRunner,

                                        ax, f, w, b, n, bP, wP, numBanks, gateCount,

                                        type1,   type1N );

                                      addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                                    }}

                                    return null;
                                } // invoke
                            });
                        }
                        return RV.of(localClosures, localDiag);
                    } // call
                }));
            }
          }
        }
        // Closures are collected in submission order. get blocks until the task finishes and
        // rethrows a task failure as ExecutionException, ending generation.
        Iterator<Future<RV<List<fn1<Void, Integer>>>>> strideIter = strideFutures.iterator();
        while (strideIter.hasNext()) {
            Future<RV<List<fn1<Void, Integer>>>> fut = strideIter.next();
            strideIter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
        int k = 0;
        for (int i = 0; i < nt; ++i) { lClosures.add(new ArrayList()); }
        // Round-robin dealing: with nt = 4 and 10 closures, the lists receive 3, 3, 2 and 2.
        for (fn1<Void, Integer> c : closures) {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }
        List<Future<Void>> chunkFutures = Utils.newLinkedList();
        for (int i = 0; i < nt; ++i) {
            final int tidx = i;
            final List<fn1<Void, Integer>> cs = lClosures.get(i);
            // Phase two: worker i runs only list i, passing i as tidx, so no two workers share a
            // slot.
            chunkFutures.add(es.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    for (fn1<Void, Integer> c : cs) {
                        c.invoke(tidx);
                    }
                    return null;
                }
            }));
        }
        Iterator<Future<Void>> chunkIter = chunkFutures.iterator();
        while (chunkIter.hasNext()) {
            Future<Void> fut = chunkIter.next();
            chunkIter.remove();
            // Waits for every worker, so the merge below sees complete per-thread state. A worker
            // failure surfaces here.
            fut.get();
        }

        // Per-thread aggregators and diags are merged only after all workers have finished.
        for (HashMap<Latency, Aggregator<MM_2R2W_B750>> a : aggrs) {
            addToAggr(ax, aggr, a);
        }
        for (Diag d : diags) {
            diag._addAll(d);
        }
                
        // Converts the merged aggregators into the latency-keyed result together with the combined
        // diag.
        return aggrsToRes(aggr, diag);
    }
}

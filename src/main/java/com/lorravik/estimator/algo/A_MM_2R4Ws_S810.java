/*
 * Generates and caches MM_2R4Ws_S810 macro candidates for a 2R4Ws port capability by combining 2·n
 * macros from the A_MM_1R2W_A63 algorithm for each bank count n. Calls to getMacros pass a runner
 * permission check, then hit a per-AlgoContext cache whose loader may filter or merge the context
 * through the mode's AlgoConfig. A miss fans out one closure per accepted bank count on a fresh
 * thread pool. The closures are then split round-robin across nt workers, each writing only into
 * its own slot of aggregators, diagnostics and worst property values. Once all workers have
 * finished, the slots are combined into the returned map keyed by latency.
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

@SuppressWarnings({ "unchecked" })
public final class A_MM_2R4Ws_S810 extends AlgoBase<MM_2R4Ws_S810> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_2R4Ws_S810.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  // Component algorithm, looked up by name, that produces the 1R2W_A63 macros built into each
  // candidate.
  private final AlgoBase<MacroLike> A_MM_1R2W_A63_INSTANCE;

  // Builds an instance with no runner, leaving both the cache and the component instance null.
  public A_MM_2R4Ws_S810() {
    super();
    this.mem = null;
    this.A_MM_1R2W_A63_INSTANCE = null;
  }

  public A_MM_2R4Ws_S810(AlgoRunner algoRunner) {
    super(algoRunner);
    // Cache loader: invoked only when getMacros misses, so generation runs once per distinct
    // AlgoContext and its diagnostics are cached with the result.
    this.mem = this.algoRunner.newCache("A_MM_2R4Ws_S810", false,
      new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2R4Ws_S810>>>>() {
        @Override
        public RV<HashMap<Latency, List<MM_2R4Ws_S810>>> load(AlgoContext _ax) {
          AlgoContext ax = _ax;
          AlgoConfig ac = ModeConfig.getAlgoConfig(_ax.mode, _ax.a, _ax.rdepth);
          // A null config leaves the context as is; a config whose check fails short-circuits to
          // an empty map with ALGO_CONFIG_FILTERED.
          if (ac != null) {
            if (!ac.algoContextOk(ax)) {
              return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            }
            else {
              ax = ac.mergedAlgoContext(_ax);
            }
          }   
          return genMacrosByStriding(ax);
        }
      });
    this.A_MM_1R2W_A63_INSTANCE = algoRunner.getAlgoInstance("A_MM_1R2W_A63");
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_2R4Ws_S810";
    final PortCapability pc = PortCapability.portCap("2R4Ws");
    final List<String> tags = Utils.arrList(new String[] {"SEQ"});
    final List<String> deps = Utils.arrList(new String[] {"A_MM_1R2W_A63"});
    // One component type, 1R2W_A63 as BASE, which is what A_MM_1R2W_A63 above provides.
    final List<TypeProps> typeProps = Utils.arrList(new TypeProps[] {new TypeProps("1R2W_A63", new Roles("BASE"))});
    
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2R4Ws_S810>>> getMacros(AlgoContext ax) {
    // A refusal from the runner comes back as a non-empty Diag and is returned uncached with an
    // empty map.
    final Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    else {
      return mem.getUnchecked(ax);
    }
  }

  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2R4Ws_S810>>>> mem;

  private RV<HashMap<Latency, List<MM_2R4Ws_S810>>> genMacrosByStriding(final AlgoContext _ax) {
    // A new executor and its thread count per generation; finally shuts it down on success or
    // failure, and checked exceptions are rethrown wrapped as unchecked.
    Utils.Pair<ExecutorService,Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = _pair.first();
    int nt = _pair.second();

    try {
      RV<HashMap<Latency, List<MM_2R4Ws_S810>>> ret = genMacrosByStriding(_ax, es, nt);
      return ret;
    }
    catch (final Exception e) { 
      throw Throwables.propagate(e);
    }
    finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_2R4Ws_S810>>> genMacrosByStriding(final AlgoContext _ax, final ExecutorService _es, final int _nt) 
      throws Exception {
    final Frequency f = _ax.f;
    final Words w = _ax.w;
    final Bits b = _ax.b;
    final boolean _efopt = _ax.efopt;
    final Utils.fn1<Object, MM_2R4Ws_S810> _propfn = _ax.c.getPropFn((MM_2R4Ws_S810) null, true);

    final HashMap<Latency, Aggregator<MM_2R4Ws_S810>> _aggr = Utils.<Latency, Aggregator<MM_2R4Ws_S810>>newHashMap();
    final Diag _diag = Diag.NEW_EMPTY();

    // Per-thread state indexed by tidx; one worker owns each index, which is why plain HashMaps
    // and lists are used.
    final List<HashMap<Latency, Aggregator<MM_2R4Ws_S810>>> _aggrs = Utils.newArrList(_nt);
    for (int i=0; i<_nt; i++) {
      _aggrs.add(Utils.<Latency, Aggregator<MM_2R4Ws_S810>>newHashMap());
    }
    
    final List<Diag> _diags = Utils.newArrList(_nt);
    for (int i=0; i<_nt; i++) {
      _diags.add(Diag.NEW_EMPTY());    
    }
    
    final List<Object> _worstPropVals = Utils.newArrList(_nt);
    for (int i=0; i<_nt; i++) {
      // Worst property values start at the context's maximum and are handed to addToAggr per slot.
      _worstPropVals.add(_ax.c.propMaxVal());
    }
    
    final List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
    final List<Future<RV<List<Utils.fn1<Void,Integer>>>>> _futs = Utils.newLinkedList();
    
    // Single pass only.
    for (int pass=0; pass<1; pass++) {
      // Gate count equals 10·D(b) + 5000, e.g. 5640 when D(b) is 64.
      final Double gateCount = ArithUtils.add(ArithUtils.mult(10.0, AlgoUtils.D(b)), 5000.0);
      // Strides bank counts from 1 to the limit's max(0), carrying over the strider's diagnostics.
      final BankCountStrider n_s = new BankCountStrider(1, _ax.bcl.max(0));
      final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      _diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {
        // Words per component come from ArithUtils.ceil over w and 2·n.
        final Words wP = ArithUtils.ceil(w, ArithUtils.mult(2, n));
        final NumBanks numBanks = new NumBanks(new BankCount[] {n});

        // A count rejected by the bank limit logs BCL_NEVER_SATISFIED and is skipped with no task
        // submitted.
        if (!_ax.bcl.accepts(numBanks)) {
          _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // First phase only packages the stride as a single closure; it executes later with the
        // tidx of the worker that runs it.
        _futs.add(_es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
          @Override
          public RV<List<Utils.fn1<Void,Integer>>> call() {
            final List<Utils.fn1<Void,Integer>> _closures = Utils.<Utils.fn1<Void,Integer>>newArrList();
            final Diag _diag = Diag.NEW_EMPTY();
            
            _closures.add(new Utils.fn1<Void,Integer>() {
              @Override
              public Void invoke(final Integer _tidx) {
                // The closure touches only the slot belonging to its worker's tidx.
                final HashMap<Latency, Aggregator<MM_2R4Ws_S810>> _aggr  = _aggrs.get(_tidx);
                final Diag _diag = _diags.get(_tidx);
                final Object _worstPropVal = _worstPropVals.get(_tidx);
                Object _bPVTNow = _ax.c.propZeroVal();
                String stride = "";
                
                if (debug) {
                  stride = Utils.summaries(f, w, b, n, wP, numBanks, gateCount).toString();
                  L.debug("Generating one stride for params: " + stride);
                }

                //// Find low level component macros
                final int type1_n = n.intValue() * 2;
                // The component count is two per bank, so n = 4 requests 8.
                HashMap<Latency, List<MacroLike>> type1_s = null;

                if (type1_n != 0) {
                  // Unlike a plain 2R2W request, this context for the component algorithm also
                  // carries numBanks.
                  RV<HashMap<Latency, List<MacroLike>>> typeRv =
                    A_MM_1R2W_A63_INSTANCE.getMacros(_ax.assocFWB_A_MM(f, wP, b, MM_2R4Ws_S810.type1_roles, numBanks));
                  type1_s = typeRv.rv();
                  // When efopt is on, worse component types are pruned relative to the slot's
                  // current worst property value.
                  if (_efopt) {
                    final Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
                    type1_s = pair.first();
                    _bPVTNow = pair.second();
                  }
                  
                  _diag._addAll(typeRv.diag());
                }
                else {
                  // A zero count becomes one null component at Latency.ZERO, producing a single
                  // macro with no components.
                  List<MacroLike> single = Utils.<MacroLike>newArrList(1);
                  single.add(null);
                  type1_s = Utils.hashMap(Latency.ZERO, single);
                }

                // An empty component map ends this stride without adding any macro.
                if (type1_s.size() == 0) {
                  if (trace) L.trace("Constructed 0 new macros for stride " + stride);
                  return null;
                }
                else {
                  if (trace) L.trace("Constructed type1_s " + type1_s.size());
                }

                // Builds one candidate per component macro at every latency; addToAggr decides
                // whether each is retained.
                for (List<MacroLike> type1_l : type1_s.values()) {
                  for (MacroLike type1 : type1_l) {
                    final MM_2R4Ws_S810 macro = new MM_2R4Ws_S810(algoRunner, _ax, f, w, b, n, wP, numBanks, gateCount, type1, type1_n);
                    AlgoBase.addToAggr(_ax, _aggr, macro, _propfn, _worstPropVals, _tidx);
                  }
                }

                return null;
              }
            });

            return RV.of(_closures, _diag);
          }
        }));        
      }
    }
    // Waits on the phase-one futures in order; a failed task surfaces here as ExecutionException.
    Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = _futs.iterator();
    while (iter.hasNext()) {
      final Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      _closures.addAll(fut.get().rv());
      _diag._addAll(fut.get().diag());
    }    

    final List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.<List<Utils.fn1<Void,Integer>>>newArrList(_nt);
    // Deals closures in turn: 7 closures over nt = 3 give workers 3, 2 and 2 closures, with worker
    // 0 taking closures 0, 3 and 6.
    int k = 0;
    for (int i=0; i<_nt; i++)
      lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
    for (Utils.fn1<Void,Integer> c : _closures) {
      lClosures.get(k).add(c);
      k = (k+1)%_nt;
    }
    
    final List<Future<Void>> futs = Utils.<Future<Void>>newLinkedList();
    // Submits nt workers, one per slot, regardless of how many closures each holds.
    for (int i=0; i<_nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
      futs.add(_es.<Void>submit(new Callable<Void>() {
        @Override
        public Void call() {
          for (Utils.fn1<Void,Integer> c : cs) c.invoke(tidx);
          return null;
        }
      }));
    }
    
    // All workers must finish before their slots can be read and merged.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while (iter1.hasNext()) {
      final Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    
    // Combines every slot's aggregator and diagnostics into the shared result after the workers
    // are done.
    for (HashMap<Latency, Aggregator<MM_2R4Ws_S810>> _a : _aggrs) {
      addToAggr(_ax, _aggr, _a);
    }
    
    for (Diag _d : _diags) {
      _diag._addAll(_d);
    }
    
    return aggrsToRes(_aggr, _diag);
  }
}

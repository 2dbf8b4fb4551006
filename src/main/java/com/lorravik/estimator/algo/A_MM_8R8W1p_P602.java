/*
 * Generates and ranks candidate 8R8W1p macro configurations for an AlgoContext, each built on an
 * array of 1R1W base macros obtained from the A_CM_1R1W algorithm. Results are memoised per
 * context in a cache whose loader applies the mode's AlgoConfig filter before generating.
 * Generation runs in two phases on a fresh thread pool. First, one task per bank count enumerates
 * word-array and bit-width strides and returns closures. Then the closures are dealt round-robin
 * to workers that write only to their own aggregator, diag and worst-value slot, and those
 * per-worker slots are merged into one latency-keyed result at the end.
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

public final class A_MM_8R8W1p_P602 extends AlgoBase<MM_8R8W1p_P602> {
  private static final Logger  L         = LoggerFactory.getLogger(A_MM_8R8W1p_P602.class);
  private static final boolean trace     = L.isTraceEnabled();
  private static final boolean debug     = L.isDebugEnabled();

  /**
   * Memo of generated results keyed by the caller's context; it stays null only when the
   * no-argument constructor is used.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_8R8W1p_P602>>>> mem;
  /**
   * Dependency algorithm that supplies the 1R1W base macro arrays each candidate is built from; it
   * is looked up once from the runner.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  public A_MM_8R8W1p_P602() {
    this.mem = null;
    A_CM_1R1W_INSTANCE = null;
  }
  public A_MM_8R8W1p_P602(AlgoRunner algoRunner) {
    super(algoRunner);
    // The loader runs only on a cache miss. A context rejected by its AlgoConfig yields an empty
    // map with ALGO_CONFIG_FILTERED, and that result is cached like any other.
    this.mem = this.algoRunner.newCache("A_MM_8R8W1p_P602", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_8R8W1p_P602>>>>() {
      @Override public RV<HashMap<Latency, List<MM_8R8W1p_P602>>> load(AlgoContext ax) {
        // When no AlgoConfig exists for the mode, algorithm and depth, the context is used
        // unchanged.
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if(ac != null) {
          if(!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          // Generation uses the merged context, while the cache key remains the original context
          // passed to load.
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
    A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
  }

  @Override protected AlgoProps algoProps() {
    String name = "A_MM_8R8W1p_P602";
    PortCapability pc = PortCapability.portCap("8R8W1p");
    List<String> tags = Utils.arrList("PSEUDO");
    List<String> deps = Utils.arrList("A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override public RV<HashMap<Latency, List<MM_8R8W1p_P602>>> getMacros(AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed(ax, this);
    // The permission check runs before the cache lookup, so a disallowed context returns an empty
    // map with the runner's diag and is never stored in the cache.
    if(!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_8R8W1p_P602>>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_8R8W1p_P602>>> genMacrosByStriding(AlgoContext _ax) {
    // Each generation gets its own pool of nt threads, which is shut down in finally even when
    // generation throws; checked exceptions are rethrown unchecked.
    Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = _pair.first();
    int nt = _pair.second();
    try {
      RV<HashMap<Latency, List<MM_8R8W1p_P602>>> ret = genMacrosByStriding(_ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_8R8W1p_P602>>> genMacrosByStriding(final AlgoContext _ax, ExecutorService _es, final int _nt) throws Exception {
    final Frequency f = _ax.f;
    final Words w = _ax.w;
    final Bits b = _ax.b;
    final boolean _efopt = _ax.efopt;
    Utils.fn1<Object,MM_8R8W1p_P602> _propfn;
    HashMap<Latency,Aggregator<MM_8R8W1p_P602>> _aggr;
    Diag _diag;
    List<HashMap<Latency,Aggregator<MM_8R8W1p_P602>>> _aggrs;
    List<Diag> _diags;
    List<Object> _worstPropVals;
    {
      _propfn = _ax.c.getPropFn((MM_8R8W1p_P602)null,true);

      _aggr = Utils.newHashMap();
      _diag = Diag.NEW_EMPTY();

      // Holds one aggregator, one diag and one worst property value per worker index, with each
      // worst value starting at the property's maximum. Slot tidx is touched only by the worker
      // given that index, so these lists need no locking.
      _aggrs = Utils.newArrList(_nt); for(int i = 0; i < _nt; ++i) _aggrs.add(new HashMap<>());
      _diags = Utils.newArrList(_nt); for(int i = 0; i < _nt; ++i) _diags.add(Diag.NEW_EMPTY());
      _worstPropVals = Utils.newArrList(_nt); for(int i = 0; i < _nt; ++i) _worstPropVals.add(_ax.c.propMaxVal());
    }
    final List<Utils.fn1<Void,Integer>> _closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void,Integer>>>>> _futs = Utils.newLinkedList();
    for(int __ = 0; __ < 1; ++__) {
      // Bank counts come from a strider built from 4 and the limit's max(0). Any count the limit
      // does not accept is skipped and recorded as BCL_NEVER_SATISFIED.
      BankCountStrider n_s = new BankCountStrider(Integer.valueOf(4), _ax.bcl.max(0));
      final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      _diag._addAll(n_strides.diag());
      for(final BankCount n : n_strides.rv()) {
        final NumBanks numBanks = new NumBanks(n); {
            if(!_ax.bcl.accepts(numBanks)) {
              _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
              continue;
            }
        }
        // The gate count is 1.3 times a sum of a constant and terms in n, b, n·b and b·f. It
        // varies only with n inside this loop, so it is computed once per bank count and shared by
        // all that count's closures.
        final Double gateCount = ArithUtils.mult(Double.valueOf(1.3),
                                                      ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(Double.valueOf(1535.1794),
                                                      ArithUtils.mult(Double.valueOf(36.50803), AlgoUtils.D(n))),
                                                      ArithUtils.mult(Double.valueOf(60.721119), AlgoUtils.D(b))),
                                                      ArithUtils.mult(ArithUtils.mult(Double.valueOf(1.21992), AlgoUtils.D(n)), AlgoUtils.D(b))),
                                                      ArithUtils.mult(ArithUtils.mult(Double.valueOf(0.061526589), AlgoUtils.D(b)), AlgoUtils.D(f)))
                                                    );
        // Phase one submits one task per bank count. Each task enumerates word-array and bit-width
        // strides and returns unexecuted closures plus its own diag; nothing is aggregated yet.
        _futs.add(_es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
          @Override public RV<List<Utils.fn1<Void, Integer>>> call() {
            List<Utils.fn1<Void, Integer>> _closures = Utils.newArrList();
            Diag _diag = Diag.NEW_EMPTY();
            final WordsArrayStrider ws_s = new WordsArrayStrider(n, w, _ax.bnkt);
            final RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
            _diag._addAll(ws_strides.diag());
            for(final WordsArray ws : ws_strides.rv()) {
              // wP, the largest entry of the word array, is passed to every candidate built from
              // this array.
              final Words wP = ws.max();
              // The bit width is widened by check bits, and the first enabled mode wins in the
              // order ECC, HEC, QEC, OEC. Parity adds a single bit, and with none of these b is
              // used as is; for example, parity with b = 32 gives 33.
              final BitsStrider bP_s = new BitsStrider(
                                                       Integer.valueOf(_ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                                         _ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                                         _ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                         _ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                         _ax.ecc.hasParity() ? b.getValue() + 1 :
                                                         b.getValue()));
              final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
              _diag._addAll(bP_strides.diag());
              for(final Bits bP : bP_strides.rv()) {
                // Each closure builds all candidates for one combination of n, ws and bP when it
                // is invoked with a worker index.
                _closures.add(new Utils.fn1<Void,Integer>() {
                  @Override public Void invoke(Integer _tidx) {
                    // The closure reads only this worker's slots, which is why the shared lists
                    // need no locks.
                    HashMap<Latency,Aggregator<MM_8R8W1p_P602>> _aggr = _aggrs.get(_tidx);
                    Diag _diag = _diags.get(_tidx);
                    Object _worstPropVal = _worstPropVals.get(_tidx);

                    // Best property value for this stride; it starts at zero and is replaced by
                    // the pruning step when efopt is set.
                    Object _bPVTNow = _ax.c.propZeroVal();
                    String stride = "";
                    if(debug) {
                      // The summary is built only with debug logging on; otherwise stride stays
                      // empty in the trace messages below.
                      stride = Utils.summaries(f,w,b,n,ws,bP,wP,numBanks,gateCount).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }

                    final int type1_n = 1;
                    HashMap<List<Latency>,List<MacroArray<MacroLike>>> type1_s = null;
                    if(type1_n != 0) {
                      // Fetches the base 1R1W macro arrays for frequency f, word array ws and
                      // width bP in the BASE role, grouped by latency list.
                      RV<HashMap<List<Latency>,List<MacroArray<MacroLike>>>> __rv = A_CM_1R1W_INSTANCE.getMacroArrays(_ax.assocFWB_A_CM(f,ws,bP,MM_8R8W1p_P602.type1_roles));
                      type1_s = __rv.rv();
                      // With efopt, the base map is pruned against this worker's worst value
                      // before any candidate is built, and the stride's best value is updated from
                      // the same call.
                      if(_efopt) {
                        Utils.Pair<HashMap<List<Latency>,List<MacroArray<MacroLike>>>,Object> __p1 = removeWorserTypesNCalcBestPropVal(_ax.c,_bPVTNow,_worstPropVal,type1_s,type1_n);
                        type1_s = __p1.first();
                        _bPVTNow = __p1.second();
                      }
                      _diag._addAll(__rv.diag());
                    } else {
                      List<MacroArray<MacroLike>> __l = Utils.newArrList(1); __l.add(null);
                      type1_s = Utils.hashMap(Arrays.asList(Latency.ZERO), __l);
                    }
                    // With no base arrays left, this stride yields no candidates and returns
                    // early.
                    if(type1_s.size() == 0) {
                      if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                      return null;
                    }
                    if(trace) L.trace("Constructed type1_s " + type1_s.size());
                    for(List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                      for(MacroArray<MacroLike> type1 : type1_l) {
                        // One candidate is built per base array across every latency group.
                        // addToAggr receives the whole worst-value list and tidx so it can update
                        // this worker's entry.
                        MM_8R8W1p_P602 __m = new MM_8R8W1p_P602(algoRunner, _ax, f, w, b, n, ws, bP, wP, numBanks, gateCount, type1,type1_n);
                        AlgoBase.addToAggr(_ax, _aggr, __m, _propfn, _worstPropVals, _tidx);
                      }
                    }
                    return null; //End construct one stride
                  }
                });
              }
            }
            return RV.of(_closures, _diag);
          }
        }));
      }
    }
    // Waits for the phase-one tasks in submit order, collecting their closures and diags. A
    // failure in any task surfaces here as an ExecutionException.
    Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = _futs.iterator();
    while(iter.hasNext()) {
      Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      _closures.addAll(fut.get().rv());
      _diag._addAll(fut.get().diag());
    }

    List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.newArrList(_nt);
    int k = 0;
    for(int i = 0; i < _nt; ++i) { lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>()); }
    // Phase two deals the closures round-robin into nt buckets. With 7 closures and nt = 3, bucket
    // 0 gets closures 0, 3 and 6, bucket 1 gets 1 and 4, and bucket 2 gets 2 and 5.
    for(Utils.fn1<Void,Integer> c : _closures) {  lClosures.get(k).add(c); k = (k+1)%_nt; }
    List<Future<Void>> futs = Utils.newLinkedList();
    for(int i = 0; i < _nt; i++) {
      final int tidx = i;
      final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
      // Each bucket runs as one task with a fixed index, so its closures run one after another
      // against that index's slots.
      futs.add(_es.submit(new Callable<Void>() {
        @Override public Void call() {
          for(Utils.fn1<Void,Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // Every worker must finish before the merge below reads their aggregators.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while(iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }

    // Merges the per-worker aggregators and diags into the single result keyed by latency.
    for(HashMap<Latency,Aggregator<MM_8R8W1p_P602>> _a : _aggrs) { addToAggr(_ax, _aggr, _a); }
    for(Diag _d : _diags) { _diag._addAll(_d); }

    return aggrsToRes(_aggr,_diag);
  }

}

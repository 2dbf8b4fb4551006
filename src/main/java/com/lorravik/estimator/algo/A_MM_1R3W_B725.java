/*
 * Builds, caches and returns candidate MM_1R3W_B725 macros for an AlgoContext, grouped by latency.
 * On a cache miss the loader filters and merges the context through the mode's AlgoConfig, then
 * strides over the word width padded with check bits. Work runs in two phases on a fresh thread
 * pool. First, one task per stride builds a closure. Second, the closures are spread round-robin
 * over thread slots: each slot owns its own aggregator map, Diag and worst property value, and
 * these are merged only after every slot finishes.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.ceil;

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
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Diag.Msg;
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

@SuppressWarnings("unused")
final public class A_MM_1R3W_B725 extends AlgoBase<MM_1R3W_B725> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R3W_B725.class);
  static private final boolean trace = L.isTraceEnabled();
  static private final boolean debug = L.isDebugEnabled();
  
  final private Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R3W_B725>>>> mem;
  /**
   * Supplies the component macros that each generated macro wraps; it matches the single
   * dependency declared in algoProps.
   */
  final private AlgoBase<MacroLike> A_CM_1R3W_INSTANCE;
  
  // no runner: cache and dependency stay unset
  public A_MM_1R3W_B725() { 
    mem = null;
    A_CM_1R3W_INSTANCE = null;
  }
  
  // real constructor
  public A_MM_1R3W_B725(AlgoRunner algoRunner) {
    super(algoRunner);

    this.mem = this.algoRunner.newCache("A_MM_1R3W_B725", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R3W_B725>>>>() {
      // Runs once per distinct context. A context rejected by its AlgoConfig still yields a cached
      // empty map with ALGO_CONFIG_FILTERED; otherwise the merged context replaces ax, so
      // generation sees the config's settings.
      @Override public RV<HashMap<Latency, List<MM_1R3W_B725>>> load(AlgoContext ax) {
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        if (ac != null) {
          if (!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          }
          ax = ac.mergedAlgoContext(ax);
        }
        return genMacrosByStriding(ax);
      }
    });
      
    // Assigned after the cache is built, but the loader reads it only when a lookup misses, which
    // is after construction completes.
    this.A_CM_1R3W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R3W");
  }
  
  /**
   * Declares port capability 1R3W, the BASE tag, the A_CM_1R3W dependency and one type with role
   * BASE.
   */
  protected AlgoProps algoProps() {
    String             name     = this.getClass().getSimpleName();
    PortCapability     pc       = PortCapability.portCap("1R3W");
    List<String>       tags     = arrList("BASE");
    List<String>       deps     = arrList("A_CM_1R3W");
    List<TypeProps>    typeProps = arrList(new TypeProps("1R3W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }
  
  /**
   * A non-empty Diag from isAllowed short-circuits with an empty map and is not cached. Otherwise
   * a miss runs the loader, and getUnchecked rethrows loader failures unchecked.
   */
  public RV<HashMap<Latency, List<MM_1R3W_B725>>> getMacros(AlgoContext ax) {
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<>(), allowed);
    }
    
    return this.mem.getUnchecked(ax);
  }
  
  private RV<HashMap<Latency, List<MM_1R3W_B725>>> genMacrosByStriding(AlgoContext _ax) {
    // Each generation gets its own pool; the finally block shuts it down on success or failure,
    // and checked exceptions are rethrown unchecked.
    Pair<ExecutorService,Integer> _pool = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = _pool.first(); int nt = _pool.second();
    try {
      RV<HashMap<Latency, List<MM_1R3W_B725>>> ret = genMacrosByStriding(_ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }
  
  private RV<HashMap<Latency, List<MM_1R3W_B725>>> genMacrosByStriding(AlgoContext _ax, final ExecutorService _es, final int _nt) throws Exception {
    Frequency               f = _ax.f;
    Words                   w = _ax.w;
    Bits                    b = _ax.b;
    boolean                 _efopt = _ax.efopt;
    
    // Property function that addToAggr uses to rank macros inside each aggregator.
    fn1<Object, MM_1R3W_B725> _propfn = _ax.c.<MM_1R3W_B725>getPropFn(null, true);
    
    HashMap<Latency, Aggregator<MM_1R3W_B725>> _aggr = newHashMap();
    Diag                                     _diag = Diag.NEW_EMPTY();
    
    // Slot i of _aggrs, _diags and _worstPropVals belongs to thread slot i alone, so no locking is
    // needed; worst values start at propMaxVal.
    final List<HashMap<Latency, Aggregator<MM_1R3W_B725>>> _aggrs = newArrList(_nt);
    for (int _i = 0; _i < _nt; _i++) {
      _aggrs.add(new HashMap<Latency, Aggregator<MM_1R3W_B725>>());
    }
    final List<Diag> _diags = newArrList(_nt);
    for (int _i = 0; _i < _nt; _i++) {
      _diags.add(Diag.NEW_EMPTY());
    }
    final List<Object> _worstPropVals = newArrList(_nt);
    for (int _i = 0; _i < _nt; _i++) {
      _worstPropVals.add(_ax.c.propMaxVal());
    }
    
    List<fn1<Void, Integer>> _closures = newArrList();
    
    List<Future<RV<List<fn1<Void, Integer>>>>> _futs = newLinkedList();
        
    for (int pass = 0; pass < 1; pass++) {
      
      Words wP = ceil(w, 1);
      NumBanks numBanks = new NumBanks(1);

      // If the bank constraint rejects a single bank, no strides are generated and the result is
      // empty with BCL_NEVER_SATISFIED.
      if (!_ax.bcl.accepts(numBanks)) {
        _diag._add(Msg.BCL_NEVER_SATISFIED);
      } else {
        // Pads b with check bits for the first protection kind present, checked in the order ECC,
        // HEC, QEC, OEC, then parity (one bit); for example b=32 with parity gives 33.
        BitsStrider bP_s = new BitsStrider(((_ax.ecc.hasECC()) ? add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                            (_ax.ecc.hasHEC()) ? add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                            (_ax.ecc.hasQEC()) ? add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                            (_ax.ecc.hasOEC()) ? add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                            (_ax.ecc.hasParity()) ? (b.getValue() + 1) : b.getValue()));
        RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
        _diag._addAll(bP_strides.diag());
        
        for(final Bits bP : bP_strides.rv()) {
          // Cost of the padding bits: for bP=36 and b=32 this is 2000 × 4 = 8000.0.
          final Double gateCount = ArithUtils.mult(2000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));
          
          // Phase one only builds closures; no component lookup or macro construction happens
          // until phase two invokes them with a slot index.
          _futs.add(_es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
            @Override public RV<List<fn1<Void, Integer>>> call() {
              final List<fn1<Void, Integer>> _closures = Utils.<fn1<Void, Integer>>newArrList();
              final Diag _diag = Diag.NEW_EMPTY();
            _closures.add(new fn1<Void, Integer>() {
              @Override public Void invoke(final Integer _tidx) {
                HashMap<Latency, Aggregator<MM_1R3W_B725>> _aggr = _aggrs.get(_tidx);
                Diag _diag = _diags.get(_tidx);
                Object _worstPropVal = _worstPropVals.get(_tidx);
          int type1_n; HashMap<Latency, List<MacroLike>> type1_s; Object _bPVTNow = _ax.c.propZeroVal(); String stride = "";
          if (debug) {
              stride = Utils.summaries(f, w, b, bP, wP, numBanks, gateCount).toString(); L.debug("Generating one stride for params: " + stride);
          }
          type1_n = 1;
            if (type1_n != 0) {
              // Requests component macros for the padded width. With efopt set, components are
              // pruned against this slot's worst property value, and the best value seen so far is
              // carried in _bPVTNow.
              RV<HashMap<Latency,List<MacroLike>>> typeRv = A_CM_1R3W_INSTANCE.getMacros(_ax.assocFWB_A_CM(f, wP, bP, MM_1R3W_B725.type1_roles));
              type1_s = typeRv.rv();
              if (_efopt) {
                Pair<HashMap<Latency, List<MacroLike>>,Object> pair1 = removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
                type1_s = pair1.first(); _bPVTNow = pair1.second();
              }
              _diag._addAll(typeRv.diag());
            } else {
              List<MacroLike> noType1 = newArrList(1);
              noType1.add(null);
              type1_s = hashMap(Latency.ZERO, noType1);
            }

            // With no components, this stride adds nothing to the aggregator; the component diag
            // was already recorded in the slot's Diag.
            if (type1_s.size() == 0) {
              if (trace) L.trace("Constructed 0 new macros for stride " + stride);
              return null;
            }
            if (trace) L.trace("Constructed type1_s " + type1_s.size());


            for (List<MacroLike> type1_l : type1_s.values()) {
            for (MacroLike type1 : type1_l) {
              // One macro per component across all latencies. Passing _worstPropVals and _tidx
              // lets addToAggr update only this slot's worst value.
              MM_1R3W_B725 macro = new MM_1R3W_B725(algoRunner, _ax, f, w, b, bP, wP, numBanks, gateCount, type1, type1_n);
              AlgoBase.addToAggr(_ax, _aggr, macro, _propfn, _worstPropVals, _tidx);
            }
          }
                return null;
          }
        });
        return RV.<List<fn1<Void, Integer>>>of(_closures, _diag);
        }
        }));
        }
      }
    }
    
    // Waits for every phase-one task in submission order; a failed task surfaces through get as an
    // ExecutionException, which the caller rethrows unchecked.
    for (Iterator<Future<RV<List<fn1<Void, Integer>>>>> _iter = _futs.iterator(); _iter.hasNext();) {
      Future<RV<List<fn1<Void, Integer>>>> _fut = _iter.next();
      _iter.remove();
      _closures.addAll(_fut.get().rv());
      _diag._addAll(_fut.get().diag());
    }
    
    // Round-robin distribution: closure k goes to slot k mod nt, so five closures on two slots
    // give slot 0 closures 0, 2 and 4, and slot 1 closures 1 and 3.
    List<List<fn1<Void, Integer>>> lClosures = newArrList(_nt);
    int _k = 0;
    for (int _i = 0; _i < _nt; _i++) {
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    }
    for (fn1<Void, Integer> c : _closures) {
      lClosures.get(_k).add(c);
      _k = (_k + 1) % _nt;
    }
    
    List<Future<Void>> futs = newLinkedList();
    for (int i = 0; i < _nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i); 
      
      // Each slot runs its closures sequentially in one task with a fixed tidx, so each slot's
      // state is touched by a single thread.
      futs.add(_es.<Void>submit(new Callable<Void>() {
        public Void call() {
          for (fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }
    
    // Every slot must finish before merging, since the slot maps are read below without
    // synchronization; get rethrows any closure failure.
    for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext();) {
      Future<Void> fut = iter.next();
      iter.remove();
      fut.get(); // this will rethrow
    }
    
    // Merges slot aggregators, then slot diags, into the shared ones; aggrsToRes turns them into
    // the latency map.
    for (HashMap<Latency, Aggregator<MM_1R3W_B725>> aggr : _aggrs) {
      addToAggr(_ax, _aggr, aggr);
    }
    
    for (Diag d : _diags) {
      _diag._addAll(d);
    }
    
    return aggrsToRes(_aggr, _diag);
  }
  
}

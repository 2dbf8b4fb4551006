/*
 * Generates MM_1R3W1p_P41 macros from A_CM_1R1W macro arrays by striding over bank counts, word
 * splits and bit widths, and caches each result per AlgoContext. getMacros checks permission first
 * and then reads the cache. The cache loader applies an optional AlgoConfig filter and merge
 * before calling genMacrosByStriding. Generation runs in two phases on a thread pool created for
 * that call. First, one task per bank count turns its word and bit strides into closures. Then the
 * closures are dealt round-robin to nt workers, each owning the aggregator map, Diag and
 * worst-property slot at its own index, and those slots are merged once all workers finish.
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

public final class
A_MM_1R3W1p_P41
extends AlgoBase<MM_1R3W1p_P41>
{
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R3W1p_P41.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Results keyed by the caller's original context, even when the loader worked on a merged
   * context.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R3W1p_P41>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

  /**
   * Leaves the cache and the A_CM_1R1W instance null, so macros can only be generated by an object
   * built with an AlgoRunner.
   */
  public
  A_MM_1R3W1p_P41()
  {
    mem = null;
    A_CM_1R1W_INSTANCE = null;
  }

  public
  A_MM_1R3W1p_P41(AlgoRunner algoRunner)
  {
    super(algoRunner);
    mem = this.algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_1R3W1p_P41>>>>newCache
      ("A_MM_1R3W1p_P41", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R3W1p_P41>>>>() {
        @Override
        public RV<HashMap<Latency, List<MM_1R3W1p_P41>>>
        load(final AlgoContext ax)
        {
          AlgoContext aax = ax;
          // A config found for mode, a and rdepth can reject the context, which yields an empty
          // map tagged ALGO_CONFIG_FILTERED. Otherwise the config is merged into the context
          // before striding.
          AlgoConfig ac = ModeConfig.getAlgoConfig(aax.mode, aax.a, aax.rdepth);
          if (ac != null) {
            if (!ac.algoContextOk(ax)) {
              return RV.of(new HashMap<Latency, List<MM_1R3W1p_P41>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
            }
            aax = ac.mergedAlgoContext(aax);
          }
          return genMacrosByStriding(aax);
        }
      });
    A_CM_1R1W_INSTANCE = algoRunner.<MacroLike>getAlgoInstance("A_CM_1R1W");
  }

  @Override
  protected
  AlgoProps algoProps()
  {
    String name = "A_MM_1R3W1p_P41";
    PortCapability pc = PortCapability.portCap("1R3W1p");
    List<String> tags = Utils.arrList("PSEUDO");
    List<String> deps = Utils.arrList("A_CM_1R1W");
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public
  RV<HashMap<Latency, List<MM_1R3W1p_P41>>>
  getMacros(AlgoContext ax)
  {
    // A non-empty Diag from isAllowed is returned with an empty map without reaching the cache, so
    // refusals are never stored.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_1R3W1p_P41>>(), allowed);
    }
    return mem.getUnchecked(ax);
  }

  private
  RV<HashMap<Latency, List<MM_1R3W1p_P41>>>
  genMacrosByStriding(AlgoContext _ax)
  {
    // A fresh pool is created for every cache load and shut down in finally, even when generation
    // fails. Checked exceptions are rethrown unchecked.
    Utils.Pair<ExecutorService, Integer> _pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = _pair.first();
    int nt = _pair.second();
    try {
      RV<HashMap<Latency, List<MM_1R3W1p_P41>>> ret = genMacrosByStriding(_ax, es, nt);
      return ret;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private
  RV<HashMap<Latency, List<MM_1R3W1p_P41>>>
  genMacrosByStriding(AlgoContext _ax,
                                                    ExecutorService _es,
                                                    int _nt)
    throws Exception
  {
    final Frequency f             = _ax.f;
    final Words w                 = _ax.w;
    final Bits b                  = _ax.b;
    final boolean _efopt          = _ax.efopt;
    final Utils.fn1<Object, MM_1R3W1p_P41> _propfn = _ax.c.<MM_1R3W1p_P41>getPropFn(null, true);
    final HashMap<Latency, Aggregator<MM_1R3W1p_P41>> _aggr = Utils.newHashMap();
    final Diag _diag                                        = Diag.NEW_EMPTY();

    // Per-thread state sized to nt. Each closure receives its thread index and touches only that
    // slot, which lets plain HashMaps be used with no locking.
    final List<HashMap<Latency, Aggregator<MM_1R3W1p_P41>>>  _aggrs = Utils.newArrList(_nt);
    {
      for (int __i = 0;__i<_nt; ++__i) {
        _aggrs.add(new HashMap<Latency, Aggregator<MM_1R3W1p_P41>>());
      }
    }
    final List<Diag>  _diags = Utils.newArrList(_nt);
    {
      for (int __i = 0;__i<_nt; ++__i) {
        _diags.add(Diag.NEW_EMPTY());
      }
    }
    // One worst-property value per worker thread
    final List<Object> _worstPropVals = Utils.newArrList(_nt);
    {
      for (int __i = 0;__i<_nt; ++__i) {
        // Each thread's worst-property value starts at the property's maximum.
        _worstPropVals.add(_ax.c.propMaxVal());
      }
    }

    final List<Utils.fn1<Void,Integer>> _closures = Utils.newArrList();
    List<Future<RV<List<Utils.fn1<Void,Integer>>>>> _futs = Utils.newLinkedList();

    /* BEGIN1_P41 */
    for (int __ = 0; __<1; ++__) {

      // Bank-count strides come from a strider built with 3 and the bank-count limit's max(0).
      // Every count that the limit rejects adds BCL_NEVER_SATISFIED and is skipped.
      final BankCountStrider n_s     = new BankCountStrider(Integer.valueOf(3),
                                                            _ax.bcl.max(0));
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().<BankCount>getAllStrides(n_s);
      _diag._addAll(n_strides.diag());
      for (final BankCount n : n_strides.rv()) {

        final NumBanks numBanks = new NumBanks(new BankCount[]{ n });
        if (!_ax.bcl.accepts(numBanks)) {
          _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        // gateCount = 1.3 × (1535.1794 + 36.508030·n + 60.721119·b + 1.21992·n·b +
        // 0.061526589·b·f). For example, with n=4, b=16 and f=100 the sum is 2829.27, which gives
        // about 3678.05.
        final Double gateCount = ArithUtils.mult(1.3,
                                                 ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794,
                                                                ArithUtils.mult(new Double(36.508030),AlgoUtils.D(n))),
                                                                ArithUtils.mult(new Double(60.721119),AlgoUtils.D(b))),
                                                                ArithUtils.mult(ArithUtils.mult(new Double(1.21992),AlgoUtils.D(n)),AlgoUtils.D(b))),
                                                                ArithUtils.mult(ArithUtils.mult(new Double(0.061526589),AlgoUtils.D(b)),AlgoUtils.D(f))));
        // One task per bank count only enumerates strides and returns closures plus a local Diag.
        // Nothing is aggregated in this phase.
        _futs.add(_es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
            @Override
            public RV<List<Utils.fn1<Void,Integer>>>
            call()
            {
              final List<Utils.fn1<Void,Integer>> _closures = Utils.<Utils.fn1<Void, Integer>>newArrList();
              final Diag _diag                          = Diag.NEW_EMPTY();

              /* BEGIN2_P41 */
              final WordsArrayStrider ws_s = new WordsArrayStrider(n,w,_ax.bnkt);
              RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().<WordsArray>getAllStrides(ws_s);
              _diag._addAll(ws_strides.diag());

              for (final WordsArray ws : ws_strides.rv()) {

               // wP is the largest word count in this word split.
               final Words wP = ws.max();
                // Widens b according to the first error-correction mode found, tested in the order
                // ECC, HEC, QEC, OEC, then parity. Parity adds one bit, so b=32 becomes 33. With
                // none of these modes, b is used unchanged.
                BitsStrider bP_s = new BitsStrider(_ax.ecc.hasECC() ?
                                                   ArithUtils.add(b,AlgoUtils.ECC_BITS(b)).getValue() :
                                                   (_ax.ecc.hasHEC() ?
                                                    ArithUtils.add(b,AlgoUtils.HEC_BITS(b)).getValue() :
                                                    (_ax.ecc.hasQEC() ?
                                                     ArithUtils.add(b,AlgoUtils.QEC_BITS(b)).getValue() :
                                                     (_ax.ecc.hasOEC() ?
                                                      ArithUtils.add(b,AlgoUtils.OEC_BITS(b)).getValue() :
                                                      (_ax.ecc.hasParity() ?
                                                       b.getValue() + 1 :
                                                       b.getValue())))));
                RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().<Bits>getAllStrides(bP_s);
                _diag._addAll(bP_strides.diag());
                for (final Bits bP : bP_strides.rv()) {

                  // One closure per (n, ws, bP) combination. It runs later on whichever worker
                  // index it is dealt to.
                  _closures.add(new Utils.fn1<Void, Integer>(){
                      @Override
                      public Void
                      invoke(final Integer _tidx)
                      {
                        HashMap<Latency, Aggregator<MM_1R3W1p_P41>> _aggr = _aggrs.get(_tidx);
                        Diag _diag                                      = _diags.get(_tidx);
                        Object _worstPropVal                            = _worstPropVals.get(_tidx);
                        // Best property value for this stride; it starts at the property's zero
                        // and is updated only by the efopt pruning.
                        Object _bPVTNow                                 = _ax.c.propZeroVal();

                        /* BEGIN3_P41 */
                        String stride = "";
                        if (debug) {
                          stride = Utils.summaries(f,w,b,n,ws,bP,wP,numBanks,gateCount).toString();
                          L.debug("Generating one stride for params: " + stride);
                        }

                        /* BEGIN5_P41 */
                        /* BEGIN4_P41 */
                        int type1_n  = 1;
                        HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s   = null;
                        if (type1_n != 0) {

                          // Fetches A_CM_1R1W macro arrays for f, this word split and the widened
                          // width, using the type1 roles, grouped by latency list.
                          RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> __rv =
                            A_CM_1R1W_INSTANCE.getMacroArrays(_ax.assocFWB_A_CM(f,ws,bP,MM_1R3W1p_P41.type1_roles));
                          type1_s = __rv.rv();

                          // With efopt, arrays worse than this thread's current worst value are
                          // pruned, and the best value found replaces _bPVTNow.
                          if (_efopt) {
                            final Utils.Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> __p1 = 
                              removeWorserTypesNCalcBestPropVal(_ax.c, _bPVTNow, _worstPropVal, type1_s, type1_n);
                            type1_s = __p1.first();
                            _bPVTNow = __p1.second();
                          }
                          _diag._addAll(__rv.diag());

                        } else {

                          List<MacroArray<MacroLike>> __l = Utils.newArrList(1);
                          __l.add(null);
                          type1_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.asList(Latency.ZERO), __l);

                        }

                        // No usable arrays means this stride contributes nothing to the
                        // aggregator.
                        if (type1_s.size() == 0) {

                          if (trace) {
                            L.trace("Constructed 0 new macros for stride " + stride);
                          }
                          return null;
                        }
                        if (trace) {
                          L.trace("Constructed type1_s " + type1_s.size());
                        }
                        /* END5_P41 */
                        for (final List<MacroArray<MacroLike>> type1_l : type1_s.values()) {

                          for (final MacroArray<MacroLike> type1 : type1_l) {

                            // Each surviving macro array becomes one macro. It is added to this
                            // thread's aggregator together with the worst-value list and the
                            // thread index.
                            final MM_1R3W1p_P41 __m =
                              new MM_1R3W1p_P41(algoRunner,_ax,f,w,b,n,ws,bP,wP,numBanks,gateCount, type1,type1_n);

                            /* END4_P41 */
                            /* BEGIN6_P41 */
                            addToAggr(_ax,_aggr,__m,_propfn,_worstPropVals,_tidx);
                            /* END6_P41 */
                          }
                        }
                        /* END3_P41 */
                        return null;
                      }
                  });
                }
                /* END2_P41 */
              }
              return RV.of(_closures,_diag);
            }
          }));
      }
      /* END1_P41 */
    }
    // Waits for first-phase tasks in submission order. A failed task makes get throw
    // ExecutionException, which the outer wrapper rethrows unchecked.
    for (Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = _futs.iterator(); iter.hasNext(); ) {
      Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
      iter.remove();
      _closures.addAll(fut.get().rv());
      _diag._addAll(fut.get().diag());
    }

    final List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.<List<Utils.fn1<Void,Integer>>>newArrList(_nt);
    int k = 0;
    for (int __i=0; __i<_nt; ++__i) {
      lClosures.add(new ArrayList<Utils.fn1<Void,Integer>>());
    }
    // Round-robin deal: 7 closures with nt=3 give lists {0,3,6}, {1,4} and {2,5}.
    for (final Utils.fn1<Void,Integer> c : _closures) {
      lClosures.get(k).add(c);
      k = (k+1)%_nt;
    }

    List<Future<Void>> futs = Utils.newLinkedList();
    for (int __i=0; __i<_nt; ++__i) {

      final int tidx = __i;
      final List<Utils.fn1<Void,Integer>> cs = lClosures.get(__i);

      // One task per thread index runs its closures one after another, so each per-thread slot has
      // a single writer.
      futs.add(_es.submit(new Callable<Void>() {
          @Override
          public Void
          call()
          {
            for (Utils.fn1<Void,Integer> c: cs) {
              c.invoke(tidx);
            }
            return null;
          }
        }));

    }
    // Blocks until every worker finishes; any worker's exception surfaces here.
    for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext(); ) {
      Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }
    // Per-thread results are merged only after all workers have returned, so no thread is still
    // writing to them.
    for (HashMap<Latency, Aggregator<MM_1R3W1p_P41>> _a: _aggrs) {
      addToAggr(_ax,_aggr,_a);
    }
    for (Diag _d: _diags) {
      _diag._addAll(_d);
    }
    return aggrsToRes(_aggr,_diag);
  }
}

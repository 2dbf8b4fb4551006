/*
 * Generates banked single-port memory candidates. For each allowed bank count it spreads the words
 * across the banks and tries each bit-width stride that starts at the data bits plus the check
 * bits. For each shape it asks the A_CM_1RW algorithm for sub-macros and wraps each one in an
 * MM_1RW_B705, ranked per latency. Results are cached per AlgoContext after a config filter and
 * context merge. Work runs in two phases on one pool: a task per bank count produces closures, and
 * then one task per thread index runs its share, writing only to that index's aggregator, Diag and
 * worst-value slot before everything is merged.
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
 * 
 * MUX of CM at current top-level
 *
 */
public final class A_MM_1RW_B705 extends AlgoBase<MM_1RW_B705> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1RW_B705.class);
  /**
   * Logging levels are sampled once at class load, so level changes made later at runtime are not
   * seen by these flags.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Memo of results per context, filled by the loader set up in the runner-taking constructor; it
   * holds filtered empty results as well as generated ones.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1RW_B705>>>> mem;
  private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;

  /**
   * Leaves the cache and the dependency null, so only instances built with an AlgoRunner can serve
   * getMacros.
   */
  public A_MM_1RW_B705() {
    this.mem = null;
    this.A_CM_1RW_INSTANCE = null;
  }

  public A_MM_1RW_B705(final AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem =
        this.algoRunner.newCache(this.getClass().getSimpleName(), false,
            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1RW_B705>>>>() {
              @Override
              public RV<HashMap<Latency, List<MM_1RW_B705>>> load(AlgoContext ax) {
                // A context its mode config rejects yields an empty map with ALGO_CONFIG_FILTERED,
                // and that result is cached like any other; with no config the context is used
                // unmerged.
                AlgoConfig ac =
                    ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if(ac != null) {
                  if(!ac.algoContextOk(ax)) {
                    return RV.of(new HashMap<Latency, List<MM_1RW_B705>>(),
                        Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                  }
                  ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
              }
            });
    // Sub-macro generator used for every bank; it is also the single entry in the deps declared by
    // algoProps.
    this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
  }

  @Override
  protected AlgoProps algoProps() {
    final String name = this.getClass().getSimpleName();
    final PortCapability pc = PortCapability.portCap("1RW");
    final List<String> tags = Utils.arrList("BASE");
    final List<String> deps = Utils.arrList("A_CM_1RW");
    final List<TypeProps> typeProps =
        Utils.arrList(new TypeProps("1RW", new Roles("BASE")));

    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_1RW_B705>>> getMacros(AlgoContext ax) {
    // A non-empty Diag from the runner means this algorithm is not allowed for the context, so the
    // cache is bypassed and nothing is generated.
    final Diag allowed = this.algoRunner.isAllowed(ax, this);
    if(!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_1RW_B705>>(), allowed);
    }
    return this.mem.getUnchecked(ax);
  }

  private RV<HashMap<Latency, List<MM_1RW_B705>>>
      genMacrosByStriding(AlgoContext ax) {
    // Each cache miss gets its own pool, shut down in finally even when generation throws; checked
    // exceptions come back wrapped as unchecked by Throwables.propagate.
    final Utils.Pair<ExecutorService, Integer> pair =
        AlgoRunnerUtils.createNewThreadPoolExecutor();
    final ExecutorService es = pair.first();
    final int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1RW_B705>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch(Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_1RW_B705>>>
      genMacrosByStriding(final AlgoContext ax, final ExecutorService es,
          final int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    // get the metric evaluation function
    final Utils.fn1<Object, MM_1RW_B705> propFn =
        ax.c.getPropFn((MM_1RW_B705) null, true);
    // Efficient aggregators, allocated per thread.
    final HashMap<Latency, Aggregator<MM_1RW_B705>> aggr = Utils.newHashMap();
    final Diag diag = Diag.NEW_EMPTY();

    // One aggregator map per thread index; the map declared above only receives their merged
    // contents at the end, so phase-two tasks never share a map.
    final List<HashMap<Latency, Aggregator<MM_1RW_B705>>> aggrs =
        Utils.<HashMap<Latency, Aggregator<MM_1RW_B705>>> newArrList(nt);
    for(int i = 0; i < nt; ++i)
      aggrs.add(new HashMap<Latency, Aggregator<MM_1RW_B705>>());
    final List<Diag> diags = Utils.newArrList(nt);
    for(int i = 0; i < nt; ++i) {
      diags.add(Diag.NEW_EMPTY());
    }
    // Each slot starts at the metric's maximum value and is handed to the pruning and aggregation
    // steps for that thread index.
    final List<Object> worstPropVals = Utils.newArrList(nt);
    for(int i = 0; i < nt; ++i) {
      worstPropVals.add(ax.c.propMaxVal());
    }

    final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
    final List<Future<RV<List<Utils.fn1<Void, Integer>>>>> strideFuts =
        Utils.newLinkedList();

    // number of bank-types
    for(int __ = 1; __ <= 1; ++__) {
      // Iterate number of banks.
      final BankCountStrider nStrider =
          new BankCountStrider(Integer.valueOf(1), ax.bcl.max(0));
      // Bank counts run from 1 up to the limit's max(0), and the strider's diagnostics are kept.
      final RV<List<BankCount>> nStrides =
          this.algoRunner.getStriderFactory().getAllStrides(nStrider);
      diag._addAll(nStrides.diag());
      for(BankCount n : nStrides.rv()) {
        // Get banked words.
        final Words wP = ArithUtils.ceil(w, n);
        // Get number of banks for sub-blocks.
        final NumBanks numBanks = new NumBanks(new BankCount[]{n});
        // First check: Banking rules
        if(!ax.bcl.accepts(numBanks)) {
          // A bank count the limit rejects is skipped with BCL_NEVER_SATISFIED rather than failing
          // the whole run.
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
        //Single-bit parity is implicitly covered by ECC
        strideFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void, Integer>>>>() {
          @Override
          public RV<List<Utils.fn1<Void, Integer>>> call() {
            // Shadows the outer closures list and Diag, so this task collects its own and returns
            // them through its Future.
            final List<Utils.fn1<Void, Integer>> closures = Utils.newArrList();
            final Diag diag = Diag.NEW_EMPTY();
            // The starting width is the data bits plus the check bits of the first protection
            // found in the order ECC, HEC, QEC, OEC, then parity (one extra bit); otherwise it is
            // the plain data bits.
            final BitsStrider bPStrider =
                new BitsStrider(ax.ecc.hasECC() ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b))
                    .getValue() : ax.ecc.hasHEC() ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b))
                    .getValue() : ax.ecc.hasQEC() ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b))
                    .getValue() : ax.ecc.hasOEC() ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b))
                    .getValue() : ax.ecc.hasParity() ? (b.getValue() + 1) : b
                    .getValue());
            final RV<List<Bits>> bPStrides =
                A_MM_1RW_B705.this.algoRunner.getStriderFactory().getAllStrides(
                    bPStrider);
            diag._addAll(bPStrides.diag());
            // gateCount is 1000.0 (10e2) times the ArithUtils.sub of the AlgoUtils.D values of the
            // widened and original widths.
            for(Bits bP : bPStrides.rv()) {
              // compute which would be the gate count for muxes
              // between the two
              final Double gateCount =
                  ArithUtils.mult(Double.valueOf(10e2d),
                      ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));

              // Deferred work for one (n, bP) pair; it must be invoked with a thread index so that
              // it touches only that index's aggregator, Diag and worst value.
              closures.add(new Utils.fn1<Void, Integer>() {
                @Override
                public Void invoke(final Integer tidx) {
                  final HashMap<Latency, Aggregator<MM_1RW_B705>> aggr =
                      aggrs.get(tidx);
                  final Diag diag = diags.get(tidx);
                  final Object worstPropVal = worstPropVals.get(tidx);

                  Object bPVTNow = ax.c.propZeroVal();
                  // Create a super macro.
                  String stride = "";
                  if(debug) {
                    stride =
                        Utils.summaries(f, w, b, n, bP, wP, numBanks, gateCount)
                            .toString();
                    L.debug("Generating one stride for params: " + stride);
                  }
                  // One CM sub-macro type per bank, so the count equals n.
                  int type1_n = n.intValue() * 1; //Count the REAL type1s!
                  HashMap<Latency, List<MacroLike>> type1_s = null;
                  // With a zero count, a single null placeholder at Latency.ZERO still lets one
                  // MM_1RW_B705 be built for the stride.
                  if(type1_n != 0) {
                    final RV<HashMap<Latency, List<MacroLike>>> typeRv =
                        A_MM_1RW_B705.this.A_CM_1RW_INSTANCE.getMacros(
                            ax.assocFWB_A_CM(f, wP, bP, MM_1RW_B705.type1_roles)
                            );
                    type1_s = typeRv.rv();
                    //Optimization
                    if(efopt) {
                      // With efopt, the candidate map is pruned against this thread's worst value,
                      // and the running best metric value is carried back.
                      final Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> p =
                          removeWorserTypesNCalcBestPropVal(ax.c, bPVTNow,
                              worstPropVal, type1_s, type1_n);
                      type1_s = p.first();
                      bPVTNow = p.second();
                    }
                    diag._addAll(typeRv.diag());
                  } else {
                    final List<MacroLike> nullList = Utils.newArrList(1);
                    nullList.add(null);
                    type1_s = Utils.hashMap(Latency.ZERO, nullList);
                  }

                  // No sub-macros for this shape means no composite macro for the stride.
                  if(type1_s.size() == 0) {
                    if(trace) {
                      L.trace("Constructed 0 new macros for stride " + stride);
                    }
                    return null;
                  }
                  if(trace) {
                    L.trace("Constructed type1_s " + type1_s.size());
                  }

                  for(List<MacroLike> type1_l : type1_s.values()) {
                    for(MacroLike type1 : type1_l) {
                      // Each sub-macro at every latency becomes one composite candidate; addToAggr
                      // gets the whole worst-value list plus tidx so that it can reach this
                      // thread's slot.
                      final MM_1RW_B705 m =
                          new MM_1RW_B705(A_MM_1RW_B705.this.algoRunner, ax, f, w, b, n,
                              bP, wP, numBanks, gateCount, type1, type1_n);
                      addToAggr(ax, aggr, m, propFn, worstPropVals, tidx);
                    }
                  }
                  return null;
                }
              });
            }
            return RV.of(closures, diag);
          }
        }));
      }
    }

    // Futures are drained in submission order and removed as they are read; get() rethrows any
    // task failure and aborts generation, and the second get() returns the same completed result.
    final Iterator<Future<RV<List<Utils.fn1<Void, Integer>>>>> iter =
        strideFuts.iterator();
    while(iter.hasNext()) {
      final Future<RV<List<Utils.fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Round robin the closures workload
    final List<List<Utils.fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    // Closure i goes to list i mod nt; for example, five closures with nt = 2 give lists {0,2,4}
    // and {1,3}.
    int k = 0;
    for(int i = 0; i < nt; ++i) {
      lClosures.add(new ArrayList<Utils.fn1<Void, Integer>>());
    }
    for(final Utils.fn1<Void, Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    // Wait for the stride processing per thread to finish.
    final List<Future<Void>> futs = Utils.newLinkedList();
    for(int i = 0; i < nt; ++i) {
      final int tidx = i;
      final List<Utils.fn1<Void, Integer>> cs = lClosures.get(i);
      // One task per thread index runs its list in order, so each index's per-thread state is used
      // by only one task.
      futs.add(es.submit(new Callable<Void>() {
        @Override
        public Void call() {
          for(Utils.fn1<Void, Integer> c : cs) {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // All phase-two tasks must finish before the merge, because the merge reads the per-thread
    // maps those tasks fill.
    final Iterator<Future<Void>> closureIter = futs.iterator();
    while(closureIter.hasNext()) {
      final Future<Void> fut = closureIter.next();
      closureIter.remove();
      fut.get();
    }

    // Aggregate the aggregators to form the final result.
    for(HashMap<Latency, Aggregator<MM_1RW_B705>> a : aggrs) {
      addToAggr(ax, aggr, a);
    }

    for(Diag d : diags) {
      diag._addAll(d);
    }

    return aggrsToRes(aggr, diag);
  }

}

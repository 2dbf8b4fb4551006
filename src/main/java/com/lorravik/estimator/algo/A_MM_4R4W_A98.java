/*
 * Generates every candidate 4R4W macro that can be built from 2R2W components, for one algorithm
 * context. Results are cached per context, and the cache loader generates them in two parallel
 * phases. In the first phase, one task per accepted bank count enumerates the words arrays and
 * ECC-adjusted widths and returns deferred closures. In the second phase, those closures are dealt
 * round-robin to worker threads. Each closure queries the 2R2W algorithm for three component sets,
 * forms their cross product into macros and aggregates them into per-thread maps. Those maps are
 * merged once every thread has finished.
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

/**
 * The algorithm depends on the "A_CM_2R2W" instance, and every macro it emits combines one array
 * of type1 components with one type2 and one type3 component from that instance.
 */
public final class A_MM_4R4W_A98 extends AlgoBase<MM_4R4W_A98> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_4R4W_A98.class);
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by the caller's context, not the merged one, so the same input context always returns
   * the cached map without regenerating.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_4R4W_A98>>>> mem;
  /**
   * Source of all three component kinds; it is looked up from the runner once, at construction.
   */
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

  /**
   * Leaves the cache and dependency null, so this instance cannot serve getMacros; only the
   * runner-based constructor wires them.
   */
  public A_MM_4R4W_A98() {
    mem = null;
    A_CM_2R2W_INSTANCE = null;
  }

  public A_MM_4R4W_A98(AlgoRunner algoRunner) {
    super(algoRunner);
    mem =
        algoRunner.<AlgoContext, RV<HashMap<Latency, List<MM_4R4W_A98>>>>newCache("A_MM_4R4W_A98",
            false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_4R4W_A98>>>>() {
              @Override
              public RV<HashMap<Latency, List<MM_4R4W_A98>>> load(AlgoContext ax) {
                // A context that matches no config is generated as given; a matching config can
                // either reject it or enrich it.
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if (ac != null) {
                  if (!ac.algoContextOk(ax)) {
                    // A rejected context is cached as an empty result carrying the filter message,
                    // so it is not re-evaluated later.
                    return RV.of(new HashMap<Latency, List<MM_4R4W_A98>>(),
                        Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                  }
                  // Generation sees the merged context, but the result is stored under the
                  // original key.
                  ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
              }
            });
    A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
  }

  @Override
  protected AlgoProps algoProps() {
    // The three TypeProps line up with the three component kinds built below: one with the BASE
    // role and two UNDEFINED, all of type 2R2W.
    String name = "A_MM_4R4W_A98";
    PortCapability pc = PortCapability.portCap("4R4W");
    List<String> tags = Utils.arrList("RL");
    List<String> deps = Utils.arrList("A_CM_2R2W");
    List<TypeProps> typeProps =
        Utils.arrList(new TypeProps("2R2W", new Roles("BASE")),
            new TypeProps("2R2W", new Roles("UNDEFINED")),
            new TypeProps("2R2W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency, List<MM_4R4W_A98>>> getMacros(AlgoContext ax) {
    // The permission check runs before the cache, so a disallowed context returns its diagnostics
    // without creating or touching a cache entry.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if (!allowed.hasNothing()) {
      return RV.of(new HashMap<Latency, List<MM_4R4W_A98>>(), allowed);
    } else {
      return mem.getUnchecked(ax);
    }
  }

  private RV<HashMap<Latency, List<MM_4R4W_A98>>> genMacrosByStriding(AlgoContext ax) {
    // The pool and its thread count come as a pair; the count also sizes every per-thread list
    // below.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.<MM_4R4W_A98>createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      return genMacrosByStriding(ax, es, nt);
    } catch(Exception e) {
      // Guava's propagate rethrows unchecked exceptions unchanged and wraps checked ones, such as
      // ExecutionException from a failed task, in a RuntimeException.
      throw Throwables.<RV<HashMap<Latency, List<MM_4R4W_A98>>>>propagate(e);
    } finally {
      // Runs on success and failure alike, so a generation that throws never leaks the pool's
      // threads.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  private RV<HashMap<Latency, List<MM_4R4W_A98>>> genMacrosByStriding(AlgoContext ax, ExecutorService executor, int threadCount) throws Exception {
    Frequency frequency = ax.f;
    Words words = ax.w;
    Bits bits = ax.b;
    boolean efopt = ax.efopt;
    // This property function is handed to addToAggr with each constructed macro.
    fn1<Object, MM_4R4W_A98> propFn = ax.c.<MM_4R4W_A98>getPropFn(((MM_4R4W_A98) null), true);

    HashMap<Latency, Aggregator<MM_4R4W_A98>> aggr = Utils.<Latency, Aggregator<MM_4R4W_A98>> newHashMap();
    Diag diag = Diag.<MM_4R4W_A98>NEW_EMPTY();

    // One aggregator map per thread index; a closure only writes the slot of the tidx it is
    // invoked with, and each index is driven by exactly one task in the second phase.
    List<HashMap<Latency, Aggregator<MM_4R4W_A98>>> aggrs = Utils.<HashMap<Latency, Aggregator<MM_4R4W_A98>>> newArrList(threadCount);
    for (int i = 0; i < threadCount; ++i) {
      aggrs.add(new HashMap<Latency, Aggregator<MM_4R4W_A98>>());
    }

    List<Diag> diags = Utils.<Diag> newArrList(threadCount);
    for (int i = 0; i < threadCount; ++i) {
      diags.add(Diag.<MM_4R4W_A98>NEW_EMPTY());
    }

    // Each thread's bound starts at propMaxVal, and the whole list plus the thread index goes to
    // addToAggr, while efopt pruning reads the thread's current value.
    List<Object> worstPropVals = Utils.<Object> newArrList(threadCount);
    for (int i = 0; i < threadCount; ++ i) {
      worstPropVals.add(ax.c.propMaxVal());
    }

    List<fn1<Void, Integer>> closures = Utils.<fn1<Void, Integer>>newArrList();
    List<Future<RV<List<fn1<Void,Integer>>>>> closureFutures = Utils.<Future<RV<List<fn1<Void,Integer>>>>>newLinkedList();
    for (int pass = 0; pass < 1; ++pass) {
      // Bank counts are strided starting from 1 up to the context's bank-count limit, queried as
      // max(0).
      BankCountStrider bankStrider = new BankCountStrider(1, ax.bcl.max(0));
      RV<List<BankCount>> bankStrides = algoRunner.getStriderFactory().<BankCount>getAllStrides(bankStrider);
      diag._addAll(bankStrides.diag());
      for (final BankCount bankCount : bankStrides.rv()) {
        Bits tagBits = AlgoUtils.<BankCount>TAG_BITS(bankCount);
        NumBanks numBanks = new NumBanks(bankCount);
        // A stride the limit does not accept is skipped and noted as BCL_NEVER_SATISFIED, so it
        // gets no task.
        if (!ax.bcl.accepts(numBanks)) {
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Estimated gate count: 4 x (fitted polynomial in banks, bits and frequency)
        final Double gateCount;
        {
          double num = 4;
          double sum = 1535.1794;
          double bitsCoef = 60.721119;
          double bitsFreqCoef = 0.061526589;
          double banksCoef = 36.50803;
          double banksBitsCoef = 1.21992;
          // For example, if D yields 2 banks, 32 bits and 500 for frequency, the sum is 1535.1794
          // + 73.016 + 1943.076 + 78.075 + 984.425 ≈ 4613.77, giving a gate count of about 18455.
          sum = ArithUtils.add(sum, ArithUtils.mult(banksCoef, AlgoUtils.D(bankCount)));
          sum = ArithUtils.add(sum, ArithUtils.mult(bitsCoef, AlgoUtils.D(bits)));
          sum = ArithUtils.add(sum, ArithUtils.mult(ArithUtils.mult(banksBitsCoef, AlgoUtils.D(bankCount)), AlgoUtils.D(bits)));
          sum = ArithUtils.add(sum, ArithUtils.mult(ArithUtils.mult(bitsFreqCoef, AlgoUtils.D(bits)), AlgoUtils.D(frequency)));
          gateCount = ArithUtils.mult(num, sum);
        }
        {
          // One task per bank count only enumerates strides and returns closures; macro
          // construction is deferred so it can be spread evenly over threads later.
          closureFutures.add(executor.<RV<List<fn1<Void,Integer>>>>submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
            public RV<List<fn1<Void,Integer>>> call() {
              List<fn1<Void,Integer>> localClosures = Utils.<fn1<Void,Integer>>newArrList();
              Diag localDiag = Diag.<MM_4R4W_A98>NEW_EMPTY();
                  WordsArrayStrider wordsStrider = new WordsArrayStrider(bankCount, words, ax.bnkt);
                  RV<List<WordsArray>> wordsStrides = algoRunner.getStriderFactory().getAllStrides(wordsStrider);
                  localDiag._addAll(wordsStrides.diag());
                  for(WordsArray wordsArray : wordsStrides.rv()) {
                    // The widest bank's word count sizes the type2 and type3 components.
                    final Words maxWords = wordsArray.max();
                    // The ECC width check takes the first flag set, in the order ECC, HEC, QEC,
                    // OEC, then parity; with parity and 32 bits the width passed on is 33, and
                    // with no flag set it is the plain bit count.
                    BitsStrider eccBitsStrider = new BitsStrider(ax.ecc.hasECC()
                        ? ArithUtils.add(bits, AlgoUtils.ECC_BITS(bits)).getValue()
                        : ax.ecc.hasHEC() ? ArithUtils.add(bits, AlgoUtils.HEC_BITS(bits)).getValue()
                            : ax.ecc.hasQEC() ? ArithUtils.add(bits, AlgoUtils.QEC_BITS(bits)).getValue()
                                : ax.ecc.hasOEC() ? ArithUtils.add(bits, AlgoUtils.OEC_BITS(bits)).getValue()
                                    : ax.ecc.hasParity() ? bits.getValue() + 1 : bits.getValue());
                    RV<List<Bits>> eccBitsStrides = algoRunner.getStriderFactory().<Bits>getAllStrides(eccBitsStrider);
                    localDiag._addAll(eccBitsStrides.diag());
                    for(final Bits eccBits : eccBitsStrides.rv()) {
                      // Each closure captures one combination of bank count, words array and ECC
                      // width, and runs on whichever thread index it is given.
                      localClosures.add(new fn1<Void,Integer>() {
                        public Void invoke(Integer tidx) {
                          HashMap<Latency, Aggregator<MM_4R4W_A98>> threadAggr = aggrs.get(tidx);
                          Diag threadDiag = diags.get(tidx);
                          Object worstPropVal = worstPropVals.get(tidx);
                          // bestPropVal restarts at the zero value for every closure and is
                          // threaded through the three pruning calls, each call tightening it for
                          // the next.
                          Object bestPropVal = ax.c.propZeroVal();

                          // The summary string is built only when debug is on; otherwise the trace
                          // messages print an empty stride.
                          String stride = "";
                          if (debug) {
                            stride = Utils.summaries(frequency,
                                words, bits, bankCount, wordsArray, eccBits, tagBits, maxWords, numBanks, gateCount).toString();
                            L.debug("Generating one stride for params: " + stride);
                          }
                          // The count of type1 components is passed both to pruning and to the
                          // macro, and type1 is fetched as macro arrays over the full words array
                          // and ECC width.
                          final int type1_n = 2;
                          HashMap<List<Latency>, List<MacroArray<MacroLike>>> type1_s;
                          if (type1_n != 0) {
                            final RV<HashMap<List<Latency>, List<MacroArray<MacroLike>>>> rv = A_CM_2R2W_INSTANCE.getMacroArrays(
                                                ax.<MacroLike>assocFWB_A_CM(frequency, wordsArray, eccBits, MM_4R4W_A98.type1_roles));
                            type1_s = rv.rv();
                            // With efopt, component sets that cannot beat the thread's current
                            // bound are dropped, and the best achievable value is updated.
                            if (efopt) {
                              Pair<HashMap<List<Latency>, List<MacroArray<MacroLike>>>, Object> pair
                                = A_MM_4R4W_A98.this.removeWorserTypesNCalcBestPropVal(
                                    ax.c, bestPropVal, worstPropVal, type1_s, type1_n);
                              type1_s = pair.first();
                              bestPropVal = pair.second();
                            }
                            threadDiag._addAll(rv.diag());
                          } else {
                            // With a zero count, a single null placeholder keyed by Latency.ZERO
                            // keeps the cross-product loops running once for that kind.
                            List<MacroArray<MacroLike>> list1 = Utils.<MacroArray<MacroLike>>newArrList(1);
                            list1.add(((MacroArray<MacroLike>) null));
                            type1_s = Utils.<List<Latency>, List<MacroArray<MacroLike>>>hashMap(Arrays.asList(Latency.ZERO), list1);
                          }

                          // An empty component set means no macro can be formed, so the closure
                          // returns before issuing the remaining component queries.
                          if (type1_s.size() == 0) {
                            if (trace) {
                              L.trace("Constructed 0 new macros for stride " + stride);
                            }
                            return null;
                          }

                          if (trace) {
                            L.trace("Constructed type1_s " + type1_s.size());
                          }
                          final int type2_n = 4;
                          HashMap<Latency, List<MacroLike>> type2_s;
                          if (type2_n != 0) {
                            // Type2 components use the widest bank's words and the ECC-adjusted
                            // width.
                            final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2R2W_INSTANCE.getMacros(
                                                ax.<MacroLike>assocFWB_A_CM(frequency,
                                                maxWords, eccBits, MM_4R4W_A98.type2_roles));
                            type2_s = rv.rv();
                            if (efopt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                                A_MM_4R4W_A98.this.removeWorserTypesNCalcBestPropVal(
                                    ax.c, bestPropVal, worstPropVal, type2_s, type2_n);
                              type2_s = pair.first();
                              bestPropVal = pair.second();
                            }
                            threadDiag._addAll(rv.diag());
                          } else {
                            List<MacroLike> list2 = Utils.<MacroLike>newArrList(1);
                            list2.add(((MacroLike) null));
                            type2_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list2);
                          }

                          if (type2_s.size() == 0) {
                            if (trace) {
                              L.trace("Constructed 0 new macros for stride " + stride);
                            }
                            return null;
                          }

                          if (trace) {
                            L.trace("Constructed type2_s " + type2_s.size());
                          }
                          final int type3_n = 4;
                          HashMap<Latency, List<MacroLike>> type3_s;
                          if (type3_n != 0) {
                            // Type3 components keep the same words but use the tag width derived
                            // from the bank count instead of the data width.
                            final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_2R2W_INSTANCE.getMacros(
                                                ax.<MacroLike>assocFWB_A_CM(frequency,
                                                maxWords, tagBits, MM_4R4W_A98.type3_roles));
                            type3_s = rv.rv();
                            if (efopt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> pair =
                                A_MM_4R4W_A98.this.removeWorserTypesNCalcBestPropVal(
                                    ax.c, bestPropVal, worstPropVal, type3_s, type3_n);
                              type3_s = pair.first();
                              bestPropVal = pair.second();
                            }
                            threadDiag._addAll(rv.diag());
                          } else {
                            List<MacroLike> list3 = Utils.<MacroLike>newArrList(1);
                            list3.add(((MacroLike) null));
                            type3_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, list3);
                          }

                          if (type3_s.size() == 0) {
                            if (trace) {
                              L.trace("Constructed 0 new macros for stride " + stride);
                            }
                            return null;
                          }

                          if (trace) {
                            L.trace("Constructed type3_s " + type3_s.size());
                          }
                          // The cross product covers every latency bucket of each kind; for
                          // example, 3 type1 arrays, 2 type2 and 2 type3 components yield 12
                          // macros.
                          for(List<MacroArray<MacroLike>> type1_l : type1_s.values()) {
                            for(MacroArray<MacroLike> type1 : type1_l) {
                              for(List<MacroLike> type2_l : type2_s.values()) {
                                for(MacroLike type2 : type2_l) {
                                  for(List<MacroLike> type3_l : type3_s.values()) {
                                    for(MacroLike type3 : type3_l) {
                                      MM_4R4W_A98 macro = new MM_4R4W_A98(algoRunner, ax,
                                          frequency, words, bits, bankCount, wordsArray, eccBits, tagBits, maxWords, numBanks, gateCount,
                                          type1, type1_n, type2, type2_n, type3, type3_n);
                                          // Goes into this thread's own aggregator, so the threads
                                          // do not share a map while they run.
                                          AlgoBase.<MM_4R4W_A98>addToAggr(ax, threadAggr, macro, propFn, worstPropVals, tidx);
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
              return RV.<List<fn1<Void, Integer>>>of(localClosures, localDiag);
            }
          }));
        }
      }
    }

    // Futures are drained in submission order, which is bank-count order, so the closure list is
    // deterministic; get blocks and rethrows any failure from the enumeration phase.
    for(Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = closureFutures.iterator();
        iter.hasNext();) {
      Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
      // Removing each future as it is consumed releases its result once the closures have been
      // copied out.
      iter.remove();
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Distribute closures round-robin over the worker threads
    List<List<fn1<Void,Integer>>> threadClosures = Utils.<List<fn1<Void,Integer>>>newArrList(threadCount);
    int slot = 0;
    for (int i = 0; i < threadCount; ++ i) {
      threadClosures.add(new ArrayList<fn1<Void,Integer>>());
    }
    // Dealing closures round-robin balances the count per thread; with 5 closures and 2 threads,
    // index 0 gets closures 0, 2 and 4, and index 1 gets closures 1 and 3.
    for(fn1<Void,Integer> closure : closures) {
      threadClosures.get(slot).add(closure);
      slot = (slot + 1) % threadCount;
    }
    List<Future<Void>> taskFutures = Utils.<Future<Void>>newLinkedList();
    for(int i = 0; i < threadCount; ++i) {
      final int tidx = i;
      final List<fn1<Void,Integer>> threadClosureList = threadClosures.get(i);
      // Each task runs its closures sequentially under a fixed tidx, which is what keeps the
      // per-thread aggregators, diagnostics and bounds free of cross-thread writes.
      taskFutures.add(executor.<Void>submit(new Callable<Void>() {
        public Void call() {
          for(fn1<Void,Integer> closure : threadClosureList) {
            closure.invoke(tidx);
          }
          return null;
        }
      }));
    }
    // Waiting on every task ensures the aggregators are complete before merging, and get rethrows
    // any construction failure.
    for(Iterator<Future<Void>> iter = taskFutures.iterator(); iter.hasNext();) {
      Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }
    // Per-thread results are combined only after all work has ended, so the merged map and the
    // diagnostics see each thread's final state.
    for(HashMap<Latency, Aggregator<MM_4R4W_A98>> aggrEntry : aggrs) {
      addToAggr(ax, aggr, aggrEntry);
    }
    for(Diag threadDiagEntry : diags) {
      diag._addAll(threadDiagEntry);
    }
    // Converts the merged per-latency aggregators, together with all collected diagnostics, into
    // the returned latency-to-macro map.
    return aggrsToRes(aggr, diag);
  }

}

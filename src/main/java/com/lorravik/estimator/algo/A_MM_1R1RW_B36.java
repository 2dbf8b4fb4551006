/*
 * Generates candidate multi-bank 1R1RW memory macros for a context by striding over bank counts
 * and padded word widths, building each candidate on top of component macros returned by the
 * A_CM_1R1RW algorithm. getMacros first checks whether the runner allows the context, then reads a
 * per-context cache whose loader applies mode configuration and calls the striding generator.
 * Generation runs in two phases on a fresh thread pool: one task per bank count builds closures,
 * one per padded width, then the closures are spread across nt worker slots. Each closure writes
 * only to the aggregator map, diag and worst property value at its slot's index, and these
 * per-slot results are merged once all workers finish.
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

public final class A_MM_1R1RW_B36 extends AlgoBase<MM_1R1RW_B36> {
    /**
     * The log level is read once when the class loads, so changing it at runtime does not switch
     * trace or debug output on or off here.
     */
    final private static Logger L = LoggerFactory.getLogger(A_MM_1R1RW_B36.class);
    final private static boolean trace = L.isTraceEnabled();
    final private static boolean debug = L.isDebugEnabled();

    /**
     * Results are memoised per AlgoContext, holding candidate macros grouped by latency together
     * with diagnostics; each context is generated by the loader at most once per cache entry.
     */
    final private Cache<AlgoContext,
                        RV<HashMap<Latency,
                                   List<MM_1R1RW_B36>>>> mem;
    /**
     * Component-macro algorithm, declared as this algorithm's dependency in algoProps; every
     * generated closure asks it for the macros one bank is built from.
     */
    private final AlgoBase<MacroLike> A_CM_1R1RW_INSTANCE;

    @SuppressWarnings("unchecked")
    public A_MM_1R1RW_B36() {
        mem = null;
        A_CM_1R1RW_INSTANCE = null;
    }
    public A_MM_1R1RW_B36(AlgoRunner algoRunner) {
        super(algoRunner);
        mem = this.algoRunner
            .<AlgoContext,
             RV<HashMap<Latency,
                        List<MM_1R1RW_B36>>>>newCache("A_MM_1R1RW_B36",
                                                      false,
                                                      new CacheLoader<AlgoContext,
                                                                      RV<HashMap<Latency,
                                                                                 List<MM_1R1RW_B36>>>>() {
                                                          @Override
                                                          public RV<HashMap<Latency, List<MM_1R1RW_B36>>>
                                                          load(final AlgoContext ax_) {
                                                              AlgoContext ax = ax_;
                                                              // The config is looked up from the context's mode, a
                                                              // and rdepth; when none exists the context is passed
                                                              // to generation unchanged.
                                                              AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode,
                                                                                                       ax.a,
                                                                                                       ax.rdepth);
                                                              if (ac != null) {
                                                                  // A rejected context yields an empty map tagged
                                                                  // ALGO_CONFIG_FILTERED, and the cache stores that
                                                                  // result under the original key.
                                                                  if (!ac.algoContextOk(ax)) {
                                                                      return RV.of(Utils.<Latency, List<MM_1R1RW_B36>>newHashMap(),
                                                                                   Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                                                                  }
                                                                  // Generation uses the merged context, while the
                                                                  // cache key stays the caller's original ax_.
                                                                  ax = ac.mergedAlgoContext(ax);
                                                              }
                                                              return genMacrosByStriding(ax);
                                                          }
                                                      });
        // This is assigned after the cache is built, but the loader only reads it when a lookup
        // happens, so it is set by the time any generation runs.
        A_CM_1R1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1RW");
    }

    @Override
    protected AlgoProps algoProps() {
        final String name = "A_MM_1R1RW_B36";
        final PortCapability pc = PortCapability.portCap("1R1RW");
        final List<String> tags = Utils.arrList("BASE");
        final List<String> deps = Utils.arrList("A_CM_1R1RW");
        final List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1RW",
                                                                      new Roles("BASE")));
        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R1RW_B36>>> getMacros(final AlgoContext ax) {
        // The permission check comes before the cache, so a disallowed context returns an empty
        // map carrying the reason and never creates a cache entry.
        final Diag allowed = algoRunner.isAllowed(ax, this);
        if (!allowed.hasNothing()) {
            return RV.of(Utils.<Latency, List<MM_1R1RW_B36>>newHashMap(), allowed);
        }
        // Any exception thrown by the loader reaches the caller as an unchecked exception.
        return mem.getUnchecked(ax);
    }

    /**
     * Each cache load creates its own pool, and the finally block shuts it down whether generation
     * succeeds or throws; checked exceptions from futures are rethrown unchecked.
     */
    private RV<HashMap<Latency, List<MM_1R1RW_B36>>> genMacrosByStriding(final AlgoContext ax) {
        final Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        final ExecutorService es = pair.first();
        final int nt = pair.second();
        try {
            final RV<HashMap<Latency, List<MM_1R1RW_B36>>> ret =
                genMacrosByStriding(ax, es, nt);
            return ret;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }

    @SuppressWarnings("unchecked")
    private RV<HashMap<Latency, List<MM_1R1RW_B36>>>
        genMacrosByStriding(final AlgoContext ax,
                            final ExecutorService es,
                            final int nt) throws Exception {

        final Frequency f = ax.f;
        final Words w = ax.w;
        final Bits b = ax.b;
        final boolean efopt = ax.efopt;
        // Property function used by addToAggr to rank candidates.
        final fn1<Object,MM_1R1RW_B36> propFn = ax.c.getPropFn((MM_1R1RW_B36)null, true);

        // Final merged aggregation; worker closures never touch it, only the per-slot maps below.
        final HashMap<Latency,Aggregator<MM_1R1RW_B36>> aggr = Utils.newHashMap();
        final Diag diag = Diag.NEW_EMPTY();

        // One aggregator map, diag and worst property value per thread slot, indexed by the slot
        // number passed to each closure, so no two workers write the same objects.
        final List<HashMap<Latency,Aggregator<MM_1R1RW_B36>>> aggrs = Utils.newArrList(nt);
        for (int i=0; i<nt; ++i) { aggrs.add(new HashMap<Latency,Aggregator<MM_1R1RW_B36>>()); }
        final List<Diag> diags = Utils.newArrList(nt);
        for (int i=0; i<nt; ++i) { diags.add(Diag.NEW_EMPTY()); }
        final List<Object> worstPropVals = Utils.<Object>newArrList(nt);
        // Each slot's worst value starts at the property maximum, so the first candidate in a slot
        // is compared against the loosest bound.
        for (int i=0; i<nt; ++i) { worstPropVals.add(ax.c.propMaxVal()); }

        final List<fn1<Void,Integer>> closures = Utils.newArrList();
        final List<Future<RV<List<fn1<Void,Integer>>>>> firstFuts = Utils.newLinkedList();

        // The loop body runs exactly once.
        for (int rep=0; rep<1; ++rep) {
        // Bank counts are strided from 1 up to the bank-count limit's maximum, with 0 passed to
        // max.
        final BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
        final RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
        diag._addAll(n_strides.diag());
        for (BankCount n: n_strides.rv()) {
            // Words are rounded up per bank, e.g. 1000 words over 3 banks gives 334 words per
            // bank.
            final Words wP = ArithUtils.ceil(w,n);//words_per_bank
            final NumBanks numBanks = new NumBanks(n);
            // A count the bank-count limit rejects produces BCL_NEVER_SATISFIED and no task.
            if (!ax.bcl.accepts(numBanks)) {
                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
                continue;
            }

            // These tasks only enumerate padded widths and return closures; macro construction
            // waits for the second phase.
            firstFuts.add(
                es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
                        @Override
                        public RV<List<fn1<Void,Integer>>> call() {
                            final List<fn1<Void,Integer>> closures = Utils.<fn1<Void,Integer>>newArrList();
                            final Diag diag = Diag.NEW_EMPTY();

                            // word width including ECC or parity bits
                            final BitsStrider bP_s = new BitsStrider((ax.ecc.hasECC()
                                                                     ? ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue()
                                                                     : (ax.ecc.hasHEC()
                                                                        ? ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue()
                                                                        : (ax.ecc.hasQEC()
                                                                           ? ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue()
                                                                           : (ax.ecc.hasOEC()
                                                                              ? ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue()
                                                                              : (ax.ecc.hasParity()
                                                                                 ? (b.getValue()+1)
                                                                                 : (b.getValue())))))));
                            // The ECC, HEC, QEC and OEC checks run in that order and the first
                            // match sets the start width; parity adds one bit, so 32 data bits
                            // with parity stride from 33.
                            final RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                            diag._addAll(bP_strides.diag());
                            for (Bits bP: bP_strides.rv()) {
                                // Gate count is 2000 per extra padded bit, e.g. b=32 and bP=34
                                // give 4000.0.
                                final Double gateCount = ArithUtils.mult(2000.0, ArithUtils.sub(AlgoUtils.D(bP), AlgoUtils.D(b)));

                                // Each closure captures one bank count and padded width and is
                                // told its slot index when invoked.
                                closures.add(new fn1<Void,Integer>() {
                                        @Override
                                        public Void invoke(final Integer tIdx) {
                                            final HashMap<Latency,Aggregator<MM_1R1RW_B36>> aggr = aggrs.get(tIdx);
                                            final Diag diag = diags.get(tIdx);
                                            final Object worstPropVal = worstPropVals.get(tIdx);
                                            // Starts at the property's zero value and is replaced
                                            // by the best value computed during pruning when efopt
                                            // is set.
                                            Object bpvtNow = ax.c.propZeroVal();
                                            String stride = "";
                                            if (debug) {
                                                stride = Utils.summaries(f, w, b, n, bP, wP, numBanks, gateCount).toString();
                                                L.debug("Generating one stride for params: " + stride);
                                            }
                                            // One component macro per bank, so for n banks type1_n
                                            // equals n.
                                            final int type1_n = n.intValue()*1;//N0:1 single write port macro times n
                                            HashMap<Latency,List<MacroLike>> type1_s = null;
                                            /**
                                             * 1:1 macros construction
                                             */
                                            if (type1_n != 0) {
                                                // Component macros are requested for the same
                                                // frequency but per-bank words and padded bits, with
                                                // the type1 roles.
                                                final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1RW_INSTANCE.getMacros(ax.assocFWB_A_CM(f, wP, bP, MM_1R1RW_B36.type1_roles));
                                                type1_s = rv.rv();
                                                /**
                                                 * Calculate best property value for first type1
                                                 * and remove all other worse latency type1 macro.
                                                 */
                                                if (efopt) {
                                                    // Returns the pruned map and the best property value
                                                    // reached for type1_n copies, measured against this
                                                    // slot's worst value.
                                                    final Pair<HashMap<Latency,List<MacroLike>>,Object> p =
                                                        removeWorserTypesNCalcBestPropVal(ax.c, bpvtNow, worstPropVal, type1_s, type1_n);
                                                    type1_s = p.first();
                                                    bpvtNow = p.second();
                                                }
                                                diag._addAll(rv.diag());
                                            } else {
                                                // With no component macros needed, a single null
                                                // entry at latency ZERO lets the loop below still
                                                // build one candidate.
                                                final List<MacroLike> l = Utils.<MacroLike>newArrList(1);
                                                l.add(null);
                                                type1_s = Utils.hashMap(Latency.ZERO, l);
                                            }

                                            // When the component algorithm returned nothing, or
                                            // pruning removed everything, this stride adds no
                                            // candidates.
                                            if (type1_s.size() == 0) {
                                                if (trace) {
                                                    L.trace("Constructed 0 new macros for stride "+stride);
                                                }
                                                return null;
                                            }

                                            if (trace) {
                                                L.trace("Constructed type1_s " + type1_s.size());
                                            }

                                            // One candidate is built for every component macro at
                                            // every latency.
                                            for (final List<MacroLike> type1_l : type1_s.values()) {
                                                for (final MacroLike type1 : type1_l ) {
                                                    final MM_1R1RW_B36 m = new MM_1R1RW_B36(algoRunner, ax,
                                                                                            f, w,
                                                                                            b,
                                                                                            n, bP, wP, numBanks, gateCount,
                                                                                            type1, type1_n);
                                                    // addToAggr gets the whole worst-value list plus
                                                    // tIdx, so it can update this slot's bound.
                                                    AlgoBase.addToAggr(ax, aggr, m, propFn, worstPropVals, tIdx);
                                                }
                                            }
                                            return null;
                                        }});
                            }
                            return RV.of(closures, diag);
                        }
                    }));
        }
        }

        // Waits in submission order; a failed task makes get throw, which ends generation and
        // reaches the outer catch.
        for (Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = firstFuts.iterator(); iter.hasNext();) {
            final Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        /**
         * Distribute the closures round-robin across the threads.
         */
        final List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
        // Round-robin assignment: 5 closures with nt=2 put closures 0, 2 and 4 in slot 0 and
        // closures 1 and 3 in slot 1.
        int k = 0;
        for (int i=0; i<nt; ++i) {
            lClosures.add(new ArrayList<fn1<Void,Integer>>());
        }
        for (fn1<Void,Integer> c : closures) {
            lClosures.get(k).add(c);
            k=(k+1)%nt;
        }

        final List<Future<Void>> futs = Utils.newLinkedList();
        for (int i=0; i<nt; ++i) {
            // Each worker task owns exactly one slot index, which keeps the per-slot state from
            // being shared.
            final int tidx = i;
            final List<fn1<Void,Integer>> cs = lClosures.get(i);
            futs.add(es.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        for (fn1<Void,Integer> c : cs) {
                            c.invoke(tidx);
                        }
                        return null;
                    }}));
        }
        // Every worker must finish before merging, because the per-slot maps are read here without
        // further coordination.
        for (Iterator<Future<Void>> iter = futs.iterator(); iter.hasNext();) {
            final Future<Void> fut = iter.next();
            iter.remove();
            fut.get();
        }

        // Per-slot aggregations are merged into aggr one slot at a time.
        for (HashMap<Latency,Aggregator<MM_1R1RW_B36>> a : aggrs) {
            addToAggr(ax,aggr,a);
        }
        for (Diag d : diags) {
            diag._addAll(d);
        }
        // Converts the merged aggregators into latency-keyed macro lists carrying all collected
        // diagnostics.
        return aggrsToRes(aggr, diag);
    }
}

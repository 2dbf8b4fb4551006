/*
 * Builds every MM_1K1L_A405 composite for a requested AlgoContext out of thirteen constituent
 * macros fetched from the A_CM_1R1W and A_CM_2R2W algorithms, and caches the result per context.
 * getMacros checks permission first, then asks the cache, whose loader filters and merges the
 * context through ModeConfig before calling genMacrosByStriding. Generation runs in two pooled
 * phases: one task per accepted bank count prepares a closure, then the closures are spread
 * round-robin over nt workers. Each worker fills only its own entry in the per-thread lists of
 * aggregators, diagnostics and worst property values. After all workers finish, those entries are
 * merged into one aggregator and turned into the latency-keyed result.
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
 * The order of the type list in algoProps matches the order in which genMacrosByStriding fills
 * slots 1 to 13, since each slot there uses the genome of the TypeProps entry at the same
 * position.
 */
public final class A_MM_1K1L_A405 extends AlgoBase<MM_1K1L_A405> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1K1L_A405.class);
  /**
   * Both flags are read once when the class loads, so later changes to the logger level do not
   * switch tracing or the debug stride summary on or off.
   */
  private static final boolean trace = L.isTraceEnabled(), debug = L.isDebugEnabled();

  /**
   * Results are keyed by the context passed to getMacros; the loader may merge that context with
   * an AlgoConfig, but the entry is still stored under the caller's unmerged key, so equal
   * requests hit the same entry.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency,List<MM_1K1L_A405>>>> mem;

  /**
   * Constituent generators resolved from the runner by name; slots with genome 1R1W use this one,
   * slots with genome 2R2W use the one below.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;


  /**
   * Leaves the cache and both constituent generators null; algoProps reads none of these fields,
   * while getMacros and generation need all of them.
   */
  public A_MM_1K1L_A405() {
    this.mem = null;
    this.A_CM_1R1W_INSTANCE = null;
    this.A_CM_2R2W_INSTANCE = null;
  }
  /**
   * Builds the cache first, then resolves the two constituent algorithms under the same names that
   * algoProps lists as deps.
   */
  public A_MM_1K1L_A405(final AlgoRunner algoRunner) {
    super(algoRunner);
    this.mem = this.algoRunner.newCache(
         "A_MM_1K1L_A405", false
            , new CacheLoader<AlgoContext,RV<HashMap<Latency,List<MM_1K1L_A405>>>>() {
              @Override
              public RV<HashMap<Latency,List<MM_1K1L_A405>>> load(AlgoContext ax) {
                // The config is chosen by the context's mode, a and rdepth; with no config, the
                // context is used unchanged.
                AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                if(ac != null) {
                  // A context the config rejects yields an empty map tagged ALGO_CONFIG_FILTERED,
                  // and no generation runs for it.
                  if(!ac.algoContextOk(ax)) {
                    return RV.of(new HashMap<Latency,List<MM_1K1L_A405>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED)); // filter by ModeConf
                  }
                  // Later steps see the merged context, so any fields the config overrides take
                  // effect for the striding run and for every constituent request made from it.
                  ax = ac.mergedAlgoContext(ax);
                }
                return genMacrosByStriding(ax);
              }
            });
    this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    this.A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
  }

  /**
   * Declares the algorithm's identity and needs: 1K1L port capability, concrete, tag MT, two CM
   * dependencies, and thirteen type slots whose genomes run 1R1W four times, 2R2W twice, 1R1W four
   * times, 2R2W twice, then 1R1W once, with only the first slot given role BASE.
   */
  @Override protected AlgoProps algoProps() {
    final String name = "A_MM_1K1L_A405";
    final PortCapability pc = PortCapability.portCap("1K1L");
    final boolean isConcrete = true;
    final List<String> tags = Utils.arrList("MT");

    // The constructor resolves exactly these names through getAlgoInstance, so the two generators
    // must be available under them.
    final List<String> deps = Utils.arrList("A_CM_1R1W","A_CM_2R2W");

    // types
      final List<TypeProps> typeProps = Utils.arrList(
          new TypeProps("1R1W",new Roles("BASE")),
          new TypeProps("1R1W",new Roles("UNDEFINED")),
          new TypeProps("1R1W",new Roles("UNDEFINED")),
          new TypeProps("1R1W",new Roles("UNDEFINED")),
          new TypeProps("2R2W",new Roles("UNDEFINED")),
          new TypeProps("2R2W",new Roles("UNDEFINED")),
          new TypeProps("1R1W",new Roles("UNDEFINED")),
          new TypeProps("1R1W",new Roles("UNDEFINED")),
          new TypeProps("1R1W",new Roles("UNDEFINED")),
          new TypeProps("1R1W",new Roles("UNDEFINED")),
          new TypeProps("2R2W",new Roles("UNDEFINED")),
          new TypeProps("2R2W",new Roles("UNDEFINED")),
          new TypeProps("1R1W",new Roles("UNDEFINED")));
    return new AlgoProps(name, pc, isConcrete, tags, deps, typeProps);
  }

  @Override
  public RV<HashMap<Latency,List<MM_1K1L_A405>>> getMacros(AlgoContext ax) {
    // Any diagnostic from the runner's permission check short-circuits: the caller gets an empty
    // map with that diagnostic, and the cache is neither read nor filled for this context.
    Diag allowed = this.algoRunner.isAllowed(ax, this);
    if(!allowed.hasNothing()) return RV.of(new HashMap<Latency,List<MM_1K1L_A405>>(), allowed);
    // getUnchecked loads on a miss and wraps a checked failure from the loader in Guava's
    // unchecked execution exception, so callers see no checked exceptions.
    return mem.getUnchecked(ax); // will call cache loader if needed
  }

  /**
   * Owns the thread pool for one generation run: it creates the pool, passes it and its thread
   * count to the worker overload, and shuts it down on success or failure.
   */
  private RV<HashMap<Latency,List<MM_1K1L_A405>>> genMacrosByStriding(final AlgoContext ax) {
    Pair<ExecutorService,Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency,List<MM_1K1L_A405>>> ret = genMacrosByStriding(ax,es,nt);
      return ret;
    }
    catch (Exception e) {
      // Throwables.propagate rethrows runtime exceptions and errors as they are, and wraps checked
      // ones, such as the ExecutionException from a failed task, in a RuntimeException.
      throw Throwables.propagate(e);
    }
    finally {
      // This runs after the result is computed or the exception is thrown, so no pool outlives its
      // run.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  /**
   * Enumerates bank counts, builds one closure per accepted count, runs the closures over nt
   * workers and merges their per-thread results. nt must be positive whenever any closure is made,
   * because the round-robin step indexes entry 0 and takes k modulo nt.
   */
  private RV<HashMap<Latency,List<MM_1K1L_A405>>> genMacrosByStriding(final AlgoContext ax
      , ExecutorService es, int nt) throws Exception {
    final Frequency f = ax.f;
    final Words w = ax.w;
    final Bits b = ax.b;
    final boolean efopt = ax.efopt;
    // Casting null to MM_1K1L_A405 selects the getPropFn overload for this macro type; the
    // returned function is shared by every worker and passed to each addToAggr call.
    final fn1<Object,MM_1K1L_A405> propfn = ax.c.getPropFn((MM_1K1L_A405)null, true);

    // The final merged aggregator is filled only after all workers finish; while they run, workers
    // write to their own entries in aggrs instead.
    final HashMap<Latency,Aggregator<MM_1K1L_A405>> aggr = Utils.newHashMap();
    // Collects diagnostics from striding, bank-count rejection and the preparation tasks;
    // per-thread diagnostics are appended at the end.
    Diag diag = Diag.NEW_EMPTY();
    // thread local data structs
    final List<HashMap<Latency,Aggregator<MM_1K1L_A405>>> aggrs;
    final List<Diag> diags;
    final List<Object> worstPropVals;
    {
      // There is one entry per worker index, so the worker with index tidx touches only entry tidx
      // of aggrs, diags and worstPropVals; each index is given to exactly one worker task below.
      aggrs = Utils.newArrList(nt); for(int i=0;i<nt;i++) aggrs.add(new HashMap<Latency,Aggregator<MM_1K1L_A405>>());
      diags = Utils.newArrList(nt); for(int i=0;i<nt;i++) diags.add(Diag.NEW_EMPTY());
      // Each worker starts from the cost function's maximum value, which the pruning calls read as
      // worstPropVal.
      worstPropVals = Utils.newArrList(nt); for(int i=0;i<nt;i++) worstPropVals.add(ax.c.propMaxVal());
    }
    // A flat list of per-stride closures in bank-count order, filled once all preparation tasks
    // have completed.
    final List<fn1<Void,Integer>> closures = Utils.newArrList();
    // A linked list, so the drain loop below can drop each future as it is consumed at constant
    // cost.
    final List<Future<RV<List<fn1<Void,Integer>>>>> rvFuts = Utils.newLinkedList();
    // Runs exactly once, with idx 0; the derived values below depend only on w and b from the
    // context.
    for(int idx=0;idx<1;idx++) {
      // Derived values shared by every stride: y is the bits value of lg(w), yP adds ECC_BITS(y)
      // to y, bP adds ECC_BITS(b) to b, and p is fixed at 4 bits.
      Bits y = AlgoUtils.bits(AlgoUtils.lg(w));
      Bits yP = ArithUtils.add(y, AlgoUtils.ECC_BITS(y));
      Bits bP =  ArithUtils.add(b, AlgoUtils.ECC_BITS(b));
      Bits p = AlgoUtils.bits(4);
      // r is lg(p), l is lg(w) times p, and s is lg(w) plus one, each as a bits value; q is one
      // word and qP is 32 words.
      Bits r = AlgoUtils.bits(AlgoUtils.lg(p));
      Bits l =  AlgoUtils.bits(ArithUtils.mult(AlgoUtils.bits(AlgoUtils.lg(w)), p));
      Bits s = AlgoUtils.bits(ArithUtils.add(AlgoUtils.lg(w), 1));
      Words q = AlgoUtils.words(1);
      Words qP = AlgoUtils.words(32);
      {
        // Strides over bank counts from a strider built with (1, 1); the strider factory's
        // diagnostics go into the run's diag even if no count is later accepted.
        final BankCountStrider n_s = new BankCountStrider(1, 1);
        RV<List<BankCount>> n_strides = this.algoRunner.getStriderFactory().getAllStrides(n_s);
        diag._addAll(n_strides.diag());
        for(final BankCount n : n_strides.rv()) {
          // Wrapped once per count, so the bcl test and every composite of this stride share the
          // same NumBanks.
          final NumBanks numBanks = new NumBanks(n);
          // Each bank count that the context's bcl rejects adds BCL_NEVER_SATISFIED and gets no
          // task, so a run in which every count is rejected produces no macros.
          if(!ax.bcl.accepts(numBanks)) {
            diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
            continue;
          }
          {
            // gateCount is 2.4 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
            // 0.061526589·b·f) over the D values. If D yields 1, 8 and 100 for n, b and f:
            // 1571.68743 + 485.768952 + 9.75936 + 49.2212712 = 2116.4370132, and times 2.4 that is
            // about 5079.4488.
            final Double gateCount = ArithUtils.mult(2.4
                , ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))),ArithUtils.mult(60.721119,
                                                                                                     AlgoUtils.D(b))),ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)),
                                                                                                                                     AlgoUtils.D(b))),ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)),
                                                                                                                                                                     AlgoUtils.D(f))));
            // submit a task to the thread pool to prepare the stride expansion in parallel
            rvFuts.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>() {
              @Override
              public RV<List<fn1<Void,Integer>>> call() {
                // The preparation task only wraps this stride's work in a single closure and
                // returns it; the constituent requests and composition run later, when a worker
                // invokes the closure with its index.
                final List<fn1<Void,Integer>> closures = Utils.newArrList();
                final Diag diag = Diag.NEW_EMPTY();
                closures.add(new fn1<Void,Integer>() {
                  @Override
                  public Void invoke(final Integer tidx) {
                    HashMap<Latency,Aggregator<MM_1K1L_A405>> aggr = aggrs.get(tidx);
                    Diag diag = diags.get(tidx);
                    // Read once when the closure starts and passed unchanged to every pruning call
                    // in this stride.
                    Object worstPropVal = worstPropVals.get(tidx);
                    // The running best value starts at the cost function's zero and is passed
                    // through all thirteen pruning calls in slot order, each call taking the value
                    // returned by the one before.
                    Object bPVTNow = ax.c.propZeroVal();
                    // Stays empty unless debug logging is on, so the trace messages below print a
                    // blank stride otherwise; the summary lists every derived value plus the bank
                    // count and gateCount.
                    String stride ="";
                    if(debug) {
                      stride = Utils.summaries(
                           f, w, b, n, y, yP, bP, p, r, l, s, q, qP, numBanks, gateCount)
                          .toString();
                      L.debug("Generating one stride for params: " + stride);
                    }

                    // build up constituent macros
                    // macro 1: A_CM; role=BASE; genome=1R1W
                      final int type1_n = 1;
                      HashMap<Latency,List<MacroLike>> type1_s;
                      if(type1_n != 0) {
                          // Slot 1, role BASE: a 1R1W constituent requested with frequency f, w
                          // words and yP bits. Each later slot follows the same pattern with its
                          // own words, bits, roles and generator.
                          final RV<HashMap<Latency,List<MacroLike>>> res = A_MM_1K1L_A405.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(
                              f,w,yP,MM_1K1L_A405.type1_roles
                          ));
                          type1_s = res.rv();
                          // With efopt set, the slot's candidates are replaced by the map that the
                          // pruning call returns, so the product below uses that map; without
                          // efopt every candidate is kept.
                          if(efopt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> pair0 =
                                  A_MM_1K1L_A405.this.removeWorserTypesNCalcBestPropVal(
                                      ax.c,bPVTNow,worstPropVal,type1_s
                                      ,type1_n
                                  );
                              type1_s = pair0.first();
                              bPVTNow = pair0.second();
                          }
                          // The constituent's diagnostics are kept whether or not the slot ends up
                          // empty.
                          diag._addAll(res.diag());
                      } else {
                          // A zero count stands in one null entry under Latency.ZERO, so the
                          // composition loops still run once for this slot and pass null as that
                          // constituent.
                          final List<MacroLike> single = Utils.newArrList(1); single.add(null);
                          type1_s = Utils.hashMap(Latency.ZERO, single);
                      }
                    // size counts latency keys. No keys means this slot has no constituent, so no
                    // composite can exist; the stride stops here and skips the requests for all
                    // later slots.
                    if(type1_s.size() == 0) {
                      if(trace) L.trace("Constructed "+0+" new macros for stride " + stride);
                      return null;// quit generating for this stride
                    }
                    if(trace) L.trace("Constructed type1_s " + type1_s.size());
                    // macro 2: A_CM; role=UNDEFINED; genome=1R1W
                      final int type2_n = 1;
                      HashMap<Latency,List<MacroLike>> type2_s;
                      if(type2_n != 0) {
                          // Slot 2 is a 1R1W constituent requested with w words and bP bits.
                          final RV<HashMap<Latency,List<MacroLike>>> res = A_MM_1K1L_A405.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(
                              f,w,bP,MM_1K1L_A405.type2_roles
                          ));
                          type2_s = res.rv();
                          if(efopt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> pair0 =
                                  A_MM_1K1L_A405.this.removeWorserTypesNCalcBestPropVal(
                                      ax.c,bPVTNow,worstPropVal,type2_s
                                      ,type2_n
                                  );
                              type2_s = pair0.first();
                              bPVTNow = pair0.second();
                          }
                          diag._addAll(res.diag());
                      } else {
                          final List<MacroLike> single = Utils.newArrList(1); single.add(null);
                          type2_s = Utils.hashMap(Latency.ZERO, single);
                      }
                    if(type2_s.size() == 0) {
                      if(trace) L.trace("Constructed "+0+" new macros for stride " + stride);
                      return null;// quit generating for this stride
                    }
                    if(trace) L.trace("Constructed type2_s " + type2_s.size());
                    // macro 3: A_CM; role=UNDEFINED; genome=1R1W
                      final int type3_n = 1;
                      HashMap<Latency,List<MacroLike>> type3_s;
                      if(type3_n != 0) {
                          // Slots 3 and 4 make the same request, q words and r bits on the 1R1W
                          // generator, and differ only in the roles passed.
                          final RV<HashMap<Latency,List<MacroLike>>> res = A_MM_1K1L_A405.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(
                              f,q,r,MM_1K1L_A405.type3_roles
                          ));
                          type3_s = res.rv();
                          if(efopt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> pair0 =
                                  A_MM_1K1L_A405.this.removeWorserTypesNCalcBestPropVal(
                                      ax.c,bPVTNow,worstPropVal,type3_s
                                      ,type3_n
                                  );
                              type3_s = pair0.first();
                              bPVTNow = pair0.second();
                          }
                          diag._addAll(res.diag());
                      } else {
                          final List<MacroLike> single = Utils.newArrList(1); single.add(null);
                          type3_s = Utils.hashMap(Latency.ZERO, single);
                      }
                    if(type3_s.size() == 0) {
                      if(trace) L.trace("Constructed "+0+" new macros for stride " + stride);
                      return null;// quit generating for this stride
                    }
                    if(trace) L.trace("Constructed type3_s " + type3_s.size());
                    // macro 4: A_CM; role=UNDEFINED; genome=1R1W
                      final int type4_n = 1;
                      HashMap<Latency,List<MacroLike>> type4_s;
                      if(type4_n != 0) {
                          final RV<HashMap<Latency,List<MacroLike>>> res = A_MM_1K1L_A405.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(
                              f,q,r,MM_1K1L_A405.type4_roles
                          ));
                          type4_s = res.rv();
                          if(efopt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> pair0 =
                                  A_MM_1K1L_A405.this.removeWorserTypesNCalcBestPropVal(
                                      ax.c,bPVTNow,worstPropVal,type4_s
                                      ,type4_n
                                  );
                              type4_s = pair0.first();
                              bPVTNow = pair0.second();
                          }
                          diag._addAll(res.diag());
                      } else {
                          final List<MacroLike> single = Utils.newArrList(1); single.add(null);
                          type4_s = Utils.hashMap(Latency.ZERO, single);
                      }
                    if(type4_s.size() == 0) {
                      if(trace) L.trace("Constructed "+0+" new macros for stride " + stride);
                      return null;// quit generating for this stride
                    }
                    if(trace) L.trace("Constructed type4_s " + type4_s.size());
                    // macro 5: A_CM; role=UNDEFINED; genome=2R2W
                      final int type5_n = 1;
                      HashMap<Latency,List<MacroLike>> type5_s;
                      if(type5_n != 0) {
                          // Slot 5 is the first 2R2W slot, requested with q words and s bits from
                          // the second generator.
                          final RV<HashMap<Latency,List<MacroLike>>> res = A_MM_1K1L_A405.this.A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(
                              f,q,s,MM_1K1L_A405.type5_roles
                          ));
                          type5_s = res.rv();
                          if(efopt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> pair0 =
                                  A_MM_1K1L_A405.this.removeWorserTypesNCalcBestPropVal(
                                      ax.c,bPVTNow,worstPropVal,type5_s
                                      ,type5_n
                                  );
                              type5_s = pair0.first();
                              bPVTNow = pair0.second();
                          }
                          diag._addAll(res.diag());
                      } else {
                          final List<MacroLike> single = Utils.newArrList(1); single.add(null);
                          type5_s = Utils.hashMap(Latency.ZERO, single);
                      }
                    if(type5_s.size() == 0) {
                      if(trace) L.trace("Constructed "+0+" new macros for stride " + stride);
                      return null;// quit generating for this stride
                    }
                    if(trace) L.trace("Constructed type5_s " + type5_s.size());
                    // macro 6: A_CM; role=UNDEFINED; genome=2R2W
                      final int type6_n = 1;
                      HashMap<Latency,List<MacroLike>> type6_s;
                      if(type6_n != 0) {
                          // Slot 6 is 2R2W with q words and l bits; slot 7 repeats this width on
                          // the 1R1W generator.
                          final RV<HashMap<Latency,List<MacroLike>>> res = A_MM_1K1L_A405.this.A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(
                              f,q,l,MM_1K1L_A405.type6_roles
                          ));
                          type6_s = res.rv();
                          if(efopt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> pair0 =
                                  A_MM_1K1L_A405.this.removeWorserTypesNCalcBestPropVal(
                                      ax.c,bPVTNow,worstPropVal,type6_s
                                      ,type6_n
                                  );
                              type6_s = pair0.first();
                              bPVTNow = pair0.second();
                          }
                          diag._addAll(res.diag());
                      } else {
                          final List<MacroLike> single = Utils.newArrList(1); single.add(null);
                          type6_s = Utils.hashMap(Latency.ZERO, single);
                      }
                    if(type6_s.size() == 0) {
                      if(trace) L.trace("Constructed "+0+" new macros for stride " + stride);
                      return null;// quit generating for this stride
                    }
                    if(trace) L.trace("Constructed type6_s " + type6_s.size());
                    // macro 7: A_CM; role=UNDEFINED; genome=1R1W
                      final int type7_n = 1;
                      HashMap<Latency,List<MacroLike>> type7_s;
                      if(type7_n != 0) {
                          final RV<HashMap<Latency,List<MacroLike>>> res = A_MM_1K1L_A405.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(
                              f,q,l,MM_1K1L_A405.type7_roles
                          ));
                          type7_s = res.rv();
                          if(efopt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> pair0 =
                                  A_MM_1K1L_A405.this.removeWorserTypesNCalcBestPropVal(
                                      ax.c,bPVTNow,worstPropVal,type7_s
                                      ,type7_n
                                  );
                              type7_s = pair0.first();
                              bPVTNow = pair0.second();
                          }
                          diag._addAll(res.diag());
                      } else {
                          final List<MacroLike> single = Utils.newArrList(1); single.add(null);
                          type7_s = Utils.hashMap(Latency.ZERO, single);
                      }
                    if(type7_s.size() == 0) {
                      if(trace) L.trace("Constructed "+0+" new macros for stride " + stride);
                      return null;// quit generating for this stride
                    }
                    if(trace) L.trace("Constructed type7_s " + type7_s.size());
                    // macro 8: A_CM; role=UNDEFINED; genome=1R1W
                      final int type8_n = 1;
                      HashMap<Latency,List<MacroLike>> type8_s;
                      if(type8_n != 0) {
                          // Slot 8 repeats the request shape of slot 1, w words and yP bits, with
                          // its own roles.
                          final RV<HashMap<Latency,List<MacroLike>>> res = A_MM_1K1L_A405.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(
                              f,w,yP,MM_1K1L_A405.type8_roles
                          ));
                          type8_s = res.rv();
                          if(efopt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> pair0 =
                                  A_MM_1K1L_A405.this.removeWorserTypesNCalcBestPropVal(
                                      ax.c,bPVTNow,worstPropVal,type8_s
                                      ,type8_n
                                  );
                              type8_s = pair0.first();
                              bPVTNow = pair0.second();
                          }
                          diag._addAll(res.diag());
                      } else {
                          final List<MacroLike> single = Utils.newArrList(1); single.add(null);
                          type8_s = Utils.hashMap(Latency.ZERO, single);
                      }
                    if(type8_s.size() == 0) {
                      if(trace) L.trace("Constructed "+0+" new macros for stride " + stride);
                      return null;// quit generating for this stride
                    }
                    if(trace) L.trace("Constructed type8_s " + type8_s.size());
                    // macro 9: A_CM; role=UNDEFINED; genome=1R1W
                      final int type9_n = 1;
                      HashMap<Latency,List<MacroLike>> type9_s;
                      if(type9_n != 0) {
                          // Slots 9 and 10 use qP, the 32-word value, with r bits on the 1R1W
                          // generator.
                          final RV<HashMap<Latency,List<MacroLike>>> res = A_MM_1K1L_A405.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(
                              f,qP,r,MM_1K1L_A405.type9_roles
                          ));
                          type9_s = res.rv();
                          if(efopt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> pair0 =
                                  A_MM_1K1L_A405.this.removeWorserTypesNCalcBestPropVal(
                                      ax.c,bPVTNow,worstPropVal,type9_s
                                      ,type9_n
                                  );
                              type9_s = pair0.first();
                              bPVTNow = pair0.second();
                          }
                          diag._addAll(res.diag());
                      } else {
                          final List<MacroLike> single = Utils.newArrList(1); single.add(null);
                          type9_s = Utils.hashMap(Latency.ZERO, single);
                      }
                    if(type9_s.size() == 0) {
                      if(trace) L.trace("Constructed "+0+" new macros for stride " + stride);
                      return null;// quit generating for this stride
                    }
                    if(trace) L.trace("Constructed type9_s " + type9_s.size());
                    // macro 10: A_CM; role=UNDEFINED; genome=1R1W
                      final int type10_n = 1;
                      HashMap<Latency,List<MacroLike>> type10_s;
                      if(type10_n != 0) {
                          final RV<HashMap<Latency,List<MacroLike>>> res = A_MM_1K1L_A405.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(
                              f,qP,r,MM_1K1L_A405.type10_roles
                          ));
                          type10_s = res.rv();
                          if(efopt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> pair0 =
                                  A_MM_1K1L_A405.this.removeWorserTypesNCalcBestPropVal(
                                      ax.c,bPVTNow,worstPropVal,type10_s
                                      ,type10_n
                                  );
                              type10_s = pair0.first();
                              bPVTNow = pair0.second();
                          }
                          diag._addAll(res.diag());
                      } else {
                          final List<MacroLike> single = Utils.newArrList(1); single.add(null);
                          type10_s = Utils.hashMap(Latency.ZERO, single);
                      }
                    if(type10_s.size() == 0) {
                      if(trace) L.trace("Constructed "+0+" new macros for stride " + stride);
                      return null;// quit generating for this stride
                    }
                    if(trace) L.trace("Constructed type10_s " + type10_s.size());
                    // macro 11: A_CM; role=UNDEFINED; genome=2R2W
                      final int type11_n = 1;
                      HashMap<Latency,List<MacroLike>> type11_s;
                      if(type11_n != 0) {
                          // Slots 11 and 12 mirror slots 5 and 6 at qP: 2R2W with s bits, then
                          // with l bits.
                          final RV<HashMap<Latency,List<MacroLike>>> res = A_MM_1K1L_A405.this.A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(
                              f,qP,s,MM_1K1L_A405.type11_roles
                          ));
                          type11_s = res.rv();
                          if(efopt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> pair0 =
                                  A_MM_1K1L_A405.this.removeWorserTypesNCalcBestPropVal(
                                      ax.c,bPVTNow,worstPropVal,type11_s
                                      ,type11_n
                                  );
                              type11_s = pair0.first();
                              bPVTNow = pair0.second();
                          }
                          diag._addAll(res.diag());
                      } else {
                          final List<MacroLike> single = Utils.newArrList(1); single.add(null);
                          type11_s = Utils.hashMap(Latency.ZERO, single);
                      }
                    if(type11_s.size() == 0) {
                      if(trace) L.trace("Constructed "+0+" new macros for stride " + stride);
                      return null;// quit generating for this stride
                    }
                    if(trace) L.trace("Constructed type11_s " + type11_s.size());
                    // macro 12: A_CM; role=UNDEFINED; genome=2R2W
                      final int type12_n = 1;
                      HashMap<Latency,List<MacroLike>> type12_s;
                      if(type12_n != 0) {
                          final RV<HashMap<Latency,List<MacroLike>>> res = A_MM_1K1L_A405.this.A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(
                              f,qP,l,MM_1K1L_A405.type12_roles
                          ));
                          type12_s = res.rv();
                          if(efopt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> pair0 =
                                  A_MM_1K1L_A405.this.removeWorserTypesNCalcBestPropVal(
                                      ax.c,bPVTNow,worstPropVal,type12_s
                                      ,type12_n
                                  );
                              type12_s = pair0.first();
                              bPVTNow = pair0.second();
                          }
                          diag._addAll(res.diag());
                      } else {
                          final List<MacroLike> single = Utils.newArrList(1); single.add(null);
                          type12_s = Utils.hashMap(Latency.ZERO, single);
                      }
                    if(type12_s.size() == 0) {
                      if(trace) L.trace("Constructed "+0+" new macros for stride " + stride);
                      return null;// quit generating for this stride
                    }
                    if(trace) L.trace("Constructed type12_s " + type12_s.size());
                    // macro 13: A_CM; role=UNDEFINED; genome=1R1W
                      final int type13_n = 1;
                      HashMap<Latency,List<MacroLike>> type13_s;
                      if(type13_n != 0) {
                          // Slot 13 is 1R1W with qP words and l bits, the same width as slot 7 at
                          // qP.
                          final RV<HashMap<Latency,List<MacroLike>>> res = A_MM_1K1L_A405.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(
                              f,qP,l,MM_1K1L_A405.type13_roles
                          ));
                          type13_s = res.rv();
                          if(efopt) {
                              Pair<HashMap<Latency, List<MacroLike>>, Object> pair0 =
                                  A_MM_1K1L_A405.this.removeWorserTypesNCalcBestPropVal(
                                      ax.c,bPVTNow,worstPropVal,type13_s
                                      ,type13_n
                                  );
                              type13_s = pair0.first();
                              bPVTNow = pair0.second();
                          }
                          diag._addAll(res.diag());
                      } else {
                          final List<MacroLike> single = Utils.newArrList(1); single.add(null);
                          type13_s = Utils.hashMap(Latency.ZERO, single);
                      }
                    if(type13_s.size() == 0) {
                      if(trace) L.trace("Constructed "+0+" new macros for stride " + stride);
                      return null;// quit generating for this stride
                    }
                    if(trace) L.trace("Constructed type13_s " + type13_s.size());

                    // compose the macro instance using the above MacroLike instances
                    for(final List<MacroLike> type1_l : type1_s.values()) {
                      for (final MacroLike type1 : type1_l) {
                        for(final List<MacroLike> type2_l : type2_s.values()) {
                          for (final MacroLike type2 : type2_l) {
                            for(final List<MacroLike> type3_l : type3_s.values()) {
                              for (final MacroLike type3 : type3_l) {
                                for(final List<MacroLike> type4_l : type4_s.values()) {
                                  for (final MacroLike type4 : type4_l) {
                                    for(final List<MacroLike> type5_l : type5_s.values()) {
                                      for (final MacroLike type5 : type5_l) {
                                        for(final List<MacroLike> type6_l : type6_s.values()) {
                                          for (final MacroLike type6 : type6_l) {
                                            for(final List<MacroLike> type7_l : type7_s.values()) {
                                              for (final MacroLike type7 : type7_l) {
                                                for(final List<MacroLike> type8_l : type8_s.values()) {
                                                  for (final MacroLike type8 : type8_l) {
                                                    for(final List<MacroLike> type9_l : type9_s.values()) {
                                                      for (final MacroLike type9 : type9_l) {
                                                        for(final List<MacroLike> type10_l : type10_s.values()) {
                                                          for (final MacroLike type10 : type10_l) {
                                                            for(final List<MacroLike> type11_l : type11_s.values()) {
                                                              for (final MacroLike type11 : type11_l) {
                                                                for(final List<MacroLike> type12_l : type12_s.values()) {
                                                                  for (final MacroLike type12 : type12_l) {
                                                                    for(final List<MacroLike> type13_l : type13_s.values()) {
                                                                      for (final MacroLike type13 : type13_l) {
                                                                        // Each composite records the context, every derived
                                                                        // value, the bank count, gateCount and, for each
                                                                        // slot, the chosen constituent and its count. It
                                                                        // then goes only into this worker's aggregator
                                                                        // through addToAggr, which also receives
                                                                        // worstPropVals and tidx.
                                                                        final MM_1K1L_A405 macro = 
                                                                            new MM_1K1L_A405(
                                                                                algoRunner
                                                                                , ax, f, w, b, n, y, yP, bP, p, r, l, 
                                                                                s, q, qP, numBanks, gateCount, type1
                                                                                , type1_n, type2, type2_n, type3, 
                                                                                type3_n, type4, type4_n, type5, 
                                                                                type5_n, type6, type6_n, type7, 
                                                                                type7_n, type8, type8_n, type9, 
                                                                                type9_n, type10, type10_n, type11, 
                                                                                type11_n, type12, type12_n, type13, 
                                                                                type13_n
                                                                            );
                                                                        // add macro to this thread's aggregator
                                                                        AlgoBase.addToAggr(ax, aggr, macro, propfn, worstPropVals, tidx);
                                                                      }
                                                                    }
                                                                  }
                                                                }
                                                              }
                                                            }
                                                          }
                                                        }
                                                      }
                                                    }
                                                  }
                                                }
                                              }
                                            }
                                          }
                                        }
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                    // Results leave through the worker's entries, not through the return value.
                    return null;
                  }
                });
                // Pairs the single closure with this task's own diag, which stays empty, so the
                // merge below appends nothing for it.
                return RV.of(closures, diag);
              }
            }));
          }
        }
      }
    }
    // suck in the closures
    { final Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter = rvFuts.iterator();
    // Waits on each preparation future in submission order, so closures keep bank-count order; a
    // task failure surfaces from get as an ExecutionException and ends the run.
    while(iter.hasNext()) {
      final Future<RV<List<fn1<Void,Integer>>>> fut = iter.next();
      // Removing each consumed future drops the list's reference to it as the loop goes.
      iter.remove();
      closures.addAll(fut.get().rv());
      // get on a completed future returns the same result again, so this reads the diag from the
      // value taken just above.
      diag._addAll(fut.get().diag());
    } }
    // distribute round-robin to each thread
    final List<List<fn1<Void,Integer>>> lClosures = Utils.newArrList(nt);
    { int k = 0; for(int i=0;i<nt;i++) lClosures.add(new ArrayList());
    // Round-robin spread: closure i goes to worker i mod nt. With nt = 3 and five closures, k runs
    // 0, 1, 2, 0, 1, so worker 0 gets closures 0 and 3, worker 1 gets 1 and 4, and worker 2 gets
    // 2.
    for (final fn1<Void,Integer> c : closures) {
      lClosures.get(k).add(c);
      k = (k+1)%nt;
    } }

    final List<Future<Void>> futs = Utils.newLinkedList();
    // One task per worker index is submitted to the same pool; each runs its closures one after
    // another with its fixed tidx, so no two tasks touch the same per-thread entries.
    for(int i=0;i<nt;i++) {
      // Copied into a final local so the anonymous Callable can capture it.
      final int tidx = i;
      final List<fn1<Void,Integer>> cs = lClosures.get(i);
      futs.add(es.submit(new Callable<Void>() {
        @Override
        public Void call() {
          // When there are fewer closures than nt, some workers get an empty list and return at
          // once.
          for(final fn1<Void,Integer> c : cs) c.invoke(tidx);
          return null;
        }
      }));
    }
    {
      // Blocks until every worker is done before merging; a worker failure rethrows here as an
      // ExecutionException, and the merge is then skipped.
      final Iterator<Future<Void>> iter = futs.iterator();
      while(iter.hasNext()) {
        final Future<Void> fut = iter.next();
        iter.remove();
        fut.get();
      }
    }

    // aggregate across threads
    for(final HashMap<Latency,Aggregator<MM_1K1L_A405>> agg : aggrs) {
      // Folds each worker's latency-keyed aggregators into the final one, in worker index order.
      addToAggr(ax,aggr,agg);
    }
    // Worker diagnostics come last, after the striding and preparation ones.
    for(final Diag d : diags) { diag._addAll(d); }
    // Converts the merged aggregators and all diagnostics into the returned latency-keyed lists.
    return aggrsToRes(aggr, diag);
  }

}

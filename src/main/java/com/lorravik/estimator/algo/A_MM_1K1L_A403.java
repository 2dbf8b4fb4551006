/*
 * Generates candidate MM_1K1L_A403 macros for an estimation context and caches them, grouped by
 * latency, by combining sub-macros from four dependency algorithms. getMacros first asks the
 * runner whether the context is allowed. It then reads a cache whose loader applies any
 * mode-specific AlgoConfig filter or merge before calling genMacrosByStriding. Generation walks
 * the bank counts from a strider, and for each accepted count builds one closure that requests
 * thirteen typed sub-macro sets, optionally prunes them, and forms every combination. The closures
 * are dealt round-robin to nt tasks on a pool created for that load. Each task writes only to the
 * aggregator, diagnostics and worst-value slot at its own index, and those slots are merged once
 * every task has finished.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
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
 * Results are keyed by AlgoContext. Instances built with a runner hold one cache and four
 * dependency handles, all fixed at construction and never reassigned.
 */
public final class A_MM_1K1L_A403 extends AlgoBase<MM_1K1L_A403> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_1K1L_A403.class);
  /**
   * Both levels are read once when the class loads, so changing the logger level later does not
   * switch trace or debug output on or off for this class.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Maps the caller's context to its latency-grouped macros and diagnostics, filled by the loader
   * set up in the runner constructor, so a context is generated again only if its entry is no
   * longer cached. Null for instances built without a runner.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1K1L_A403>>>> mem;
    
  /**
   * Sources of the sub-macros: A_CM_1R1W supplies types 1, 3, 4, 9 and 10, A_MM_1R2W_A63 types 2
   * and 8, A_CM_3R3W types 5, 6, 11 and 12, and A_CM_2R2W types 7 and 13.
   */
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;
  private final AlgoBase<MacroLike> A_MM_1R2W_A63_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_3R3W_INSTANCE;
  private final AlgoBase<MacroLike> A_CM_2R2W_INSTANCE;

  // instance without a runner: cache and dependency instances stay null
  public A_MM_1K1L_A403() {
    // getMacros relies on the cache set by the other constructor, while algoProps reads no fields
    // and works either way.
    super();
    this.mem = null;
    this.A_CM_1R1W_INSTANCE = null;
    this.A_MM_1R2W_A63_INSTANCE = null;
    this.A_CM_3R3W_INSTANCE = null;
    this.A_CM_2R2W_INSTANCE = null;
  }
  
  public A_MM_1K1L_A403(AlgoRunner algoRunner) {
    super(algoRunner);
    // On a cache miss the loader looks up a config for the context's mode, a and rdepth. A config
    // that rejects the context yields an empty map tagged ALGO_CONFIG_FILTERED and no generation.
    // Otherwise generation runs on the config's merged context. The entry is still stored under
    // the caller's original context, so later lookups with that context hit the result built from
    // the merged one.
    this.mem = this.algoRunner.newCache("A_MM_1K1L_A403", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1K1L_A403>>>>() {
      @Override
      public RV<HashMap<Latency, List<MM_1K1L_A403>>> load(AlgoContext ax) {
        AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
        // With no config for this mode the context is used unchanged.
        if(ac != null) {
          if(!ac.algoContextOk(ax)) {
            return RV.of(new HashMap<Latency, List<MM_1K1L_A403>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
          } else {
            ax = ac.mergedAlgoContext(ax);
          }
        }
        return genMacrosByStriding(ax);        
      }
    });
    // Looked up by the same names listed as deps in algoProps. The generation closures call
    // getMacros on these from pool threads, possibly from several at once.
    this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    this.A_MM_1R2W_A63_INSTANCE = algoRunner.getAlgoInstance("A_MM_1R2W_A63");
    this.A_CM_3R3W_INSTANCE = algoRunner.getAlgoInstance("A_CM_3R3W");
    this.A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
  }
  
  @Override
  protected AlgoProps algoProps() {
    final String name = "A_MM_1K1L_A403";
    final PortCapability pc = PortCapability.portCap("1K1L");
    final List<String> tags = Utils.<String>arrList("MT");
    // These four names match the dependency instances fetched in the runner constructor.
    final List<String> deps = Utils.<String>arrList("A_CM_1R1W", "A_MM_1R2W_A63", "A_CM_3R3W", "A_CM_2R2W");

    // Thirteen entries in the order of type1 through type13 in genMacrosByStriding, each naming
    // the port type of the dependency that fills that slot. Only the first carries the BASE role.
    // Reordering these without reordering the generation code would mismatch slots and types.
    final List<TypeProps> typeProps = 
      Utils.<TypeProps>arrList(
        new TypeProps("1R1W", new Roles("BASE")),
        new TypeProps("1R2W_A63", new Roles("UNDEFINED")),
        new TypeProps("1R1W", new Roles("UNDEFINED")),
        new TypeProps("1R1W", new Roles("UNDEFINED")),
        new TypeProps("3R3W", new Roles("UNDEFINED")),
        new TypeProps("3R3W", new Roles("UNDEFINED")),
        new TypeProps("2R2W", new Roles("UNDEFINED")),
        new TypeProps("1R2W_A63", new Roles("UNDEFINED")),
        new TypeProps("1R1W", new Roles("UNDEFINED")),
        new TypeProps("1R1W", new Roles("UNDEFINED")),
        new TypeProps("3R3W", new Roles("UNDEFINED")),
        new TypeProps("3R3W", new Roles("UNDEFINED")),
        new TypeProps("2R2W", new Roles("UNDEFINED"))
      );

    return new AlgoProps(name, pc, true, tags, deps, typeProps);
  }

  /**
   * Returns the macros for the given context grouped by latency, taken from the cache.
   * If the runner does not allow this algo for the context, returns an empty map with its diagnostics.
   */
  @Override
  public RV<HashMap<Latency, List<MM_1K1L_A403>>> getMacros(AlgoContext ax) {
    // Permission is checked before the cache, so a disallowed context never triggers generation or
    // creates a cache entry. Any diagnostic at all counts as a refusal and is returned with an
    // empty map.
    Diag allowed = algoRunner.isAllowed(ax, this);
    if(!allowed.hasNothing()) {
      return RV.<HashMap<Latency, List<MM_1K1L_A403>>>of(new HashMap<Latency, List<MM_1K1L_A403>>(), allowed);
    } else {
      // getUnchecked runs the loader on a miss, and a loader failure reaches the caller as an
      // unchecked exception.
      return mem.getUnchecked(ax);
    }
  }

  /**
   * Each cache load gets its own pool, plus the thread count nt that sizes the per-thread state in
   * the worker method. The pool is shut down in finally on success or failure, so no pool threads
   * are left running after the load. Checked exceptions, such as ExecutionException from a future,
   * are rethrown unchecked via Throwables.propagate, and runtime exceptions pass through as they
   * are.
   */
  private RV<HashMap<Latency, List<MM_1K1L_A403>>> genMacrosByStriding(AlgoContext ax) {
    Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try {
      RV<HashMap<Latency, List<MM_1K1L_A403>>> ret = genMacrosByStriding(ax, es, nt);
      return ret;
    } catch(Exception e) {
      throw Throwables.propagate(e);
    } finally {
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  /**
   * Runs in two phases on the same pool. First, one task per accepted bank count returns a single
   * closure and a diagnostic; these tasks finish quickly because the closure's work is deferred.
   * Second, the closures are dealt round-robin into nt lists, and task i invokes its list with
   * index i, so each closure writes only to slot i of the per-thread aggregators, diagnostics and
   * worst values. Only after every task completes are the slots merged into _aggr and _diag.
   */
  private RV<HashMap<Latency, List<MM_1K1L_A403>>> genMacrosByStriding(
                                                       AlgoContext ax,
                                                       final ExecutorService es,
                                                       final int nt) throws Exception {
    Frequency f = ax.f; Words w = ax.w; Bits b = ax.b; boolean efopt = ax.efopt;
    final AlgoContext _ax = ax;
    // propFn comes from the context's c and is handed to addToAggr with every macro built below.
    final fn1<Object, MM_1K1L_A403> propFn = ax.c.getPropFn((MM_1K1L_A403)null, true);
    final Frequency _f = f;
    final Words _w = w; final Bits _b = b; final boolean _efopt = efopt;
    // _aggr and _diag hold the merged result. The closures never touch them, because inside each
    // closure those names are shadowed by the slot for its thread index.
    final HashMap<Latency, Aggregator<MM_1K1L_A403>> _aggr = Utils.newHashMap();
    final Diag _diag = Diag.NEW_EMPTY();
    // Every slot is created up front, so the running tasks only read these lists by index and
    // never resize them while other threads use them.
    final List<HashMap<Latency, Aggregator<MM_1K1L_A403>>> _aggrs = 
      Utils.<HashMap<Latency, Aggregator<MM_1K1L_A403>>>newArrList(nt);
    for(int i = 0; i < nt; i++) {
      _aggrs.add(new HashMap<Latency, Aggregator<MM_1K1L_A403>>());
    }
    final List<Diag> _diags = Utils.<Diag>newArrList(nt);
    for(int i = 0; i < nt; i++) {
      _diags.add(Diag.NEW_EMPTY());
    }
    // Each index starts at ax.c.propMaxVal(). The list and the index go to addToAggr with each
    // macro, and a closure reads its slot once at its start as the pruning bound.
    final List<Object> _worstPropVals =
      Utils.<Object>newArrList(nt);
    for(int i = 0; i < nt; i++) {
      _worstPropVals.add(ax.c.propMaxVal());
    }
    // _closures gathers phase-one results in submission order. _futs is a linked list so each
    // future can be dropped as soon as it is consumed.
    List<fn1<Void, Integer>> _closures = Utils.<fn1<Void, Integer>>newArrList();
    List<Future<RV<List<fn1<Void, Integer>>>>> _futs = Utils.<Future<RV<List<fn1<Void, Integer>>>>>newLinkedList();

    // This block runs exactly once. It scopes the derived widths and depths that all strides
    // share.
    for(int TEMP = 0; TEMP < 1; TEMP++) {
      // Derived from w and b before striding. If lg(w) gives 10, then y is 10 bits, l is 10 × 4 =
      // 40 bits and s is 11 bits, while r is lg of the 4-bit p. yP and bP add AlgoUtils.ECC_BITS
      // to y and b.
      Bits y = AlgoUtils.bits(AlgoUtils.lg(w));
      Bits yP = ArithUtils.add(y, AlgoUtils.ECC_BITS(y));
      Bits bP = ArithUtils.add(b, AlgoUtils.ECC_BITS(b));
      Bits p = AlgoUtils.bits(4);
      Bits r = AlgoUtils.bits(AlgoUtils.lg(p));
      Bits l = AlgoUtils.bits(ArithUtils.mult(AlgoUtils.bits(AlgoUtils.lg(w)), p));
      Bits s = AlgoUtils.bits(ArithUtils.add(AlgoUtils.lg(w), 1));
      // q and qP are fixed depths of 1 and 32 words, used by types 3–7 and 9–13 respectively. wP
      // halves w, so a w of 1024 words gives 512, and wP is the depth requested for type1.
      Words q = AlgoUtils.words(1);
      Words qP = AlgoUtils.words(32);
      Words wP = AlgoUtils.words(ArithUtils.div(w, 2));
      // The strider yields the bank counts allowed for these bounds. Its diagnostics are kept even
      // if no count survives the filter below.
      BankCountStrider n_s = new BankCountStrider(1, 1);
      RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
      _diag._addAll(n_strides.diag());
      for(BankCount n : n_strides.rv()) {
        final NumBanks numBanks = new NumBanks(n);
        // Counts that the context's bank-count limit rejects are skipped before any work is
        // submitted. The message is added once per rejected count.
        if(!ax.bcl.accepts(numBanks)) {
          _diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }
      
        // Final copies are captured by the anonymous classes below. Only _n, numBanks and
        // gateCount differ from one stride to the next.
        final Bits _y = y; final Bits _yP = yP; final Bits _bP = bP;
        final Bits _p = p; final Bits _r = r; final Bits _l = l; final Bits _s = s;
        final Words _q = q; final Words _qP = qP; final Words _wP = wP;

        final BankCount _n = n;
        // Linear in n, b and b·f, scaled by 2.4. With D(n) = 1 and D(b) = 64 the inner sum is
        // 1535.1794 + 36.50803 + 3886.1516 + 78.0749 = 5535.9139 plus 3.9377 per unit of D(f),
        // giving about 13286.19 + 9.45·D(f).
        final Double gateCount = ArithUtils.mult(2.4, ArithUtils.add(ArithUtils.add(ArithUtils.add(ArithUtils.add(1535.1794, ArithUtils.mult(36.50803, AlgoUtils.D(n))), ArithUtils.mult(60.721119, AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))), ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));

        // The submitted task does no generation. It only wraps the closure below with an empty
        // diagnostic, so phase one returns quickly and the heavy work is spread by thread index in
        // phase two.
        _futs.add(es.<RV<List<fn1<Void, Integer>>>>submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
            public RV<List<fn1<Void, Integer>>> call() {
              List<fn1<Void, Integer>> _closures = Utils.<fn1<Void, Integer>>newArrList();
              Diag _diag = Diag.NEW_EMPTY();
              _closures.add(new fn1<Void, Integer>() {
                  // Invoked with the index of the phase-two task that owns it. _aggr, _diag and
                  // _worstPropVal here are that index's slots, so closures running on other
                  // indexes never share them.
                  public Void invoke(Integer _tidx) {
                    HashMap<Latency, Aggregator<MM_1K1L_A403>> _aggr = _aggrs.get(_tidx);
                    Diag _diag = _diags.get(_tidx);
                    Object _worstPropVal = _worstPropVals.get(_tidx);
                    // A running value passed through each pruning call below in type order. With
                    // efopt off it stays at propZeroVal and is never read.
                    Object _bPVTNow = _ax.c.propZeroVal();
                    String stride = "";
                    // The summary string is built only when debug logging is on; otherwise _stride
                    // stays empty in the trace messages.
                    if(debug) {
                      stride = Utils.summaries(_f, _w, _b, _n, _y, _yP, _bP, _p, _r, _l, _s, _q, _qP, _wP, numBanks, gateCount).toString();
                      L.debug("Generating one stride for params: " + stride);
                    }
                    final String _stride = stride;
                    HashMap<Latency, List<MacroLike>> type1_s = null;
                    // type1 has count 2, and every other type has count 1. Each count goes both to
                    // the pruning call and to the macro constructor with its sub-macro.
                    final int type1_n = 2;
                    if(type1_n != 0) {
                      // type1 asks A_CM_1R1W for wP words of yP bits at frequency f, under its own
                      // roles.
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_CM_1R1W_INSTANCE.getMacros(
                                                         _ax.assocFWB_A_CM(
                                                                                              _f, _wP, _yP, MM_1K1L_A403.type1_roles
                                                                                              )
                                                         );
                      type1_s = rv.rv();
                      // With efopt on, the helper returns a possibly smaller map and the running
                      // value to pass to the next type's pruning call.
                      if(_efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, 
                                                                                                                       _bPVTNow, 
                                                                                                                       _worstPropVal, 
                                                                                                                       type1_s,
                                                                                                                       type1_n);
                        type1_s = pair.first();
                        _bPVTNow = pair.second();
                      }
                      // The dependency's diagnostics go to this thread's slot whether or not
                      // pruning ran.
                      _diag._addAll(rv.diag());
                    } else {
                      // A zero count would give a one-entry map holding null under Latency.ZERO,
                      // so the cross product still iterates once for that type. With the constant
                      // counts here this branch is not taken.
                      List<MacroLike> __l = Utils.<MacroLike>newArrList(1);
                      __l.add(null);
                      type1_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, __l);
                    }
                    // An empty map means no sub-macro of this type, so the stride yields nothing
                    // and the remaining dependencies are not queried. Only the key count is
                    // checked: a latency mapped to an empty list passes here but adds no
                    // combination below.
                    if(type1_s.size() == 0) {
                      if(trace)  L.trace("Constructed 0 new macros for stride " + _stride); 
                      return null;
                    } else if(trace) L.trace("Constructed type1_s " + type1_s.size());
                    HashMap<Latency, List<MacroLike>> type2_s = null;
                    final int type2_n = 1;
                    if(type2_n != 0) {
                      // type2 and type8 are the only types whose context carries numBanks. type2
                      // asks for w words of ECC-widened bP bits.
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_MM_1R2W_A63_INSTANCE.getMacros(
                                                                 _ax.assocFWB_A_MM(
                                                                                                      _f, _w, _bP, MM_1K1L_A403.type2_roles, numBanks
                                                                                                      )
                                                                 );
                      type2_s = rv.rv();
                      if(_efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, 
                                                                                                                       _bPVTNow, 
                                                                                                                       _worstPropVal, 
                                                                                                                       type2_s,
                                                                                                                       type2_n);
                        type2_s = pair.first();
                        _bPVTNow = pair.second();
                      }
                      _diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> __l = Utils.<MacroLike>newArrList(1);
                      __l.add(null);
                      type2_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, __l);
                    }
                    if(type2_s.size() == 0) {
                      if(trace)  L.trace("Constructed 0 new macros for stride " + _stride); 
                      return null;
                    } else if(trace) L.trace("Constructed type2_s " + type2_s.size());
                    HashMap<Latency, List<MacroLike>> type3_s = null;
                    final int type3_n = 1;
                    if(type3_n != 0) {
                      // Types 3 and 4 request the same 1R1W shape, q words of r bits, under
                      // different roles, so each is fetched and pruned on its own.
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_CM_1R1W_INSTANCE.getMacros(
                                                         _ax.assocFWB_A_CM(
                                                                                              _f, _q, _r, MM_1K1L_A403.type3_roles
                                                                                              )
                                                         );
                      type3_s = rv.rv();
                      if(_efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, 
                                                                                                                       _bPVTNow, 
                                                                                                                       _worstPropVal, 
                                                                                                                       type3_s,
                                                                                                                       type3_n);
                        type3_s = pair.first();
                        _bPVTNow = pair.second();
                      }
                      _diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> __l = Utils.<MacroLike>newArrList(1);
                      __l.add(null);
                      type3_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, __l);
                    }
                    if(type3_s.size() == 0) {
                      if(trace)  L.trace("Constructed 0 new macros for stride " + _stride); 
                      return null;
                    } else if(trace) L.trace("Constructed type3_s " + type3_s.size());
                    HashMap<Latency, List<MacroLike>> type4_s = null;
                    final int type4_n = 1;
                    if(type4_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_CM_1R1W_INSTANCE.getMacros(
                                                         _ax.assocFWB_A_CM(
                                                                                              _f, _q, _r, MM_1K1L_A403.type4_roles
                                                                                              )
                                                         );
                      type4_s = rv.rv();
                      if(_efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, 
                                                                                                                       _bPVTNow, 
                                                                                                                       _worstPropVal, 
                                                                                                                       type4_s,
                                                                                                                       type4_n);
                        type4_s = pair.first();
                        _bPVTNow = pair.second();
                      }
                      _diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> __l = Utils.<MacroLike>newArrList(1);
                      __l.add(null);
                      type4_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, __l);
                    }
                    if(type4_s.size() == 0) {
                      if(trace)  L.trace("Constructed 0 new macros for stride " + _stride); 
                      return null;
                    } else if(trace) L.trace("Constructed type4_s " + type4_s.size());
                    HashMap<Latency, List<MacroLike>> type5_s = null;
                    final int type5_n = 1;
                    if(type5_n != 0) {
                      // Types 5 and 6 are 3R3W with q words at widths s and l, and type7 is 2R2W
                      // with q words of l bits.
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_CM_3R3W_INSTANCE.getMacros(
                                                         _ax.assocFWB_A_CM(
                                                                                              _f, _q, _s, MM_1K1L_A403.type5_roles
                                                                                              )
                                                         );
                      type5_s = rv.rv();
                      if(_efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, 
                                                                                                                       _bPVTNow, 
                                                                                                                       _worstPropVal, 
                                                                                                                       type5_s,
                                                                                                                       type5_n);
                        type5_s = pair.first();
                        _bPVTNow = pair.second();
                      }
                      _diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> __l = Utils.<MacroLike>newArrList(1);
                      __l.add(null);
                      type5_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, __l);
                    }
                    if(type5_s.size() == 0) {
                      if(trace)  L.trace("Constructed 0 new macros for stride " + _stride); 
                      return null;
                    } else if(trace) L.trace("Constructed type5_s " + type5_s.size());
                    HashMap<Latency, List<MacroLike>> type6_s = null;
                    final int type6_n = 1;
                    if(type6_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_CM_3R3W_INSTANCE.getMacros(
                                                         _ax.assocFWB_A_CM(
                                                                                              _f, _q, _l, MM_1K1L_A403.type6_roles
                                                                                              )
                                                         );
                      type6_s = rv.rv();
                      if(_efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, 
                                                                                                                       _bPVTNow, 
                                                                                                                       _worstPropVal, 
                                                                                                                       type6_s,
                                                                                                                       type6_n);
                        type6_s = pair.first();
                        _bPVTNow = pair.second();
                      }
                      _diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> __l = Utils.<MacroLike>newArrList(1);
                      __l.add(null);
                      type6_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, __l);
                    }
                    if(type6_s.size() == 0) {
                      if(trace)  L.trace("Constructed 0 new macros for stride " + _stride); 
                      return null;
                    } else if(trace) L.trace("Constructed type6_s " + type6_s.size());
                    HashMap<Latency, List<MacroLike>> type7_s = null;
                    final int type7_n = 1;
                    if(type7_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_CM_2R2W_INSTANCE.getMacros(
                                                         _ax.assocFWB_A_CM(
                                                                                              _f, _q, _l, MM_1K1L_A403.type7_roles
                                                                                              )
                                                         );
                      type7_s = rv.rv();
                      if(_efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, 
                                                                                                                       _bPVTNow, 
                                                                                                                       _worstPropVal, 
                                                                                                                       type7_s,
                                                                                                                       type7_n);
                        type7_s = pair.first();
                        _bPVTNow = pair.second();
                      }
                      _diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> __l = Utils.<MacroLike>newArrList(1);
                      __l.add(null);
                      type7_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, __l);
                    }
                    if(type7_s.size() == 0) {
                      if(trace)  L.trace("Constructed 0 new macros for stride " + _stride); 
                      return null;
                    } else if(trace) L.trace("Constructed type7_s " + type7_s.size());
                    HashMap<Latency, List<MacroLike>> type8_s = null;
                    final int type8_n = 1;
                    if(type8_n != 0) {
                      // type8 asks the same algorithm as type2 for w words, but at yP bits instead
                      // of bP.
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_MM_1R2W_A63_INSTANCE.getMacros(
                                                                 _ax.assocFWB_A_MM(
                                                                                                      _f, _w, _yP, MM_1K1L_A403.type8_roles, numBanks
                                                                                                      )
                                                                 );
                      type8_s = rv.rv();
                      if(_efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, 
                                                                                                                       _bPVTNow, 
                                                                                                                       _worstPropVal, 
                                                                                                                       type8_s,
                                                                                                                       type8_n);
                        type8_s = pair.first();
                        _bPVTNow = pair.second();
                      }
                      _diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> __l = Utils.<MacroLike>newArrList(1);
                      __l.add(null);
                      type8_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, __l);
                    }
                    if(type8_s.size() == 0) {
                      if(trace)  L.trace("Constructed 0 new macros for stride " + _stride); 
                      return null;
                    } else if(trace) L.trace("Constructed type8_s " + type8_s.size());
                    HashMap<Latency, List<MacroLike>> type9_s = null;
                    final int type9_n = 1;
                    if(type9_n != 0) {
                      // Types 9 to 13 repeat the shapes of types 3 to 7 with depth qP in place of
                      // q.
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_CM_1R1W_INSTANCE.getMacros(
                                                         _ax.assocFWB_A_CM(
                                                                                              _f, _qP, _r, MM_1K1L_A403.type9_roles
                                                                                              )
                                                         );
                      type9_s = rv.rv();
                      if(_efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, 
                                                                                                                       _bPVTNow, 
                                                                                                                       _worstPropVal, 
                                                                                                                       type9_s,
                                                                                                                       type9_n);
                        type9_s = pair.first();
                        _bPVTNow = pair.second();
                      }
                      _diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> __l = Utils.<MacroLike>newArrList(1);
                      __l.add(null);
                      type9_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, __l);
                    }
                    if(type9_s.size() == 0) {
                      if(trace)  L.trace("Constructed 0 new macros for stride " + _stride); 
                      return null;
                    } else if(trace) L.trace("Constructed type9_s " + type9_s.size());
                    HashMap<Latency, List<MacroLike>> type10_s = null;
                    final int type10_n = 1;
                    if(type10_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_CM_1R1W_INSTANCE.getMacros(
                                                         _ax.assocFWB_A_CM(
                                                                                              _f, _qP, _r, MM_1K1L_A403.type10_roles
                                                                                              )
                                                         );
                      type10_s = rv.rv();
                      if(_efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, 
                                                                                                                       _bPVTNow, 
                                                                                                                       _worstPropVal, 
                                                                                                                       type10_s,
                                                                                                                       type10_n);
                        type10_s = pair.first();
                        _bPVTNow = pair.second();
                      }
                      _diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> __l = Utils.<MacroLike>newArrList(1);
                      __l.add(null);
                      type10_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, __l);
                    }
                    if(type10_s.size() == 0) {
                      if(trace)  L.trace("Constructed 0 new macros for stride " + _stride); 
                      return null;
                    } else if(trace) L.trace("Constructed type10_s " + type10_s.size());
                    HashMap<Latency, List<MacroLike>> type11_s = null;
                    final int type11_n = 1;
                    if(type11_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_CM_3R3W_INSTANCE.getMacros(
                                                         _ax.assocFWB_A_CM(
                                                                                              _f, _qP, _s, MM_1K1L_A403.type11_roles
                                                                                              )
                                                         );
                      type11_s = rv.rv();
                      if(_efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, 
                                                                                                                       _bPVTNow, 
                                                                                                                       _worstPropVal, 
                                                                                                                       type11_s,
                                                                                                                       type11_n);
                        type11_s = pair.first();
                        _bPVTNow = pair.second();
                      }
                      _diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> __l = Utils.<MacroLike>newArrList(1);
                      __l.add(null);
                      type11_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, __l);
                    }
                    if(type11_s.size() == 0) {
                      if(trace)  L.trace("Constructed 0 new macros for stride " + _stride); 
                      return null;
                    } else if(trace) L.trace("Constructed type11_s " + type11_s.size());
                    HashMap<Latency, List<MacroLike>> type12_s = null;
                    final int type12_n = 1;
                    if(type12_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_CM_3R3W_INSTANCE.getMacros(
                                                         _ax.assocFWB_A_CM(
                                                                                              _f, _qP, _l, MM_1K1L_A403.type12_roles
                                                                                              )
                                                         );
                      type12_s = rv.rv();
                      if(_efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, 
                                                                                                                       _bPVTNow, 
                                                                                                                       _worstPropVal, 
                                                                                                                       type12_s,
                                                                                                                       type12_n);
                        type12_s = pair.first();
                        _bPVTNow = pair.second();
                      }
                      _diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> __l = Utils.<MacroLike>newArrList(1);
                      __l.add(null);
                      type12_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, __l);
                    }
                    if(type12_s.size() == 0) {
                      if(trace)  L.trace("Constructed 0 new macros for stride " + _stride); 
                      return null;
                    } else if(trace) L.trace("Constructed type12_s " + type12_s.size());
                    HashMap<Latency, List<MacroLike>> type13_s = null;
                    final int type13_n = 1;
                    if(type13_n != 0) {
                      RV<HashMap<Latency, List<MacroLike>>> rv =
                        A_CM_2R2W_INSTANCE.getMacros(
                                                         _ax.assocFWB_A_CM(
                                                                                              _f, _qP, _l, MM_1K1L_A403.type13_roles
                                                                                              )
                                                         );
                      type13_s = rv.rv();
                      if(_efopt) {
                        Utils.Pair<HashMap<Latency, List<MacroLike>>, Object> pair = removeWorserTypesNCalcBestPropVal(_ax.c, 
                                                                                                                       _bPVTNow, 
                                                                                                                       _worstPropVal, 
                                                                                                                       type13_s,
                                                                                                                       type13_n);
                        type13_s = pair.first();
                        _bPVTNow = pair.second();
                      }
                      _diag._addAll(rv.diag());
                    } else {
                      List<MacroLike> __l = Utils.<MacroLike>newArrList(1);
                      __l.add(null);
                      type13_s = Utils.<Latency, List<MacroLike>>hashMap(Latency.ZERO, __l);
                    }
                    if(type13_s.size() == 0) {
                      if(trace)  L.trace("Constructed 0 new macros for stride " + _stride); 
                      return null;
                    } else if(trace) L.trace("Constructed type13_s " + type13_s.size());
                    // Forms every combination across the thirteen maps, over all latencies and all
                    // members of each. The count per stride is the product of the member totals,
                    // so if each map held 2 members a stride would yield 2^13 = 8192 macros.
                    for(List<MacroLike> type1_l : type1_s.values()) {for(MacroLike type1 : type1_l) {
                    for(List<MacroLike> type2_l : type2_s.values()) {for(MacroLike type2 : type2_l) {
                    for(List<MacroLike> type3_l : type3_s.values()) {for(MacroLike type3 : type3_l) {
                    for(List<MacroLike> type4_l : type4_s.values()) {for(MacroLike type4 : type4_l) {
                    for(List<MacroLike> type5_l : type5_s.values()) {for(MacroLike type5 : type5_l) {
                    for(List<MacroLike> type6_l : type6_s.values()) {for(MacroLike type6 : type6_l) {
                    for(List<MacroLike> type7_l : type7_s.values()) {for(MacroLike type7 : type7_l) {
                    for(List<MacroLike> type8_l : type8_s.values()) {for(MacroLike type8 : type8_l) {
                    for(List<MacroLike> type9_l : type9_s.values()) {for(MacroLike type9 : type9_l) {
                    for(List<MacroLike> type10_l : type10_s.values()) {for(MacroLike type10 : type10_l) {
                    for(List<MacroLike> type11_l : type11_s.values()) {for(MacroLike type11 : type11_l) {
                    for(List<MacroLike> type12_l : type12_s.values()) {for(MacroLike type12 : type12_l) {
                    for(List<MacroLike> type13_l : type13_s.values()) {for(MacroLike type13 : type13_l) {
                    // Each macro receives the stride's shared parameters plus every sub-macro with
                    // its count, in type order.
                    MM_1K1L_A403 macro = new MM_1K1L_A403(
                                                                 algoRunner,
                                                                 _ax,
                                                                 _f, _w, _b, _n, _y,
                                                                 _yP, _bP, _p, _r, _l, _s, _q,
                                                                 _qP, _wP, numBanks, gateCount,
                                                                 type1, type1_n, type2,
                                                                 type2_n, type3, type3_n, type4,
                                                                 type4_n, type5, type5_n, type6,
                                                                 type6_n, type7, type7_n, type8,
                                                                 type8_n, type9, type9_n, type10,
                                                                 type10_n, type11, type11_n,
                                                                 type12, type12_n, type13, type13_n
                                                                 );
                    // Adds to this thread's aggregator only. _tidx picks the worst-value slot that
                    // goes with it.
                    AlgoBase.addToAggr(_ax, _aggr, macro, propFn, _worstPropVals, _tidx);
                    }}
                    }}
                    }}
                    }}
                    }}
                    }}
                    }}
                    }}
                    }}
                    }}
                    }}
                    }}
                    }}
                    // The result lives in the aggregators; the return value is ignored by the
                    // phase-two task.
                    return null;
                  }
                });
              
              // Returns the single closure with the task's diagnostic, which is still empty.
              // Dependency diagnostics are added to per-thread slots when the closure later runs.
              return RV.<List<fn1<Void, Integer>>>of(_closures, _diag);
            }
          }));
      }
    }
    
    // Waits for phase one in submission order. get blocks until a task finishes and rethrows any
    // failure wrapped in ExecutionException, and the second get on the same future returns the
    // same completed result.
    Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = _futs.iterator();
    while(iter.hasNext()) {
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      _closures.addAll(fut.get().rv());
      _diag._addAll(fut.get().diag());
    }
    // Closures are dealt round-robin: with nt 3 and closures c0 to c4 the lists are {c0, c3}, {c1,
    // c4} and {c2}. Because k wraps modulo nt, nt must be at least 1 once any closure exists. When
    // there are fewer closures than threads, some lists stay empty and their tasks do nothing.
    List<List<fn1<Void, Integer>>> lClosures = Utils.<List<fn1<Void, Integer>>>newArrList(nt);
    int k = 0;
    for(int i = 0; i < nt; i++) {
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    }
    for(fn1<Void, Integer> c : _closures) {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }
    // One task per index. tidx is fixed for each task, and that keeps each slot written by a
    // single thread.
    List<Future<Void>> futs = Utils.<Future<Void>>newLinkedList();
    for(int i = 0; i < nt; i++) {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs.add(es.<Void>submit(new Callable<Void>() {
          public Void call() {
            for(fn1<Void, Integer> c : cs) {
              c.invoke(tidx);
            }
            return null;
          }
        }));
    }
    // Every task must finish before merging, because the per-thread aggregators and diagnostics
    // are read next. Per the java.util.concurrent contract, a task's writes happen-before the
    // return from its get, so the merge sees them.
    Iterator<Future<Void>> iter1 = futs.iterator();
    while(iter1.hasNext()) {
      Future<Void> fut = iter1.next();
      iter1.remove();
      fut.get();
    }
    // Merges every thread's aggregator into _aggr under ax, then folds in each thread's
    // diagnostics, before aggrsToRes forms the returned latency map.
    for(HashMap<Latency, Aggregator<MM_1K1L_A403>> _a : _aggrs) {
      addToAggr(ax, _aggr, _a);
    }
    for(Diag _d : _diags) {
      _diag._addAll(_d);
    }

    return aggrsToRes(_aggr, _diag);
  }

}

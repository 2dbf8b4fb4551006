/*
 * Builds the candidate memory macros of a 1R1W construction assembled from seven sub macros, which
 * it takes from two other algorithms, A_CM_1R1W and A_CM_2R2W. For each accepted bank count stride
 * it forms every combination of them and groups the results by latency. getMacros first asks the
 * runner whether the context is allowed, then answers from a per-context cache whose loader
 * applies any mode-specific algorithm config before generating. Generation runs on a fresh thread
 * pool in two phases: one task per stride packages a closure, then the closures are dealt
 * round-robin to nt workers. Each closure writes to the aggregator, diagnostics and worst-value
 * slot chosen by its worker index, and these are merged only after every worker finishes.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.bits;
import static com.lorravik.estimator.algo.common.AlgoUtils.lg;
import static com.lorravik.estimator.algo.common.AlgoUtils.words;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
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
 * The runner field and the helpers addToAggr, aggrsToRes and removeWorserTypesNCalcBestPropVal are
 * neither declared nor statically imported here, so they come from AlgoBase.
 */
public final class A_MM_1R1W_A418 extends AlgoBase<MM_1R1W_A418>
{
  private static final Logger L = LoggerFactory.getLogger(A_MM_1R1W_A418.class);
  /**
   * The level flags are read once when the class loads, so changing the logger level later does
   * not turn trace or debug output in this class on or off.
   */
  private static final boolean trace = L.isTraceEnabled();
  private static final boolean debug = L.isDebugEnabled();

  /**
   * Keyed by the context exactly as passed to getMacros, not by the merged context the loader may
   * derive, so two contexts that merge to the same config still occupy separate entries. Filtered
   * contexts are cached too, as empty maps carrying ALGO_CONFIG_FILTERED.
   */
  private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A418>>>> mem;

  // Sub algorithm instances used by this algorithm
  private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE, A_CM_2R2W_INSTANCE;

  // Constructs an instance without a runner; no cache and no sub algorithms.
  public A_MM_1R1W_A418()
  {
    // Because mem and both sub algorithm fields stay null, getMacros and the generator, which
    // dereference them, need an instance built with the runner constructor; this one only serves
    // calls such as algoProps that touch neither.
    super();
    this.mem = null;
    this.A_CM_1R1W_INSTANCE = this.A_CM_2R2W_INSTANCE = null;
  }

  /**
   * Builds the cache and looks up the two sub algorithms the generator queries; the names fetched
   * here match the deps declared in algoProps.
   */
  public A_MM_1R1W_A418(AlgoRunner algoRunner)
  {
    super(algoRunner);

    // Create a mem cache for top level algorithm queries, so that
    // repeated queries can be answered efficiently.
    this.mem = this.algoRunner.newCache("A_MM_1R1W_A418", false,
                                        new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R1W_A418>>>>() {
                                          @Override
                                          public RV<HashMap<Latency, List<MM_1R1W_A418>>> load(AlgoContext _ax)
                                          {
                                            // Apply the algo-specific configuration for this context, if any.
                                            AlgoContext ax = _ax;
                                            // The config is chosen by the context's mode, a and
                                            // rdepth; a null result means no override applies and
                                            // the context is used as given.
                                            AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                                            if(ac != null)
                                            {
                                              // A context the config rejects yields an empty
                                              // latency map with the ALGO_CONFIG_FILTERED
                                              // diagnostic and no generation at all; since this is
                                              // the loader's return value, the empty answer is
                                              // cached for that context.
                                              if(ac.algoContextOk(ax) == false)
                                              {
                                                return RV.of(new HashMap<Latency, List<MM_1R1W_A418>>(), Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                                              }

                                              // Only the local variable is replaced: generation
                                              // runs on the merged context while the cache entry
                                              // stays keyed by the original one.
                                              ax = ac.mergedAlgoContext(ax);
                                            }

                                            // Runs on the thread that queried the cache, which
                                            // waits until the whole generation, including its own
                                            // thread pool, has completed.
                                            return A_MM_1R1W_A418.this.genMacrosByStriding(ax);
                                          }
                                        });
    // Sub algorithm instances are obtained through the AlgoRunner.
    this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    // Both instances are typed as MacroLike algorithms, so the generator handles their results as
    // MacroLike values rather than concrete macro types.
    this.A_CM_2R2W_INSTANCE = algoRunner.getAlgoInstance("A_CM_2R2W");
  }

  /**
   * Declares the name, base port capability, tag, dependencies and the role layout of the seven
   * sub macro slots.
   */
  @Override
  protected AlgoProps algoProps()
  {
    // Same as the class name.
    String name = "A_MM_1R1W_A418";

    // Port capability of the base macro.
    PortCapability pc = PortCapability.portCap("1R1W");
    List<String> tags = Utils.arrList("MT");
    List<String> deps = Utils.arrList("A_CM_1R1W",
                                      "A_CM_2R2W");

    // One entry per sub macro slot, in the order type1 to type7 used by the generator: four 1R1W
    // slots, two 2R2W slots, then one 1R1W slot, matching the sub algorithm each slot queries.
    // Only the first slot is marked BASE; keep this list in step if slots are added, removed or
    // reordered.
    List<TypeProps> typeProps = Utils.arrList(new TypeProps("1R1W", new Roles("BASE")),
                                              new TypeProps("1R1W", new Roles("UNDEFINED")),
                                              new TypeProps("1R1W", new Roles("UNDEFINED")),
                                              new TypeProps("1R1W", new Roles("UNDEFINED")),
                                              new TypeProps("2R2W", new Roles("UNDEFINED")),
                                              new TypeProps("2R2W", new Roles("UNDEFINED")),
                                              new TypeProps("1R1W", new Roles("UNDEFINED")));
    return new AlgoProps(name, pc,
                         // built from other algorithms' macros
                         true,
                         tags,
                         deps,
                         typeProps);
  }

  // Returns the macros of this algorithm for the given context, mapped by latency.
  @Override
  public RV<HashMap<Latency, List<MM_1R1W_A418>>> getMacros(AlgoContext ax)
  {
    // A non-empty Diag from the runner means the context is not allowed for this algorithm; that
    // reason comes back with an empty map and, unlike config filtering, is not stored in the
    // cache.
    Diag allowed = this.algoRunner.isAllowed(ax, this);

    if(allowed.hasNothing() == false)
    {
      return RV.of(new HashMap<Latency, List<MM_1R1W_A418>>(), allowed);
    }

    // On a miss this runs the loader above synchronously; an exception thrown by the generation
    // reaches the caller wrapped by Guava's cache.
    return this.mem.getUnchecked(ax);
  }

  // Runs the generation on a freshly created thread pool, shut down afterwards.
  private RV<HashMap<Latency, List<MM_1R1W_A418>>> genMacrosByStriding(AlgoContext ax)
  {
    // The helper returns both the pool and its thread count nt; nt sizes the per-thread lists and
    // sets how many worker tasks phase two submits.
    Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
    ExecutorService es = pair.first();
    int nt = pair.second();
    try
    {
      RV<HashMap<Latency, List<MM_1R1W_A418>>> ret = this.genMacrosByStriding(ax, es, nt);
      return ret;
    }
    catch(Exception e)
    {
      // Throwables.propagate rethrows a RuntimeException or Error unchanged and wraps a checked
      // one, such as the ExecutionException from a failed future, in a RuntimeException.
      throw Throwables.propagate(e);
    }
    finally
    {
      // The pool is created per call, so shutting it down in finally releases it whether
      // generation returns or throws.
      AlgoRunnerUtils.shutdownPool(es);
    }
  }

  /**
   * Phase one walks the bank count strides on the calling thread and submits one task per accepted
   * stride; each task returns a single closure. Phase two deals those closures to nt workers, and
   * each closure queries the seven sub macro sets and adds every combination to its worker's
   * aggregator. Exceptions from either phase surface through Future.get.
   */
  private RV<HashMap<Latency, List<MM_1R1W_A418>>> genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception
  {
    // ///////////////////////////////////////////////////////////////////////////////////
    // // Brief summary of common config parameters
    // ///////////////////////////////////////////////////////////////////////////////////
    // Frequency f -- The target frequency for running this memory instance.
    // Words w -- number of words in this memory instance
    // Bits b -- number of bits per word.
    // boolean efopt -- true ==> prune worse sub macros while they are collected.
    Frequency f = ax.f;
    // f, w and b are passed unchanged into every macro built here; w and b also set the derived
    // widths below.
    Words w = ax.w;
    Bits b = ax.b;
    // efopt decides whether each slot's sub macros are pruned before combination; with it off,
    // every returned sub macro takes part.
    boolean efopt = ax.efopt;

    // The null macro argument, cast to this algorithm's macro type, only fixes the generic type of
    // the returned function; propFn maps each new macro to its property value.
    fn1<Object, MM_1R1W_A418> propFn = ax.c.getPropFn((MM_1R1W_A418) null, true); // takes a macro, return the properties value

    // ///////////////////////////////////////////////////////////////////////////////////
    // // Initialize Aggregator objects one per memory latency
    // ///////////////////////////////////////////////////////////////////////////////////
    HashMap<Latency, Aggregator<MM_1R1W_A418>> aggr = Utils.newHashMap();

    // ///////////////////////////////////////////////////////////////////////////////////
    // // Initialize aggregate diagnostic information
    // ///////////////////////////////////////////////////////////////////////////////////
    Diag diag = Diag.NEW_EMPTY();

    // One aggregator, diag and worst property value per thread.
    List<HashMap<Latency, Aggregator<MM_1R1W_A418>>> aggrs = Utils.newArrList(nt);
    // aggrs, diags and worstPropVals each get exactly nt slots, indexed by the tidx a worker
    // passes to its closures; the closures below fetch only the slot at their own tidx.
    for(int i = 0; i < nt; ++i)
    {
      aggrs.add(new HashMap<Latency, Aggregator<MM_1R1W_A418>>());
    }
    List<Diag> diags = Utils.newArrList(nt);
    for(int i = 0; i < nt; ++i)
    {
      diags.add(Diag.NEW_EMPTY());
    }

    List<Object> worstPropVals = Utils.newArrList(nt);
    for(int i = 0; i < nt; ++i)
    {
      // Every worker starts with the context's maximum property value as its worst value, and the
      // efopt pruning below reads that slot.
      worstPropVals.add(ax.c.propMaxVal());
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // // Initialize variables to be used by N threads collecting the generated closures
    // ///////////////////////////////////////////////////////////////////////////////////
    List<fn1<Void, Integer>> closures = Utils.newArrList();
    // Holds the phase-one futures in submission order; they are drained and removed one at a time
    // during collection.
    List<Future<RV<List<fn1<Void, Integer>>>>> futs = Utils.newLinkedList();

    // Construct the closures here, use futs list to submit the computation
    // to threads ....
    for(int unused_j = 0; unused_j < 1; ++unused_j)
    {
      // Number of bits in a word required to support a memory with 'w' words
      final Bits y = bits(lg(w));

      // y plus its ECC bits
      final Bits yP = add(y, ECC_BITS(y));

      // b plus its ECC bits
      final Bits bP = add(b, ECC_BITS(b));
      // With w of 1024 words, y is 10 bits, so with p of 4 the widths are r of 2 bits, l of 10
      // times 4, 40 bits, and s of 11 bits; q stays 19 words whatever w is. These widths size the
      // sub macro queries below.
      final Bits p = bits(4);
      final Bits r = bits(lg(p));
      final Bits l = bits(mult(bits(lg(w)), p));
      final Bits s = bits(add(lg(w), 1));
      final Words q = words(19);

      final BankCountStrider n_s = new BankCountStrider(1, 1);

      // Stride enumeration runs on the calling thread, and its diagnostics go straight into the
      // outer diag rather than a per-thread one.
      final RV<List<BankCount>> n_strides = this.algoRunner.getStriderFactory().getAllStrides(n_s);
      diag._addAll(n_strides.diag());

      // Each bank count becomes one task; the anonymous classes below capture final locals of this
      // iteration, so each task sees its own n, numBanks and gateCount.
      for(final BankCount n : n_strides.rv())
      {
        // numBanks wraps this stride's bank count; it is checked against the context's limit and
        // then passed into every macro built for the stride.
        final NumBanks numBanks = new NumBanks(n);
        // ///////////////////////////////////////////////////////////////////////////////////
        // // Skip strides whose bank count the context's bank count limit never accepts.
        // ///////////////////////////////////////////////////////////////////////////////////
        if(ax.bcl.accepts(numBanks) == false)
        {
          // The rejection is recorded and the stride submits no task, so it adds nothing to the
          // result.
          diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
          continue;
        }

        // Compute gate_count
        final Double gateCount = mult(2.4, add(add(add(add(1535.1794, mult(36.50803, D(n))), mult(60.721119, D(b))), mult(mult(1.21992, D(n)), D(b))), mult(mult(0.061526589, D(b)), D(f))));

        // gateCount, computed just above, is 2.4 times a linear expression in n, b and f; for n of
        // 1 and b of 32 the terms without frequency add to 3553.800678, giving 8529.1216272 plus
        // 4.7252420352 times D(f). The submitted task does no sub macro work itself; it only
        // packages one closure for phase two.
        futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>() {
          @Override
          public RV<List<fn1<Void, Integer>>> call()
          {
            // This list and diag shadow the outer closures and diag; together they form the task's
            // result, returned below.
            List<fn1<Void, Integer>> closures = Utils.newArrList();
            final Diag diag = Diag.NEW_EMPTY();

            closures.add(new fn1<Void, Integer>() {
              @Override
              public Void invoke(final Integer tidx)
              {
                // tidx is the worker index given in phase two, so these are that worker's own
                // aggregator, diagnostics and worst value; this local diag shadows the task's
                // diag, so sub query diagnostics land in the per-thread list.
                HashMap<Latency, Aggregator<MM_1R1W_A418>> aggr = aggrs.get(tidx);
                Diag diag = diags.get(tidx);
                Object worstPropVal = worstPropVals.get(tidx);
                // bPVTNow starts at the context's zero property value and is threaded through the
                // seven pruning calls in order, each call receiving the value returned by the one
                // before, so slot order affects pruning.
                Object bPVTNow = ax.c.propZeroVal();

                // The stride summary is built only when debug logging is on; otherwise the trace
                // messages below print an empty stride.
                String stride = "";
                if(debug)
                {
                  stride = Utils.summaries(f, w, b, n, y, yP, bP, p, r, l, s, q, numBanks, gateCount).toString();
                  L.debug("Generating one stride for params: " + stride);
                }
                // With a count of 1 the query branch runs; a count of 0 would instead supply a
                // single null macro under Latency.ZERO so the combination loops still pass once
                // through that slot.
                final int type1_n = 1;
                HashMap<Latency, List<MacroLike>> type1_s = null;
                if(type1_n != 0)
                {
                  // type1 asks A_CM_1R1W, at frequency f and with the type1 roles, for w words of
                  // yP bits, that is y plus its ECC bits.
                  final RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_1R1W_A418.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, w, yP,
                                                                                                                                    MM_1R1W_A418.type1_roles));
                  type1_s = rv.rv();
                  if(efopt == true)
                  {
                    // This Pair named p lives only in this block, so the p passed to the macro
                    // constructor further down is still the Bits p of 4. The call returns the
                    // filtered map and the updated running value.
                    final Pair<HashMap<Latency, List<MacroLike>>, Object> p = A_MM_1R1W_A418.this.removeWorserTypesNCalcBestPropVal(ax.c,
                                                                                                                                                 bPVTNow,
                                                                                                                                                 worstPropVal,
                                                                                                                                                 type1_s,
                                                                                                                                                 type1_n);
                    type1_s = p.first();
                    bPVTNow = p.second();
                  }
                  // Diagnostics are added whether or not pruning ran, and go to this worker's own
                  // Diag.
                  diag._addAll(rv.diag());
                }
                else
                {
                  final List<MacroLike> list = Utils.newArrList(1);
                  list.add(null);
                  type1_s = Utils.hashMap(Latency.ZERO, list);
                }

                // An empty set for any slot means no combination exists for this stride, so
                // returning here also skips the remaining sub queries and the closure contributes
                // nothing.
                if(type1_s.size() == 0)
                {
                  if(trace)
                  {
                    L.trace("Constructed 0 new macros for stride " + stride);
                  }
                  return null;
                }
                if(trace)
                {
                  L.trace("Constructed type1_s " + type1_s.size());
                }
                final int type2_n = 1;
                HashMap<Latency, List<MacroLike>> type2_s = null;
                if(type2_n != 0)
                {
                  // type2 asks A_CM_1R1W for w words of bP bits, that is b plus its ECC bits.
                  final RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_1R1W_A418.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, w, bP,
                                                                                                                                    MM_1R1W_A418.type2_roles));
                  type2_s = rv.rv();
                  if(efopt == true)
                  {
                    final Pair<HashMap<Latency, List<MacroLike>>, Object> p = A_MM_1R1W_A418.this.removeWorserTypesNCalcBestPropVal(ax.c,
                                                                                                                                                 bPVTNow,
                                                                                                                                                 worstPropVal,
                                                                                                                                                 type2_s,
                                                                                                                                                 type2_n);
                    type2_s = p.first();
                    bPVTNow = p.second();
                  }
                  diag._addAll(rv.diag());
                }
                else
                {
                  final List<MacroLike> list = Utils.newArrList(1);
                  list.add(null);
                  type2_s = Utils.hashMap(Latency.ZERO, list);
                }

                // Same early exit as type1; because each slot's check follows its own query, later
                // slots are never queried once an earlier one comes back empty.
                if(type2_s.size() == 0)
                {
                  if(trace)
                  {
                    L.trace("Constructed 0 new macros for stride " + stride);
                  }
                  return null;
                }
                if(trace)
                {
                  L.trace("Constructed type2_s " + type2_s.size());
                }
                final int type3_n = 1;
                HashMap<Latency, List<MacroLike>> type3_s = null;
                if(type3_n != 0)
                {
                  // type3 and type4 both ask A_CM_1R1W for q words, 19, of r bits, 2 bits when p
                  // is 4, and differ only in their roles.
                  final RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_1R1W_A418.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, q, r,
                                                                                                                                    MM_1R1W_A418.type3_roles));
                  type3_s = rv.rv();
                  if(efopt == true)
                  {
                    final Pair<HashMap<Latency, List<MacroLike>>, Object> p = A_MM_1R1W_A418.this.removeWorserTypesNCalcBestPropVal(ax.c,
                                                                                                                                                 bPVTNow,
                                                                                                                                                 worstPropVal,
                                                                                                                                                 type3_s,
                                                                                                                                                 type3_n);
                    type3_s = p.first();
                    bPVTNow = p.second();
                  }
                  diag._addAll(rv.diag());
                }
                else
                {
                  final List<MacroLike> list = Utils.newArrList(1);
                  list.add(null);
                  type3_s = Utils.hashMap(Latency.ZERO, list);
                }

                if(type3_s.size() == 0)
                {
                  if(trace)
                  {
                    L.trace("Constructed 0 new macros for stride " + stride);
                  }
                  return null;
                }
                if(trace)
                {
                  L.trace("Constructed type3_s " + type3_s.size());
                }
                final int type4_n = 1;
                HashMap<Latency, List<MacroLike>> type4_s = null;
                if(type4_n != 0)
                {
                  final RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_1R1W_A418.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, q, r,
                                                                                                                                    MM_1R1W_A418.type4_roles));
                  type4_s = rv.rv();
                  if(efopt == true)
                  {
                    final Pair<HashMap<Latency, List<MacroLike>>, Object> p = A_MM_1R1W_A418.this.removeWorserTypesNCalcBestPropVal(ax.c,
                                                                                                                                                 bPVTNow,
                                                                                                                                                 worstPropVal,
                                                                                                                                                 type4_s,
                                                                                                                                                 type4_n);
                    type4_s = p.first();
                    bPVTNow = p.second();
                  }
                  diag._addAll(rv.diag());
                }
                else
                {
                  final List<MacroLike> list = Utils.newArrList(1);
                  list.add(null);
                  type4_s = Utils.hashMap(Latency.ZERO, list);
                }

                if(type4_s.size() == 0)
                {
                  if(trace)
                  {
                    L.trace("Constructed 0 new macros for stride " + stride);
                  }
                  return null;
                }
                if(trace)
                {
                  L.trace("Constructed type4_s " + type4_s.size());
                }
                final int type5_n = 1;
                HashMap<Latency, List<MacroLike>> type5_s = null;
                if(type5_n != 0)
                {
                  // type5 is the first 2R2W query: q words of s bits, lg(w) plus 1, e.g. 11 bits
                  // for 1024 words.
                  final RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_1R1W_A418.this.A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, q, s,
                                                                                                                                    MM_1R1W_A418.type5_roles));
                  type5_s = rv.rv();
                  if(efopt == true)
                  {
                    final Pair<HashMap<Latency, List<MacroLike>>, Object> p = A_MM_1R1W_A418.this.removeWorserTypesNCalcBestPropVal(ax.c,
                                                                                                                                                 bPVTNow,
                                                                                                                                                 worstPropVal,
                                                                                                                                                 type5_s,
                                                                                                                                                 type5_n);
                    type5_s = p.first();
                    bPVTNow = p.second();
                  }
                  diag._addAll(rv.diag());
                }
                else
                {
                  final List<MacroLike> list = Utils.newArrList(1);
                  list.add(null);
                  type5_s = Utils.hashMap(Latency.ZERO, list);
                }

                if(type5_s.size() == 0)
                {
                  if(trace)
                  {
                    L.trace("Constructed 0 new macros for stride " + stride);
                  }
                  return null;
                }
                if(trace)
                {
                  L.trace("Constructed type5_s " + type5_s.size());
                }
                final int type6_n = 1;
                HashMap<Latency, List<MacroLike>> type6_s = null;
                if(type6_n != 0)
                {
                  // type6 asks A_CM_2R2W and type7 asks A_CM_1R1W for the same shape, q words of l
                  // bits, lg(w) times p, e.g. 40 bits for 1024 words.
                  final RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_1R1W_A418.this.A_CM_2R2W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, q, l,
                                                                                                                                    MM_1R1W_A418.type6_roles));
                  type6_s = rv.rv();
                  if(efopt == true)
                  {
                    final Pair<HashMap<Latency, List<MacroLike>>, Object> p = A_MM_1R1W_A418.this.removeWorserTypesNCalcBestPropVal(ax.c,
                                                                                                                                                 bPVTNow,
                                                                                                                                                 worstPropVal,
                                                                                                                                                 type6_s,
                                                                                                                                                 type6_n);
                    type6_s = p.first();
                    bPVTNow = p.second();
                  }
                  diag._addAll(rv.diag());
                }
                else
                {
                  final List<MacroLike> list = Utils.newArrList(1);
                  list.add(null);
                  type6_s = Utils.hashMap(Latency.ZERO, list);
                }

                if(type6_s.size() == 0)
                {
                  if(trace)
                  {
                    L.trace("Constructed 0 new macros for stride " + stride);
                  }
                  return null;
                }
                if(trace)
                {
                  L.trace("Constructed type6_s " + type6_s.size());
                }
                final int type7_n = 1;
                HashMap<Latency, List<MacroLike>> type7_s = null;
                if(type7_n != 0)
                {
                  final RV<HashMap<Latency, List<MacroLike>>> rv = A_MM_1R1W_A418.this.A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f, q, l,
                                                                                                                                    MM_1R1W_A418.type7_roles));
                  type7_s = rv.rv();
                  if(efopt == true)
                  {
                    final Pair<HashMap<Latency, List<MacroLike>>, Object> p = A_MM_1R1W_A418.this.removeWorserTypesNCalcBestPropVal(ax.c,
                                                                                                                                                 bPVTNow,
                                                                                                                                                 worstPropVal,
                                                                                                                                                 type7_s,
                                                                                                                                                 type7_n);
                    type7_s = p.first();
                    bPVTNow = p.second();
                  }
                  diag._addAll(rv.diag());
                }
                else
                {
                  final List<MacroLike> list = Utils.newArrList(1);
                  list.add(null);
                  type7_s = Utils.hashMap(Latency.ZERO, list);
                }

                if(type7_s.size() == 0)
                {
                  if(trace)
                  {
                    L.trace("Constructed 0 new macros for stride " + stride);
                  }
                  return null;
                }
                if(trace)
                {
                  L.trace("Constructed type7_s " + type7_s.size());
                }

                // The loops walk every latency group of every slot, so the latency keys of the sub
                // macro maps are flattened away here; the number of macros built is the product of
                // the slot sizes, e.g. slots holding 2 and 3 and then 1 each give 6 macros.
                for(final List<MacroLike> type1_l : type1_s.values())
                {
                  for(final MacroLike type1 : type1_l)
                  {
                    for(final List<MacroLike> type2_l : type2_s.values())
                    {
                      for(final MacroLike type2 : type2_l)
                      {
                        for(final List<MacroLike> type3_l : type3_s.values())
                        {
                          for(final MacroLike type3 : type3_l)
                          {
                            for(final List<MacroLike> type4_l : type4_s.values())
                            {
                              for(final MacroLike type4 : type4_l)
                              {
                                for(final List<MacroLike> type5_l : type5_s.values())
                                {
                                  for(final MacroLike type5 : type5_l)
                                  {
                                    for(final List<MacroLike> type6_l : type6_s.values())
                                    {
                                      for(final MacroLike type6 : type6_l)
                                      {
                                        for(final List<MacroLike> type7_l : type7_s.values())
                                        {
                                          for(final MacroLike type7 : type7_l)
                                          {
                                            // Each macro receives the derived widths, the stride
                                            // values and all seven sub macros with their counts;
                                            // the call after it adds the macro to this worker's
                                            // aggregator, passing the whole worstPropVals list
                                            // together with tidx.
                                            MM_1R1W_A418 m = new MM_1R1W_A418(A_MM_1R1W_A418.this.algoRunner, ax, f, w, b, n, y, yP, bP,
                                                                              p, r, l, s, q, numBanks, gateCount, type1, type1_n, type2,
                                                                              type2_n, type3, type3_n, type4, type4_n, type5, type5_n,
                                                                              type6, type6_n, type7, type7_n);
                                            // Add to this thread's own aggregator; all are merged at the end.
                                            addToAggr(ax, aggr, m, propFn,
                                                      worstPropVals, tidx);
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

                // Every path of the closure returns null; its output is the side effect on the
                // worker's aggregator and diagnostics.
                return null;
              }
            });
            // The task's list and diag are returned as one RV and merged into the outer results
            // during collection below.
            return RV.of(closures, diag);
          }
        }));
      }
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // // Wait for all threads to come back with the closures.
    // // This step collects the closures constructed by all threads.
    // ///////////////////////////////////////////////////////////////////////////////////
    for(Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs.iterator(); iter.hasNext();)
    {
      // Futures are taken in submission order; get waits for that task and rethrows its failure as
      // an ExecutionException, which ends collection.
      Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
      iter.remove();
      // get is called twice on the same finished future; the second call returns the same result
      // without waiting.
      closures.addAll(fut.get().rv());
      diag._addAll(fut.get().diag());
    }

    // Closures are dealt round-robin: with 5 closures and nt of 2, worker 0 gets closures 0, 2 and
    // 4 and worker 1 gets 1 and 3. nt must be at least 1, since k is taken modulo nt.
    List<List<fn1<Void, Integer>>> lClosures = Utils.newArrList(nt);
    int k = 0;
    for(int i = 0; i < nt; ++i)
    {
      lClosures.add(new ArrayList<fn1<Void, Integer>>());
    }
    for(fn1<Void, Integer> c : closures)
    {
      lClosures.get(k).add(c);
      k = (k + 1) % nt;
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // // Now run all closures to their completion, each thread using its own
    // // Aggregator object.
    // ///////////////////////////////////////////////////////////////////////////////////
    List<Future<Void>> futs2 = Utils.newLinkedList();
    // One task per worker index; each passes its own fixed tidx into its closures, which is how a
    // closure finds its per-thread state. A worker with an empty list finishes at once.
    for(int i = 0; i < nt; ++i)
    {
      final int tidx = i;
      final List<fn1<Void, Integer>> cs = lClosures.get(i);
      futs2.add(es.submit(new Callable<Void>() {
        @Override
        public Void call()
        {
          for(fn1<Void, Integer> c : cs)
          {
            c.invoke(tidx);
          }
          return null;
        }
      }));
    }

    // Waiting on every future before merging ensures all workers' writes to aggrs and diags are
    // complete and visible here; a failed worker's exception is rethrown from get.
    for(Iterator<Future<Void>> iter = futs2.iterator(); iter.hasNext();)
    {
      Future<Void> fut = iter.next();
      iter.remove();
      fut.get();
    }

    // Merging happens on the calling thread only after every worker has finished, folding each
    // per-thread latency map into aggr.
    for(HashMap<Latency, Aggregator<MM_1R1W_A418>> a : aggrs)
    {
      addToAggr(ax, aggr, a);
    }
    // The per-thread diagnostics join the stride and task diagnostics already gathered in diag.
    for(Diag d : diags)
    {
      diag._addAll(d);
    }
    // aggrsToRes turns the merged aggregators and the combined diagnostics into the latency-keyed
    // result that the cache stores for this context.
    return aggrsToRes(aggr, diag);
  }
}

/*
 * Builds MM_1K4L_A440 candidate macros for an AlgoContext by combining six sub-macros taken from
 * three other algorithms, A_CM_1R1W, A_CM_4R4W and A_CM_5R5W, and grouping the results by latency.
 * getMacros first asks the runner whether the context is allowed. It then serves results from a
 * per-context cache, whose loader applies any mode configuration and calls the striding generator.
 * The generator derives shared widths, queries the sub-algorithms and enumerates every combination
 * inside closures. It runs those closures on a fresh thread pool with one aggregator per worker
 * slot and merges the slots into the returned RV.
 */
package com.lorravik.estimator.algo;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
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

import static com.google.common.base.Throwables.propagate;
import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;
import static com.lorravik.common.util.Utils.summaries;
import static com.lorravik.estimator.algo.AlgoRunnerUtils.createNewThreadPoolExecutor;
import static com.lorravik.estimator.algo.AlgoRunnerUtils.shutdownPool;
import static com.lorravik.estimator.algo.MM_1K4L_A440.type1_roles;
import static com.lorravik.estimator.algo.MM_1K4L_A440.type2_roles;
import static com.lorravik.estimator.algo.MM_1K4L_A440.type3_roles;
import static com.lorravik.estimator.algo.MM_1K4L_A440.type4_roles;
import static com.lorravik.estimator.algo.MM_1K4L_A440.type5_roles;
import static com.lorravik.estimator.algo.MM_1K4L_A440.type6_roles;
import static com.lorravik.estimator.algo.common.AlgoUtils.D;
import static com.lorravik.estimator.algo.common.AlgoUtils.ECC_BITS;
import static com.lorravik.estimator.algo.common.AlgoUtils.bits;
import static com.lorravik.estimator.algo.common.AlgoUtils.lg;
import static com.lorravik.estimator.algo.common.AlgoUtils.words;
import static com.lorravik.estimator.algo.common.ArithUtils.add;
import static com.lorravik.estimator.algo.common.ArithUtils.mult;
import static com.lorravik.estimator.common.Diag.Msg.BCL_NEVER_SATISFIED;
import static com.lorravik.estimator.common.PortCapability.portCap;

public final
class A_MM_1K4L_A440 extends AlgoBase<MM_1K4L_A440>
{
    private static final Logger
    L                        = LoggerFactory.getLogger(A_MM_1K4L_A440.class);
    /**
     * Both flags are read once when the class loads, so a later change of log level does not
     * change which debug strings and trace messages this class builds.
     */
    private static final boolean                                                   trace                 = L.isTraceEnabled();
    private static final boolean                                                   debug                 = L.isDebugEnabled();
    


    /**
     * Memoizes generated macros per AlgoContext, keyed by latency and paired with diagnostics. It
     * is filled lazily by the loader set up in the runner constructor, and filtered contexts are
     * stored as empty results too.
     */
    private final
    Cache<AlgoContext, RV<HashMap<Latency, List<MM_1K4L_A440>>>>
                             mem;

    
    /**
     * Handles looked up by name from the runner. 1R1W supplies the first two sub-macro sets, 4R4W
     * the third and sixth, and 5R5W the fourth and fifth.
     */
    private final
    AlgoBase<MacroLike>         A_CM_1R1W_INSTANCE;
    private final
    AlgoBase<MacroLike>         A_CM_4R4W_INSTANCE;
    private final
    AlgoBase<MacroLike>         A_CM_5R5W_INSTANCE;
    



    /**
     * Leaves the cache and the three sub-algorithm handles null, so getMacros needs an instance
     * built with an AlgoRunner.
     */
    public A_MM_1K4L_A440()
    {
        super();
        mem     = null;
        A_CM_1R1W_INSTANCE = null;
        A_CM_4R4W_INSTANCE = null;
        A_CM_5R5W_INSTANCE = null;
    }
    
    
    
    public A_MM_1K4L_A440(final AlgoRunner algoRunner)
    {
        super(algoRunner);
        mem = this.algoRunner.newCache("A_MM_1K4L_A440", false,
                new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1K4L_A440>>>>()
                {
                    @Override
                    public
                    RV<HashMap<Latency, List<MM_1K4L_A440>>>
                    load(AlgoContext ax)
                    {
                        // The configuration is looked up by mode, a and rdepth; when none exists,
                        // the context goes to the generator unchanged.
                        final AlgoConfig
                        ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                        if(ac != null) {
                            // A context rejected by the configuration yields an empty latency map
                            // with ALGO_CONFIG_FILTERED, and that result is cached like any other,
                            // so the check is not repeated for the same key.
                            if(!ac.algoContextOk(ax)) return RV.of(new HashMap<>(),
                                    Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                            // Generation uses the merged context, but the cache entry stays under
                            // the original key ax.
                            ax = ac.mergedAlgoContext(ax);
                        }
                        return genMacrosByStriding(ax);
                    }
       
                }
                );
                // The loader's generator calls these handles, so they must be set before the first
                // cache load.
                A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W"); 
                A_CM_4R4W_INSTANCE = algoRunner.getAlgoInstance("A_CM_4R4W"); 
                A_CM_5R5W_INSTANCE = algoRunner.getAlgoInstance("A_CM_5R5W"); 
    }



    /**
     * Declares this algorithm's name, port capability, tag, dependencies and the type and role of
     * each of its six sub-macros.
     */
    @Override
    protected
    AlgoProps
    algoProps()
    {
        final String
        name = "A_MM_1K4L_A440";

        final PortCapability
        pc = portCap("1K4L");

        final List<String>
        tags = arrList("MT");

        // These names match the instances fetched in the constructor, one entry per sub-algorithm
        // the generator queries.
        final List<String>
        deps = arrList("A_CM_1R1W", "A_CM_4R4W", "A_CM_5R5W");

        // The six entries follow the order of type1 to type6 in the generator: 1R1W, 1R1W, 4R4W,
        // 5R5W, 5R5W, 4R4W. Only the first carries the BASE role.
        final List<TypeProps>
        typeProps = arrList(
                new TypeProps("1R1W", new Roles("BASE")),
                new TypeProps("1R1W", new Roles("UNDEFINED")),
                new TypeProps("4R4W", new Roles("UNDEFINED")),
                new TypeProps("5R5W", new Roles("UNDEFINED")),
                new TypeProps("5R5W", new Roles("UNDEFINED")),
                new TypeProps("4R4W", new Roles("UNDEFINED"))
                );

        return new AlgoProps(name,  pc,  true,
                tags, deps, typeProps);
    }



    @Override
    public
    RV<HashMap<Latency, List<MM_1K4L_A440>>>
    getMacros(AlgoContext ax)
    {
        // The permission check runs before the cache is consulted, so a denied context is never
        // memoized and is checked again on every call.
        final Diag allowed = algoRunner.isAllowed(ax, this);
        if(!allowed.hasNothing()) {
            return RV.of(new HashMap<>(), allowed);
        }
        // getUnchecked loads on a miss, and Guava rethrows any loader failure as an unchecked
        // exception.
        return mem.getUnchecked(ax);
    }



    private
    RV<HashMap<Latency, List<MM_1K4L_A440>>>
    genMacrosByStriding(final AlgoContext ax)
    {
        // A new pool is created on each cache load; its second value, nt, sets how many worker
        // slots and tasks the generator uses.
        final Pair<ExecutorService, Integer>
        pair = createNewThreadPoolExecutor();

        final ExecutorService
        es = pair.first();

        final int
        nt = pair.second();

        try {
            final
            RV<HashMap<Latency, List<MM_1K4L_A440>>>
            ret = genMacrosByStriding(ax, es, nt);
            return ret;
        } catch(final Exception e) {
            // Guava's propagate rethrows runtime exceptions and errors as they are and wraps
            // checked ones, such as ExecutionException from a worker, in a RuntimeException.
            throw propagate(e);
        } finally {
            // The pool is shut down in finally, so threads are released whether generation returns
            // or throws.
            shutdownPool(es);
        }
    }



    /*
     * For each bank-count stride, builds the six sub-macro sets and combines
     * every choice of them into a macro; the combinations are spread over nt
     * workers, each with its own aggregator, which are merged at the end.
     */
    private
    RV<HashMap<Latency, List<MM_1K4L_A440>>>
    genMacrosByStriding(final AlgoContext ax, final ExecutorService es,
            final int nt) throws Exception
    {
        final                          Frequency  f       = ax.f;
        final                          Words      w       = ax.w;
        final                          Bits       b       = ax .b;
        final                          boolean    efopt   = ax.efopt;
                                       // The typed null fixes the macro type for the property
                                       // function that addToAggr uses when ranking candidates.
                                       fn1<Object,MM_1K4L_A440>   propfn  = ax.c.getPropFn((MM_1K4L_A440) null, true);
        // The final merged result; the workers never write to it, only to their own slots in
        // aggrs.
        final HashMap<Latency, Aggregator<MM_1K4L_A440>>   aggr    = newHashMap();
        final                          Diag       diag    = Diag.NEW_EMPTY();
        
        // aggrs, diags and worstPropVals each hold one slot per worker index tidx. A worker
        // touches only its own slot, so the slots need no locking while the tasks run.
        final List<HashMap<Latency, Aggregator<MM_1K4L_A440>>> aggrs   = newArrList(nt);
        for(int i=0;i<nt;++i) aggrs.add(new HashMap<Latency, Aggregator<MM_1K4L_A440>>());

        final List<Diag>                                   diags   = newArrList(nt);
        for(int i=0;i<nt;++i) diags.add(Diag.NEW_EMPTY());

        final List<Object>                                 worstPropVals = newArrList(nt);
        // Each slot starts at the property's maximum value and is passed with its index to
        // addToAggr while that worker aggregates.
        for(int i=0;i<nt;++i) worstPropVals.add(ax.c.propMaxVal());

        final List<fn1<Void, Integer>>
        closures = newArrList();

        final List<Future<RV<List<fn1<Void,Integer>>>>>
        strideFuts = newLinkedList();

        // The loop body runs exactly once; it scopes the derived widths that every stride closure
        // captures.
        for(int __=0;__< 1; __+=1) {
                // y is lg(w) as Bits, and yP and bP add ECC_BITS to y and b respectively; yP is
                // the bit width asked of the first sub-macro.
                final Bits                               y                     = bits(lg(w));
                final Bits                               yP                    = add(  y , ECC_BITS(y ));
                final Bits                               bP                    = add(  b , ECC_BITS(b ));
                // p is fixed at 4, r is lg(p), l is lg(w) times p, and s is lg(w)+1. For example,
                // if lg(w) were 10, l would be 40 and s 11.
                final Bits                               p                     = bits(  4 );
                final Bits                               r                     = bits(lg(  p ));
                final Bits                               l                     = bits(mult(bits(lg(w)), p));
                final Bits                               s                     = bits( add(lg(w),  1));
                // q, fixed at 64 words, is the word count requested from sub-macros 2 to 6.
                final Words                              q                     = words(  64 );
                final BankCountStrider                   n_s                   = new BankCountStrider( 1, 1); // single banking only
                // Diagnostics from the strider are kept even when it yields no strides.
                final RV<List<BankCount>>                n_strides             = algoRunner.getStriderFactory().getAllStrides(n_s);
                diag._addAll(                            n_strides.diag());
                for(final BankCount                      n                     :       n_strides.rv())
                {
                final NumBanks                           numBanks              = new NumBanks(n);

                // A bank count the context's bcl rejects adds BCL_NEVER_SATISFIED and produces no
                // closure for that stride.
                if(!ax.bcl.accepts(numBanks)) {
                    diag._add(BCL_NEVER_SATISFIED);
                    continue;
                }

                // gateCount is 2.4 × (1535.1794 + 36.50803·n + 60.721119·b + 1.21992·n·b +
                // 0.061526589·b·f). With D(n)=1 and D(b)=32 the constant part is 2.4 × 3553.80 ≈
                // 8529.12, plus about 4.725 per unit of D(f).
                final Double                             gateCount             = mult(
                                                                                 2.4,
                                                                                 add(add(add(add(
                                                                       1535.1794                  , 
                                            mult(    36.50803                  ,       D(n)      )), 
                                            mult(    60.721119                 ,       D(b)      )), 
                                            mult(    mult(1.21992,   D(n)     ), D(b))        ), 
                                            mult(    mult(0.061526589, D(b)),                   D(f))        )
                                            );

                // The submitted task only builds the closure list; the sub-algorithm queries and
                // combination work run later, when the closures are invoked with a worker index.
                strideFuts.add(es.submit(new Callable<RV<List<fn1<Void,Integer>>>>()
                                            {
                    @Override
                    public
                    RV<List<fn1<Void,Integer>>>
                    call()
                    {
                        final List<fn1<Void, Integer>> closures = newArrList();
                        // This diag goes back with the closure list, while the closure itself
                        // records into its worker's diags slot.
                        final Diag             diag     = Diag.NEW_EMPTY();

                        closures.add(new fn1<Void, Integer>(){
                                @Override
                                public
                                Void
                                invoke(final Integer tidx)
                                {
                            final HashMap<Latency, Aggregator<MM_1K4L_A440>>   aggr    = aggrs.get(tidx);
                            final Diag                 diag    = diags.get(tidx);
                            // The worker's worst value is read once, when the closure starts.
                            final Object               worstPropVal = worstPropVals.get(tidx);
                            // bPVTNow carries the best property value so far across the six
                            // filtering steps when efopt is set, so later sets are pruned against
                            // what earlier sets already contribute.
                            Object                     bPVTNow = ax.c.propZeroVal();
                            String stride = "";
                            // The stride summary is built only with debug enabled; otherwise trace
                            // messages print an empty stride.
                            if(debug) {
                                stride = summaries(f, w, b, n, y, yP, bP, p, r, l, s, q, numBanks, gateCount).toString();
                                L.debug("Generating one stride for params: "+ stride);
                            }

                            
                            final                                          int                                    type1_n     = 1;
                                                                           HashMap<Latency, List<MacroLike>>      type1_s;
                            if(type1_n != 0) {
                                // The first sub-macro is 1R1W, sized by the full word count w and
                                // the ECC-extended width yP.
                                final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,  w, yP, type1_roles));
                                type1_s  = rv.rv();
                                if(efopt) {
                                    // removeWorserTypesNCalcBestPropVal returns the pruned map and
                                    // the updated running best value, and both replace the current
                                    // ones.
                                    final Pair<HashMap<Latency,List<MacroLike>>,Object> pair1 = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type1_s,type1_n);
                                    type1_s = pair1.first();
                                    bPVTNow = pair1.second();
                                }
                                // The sub-algorithm's diagnostics are kept even when pruning or an
                                // empty result ends this stride.
                                diag._addAll(            rv.diag()  );
                            } else {
                                final List<MacroLike> list = newArrList(1);
                                list.add(null);
                                type1_s = hashMap(Latency.ZERO, list);
                            }
                            // An empty set means no combination can exist, so the stride
                            // contributes nothing and the remaining sub-algorithms are not
                            // queried.
                            if (type1_s.size() == 0){
                                if (trace) {
                                    L.trace("Constructed 0 new macros for stride " + stride);
                                }
                                return null;
                            } else {
                                if (trace) {
                                    L.trace("Constructed type1_s " + type1_s.size());
                                }
                            }
                            final                                          int                                    type2_n     = 1;
                                                                           HashMap<Latency, List<MacroLike>>      type2_s;
                            if(type2_n != 0) {
                                // The second sub-macro is 1R1W with q words and r bits.
                                final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,  q,  r, type2_roles));
                                type2_s  = rv.rv();
                                if(efopt) {
                                    final Pair<HashMap<Latency,List<MacroLike>>,Object> pair1 = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type2_s,type2_n);
                                    type2_s = pair1.first();
                                    bPVTNow = pair1.second();
                                }
                                diag._addAll(            rv.diag()  );
                            } else {
                                final List<MacroLike> list = newArrList(1);
                                list.add(null);
                                type2_s = hashMap(Latency.ZERO, list);
                            }
                            if (type2_s.size() == 0){
                                if (trace) {
                                    L.trace("Constructed 0 new macros for stride " + stride);
                                }
                                return null;
                            } else {
                                if (trace) {
                                    L.trace("Constructed type2_s " + type2_s.size());
                                }
                            }
                            final                                          int                                    type3_n     = 1;
                                                                           HashMap<Latency, List<MacroLike>>      type3_s;
                            if(type3_n != 0) {
                                // The third sub-macro is 4R4W with the same q words and r bits as
                                // the second.
                                final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_4R4W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,  q,  r, type3_roles));
                                type3_s  = rv.rv();
                                if(efopt) {
                                    final Pair<HashMap<Latency,List<MacroLike>>,Object> pair1 = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type3_s,type3_n);
                                    type3_s = pair1.first();
                                    bPVTNow = pair1.second();
                                }
                                diag._addAll(            rv.diag()  );
                            } else {
                                final List<MacroLike> list = newArrList(1);
                                list.add(null);
                                type3_s = hashMap(Latency.ZERO, list);
                            }
                            if (type3_s.size() == 0){
                                if (trace) {
                                    L.trace("Constructed 0 new macros for stride " + stride);
                                }
                                return null;
                            } else {
                                if (trace) {
                                    L.trace("Constructed type3_s " + type3_s.size());
                                }
                            }
                            final                                          int                                    type4_n     = 1;
                                                                           HashMap<Latency, List<MacroLike>>      type4_s;
                            if(type4_n != 0) {
                                // The fourth sub-macro is 5R5W with q words and s bits.
                                final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_5R5W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,  q,  s, type4_roles));
                                type4_s  = rv.rv();
                                if(efopt) {
                                    final Pair<HashMap<Latency,List<MacroLike>>,Object> pair1 = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type4_s,type4_n);
                                    type4_s = pair1.first();
                                    bPVTNow = pair1.second();
                                }
                                diag._addAll(            rv.diag()  );
                            } else {
                                final List<MacroLike> list = newArrList(1);
                                list.add(null);
                                type4_s = hashMap(Latency.ZERO, list);
                            }
                            if (type4_s.size() == 0){
                                if (trace) {
                                    L.trace("Constructed 0 new macros for stride " + stride);
                                }
                                return null;
                            } else {
                                if (trace) {
                                    L.trace("Constructed type4_s " + type4_s.size());
                                }
                            }
                            final                                          int                                    type5_n     = 1;
                                                                           HashMap<Latency, List<MacroLike>>      type5_s;
                            if(type5_n != 0) {
                                // The fifth sub-macro is 5R5W with q words and l bits.
                                final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_5R5W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,  q, l, type5_roles));
                                type5_s  = rv.rv();
                                if(efopt) {
                                    final Pair<HashMap<Latency,List<MacroLike>>,Object> pair1 = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type5_s,type5_n);
                                    type5_s = pair1.first();
                                    bPVTNow = pair1.second();
                                }
                                diag._addAll(            rv.diag()  );
                            } else {
                                final List<MacroLike> list = newArrList(1);
                                list.add(null);
                                type5_s = hashMap(Latency.ZERO, list);
                            }
                            if (type5_s.size() == 0){
                                if (trace) {
                                    L.trace("Constructed 0 new macros for stride " + stride);
                                }
                                return null;
                            } else {
                                if (trace) {
                                    L.trace("Constructed type5_s " + type5_s.size());
                                }
                            }
                            final                                          int                                    type6_n     = 1;
                                                                           HashMap<Latency, List<MacroLike>>      type6_s;
                            if(type6_n != 0) {
                                // The sixth sub-macro is 4R4W with q words and l bits.
                                final RV<HashMap<Latency, List<MacroLike>>> rv = A_CM_4R4W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,  q,  l, type6_roles));
                                type6_s  = rv.rv();
                                if(efopt) {
                                    final Pair<HashMap<Latency,List<MacroLike>>,Object> pair1 = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type6_s,type6_n);
                                    type6_s = pair1.first();
                                    bPVTNow = pair1.second();
                                }
                                diag._addAll(            rv.diag()  );
                            } else {
                                final List<MacroLike> list = newArrList(1);
                                list.add(null);
                                type6_s = hashMap(Latency.ZERO, list);
                            }
                            if (type6_s.size() == 0){
                                if (trace) {
                                    L.trace("Constructed 0 new macros for stride " + stride);
                                }
                                return null;
                            } else {
                                if (trace) {
                                    L.trace("Constructed type6_s " + type6_s.size());
                                }
                            }

                            // The loops walk every latency list of every set, so the number of
                            // macros built is the product of the six set sizes. For example, sizes
                            // 2, 1, 3, 1, 1 and 2 yield 12 macros.
                            for(final List<MacroLike> type1_l : type1_s.values()) 
                            for(final MacroLike type1 : type1_l) 
                            for(final List<MacroLike> type2_l : type2_s.values()) 
                            for(final MacroLike type2 : type2_l) 
                            for(final List<MacroLike> type3_l : type3_s.values()) 
                            for(final MacroLike type3 : type3_l) 
                            for(final List<MacroLike> type4_l : type4_s.values()) 
                            for(final MacroLike type4 : type4_l) 
                            for(final List<MacroLike> type5_l : type5_s.values()) 
                            for(final MacroLike type5 : type5_l) 
                            for(final List<MacroLike> type6_l : type6_s.values()) 
                            for(final MacroLike type6 : type6_l) 
                            {
                                // Each macro receives the shared derived values, the gate count
                                // and the chosen sub-macro of each type with its count.
                                final MM_1K4L_A440
                                m = new MM_1K4L_A440(algoRunner,ax, f, w, b, n, y, yP, bP, p, r, l, s, q, numBanks, gateCount, type1, type1_n, type2, type2_n, type3, type3_n, type4, type4_n, type5, type5_n, type6, type6_n);
                                // Adds to this worker's own latency map and worstPropVals slot, so
                                // concurrent workers never share an aggregator.
                                AlgoBase.<MM_1K4L_A440>addToAggr(ax, aggr, m, propfn, worstPropVals, tidx);
                            }
                            
                            return null;
                        }});
                        return RV.of(closures, diag);
                    }}));
                }
        }
        // get() blocks until each stride task finishes and rethrows its failure as an
        // ExecutionException. Removing each future drops the reference once its closures and
        // diagnostics have been gathered.
        for(final Iterator<Future<RV<List<fn1<Void,Integer>>>>> iter=strideFuts.iterator();iter.hasNext();) {
            final Future<RV<List<fn1<Void,Integer>>>> fut=iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Closures are dealt round-robin into nt lists. With nt=3 and five closures, list 0 gets
        // closures 0 and 3, list 1 gets 1 and 4, and list 2 gets 2. This requires nt to be at
        // least one whenever any closure exists.
        final List<List<fn1<Void,Integer>>> lClosures = newArrList(nt);
        int k=0;
        for(int i=0;i<nt;++i)
        {
            lClosures.add(new ArrayList<fn1<Void,Integer>>());
        }
        for(final fn1<Void,Integer> c:closures) {
            lClosures.get(k).add(c);
            k = (k+1) %nt;
        }

        final List<Future<Void>>
        futs = newLinkedList();
        // Each task runs its whole list serially under one fixed tidx, which keeps every slot
        // written by a single task.
        for(int i=0;i<nt;++i) {
            final int tidx = i;
            final List<fn1<Void, Integer>> cs = lClosures.get(i);
            futs.add(es.submit(new Callable<Void>(){
                        @Override
                        public
                        Void
                        call()
                        {
                            for(final fn1<Void, Integer> c:cs) {
                                c.invoke(tidx);
                            }
                            return null;
                        }}));
        }
        // All workers must finish before their slots are merged; any worker failure surfaces here
        // through get().
        for(final Iterator<Future<Void>> iter=futs.iterator();iter.hasNext();) {
            final Future<Void> fut = iter.next();
            iter.remove();
            fut.get();
        }

        // Per-worker maps are merged into aggr only after every task has completed, so the merge
        // reads settled data.
        for(final HashMap<Latency, Aggregator<MM_1K4L_A440>>   a:aggrs) {
            AlgoBase.<MM_1K4L_A440>addToAggr(ax    , aggr, a       );
        }

        // Worker diagnostics are appended after the strider, bank-count and stride-task
        // diagnostics already in diag.
        for(final Diag d:diags) { diag._addAll(d); }

        // aggrsToRes turns the merged aggregators and the combined diagnostics into the
        // per-latency macro lists that the cache stores.
        return aggrsToRes(aggr, diag);
    }
}

/*
 * Builds candidate two-port read/write DRAM-style macros, each made from four kinds of component
 * macros taken from three other algorithms, and caches the latency-keyed results per AlgoContext.
 * getMacros first asks the runner whether the context is allowed and then reads the cache, whose
 * loader applies any mode configuration and calls the striding generator. Generation runs in two
 * phases on a new thread pool. First, one task per m stride enumerates n, r and widened-bit
 * strides and returns closures without building anything. Then the closures are dealt round-robin
 * to nt workers, which build macros into per-worker aggregators that are merged only after every
 * worker has finished.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.newLinkedList;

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

public final class A_MM_2RW_DL_DRAMA extends AlgoBase<MM_2RW_DL_DRAMA>
{

    private static final Logger L = LoggerFactory.getLogger(A_MM_2RW_DL_DRAMA.class);
    /**
     * These log levels are read once when the class loads, so a later change to the logger level
     * does not turn the debug summaries or trace messages on or off.
     */
    private static final boolean trace = L.isTraceEnabled();
    private static final boolean debug = L.isDebugEnabled();
    
    
    /**
     * Stores the full result for each AlgoContext, diagnostics included, so a repeated request
     * with an equal context returns the stored RV without generating again; lookups therefore
     * depend on AlgoContext equality and hashing.
     */
    private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_2RW_DL_DRAMA>>>> mem;

    
    /**
     * Component algorithms fetched by name from the runner: the 1RW2p one supplies section 1, the
     * 1RW one section 2, and the 1R1W one both the data-bit section 3 and the tag-bit section 4.
     */
    private final AlgoBase<MacroLike> A_CM_1RW2p_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1RW_INSTANCE;
    private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE;

    /**
     * Leaves the cache and all three component references null; only the runner constructor below
     * fills them, and getMacros and the generator dereference them.
     */
    public A_MM_2RW_DL_DRAMA()
    {
        this.mem = null;

        this.A_CM_1RW2p_INSTANCE = null;
        this.A_CM_1RW_INSTANCE = null;
        this.A_CM_1R1W_INSTANCE = null;
    }

    /**
     * The cache is built before the component fields are assigned, but its loader reads them only
     * when a load runs, which happens through getMacros after construction has returned.
     */
    public A_MM_2RW_DL_DRAMA(AlgoRunner algoRunner)
    {
        super(algoRunner);

        this.mem = this.algoRunner.newCache("A_MM_2RW_DL_DRAMA", false,
            new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_2RW_DL_DRAMA>>>>() {
                @Override
                public RV<HashMap<Latency, List<MM_2RW_DL_DRAMA>>> load(AlgoContext ax)
                {   
                    // A null configuration means none applies to this mode, so the context is used
                    // unchanged.
                    AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode, ax.a, ax.rdepth);
                    if(ac != null)
                    {
                        // A configuration that rejects the context yields an empty map tagged
                        // ALGO_CONFIG_FILTERED, and that empty result is cached like any other.
                        if(!ac.algoContextOk(ax))
                        {
                            return RV.of(new HashMap<>(),
                                Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
                        }
                        // Only the local is reassigned, so the generator sees the merged context
                        // while the cache entry stays keyed by the context that was requested.
                        ax = ac.mergedAlgoContext(ax);
                    }
                    return genMacrosByStriding(ax);
                }
            });

        this.A_CM_1RW2p_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW2p");
        this.A_CM_1RW_INSTANCE = algoRunner.getAlgoInstance("A_CM_1RW");
        this.A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
    }


    /**
     * Describes the algorithm to the runner: its name, 2RW port capability, tags, the three
     * algorithms it depends on, and one TypeProps entry per component section, with 1R1W appearing
     * twice because sections 3 and 4 both draw on it.
     */
    @Override
    protected AlgoProps algoProps()
    {
        String name = "A_MM_2RW_DL_DRAMA";
        PortCapability pc = PortCapability.portCap("2RW");

        List<String> tags = Utils.arrList("DL", "PSEUDO");
        List<String> deps = Utils.arrList("A_CM_1RW2p", "A_CM_1RW", "A_CM_1R1W");
        List<TypeProps> typeProps = Utils.arrList(
            new TypeProps("1RW2p", new Roles("BASE")),
            new TypeProps("1RW", new Roles("UNDEFINED")),
            new TypeProps("1R1W", new Roles("UNDEFINED")),
            new TypeProps("1R1W", new Roles("UNDEFINED"))
            );

        return new AlgoProps(name, pc, true, tags, deps, typeProps);
    }


    @Override
    public RV<HashMap<Latency, List<MM_2RW_DL_DRAMA>>> getMacros(AlgoContext ax)
    {
        // Any diagnostic from the runner's check short-circuits: the caller gets an empty map
        // carrying that diagnostic and the cache is never touched, so disallowed contexts are not
        // stored.
        Diag allowed = this.algoRunner.isAllowed(ax, this);

        if(!allowed.hasNothing())
        {
            return RV.of(new HashMap<>(), allowed);
        }

        // Keyed by the context as passed in, before any configuration merge done by the loader.
        return mem.getUnchecked(ax);
    }


    /**
     * Each load gets its own thread pool, created here and shut down in the finally block whether
     * generation succeeds or throws, so a call's pool is shut down before it returns or throws.
     */
    private RV<HashMap<Latency, List<MM_2RW_DL_DRAMA>>> genMacrosByStriding(AlgoContext ax)
    {
        // The pair supplies the executor and nt, which sets how many per-worker slots and build
        // tasks the generator creates.
        Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
        ExecutorService es = pair.first();
        int nt = pair.second();
        try
        {
            RV<HashMap<Latency, List<MM_2RW_DL_DRAMA>>> ret = genMacrosByStriding(ax, es, nt);
            return ret;
        }
        catch(Exception e)
        {
            // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
            // checked ones, such as the ExecutionException from a failed task, in a
            // RuntimeException.
            throw Throwables.propagate(e);
        }
        finally
        {
            AlgoRunnerUtils.shutdownPool(es);
        }
    }


    /**
     * Order matters here: all enumeration futures are drained before any closure runs, the build
     * futures are drained before merging, and each worker uses only the per-thread list entries at
     * its own tidx, so workers never touch one another's aggregator, diagnostics or property slot.
     */
    private RV<HashMap<Latency, List<MM_2RW_DL_DRAMA>>>
    genMacrosByStriding(AlgoContext ax, ExecutorService es, int nt) throws Exception
    {
        Frequency f = ax.f;
        Words w = ax.w;
        Bits b = ax.b;
        boolean efopt = ax.efopt;

        // The typed null selects the MM_2RW_DL_DRAMA overload of getPropFn; the resulting
        // extractor is handed to addToAggr for every built macro.
        fn1<Object, MM_2RW_DL_DRAMA> propFn = ax.c.getPropFn((MM_2RW_DL_DRAMA) null, true);
        HashMap<Latency, Aggregator<MM_2RW_DL_DRAMA>> aggr = newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // One pre-filled slot per worker so that get(tidx) needs no resizing or locking; e.g. nt =
        // 4 gives four aggregator maps, four Diag objects and four property values.
        List<HashMap<Latency, Aggregator<MM_2RW_DL_DRAMA>>> aggrs = newArrList(nt);
        for(int i = 0; i < nt; i++)
        {
            aggrs.add(new HashMap<>());
        }
        List<Diag> diags = newArrList(nt);
        for(int i = 0; i < nt; i++)
        {
            diags.add(Diag.NEW_EMPTY());
        }
        // Every worker's slot starts at the cost model's maximum property value and is passed to
        // addToAggr through this list and the worker's tidx.
        List<Object> worstPropVals = newArrList(nt);
        for(int i = 0; i < nt; i++)
        {
            worstPropVals.add(ax.c.propMaxVal());
        }

        // This method-level closures list gathers the phase 1 results; each phase 1 task fills its
        // own list of the same name and returns it. futs is drained with remove in the loop below.
        List<fn1<Void, Integer>> closures = newArrList();
        List<Future<RV<List<fn1<Void, Integer>>>>> futs = newLinkedList();

        // Stride over m.
        for(int __ = 0; __ < 1; __++)
        {
            // Section 1 components run at twice the requested frequency, so fP = 2 × f for every
            // stride.
            Frequency fP = ArithUtils.mult(f, Integer.valueOf(2));
            // m ranges from 1 up to the context's first bank-count limit.
            BankCountStrider m_s = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(0));
            RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
            diag._addAll(m_strides.diag());
            // One enumeration task is submitted per m; values that depend only on m and the
            // context are computed before submission and captured as finals.
            for(final BankCount m: m_strides.rv())
            {
                // The m-part of the RAM has at least 1 bank. The total
                // number of banks will be m * n.

                // Words per m-part.
                final Words wP = ArithUtils.ceil(w, m);

                // These tasks only enumerate parameter sets; they call no component algorithm, and
                // the closures they create run later in phase 2.
                futs.add(es.submit(new Callable<RV<List<fn1<Void, Integer>>>>()
                    {
                        @Override
                        public RV<List<fn1<Void, Integer>>> call()
                        {
                            List<fn1<Void, Integer>> closures = newArrList();
                            Diag diag = Diag.NEW_EMPTY();

                            // n is bounded by the context's second bank-count limit whatever m is,
                            // so the combined count m × n is checked only after both are chosen.
                            BankCountStrider n_s = new BankCountStrider(Integer.valueOf(1), ax.bcl.max(1));
                            RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
                            diag._addAll(n_strides.diag());
                            for(final BankCount n: n_strides.rv())
                            {
                                // wPP is the depth of one bank inside an m-part; it is scaled back
                                // up as wPPPP = wPP × m for the 1R1W sections and as wPPP = wPP ×
                                // nP for each 1RW2p macro.
                                final Words wPP = ArithUtils.ceil(wP, n);
                                final Words wPPPP = ArithUtils.mult(wPP, m);
                                // The tag width comes from n alone and is the bit width of the two
                                // section 4 macros.
                                final Bits p = AlgoUtils.TAG_BITS(n);

    		        	        NumBanks numBanks = new NumBanks(ArithUtils.mult(m, n));

    		        	        // Rejecting here skips the r and bit enumeration for this n; the
    		        	        // diagnostic goes into this task's Diag and reaches the caller
    		        	        // through the RV returned below.
    		        	        if(!ax.bcl.accepts(numBanks))
    		        	        {
    			    	            // Some of the configurations will never be accepted.
    				                diag._add(Diag.Msg.BCL_NEVER_SATISFIED);
    				                continue;
    		        	        }

                                // The upper bound is min(n − 1, 2): n = 1 gives 0, n = 2 gives 1,
                                // and n ≥ 3 gives 2, so with r at most n − 1 the value nP = n − r
                                // is at least 1.
                                BankCountStrider r_s = new BankCountStrider(Integer.valueOf(0),
                                    ArithUtils.min(ArithUtils.sub(n, Integer.valueOf(1)), Integer.valueOf(2)));
                                RV<List<BankCount>> r_strides = algoRunner.getStriderFactory().getAllStrides(r_s);

                                diag._addAll(r_strides.diag());
                                for(final BankCount r: r_strides.rv())
                                {
                                    final BankCount nP = ArithUtils.sub(n, r);
                                    final Words wPPP = ArithUtils.mult(wPP, nP);

                                    // mP = m + 1 is the number of 1RW2p macros used; e.g. m = 2
                                    // needs three.
                                    final BankCount mP = ArithUtils.add(m, Integer.valueOf(1));

                                    // The lowest width tried is the data bits plus the extra bits
                                    // of the first error-correction option found, checked in the
                                    // order ECC, HEC, QEC, OEC, then parity adding one bit; e.g. b
                                    // = 32 with only parity set starts at 33, and with no option
                                    // set it starts at b.
                                    BitsStrider bP_s = new BitsStrider(
                                            Integer.valueOf(
                                                ax.ecc.hasECC() ?
                                                ArithUtils.add(b, AlgoUtils.ECC_BITS(b)).getValue() :
                                                ax.ecc.hasHEC() ?
                                                    ArithUtils.add(b, AlgoUtils.HEC_BITS(b)).getValue() :
                                                ax.ecc.hasQEC() ?
                                                    ArithUtils.add(b, AlgoUtils.QEC_BITS(b)).getValue() :
                                                ax.ecc.hasOEC() ?
                                                    ArithUtils.add(b, AlgoUtils.OEC_BITS(b)).getValue() :
                                                ax.ecc.hasParity() ?
                                                b.getValue()+1 :
                                                b.getValue()
                                                ));

        		        	        RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
                                    diag._addAll(bP_strides.diag());
        		        	        for(final Bits bP: bP_strides.rv())
        		        	        {

                                        // Each closure captures one complete parameter set (m, n,
                                        // r, bP and all derived values, plus numBanks) and is
                                        // later invoked with the index of the worker that runs it.
                                        closures.add(new fn1<Void, Integer>()
                                            {
                                                @Override
                                                public Void invoke(Integer tidx)
                                                {
                                                    // Only this worker's slots are read, so these locals
                                                    // need no locking; this diag shadows the enumeration
                                                    // task's diag of the same name.
                                                    HashMap<Latency, Aggregator<MM_2RW_DL_DRAMA>> aggr = aggrs.get(tidx);
                                                    Diag diag = diags.get(tidx);
                                                    Object worstPropVal = worstPropVals.get(tidx);
                                                    // Running property value for this stride: it starts
                                                    // at the cost model's zero and is carried from
                                                    // section to section when efopt is set.
                                                    Object bPVTNow = ax.c.propZeroVal();

                                                    // stride stays empty unless debug is on, so trace
                                                    // messages then carry an empty parameter summary.
                                                    String stride = "";
                                                    if(debug)
                                                    {
                                                        stride = Utils.summaries(
                                                            f, w, b,
                                                            m, n, r, bP, fP, wP, nP, wPP, wPPP, wPPPP, p, mP,
                                                            numBanks).toString();
                                                        L.debug("Generating one stride for params: " + stride);
                                                    }

                                                    // Section 1: 1RW2p macros at double frequency.
                                                    int type1_n = mP.intValue();
                                                    HashMap<Latency, List<MacroLike>> type1_s = null;
                                                    // Section 1 components are requested at fP with
                                                    // depth wPPP, width bP and bank count nP, tagged
                                                    // with the section's roles.
                                                    if(type1_n != 0)
                                                    {
                                                        RV<HashMap<Latency, List<MacroLike>>> rv =
                                                            A_CM_1RW2p_INSTANCE.getMacros(
                                                                    ax.assocFWB_A_CM(
                                                                        fP,
                                                                        wPPP,
                                                                        bP,
                                                                        nP,
                                                                        MM_2RW_DL_DRAMA.type1_roles));
                                                        type1_s = rv.rv();

                                                        // With efopt, the map is pruned using the worker's
                                                        // worst property value and the number of copies
                                                        // needed, and the pair's second element replaces
                                                        // bPVTNow; later sections receive the value left by
                                                        // earlier ones, so the sections must keep this
                                                        // order.
                                                        if(efopt)
                                                        {
                                                            Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                                                removeWorserTypesNCalcBestPropVal(
                                                                    ax.c, bPVTNow, worstPropVal, type1_s, type1_n);
                                                            type1_s = p1.first();
                                                            bPVTNow = p1.second();
                                                        }
                                                        diag._addAll(rv.diag());
                                                    }
                                                    else
                                                    {
                                                        // A zero count skips the component algorithm and
                                                        // uses a one-element list holding null under
                                                        // Latency.ZERO, so the nested loops in section 5
                                                        // still run once for this section and pass null with
                                                        // count 0 to the macro.
                                                        List<MacroLike> list = newArrList(1);
                                                        list.add(null);
                                                        type1_s = hashMap(Latency.ZERO, list);
                                                    }
                                                    // An empty map means no usable component for this
                                                    // section, so the stride yields no macro and the
                                                    // closure returns before asking any later component
                                                    // algorithm; e.g. if section 1 comes back empty,
                                                    // sections 2 to 4 are never requested.
                                                    if(type1_s.size() == 0)
                                                    {
                                                        if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                                                        return null;
                                                    }
                                                    if(trace) L.trace("Constructed type1_s " + type1_s.size());

                                                    // Section 2: 1RW macros.
                                                    int type2_n = mP.intValue() * r.intValue();
                                                    // type2_n = mP × r: m = 2 and r = 1 need three 1RW
                                                    // macros, while r = 0 gives 0 and takes the
                                                    // placeholder branch. These components use the base
                                                    // frequency f and depth wPP with no bank argument.
                                                    HashMap<Latency, List<MacroLike>> type2_s = null;
                                                    if(type2_n != 0)
                                                    {
                                                        RV<HashMap<Latency, List<MacroLike>>> rv =
                                                            A_CM_1RW_INSTANCE.getMacros(
                                                                    ax.assocFWB_A_CM(
                                                                        f,
                                                                        wPP,
                                                                        bP,
                                                                        MM_2RW_DL_DRAMA.type2_roles));
                                                        type2_s = rv.rv();

                                                        if(efopt)
                                                        {
                                                            Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                                                removeWorserTypesNCalcBestPropVal(
                                                                    ax.c, bPVTNow, worstPropVal, type2_s, type2_n);
                                                            type2_s = p1.first();
                                                            bPVTNow = p1.second();
                                                        }
                                                        diag._addAll(rv.diag());
                                                    }
                                                    else
                                                    {
                                                        List<MacroLike> list = newArrList(1);
                                                        list.add(null);
                                                        type2_s = hashMap(Latency.ZERO, list);
                                                    }
                                                    if(type2_s.size() == 0)
                                                    {
                                                        if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                                                        return null;
                                                    }
                                                    if(trace) L.trace("Constructed type2_s " + type2_s.size());


                                                    // Section 3: 1R1W macro with data bits.
                                                    int type3_n = 1;
                                                    // type3_n and type4_n are the constants 1 and 2, so
                                                    // their placeholder branches are never taken; both
                                                    // sections use depth wPPPP, section 3 at width bP
                                                    // and section 4 at tag width p.
                                                    HashMap<Latency, List<MacroLike>> type3_s = null;
                                                    if(type3_n != 0)
                                                    {
                                                        RV<HashMap<Latency, List<MacroLike>>> rv =
                                                            A_CM_1R1W_INSTANCE.getMacros(
                                                                    ax.assocFWB_A_CM(
                                                                        f,
                                                                        wPPPP,
                                                                        bP,
                                                                        MM_2RW_DL_DRAMA.type3_roles));
                                                        type3_s = rv.rv();

                                                        if(efopt)
                                                        {
                                                            Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                                                removeWorserTypesNCalcBestPropVal(
                                                                    ax.c, bPVTNow, worstPropVal, type3_s, type3_n);
                                                            type3_s = p1.first();
                                                            bPVTNow = p1.second();
                                                        }
                                                        diag._addAll(rv.diag());
                                                    }
                                                    else
                                                    {
                                                        List<MacroLike> list = newArrList(1);
                                                        list.add(null);
                                                        type3_s = hashMap(Latency.ZERO, list);
                                                    }
                                                    if(type3_s.size() == 0)
                                                    {
                                                        if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                                                        return null;
                                                    }
                                                    if(trace) L.trace("Constructed type3_s " + type3_s.size());

                                                    // Section 4: two 1R1W macros with tag bits.
                                                    int type4_n = 2;
                                                    HashMap<Latency, List<MacroLike>> type4_s = null;
                                                    if(type4_n != 0)
                                                    {
                                                        RV<HashMap<Latency, List<MacroLike>>> rv =
                                                            A_CM_1R1W_INSTANCE.getMacros(
                                                                    ax.assocFWB_A_CM(
                                                                        f,
                                                                        wPPPP,
                                                                        p,
                                                                        MM_2RW_DL_DRAMA.type4_roles));
                                                        type4_s = rv.rv();

                                                        if(efopt)
                                                        {
                                                            Pair<HashMap<Latency, List<MacroLike>>, Object> p1 =
                                                                removeWorserTypesNCalcBestPropVal(
                                                                    ax.c, bPVTNow, worstPropVal, type4_s, type4_n);
                                                            type4_s = p1.first();
                                                            bPVTNow = p1.second();
                                                        }
                                                        diag._addAll(rv.diag());
                                                    }
                                                    else
                                                    {
                                                        List<MacroLike> list = newArrList(1);
                                                        list.add(null);
                                                        type4_s = hashMap(Latency.ZERO, list);
                                                    }
                                                    if(type4_s.size() == 0)
                                                    {
                                                        if(trace) L.trace("Constructed 0 new macros for stride " + stride);
                                                        return null;
                                                    }
                                                    if(trace) L.trace("Constructed type4_s " + type4_s.size());


                                                    // Section 5: Construct.
                                                    for(List<MacroLike> type1_l: type1_s.values())
                                                    {
                                                        // Every combination across the four sections, across
                                                        // all latency buckets of each, becomes one macro, so
                                                        // the number built is the product of the four list
                                                        // sizes; e.g. 2 × 1 × 3 × 2 gives 12 macros.
                                                        for(MacroLike type1: type1_l)
                                                        {
                                                            for(List<MacroLike> type2_l: type2_s.values())
                                                            {
                                                                for(MacroLike type2: type2_l)
                                                                {
                                                                    for(List<MacroLike> type3_l: type3_s.values())
                                                                    {
                                                                        for(MacroLike type3: type3_l)
                                                                        {
                                                                            for(List<MacroLike> type4_l: type4_s.values())
                                                                            {
                                                                                for(MacroLike type4: type4_l)
                                                                                {
                                                                                    // The macro receives every stride value and, for
                                                                                    // each section, both the chosen component and how
                                                                                    // many copies of it are used.
                                                                                    MM_2RW_DL_DRAMA macro = new MM_2RW_DL_DRAMA(
                                                                                        algoRunner, 
                                                                                        ax, f, w, b, m, n, r, bP, fP, wP, nP, wPP, wPPP, wPPPP, p, mP, numBanks,
                                                                                        type1, type1_n,
                                                                                        type2, type2_n,
                                                                                        type3, type3_n,
                                                                                        type4, type4_n
                                                                                        );
                                                                                    // Adds to this worker's aggregator map;
                                                                                    // worstPropVals and tidx give addToAggr this
                                                                                    // worker's property slot.
                                                                                    addToAggr(ax, aggr, macro, propFn, worstPropVals, tidx);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }


                                                    // The closure's return value is unused; its only
                                                    // effects are in this worker's aggregator, Diag and
                                                    // property slot.
                                                    return null;
                                                }
                                            });
                                    }	
                                }
                            }
                            // Returns the closures together with this task's diagnostics from n, r
                            // and bit striding and from bank-count rejections.
                            return RV.of(closures, diag);
                        }
                    }));
            }
        }

        // get blocks until each enumeration task finishes and rethrows a task failure as
        // ExecutionException; calling it twice on a completed future returns the same result, and
        // remove drops each future once read.
        for(Iterator<Future<RV<List<fn1<Void, Integer>>>>> iter = futs.iterator(); iter.hasNext(); )
        {
            Future<RV<List<fn1<Void, Integer>>>> fut = iter.next();
            iter.remove();
            closures.addAll(fut.get().rv());
            diag._addAll(fut.get().diag());
        }

        // Closures are dealt round-robin: with nt = 3 and seven closures, worker 0 gets closures
        // 0, 3 and 6, worker 1 gets 1 and 4, and worker 2 gets 2 and 5.
        List<List<fn1<Void, Integer>>> lClosures = newArrList(nt);
        int k = 0;
        for(int i = 0; i < nt; i++)
        {
            lClosures.add(new ArrayList<>());
        }
        for(fn1<Void, Integer> c: closures)
        {
            lClosures.get(k).add(c);
            k = (k + 1) % nt;
        }

        List<Future<Void>> futs2 = newLinkedList();
        for(int i = 0; i < nt; i++)
        {
            final int tidx = i;
            final List<fn1<Void, Integer>> cs = lClosures.get(i);
            // One task per worker index runs its list in order with a fixed tidx, so no two tasks
            // share an index even if the pool reuses a thread.
            futs2.add(es.submit(new Callable<Void>()
                {
                    @Override
                    public Void call()
                    {
                        for(fn1<Void, Integer> c: cs)
                        {
                            c.invoke(tidx);
                        }
                        return null;
                    }
                }));
        }
        // Waiting on every build future before merging means all per-worker maps are complete; an
        // exception thrown inside a closure is rethrown here as ExecutionException.
        for(Iterator<Future<Void>> iter = futs2.iterator(); iter.hasNext(); )
        {
            Future<Void> fut = iter.next();
            iter.remove();
            fut.get();
        }

        // The outer aggr is still empty at this point, because the closures write only to their
        // per-worker maps; merging folds those maps into it.
        for(HashMap<Latency, Aggregator<MM_2RW_DL_DRAMA>> a: aggrs)
        {
            addToAggr(ax, aggr, a);
        }
        // Per-worker diagnostics are appended after the enumeration diagnostics already gathered.
        for(Diag d: diags)
        {
            diag._addAll(d);
        }
        
        // The combined per-latency aggregators and diagnostics become the returned RV, which is
        // the value the cache stores for this context.
        return aggrsToRes(aggr, diag);
    }

}

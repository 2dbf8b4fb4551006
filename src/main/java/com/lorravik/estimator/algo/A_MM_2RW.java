/*
 * Builds MM_2RW macros by running one or more 2RW algorithms in turn and wrapping each macro they
 * return. getMacros takes the algorithm list from ax.a when it names several algorithms joined by
 * '+', or otherwise from all dependencies. genMacrosForOneAlgo runs each algorithm on a context
 * tied to its short name and adds the wrapped results into one shared per-latency aggregator.
 * Diagnostics are collected along the way, and nothing is cached here.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.RV;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//@formatter:off
public class A_MM_2RW extends AlgoBase<MM_2RW>
{
    private static final Logger L = LoggerFactory.getLogger(A_MM_2RW.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_2RW() {}
    
    public A_MM_2RW(AlgoRunner algoRunner) { super(algoRunner); }

    @Override
    protected AlgoProps algoProps()
    {
        String name = "A_MM_2RW";
        PortCapability pc = PortCapability.portCap("2RW");
        List<String> tags = null;
        // These names are resolved at run time through getAlgoInstance and getAlgoProps, so each
        // name must match a registered algorithm.
        List<String> deps = Utils.arrList
        (
            "2RW_A50",
            "2RW_A51",
            "2RW_A52",
            "2RW_A54",
            "2RW_A56",
            "2RW_B40",
            "2RW_B740",
            "2RW_DL_DRAMA", 
            "2RW_DL_DRAMA2", 
            "2RW_LIB",
            "2RW_MT",
            "2RW_MT2_DRAMA",
            "2RW_MT2_DRAMA2", 
            "2RW_MT_DRAMA", 
            "2RW_MT_DRAMA2", 
            "2RW_RL2", 
            "2RW_RL2_4p",
            "2RW_RL2_4p_DRAMA",
            "2RW_RL2_4p_DRAMA2",
            "2RW_RL2_DRAMA", 
            "2RW_RL2_DRAMA2",
            "2RW_RL_4p",
            "2RW_RL_4p_DRAMA",
            "2RW_RL_4p_DRAMA2",
            "2RW_RL_DRAMA",
            "2RW_RL_DRAMA2",
            "2RW_RL_DRAMA_1",
            "2RW_RL_DRAMA_1_DL"
        );
        return new AlgoProps(name, pc, false, tags, deps, null);
    }
    
    @Override
    public RV<HashMap<Latency, List<MM_2RW>>> getMacros(final AlgoContext ax) 
    {
        HashMap<Latency, Aggregator<MM_2RW>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        // The '+' is escaped because the separator is treated as a regex.
        List<String> specificAlgos = Utils.<String>splitIntoStringList(ax.a, "\\+");

        // For example, "2RW_A50+2RW_LIB" runs only those two algorithms. A single name gives a
        // list of size 1 and falls back to every dependency.
        for (String algo : ((specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos()))
        {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, final HashMap<Latency, Aggregator<MM_2RW>> aggrs, final AlgoContext ax)
    {
        AlgoProps algoProps = getAlgoProps(algo);
        final AlgoBase<MacroLike> algoObj = algoRunner.<MacroLike>getAlgoInstance(algo);
        if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
        
        // The sub-algorithm runs on a context derived from ax for its short name.
        RV<HashMap<Latency, List<MacroLike>>> rv =
            algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        // The conversion casts each returned macro to MM_2RW_ABSTRACT and takes f, w and b from
        // the context it is given. Any other macro type would fail the cast.
        addToAggr(ax, aggrs, rv, 
            new Utils.fn2<MM_2RW, AlgoContext, MacroLike>() 
            {
                @Override public MM_2RW invoke(AlgoContext ax, MacroLike macro) 
                { 
                    return new MM_2RW(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2RW_ABSTRACT) macro); 
                }
            });
        // Macros reach the caller through the shared aggrs map, so only the diagnostics are
        // returned here.
        return rv.diag();
    }
}

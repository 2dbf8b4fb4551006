/*
 * Merges the 1R3W macros of a set of underlying algorithms into MM_1R3W_MEMOIR wrappers. The
 * context's algorithm name decides whether a plus-separated subset or the whole dependency list is
 * run. For each algorithm, the runner's instance generates macros under a context tied to that
 * algorithm's short name, and each macro is wrapped into one aggregator map keyed by Latency. The
 * diags from every run are combined in the result.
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

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;

public
class A_MM_1R3W_MEMOIR extends AlgoBase<MM_1R3W_MEMOIR>
{
    private static final Logger         L               = LoggerFactory.getLogger(A_MM_1R3W_MEMOIR.class);
    private static final boolean        debug           = L.isDebugEnabled();

    public A_MM_1R3W_MEMOIR() {
        super();
    }

    public
    A_MM_1R3W_MEMOIR(AlgoRunner algoRunner)
    {
        super(algoRunner);
    }

    @Override 
    protected
    AlgoProps algoProps() {
        String          name    = "A_MM_1R3W_MEMOIR";
        PortCapability  pc      = PortCapability.portCap("1R3W");
        List<String>    tags    = null;
        // These six algorithms are run when the context names no plus-separated subset; tags and
        // type props are null.
        List<String>    deps    = arrList("1R3W_1p_MT", "1R3W_2p_RL", "1R3W_A309", "1R3W_A66", "1R3W_A661"
                ,"1R3W_dp_RL"
                );

        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override 
    public
    RV<HashMap<Latency, List<MM_1R3W_MEMOIR>>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_1R3W_MEMOIR>>    aggrs = newHashMap();
        Diag                                    diag  = Diag.NEW_EMPTY();
        // Only a name that splits into more than one part, such as P+Q, limits the run to those
        // parts, in order. A single name falls back to every dependency.
        List<String>            specificAlgos = splitIntoStringList(ax.a, "\\+");
        for (String algo :  specificAlgos.size() > 1 ? specificAlgos :
                            algoProps().getAllDepAlgos()            ) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    private
    Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1R3W_MEMOIR>> aggrs, AlgoContext ax) {
        @SuppressWarnings("rawtypes") AlgoProps props     = AlgoBase.getAlgoProps(algo);
        AlgoBase<MacroLike>                     algoObj = algoRunner.getAlgoInstance(algo);

        if (debug) L.debug("**************************** Starting algo " + props.getShortName());

        // The inner algorithm receives a context tied to its own short name.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(props.getShortName()));
        // Wrapping casts each macro to MM_1R3W_ABSTRACT, so any other macro type fails here; all
        // algorithms add to the same map.
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R3W_MEMOIR, AlgoContext, MacroLike>() {
            @Override
            public MM_1R3W_MEMOIR invoke(AlgoContext ax, MacroLike m) {
                return new MM_1R3W_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R3W_ABSTRACT)m);
            }
        });

        return rv.diag();
    }

}

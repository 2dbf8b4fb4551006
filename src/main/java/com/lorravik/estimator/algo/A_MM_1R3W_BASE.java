/*
 * Combines the 1R3W macros of several underlying algorithms into one result of MM_1R3W_BASE
 * wrappers. getMacros picks which algorithms to run from the context's algorithm name. For each
 * one, it asks the runner's instance for macros under a context tied to that algorithm and wraps
 * every macro into a single aggregator map keyed by Latency. Diags from all the algorithms are
 * merged into the returned RV.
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
class A_MM_1R3W_BASE extends AlgoBase<MM_1R3W_BASE>
{
    private static final Logger         L               = LoggerFactory.getLogger(A_MM_1R3W_BASE.class);
    private static final boolean        debug           = L.isDebugEnabled();

    public A_MM_1R3W_BASE() {
        super();
    }

    public
    A_MM_1R3W_BASE(AlgoRunner algoRunner)
    {
        super(algoRunner);
    }

    @Override 
    protected
    AlgoProps algoProps() {
        // Tags and type props are null; the dependencies are the underlying algorithms run by
        // default.
        String          name    = "A_MM_1R3W_BASE";
        PortCapability  pc      = PortCapability.portCap("1R3W");
        List<String>    tags    = null;
        List<String>    deps    = arrList("1R3W_B725", "1R3W_B726");

        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override 
    public
    RV<HashMap<Latency, List<MM_1R3W_BASE>>> getMacros(AlgoContext ax) {
        HashMap<Latency, Aggregator<MM_1R3W_BASE>>    aggrs = newHashMap();
        Diag                                    diag  = Diag.NEW_EMPTY();
        // A name containing a plus sign, such as X+Y, runs exactly X and then Y. A name without
        // one gives a single entry, so the full dependency list is used instead.
        List<String>            specificAlgos = splitIntoStringList(ax.a, "\\+");
        for (String algo :  specificAlgos.size() > 1 ? specificAlgos :
                            algoProps().getAllDepAlgos()            ) {
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }

        return aggrsToRes(aggrs, diag);
    }

    private
    Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1R3W_BASE>> aggrs, AlgoContext ax) {
        @SuppressWarnings("rawtypes") AlgoProps props     = AlgoBase.getAlgoProps(algo);
        AlgoBase<MacroLike>                     algoObj = algoRunner.getAlgoInstance(algo);

        if (debug) L.debug("**************************** Starting algo " + props.getShortName());

        // The context passed down is tied to this algorithm's short name rather than the combined
        // name.
        RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(props.getShortName()));
        // Each macro is cast to MM_1R3W_ABSTRACT before wrapping, so every algorithm run here must
        // produce that type or the cast fails.
        addToAggr(ax, aggrs, rv, new Utils.fn2<MM_1R3W_BASE, AlgoContext, MacroLike>() {
            @Override
            public MM_1R3W_BASE invoke(AlgoContext ax, MacroLike m) {
                return new MM_1R3W_BASE(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R3W_ABSTRACT)m);
            }
        });

        return rv.diag();
    }

}

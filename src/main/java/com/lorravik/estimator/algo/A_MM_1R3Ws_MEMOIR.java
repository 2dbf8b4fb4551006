/*
 * Builds MM_1R3Ws_MEMOIR macros by running other algorithms and wrapping each macro they return.
 * getMacros splits ax.a on "+". When that yields more than one name, exactly those algorithms run;
 * otherwise every name from getAllDepAlgos runs. The wrapped macros of all runs are merged into
 * one per-latency aggregator map, and their diags are combined into the returned result.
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

public class A_MM_1R3Ws_MEMOIR extends AlgoBase<MM_1R3Ws_MEMOIR>  {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1R3Ws_MEMOIR.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1R3Ws_MEMOIR(){
        super();
    }

    public A_MM_1R3Ws_MEMOIR(AlgoRunner instance){
        super(instance);
    }
    
    @Override
    protected AlgoProps algoProps(){
        String name = "A_MM_1R3Ws_MEMOIR";
        PortCapability pc = PortCapability.portCap("1R3Ws");
        List<String> tags = null;
        List<String> deps = Utils.arrList("1R3Ws_S66");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R3Ws_MEMOIR>>> getMacros(AlgoContext ax){
        HashMap<Latency, Aggregator<MM_1R3Ws_MEMOIR>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        // For example, "X+Y" runs X and Y, while a name containing no "+" falls back to the
        // dependency list.
        for(String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos() ){
             diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1R3Ws_MEMOIR>> aggrs, final AlgoContext ax){
        // The algorithm is resolved by name to its props and runner instance. The context passed
        // on carries the dependency's short name. Each returned macro is cast to MM_1R3Ws_ABSTRACT
        // inside the wrapper, so a macro of another type throws ClassCastException.
        AlgoProps algoProps = AlgoBase.<MacroLike>getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.<MacroLike>getAlgoInstance(algo);
        
        if(debug) L.debug("**************************** Starting algo " + algoProps.getShortName());

        RV<HashMap<Latency, List<MacroLike>>> __rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, __rv,
                  new Utils.fn2<MM_1R3Ws_MEMOIR, AlgoContext, MacroLike>(){
                      @Override
                      public MM_1R3Ws_MEMOIR invoke(AlgoContext ax, MacroLike m){
                          return new MM_1R3Ws_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R3Ws_ABSTRACT)m);
                      }
                  }
        );
        return __rv.diag();
    }
}

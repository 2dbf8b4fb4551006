/*
 * Builds MM_1R3Ws macros by running other algorithms and wrapping each macro they return.
 * getMacros splits the requested name ax.a on "+". If that yields more than one name, only those
 * algorithms run; otherwise every name from getAllDepAlgos runs. Each algorithm's macros are
 * wrapped and merged into one per-latency aggregator map, and all their diags are combined into
 * the result.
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

public class A_MM_1R3Ws extends AlgoBase<MM_1R3Ws> {
    private static final Logger L = LoggerFactory.getLogger(A_MM_1R3Ws.class);
    private static final boolean debug = L.isDebugEnabled();

    public A_MM_1R3Ws(){
        super();
    }

    public A_MM_1R3Ws(AlgoRunner instance){
        super(instance);
    }
    
    @Override
    protected AlgoProps algoProps(){
        String name = "A_MM_1R3Ws";
        PortCapability pc = PortCapability.portCap("1R3Ws");
        List<String> tags = null;
        List<String> deps = Utils.arrList("1R3Ws_S66");
        return new AlgoProps(name, pc, false, tags, deps, null);
    }

    @Override
    public RV<HashMap<Latency, List<MM_1R3Ws>>> getMacros(AlgoContext ax){
        HashMap<Latency, Aggregator<MM_1R3Ws>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");
        // For example, "X+Y" runs X and Y, while a single name with no "+" falls back to the
        // dependency list.
        for(String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos() ){
            diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
        }
        return aggrsToRes(aggrs, diag);
    }

    private Diag genMacrosForOneAlgo(String algo, HashMap<Latency, Aggregator<MM_1R3Ws>> aggrs, final AlgoContext ax){
        // The context is re-associated with the dependency's short name before its getMacros is
        // called. Each returned macro must be an MM_1R3Ws_ABSTRACT, or the cast in the wrapper
        // throws ClassCastException.
        AlgoProps algoProps = AlgoBase.<MacroLike>getAlgoProps(algo);
        AlgoBase<MacroLike> algoObj = algoRunner.<MacroLike>getAlgoInstance(algo);
        
        if(debug) L.debug("**************************** Starting algo " + algoProps.getShortName());

        RV<HashMap<Latency, List<MacroLike>>> __rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));
        addToAggr(ax, aggrs, __rv, 
                  new Utils.fn2<MM_1R3Ws, AlgoContext, MacroLike>(){
                      @Override
                      public MM_1R3Ws invoke(AlgoContext ax, MacroLike m){
                          return new MM_1R3Ws(algoRunner, ax, ax.f, ax.w, ax.b, (MM_1R3Ws_ABSTRACT)m);
                      }
                  }
        );
        return __rv.diag();
    }
}

/*
 * Gathers MM_2R3W_MEMOIR macros from other 2R3W algorithms, wrapping each macro they return.
 * getMacros runs either the '+'-joined names in the context, when there are at least two, or the
 * dependency list, with genMacrosForOneAlgo adding every algorithm's wrapped macros into one
 * aggregator map. Each call passes the context re-associated to that algorithm's short name, and
 * the diagnostics of all runs are combined into the result.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;
import static com.lorravik.estimator.common.Diag.NEW_EMPTY;

import com.lorravik.common.util.Utils.fn2;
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

public class A_MM_2R3W_MEMOIR extends AlgoBase<MM_2R3W_MEMOIR> {

  private static final Logger L = LoggerFactory.getLogger(A_MM_2R3W_MEMOIR.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_2R3W_MEMOIR() {
  }

  public A_MM_2R3W_MEMOIR(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_2R3W_MEMOIR";
    PortCapability pc = PortCapability.portCap("2R3W");
    List<String> tags = null;
    List<String> deps = arrList("2R3W_A79", "2R3W_dp_MT");
    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_2R3W_MEMOIR>>> getMacros(AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_2R3W_MEMOIR>> aggrs = newHashMap();
    Diag diag = NEW_EMPTY();

    List<String> specificAlgos = splitIntoStringList(ax.a, "\\+");
	  // A context name such as "X+Y" runs only X and Y; one name alone yields a single element and
	  // so runs the dependencies instead.
	  for(String algo : (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, final HashMap<Latency, Aggregator<MM_2R3W_MEMOIR>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = getAlgoProps(algo);
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

  	if(debug) {
      L.debug("**************************** Starting algo " + algoProps.getShortName());
  	}

	  RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

    addToAggr(ax, aggrs, rv, new fn2<MM_2R3W_MEMOIR, AlgoContext, MacroLike>() {
      @Override public MM_2R3W_MEMOIR invoke(AlgoContext ax, MacroLike m) {
        // Every macro a dependency returns must be an MM_2R3W_ABSTRACT, since the cast here
        // otherwise throws ClassCastException.
        return new MM_2R3W_MEMOIR(algoRunner, ax, ax.f, ax.w, ax.b, (MM_2R3W_ABSTRACT) m);
      }
    });

    return rv.diag();
  }
}

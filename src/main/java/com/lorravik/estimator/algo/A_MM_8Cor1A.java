/*
 * Collects 8Cor1A macros by running the dependency algorithms, or the '+'-separated algorithms
 * named in ax.a when there are more than one. Each returned macro is wrapped as an MM_8Cor1A, and
 * all are merged into one per-latency aggregator map with their diags combined.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.arrList;
import static com.lorravik.common.util.Utils.newHashMap;
import static com.lorravik.common.util.Utils.splitIntoStringList;
import static com.lorravik.estimator.common.Diag.NEW_EMPTY;
import static com.lorravik.estimator.common.PortCapability.portCap;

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

public class A_MM_8Cor1A extends AlgoBase<MM_8Cor1A> {
  private static final Logger L = LoggerFactory.getLogger(A_MM_8Cor1A.class);
  private static final boolean debug = L.isDebugEnabled();

  public A_MM_8Cor1A() {
    super();
  }

  public A_MM_8Cor1A (AlgoRunner algoRunner) {
    super(algoRunner);
  }

  @Override
  protected AlgoProps algoProps() {
    String name = "A_MM_8Cor1A";
    PortCapability pc = portCap("8Cor1A");
    List<String> tags = null;
    List<String> deps = arrList ("8Cor1A_C80", "8Cor1A_C82");
    return new AlgoProps (name, pc, false, tags, deps, null);
  }

  @Override
  public RV<HashMap<Latency, List<MM_8Cor1A>>> getMacros (AlgoContext ax) {
    HashMap<Latency, Aggregator<MM_8Cor1A>> aggrs = newHashMap();
    Diag diag = NEW_EMPTY();

    // A name without '+' gives one entry and falls back to all dependency algorithms, while "X+Y"
    // runs only X and Y.
    List<String> specificAlgos = splitIntoStringList (ax.a, "\\+");
    for (String algo: (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll (genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo (String algo, HashMap<Latency, Aggregator<MM_8Cor1A>> aggrs, AlgoContext ax) {
    AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
    @SuppressWarnings("unchecked")
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

    if (debug) {L.debug ("**************************** Starting algo " + algoProps.getShortName());}
    RV<HashMap<Latency, List<MacroLike>>>
      rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

    addToAggr (ax, aggrs, rv,
      new fn2<MM_8Cor1A, AlgoContext, MacroLike> () {
        @Override
        public MM_8Cor1A invoke (AlgoContext ax, MacroLike m) {
          // The cast requires every macro from these algorithms to be an MM_8Cor1A_ABSTRACT. f, w
          // and b come from the passed context.
          return new MM_8Cor1A (algoRunner, ax, ax.f, ax.w, ax.b, (MM_8Cor1A_ABSTRACT) m);
        }
      }
    );

    // Macros are added to the shared aggrs, so only the diag is returned to the caller.
    return rv.diag();
  }
}

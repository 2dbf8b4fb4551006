/*
 * Combines the macros of several 4Ror1W algorithms into one latency-keyed result. getMacros picks
 * the algorithm names; then, for each one, genMacrosForOneAlgo runs that algorithm's getMacros on
 * a context tagged with its short name. It wraps every returned macro in an MM_4Ror1W_BASE, adds
 * it to one shared aggregator map and merges each Diag.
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

public class A_MM_4Ror1W_BASE extends AlgoBase<MM_4Ror1W_BASE> {

  private final static Logger L = LoggerFactory.getLogger(A_MM_4Ror1W_BASE.class);
  private final static boolean debug = L.isDebugEnabled();

  public A_MM_4Ror1W_BASE() {
    super();
  }

  public A_MM_4Ror1W_BASE(AlgoRunner algoRunner) {
    super(algoRunner);
  }

  protected AlgoProps algoProps() {
    String name = A_MM_4Ror1W_BASE.class.getSimpleName();

    PortCapability pc = PortCapability.portCap("4Ror1W");

    List<String> tags   = null;

    List<String> deps   = Utils.arrList(
        "4Ror1W_B70",
        "4Ror1W_BASE2");

    return new AlgoProps(name, pc, false, tags, deps, null);
  }

  public RV<HashMap<Latency, List<MM_4Ror1W_BASE>>> getMacros(AlgoContext ax) {

    HashMap<Latency,Aggregator<MM_4Ror1W_BASE>> aggrs = Utils.newHashMap();
    Diag diag = Diag.NEW_EMPTY();

    List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+"); 
    // Names joined by '+' in ax.a are used when there are at least two, as in "X+Y"; a single name
    // falls back to every dependency algorithm from algoProps.
    for (String algo: (specificAlgos.size() > 1) ? specificAlgos : algoProps().getAllDepAlgos()) {
      diag._addAll(genMacrosForOneAlgo(algo, aggrs, ax));
    }

    return aggrsToRes(aggrs, diag);
  }

  private Diag genMacrosForOneAlgo(String algo, HashMap<Latency,
      Aggregator<MM_4Ror1W_BASE>> aggrs, AlgoContext ax) {

    AlgoProps algoProps = getAlgoProps(algo);

    @SuppressWarnings("unchecked")
    AlgoBase<MacroLike> algoObj = algoRunner.getAlgoInstance(algo);

    if (debug) L.debug("**************************** Starting algo " + algoProps.getShortName());
    RV<HashMap<Latency, List<MacroLike>>> rv; 
    rv =  algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

    addToAggr(
        ax, aggrs, rv,
        new Utils.fn2<MM_4Ror1W_BASE, AlgoContext, MacroLike>() {
          // Each returned macro must be an MM_4Ror1W_ABSTRACT; it is wrapped together with the
          // context's f, w and b.
          @Override public MM_4Ror1W_BASE invoke(AlgoContext ax, MacroLike m) {
            return new MM_4Ror1W_BASE(algoRunner,
                ax,
                ax.f,
                ax.w,
                ax.b,
                (MM_4Ror1W_ABSTRACT) m);
          }
        } );

    return rv.diag();
  }


}

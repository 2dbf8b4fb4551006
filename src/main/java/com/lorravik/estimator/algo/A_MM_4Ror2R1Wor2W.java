/*
 * Collects macros from other algorithms and wraps each one as an MM_4Ror2R1Wor2W. getMacros
 * chooses which algorithm names to run, and genMacrosForOneAlgo calls each of them through the
 * AlgoRunner with the context re-associated to that algorithm's short name. Each returned
 * MacroLike is wrapped with the context's f, w and b. The wrapped macros go into one shared
 * Latency-keyed aggregator map, and the diagnostics go into one Diag, before aggrsToRes produces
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

public class A_MM_4Ror2R1Wor2W  extends AlgoBase<MM_4Ror2R1Wor2W> {
		private static final Logger L = LoggerFactory.getLogger(A_MM_4Ror2R1Wor2W.class);
		private static final boolean         debug               = L.isDebugEnabled();

		public A_MM_4Ror2R1Wor2W() { super(); }
		public A_MM_4Ror2R1Wor2W(final AlgoRunner algoRunner) { super(algoRunner); }

		@Override protected AlgoProps algoProps() {
			final String name = "A_MM_4Ror2R1Wor2W";
			final PortCapability pc = PortCapability.portCap("4Ror2R1Wor2W");
			final List<String> tags = null;
			final List<String> deps = Utils.arrList("4Ror2R1Wor2W_A1000");
			return new AlgoProps(name, pc, false, tags, deps, null);
		}

		@Override public RV<HashMap<Latency, List<MM_4Ror2R1Wor2W>>> getMacros(final AlgoContext ax) {
			final HashMap<Latency, Aggregator<MM_4Ror2R1Wor2W>> aggrs = Utils.newHashMap();
			final Diag diag = Diag.NEW_EMPTY();
			final List<String> specificAlgos = Utils.splitIntoStringList(ax.a, "\\+");

			// A '+'-separated ax.a with at least two names, such as "X+Y", runs exactly those. One
			// name or none runs getAllDepAlgos() instead.
			for (final String algo : specificAlgos.size() > 1 ? specificAlgos : algoProps().getAllDepAlgos()) {
				diag._addAll(this.genMacrosForOneAlgo(algo, aggrs, ax));
			}
			return this.aggrsToRes(aggrs, diag);
		}

		private Diag genMacrosForOneAlgo(final String algo, final HashMap<Latency, Aggregator<MM_4Ror2R1Wor2W>> aggrs, final AlgoContext ax) {
			final AlgoProps algoProps = AlgoBase.getAlgoProps(algo);
			final AlgoBase<MacroLike> algoObj = this.algoRunner.getAlgoInstance(algo);

			if (debug) {
				L.debug("**************************** Starting algo " + algoProps.getShortName());
			}
			// The delegated algorithm receives a context associated with its own short name
			// instead of this wrapper's.
			final RV<HashMap<Latency, List<MacroLike>>> rv = algoObj.getMacros(ax.assocAlgo(algoProps.getShortName()));

			this.addToAggr(ax, aggrs, rv, new Utils.fn2<MM_4Ror2R1Wor2W, AlgoContext, MacroLike>() {
				@Override
				public MM_4Ror2R1Wor2W invoke(final AlgoContext ax, final MacroLike m) {
					// Every macro from the delegated algorithm must be an
					// MM_4Ror2R1Wor2W_ABSTRACT; otherwise the cast throws ClassCastException
					// during aggregation.
					return new MM_4Ror2R1Wor2W(A_MM_4Ror2R1Wor2W.this.algoRunner, ax, ax.f, ax.w, ax.b, (MM_4Ror2R1Wor2W_ABSTRACT) m);
				}
			});
			return rv.diag();
		}
	}

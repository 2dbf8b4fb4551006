/*
 * Searches for and caches candidate 1R4W memory macros over bank count n, a second count m, word
 * arrays and bit widths. Each candidate is built from 4n plus 12 parts supplied by A_CM_1R1W and
 * one part from A_CM_5R3W. getMacros first asks the runner for permission, then reads a cache
 * whose loader applies the mode's AlgoConfig before searching. The search runs in two phases on
 * one pool: per-n tasks turn the remaining strides into closures, then the closures are dealt
 * round-robin to nt tasks, each writing only its own aggregator, Diag and worst-value slot. The
 * per-thread results are merged only after every task has finished.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
import com.lorravik.estimator.algo.common.BankCountStrider;
import com.lorravik.estimator.algo.common.BitsStrider;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsArray;
import com.lorravik.estimator.algo.common.WordsArrayStrider;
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

public final class A_MM_1R4W_A211 extends AlgoBase<MM_1R4W_A211> {
	private static final Logger L = LoggerFactory.getLogger(A_MM_1R4W_A211.class);
	private static final boolean trace = L.isTraceEnabled();
	private static final boolean debug = L.isDebugEnabled();

	/**
	 * Results keyed by AlgoContext, filled lazily by the loader built in the runner constructor;
	 * the no-argument constructor leaves it null.
	 */
	private final Cache<AlgoContext, RV<HashMap<Latency, List<MM_1R4W_A211>>>> mem;

	/**
	 * Looked up by name from the runner: A_CM_1R1W supplies the type 1 and type 2 parts, and
	 * A_CM_5R3W supplies the type 3 part.
	 */
	private final AlgoBase<MacroLike> A_CM_1R1W_INSTANCE,
	 A_CM_5R3W_INSTANCE
	;

	public A_MM_1R4W_A211() {
		super();
		mem = null;
		A_CM_1R1W_INSTANCE = null;
		 A_CM_5R3W_INSTANCE = null;
	}

	public A_MM_1R4W_A211(final AlgoRunner algoRunner) {
		super(algoRunner);
		mem = this.algoRunner.newCache("A_MM_1R4W_A211", false, new CacheLoader<AlgoContext, RV<HashMap<Latency, List<MM_1R4W_A211>>>>() {
			public RV<HashMap<Latency, List<MM_1R4W_A211>>> load(AlgoContext ax) {
				AlgoConfig ac = ModeConfig.getAlgoConfig(ax.mode,ax.a,ax.rdepth);
				// A context its AlgoConfig rejects gets an empty map with ALGO_CONFIG_FILTERED and
				// no search. An accepted context is searched in its merged form, and a mode with
				// no AlgoConfig is searched as given.
				if(ac != null) {
					if(ac.algoContextOk(ax) == false) {
						return RV.of(new HashMap<>(),Diag.of(Diag.Msg.ALGO_CONFIG_FILTERED));
					} else {
						ax = ac.mergedAlgoContext(ax);
					}
				}
				return genMacrosByStriding(ax);
			}
		});
		A_CM_1R1W_INSTANCE = algoRunner.getAlgoInstance("A_CM_1R1W");
		 A_CM_5R3W_INSTANCE = algoRunner.getAlgoInstance("A_CM_5R3W");
	}

	/**
	 * typeProps lists the three part kinds the closures build (two 1R1W roles and one 5R3W role),
	 * and deps names the two algorithms the constructor looks up.
	 */
	protected AlgoProps algoProps() {
		final String name = "A_MM_1R4W_A211";
		final PortCapability pc = PortCapability.portCap("1R4W");
		final List<String> tags = Utils.arrList(
			"MT"
		);
		final List<String> deps = Utils.arrList(
			"A_CM_1R1W",
			 "A_CM_5R3W"
		);
		final List<TypeProps> typeProps = Utils.arrList(
			new TypeProps("1R1W",new Roles("BASE")),
			new TypeProps("1R1W",new Roles("BASE","SPARE")),
			new TypeProps("5R3W",new Roles("MT"))
		);
		return new AlgoProps(name, pc, true, tags, deps, typeProps);
	}

	/**
	 * A non-empty Diag from isAllowed returns at once with an empty map carrying that Diag.
	 * Otherwise getUnchecked returns the cached value or runs the loader, and any loader exception
	 * comes out unchecked.
	 */
	public RV<HashMap<Latency, List<MM_1R4W_A211>>> getMacros(AlgoContext ax) {
		Diag allowed = algoRunner.isAllowed(ax, this);
		if(!allowed.hasNothing()) {
			return RV.of(new HashMap<>(), allowed);
		}
		return mem.getUnchecked(ax);
	}

	/**
	 * A new pool is made for each search and shut down in finally even when the search throws.
	 * Checked exceptions, such as those from Future.get, are rethrown unchecked by
	 * Throwables.propagate.
	 */
	private RV<HashMap<Latency, List<MM_1R4W_A211>>> genMacrosByStriding(AlgoContext ax) {
		Utils.Pair<ExecutorService, Integer> pair = AlgoRunnerUtils.createNewThreadPoolExecutor();
		ExecutorService es = pair.first();
		int nt = pair.second();
		try {
			RV<HashMap<Latency, List<MM_1R4W_A211>>> ret = genMacrosByStriding(ax, es, nt);
			return ret;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			AlgoRunnerUtils.shutdownPool(es);
		}
	}

	private RV<HashMap<Latency, List<MM_1R4W_A211>>> genMacrosByStriding(final AlgoContext ax, ExecutorService es, final int nt) throws Exception {

final Frequency f = ax.f;
final Words w = ax.w;
final Bits b = ax.b;
final boolean efopt = ax.efopt;
final Utils.fn1<Object,MM_1R4W_A211> propFn = ax.c.<MM_1R4W_A211>getPropFn(null,true);

// an aggregator
HashMap<Latency,Aggregator<MM_1R4W_A211>> aggr = Utils.<Latency,Aggregator<MM_1R4W_A211>>newHashMap();
// a collector for diagnostics from all strides
Diag diag = Diag.NEW_EMPTY();

// an aggregator for each thread
final List<HashMap<Latency,Aggregator<MM_1R4W_A211>>> aggrs = Utils.<HashMap<Latency,Aggregator<MM_1R4W_A211>>>newArrList(nt);
for(int i=0; i<nt; i++) aggrs.add(new HashMap<>());
// a collector for diagnostics for each thread
final List<Diag> diags = Utils.<Diag>newArrList(nt);
for(int i=0; i<nt; i++) diags.add(Diag.NEW_EMPTY());
// the currently worst property value for efopt for each
// thread
final List<Object> worstPropVals = Utils.newArrList(nt);
// Each thread's worst value starts at propMaxVal. addToAggr receives the whole list together with
// threadIdx, so it only touches that thread's slot.
for(int i=0; i<nt; i++) worstPropVals.add(ax.c.propMaxVal());

final List<Utils.fn1<Void,Integer>> closures = Utils.<Utils.fn1<Void,Integer>>newArrList();
final List<Future<RV<List<Utils.fn1<Void,Integer>>>>> rvFuts = Utils.<Future<RV<List<Utils.fn1<Void,Integer>>>>>newLinkedList();

// Runs exactly once.
for(int rep = 0; rep < 1; rep++) {
// iterate over strides of n from 1 to bcl.max(0)
BankCountStrider n_s = new BankCountStrider(1, ax.bcl.max(0));
RV<List<BankCount>> n_strides = algoRunner.getStriderFactory().getAllStrides(n_s);
diag._addAll(n_strides.diag());
for(BankCount n: n_strides.rv()) {

final Bits p = AlgoUtils.bits(ArithUtils.mult(AlgoUtils.lg(ArithUtils.add(n,3)),n)); // lg(n+3) bits for each of the n banks

// explicitly set the number of banks
final NumBanks numBanks = new NumBanks(n);
// compute the total number of banks and prune search space
// bcl: bank count limit
if(!ax.bcl.accepts(numBanks)) {
	// Each rejected n adds BCL_NEVER_SATISFIED and gets no task.
	diag._add(Diag.Msg.BCL_NEVER_SATISFIED); continue;
}
// gate count estimate for this bank count
final Double gateCount = ArithUtils.mult(4.0,ArithUtils.add(
        ArithUtils.add(
                ArithUtils.add(
                        ArithUtils.add(1535.1794,
                                ArithUtils.mult(36.50803, AlgoUtils.D(n))),
                        ArithUtils.mult(60.721119, AlgoUtils.D(b))),
                        ArithUtils.mult(ArithUtils.mult(1.21992, AlgoUtils.D(n)), AlgoUtils.D(b))),
                ArithUtils.mult(ArithUtils.mult(0.061526589, AlgoUtils.D(b)), AlgoUtils.D(f))));
// One task per accepted n; it only lists the m, word-array and bit strides and returns closures,
// so the sub-macro lookups happen in the second phase. gateCount above is 4 times a sum of terms
// in n, b, n*b and b*f; for n=1 and b=0 it is 4*(1535.1794+36.50803) = 6286.74972.
rvFuts.add(es.submit(new Callable<RV<List<Utils.fn1<Void,Integer>>>>() {
	public RV<List<Utils.fn1<Void,Integer>>> call() {
		final List<Utils.fn1<Void,Integer>> closures = Utils.<Utils.fn1<Void,Integer>>newArrList();
		Diag diag = Diag.NEW_EMPTY();

		// m runs over strides from 1 up to bcl.max(1), the second bank-count limit.
		BankCountStrider m_s = new BankCountStrider(1, ax.bcl.max(1));
		RV<List<BankCount>> m_strides = algoRunner.getStriderFactory().getAllStrides(m_s);
		diag._addAll(m_strides.diag());
		for(BankCount m: m_strides.rv()) {

		// iterate over strides for array of words
		WordsArrayStrider ws_s = new WordsArrayStrider(n,w,ax.bnkt);
		RV<List<WordsArray>> ws_strides = algoRunner.getStriderFactory().getAllStrides(ws_s);
		diag._addAll(ws_strides.diag());
		for(WordsArray ws: ws_strides.rv()) {

		// largest word count in the array
		final Words wPP = ws.max();

		// wP, derived from wPP and m through ArithUtils.ceil, is the word count requested from
		// every 1R1W and 5R3W part.
		final Words wP = AlgoUtils.words(ArithUtils.ceil(wPP,m));

		// iterate over strides of bits
		// MUST take ECC bits into account here
		BitsStrider bP_s = new BitsStrider(Integer.valueOf(ax.ecc.hasECC()?ArithUtils.add(ArithUtils.mult(b,m),AlgoUtils.ECC_BITS(ArithUtils.mult(b,m))).getValue():ax.ecc.hasHEC()?ArithUtils.add(ArithUtils.mult(b,m),AlgoUtils.HEC_BITS(ArithUtils.mult(b,m))).getValue():ax.ecc.hasQEC()?ArithUtils.add(ArithUtils.mult(b,m),AlgoUtils.QEC_BITS(ArithUtils.mult(b,m))).getValue():ax.ecc.hasOEC()?ArithUtils.add(ArithUtils.mult(b,m),AlgoUtils.OEC_BITS(ArithUtils.mult(b,m))).getValue():ax.ecc.hasParity()?ArithUtils.mult(b,m).getValue()+1:ArithUtils.mult(b,m).getValue()));
		// The bound given to BitsStrider is b*m widened by the check bits of the first scheme
		// ax.ecc reports, tested in the order ECC, HEC, QEC, OEC, parity. For b=8 and m=2 it is 16
		// with no protection and 17 with parity.
		RV<List<Bits>> bP_strides = algoRunner.getStriderFactory().getAllStrides(bP_s);
		diag._addAll(bP_strides.diag());
		for(Bits bP: bP_strides.rv()) {


// Each closure captures one n, m, ws, bP combination and later runs with the index of the worker
// task that owns it. That index selects which aggregator, Diag and worst-value slot it uses.
closures.add(new Utils.fn1<Void,Integer>() {
public Void invoke(Integer threadIdx) {

	HashMap<Latency,Aggregator<MM_1R4W_A211>> aggr = aggrs.get(threadIdx);
Diag diag = diags.get(threadIdx);
// worstPropVal is read once per closure, so updates addToAggr makes in this closure's loop don't
// affect the pruning below. bPVTNow accumulates across the three types as each prune returns a new
// value.
Object worstPropVal = worstPropVals.get(threadIdx);
Object bPVTNow = ax.c.propZeroVal();

String stride = "";
if(debug) {
stride = Utils.summaries(f,w,b,n,m,ws,bP,wPP,wP,p,numBanks,gateCount).toString();
L.debug("Generating one stride for params: " + stride);
}

// type Type_1 instance
final int type1_n = 4 * n.intValue();

// type1_n is 4n; for example, n=3 asks A_CM_1R1W for 12 type 1 instances at width bP.
HashMap<Latency,List<MacroLike>> type1_s = null;

if(type1_n != 0) {
final RV<HashMap<Latency,List<MacroLike>>> res = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,wP,bP,MM_1R4W_A211.type1_roles));

type1_s = res.rv();

if(efopt == true) {
// prune worse candidates and update the best property value so far
final Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type1_s,type1_n);
type1_s = p1.first();
bPVTNow = p1.second();
}

diag._addAll(res.diag());
} else {
// A zero count puts a single null under Latency.ZERO, so the cross product below still iterates
// once for that type.
final List<MacroLike> list = Utils.<MacroLike>newArrList(1);
list.add(null);
type1_s = Utils.<Latency,List<MacroLike>>hashMap(Latency.ZERO,list);
}

// If a type has no candidates, either because none were generated or because efopt pruned them
// all, the closure ends without building any macro. The sub-call diagnostics have already been
// merged by then.
if(type1_s.size() == 0) {

if(trace) L.trace("Constructed 0 new macros for stride " + stride);
return null;
}
if(trace) L.trace("Constructed type1_s " + type1_s.size());


// type Type_2 instance
final int type2_n = 12;

HashMap<Latency,List<MacroLike>> type2_s = null;

if(type2_n != 0) {
final RV<HashMap<Latency,List<MacroLike>>> res = A_CM_1R1W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,wP,bP,MM_1R4W_A211.type2_roles));

type2_s = res.rv();

if(efopt == true) {
// prune worse candidates and update the best property value so far
final Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type2_s,type2_n);
type2_s = p1.first();
bPVTNow = p1.second();
}

diag._addAll(res.diag());
} else {
final List<MacroLike> list = Utils.<MacroLike>newArrList(1);
list.add(null);
type2_s = Utils.<Latency,List<MacroLike>>hashMap(Latency.ZERO,list);
}

if(type2_s.size() == 0) {

if(trace) L.trace("Constructed 0 new macros for stride " + stride);
return null;
}
if(trace) L.trace("Constructed type2_s " + type2_s.size());


// type Type_3 instance
final int type3_n = 1;

HashMap<Latency,List<MacroLike>> type3_s = null;

if(type3_n != 0) {
// Type 3 is requested at width p rather than bP, so its bit count depends only on n.
final RV<HashMap<Latency,List<MacroLike>>> res = A_CM_5R3W_INSTANCE.getMacros(ax.assocFWB_A_CM(f,wP,p,MM_1R4W_A211.type3_roles));

type3_s = res.rv();

if(efopt == true) {
// prune worse candidates and update the best property value so far
final Utils.Pair<HashMap<Latency,List<MacroLike>>,Object> p1 = removeWorserTypesNCalcBestPropVal(ax.c,bPVTNow,worstPropVal,type3_s,type3_n);
type3_s = p1.first();
bPVTNow = p1.second();
}

diag._addAll(res.diag());
} else {
final List<MacroLike> list = Utils.<MacroLike>newArrList(1);
list.add(null);
type3_s = Utils.<Latency,List<MacroLike>>hashMap(Latency.ZERO,list);
}

if(type3_s.size() == 0) {

if(trace) L.trace("Constructed 0 new macros for stride " + stride);
return null;
}
if(trace) L.trace("Constructed type3_s " + type3_s.size());



// Every combination of one candidate per type, across all latency buckets, becomes a macro; for
// example, 2, 3 and 1 candidates give 6 macros.
for(List<MacroLike> type1_l: type1_s.values()) {
for(MacroLike t1: type1_l) 
for(List<MacroLike> type2_l: type2_s.values()) {
for(MacroLike t2: type2_l) 
for(List<MacroLike> type3_l: type3_s.values()) {
for(MacroLike t3: type3_l) 
{
final MM_1R4W_A211 macro = new MM_1R4W_A211(algoRunner, ax, f,w,b,n,m,ws,bP,wPP,wP,p,numBanks,gateCount,t1,type1_n,t2,type2_n,t3,type3_n);
// Adds the macro to this thread's map and may lower that thread's entry in worstPropVals.
addToAggr(ax, aggr, macro, propFn, worstPropVals, threadIdx);
}

}

}

}
return null;
	}
}); // end of closure
}}}
		return RV.of(closures, diag);
	}
}));
}} // for(int rep = 0

// Drains phase-one futures in the order they were submitted. get blocks until each task finishes
// and rethrows its failure; the same completed result is read twice, once for closures and once
// for diagnostics.
final Iterator<Future<RV<List<Utils.fn1<Void,Integer>>>>> iter = rvFuts.iterator();
while(iter.hasNext()) {
	Future<RV<List<Utils.fn1<Void,Integer>>>> fut = iter.next();
	iter.remove();
	closures.addAll(fut.get().rv());
	diag._addAll(fut.get().diag());
}

// Deals closures round-robin: with nt=3 and closures c0..c4, list 0 gets c0 and c3, list 1 gets c1
// and c4, and list 2 gets c2.
List<List<Utils.fn1<Void,Integer>>> lClosures = Utils.<List<Utils.fn1<Void,Integer>>>newArrList(nt);
int k = 0;
for(int i=0; i<nt; i++) lClosures.add(new ArrayList<>());
for(Utils.fn1<Void,Integer> c: closures) {
	lClosures.get(k).add(c);
	k = ((k+1)%nt);
}

final List<Future<Void>> futs = Utils.<Future<Void>>newLinkedList();

// One task per list with a fixed index, so each per-thread aggregator, Diag and worst value is
// written by that task alone.
for(int i=0; i<nt; i++) {
	final int tidx = i;
	final List<Utils.fn1<Void,Integer>> cs = lClosures.get(i);
	futs.add(es.submit(new Callable<Void>(){
		@Override
		public Void call() {
			for(Utils.fn1<Void,Integer> c: cs) {
				c.invoke(tidx);
			}
			return null;
		}
	}));
}

// Waiting on every future before merging ensures no task is still writing a per-thread map; get
// rethrows any closure failure.
for(Iterator<Future<Void>> iter1 = futs.iterator(); iter1.hasNext(); ) {
final Future<Void> fut = iter1.next();
iter1.remove();
fut.get();
}
// Folds the per-thread aggregators and diagnostics into the totals, which aggrsToRes turns into
// the latency-to-macros result.
for(HashMap<Latency,Aggregator<MM_1R4W_A211>> a: aggrs) addToAggr(ax, aggr, a);
for(Diag d: diags) diag._addAll(d);
return aggrsToRes(aggr, diag);
	}
}

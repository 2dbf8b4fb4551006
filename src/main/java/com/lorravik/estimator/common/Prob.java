/*
 * Works out how often each sub-capability of a port capability (the per-cycle operation patterns
 * from subAFPortCaps) is used when R reads and W writes are spread over N cycles. The public
 * doCalc goes through a cache keyed on (capability, N, R, W) to _doCalc. _doCalc uses a
 * closed-form binomial model for capabilities with three or more shared read-write ports and exact
 * enumeration for all others. The enumerations find every assignment of cycle counts to
 * sub-capabilities that uses exactly R reads and W writes, weight each one by its number of cycle
 * orderings N!/∏c_i!, and report each sub-capability's expected share of cycles. Forms whose two
 * sides are independent are split into single-kind problems, and those results are multiplied by
 * port count.
 */
package com.lorravik.estimator.common;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Closure;
import com.lorravik.estimator.common.PortCapability.PC_FORM;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.lorravik.estimator.common.PortCapability.PC_2R;
import static com.lorravik.estimator.common.PortCapability.PC_2W;
import static com.lorravik.estimator.common.PortCapability.PC_FORM.*;
import static com.lorravik.estimator.common.PortCapability.portCap;
import static java.lang.Double.doubleToLongBits;
import static java.lang.Double.isNaN;
import static java.lang.Integer.MAX_VALUE;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.util.Arrays.fill;

/**
 * All state is static: the factorial table and the result cache are shared by every call on every
 * thread.
 */
public class Prob {
    private static final Logger L = LoggerFactory.getLogger(Prob.class);
    /**
     * Thresholds that decide when the decomposing enumerations hand a sub-problem to the
     * closed-form port model. Above 7 ports a count over treshld2 (60) switches models, and above
     * 5 ports a count over treshld1 (100) does.
     */
    private static final Integer treshld1 = 100;
    private static final Integer treshld2 = 60;
    /**
     * Sample run at debug level so ProbRet.printRes output appears; since maxCycsFor returns 100,
     * 45 and 115 go through unchanged as the read and write counts.
     */
    public static void main(String[] args) {
        Utils.setLogLevel(L, "debug");
        Prob.doCalc(portCap("4RWs"), 45, 115);
    }

    /**
     * Factorials 0! through 170!, built once at class load; 170! is the largest factorial a double
     * can hold, so N and every slot or port count used as an index here must stay at or below 170.
     */
    static final double[] facts = new double[171];
    static {
        //initialize
        facts[0] = 1;
        for (int i=1; i < facts.length; i++) {
            facts[i] = i * facts[i-1];
        }
    }

    /**
     * Decimal places used when ProbRet.summary rounds each probability.
     */
    private static final int ROUNDUP = 5;
    /**
     * Shorter summaries sort first, NOOP ahead of everything because it is mapped to the empty
     * string, and equal lengths fall back to string order. The enumerators treat position 0 as the
     * idle slot and positions 1 and 2 as the single-read and single-write slots, so they rely on
     * this order putting those sub-capabilities there.
     */
    public static final Comparator<PortCapability> printingComparator = new Comparator<PortCapability>() {
        @Override
        public int compare(PortCapability pc1, PortCapability pc2) {
            String p1 = pc1.summary();
            String p2 = pc2.summary();
            if ("NOOP".equals(p1)) p1 = "";
            if ("NOOP".equals(p2)) p2 = "";
            int c = p1.length() - p2.length();
            return c == 0 ? p1.compareTo(p2) : c;
        }
    };

    /**
     * Immutable result of one calculation: pcs in sorted order with probs as a parallel array of
     * each one's expected share of cycles, plus the inputs N, R, W, the count of valid
     * compositions visited (0 from paths that do not count) and start and end timestamps. The
     * private constructor means only Prob builds these.
     */
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    public static class ProbRet implements Summarizable {
        private final PortCapability pc;
        private final PortCapability[] pcs;
        private final int N,R,W;
        private final long iters;
        /**
         * Sum of ordering weights from an enumeration, the product of the sub-results' values when
         * decomposed, or a 1/0 feasibility flag from the port model; 0 marks a demand that cannot
         * be met.
         */
        private final double punique;
        private final double[] probs;
        /**
         * System.currentTimeMillis readings taken at the start and end of the computing method,
         * used only for the logged elapsed time.
         */
        private final long t1,t2;
        /**
         * Logs at debug level and returns this, so each computing method can build, log and return
         * its result in one expression.
         */
        public ProbRet printRes() {
            double tt = Utils.timeTo2DecimalPlaces(t1, t2);
            L.debug("time="+tt+" "+summary());
            return this;
        }
        public Map<PortCapability,Double> map() {return map(0);}
        /**
         * Builds an insertion-ordered map in pcs order; r of 0 keeps full precision, any other
         * value is passed to Utils.roundup as the precision.
         */
        public Map<PortCapability,Double> map(int r) {
            Map<PortCapability,Double> ret = Utils.newLinkedHashMap();
            for (int i=0; i < pcs.length; i++) {
                ret.put(pcs[i], r == 0 ? probs[i] : Utils.roundup(probs[i],r));
            }
            return ret;
        }
        /**
         * Casting to long truncates, so a punique of at least 1 counts as valid: the port model's
         * 1 passes, and its 0 fails, as does an enumeration that found no composition.
         */
        public boolean valid() {return (long) punique != 0;}
        @Override
        public String summary() {
            String s = "pc=" + pc + "(" + pcs.length + ") N=" + N + " R=" + R + " W=" + W + " iters=" + iters + " punique=" + punique + " ";
            for (int i = 0; i < pcs.length; i++) {
                s += "[" + pcs[i].toString() + ":" + Utils.roundup(probs[i], ROUNDUP) + "] ";
            }
            return s;
        }
    }

    /**
     * Cycle window for every public entry point, fixed at 100 for all capabilities, so the public
     * rf and wf arguments are read and write counts per 100 cycles.
     */
    private static int maxCycsFor(PortCapability pc) {
        return 100;
    }

    /**
     * When the window is 100 the counts pass straight through; otherwise they would be rescaled by
     * integer division. Either way the call goes through the cache, which picks the model.
     */
    public static ProbRet doCalc(PortCapability pc, int rf, int wf) {
        int N = maxCycsFor(pc);
        return doCalc(pc, N, N == 100 ? rf : N * rf / 100, N == 100 ? wf : N * wf / 100);
    }
    /**
     * Same scaling as doCalc, but forces exact enumeration and skips the cache.
     */
    public static ProbRet doCalc_EXP(PortCapability pc, int rf, int wf) {
        int N = maxCycsFor(pc);
        return doCalc_EXP(pc, N, N == 100 ? rf : N * rf / 100, N == 100 ? wf : N * wf / 100);
    }
    /**
     * Same scaling, but forces the closed-form port model, also uncached.
     */
    public static ProbRet doCalc_PORT(PortCapability pc, int rf, int wf) {
        int N = maxCycsFor(pc);
        return doCalc_PORT(pc, N, N == 100 ? rf : N * rf / 100, N == 100 ? wf : N * wf / 100);
    }
    /**
     * Memoized entry: equal (pc, N, R, W) tuples return the same ProbRet object.
     */
    private static ProbRet doCalc(PortCapability pc, int N, int R, int W) {
        return _cache.getUnchecked(new ProbInp(pc,N,R,W));
    }
    /**
     * Cache key; Lombok's equals and hashCode over all four fields give value equality, which
     * yields cache hits only if PortCapability also compares by value.
     */
    @EqualsAndHashCode
    @AllArgsConstructor
    private static class ProbInp {private final PortCapability pc; private final int N; private final int R; private final int W;}
    /**
     * The builder sets no size or expiry limit, so every distinct input computed stays cached for
     * the life of the class; an exception from the loader reaches getUnchecked callers as an
     * unchecked exception.
     */
    private static Cache<ProbInp, ProbRet> _cache = CacheBuilder.newBuilder().build(
            new CacheLoader<ProbInp, ProbRet>() {
                @Override
                public ProbRet load(ProbInp key) throws Exception {return Prob._doCalc(key.pc, key.N, key.R, key.W);}
            });
    /**
     * Only nRW and nRWs capabilities with three or more shared read-write ports use the
     * closed-form port model; fewer shared ports, and every other form, fall through to exact
     * enumeration.
     */
    private static ProbRet _doCalc(PortCapability pc, int N, int R, int W) {
        if (pc.form().equals(PC_FORM.nRW) || pc.form().equals(PC_FORM.nRWs)) {
            if (pc.numReadWritePorts() < 3) {
                //fall thru
            } else {
                return doCalc_PORT(pc, N, R, W);
            }
        }
        return doCalc_EXP(pc, N, R, W);
    }
    /**
     * Turns counts into per-cycle rates, e.g. R=45 over N=100 gives 0.45 reads per cycle; pcs is
     * built here only for the log line.
     */
    private static ProbRet doCalc_PORT(PortCapability pc, int N, int R, int W) {
        PortCapability[] pcs = pc.subAFPortCaps().toArray(new PortCapability[0]);
        L.debug("Starting doCalc_PORT .. [pc, N, R, W] = " + Utils.summaries(pc+"("+pcs.length+")", N, R, W));
        return doCalc_PORT(pc, N, (double) R / N, (double) W / N);
    }
    /**
     * Sorts with printingComparator so probs uses the same order as the enumerations, then
     * dispatches: the listed forms share the dedicated/shared-port model, nRormW is split into a
     * pure-read and a pure-write problem, and any other form throws UnsupportedOperationException.
     */
    private static ProbRet doCalc_PORT(PortCapability pc, int N, double rf, double wf) {
        PortCapability[] pcs = pc.subAFPortCaps().toArray(new PortCapability[0]);
        Arrays.sort(pcs, printingComparator);
        ProbRet ret = null;
        PC_FORM pcForm = pc.form();
        if ((pcForm == NOOP) || (pcForm == nR) || (pcForm == nW) ||
            (pcForm == nRmW) || (pcForm == nRW) ||
            (pcForm == nRs) || (pcForm == nWs) ||
            (pcForm == nRmWs) || (pcForm == nRWs) ||
            (pcForm == nRmRWpW) || (pcForm == nRmM) || (pcForm == nM) ||
            (pcForm == nK) || (pcForm == nL)) {
            ret = doCalc_PORTnRmRWpW(pc, pcs, N, rf, wf);
        } else if (pcForm == nRormW) {
            ret = doCalc_PORTnRormW(pc, pcs, N, rf, wf);
        } else {
            throw new UnsupportedOperationException("Don't support pc="+pc);
        }
        return ret;
    }
    /**
     * Treats each dedicated read port, dedicated write port and shared read-write port as
     * independently busy in a cycle with a fixed probability. Each sub-capability gets the
     * probability that a cycle carries exactly its read and write counts. Nothing is enumerated,
     * so iters is 0 and punique is only a 1/0 feasibility flag.
     */
    private static ProbRet doCalc_PORTnRmRWpW(PortCapability pc, PortCapability[] pcs, int N, double RF, double WF) {
        long t1 = System.currentTimeMillis();
        // getReadPorts and getWritePorts count pop ports as reads for nK and malloc, dequeue or
        // push ports as writes for nM, nD and nL, which lets those forms reuse this model.
        int r = getReadPorts(pc);
        int w = getWritePorts(pc);
        int rw = pc.numReadWritePorts();

        // Each divideRF call returns two per-port busy probabilities, the first for the dedicated
        // ports and the second for the shared ones.
        double[] drf = divideRF(RF, r, rw);
        double[] dwf = divideRF(WF, w, rw);
        double rf = drf[0], rf_ = drf[1];
        double wf = dwf[0], wf_ = dwf[1];

        double[] probs = new double[pcs.length];
        double punique = 0;
        // A dedicated port that would need to be busy more than every cycle, or shared ports asked
        // for reads plus writes above one per cycle, cannot be served; punique then stays 0 and
        // every probability stays 0.
        if (rf > 1 || wf > 1 || rf_ + wf_ > 1) {
            //invalid
        } else {
            punique = 1;
            for (int k = 0; k < pcs.length; k++) {
                int n = getReadPorts(pcs[k]);
                int m = getWritePorts(pcs[k]);
                double prob = 0;

                // Splits the n reads into n1 on dedicated ports and n2 on shared ones, and the m
                // writes likewise into m1 and m2; splits that need more than rw shared ports are
                // skipped.
                for (int n1 = 0; n1 <= min(r, n); n1++) {
                    int n2 = n - n1;
                    for (int m1 = 0; m1 <= min(w, m); m1++) {
                        int m2 = m - m1;
                        if (n2 + m2 <= rw) {
                            // Binomial chance that exactly n1 of the r dedicated read ports are
                            // busy, e.g. r=2, rf=0.5, n1=1 gives 2·0.5·0.5 = 0.5.
                            double prlines = facts[r] / (facts[n1] * facts[r - n1]) * pow(rf, n1) * pow(1 - rf, r - n1);
                            double pwlines = facts[w] / (facts[m1] * facts[w - m1]) * pow(wf, m1) * pow(1 - wf, w - m1);
                            // Trinomial over the rw shared ports (n2 reading, m2 writing, the rest
                            // idle); the three independent factors multiply.
                            double prwlines = facts[rw] / (facts[n2] * facts[m2] * facts[rw - n2 - m2]) * pow(rf_, n2) * pow(wf_, m2) * pow(1 - rf_ - wf_, rw - n2 - m2);
                            prob += prlines * pwlines * prwlines;
                        }
                    }
                }
                probs[k] = prob;
            }
        }

        long t2 = System.currentTimeMillis();
        // R and W are rebuilt from the rates by truncation, so an RF·N of 44.999 is reported as
        // 44.
        return new ProbRet(pc,pcs,N,(int)(RF*N),(int)(WF*N),0,punique,probs,t1,t2).printRes();
    }
    private static int getReadPorts(PortCapability pc) {
        return pc.form().equals(PC_FORM.nK) ? pc.numPopPorts() :
                    pc.numReadPorts();
    }
    private static int getWritePorts(PortCapability pc) {
        return pc.form().equals(PC_FORM.nM) ? pc.numMallocPorts() :
                    pc.form().equals(PC_FORM.nD) ? pc.numDequeuePorts() :
                    pc.form().equals(PC_FORM.nL) ? pc.numPushPorts() :
                            pc.numWritePorts();
    }
    /**
     * Splits a total rate RF (expected operations per cycle) across r dedicated and rw shared
     * ports, filling the dedicated ports first; shared ports take only the excess once every
     * dedicated port is busy each cycle. Example: RF=1.5, r=1, rw=2 gives RF/r=1.5 > 1, so rf=1
     * and rf_=(1.5-1)/2=0.25.
     */
    private static double[] divideRF(double RF, int r, int rw) {
        double rf, rf_;
        // With no ports of either kind both shares get the whole rate, so the caller's range check
        // still rejects a rate above 1.
        if ((r == 0) && (rw == 0)) {
            rf = RF; rf_ = RF;
        } else if (r == 0) {
            rf = 0; rf_ = RF/rw;
        } else if (rw == 0) {
            rf = RF/r; rf_ = 0;
        } else {
            if (RF/r <= 1) {
                rf = RF/r; rf_ = 0;
            } else {
                rf = 1; rf_ = (RF-r)/rw;
            }
        }
        return new double[] {rf,rf_};
    }

    /**
     * Handles capabilities where a cycle reads or writes but not both. Cycles are divided into a
     * read share rper and a write share wper, chosen so that every read port and write port
     * carries the same load, and each share is solved as a pure-read or pure-write port problem.
     */
    private static ProbRet doCalc_PORTnRormW(PortCapability pc, PortCapability[] pcs, int N, double RF, double WF) {
        long t1 = System.currentTimeMillis();
        double[] probs = new double[pcs.length];
        int r = pc.numReadPorts();
        int w = pc.numWritePorts();
        // Both shares sum to 1. Example: RF=0.5, r=2, WF=0.5, w=1 gives rper=0.25/0.75=1/3 and
        // wper=2/3.
        double rper = RF/r/(RF/r + WF/w);
        // With no load both ratios are 0/0 and give NaN, which is mapped to 0 here and in the
        // three checks below.
        if (isNaN(rper)) {
            rper = 0;
        }
        double wper = WF/w/(RF/r + WF/w);
        if (isNaN(wper)) {
            wper = 0;
        }
        // Rate inside the read share: 0.5/(1/3)=1.5 reads per read cycle, i.e. 0.75 per port, the
        // same as the 0.75 writes per write cycle on the single write port.
        double scaledrf = RF/rper;
        if (isNaN(scaledrf)) {
            scaledrf = 0;
        }
        double scaledwf = WF/wper;
        if (isNaN(scaledwf)) {
            scaledwf = 0;
        }
        // The double arguments select the rate overload, so these sub-problems are neither cached
        // nor routed through _doCalc.
        ProbRet pr = doCalc_PORT(portCap(r+"R"), N, scaledrf, 0);
        ProbRet pw = doCalc_PORT(portCap(w+"W"), N, 0, scaledwf);
        double punique = 0;
        if (pr.valid() && pw.valid()) {
            punique = 1;
            // Slot 0 is the first sorted sub-capability; with no load at all it gets probability
            // 1, otherwise the two sides' slot-0 probabilities are mixed by rper and wper.
            probs[0] = (doubleToLongBits(rper)==0 && doubleToLongBits(wper)==0) ? 1 :
                pr.probs[0] * rper + pw.probs[0] * wper;
            // Each remaining sub-capability either reads or writes. Its value is taken from the
            // matching side at the index equal to its port count and weighted by that side's
            // share, which needs entry i of an n-port result to be the sub-capability using i
            // ports.
            for (int i = 1; i < pcs.length; i++) {
                probs[i] = pcs[i].numReadPorts() > 0 ?
                    pr.probs[pcs[i].numReadPorts()] * rper :
                    pw.probs[pcs[i].numWritePorts()] * wper;
            }
        }
        long t2 = System.currentTimeMillis();
        return new ProbRet(pc,pcs,N,(int)(RF*N),(int)(WF*N),0,punique,probs,t1,t2).printRes();
    }

    /**
     * Enumeration entry; the per-composition trace lines are produced only when the logger has
     * TRACE enabled.
     */
    private static ProbRet doCalc_EXP(PortCapability pc, int N, int R, int W) {
        return doCalc_EXP(L.isTraceEnabled(), pc, N, R, W);
    }
    /**
     * Fills rs and ws with each sub-capability's ports of the two kinds its form uses
     * (reads/writes, counts/accesses, pops/pushes, master/slave, bcam/hash-update), logs the
     * inputs under matching labels, and picks an enumerator by form.
     */
    private static ProbRet doCalc_EXP(boolean trace, PortCapability pc, int N, int R, int W) {
        PortCapability[] pcs = pc.subAFPortCaps().toArray(new PortCapability[0]);
        final int P = pcs.length;
        Arrays.sort(pcs, printingComparator);

        int[] rs = new int[P];
        int[] ws = new int[P];
        for (int i=0; i < P; i++) {
            PortCapability p = pcs[i];
            PC_FORM pcConfig = p.form();
            if ((pcConfig == nCormA) || (pcConfig == nC) || (pcConfig == nA)) {
                rs[i] = p.numCountPorts();
                ws[i] = p.numAccessPorts();
            } else if ((pcConfig == nK) || (pcConfig == nL)) {
                rs[i] = p.numPopPorts();
                ws[i] = p.numPushPorts();
            } else if (pcConfig == nW || pcConfig == nM || pcConfig == nD || pcConfig == nR) {
                rs[i] = p.numReadPorts();
                ws[i] = p.numWritePorts()+p.numMallocPorts()+p.numDequeuePorts();
            } else if (pcConfig == pXMqXS) {
                rs[i] = p.numNaxiMasterPorts();
                ws[i] = p.numNaxiSlavePorts();
            } else if (pcConfig == nB || pcConfig == nBmHU || pcConfig == nBormHU) {
                rs[i] = p.numBcamPorts();
                ws[i] = p.numHashUpdatePorts();
            } else {
                rs[i] = p.numReadPorts();
                ws[i] = p.numWritePorts();
            }
        }

        // The label only changes the log text; the values logged are always N, R and W.
        PC_FORM pcConfig = pc.form();
        if ((pcConfig == nCormA) || (pcConfig == nC) || (pcConfig == nA)) {
            L.debug("Starting doCalc_EXP .. [pc, N, C, A] = " + Utils.summaries(pc + "(" + pcs.length + ")", N, R, W));
        } else if ((pcConfig == nRmM) || (pcConfig == nRormM) || (pcConfig == nRmMpD)) {
            L.debug("Starting doCalc_EXP .. [pc, N, R, M] = " + Utils.summaries(pc + "(" + pcs.length + ")", N, R, W));
        } else {
            L.debug("Starting doCalc_EXP .. [pc, N, R, W] = " + Utils.summaries(pc + "(" + pcs.length + ")", N, R, W));
        }
        ProbRet ret = null;
        // One sub-capability, or NOOP, leaves nothing to distribute; single-kind forms use the
        // one-counter enumeration, forms with independent sides are decomposed, and the remaining
        // mixed forms use the two-counter enumeration.
        if (pc.form() == NOOP || pcs.length == 1) {
            ret = doCalc_EXP0(trace, pc, N, R, W, pcs, rs, ws);
        } else if ((pc.form() == nR) || (pc.form() == nW) ||
                   (pc.form() == nRs) || (pc.form() == nWs) ||
                   (pc.form() == nRp) || (pc.form() == nWp) ||
                   (pc.form() == nM) || (pc.form() == nD) ||
                   (pc.form() == nK) || (pc.form() == nL)) {
            ret = doCalc_EXP30(trace, pc, N, R, W, pcs, rs, ws);
        } else if ((pc.form() == nRmW) ||
                   (pc.form() == nRmWs) ||
                   (pc.form() == nRmWp) ||
                   (pc.form() == nRmM) ||
                   (pc.form() == nKmL) ||
                   (pc.form() == nRmWt) ||
                   (pc.form() == nRmWc) ||
                   (pc.form() == nRmWg) ||
                   (pc.form() == pXMqXS) ||
                   (pc.form() == nB) ||
                   (pc.form() == nBmHU) ||
                   (pc.form() == nBormHU)) {
            //TODO clean up pXMqXS is special.
            ret = doCalc_EXP300(trace, pc, N, R, W, pcs, rs, ws);
        } else if (pc.form() == nRmMpD) {
            ret = doCalc_EXP400(trace, pc, N, R, W, pcs, rs, ws);
        } else if (pc.form() == nRmWkMpD) {
            ret = doCalc_EXP500(trace, pc, N, R, W, pcs, rs, ws);
        } else if (pcs.length < 5 || !PC_2R.equals(pcs[3]) || !PC_2W.equals(pcs[4])) {
            ret = doCalc_EXP3(trace, pc, N, R, W, pcs, rs, ws);
        } else {
            ret = doCalc_EXP4(trace, pc, N, R, W, pcs, rs, ws);
        }
        return ret;
    }
    /**
     * Same enumeration as doCalc_EXP3, split into one task per pair of counts (r2, w2) for slots 3
     * and 4. Each task enumerates slots 5 and up against the reduced budget n, r, w and keeps its
     * own sums. The task results are then added and normalized, and iters is not tracked, so it is
     * reported as 0.
     */
    private static ProbRet doCalc_EXP4(boolean trace, final PortCapability pc, final int N, final int R, final int W, final PortCapability[] pcs, final int[] rs, final int[] ws) {
        long t1 = System.currentTimeMillis();
        final int P = pcs.length;
        final double fact_n = facts[N];

        List<Closure<Object[]>> closures = Utils.newArrList();
        // Each slot-3 cycle is charged two reads (r = R - 2*r2), so r2 runs to R/2; slot 4 is
        // charged two writes, and the bound N - R2 keeps both fixed slots within N cycles.
        for (int R2 = 0; R2 <= min(N, R / 2); R2++) {
            for (int W2 = 0; W2 <= min(N - R2, W / 2); W2++) {
                final int r2 = R2;
                final int w2 = W2;
                closures.add(new Closure<Object[]>() {
                    @Override
                    public Object[] invoke() {
                        // Every task owns its curr, lmts, probs and punique; rs, ws and pcs are
                        // shared between tasks and only read.
                        double[] probs = new double[P];
                        double punique = 0;
                        int[] curr = new int[P]; //zero all
                        int[] lmts = new int[P];
                        int n = N - r2 - w2;
                        int r = R - 2 * r2;
                        int w = W - 2 * w2;
                        // Slots 3 and 4 stay fixed for this task; the odometer below moves only
                        // slots 5 and up and stops when it walks below index 5.
                        curr[3] = r2; curr[4] = w2;
                        int cdone = 0, rdone = 0, wdone = 0;
                        for (int j = 5; j < P; j++) {
                            if (rs[j] == 0) {
                                lmts[j] = min(n, w / ws[j]);
                            } else if (ws[j] == 0) {
                                lmts[j] = min(n, r / rs[j]);
                            } else {
                                lmts[j] = min(n,min(r / rs[j], w / ws[j]));
                            }
                        }
                        final int P_1 = P - 1;
                        final int rs_P_1 = rs[P-1];
                        final int ws_P_1 = ws[P-1];
                        final int n_minus_r_minus_w = n - r - w;
                        boolean contin = true;
                        // An interrupted worker thread leaves the loop and returns the sums
                        // gathered so far.
                        while (contin && !Thread.currentThread().isInterrupted()) {
                            if (cdone - rdone - wdone > n_minus_r_minus_w) {
                                //skip; not a valid set
                            } else {
                                curr[1] = r - rdone;
                                curr[2] = w - wdone;
                                curr[0] = n - cdone - curr[1] - curr[2];
                                double we1 = 1;
                                for (int i = 0; i < P; i++) {
                                    we1 *= facts[curr[i]];
                                }
                                // fact_n is N!, not n!, because curr also holds the fixed slots 3
                                // and 4, so the weight counts orderings of all N cycles.
                                double we = fact_n / we1;
                                double we_by_n = we / N;

                                if (trace) printCurr(P, pcs, curr, we_by_n);

                                for (int z = 0; z < P; z++) {
                                    probs[z] += curr[z] * we_by_n;
                                }
                                punique += we;
                            } //ends if

                            if (curr[P_1] < lmts[P_1]) {
                                for (; ; ) {
                                    ++curr[P_1];
                                    ++cdone;
                                    rdone += rs_P_1;
                                    wdone += ws_P_1;
                                    break;
                                }
                            } else {
                                for (int i = P_1; ; --i) {
                                    if (i < 5) {
                                        contin = false;
                                        break; //outer
                                    } else {
                                        int curr_i = curr[i];
                                        if (curr_i >= lmts[i]) {
                                            cdone -= curr_i;
                                            rdone -= curr_i * rs[i];
                                            wdone -= curr_i * ws[i];
                                            curr[i] = 0; //zero all rest
                                            continue;
                                        } else {
                                            final int newp = curr[i] + 1;
                                            curr[i] = newp;
                                            ++cdone;
                                            rdone += rs[i];
                                            wdone += ws[i];
                                            for (int j = i + 1; j < P; j++) {
                                                int nleft = n - cdone;
                                                if (rs[j] == 0) {
                                                    int wp = (w - wdone) / ws[j];
                                                    lmts[j] = nleft < wp ? nleft : wp;
                                                } else if (ws[j] == 0) {
                                                    int rp = (r - rdone) / rs[j];
                                                    lmts[j] = nleft < rp ? nleft : rp;
                                                } else {
                                                    int wp = (w - wdone) / ws[j];
                                                    int rp = (r - rdone) / rs[j];
                                                    int wrp = wp < rp ? wp : rp;
                                                    lmts[j] = nleft < wrp ? nleft : wrp;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            } //ends else
                        }
                        // Returned as {punique, probs}; the collecting loop unpacks them by
                        // position.
                        return new Object[] {punique, probs};
                    }
                });
            }
        }
        // Pool size comes from Utils.scaleSysProcs(0.75); all tasks are submitted at once and
        // collected in submission order.
        ExecutorService es = Executors.newFixedThreadPool(
                Utils.scaleSysProcs(0.75));
        List<Future<Object[]>> futs = Utils.newArrList();
        for (final Closure<Object[]> c : closures) {
            futs.add(es.submit(new Callable<Object[]>() {
                @Override
                public Object[] call() throws Exception {
                    return c.invoke();
                }
            }));
        }
        double[] probs = new double[P];
        double punique = 0;
        // fut.get blocks per task; a task failure or an interrupt of this thread is rethrown
        // wrapped in a RuntimeException.
        for (Future<Object[]> fut : futs) {
            Object[] os = null;
            try {
                os = fut.get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            punique += (double) os[0];
            for (int i = 0; i < P; i ++) {
                probs[i] += ((double[])os[1])[i];
            }
        }
        es.shutdown();
        for (int i = 0; i < P; i ++) {
            // Dividing by the total weight turns the summed curr·weight/N values into each slot's
            // expected share of cycles.
            probs[i] /= punique;
        }
        long t2 = System.currentTimeMillis();
        return new ProbRet(pc,pcs,N,R,W,0,punique,probs,t1,t2).printRes();
    }
    //only read write
    private static ProbRet doCalc_EXP3(boolean trace, PortCapability pc, int N, int R, int W, PortCapability[] pcs, int[] rs, int[] ws) {
        long t1 = System.currentTimeMillis();
        final int P = pcs.length;
        double[] probs = new double[P];
        double punique = 0;
        long iters = 0;
        int[] curr = new int[P]; //zero all
        int[] lmts = new int[P];
        final double fact_n = facts[N];
        int cdone = 0, rdone = 0, wdone = 0;
        // Starting bound for each enumerated slot: at most N cycles and no more than the read and
        // write budgets allow; a zero port count puts no limit on that side.
        for (int j=3; j < P; j++) {
            lmts[j] = min(N,
                          min(rs[j]==0?MAX_VALUE:R/rs[j],
                              ws[j]==0?MAX_VALUE:W/ws[j]));
        }
        final int P_1 = P-1;
        final int rs_P_1 = rs[P-1];
        final int ws_P_1 = ws[P-1];
        // curr[0] = N - cdone - (R - rdone) - (W - wdone) must not be negative, which rearranges
        // to cdone - rdone - wdone <= N - R - W; states failing this are skipped but still advance
        // the odometer.
        final int n_minus_r_minus_w = N - R - W;
        outer:
        do {
            if (cdone-rdone-wdone > n_minus_r_minus_w) {
                //skip; not a valid set
            } else {
                // Example with slots NOOP, R, W, RW and N=2, R=1, W=1: RW=0 gives counts 0,1,1
                // with weight 2!/(0!1!1!)=2, and RW=1 gives 1,0,0 with weight 2. So punique=4,
                // every slot's share is 0.25, and the four orderings are R then W, W then R, NOOP
                // then RW, and RW then NOOP.
                iters++;
                curr[1] = R - rdone;
                curr[2] = W - wdone;
                curr[0] = N - cdone - curr[1] - curr[2];
                double we1 = 1;
                for (int i = 0; i < P; i++) {
                    we1 *= facts[curr[i]];
                }
                double we = fact_n / we1;
                // Adding curr[z]·weight/N now and dividing by punique at the end gives the
                // expected fraction of cycles in slot z over all orderings.
                double we_by_n = we / N;

                if (trace) printCurr(P,pcs,curr,we_by_n);
                for (int z = 0; z < P; z++) {
                    probs[z] += curr[z] * we_by_n;
                }
                punique += we;
            } //ends if

            // Fast path: bump the last slot while it is under its limit; the for loop runs once
            // and break leaves it after the single increment.
            if (curr[P_1] < lmts[P_1]) {
                for (; ; ) {
                    ++curr[P_1];
                    ++cdone;
                    rdone += rs_P_1;
                    wdone += ws_P_1;
                    break;
                }
            } else {
                // Carry: each slot at its limit is cleared, and its cycles, reads and writes go
                // back to the budget. The first slot below its limit is bumped, and the limits of
                // every slot after it are recomputed from what is left. Walking below index 3
                // means every combination has been visited.
                for (int i = P_1; ; --i) {
                    if (i < 3) {
                        break outer; //outer
                    } else {
                        int curr_i = curr[i];
                        if (curr_i >= lmts[i]) {
                            cdone -= curr_i;
                            rdone -= curr_i * rs[i];
                            wdone -= curr_i * ws[i];
                            curr[i] = 0; //zero all rest
                            continue;
                        } else {
                            final int newp = curr[i] + 1;
                            curr[i] = newp;
                            ++cdone;
                            rdone += rs[i];
                            wdone += ws[i];
                            // Each recomputed limit divides by whichever port count is non-zero,
                            // so every enumerated slot must use at least one read or write port.
                            for (int j = i + 1; j < P; j++) {
                                int nleft = N - cdone;
                                if (rs[j] == 0) {
                                    int wp = (W - wdone) / ws[j];
                                    lmts[j] = nleft < wp ? nleft : wp;
                                } else if (ws[j] == 0) {
                                    int rp = (R - rdone) / rs[j];
                                    lmts[j] = nleft < rp ? nleft : rp;
                                } else {
                                    int wp = (W - wdone) / ws[j];
                                    int rp = (R - rdone) / rs[j];
                                    int wrp = wp < rp ? wp : rp;
                                    lmts[j] = nleft < wrp ? nleft : wrp;
                                }
                            }
                            break;
                        }
                    }
                } //ends inner
            } //ends else
        } while (true);

        for (int i = 0; i < P; i ++) {
            probs[i] /= punique;
        }
        long t2 = System.currentTimeMillis();
        return new ProbRet(pc,pcs,N,R,W,iters,punique,probs,t1,t2).printRes();
    }

    /**
     * Treats reads and writes as independent: it solves a pure-read (or pop) problem and a
     * pure-write (or malloc or push) problem separately. Each sub-capability then gets the
     * probability of its read count times that of its write count, and its port counts are used as
     * indices into the two results.
     */
    private static ProbRet doCalc_EXP300(boolean trace, PortCapability pc, int N, int R, int W, PortCapability[] pcs, int[] rs, int[] ws) {
        long t1 = System.currentTimeMillis();
        final int P = pcs.length;
        double[] probs = new double[P];
        double punique = 0;
        long iters = 0;

        //CAUTION: this assumes R/W/M/D are not dependent on each
        //other so read can go first and write later without interleaving
        ProbRet r;
        // Large sub-problems use the port model, e.g. 8 ports with R=70 exceeds treshld2, while 6
        // ports with R=70 is enumerated; either way the sub-problem is solved directly, not
        // through the cache.
        if (pc.form().equals(nKmL)) {
            r = pc.numPopPorts() > 7 && R > treshld2 || pc.numPopPorts() > 5 && R > treshld1 ?
                doCalc_PORT(portCap(pc.numPopPorts() + "K"), N, R, 0) :
                doCalc_EXP(trace, portCap(pc.numPopPorts() + "K"), N, R, 0);
        } else {
            r = pc.numReadPorts() > 7 && R > treshld2 || pc.numReadPorts() > 5 && R > treshld1 ?
                    doCalc_PORT(portCap(pc.numReadPorts() + "R"), N, R, 0) :
                    doCalc_EXP(trace, portCap(pc.numReadPorts() + "R"), N, R, 0);
        }
        ProbRet w;
        if (pc.form().equals(nRmM)) {
            w = pc.numMallocPorts() > 7 && W > treshld2 || pc.numMallocPorts() > 5 && W > treshld1 ?
                doCalc_PORT(portCap(pc.numMallocPorts() + "M"), N, 0, W) :
                doCalc_EXP(trace, portCap(pc.numMallocPorts() + "M"), N, 0, W);
        } else if (pc.form().equals(nKmL)) {
            w = pc.numPushPorts() > 7 && W > treshld2 || pc.numPushPorts() > 5 && W > treshld1 ?
                doCalc_PORT(portCap(pc.numPushPorts() + "L"), N, 0, W) :
                doCalc_EXP(trace, portCap(pc.numPushPorts() + "L"), N, 0, W);
        } else {
            w = pc.numWritePorts() > 7 && W > treshld2 || pc.numWritePorts() > 5 && W > treshld1 ?
                    doCalc_PORT(portCap(pc.numWritePorts() + "W"), N, 0, W) :
                    doCalc_EXP(trace, portCap(pc.numWritePorts() + "W"), N, 0, W);
        }
        // The combined weight is the product of the two sides, so it is 0 whenever either side
        // found no way to meet its demand.
        punique = r.punique * w.punique;
        for (int i = 0; i < P; i ++) {
            PortCapability _pc = pcs[i];
            int ridx, widx;
            if (_pc.form().equals(nM)) {
                ridx = 0;
                widx = _pc.numMallocPorts();
            } else if (_pc.form().equals(nL)) {
                ridx = 0;
                widx = _pc.numPushPorts();
            } else if (_pc.form().equals(nK)) {
                ridx = _pc.numPopPorts();
                widx = 0;
            } else if (_pc.form().equals(nRmM)) {
                ridx = _pc.numReadPorts();
                widx = _pc.numMallocPorts();
            } else if (_pc.form().equals(nKmL)) {
                ridx = _pc.numPopPorts();
                widx = _pc.numPushPorts();
            } else {
                ridx = _pc.numReadPorts();
                widx = _pc.numWritePorts();
            }
            // For example, a sub-capability with 1 read and 2 writes gets r.probs[1]·w.probs[2];
            // iters stays 0.
            probs[i] = r.probs[ridx] * w.probs[widx];
        }

        long t2 = System.currentTimeMillis();
        return new ProbRet(pc,pcs,N,R,W,iters,punique,probs,t1,t2).printRes();
    }

    /**
     * Three independent sides, reads, mallocs and dequeues, with W shared between malloc and
     * dequeue ports in proportion to their port counts; each sub-capability gets the product of
     * the three sides at its port counts.
     */
    private static ProbRet doCalc_EXP400(boolean trace, PortCapability pc, int N, int R, int W, PortCapability[] pcs, int[] rs, int[] ws) {
        long t1 = System.currentTimeMillis();
        final int P = pcs.length;
        double[] probs = new double[P];
        double punique = 0;
        long iters = 0;
        int numPortsForWrite = pc.numMallocPorts()+pc.numDequeuePorts();
        ProbRet r = pc.numReadPorts() > 7 && R > treshld2 || pc.numReadPorts() > 5 && R > treshld1 ?
            doCalc_PORT(portCap(pc.numReadPorts() + "R"), N, R, 0) :
            doCalc_EXP(trace, portCap(pc.numReadPorts() + "R"), N, R, 0);
        // Malloc share of W: with 2 malloc and 1 dequeue ports and W=30, mallocs get 2·30/3=20 and
        // dequeues get 10, by integer division.
        ProbRet m = pc.numMallocPorts() > 7 && pc.numMallocPorts()*W/numPortsForWrite > treshld2 || pc.numMallocPorts() > 5 && pc.numMallocPorts()*W/numPortsForWrite > treshld1 ?
            doCalc_PORT(portCap(pc.numMallocPorts() + "M"), N, 0, pc.numMallocPorts()*W/numPortsForWrite) :
            doCalc_EXP(trace, portCap(pc.numMallocPorts() + "M"), N, 0, pc.numMallocPorts()*W/numPortsForWrite);
        ProbRet d = pc.numDequeuePorts() > 7 && pc.numDequeuePorts()*W/numPortsForWrite > treshld2 || pc.numDequeuePorts() > 5 && pc.numDequeuePorts()*W/numPortsForWrite > treshld1 ?
            doCalc_PORT(portCap(pc.numDequeuePorts() + "D"), N, 0, pc.numDequeuePorts()*W/numPortsForWrite) :
            doCalc_EXP(trace, portCap(pc.numDequeuePorts() + "D"), N, 0, pc.numDequeuePorts()*W/numPortsForWrite);
        // Combined weight is the product of the three sides' weights.
        punique = r.punique * m.punique * d.punique;
        for (int i = 0; i < P; i ++) {
            PortCapability _pc = pcs[i];
            int ridx,midx,didx;
            ridx = _pc.numReadPorts();
            midx = _pc.numMallocPorts();
            didx = _pc.numDequeuePorts();
            probs[i] = r.probs[ridx] * m.probs[midx] * d.probs[didx];
        }

        long t2 = System.currentTimeMillis();
        return new ProbRet(pc,pcs,N,R,W,iters,punique,probs,t1,t2).printRes();
    }

    /**
     * Four independent sides: reads, plus W split across write, malloc and dequeue ports by port
     * count, e.g. 2, 1 and 1 ports with W=40 give 20, 10 and 10. Each sub-capability gets the
     * product of the four sides at its port counts.
     */
    private static ProbRet doCalc_EXP500(boolean trace, PortCapability pc, int N, int R, int W, PortCapability[] pcs, int[] rs, int[] ws) {
        long t1 = System.currentTimeMillis();
        final int P = pcs.length;
        double[] probs = new double[P];
        double punique = 0;
        long iters = 0;
        int numPortsForWrite = pc.numWritePorts() + pc.numMallocPorts() + pc.numDequeuePorts();
        ProbRet r = pc.numReadPorts() > 7 && R > treshld2 || pc.numReadPorts() > 5 && R > treshld1 ?
                doCalc_PORT(portCap(pc.numReadPorts() + "R"), N, R, 0) :
                doCalc_EXP(trace,portCap(pc.numReadPorts()+"R"), N, R, 0);
        ProbRet w = pc.numWritePorts() > 7 && pc.numWritePorts()*W/numPortsForWrite > treshld2 || pc.numWritePorts() > 5 && pc.numWritePorts()*W/numPortsForWrite > treshld1 ?
                doCalc_PORT(portCap(pc.numWritePorts()+"W"), N, 0, pc.numWritePorts()*W/numPortsForWrite) :
                doCalc_EXP(trace,portCap(pc.numWritePorts()+"W"), N, 0, pc.numWritePorts()*W/numPortsForWrite);
        ProbRet m = pc.numMallocPorts() > 7 && pc.numMallocPorts()*W/numPortsForWrite > treshld2 || pc.numMallocPorts() > 5 && pc.numMallocPorts()*W/numPortsForWrite > treshld1 ?
                doCalc_PORT(portCap(pc.numMallocPorts() + "M"), N, 0, pc.numMallocPorts()*W/numPortsForWrite) :
                doCalc_EXP(trace, portCap(pc.numMallocPorts() + "M"), N, 0, pc.numMallocPorts()*W/numPortsForWrite);
        ProbRet d = pc.numDequeuePorts() > 7 && pc.numDequeuePorts()*W/numPortsForWrite > treshld2 || pc.numDequeuePorts() > 5 && pc.numDequeuePorts()*W/numPortsForWrite > treshld1 ?
                doCalc_PORT(portCap(pc.numDequeuePorts() + "D"), N, 0, pc.numDequeuePorts()*W/numPortsForWrite) :
                doCalc_EXP(trace, portCap(pc.numDequeuePorts() + "D"), N, 0, pc.numDequeuePorts()*W/numPortsForWrite);
        punique = r.punique * w.punique * m.punique * d.punique;
        for (int i = 0; i < P; i ++) {
            PortCapability _pc = pcs[i];
            int ridx,widx,midx,didx;
            ridx = _pc.numReadPorts();
            widx = _pc.numWritePorts();
            midx = _pc.numMallocPorts();
            didx = _pc.numDequeuePorts();
            probs[i] = r.probs[ridx] * w.probs[widx] * m.probs[midx] * d.probs[didx];
        }

        long t2 = System.currentTimeMillis();
        return new ProbRet(pc,pcs,N,R,W,iters,punique,probs,t1,t2).printRes();
    }

    //only read or write
    private static ProbRet doCalc_EXP30(boolean trace, PortCapability pc, int N, int R, int W, PortCapability[] pcs, int[] rs, int[] ws) {
        long t1 = System.currentTimeMillis();
        final int P = pcs.length;
        int rw;
        int[] rws;
        // Read-like forms (nR, nRs, nRp, nK) count R against rs; every other form counts W against
        // ws.
        if (pc.form().equals(nR) ||
                pc.form().equals(nRs) ||
                pc.form().equals(nRp) ||
                pc.form().equals(nK)) {
            rw = R; rws = rs;
        } else {
            rw = W; rws = ws;
        }
        double[] probs = new double[P];
        double punique = 0;
        long iters = 0;
        int[] curr = new int[P]; //zero all
        int[] lmts = new int[P];
        final double fact_n = facts[N];
        int cdone = 0, rdone = 0;
        // Divides by rws[j], so every slot from 2 on must use at least one port of the chosen
        // kind.
        for (int j=2; j < P; j++) {
            lmts[j] = min(N,rw/rws[j]);
        }
        final int P_1 = P-1;
        final int rs_P_1 = rws[P-1];
        // Same test as in doCalc_EXP3 for one kind: cdone - rdone <= N - rw keeps curr[0] from
        // going negative.
        final int n_minus_r = N - rw;
        outer:
        do {
            if (cdone-rdone > n_minus_r) {
                //skip; not a valid set
            } else {
                // Example with NOOP, 1R, 2R, N=3, R=2: 2R=0 gives counts 1,2,0 with weight
                // 3!/(1!2!)=3, and 2R=1 gives 2,0,1 with weight 3. So punique=6 and the shares are
                // 0.5, 1/3 and 1/6.
                iters++;
                curr[1] = rw-rdone;
                curr[0] = N-cdone-curr[1];
                double we1 = 1;
                for (int i = 0; i < P; i++) {
                    we1 *= facts[curr[i]];
                }
                double we = fact_n / we1;
                double we_by_n = we / N;

                if (trace) printCurr(P,pcs,curr,we_by_n);
                for (int z = 0; z < P; z++) {
                    probs[z] += curr[z] * we_by_n;
                }
                punique += we;
            } //ends if

            if (curr[P_1] < lmts[P_1]) {
                for (; ; ) {
                    ++curr[P_1];
                    ++cdone;
                    rdone += rs_P_1;
                    break;
                }
            } else {
                for (int i = P_1; ; --i) {
                    if (i < 2) {
                        break outer; //outer
                    } else {
                        int curr_i = curr[i];
                        if (curr_i >= lmts[i]) {
                            cdone -= curr_i;
                            rdone -= curr_i * rws[i];
                            curr[i] = 0; //zero all rest
                            continue;
                        } else {
                            final int newp = curr[i] + 1;
                            curr[i] = newp;
                            ++cdone;
                            rdone += rws[i];
                            for (int j = i + 1; j < P; j++) {
                                int nleft = N - cdone;
                                int rp = (rw - rdone) / rws[j];
                                lmts[j] = nleft < rp ? nleft : rp;
                            }
                            break;
                        }
                    }
                } //ends inner
            } //ends else
        } while (true);

        for (int i = 0; i < P; i ++) {
            probs[i] /= punique;
        }
        long t2 = System.currentTimeMillis();
        return new ProbRet(pc,pcs,N,R,W,iters,punique,probs,t1,t2).printRes();
    }

    //only noop
    private static ProbRet doCalc_EXP0(boolean trace, PortCapability pc, int N, int R, int W, PortCapability[] pcs, int[] rs, int[] ws) {
        long t1 = System.currentTimeMillis();
        double[] probs = new double[1];
        double punique = 0;
        if (R==0 && W==0) {
            probs[0] = 1;
            punique = 1;
        }
        long t2 = System.currentTimeMillis();
        return new ProbRet(pc,pcs,N,R,W,0,punique,probs,t1,t2).printRes();
    }

    /**
     * Nested-loop enumeration for a fixed nine-slot layout. The a and b formulas fix each
     * counter's usage: c two reads, d two writes, e one of each, f two reads and one write, g one
     * read and two writes, h two of each. a and b take the leftover single reads and writes, and
     * each loop bound keeps later counters within what N, R and W leave.
     */
    private static ProbRet doCalc_EXP2(boolean trace, PortCapability pc, int N, int R, int W, PortCapability[] pcs, int[] rs, int[] ws) {
        long t1 = System.currentTimeMillis();
        final int P = pcs.length;
        double[] probs = new double[P];
        double punique = 0;
        long iters = 0;

        final double fact_n = facts[N];
        int cmax = min(N, R / 2);
        for (int c = 0; c <= cmax; c++) {
            int dmax = min(N - c, W / 2);
            for (int d = 0; d <= dmax; d++) {
                int emax = min(N - c - d, min(R - 2 * c, W - 2 * d));
                for (int e = 0; e <= emax; e++) {
                    int fmax = min(N - c - d - e, min((R - 2 * c - e)/2, W - 2 * d - e));
                    for (int f = 0; f <= fmax; f++) {
                        int gmax = min(N - c - d - e - f, min(R - 2 * c - e - 2 * f, (W - 2 * d - e - f)/2));
                        for (int g = 0; g <= gmax; g++) {
                            int hmax = min(N - c - d - e - f - g, min((R - 2 * c - e - 2 * f - g) / 2, (W - 2 * d - e - f - 2 * g) / 2));
                            for (int h = 0; h <= hmax; h++) {
                                int a = R - 2 * c - e - 2 * f - g - 2 * h;
                                int b = W - 2 * d - e - f - 2 * g - 2 * h;
                                int noop = N - a - b - c - d - e - f - g - h;
                                // A negative noop means the chosen counters already use more than
                                // N cycles, so the combination is skipped.
                                if (noop >= 0) {
                                    iters++;
                                    // curr lists g before f, so the shares follow that order in
                                    // pcs; P may be at most 9, the length of curr.
                                    int[] curr = {noop, a, b, c, d, e, g, f, h};
                                    double we1 = 1;
                                    for (int i = 0; i < P; i++) {
                                        we1 *= facts[curr[i]];
                                    }
                                    final double we = fact_n / we1;
                                    double we_by_n = we / N;

                                    if (trace) printCurr(P, pcs, curr, we_by_n);

                                    for (int z = 0; z < P; z++) {
                                        probs[z] += curr[z] * we_by_n;
                                    }
                                    punique += we;
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < P; i ++) {
            probs[i] /= punique;
        }
        long t2 = System.currentTimeMillis();
        return new ProbRet(pc,pcs,N,R,W,iters,punique,probs,t1,t2).printRes();
    }

    /**
     * Same nine-slot enumeration organised around r2 and w2, the numbers of double-read and
     * double-write units, with r1 = R - 2·r2 and w1 = W - 2·w2 single units. The mixed slots draw
     * on those units: e one read and one write, f one read and two writes, g two reads and one
     * write, h two of each.
     */
    private static ProbRet doCalc_EXP21(boolean trace, PortCapability pc, int N, int R, int W, PortCapability[] pcs, int[] rs, int[] ws) {
        long t1 = System.currentTimeMillis();
        final int P = pcs.length;
        double[] probs = new double[P];
        double punique = 0;
        long iters = 0;

        final double fact_n = facts[N];
        final int r2max = min(N, R / 2);
        final int w2max = min(N,W / 2);

        for (int r2 = r2max; r2 >= 0; r2--) {
            int r1 = R - 2*r2;
            // Lowering r2 raises r1 + r2 = R - r2, so once it exceeds N every smaller r2 does too
            // and the loop can stop; the same holds for w2.
            if ((r1+r2) > N) break;
            for (int w2 = w2max; w2 >= 0; w2--) {
                int w1 = W - 2*w2;
                if ((w1+w2) > N) break;
                int emax = min(r1, w1);
                for (int e = 0; e <= emax; e++) {
                    int fmax = min(r1-e, w2);
                    for (int f = 0; f <= fmax; f++) {
                        int gmax = min(r2, w1-e);
                        for (int g = 0; g <= gmax; g++) {
                            int hmax = min(r2-g, w2-f);
                            for (int h = 0; h <= hmax; h++) {
                                int a = r1 - e - f;
                                int c = r2 - g - h;
                                int b = w1 - e - g;
                                int d = w2 - f - h;
                                int noop = N - a - b - c - d - e - f - g - h;
                                if (noop >= 0) {
                                    iters++;
                                    int[] curr = {noop, a, b, c, d, e, f, g, h};
                                    double we1 = 1;
                                    for (int i = 0; i < P; i++) {
                                        we1 *= facts[curr[i]];
                                    }
                                    final double we = fact_n / we1;
                                    double we_by_n = we / N;

                                    if (trace) printCurr(P, pcs, curr, we_by_n);

                                    for (int z = 0; z < P; z++) {
                                        probs[z] += curr[z] * we_by_n;
                                    }
                                    punique += we;
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < P; i ++) {
            probs[i] /= punique;
        }

        long t2 = System.currentTimeMillis();
        return new ProbRet(pc,pcs,N,R,W,iters,punique,probs,t1,t2).printRes();
    }

    /**
     * Brute-force enumeration: visits every split of N cycles over P slots and keeps those whose
     * port totals equal R and W exactly, so its cost grows with the number of all splits, not just
     * the valid ones.
     */
    private static ProbRet doCalc_EXP1(boolean trace, PortCapability pc, int N, int R, int W, PortCapability[] pcs, int[] rs, int[] ws) {
        long t1 = System.currentTimeMillis();
        int P = pcs.length;
        double ptotal = 0;
        double pmin = Double.MAX_VALUE;
        double pmax = Double.MIN_VALUE;
        double punique = 0;
        double[] probs = new double[P];
        int[] curr = new int[P];
        // The walk starts with all N cycles in the last slot and ends with all N in slot 0.
        curr[P - 1] = N; //start with all cycles in the last slot
        long iters = 0;

        final double fact_n = facts[N];
        while (true) {
            //check if we have results
            int r = 0, w = 0;
            for (int i = 0; i < P; i++) {
                r += rs[i] * curr[i];
                w += ws[i] * curr[i];
            }
            if (r == R && w == W) {
                iters++;
                double we1 = 1;
                for (int i = 0; i < P; i++) {
                    we1 *= facts[curr[i]];
                }
                final double we = fact_n / we1;
                final double we_by_n = we / N;

                if (trace) printCurr(P,pcs,curr,we_by_n);

                for (int i = 0; i < P; i++) {
                    probs[i] += curr[i] * we_by_n;
                }
                punique += we;
            }
            //incr curr
            int c = N;
            int i = 0;
            //find first slot holding all remaining cycles
            for (; i < P && curr[i] != c; c -= curr[i], i++) ;
            // Reaching slot 0 with all N cycles there means every split has been visited.
            if (i == 0) {
                //break out of main loop
                break;
            } else {
                curr[i - 1]++;
                fill(curr, i, P - 1, 0);
                curr[P - 1] = c - 1;
            }
        }

        for (int i = 0; i < P; i ++) {
            probs[i] /= punique;
        }
        long t2 = System.currentTimeMillis();
        return new ProbRet(pc,pcs,N,R,W,iters,punique,probs,t1,t2).printRes();
    }

    /**
     * Trace line listing each slot's count and its contribution curr·weight/N before
     * normalization.
     */
    private static void printCurr(int P, PortCapability[] pcs, int[] curr, double we_by_n) {
        String s = "";
        for (int z = 0; z < P; z++) {
            s += "[" + pcs[z] + ":" + curr[z] + " " + curr[z] * we_by_n + "] ";
        }
        L.trace(s);
    }

    /**
     * Multinomial coefficient SUM!/∏breakup[i]!, the number of orderings of SUM items in groups of
     * the given sizes, e.g. SUM=3 with {1,2} gives 6/2=3; every value must be at most 170 to stay
     * inside facts.
     */
    private static double calcWeight(int SUM, int[] breakup) {
        double r = facts[SUM];
        for (int i = 0; i < breakup.length; i++) {
            r /= facts[breakup[i]];
        }
        return r;
    }
}

/*
 * Holds shared sizing constants and a process-wide worker-thread budget that pools borrow and
 * return. createNewThreadPoolExecutor takes the whole budget and leaves it at zero, and
 * shutdownPool adds the pool's core size back. Each created executor must therefore be passed to
 * shutdownPool before its threads are free for the next pool.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlgoRunnerUtils {

    private static final Logger L = LoggerFactory.getLogger(AlgoRunnerUtils.class);

    public static final int MAX_SUBPACKING_FACTOR = Integer.MAX_VALUE; // Logical limit.
    public static final int MAX_BITS_FOR_SUB_PACKING = 1152;
    public static final int BCL_MAX_DEGREE_SUPPORTED = 5;
    public static final int BCL_DEFAULT_MIN = 1;
    public static final int BCL_DEFAULT_MAX = 256;
    public static final int[] BCL_MAX_MULTS = new int[]{2048, 4096, 8192, 16384};
    public static final int MAX_BANK_COUNT_FOR_WORDS_ARRAY_STRIDER = 2048;
    public static final int MAX_BANK_COUNT_FOR_WORDS_2D_ARRAY_STRIDER = 2048;

    public static final boolean PSEUDO_NO_BANK_SUB_PACKING = true;


    // Minimum allowed bank size of the PSEUDO memory Packing of maps.
    public static final int PSEUDO_MIN_BANK_SIZE = 512;
    // Maximum allowed number of PPBC.
    public static final int PSEUDO_MAX_NUM_PPBC = 256;
    public static final int PSEUDO_MAX_MSPF = 1;

    private static final AtomicInteger numWorkerThreads = new AtomicInteger(Utils.scaleSysProcs(0.75));

    public static void setNumWorkerThreads(int nt) {
        numWorkerThreads.set(nt);
    }

    /**
     * Never returns less than 1, even while the worker threads are handed out to a pool.
     */
    public static int getNumWorkerThreads() {
        int nt = numWorkerThreads.get();
        return nt > 0 ? nt : 1;
    }

    /**
     * The concurrency level to use for map makers.
     */
    public static int concurrencyLvlForMapMaker() {
        return getNumWorkerThreads();
    }

    public static Utils.Pair<ExecutorService, Integer> createNewThreadPoolExecutor() {
        // While one pool holds the budget, a second call finds zero and gets a same-thread
        // executor with a reported parallelism of 1; e.g. a budget of 6 gives a 6-thread pool, and
        // a nested call then runs its tasks inline.
        int numwt = numWorkerThreads.getAndSet(0);
        if (numwt > 0) return new Utils.Pair<ExecutorService, Integer>(Executors.newFixedThreadPool(numwt), numwt);
        else return new Utils.Pair<ExecutorService, Integer>(new Utils.RunInSameThreadExecutor(), 1);
    }

    public static void shutdownPool(ExecutorService es) {
        if (!(es instanceof Utils.RunInSameThreadExecutor)) {
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) es;
            // The core size is read before shutdown and added back rather than set, so a budget
            // changed by setNumWorkerThreads in the meantime is increased, not overwritten.
            int nt = tpe.getCorePoolSize();
            tpe.shutdown();
            numWorkerThreads.addAndGet(nt);
        }
    }
}

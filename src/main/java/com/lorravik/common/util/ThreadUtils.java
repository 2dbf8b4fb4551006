/*
 * Runs lists of tasks either on a bounded fixed thread pool or in order on the caller's thread,
 * and keeps console output from interleaving.
 */
package com.lorravik.common.util;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadUtils {
  private static final int POOLSIZE = Utils.scaleSysProcs(0.75);

  public static void runThreads(List<Runnable> runs, int poolsize) {
    // Zero, negative or too-large sizes fall back to POOLSIZE.
    if (poolsize <= 0 || poolsize > POOLSIZE) {
      poolsize = POOLSIZE;
    }
    ExecutorService ex = Executors.newFixedThreadPool(poolsize);
    List<Future<?>> results = new LinkedList<Future<?>>();
    for (Runnable r : runs) {
      results.add(ex.submit(r));
    }
    try {
      // Results are awaited in submission order; the first failure is rethrown wrapped, and
      // shutdown lets tasks already submitted keep running.
      for (Future<?> fut : results) {
        fut.get();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      ex.shutdown();
    }
  }

  private static final Object syso_lock = new Object();

  public static void print(String s) {
    synchronized (syso_lock) {
      System.out.print(s);
      System.out.flush();
    }
  }

  public static void runSeq(List<Runnable> runs) {
    for (Runnable r : runs) {
      r.run();
    }
  }

}

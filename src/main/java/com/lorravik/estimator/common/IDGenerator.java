/*
 * Hands out increasing session IDs from 1 using one process-wide atomic counter.
 */
package com.lorravik.estimator.common;

import java.util.concurrent.atomic.AtomicLong;

public class IDGenerator {

  private static AtomicLong sessionID = new AtomicLong(0);

  public static long getNextSessionID() {
    return sessionID.incrementAndGet();
  }
}

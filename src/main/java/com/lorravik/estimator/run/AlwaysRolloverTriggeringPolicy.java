package com.lorravik.estimator.run;

import ch.qos.logback.core.rolling.TriggeringPolicy;
import ch.qos.logback.core.rolling.TriggeringPolicyBase;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Always rollover the log file for every run of the estimator
 */
public class AlwaysRolloverTriggeringPolicy<E> extends TriggeringPolicyBase<E>
    implements TriggeringPolicy<E> {

  // Initially, simply roll over.
  // The next call to isTriggeringEvent will return false;
  AtomicBoolean roll = new AtomicBoolean(true);

  /**
   * Returns true exactly once per instance, so only the first event after startup rolls the file;
   * the atomic swap keeps concurrent callers from both seeing true.
   */
  @Override
  public boolean isTriggeringEvent(final File activeFile, final E event) {
    return roll.getAndSet(false);
  }
}

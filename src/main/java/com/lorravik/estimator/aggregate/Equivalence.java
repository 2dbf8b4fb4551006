package com.lorravik.estimator.aggregate;

/**
 * Decides which two aggregated items stand for the same choice, so that an aggregator keeps only
 * the better of them. hash must agree with equal: equal items hash alike.
 */
public interface Equivalence<T> {

  /**
   * x is typed Object, so equal may be handed any item that the map compares against.
   */
  boolean equal(T key, Object x);

  int hash(Object x);
}

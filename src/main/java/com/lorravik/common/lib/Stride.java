package com.lorravik.common.lib;

import java.util.Iterator;

/*
 * This abstraction is used for collecting the strides used within a tree based library
 */
public interface Stride {
  /**
   * Each iterator yields distinct values only, one per stride dimension of the tree.
   */
  Iterator<Integer> getDistinctNumBanks();
  Iterator<Long> getDistinctBankSizes();
  Iterator<Integer> getDistinctWordSizes();
} // end public interface Stride

package com.lorravik.estimator.aggregate;

import java.util.List;

/**
 * Keeps the best items offered to it, best as the comparator it was made with decides (the greater
 * item is the better one).
 */
public interface Aggregator<T> {

  /**
   * Offers an item; returns true when the item was kept.
   */
  boolean add(T t);

  /**
   * The kept items, best first.
   */
  List<T> toSortedList();

  /**
   * The worst kept item once the aggregator is full, else null: until then every new item is kept,
   * so there is no worst value to prune against.
   */
  T worstElem();
}

package com.lorravik.estimator.aggregate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps at most n items, best first by the comparator (the greater item is the better one). Of
 * items that the equivalence finds equal only the best is kept. Items that compare equal keep the
 * order in which they came. Methods are synchronized, since one instance may be fed from several
 * threads.
 */
public class AggregatorSimple<T> implements Aggregator<T> {

  private final int n;
  private final Equivalence<T> eq;
  private final Comparator<? super T> cmp;

  /**
   * Kept items, best first.
   */
  private final List<T> sorted = new ArrayList<T>();

  /**
   * Kept items by their equivalence class.
   */
  private final Map<Key, T> byKey = new HashMap<Key, T>();

  public AggregatorSimple(int n, Equivalence<T> eq, Comparator<? super T> cmp) {
    // n must be at least 1. worstElem and the eviction below read the last kept item once the list
    // holds n.
    if (n <= 0)
      throw new IllegalArgumentException("Cannot form aggregator of non positive size " + n);
    this.n = n;
    this.eq = eq;
    this.cmp = cmp;
  }

  @Override
  public synchronized boolean add(T t) {
    final Key k = new Key(t);
    final T old = byKey.get(k);
    // old is the kept item equivalent to t, if any. byKey holds at most one item per equivalence
    // class.
    if (old != null) {
      // An equivalent item is kept already: the new one replaces it only when strictly better.
      if (cmp.compare(t, old) <= 0)
        return false;
      // old leaves both sorted and byKey, so the list never holds two equivalent items and its
      // size does not grow.
      remove(old);
    } else if (sorted.size() >= n) {
      // Full: the new item must be strictly better than the worst kept one, which it evicts.
      final T worst = sorted.get(sorted.size() - 1);
      if (cmp.compare(t, worst) <= 0)
        return false;
      // Evicting the worst keeps the size at exactly n.
      remove(worst);
    }
    insert(t, k);
    return true;
  }

  @Override
  public synchronized List<T> toSortedList() {
    // This is a copy, so the caller can read and change it without the lock and without disturbing
    // the kept order.
    return new ArrayList<T>(sorted);
  }

  @Override
  public synchronized T worstElem() {
    return sorted.size() < n ? null : sorted.get(sorted.size() - 1);
  }

  private void remove(T t) {
    for (int i = sorted.size() - 1; i >= 0; --i) {
      // The match is by identity, not equals, so exactly this instance is removed. The scan starts
      // at the end, where an evicted worst item sits.
      if (sorted.get(i) == t) {
        sorted.remove(i);
        break;
      }
    }
    byKey.remove(new Key(t));
  }

  /**
   * Inserts after every kept item that is at least as good.
   */
  private void insert(T t, Key k) {
    int i = sorted.size();
    // The strict less-than stops at items that compare equal, so a new item goes after them and
    // arrival order is kept among ties.
    while (i > 0 && cmp.compare(sorted.get(i - 1), t) < 0)
      --i;
    sorted.add(i, t);
    byKey.put(k, t);
  }

  /**
   * Wraps an item so that a hash map groups items by the equivalence.
   */
  private final class Key {
    private final T t;

    Key(T t) {
      this.t = t;
    }

    @Override
    public int hashCode() {
      return eq.hash(t);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object o) {
      // The same item is always its own match, so that removal finds it whatever eq says.
      return (o instanceof AggregatorSimple.Key) && (t == ((Key) o).t || eq.equal(t, ((Key) o).t));
    }
  }
}

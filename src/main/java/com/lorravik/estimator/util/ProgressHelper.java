/*
 * Tracks how many units of a fixed total have finished and reports progress as counts, percentages
 * and a remaining-time estimate. incAndGet adds to a shared atomic counter and wraps the new value
 * in a Progress snapshot that also records the current clock. Each snapshot compares that value
 * with the helper's total and construction time. Separately, addCutTime records how long each Cut
 * took, and getLongestRunningCuts returns those records sorted by duration.
 */
package com.lorravik.estimator.util;

import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.aggregate.AggregatorSimple;
import com.lorravik.estimator.aggregate.Equivalence;
import com.lorravik.estimator.common.Cut;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.lorravik.common.util.Utils.roundup;

public class ProgressHelper {

  private final int total;
  /**
   * Shared running count of finished units; addAndGet makes concurrent callers each receive a
   * distinct running total.
   */
  private final AtomicInteger curr = new AtomicInteger(0);
  /**
   * Fixed at construction, so every time estimate measures elapsed time from here.
   */
  private final long startTime = System.currentTimeMillis();

  /**
   * Records are (cut, elapsed ms) pairs ordered by the elapsed value; equal never reports a match
   * and hash is constant, so no two records are treated as the same key.
   */
  private final Aggregator<Pair<Cut,Long>> cutTimes = new AggregatorSimple<>(20, 
      new Equivalence<Pair<Cut, Long>>() {
        @Override public boolean equal(Pair<Cut, Long> key, Object x) {
          return false;
        }
        @Override public int hash(Object x) {
          return 0;
        }
      },
      (o1, o2) -> o1.second().compareTo(o2.second()));

  public ProgressHelper(int total) {
    if (total <= 0)
      throw new IllegalArgumentException("Cannot form progress helper with non positive total");
    this.total = total;
  }
  
  /**
   * Adds k and snapshots the resulting total, so the returned Progress is unaffected by later
   * increments.
   */
  public Progress incAndGet(int k) {
    return new Progress(curr.addAndGet(k));
  }
  
  public Progress incAndGet() {
    return incAndGet(1);
  }

  public void addCutTime(Cut cut, long start, long end) {
    cutTimes.add(Pair.of(cut, end - start));
  }
  
  public List<Pair<Cut, Long>> getLongestRunningCuts() {
    return cutTimes.toSortedList();
  }
  
  /**
   * Inner class, so it reads the enclosing helper's total and startTime while keeping its own
   * count and clock reading.
   */
  public class Progress {
    private final int curr;
    
    private final long now = System.currentTimeMillis();
    
    public String currOfTotalProgress() {
      return "[ " + curr + " / " + total + " ]";
    }
    
    /**
     * For curr 25 and total 100 this gives 100.0*25/100 = 25.0 before roundup to one place.
     */
    public String percentDoneProgress() {
      return "[ "+roundup(100.0*curr/total,1)+" ]";
    }
    
    /**
     * Example: curr 25, total 100, spent 60000 ms gives rem 75*60000/25 = 180000 ms, which is 3.0
     * mins.
     */
    public String estimatedTimeRemaining() {
      if (curr == 0)
        return "N/A";
      long spent = (now - startTime);
      // Zero elapsed time would give an estimate of zero, so it reports N/A instead.
      if (spent == 0)
        return "N/A";
      // when number work done 'curr' and time spent is (now - startTime), then
      // number of work remaining to be done is (total - curr) and so number of 
      // milliseconds for this much work can be evaluated from unitary method
      // as below
      double rem = ((double) (total - curr) * spent) / curr;
      double rem_mins = roundup(rem/1000.0/60.0, 1);
      return rem_mins + " mins";
    }

    @ConstructorProperties("curr")
    public Progress(int curr) {
      this.curr = curr;
    }
  }
  
}

package com.lorravik.estimator.aggregate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Latency;

public class AggregatorTest {

  /** A result as the aggregators see it: its banks, latency and area. */
  private static final class Res {
    final String name;
    final int banks;
    final Latency lat;
    final double area;

    Res(String name, int banks, int lat, double area) {
      this.name = name;
      this.banks = banks;
      this.lat = Latency.of(lat);
      this.area = area;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /** Results with the same number of banks are the same choice. */
  private static final Equivalence<Res> SAME_BANKS = new Equivalence<Res>() {
    @Override
    public boolean equal(Res key, Object x) {
      return key.banks == ((Res) x).banks;
    }

    @Override
    public int hash(Object x) {
      return ((Res) x).banks;
    }
  };

  /** As the cost function's comparators: the smaller area is the greater (better) result. */
  private static final Comparator<Res> AREA = new Comparator<Res>() {
    @Override
    public int compare(Res o1, Res o2) {
      return -Double.compare(o1.area, o2.area);
    }
  };

  private static final Utils.fn1<Latency, Res> LAT = new Utils.fn1<Latency, Res>() {
    @Override
    public Latency invoke(Res r) {
      return r.lat;
    }
  };

  @Test
  public void keepsBestNByCostOnePerEquivalence() {
    Aggregator<Res> aggr = new AggregatorSimple<Res>(2, SAME_BANKS, AREA);
    // Areas: a 10, b 30, d 20, e 5. Bank counts: a 1, b 2, d and e 4, so d and e are one choice.
    Res a = new Res("a", 1, 1, 10), b = new Res("b", 2, 1, 30), d = new Res("d", 4, 1, 20), e = new Res("e", 4, 1, 5);

    assertTrue(aggr.add(a));
    // Not full yet: no worst value to prune against.
    assertNull(aggr.worstElem());
    assertTrue(aggr.add(b));
    assertSame(b, aggr.worstElem());
    // Same banks as a and more area: dropped.
    assertFalse(aggr.add(new Res("c", 1, 1, 12)));
    // A new bank count better than the worst evicts it.
    assertTrue(aggr.add(d));
    // Best first: a (area 10) before d (20). b (30) was the worst and was evicted.
    assertEquals(Arrays.asList(a, d), aggr.toSortedList());
    // A better one of the same banks replaces d and moves to the front.
    assertTrue(aggr.add(e));
    // Worse than the worst kept: not taken.
    assertFalse(aggr.add(new Res("f", 8, 1, 50)));
    // e (area 5) leads and a (10) is now the worst. f (50) is worse than a, so the list stays full
    // at two.
    assertEquals(Arrays.asList(e, a), aggr.toSortedList());
    assertSame(a, aggr.worstElem());
  }

  @Test
  public void resultsWithinTargetLatencyWin() {
    // The first aggregator keeps results within the target latency of 2, ranked by area. The
    // second ranks the others with lower latency first.
    Aggregator<Res> aggr = new AggregatorFactory.TLSensitiveAggregator<Res>(Latency.of(2), LAT,
        new AggregatorSimple<Res>(2, SAME_BANKS, AREA),
        new AggregatorSimple<Res>(2, SAME_BANKS, AggregatorFactory.lowerLatencyFirst(LAT, AREA)));
    // Latency and area: x 3 and 1, y 4 and 0.5, z 2 and 9. Only z meets the target.
    Res x = new Res("x", 1, 3, 1), y = new Res("y", 2, 4, 0.5), z = new Res("z", 4, 2, 9);

    // Nothing within the target yet: the lowest latencies come first, whatever their cost.
    assertTrue(aggr.add(y));
    assertTrue(aggr.add(x));
    assertEquals(Arrays.asList(x, y), aggr.toSortedList());
    // One result within latency 2 replaces them all, though it costs more.
    assertTrue(aggr.add(z));
    assertEquals(Arrays.asList(z), aggr.toSortedList());
    // One result in an aggregator of two is not full, so there is no worst value yet.
    assertNull(aggr.worstElem());
  }
}

package com.lorravik.estimator.aggregate;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.common.CostFunction;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * The aggregators the estimator uses: each keeps the best nr items by the cost function's greedy
 * comparator.
 */
public final class AggregatorFactory {

  private AggregatorFactory() {
  }

  /**
   * Items are the same choice when they are equal.
   */
  private static final Equivalence<Object> EQUALS_EQUIV = new Equivalence<Object>() {
    @Override
    public boolean equal(Object key, Object x) {
      return Objects.equals(key, x);
    }

    @Override
    public int hash(Object x) {
      return Objects.hashCode(x);
    }
  };

  /**
   * Macros are the same choice when they have the same number of banks, so that the results differ
   * in their banking.
   */
  private static final Equivalence<MemoirMacro> NUM_BANKS_EQUIV = new Equivalence<MemoirMacro>() {
    @Override
    public boolean equal(MemoirMacro key, Object x) {
      // The type check makes equal reject any x that is not a MemoirMacro; two macros match when
      // their getNumBanks values are equal.
      return (x instanceof MemoirMacro) && key.getNumBanks().equals(((MemoirMacro) x).getNumBanks());
    }

    @Override
    public int hash(Object x) {
      // hash casts without a check, so it may only be given MemoirMacro items. It hashes
      // getNumBanks, so macros that equal matches hash alike.
      return ((MemoirMacro) x).getNumBanks().hashCode();
    }
  };

  @SuppressWarnings("unchecked")
  private static <T> Equivalence<T> equalsEquiv() {
    // The cast is unchecked but sound: EQUALS_EQUIV accepts any Object, so one instance serves
    // every T.
    return (Equivalence<T>) EQUALS_EQUIV;
  }

  @SuppressWarnings("unchecked")
  private static <M extends MemoirMacro> Equivalence<M> numBanksEquiv() {
    return (Equivalence<M>) NUM_BANKS_EQUIV;
  }

  public static <T> Aggregator<T> newInstanceEqualsEquiv(int nr, Comparator<? super T> c) {
    return new AggregatorSimple<T>(nr, AggregatorFactory.<T>equalsEquiv(), c);
  }

  public static <M extends MemoirMacro> Aggregator<M> greedyAggregatorForMMWithNumBanksEquiv(int nr, CostFunction c) {
    // The cast null only picks which getComparator overload is called.
    return new AggregatorSimple<M>(nr, AggregatorFactory.<M>numBanksEquiv(), c.getComparator((M) null, true));
  }

  /**
   * Like greedyAggregatorForMMWithNumBanksEquiv, but macros within the target latency tl are kept
   * apart from those beyond it: the result is the best macros within tl when there is any, else the
   * lowest latency macros beyond it (best by cost among equal latencies). An unbounded tl puts
   * every macro within.
   */
  public static <M extends MemoirMacro> Aggregator<M> greedyAggregatorForMMWithNumBanksEquivWithTLSensitivity(int nr, CostFunction c, Latency tl) {
    final Aggregator<M> within = AggregatorFactory.<M>greedyAggregatorForMMWithNumBanksEquiv(nr, c);
    // With no bound every macro counts as within, so the plain aggregator is returned and no
    // beyond aggregator is made.
    if (tl.isUnbounded())
      return within;
    final Utils.fn1<Latency, M> latOf = new Utils.fn1<Latency, M>() {
      @Override
      public Latency invoke(M m) {
        return m.getLatency();
      }
    };
    // The beyond aggregator ranks by latency first, so when nothing is within tl the result leads
    // with the macros closest to it.
    return new TLSensitiveAggregator<M>(tl, latOf, within,
        new AggregatorSimple<M>(nr, AggregatorFactory.<M>numBanksEquiv(), lowerLatencyFirst(latOf, c.getComparator((M) null, true))));
  }

  public static <M extends MacroLike> Aggregator<MacroArray<M>> greedyAggregatorForMacroArray(int nr, CostFunction c) {
    return newInstanceEqualsEquiv(nr, c.getComparator((MacroArray<M>) null, true));
  }

  public static <M extends MacroLike> Aggregator<Macro2DArray<M>> greedyAggregatorForMacro2DArray(int nr, CostFunction c) {
    return newInstanceEqualsEquiv(nr, c.getComparator((Macro2DArray<M>) null, true));
  }

  /**
   * The lower latency is the better; equal latencies fall back to the cost comparator.
   */
  static <M> Comparator<M> lowerLatencyFirst(final Utils.fn1<Latency, M> latOf, final Comparator<? super M> cost) {
    return new Comparator<M>() {
      @Override
      public int compare(M o1, M o2) {
        // Negated because the greater item is the better one: latencies 2 and 3 give a negative
        // compareTo, which negates to positive, so the latency 2 macro wins.
        int cmp = -latOf.invoke(o1).compareTo(latOf.invoke(o2));
        return cmp != 0 ? cmp : cost.compare(o1, o2);
      }
    };
  }

  /**
   * Items whose latency (latOf) is within tl go to within, the others to beyond.
   */
  static final class TLSensitiveAggregator<M> implements Aggregator<M> {
    private final Latency tl;
    private final Utils.fn1<Latency, M> latOf;
    private final Aggregator<M> within;
    private final Aggregator<M> beyond;

    TLSensitiveAggregator(Latency tl, Utils.fn1<Latency, M> latOf, Aggregator<M> within, Aggregator<M> beyond) {
      this.tl = tl;
      this.latOf = latOf;
      this.within = within;
      this.beyond = beyond;
    }

    @Override
    public boolean add(M m) {
      // A latency equal to tl counts as within.
      return latOf.invoke(m).compareTo(tl) <= 0 ? within.add(m) : beyond.add(m);
    }

    @Override
    public List<M> toSortedList() {
      final List<M> ret = within.toSortedList();
      // The two lists are never mixed: beyond is returned only when within holds nothing.
      return ret.isEmpty() ? beyond.toSortedList() : ret;
    }

    /**
     * Only the macros within tl are pruned against.
     */
    @Override
    public M worstElem() {
      // This is null until within is full, even when beyond already holds macros, so nothing is
      // pruned before then.
      return within.worstElem();
    }
  }
}

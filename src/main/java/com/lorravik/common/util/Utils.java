package com.lorravik.common.util;

import ch.qos.logback.classic.Level;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.math.IntMath;
import com.google.common.math.LongMath;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.codehaus.jackson.annotate.JsonProperty;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Small helpers used all over the code: collection factories, functional interfaces, integer
 * arithmetic (log, ceiling, powers of two, ECC widths), string helpers, reflection and logging.
 */
public class Utils {

  // ---------------------------------------------------------------------------------------------
  // Function types. The first type argument is always the result.

  public interface fn1<R, A> {
    R invoke(A a);
  }

  public interface fn2<R, A, B> {
    R invoke(A a, B b);
  }

  public interface fn3<R, A, B, C> {
    R invoke(A a, B b, C c);
  }

  public interface Closure<R> {
    R invoke();
  }

  // ---------------------------------------------------------------------------------------------
  // Tuples with value equality.

  public static class Pair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final A first;
    private final B second;

    public Pair(A first, B second) {
      this.first = first;
      this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
      return new Pair<A, B>(first, second);
    }

    /**
     * These accessors do not follow the getX pattern, so the annotations are what make Jackson
     * serialize them as "first" and "second".
     */
    @JsonProperty("first")
    public A first() { return first; }

    @JsonProperty("second")
    public B second() { return second; }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // Type arguments are not checked, so pairs of different declared types are equal when their
      // members are equal.
      if (!(o instanceof Pair)) return false;
      Pair<?, ?> p = (Pair<?, ?>) o;
      return Objects.equals(first, p.first) && Objects.equals(second, p.second);
    }

    @Override
    public int hashCode() {
      // Arrays.hashCode accepts null members and stays consistent with equals.
      return Arrays.hashCode(new Object[] {first, second});
    }

    @Override
    public String toString() {
      return "(" + first + ", " + second + ")";
    }
  }

  public static class Tuple3<A, B, C> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final A first;
    private final B second;
    private final C third;

    public Tuple3(A first, B second, C third) {
      this.first = first;
      this.second = second;
      this.third = third;
    }

    public static <A, B, C> Tuple3<A, B, C> of(A first, B second, C third) {
      return new Tuple3<A, B, C>(first, second, third);
    }

    public A first() { return first; }

    public B second() { return second; }

    public C third() { return third; }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Tuple3)) return false;
      Tuple3<?, ?, ?> t = (Tuple3<?, ?, ?>) o;
      return Objects.equals(first, t.first) && Objects.equals(second, t.second) && Objects.equals(third, t.third);
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(new Object[] {first, second, third});
    }

    @Override
    public String toString() {
      return "(" + first + ", " + second + ", " + third + ")";
    }
  }

  /**
   * Walks every combination that takes one element from each list, the last list varying
   * fastest. No combination is given when any list is empty.
   */
  public static class CartesianProductor<T> implements Iterator<List<T>> {
    private final List<List<T>> lists;
    private final int[] idx;
    private boolean more;

    public CartesianProductor(List<List<T>> lists) {
      // The lists are kept by reference, so changing them during iteration changes the
      // combinations produced.
      this.lists = lists;
      this.idx = new int[lists.size()];
      boolean any = true;
      for (List<T> l : lists) {
        if (l.isEmpty()) any = false;
      }
      // An empty outer list has no empty member, so exactly one combination is produced: the empty
      // list.
      this.more = any;
    }

    @Override
    public boolean hasNext() {
      return more;
    }

    @Override
    public List<T> next() {
      if (!more) throw new NoSuchElementException();
      List<T> ret = new ArrayList<T>(idx.length);
      for (int i = 0; i < idx.length; i++) {
        ret.add(lists.get(i).get(idx[i]));
      }
      // Advances idx like an odometer. With sizes [2, 3], [0, 2] becomes [1, 0], and after [1, 2]
      // every digit wraps, so iteration ends after 6 combinations.
      int i = idx.length - 1;
      while (i >= 0) {
        if (++idx[i] < lists.get(i).size()) break;
        idx[i] = 0;
        i--;
      }
      if (i < 0) more = false;
      return ret;
    }
  }

  /**
   * An executor that runs each task in the calling thread, for when no pool is to be had.
   */
  public static class RunInSameThreadExecutor extends AbstractExecutorService {
    private volatile boolean shutdown = false;

    @Override
    public void execute(Runnable command) {
      if (shutdown) throw new java.util.concurrent.RejectedExecutionException("shut down");
      // Tasks run synchronously, so a Future from submit is already done when it is returned.
      command.run();
    }

    @Override
    public void shutdown() {
      shutdown = true;
    }

    @Override
    public List<Runnable> shutdownNow() {
      shutdown = true;
      // There is no queue, so no pending tasks can be handed back.
      return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
      return shutdown;
    }

    @Override
    public boolean isTerminated() {
      return shutdown;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
      // Every task finishes inside execute, so there is never anything to wait for.
      return true;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Collection factories.

  public static <T> ArrayList<T> newArrList() {
    return new ArrayList<T>();
  }

  public static <T> ArrayList<T> newArrList(int capacity) {
    return new ArrayList<T>(capacity);
  }

  public static <T> ArrayList<T> newArrList(Collection<? extends T> c) {
    return new ArrayList<T>(c);
  }

  @SafeVarargs
  public static <T> ArrayList<T> arrList(T... ts) {
    // Copied into a new ArrayList, so, unlike asList, the result can grow and shrink.
    return new ArrayList<T>(Arrays.asList(ts));
  }

  public static <T> LinkedList<T> newLinkedList() {
    return new LinkedList<T>();
  }

  @SafeVarargs
  public static <T> LinkedList<T> linkedList(T... ts) {
    return new LinkedList<T>(Arrays.asList(ts));
  }

  @SafeVarargs
  public static <T> List<T> asList(T... ts) {
    // The result is a fixed-size view backed by the array, so add and remove throw.
    return Arrays.asList(ts);
  }

  /** A modifiable list of the given elements, nulls left out. */
  @SafeVarargs
  public static <T> List<T> asListNonNull(T... ts) {
    List<T> ret = new ArrayList<T>(ts.length);
    for (T t : ts) {
      if (t != null) ret.add(t);
    }
    return ret;
  }

  public static <K, V> HashMap<K, V> newHashMap() {
    return new HashMap<K, V>();
  }

  public static <K, V> HashMap<K, V> newHashMap(int capacity) {
    return new HashMap<K, V>(capacity);
  }

  public static <K, V> HashMap<K, V> newHashMap(Map<? extends K, ? extends V> m) {
    return new HashMap<K, V>(m);
  }

  public static <K, V> LinkedHashMap<K, V> newLinkedHashMap() {
    return new LinkedHashMap<K, V>();
  }

  public static <K, V> TreeMap<K, V> newTreeMap() {
    return new TreeMap<K, V>();
  }

  public static <K, V> TreeMap<K, V> newTreeMap(Comparator<? super K> cmp) {
    return new TreeMap<K, V>(cmp);
  }

  /** A map of alternating keys and values: hashMap(k1, v1, k2, v2, ...). */
  public static <K, V> HashMap<K, V> hashMap(Object... kvs) {
    HashMap<K, V> ret = new HashMap<K, V>();
    putAll(ret, kvs);
    return ret;
  }

  /** An insertion-ordered map of alternating keys and values. */
  public static <K, V> LinkedHashMap<K, V> linkedHashMap(Object... kvs) {
    LinkedHashMap<K, V> ret = new LinkedHashMap<K, V>();
    putAll(ret, kvs);
    return ret;
  }

  /** A sorted map of alternating keys and values. */
  public static <K, V> TreeMap<K, V> treeMap(Object... kvs) {
    // The keys must be mutually comparable, or put throws ClassCastException.
    TreeMap<K, V> ret = new TreeMap<K, V>();
    putAll(ret, kvs);
    return ret;
  }

  @SuppressWarnings("unchecked")
  private static <K, V> void putAll(Map<K, V> m, Object... kvs) {
    // An odd count would leave a key without a value.
    if (kvs.length % 2 != 0) {
      throw new IllegalArgumentException("Need key value pairs, got " + kvs.length + " arguments");
    }
    for (int i = 0; i < kvs.length; i += 2) {
      // The casts are unchecked, so a wrong type only surfaces when the value is read. A repeated
      // key keeps its last value.
      m.put((K) kvs[i], (V) kvs[i + 1]);
    }
  }

  public static <T> HashSet<T> newHashSet() {
    return new HashSet<T>();
  }

  public static <T> HashSet<T> newHashSet(Collection<? extends T> c) {
    return new HashSet<T>(c);
  }

  @SafeVarargs
  public static <T> HashSet<T> hashSet(T... ts) {
    return new HashSet<T>(Arrays.asList(ts));
  }

  public static <T> LinkedHashSet<T> newLinkedHashSet() {
    return new LinkedHashSet<T>();
  }

  public static <T> LinkedHashSet<T> newLinkedHashSet(Collection<? extends T> c) {
    return new LinkedHashSet<T>(c);
  }

  @SafeVarargs
  public static <T> LinkedHashSet<T> linkedHashSet(T... ts) {
    return new LinkedHashSet<T>(Arrays.asList(ts));
  }

  // ---------------------------------------------------------------------------------------------
  // Functional helpers over collections.

  public static <R, T> List<R> map(fn1<R, ? super T> f, Iterable<? extends T> ts) {
    List<R> ret = new ArrayList<R>();
    for (T t : ts) {
      ret.add(f.invoke(t));
    }
    return ret;
  }

  public static <T> List<T> filter(fn1<Boolean, ? super T> f, Iterable<? extends T> ts) {
    List<T> ret = new ArrayList<T>();
    for (T t : ts) {
      // A null result from f counts as false.
      if (Boolean.TRUE.equals(f.invoke(t))) ret.add(t);
    }
    return ret;
  }

  public static <T> List<T> filterNotNull(Iterable<? extends T> ts) {
    List<T> ret = new ArrayList<T>();
    for (T t : ts) {
      if (t != null) ret.add(t);
    }
    return ret;
  }

  /** Folds the elements left to right into init. */
  public static <R, T> R reduce(fn2<R, R, ? super T> f, R init, Iterable<? extends T> ts) {
    R acc = init;
    for (T t : ts) {
      acc = f.invoke(acc, t);
    }
    return acc;
  }

  /** The largest value of f over the elements; null when there are none. */
  public static <R extends Comparable<? super R>, T> R maxFrom(fn1<R, ? super T> f, Iterable<? extends T> ts) {
    R max = null;
    for (T t : ts) {
      R r = f.invoke(t);
      // Null results are skipped, and the strict comparison keeps the first of equal maxima.
      if (r != null && (max == null || r.compareTo(max) > 0)) max = r;
    }
    return max;
  }

  /** Puts every key of in into out with its value passed through f, and returns out. */
  public static <K, V, W, M extends Map<K, W>> M updateValues(fn1<W, ? super V> f, Map<? extends K, ? extends V> in, M out) {
    for (Map.Entry<? extends K, ? extends V> e : in.entrySet()) {
      out.put(e.getKey(), f.invoke(e.getValue()));
    }
    return out;
  }

  /** The union of the given collections, in first-seen order. */
  @SafeVarargs
  public static <T> LinkedHashSet<T> union(Collection<? extends T>... cs) {
    LinkedHashSet<T> ret = new LinkedHashSet<T>();
    for (Collection<? extends T> c : cs) {
      ret.addAll(c);
    }
    return ret;
  }

  public static <T> LinkedHashSet<T> intersection(Collection<? extends T> a, Collection<?> b) {
    LinkedHashSet<T> ret = new LinkedHashSet<T>(a);
    // The result keeps the order of a.
    ret.retainAll(b);
    return ret;
  }

  /** The elements of a that are not in b. */
  public static <T> LinkedHashSet<T> difference(Collection<? extends T> a, Collection<?> b) {
    LinkedHashSet<T> ret = new LinkedHashSet<T>(a);
    ret.removeAll(b);
    return ret;
  }

  public static boolean isSubset(Collection<?> a, Collection<?> b) {
    return b.containsAll(a);
  }

  public static boolean isProperSubset(Collection<?> a, Collection<?> b) {
    // Example: a = [1] and b = [1, 2] gives true, while equal collections give false. Duplicates
    // do not count.
    return b.containsAll(a) && !a.containsAll(b);
  }

  // ---------------------------------------------------------------------------------------------
  // Integer arithmetic.

  /** Bits needed to tell n things apart: the base-2 log rounded up; 0 for n <= 1. */
  public static int lg(int n) {
    if (n <= 1) return 0;
    // Example: n = 5 gives n - 1 = 4, which has 29 leading zeros, so the result is 3 (8 >= 5). n =
    // 8 also gives 3.
    return 32 - Integer.numberOfLeadingZeros(n - 1);
  }

  /** The number of base-way stages that reach n: the smallest k with base^k >= n. */
  public static int lg(int n, int base) {
    if (base < 2) throw new IllegalArgumentException("log base must be at least 2, got " + base);
    int k = 0;
    // p is a long so that p * base cannot overflow before it passes any int n. Example: lg(9, 3) =
    // 2 and lg(10, 3) = 3. n <= 1 gives 0.
    for (long p = 1; p < n; p *= base) {
      k++;
    }
    return k;
  }

  /** Like lg, but at least 1, so a field is never zero bits wide. */
  public static int lg_nz(int n) {
    return Math.max(1, lg(n));
  }

  /** a / b rounded up. */
  public static int ceil(int a, int b) {
    // Rounds toward positive infinity, so ceil(-7, 2) = -3. A zero b throws ArithmeticException.
    return IntMath.divide(a, b, RoundingMode.CEILING);
  }

  /** a / b rounded down. */
  public static int floor(int a, int b) {
    // floor(-7, 2) = -4, whereas plain a / b gives -3.
    return IntMath.divide(a, b, RoundingMode.FLOOR);
  }

  public static int rem(int a, int b) {
    // The sign follows a: rem(-7, 2) = -1.
    return a % b;
  }

  public static long ceil(long a, long b) {
    return LongMath.divide(a, b, RoundingMode.CEILING);
  }

  public static long floor(long a, long b) {
    return LongMath.divide(a, b, RoundingMode.FLOOR);
  }

  public static long rem(long a, long b) {
    return a % b;
  }

  /** a / b rounded up, computed in floating point. */
  public static int getRoundedUpInteger(int a, int b) {
    // Unlike ceil, a zero b does not throw. The cast of the infinite or NaN quotient gives
    // Integer.MAX_VALUE, Integer.MIN_VALUE, or 0 for 0 / 0.
    return (int) Math.ceil((double) a / b);
  }

  public static int gcd(int a, int b) {
    // IntMath.gcd rejects negative arguments, hence the abs calls. gcd(0, 0) = 0.
    return IntMath.gcd(Math.abs(a), Math.abs(b));
  }

  public static int max(int a, int b) {
    return Math.max(a, b);
  }

  /** The larger of the two; a when they compare equal. */
  public static <T extends Comparable<? super T>> T max(T a, T b) {
    return b.compareTo(a) > 0 ? b : a;
  }

  /** The smaller of the two; a when they compare equal. */
  public static <T extends Comparable<? super T>> T min(T a, T b) {
    return b.compareTo(a) < 0 ? b : a;
  }

  /** The largest element, the first of equals; there must be at least one. */
  @SafeVarargs
  public static <T extends Comparable<? super T>> T max(T... ts) {
    T m = ts[0];
    for (T t : ts) {
      m = max(m, t);
    }
    return m;
  }

  /** The smallest element, the first of equals; there must be at least one. */
  @SafeVarargs
  public static <T extends Comparable<? super T>> T min(T... ts) {
    T m = ts[0];
    for (T t : ts) {
      m = min(m, t);
    }
    return m;
  }

  public static boolean isPowerOf2(int n) {
    // The n > 0 test also excludes Integer.MIN_VALUE, whose bit test alone would pass.
    return n > 0 && (n & (n - 1)) == 0;
  }

  /** The smallest power of two not below n (1 for n <= 1). */
  public static int nextPowerOf2(int n) {
    if (n <= 1) return 1;
    // Example: 5 gives highestOneBit(4) << 1 = 8, and 8 gives highestOneBit(7) << 1 = 8. n above
    // 2^30 has no int result, and the shift gives Integer.MIN_VALUE.
    return Integer.highestOneBit(n - 1) << 1;
  }

  /**
   * Check bits of a SECDED (Hamming plus overall parity) code for the given data bits: the
   * smallest r with 2^r >= data + r + 1, plus one parity bit.
   */
  public static Integer EccBits(int dataBits) {
    int r = 0;
    // The sum is computed in long so it cannot overflow. Example: for 64 data bits, 2^6 = 64 < 71
    // but 2^7 = 128 >= 72, so r = 7 and the result is 8. For 8 data bits the result is 5.
    while ((1L << r) < (long) dataBits + r + 1) {
      r++;
    }
    return r + 1;
  }

  /**
   * EccBits less one ("dec" as in BankCount.dec()): the check bits of the single-error-correcting
   * Hamming code alone, without the double-error-detecting parity bit.
   */
  public static int DecEccBits(int dataBits) {
    return EccBits(dataBits) - 1;
  }

  /** v rounded half up to the given number of decimal places. */
  public static double roundup(double v, int places) {
    // BigDecimal cannot hold NaN or infinity, so these are returned unchanged.
    if (Double.isNaN(v) || Double.isInfinite(v)) return v;
    // Going through Double.toString rounds the decimal as printed: 2.675 gives 2.68, whereas new
    // BigDecimal(2.675) holds a binary value just below it and would give 2.67.
    return new BigDecimal(Double.toString(v)).setScale(places, RoundingMode.HALF_UP).doubleValue();
  }

  /** Seconds from t1 to t2 (milliseconds), to 2 decimal places. */
  public static double timeTo2DecimalPlaces(long t1, long t2) {
    // Example: t1 = 0 and t2 = 1234 give 1.23.
    return roundup((t2 - t1) / 1000.0, 2);
  }

  /** The number of available processors scaled by f, at least 1. */
  public static int scaleSysProcs(double f) {
    // Example: 8 processors with f = 0.5 give 4. f = 0.1 truncates to 0 and is raised to 1.
    return Math.max(1, (int) (Runtime.getRuntime().availableProcessors() * f));
  }

  // ---------------------------------------------------------------------------------------------
  // Strings.

  public static String join(String sep, Iterable<?> items) {
    // Null items are written as "null" instead of making Joiner throw.
    return Joiner.on(sep).useForNull("null").join(items);
  }

  public static String join(String sep, Object... items) {
    return join(sep, Arrays.asList(items));
  }

  /** A summary of each element (see summary(Object)). Non-generic: explicit type arguments are ignored. */
  public static List<String> summaries(Object... objs) {
    return summaries(Arrays.asList(objs));
  }

  public static List<String> summaries(Collection<?> objs) {
    List<String> ret = new ArrayList<String>(objs.size());
    for (Object o : objs) {
      ret.add(summary(o));
    }
    return ret;
  }

  /**
   * Summarizable objects give their summary(); map entries "key=value", maps and collections
   * their elements' summaries in brackets, arrays likewise, and anything else its toString().
   */
  public static String summary(Object o) {
    if (o == null) return "null";
    // Summarizable is tested first, so a collection or map that implements it uses its own
    // summary.
    if (o instanceof Summarizable) return ((Summarizable) o).summary();
    if (o instanceof Map.Entry) {
      Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
      return summary(e.getKey()) + "=" + summary(e.getValue());
    }
    if (o instanceof Map) return "{" + join(", ", summaries(((Map<?, ?>) o).entrySet())) + "}";
    if (o instanceof Collection) return "[" + join(", ", summaries((Collection<?>) o)) + "]";
    // Only object arrays are expanded; primitive arrays fall through to toString.
    if (o instanceof Object[]) return "[" + join(", ", summaries((Object[]) o)) + "]";
    return o.toString();
  }

  /** The summaries of the elements joined with sep. */
  public static String summary(String sep, Collection<?> objs) {
    return join(sep, summaries(objs));
  }

  /** s split on the regular expression, each part trimmed; empty input gives an empty list. */
  public static List<String> splitIntoStringList(String s, String regex) {
    List<String> ret = new ArrayList<String>();
    if (s == null || s.trim().isEmpty()) return ret;
    // String.split drops trailing empty parts but keeps inner ones: "a,,b," with "," gives ["a",
    // "", "b"].
    for (String part : s.split(regex)) {
      ret.add(part.trim());
    }
    return ret;
  }

  /** The non-empty, trimmed parts of input split on the regular expression delim. */
  public static List<String> getGroups(String input, String delim) {
    List<String> ret = new ArrayList<String>();
    if (input == null) return ret;
    for (String part : input.split(delim)) {
      String p = part.trim();
      if (!p.isEmpty()) ret.add(p);
    }
    return ret;
  }

  /** s cut at the first delim (taken literally): (before, after), or (s, null) without it. */
  public static Pair<String, String> splitInTwo(String s, String delim) {
    // s must not be null. Example: "k = v = w" with "=" gives ("k", "v = w").
    int i = s.indexOf(delim);
    if (i < 0) return Pair.of(s.trim(), null);
    return Pair.of(s.substring(0, i).trim(), s.substring(i + delim.length()).trim());
  }

  public static String repeat(String s, int times) {
    return Strings.repeat(s, times);
  }

  /** Puts prefix before every line of s but the first. */
  public static String indent(String prefix, String s) {
    // Only \n is matched, and a trailing newline gets a trailing prefix.
    return s.replace("\n", "\n" + prefix);
  }

  public static String capitalizeFirst(String s) {
    if (s == null || s.isEmpty()) return s;
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /** s without one pair of enclosing single or double quotes. */
  public static String stripQuotes(String s) {
    if (s != null && s.length() >= 2) {
      char c = s.charAt(0);
      // Both ends must hold the same quote character, and the length check leaves a lone quote
      // unchanged.
      if ((c == '\'' || c == '"') && s.charAt(s.length() - 1) == c) {
        return s.substring(1, s.length() - 1);
      }
    }
    return s;
  }

  // ---------------------------------------------------------------------------------------------
  // Errors.

  /** The message of the root cause, or its class name when it has none. */
  public static String getRootCauseUserDisplayString(Throwable t) {
    Throwable root = Throwables.getRootCause(t);
    String msg = root.getMessage();
    return (msg == null || msg.isEmpty()) ? root.getClass().getSimpleName() : msg;
  }

  public static String extractStackTrace(Throwable t) {
    return Throwables.getStackTraceAsString(t);
  }

  // ---------------------------------------------------------------------------------------------
  // Command line.

  /**
   * Reads "-name value" (or "--name value") for each of the given names; names not given are
   * absent from the map. Anything else is ignored.
   */
  public static Map<String, String> poorMansArgsParser(String[] args, String... names) {
    Set<String> known = new HashSet<String>(Arrays.asList(names));
    Map<String, String> ret = new LinkedHashMap<String, String>();
    for (int i = 0; i < args.length; i++) {
      String a = args[i];
      if (a == null || !a.startsWith("-")) continue;
      // A repeated name keeps its last value.
      String name = a.startsWith("--") ? a.substring(2) : a.substring(1);
      if (known.contains(name)) {
        if (i + 1 >= args.length) throw new IllegalArgumentException("Missing value for " + a);
        // The next argument is taken as the value even when it starts with "-".
        ret.put(name, args[++i]);
      }
    }
    return ret;
  }

  /**
   * Takes "-arg value" out of args: (value, the remaining args), or (null, args) when it is
   * not there.
   */
  public static Pair<String, String[]> extractArgAndRemoveFromArgs(String[] args, String arg) {
    List<String> rest = new ArrayList<String>(Arrays.asList(args));
    for (int i = 0; i < rest.size(); i++) {
      // Only the single-dash form and the first occurrence are matched.
      if (("-" + arg).equals(rest.get(i))) {
        if (i + 1 >= rest.size()) throw new IllegalArgumentException("Missing value for -" + arg);
        String value = rest.get(i + 1);
        // The value is removed before the flag so that index i still points at the flag.
        rest.remove(i + 1);
        rest.remove(i);
        return Pair.of(value, rest.toArray(new String[rest.size()]));
      }
    }
    // When the flag is absent, the original array itself is returned.
    return Pair.of(null, args);
  }

  // ---------------------------------------------------------------------------------------------
  // Reflection.

  /**
   * The public no-argument getters (getX or isX) of clazz by property name (x), without
   * getClass and without the excluded property names.
   */
  public static Map<String, Method> extractAllGetters(Class<?> clazz, List<String> excluded) {
    Map<String, Method> ret = new HashMap<String, Method>();
    // getMethods includes inherited public methods.
    for (Method m : clazz.getMethods()) {
      if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())) continue;
      if (m.getReturnType() == void.class || m.getDeclaringClass() == Object.class) continue;
      String n = m.getName();
      String prop;
      // The "is" prefix counts only for boolean or Boolean results.
      if (n.startsWith("get") && n.length() > 3) prop = n.substring(3);
      else if (n.startsWith("is") && n.length() > 2
          && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) prop = n.substring(2);
      else continue;
      // "getName" gives "name", but "getURL" keeps "URL" because its first two letters are
      // capitals.
      prop = Introspector.decapitalize(prop);
      // A HashMap, so the iteration order is unspecified.
      if (!excluded.contains(prop)) ret.put(prop, m);
    }
    return ret;
  }

  public static Map<String, Method> extractAllGetters(Class<?> clazz) {
    return extractAllGetters(clazz, Collections.<String>emptyList());
  }

  /** The bean properties of clazz that have a read method, by name in name order. */
  public static Map<String, Method> extractAllBeanMethods(Class<?> clazz) {
    Map<String, Method> ret = new TreeMap<String, Method>();
    try {
      // Using Object as the stop class leaves out getClass.
      BeanInfo bi = Introspector.getBeanInfo(clazz, Object.class);
      for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
        if (pd.getReadMethod() != null) ret.put(pd.getName(), pd.getReadMethod());
      }
    } catch (IntrospectionException e) {
      throw new RuntimeException(e);
    }
    return ret;
  }

  /**
   * The value of the named property of o through its getter in getters; null when there is no
   * such getter. A getter of another class is looked up by name on o's class.
   */
  public static Comparable<?> extractProperty(Object o, Map<String, Method> getters, String propName) {
    Method m = getters.get(propName);
    if (m == null) return null;
    try {
      // A getter declared by another class is looked up by name on o's class, and a missing one
      // gives null.
      if (!m.getDeclaringClass().isInstance(o)) {
        m = o.getClass().getMethod(m.getName());
      }
      // A result that is not Comparable throws ClassCastException.
      return (Comparable<?>) m.invoke(o);
    } catch (NoSuchMethodException e) {
      return null;
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      // Unwraps the getter's own exception.
      throw new RuntimeException(e.getCause());
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Files.

  /** Every file at any depth below dir that filter accepts (directories are walked, not listed unless accepted). */
  public static List<File> listFilesRecursive(File dir, FileFilter filter) {
    List<File> ret = new ArrayList<File>();
    File[] files = dir.listFiles();
    // listFiles returns null when dir is not a directory or cannot be read.
    if (files == null) return ret;
    // Sorting by path keeps the order the same from run to run. A directory comes before its
    // contents.
    Arrays.sort(files);
    for (File f : files) {
      if (filter.accept(f)) ret.add(f);
      if (f.isDirectory()) ret.addAll(listFilesRecursive(f, filter));
    }
    return ret;
  }

  public static void writeWorkbookToFile(File file, Workbook wb) {
    // try-with-resources closes the stream even when write fails. An existing file is overwritten.
    try (OutputStream os = new FileOutputStream(file)) {
      wb.write(os);
    } catch (IOException e) {
      throw new UncheckedIOException("Could not write workbook to " + file, e);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Memory.

  public static String memoryUsage() {
    Runtime rt = Runtime.getRuntime();
    long mb = 1024 * 1024;
    // totalMemory is the current heap size, not the maximum, so "used" is measured against the
    // heap as grown so far.
    long used = rt.totalMemory() - rt.freeMemory();
    return "used=" + used / mb + "MB total=" + rt.totalMemory() / mb + "MB max=" + rt.maxMemory() / mb + "MB";
  }

  public static String memoryUsageAfterGC() {
    // System.gc is only a request, so the figures may still include garbage.
    System.gc();
    return memoryUsage();
  }

  /** Used heap as a percentage of the maximum heap. */
  public static double heapUsedPercent() {
    Runtime rt = Runtime.getRuntime();
    // Measured against maxMemory, so a heap that has not grown yet can read low. Example: 256MB
    // used of a 1024MB maximum gives 25.0.
    return 100.0 * (rt.totalMemory() - rt.freeMemory()) / rt.maxMemory();
  }

  // ---------------------------------------------------------------------------------------------
  // Logging (logback).

  public static void setLogLevel(Logger l, String level) {
    ((ch.qos.logback.classic.Logger) l).setLevel(Level.toLevel(level));
  }

  public static void setRootLogLevel(String level) {
    // Logback's Level.toLevel turns an unrecognized name into DEBUG.
    setLogLevel(getRootLogger(), level);
  }

  public static Logger getRootLogger() {
    return LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
  }

  public static String getRootLogLevel() {
    Level l = ((ch.qos.logback.classic.Logger) getRootLogger()).getLevel();
    // Null when no level has been set on the root logger.
    return l == null ? null : l.toString();
  }
}

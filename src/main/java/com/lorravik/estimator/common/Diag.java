/*
 * Collects diagnostic messages keyed by Msg, each holding a set of parameters that is combined
 * according to the message's MergeFn. Callers start from NEW_EMPTY, of or clone, then add entries
 * with _add or _addAll. Afterwards they query severity or call diagnostics and summary, which
 * format only the messages with the highest depth present. Equality depends only on the message
 * map.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(of = "dMap")
public class Diag implements Summarizable {

    private static enum SEV {
        INFO,
        WARN,
        FATAL
    }

    private static enum MergeFn {
        DONTCARE, ADD
    }

    // make sure to add the msg under a corresponding depth in one of the below
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    public static enum Msg {
        /**
         * Depth ranks messages: diagnostics reports only those with the largest depth present, so
         * EXCEPTION (10000) hides every lower one. A %s in the format is filled from the stored
         * parameters.
         */
        EXCEPTION(10000, SEV.FATAL, MergeFn.ADD, "Exception %s"), LICENSE_CHECKOUT_FAILED_ALGO(10000, SEV.FATAL, MergeFn.DONTCARE,
                "License checkout failed"), LICENSE_INSUFFICIENT_COUNT_ALGO(4000, SEV.WARN, MergeFn.DONTCARE, "License insufficient count"), LICENSE_NO_SUCH_ALGO(
                        4000, SEV.WARN, MergeFn.DONTCARE, "License missing features"), NO_RESULTS_UNKNOWN(100, SEV.INFO, MergeFn.DONTCARE,
                                "No results found - reason unknown"), BITS_STRIDER1(101, SEV.INFO, MergeFn.DONTCARE, "Bits Strider min > max"), BANK_COUNT_STRIDER1(
                                        102, SEV.INFO, MergeFn.DONTCARE, "Bank Count Strider min > max"), WORDS_STRIDER1(103, SEV.INFO, MergeFn.DONTCARE,
                                                "Words Strider min > max"), WORDS_ARRAY_STRIDER_NUMBANKS(104, SEV.INFO, MergeFn.DONTCARE, "Num banks too high"), WORDS_ARRAY_STRIDER_WORDS(
                                                        105, SEV.INFO, MergeFn.DONTCARE, "Words too small"), NO_SUCH_ALGO(110, SEV.INFO,
                                                                MergeFn.DONTCARE, "Cannot run this ip"), NON_ESTIMABLE_ALGO(115, SEV.INFO, MergeFn.DONTCARE,
                                                                        "Cannot estimate this ip"), ALGO_GROUP_FILTERED_ALGO(120, SEV.INFO, MergeFn.DONTCARE,
                                                                                "Accel group filtered all ips"), ALGO_CONFIG_FILTERED(10, SEV.INFO,
                                                                                        MergeFn.DONTCARE, "Algo config filtered request"),

        BCL_NEVER_SATISFIED(160, SEV.INFO, MergeFn.DONTCARE, "Bank Count Limit never satisfied"), EQN_LIBS_DONT_SUPPORT_PSEUDO(245, SEV.INFO,
                MergeFn.DONTCARE, "Equation libs don't support psuedo portcap"), NO_CELLS_IN_LIBRARY(250, SEV.INFO, MergeFn.DONTCARE,
                        "No memory instances found in library"), REFRESH_CRITERIA_EMPTY(255, SEV.INFO, MergeFn.DONTCARE,
                                "No memory instances found to satisfy refresh criterea"), LF_FILTERED_ALL_CELLS(260, SEV.INFO, MergeFn.ADD,
                                        "Library filter %s filtered out all libs"), CF_FILTERED_ALL_CELLS(270, SEV.INFO, MergeFn.ADD,
                                                "Memory instance filter %s filtered out all memory instances"), USE_CELLS(280, SEV.INFO, MergeFn.ADD,
                                                        "Memory instances file %s filtered out all memory instances"), EXCLUDE_CELLS(290, SEV.INFO,
                                                                MergeFn.ADD, "Memory instances file %s filtered out all memory instances"), PC_FILTERED_ALL_CELLS(
                                                                        300, SEV.INFO, MergeFn.ADD, "No %s memory instances found"),

        MINF_FILTERED_ALL_CELLS(401, SEV.INFO, MergeFn.ADD, "No memory instances found running at %s"), MAXF_FILTERED_ALL_CELLS(402, SEV.INFO,
                MergeFn.ADD, "No memory instances found running at %s"),

        BITS_TOO_SMALL(501, SEV.INFO, MergeFn.DONTCARE, "Width too small"), BITS_TOO_BIG(502, SEV.INFO, MergeFn.DONTCARE,
                "Width too big"), WORDS_TOO_SMALL(503, SEV.INFO, MergeFn.DONTCARE, "Depth too small"), WORDS_TOO_BIG(504, SEV.INFO,
                        MergeFn.DONTCARE, "Depth too big"),

        ;

        private final int depth;
        private final SEV sev;
        private final MergeFn fn;

        private final String format;

        /**
         * ADD copies the old set into a new linked set and appends the parameter, so it never
         * changes the old set in place. DONTCARE keeps an existing set when it has exactly one
         * entry, so the first parameter wins. Otherwise it replaces the set with one holding only
         * the new parameter. For example, adding "a" then "b" gives {"a","b"} under ADD and {"a"}
         * under DONTCARE.
         */
        public Set<Object> merge(Set<Object> old, Object in) {
            Set<Object> news = old;
            switch (fn) {
            case ADD:
                news = (old == null) ? Utils.newLinkedHashSet() : Utils.newLinkedHashSet(old);
                news.add(in);
                break;
            case DONTCARE:
                // keep an existing single entry, otherwise overwrite
                if (old == null || old.size() != 1) {
                    news = Utils.linkedHashSet(in);
                }
                break;
            default:
                break;
            }
            return news;
        }

        /**
         * Each parameter yields one formatted string. An Object[] is spread into several format
         * arguments after each element is summarized. Because String.format ignores surplus
         * arguments, a format without %s produces the same text for every parameter, and the set
         * collapses those into one.
         */
        public Set<String> formMessages(Set<Object> paramsSet) {
            Set<String> ret = Utils.newLinkedHashSet();
            for (Object param : paramsSet) {
                if (param instanceof Object[]) {
                    Object[] args = Utils.summaries((Object[]) param).toArray();
                    ret.add(String.format(format, args));
                } else {
                    ret.add(String.format(format, Utils.summary(param)));
                }
            }
            return ret;
        }
    }

    /**
     * Iteration over an EnumMap follows enum declaration order, which fixes the order of the
     * strings from diagnostics.
     */
    private transient final EnumMap<Msg, Set<Object>> dMap = new EnumMap<>(Msg.class);

    /**
     * The copy replays every stored parameter through _add, so the merge rules run again on the
     * new instance.
     */
    public static Diag clone(Diag d) {
        Diag dc = Diag.NEW_EMPTY();
        dc._addAll(d);
        return dc;
    }

    public static Diag NEW_EMPTY() {
        return new Diag();
    }

    public static Diag of(Msg msg) {
        Diag diag = new Diag();
        diag._add(msg);
        return diag;
    }

    public static Diag of(Msg msg, Object o) {
        Diag diag = new Diag();
        diag._add(msg, o);
        return diag;
    }

    private Diag() {
    }

    /**
     * Stores null as the parameter, which formats to whatever Utils.summary gives for null.
     */
    public void _add(Msg msg) {
        _add(msg, null);
    }

    public void _add(Msg msg, Object o) {
        Set<Object> ss = dMap.get(msg);
        // The result of merge may be the same set that was passed in (DONTCARE keeping it) or a
        // new one, so it is always put back.
        Set<Object> mss = msg.merge(ss, o);
        dMap.put(msg, mss);
    }

    /**
     * Entries go through the merge rules one by one. For a DONTCARE message that already has one
     * parameter here, the incoming parameters are dropped.
     */
    public void _addAll(Diag d) {
        for (Map.Entry<Msg, Set<Object>> e : d.dMap.entrySet()) {
            for (Object o : e.getValue()) {
                _add(e.getKey(), o);
            }
        }
    }

    public boolean hasFatalMsg() {
        return hasSevMsg(SEV.FATAL);
    }

    public boolean hasWarningMsg() {
        return hasSevMsg(SEV.WARN);
    }

    /**
     * Matches on severity alone, regardless of depth, so a FATAL message counts even when a deeper
     * message would be the one shown.
     */
    private boolean hasSevMsg(SEV sev) {
        for (Msg m : dMap.keySet()) {
            if (m.sev == sev) {
                return true;
            }
        }
        return false;
    }

    public boolean hasMsg(Msg msg) {
        return dMap.containsKey(msg);
    }

    public boolean hasNothing() {
        return dMap.size() == 0;
    }

    /**
     * The first pass finds the maximum depth and the second collects every message at that depth.
     * An empty map yields an empty set.
     */
    private Set<Msg> highestDepthMsgs() {
        int highest = Integer.MIN_VALUE;
        for (Msg m : dMap.keySet()) {
            highest = Math.max(highest, m.depth);
        }
        Set<Msg> hs = Utils.newLinkedHashSet();
        for (Msg m : dMap.keySet()) {
            if (m.depth == highest) {
                hs.add(m);
            }
        }
        return hs;
    }

    /**
     * For example, ALGO_GROUP_FILTERED_ALGO (120) together with BITS_TOO_BIG (502) reports only
     * "Width too big".
     */
    public Set<String> diagnostics() {
        Set<String> ret = Utils.newLinkedHashSet();
        for (Msg m : highestDepthMsgs()) {
            ret.addAll(m.formMessages(dMap.get(m)));
        }
        return ret;
    }

    @Override
    public String summary() {
        return Utils.summary(diagnostics());
    }

    /**
     * Timing loop: each of 500 rounds builds 300,000 Diag instances and prints the total map size
     * and the elapsed milliseconds. Per iteration the sizes are 2, 3 and 4, since the merged pair
     * shares ALGO_GROUP_FILTERED_ALGO, so each round prints a total of 900000.
     */
    public static void main(String[] args) {
        for (int k = 0; k < 500; ++k) {
            long t1 = System.nanoTime();
            int tot = 0;
            for (int i = 0; i < 100000; ++i) {
                Diag d = Diag.NEW_EMPTY();
                d._add(Msg.ALGO_GROUP_FILTERED_ALGO);
                d._add(Msg.ALGO_GROUP_FILTERED_ALGO);
                d._add(Msg.BITS_TOO_BIG);
                tot += d.dMap.size();
            }
            for (int i = 0; i < 100000; ++i) {
                Diag d = Diag.NEW_EMPTY();
                d._add(Msg.EXCEPTION);
                d._add(Msg.ALGO_GROUP_FILTERED_ALGO);
                d._add(Msg.MINF_FILTERED_ALL_CELLS);
                tot += d.dMap.size();
            }
            for (int i = 0; i < 100000; ++i) {
                Diag d = Diag.NEW_EMPTY();
                d._add(Msg.ALGO_GROUP_FILTERED_ALGO);
                d._add(Msg.ALGO_GROUP_FILTERED_ALGO);
                d._add(Msg.BITS_TOO_BIG);
                Diag d1 = Diag.NEW_EMPTY();
                d1._add(Msg.EXCEPTION);
                d1._add(Msg.ALGO_GROUP_FILTERED_ALGO);
                d1._add(Msg.MINF_FILTERED_ALL_CELLS);
                d._addAll(d1);
                tot += d.dMap.size();
            }
            long t2 = System.nanoTime();
            System.out.println(tot + "\t" + ((t2 - t1) / 1e6));
        }
    }

}

/*
 * Holds one distribution of words over banks as an ordered map from bank width to the number of
 * banks of that width, plus the total bank count, and precomputes the largest width and the total
 * words. getMacros takes such a distribution from an AlgoContext, asks the algorithm for macros
 * for each width separately, then combines one choice per width into MacroArray candidates.
 * Candidates are grouped by the ordered list of their per-width latencies, each group ranked by a
 * greedy aggregator and returned as a sorted list together with the merged diagnostics.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.CartesianProductor;
import com.lorravik.common.util.Utils.Tuple3;
import com.lorravik.estimator.aggregate.Aggregator;
import com.lorravik.estimator.aggregate.AggregatorFactory;
import com.lorravik.estimator.algo.AlgoBase;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.common.Words;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EqualsAndHashCode(callSuper = true)
@ToString
public final class WordsArray extends WordsCollection {

    private static final long  serialVersionUID = 3497845080790494808L;
    private static final Logger L = LoggerFactory.getLogger(WordsArray.class);

    @Getter
    private final BankCount totalBanks;
    /**
     * Key is a width, value how many banks have it; the iteration order fixes the order of
     * latencies and macros built in getMacros.
     */
    private final LinkedHashMap<Words, BankCount> words;
    private final Words max;
    private final Words sum;

    public Set<Entry<Words, BankCount>> entries() {
        return words.entrySet();
    }


    public WordsArray(BankCount total, LinkedHashMap<Words, BankCount> words) {
        this.totalBanks = total;
        this.words = words;
        // Collections.max throws on an empty key set, so every instance needs at least one width.
        this.max = Collections.max(words.keySet());
        Words sum = Words.ZERO;
        for(Map.Entry<Words,BankCount> e : words.entrySet()) {
            // The sum is width times count over all entries, e.g. {3:3, 1:1} gives 3*3 + 1*1 = 10.
            sum = sum.add(e.getKey().mult(e.getValue()));
        }
        this.sum = sum;
    }

    @Override
    public String summary() {
        return "[" +totalBanks.summary() + " " + calcTotalWords(words).summary() + "]" + Utils.summary(words);
    }

    public Words max() {
        return max;
    }

    public Words sum() {
        return sum;
    }


    public static <M extends MacroLike> RV<HashMap<List<Latency>, List<MacroArray<M>>>> getMacros(AlgoBase<M> algo, AlgoContext ax) {
        WordsArray ws = ax.ws;
        Map<List<Latency>, Aggregator<MacroArray<M>>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();

        List<List<Tuple3<M,Latency,BankCount>>> macross = Utils.newArrList();
        for (Entry<Words, BankCount> e : ws.words.entrySet()) {
            List<Tuple3<M, Latency,BankCount>> l = Utils.newArrList();
            // Each width is queried on its own through the context, and its results are flattened
            // to (macro, latency, bank count) tuples so that one list per width can feed the
            // cartesian product.
            RV<HashMap<Latency, List<M>>> p = algo.getMacros(ax.assocWords(e.getKey()));
            for (Entry<Latency, List<M>> a : p.rv().entrySet()) {
                for (M m : a.getValue()) {
                    l.add(Tuple3.of(m, a.getKey(),e.getValue()));
                }
            }
            macross.add(l);
            diag._addAll(p.diag());
        }

        // every combination of per-width macro choices, grouped by its list of latencies
        CartesianProductor<Tuple3<M,Latency,BankCount>> CP = new CartesianProductor<>(macross);
        while (CP.hasNext()) {
            List<Tuple3<M,Latency,BankCount>> macros = CP.next();
            MacroArray<M> ma = new MacroArray<M>(ws.getTotalBanks());
            List<Latency> lats = Utils.newArrList();
            for(Tuple3<M,Latency,BankCount> e : macros) {
                ma.add(e.first(),e.third());
                lats.add(e.second());
            }
            // The key keeps width order, so equal latencies appearing in a different width order
            // form a separate group.
            Aggregator<MacroArray<M>> aggr = aggrs.get(lats);
            if (aggr == null) {
                // Aggregators are created only for latency lists that actually occur, each
                // configured from the context's nr and c values.
                aggr = AggregatorFactory.greedyAggregatorForMacroArray(ax.nr, ax.c);
                aggrs.put(lats, aggr);
            }
            aggr.add(ma);
        }

        HashMap<List<Latency>, List<MacroArray<M>>> ret = Utils.newHashMap(aggrs.size());

        for(Entry<List<Latency>, Aggregator<MacroArray<M>>> e : aggrs.entrySet()) {
            ret.put(e.getKey(), e.getValue().toSortedList());
        }


        return RV.of(ret,diag);
    }


}

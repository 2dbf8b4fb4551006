/*
 * Describes how words are spread over a rows x cols bank arrangement. The arrangement is either
 * identical rows or uniform banks with one differing bank. Alongside the total bank count for each
 * word size, it keeps per-row and per-column maxima. getMacros asks an algorithm for macros for
 * each distinct word size and takes every combination that picks one macro per size. It groups
 * those combinations by their latency list in aggregators, whose sorted contents become the
 * result.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.common.util.Utils;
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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * words is redundant. Can be derived from rows_max, cols_max
 */
@ToString
@EqualsAndHashCode(callSuper = true)
public final class Words2DArray extends WordsCollection {
    private static final long serialVersionUID = -3306061456683327398L;
    
    private static final Logger logger = LoggerFactory.getLogger(WordsArray.class);
    
    private static enum TYPE {
        ALL_ROWS_EQIV_STRIDING_WITHIN_A_ROW,
        UBR_MODE_WITH_ONLY_LAST_BANK_DIFF,
    }

    private final TYPE type;

    @Getter private final BankCount numBankRows;
    @Getter private final BankCount numBankCols;

    private final LinkedHashMap<Words, BankCount> words;//redundant

    private final Words max;
    private final WordsArray colsMax;
    private final WordsArray rowsMax;

    /**
     * Every row is the same map, so colsMax is that row, each row's maximum is the row's largest
     * key, and totals are the row counts times rows. Example: rows 2 with row {512:2, 256:1} gives
     * words {512:4, 256:2} and rowsMax {512:2}.
     */
    public Words2DArray(BankCount rows, BankCount cols, LinkedHashMap<Words, BankCount> row) {
        this.type = TYPE.ALL_ROWS_EQIV_STRIDING_WITHIN_A_ROW;
        this.numBankRows = rows;
        this.numBankCols = cols;
        this.max = Collections.max(row.keySet());
        this.colsMax = new WordsArray(cols, row);
        LinkedHashMap<Words, BankCount> rowsmax = Utils.linkedHashMap(max, rows);
        this.rowsMax = new WordsArray(rows, rowsmax);
        this.words = new LinkedHashMap<Words, BankCount>();
        for (Map.Entry<Words, BankCount> e : row.entrySet()) {
            this.words.put(e.getKey(), e.getValue().mult(rows));
        }
    }

    /**
     * Every one of the rows x cols banks holds uniform words except one, which holds rem. Example:
     * rows 4, cols 2, uniform 1024, rem 300 gives words {1024:7, 300:1}. With one column, rowsMax
     * lists rows - 1 uniform rows and one rem row; otherwise every row is recorded as uniform.
     */
    public Words2DArray(BankCount rows, BankCount cols, Words uniform, Words rem) {
        assert rows.intValue() > 1;
        assert !uniform.equals(rem);
        this.type = TYPE.UBR_MODE_WITH_ONLY_LAST_BANK_DIFF;
        this.numBankRows = rows;
        this.numBankCols = cols;
        this.max = uniform;
        LinkedHashMap<Words, BankCount> colsmax = Utils.linkedHashMap(uniform, cols);
        this.colsMax = new WordsArray(cols, colsmax);
        LinkedHashMap<Words, BankCount> rowsmax;
        if (cols.equals(BankCount.ONE)) {
            rowsmax = Utils.linkedHashMap(uniform, rows.dec(), rem, BankCount.ONE);
        } else {
            rowsmax = Utils.linkedHashMap(uniform, rows);
        }
        this.rowsMax = new WordsArray(rows, rowsmax);
        LinkedHashMap<Words, BankCount> words = Utils.linkedHashMap(uniform, rows.mult(cols).dec(), rem, BankCount.ONE);
        this.words = words;
    }

    public String summary() {
        return "[" + numBankRows.summary() + "x" + numBankCols.summary() + " "
               + calcTotalWords(words).summary() +
               "]" + Utils.summary(words);
    }

    public Words max() {
        return max;
    }

    public BankCount getTotalBanks() {
        return numBankRows.mult(numBankCols);
    }

    public WordsArray cols_max() {
        return colsMax;
    }

    public WordsArray rows_max() {
        return rowsMax;
    }

    public static <M extends MacroLike> RV<HashMap<List<Latency>, List<Macro2DArray<M>>>> getMacros(AlgoBase<M> algo, AlgoContext ax) {
        Words2DArray ws = ax.w2s;
        Map<List<Latency>, Aggregator<Macro2DArray<M>>> aggrs = Utils.newHashMap();
        Diag diag = Diag.NEW_EMPTY();
        List<List<Utils.Tuple3<M, Latency, BankCount>>> macross = Utils.newArrList();
        // Builds one candidate list per distinct word size, in insertion order, so position i in
        // each combination and in its latency list refer to the same size.
        for (Map.Entry<Words, BankCount> e : ws.words.entrySet()) {
            List<Utils.Tuple3<M, Latency, BankCount>> l = Utils.newArrList();
            RV<HashMap<Latency, List<M>>> p = algo.getMacros(ax.assocWords(e.getKey()));
            for (Map.Entry<Latency, List<M>> e1 : p.rv().entrySet()) {
                for (M m : e1.getValue()) {
                    l.add(Utils.Tuple3.of(m, e1.getKey(), e.getValue()));//with repeats
                }
            }
            macross.add(l);
            diag._addAll(p.diag());
        }
        // Takes one tuple from each list. For example, sizes with 3 and 2 candidates give 6
        // combinations, each added with its bank counts into a fresh Macro2DArray.
        Utils.CartesianProductor<Utils.Tuple3<M, Latency, BankCount>> cartesian = new Utils.CartesianProductor<Utils.Tuple3<M, Latency, BankCount>>(macross);
        while (cartesian.hasNext()) {
            List<Utils.Tuple3<M, Latency, BankCount>> macros = cartesian.next();
            Macro2DArray<M> ma = new Macro2DArray<M>(ws.getNumBankRows(), ws.getNumBankCols());
            List<Latency> lats = Utils.newArrList();
            for (Utils.Tuple3<M, Latency, BankCount> e : macros) {
                ma.add(e.first(), e.third());
                lats.add(e.second());
            }
            // Combinations are grouped by their ordered latency list. List equality compares
            // elements, so a new list with the same latencies finds the existing aggregator.
            Aggregator<Macro2DArray<M>> aggr = aggrs.get(lats);
            if (aggr == null) {
                aggr = AggregatorFactory.<M>greedyAggregatorForMacro2DArray(ax.nr, ax.c);
                aggrs.put(lats, aggr);
            }
            aggr.add(ma);
        }
        HashMap<List<Latency>, List<Macro2DArray<M>>> ret = Utils.newHashMap(aggrs.size());
        for (Map.Entry<List<Latency>, Aggregator<Macro2DArray<M>>> e : aggrs.entrySet()) {
            ret.put(e.getKey(), e.getValue().toSortedList());
        }
        return RV.of(ret, diag);
    }
}

/*
 * Enumerates candidate word distributions for a grid of rows by cols banks holding wordsSum words,
 * returning each as a Words2DArray together with a diagnostic. getAllStrides first rejects grids
 * whose bank count exceeds the 2D cap or whose floor per bank is below Words.MIN_WORDS, returning
 * an empty list with the matching diagnostic instead of throwing. It then reuses
 * WordsArrayStrider.bankStrides twice: once to split one row's share across the columns, and, for
 * non-UB banking with more than one row, once more over all banks in UBR mode to add
 * uniform-plus-remainder layouts.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.estimator.algo.AlgoRunnerUtils;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.BankingType;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.common.Words;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@RequiredArgsConstructor
public class Words2DArrayStrider implements Stridable<Words2DArray> {

    private static final Diag diagNumBanks = Diag.of(Diag.Msg.WORDS_ARRAY_STRIDER_NUMBANKS);
    private static final Diag diagWords    = Diag.of(Diag.Msg.WORDS_ARRAY_STRIDER_WORDS);
    private static final Diag diagEmpty    = Diag.NEW_EMPTY();

    private final BankCount rows;
    private final BankCount  cols;
    private final Words  wordsSum;
    private final BankingType bnkt;

    @Override
    public RV<List<Words2DArray>> getAllStrides() {
        List<Words2DArray> w2as = new LinkedList<Words2DArray>();
        BankCount numBanks = rows.mult(cols);
        if (numBanks.intValue() > AlgoRunnerUtils.MAX_BANK_COUNT_FOR_WORDS_2D_ARRAY_STRIDER) return RV.of(w2as, diagNumBanks);
        Words w = wordsSum.floor(numBanks);
        if (w.compareTo(Words.MIN_WORDS) <0) return RV.of(w2as,diagWords);
        // Column strides are computed for one row's share of the words, which is why wordsSum is
        // divided by rows here rather than by the full bank count.
        Words wordsPerRow = wordsSum.ceil(rows);
        //main ones
        Collection<LinkedHashMap<Words, BankCount>> colStrides = WordsArrayStrider.bankStrides(cols, wordsPerRow,
                bnkt);

        for(LinkedHashMap<Words, BankCount> rowStride: colStrides) {

            Words2DArray w2a = new Words2DArray(rows, cols, rowStride);
            w2as.add(w2a);
        }
        //rest
        if (bnkt != BankingType.UB && rows.intValue() > 1) {
            Collection<LinkedHashMap<Words, BankCount>> boundStrides = WordsArrayStrider.bankStrides(numBanks, wordsSum,
                    BankingType.UBR);

            for (LinkedHashMap<Words, BankCount> boundStride : boundStrides) {
                // UBR keeps only single-width maps or two-width maps whose count-1 width is not
                // the larger one, so requiring two entries drops the single-width case and the
                // smaller key always has a count of 1, making it the remainder width.
                if (boundStride.size() == 2) {
                    Words uniform = Collections.max(boundStride.keySet());
                    Words rem = Collections.min(boundStride.keySet());
                    Words2DArray w2a = new Words2DArray(rows, cols, uniform, rem);
                    w2as.add(w2a);
                }
            }
        }

        return RV.of(w2as,diagEmpty);
    }

}

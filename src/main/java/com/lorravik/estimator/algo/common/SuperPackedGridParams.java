/*
 * Holds the limits that size each super-packed lookup grid: a memory budget, upper bounds for the
 * words and bits dimensions, a floor for the bits bound, and a pbank count range. Values come from
 * an UnNormalized whose null fields fall back to defaults. applyHint returns a tightened copy from
 * a SuperPackedGridHint and leaves this instance unchanged.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.common.util.Utils;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Lombok's all-args constructor takes the six instance fields in declaration order, and applyHint
 * passes its values in that order.
 */
@ToString
@AllArgsConstructor
public class SuperPackedGridParams {
    /**
     * Defaults are a 64 MiB budget, 2^20 words and 2048 bits, with 1024 as the lowest value the
     * bits bound is reduced to.
     */
    private static final int DEFAULT_MAX_MEMORY_CONSUMPTION = 64 * 1024 * 1024;
    private static final int DEFAULT_MAX_MAX_WORDS = 1024 * 1024;
    private static final int DEFAULT_MAX_MAX_BITS = 1024 * 2;
    private static final int DEFAULT_MIN_MAX_BITS = 1024;

    private static final int DEFAULT_MIN_PBANK_COUNT = 1;
    private static final int DEFAULT_MAX_PBANK_COUNT = 256;

    /**
     * A null UnNormalized selects every default.
     */
    public static final SuperPackedGridParams DEFAULT = new SuperPackedGridParams(null);

    public final int MAX_MEMORY_CONSUMPTION;
    public final int MAX_MAX_WORDS;
    public final int MAX_MAX_BITS;
    public final int MIN_MAX_BITS;

    public final int MIN_PBANK_COUNT;
    public final int MAX_PBANK_COUNT;

    /**
     * The budget is cut only for more than one group averaging at most five cuts (integer
     * division): 32 groups with 100 cuts average 3, so divide by 4, giving 16 MiB from the
     * default. The words bound is capped at Utils.nextPowerOf2 of the hint's maxWords, and the
     * other limits are carried over.
     */
    public SuperPackedGridParams applyHint(SuperPackedGridHint hint) {
        int max_memory = MAX_MEMORY_CONSUMPTION;

        if (hint.numGroups > 1) {
            final int avgCutsPerGroup = hint.numTotalCuts / hint.numGroups;
            if (avgCutsPerGroup <= 5) {
                final int divFactor;
                if (hint.numGroups >= 64) {
                    divFactor = 8;
                } else if (hint.numGroups >= 16) {
                    divFactor = 4;
                } else if (hint.numGroups >= 4) {
                    divFactor = 2;
                } else {
                    divFactor = 1;
                }
                max_memory /= divFactor;
            }
        }

        final int max_max_words = Math.min(MAX_MAX_WORDS, Utils.nextPowerOf2(hint.maxWords));

        return new SuperPackedGridParams(
            max_memory,
            max_max_words,
            MAX_MAX_BITS,
            MIN_MAX_BITS,
            MIN_PBANK_COUNT,
            MAX_PBANK_COUNT
        );
    }

    public SuperPackedGridParams(UnNormalized un) {
        MAX_MEMORY_CONSUMPTION = (un != null && un.MAX_MEMORY_CONSUMPTION != null) ? un.MAX_MEMORY_CONSUMPTION : DEFAULT_MAX_MEMORY_CONSUMPTION;
        MAX_MAX_WORDS = (un != null && un.MAX_MAX_WORDS != null) ? un.MAX_MAX_WORDS : DEFAULT_MAX_MAX_WORDS;

        MAX_MAX_BITS = (un != null && un.MAX_MAX_BITS != null) ? un.MAX_MAX_BITS : DEFAULT_MAX_MAX_BITS;
        MIN_MAX_BITS = (un != null && un.MIN_MAX_BITS != null) ? un.MIN_MAX_BITS : DEFAULT_MIN_MAX_BITS;

        MIN_PBANK_COUNT = (un != null && un.MIN_PBANK_COUNT != null) ? un.MIN_PBANK_COUNT : DEFAULT_MIN_PBANK_COUNT;
        MAX_PBANK_COUNT = (un != null && un.MAX_PBANK_COUNT != null) ? un.MAX_PBANK_COUNT : DEFAULT_MAX_PBANK_COUNT;
    }

    /**
     * Partial settings in which null means use the default; equality and hashing cover all six
     * fields.
     */
    @EqualsAndHashCode
    public static class UnNormalized {
        public Integer MAX_MEMORY_CONSUMPTION;
        public Integer MAX_MAX_WORDS;
        public Integer MAX_MAX_BITS;
        public Integer MIN_MAX_BITS;
        public Integer MIN_PBANK_COUNT;
        public Integer MAX_PBANK_COUNT;
    }

}

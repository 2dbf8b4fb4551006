/*
 * Parses limits on bank counts over up to MAX_DEGREES dimensions and tests NumBanks values against
 * them. The text is a comma-separated list of alternatives, and each alternative is a
 * colon-separated list of chunks. Chunk 0 bounds dimension 0; for each later dimension d, chunk
 * 2d-1 bounds that dimension alone and chunk 2d bounds the product of dimensions 0 through d. The
 * constructor fills in missing bounds to build the per-alternative lowers and uppers lists.
 * accepts reads those lists, and dropDimensions fixes the leading dimensions and derives limits
 * for the rest.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.AlgoRunnerUtils;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.EstimatorRuntimeException;

import java.beans.ConstructorProperties;
import java.util.LinkedList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Equality ignores the source text, so strings that expand to the same bounds compare equal. For
 * example, '1-256' equals '1-256:1-256', because chunk 1 defaults to chunk 0's bounds anyway.
 */
@ToString
@EqualsAndHashCode(exclude = "stringified")
public class BankCountLimits implements Summarizable {
    public static final BankCountLimits DEFAULT = new BankCountLimits("1-256");
    
    /**
     * Splits on '-' and keeps empty parts: '4-16' gives (4, 16), '4-' gives (4, null), '-16' gives
     * (null, 16), '8' gives (8, 8) and '' gives (null, null). A chunk with two dashes throws.
     */
    private static Utils.Pair<Integer, Integer> parseChunk(String chunk) {
        Integer l = null;
        Integer u = null;
        if(chunk.contains("-")) {
            String[] tofrom = chunk.split("\\-", -1);
            if(tofrom.length != 2) { throw new IllegalArgumentException("Unable to understand chunk: "+chunk); }
            if(!tofrom[0].isEmpty()) { l = Integer.parseInt(tofrom[0]); }
            if(!tofrom[1].isEmpty()) { u = Integer.parseInt(tofrom[1]); }
        } else if (!chunk.isEmpty()) {
            l = u = Integer.parseInt(chunk);
        }
        return Utils.Pair.of(l, u);
    }

    private final String stringified;
    private final int MAX_DEGREES;
    private final List<List<Integer>> lowers;
    private final List<List<Integer>> uppers;

    public BankCountLimits(String stringified) {
        this(stringified, 5);
    }
    public BankCountLimits(String stringified, int MAX_DEGREES) {
        if(stringified.isEmpty()) { throw new IllegalArgumentException("Cannot form bcl of empty string"); }
        this.stringified = stringified;
        this.MAX_DEGREES = MAX_DEGREES;
        // Dimension 0 takes one chunk and each later dimension takes two (its own bound and the
        // running product), hence 2*MAX_DEGREES-1 chunks, or 9 with the default of 5.
        final int MAX_CHUNK_LENGTH = 2 * MAX_DEGREES - 1;
        String[] bcls = stringified.split(",", -1);
        if(bcls.length == 0) { throw new IllegalArgumentException("Unable to understand bcl: "+stringified); }

        lowers = Utils.newArrList();
        uppers = Utils.newArrList();

        for(String bcl : bcls) {
            List<Integer> lower = Utils.newArrList(MAX_CHUNK_LENGTH);
            List<Integer> upper = Utils.newArrList(MAX_CHUNK_LENGTH);
            lowers.add(lower);
            uppers.add(upper);
            // We've made the arrays
            String[] chunks = bcl.split(":", -1);
            if(chunks.length == 0) { throw new IllegalArgumentException("Unable to understand bcl: "+bcl); }
            if(chunks.length > MAX_CHUNK_LENGTH) { throw new IllegalArgumentException("Don't support more than "+MAX_DEGREES+" degrees"); }

            // Each alternative is padded to the full length, with absent chunks parsed as empty,
            // so lower and upper always hold MAX_CHUNK_LENGTH entries and index k matches chunk k.
            for(int k = 0; k<MAX_CHUNK_LENGTH; ++k) {
                String chunk = k < chunks.length ? chunks[k] : "";
                Utils.Pair<Integer, Integer> lu = parseChunk(chunk);
                Integer l = lu.first();
                Integer u = lu.second();
                if (k == 0) {
                    if (l == null) {
                        l = 1;
                    }
                    if (u == null) {
                        u = 256;
                    }
                } else if (k % 2 != 0) {
                    // No moderation
                    if (l == null) {
                        // An unset per-dimension bound inherits the previous dimension's own
                        // bound, which sits at index 0 for dimension 1 and at index k-2 otherwise.
                        l = lower.get(k == 1 ? 0 : k - 2);
                    }
                    if (u == null) {
                        u = upper.get(k == 1 ? 0 : k - 2);
                    }
                } else {
                    // Product chunk k covers dimensions 0 through k/2. Its upper bound is capped
                    // at BCL_MAX_MULTS[(k-1)/2] whether it was given or derived; the lower bound
                    // is never capped.
                    int MAX_MULT = AlgoRunnerUtils.BCL_MAX_MULTS[(k-1)/2];
                    if(l == null) {
                        // An unset product bound is the previous product bound times this
                        // dimension's bound. For '2-32:12', chunk 2 gets lower 2*12 = 24 and upper
                        // 32*12 = 384 before the cap.
                        l = lower.get(k - 2) * lower.get(k - 1);
                    }
                    if(u == null) {
                        u = upper.get(k - 2) * upper.get(k - 1);
                    }
                    if(u > MAX_MULT) {
                        u = MAX_MULT;
                    }
                }
                lower.add(l);
                upper.add(u);
            }
        }
    }

    /**
     * Used for bean-style construction and by dropDimensions. It stores the given lists as they
     * are, without parsing or checking stringified against them.
     */
    @ConstructorProperties({"stringified", "MAX_DEGREES", "lowers", "uppers"})
    public BankCountLimits(String stringified, int MAX_DEGREES, List<List<Integer>> lowers, List<List<Integer>> uppers) {
        this.stringified = stringified;
        this.MAX_DEGREES = MAX_DEGREES;
        this.lowers = lowers;
        this.uppers = uppers;
    }

    public static BankCountLimits of(Object o) {
        if(o instanceof String) {
            return new BankCountLimits((String)o);
        }
        throw new EstimatorRuntimeException("Can't make BankCountLimits of "+o);
    }

    private int _get(List<Integer> arr, int j) {
        return arr.get(j);
    }

    private void verifyNbIdx(int nbIdx) {
        if(nbIdx >= MAX_DEGREES) {
            throw new UnsupportedOperationException("Don't support more than "+MAX_DEGREES+" degrees");
        }
    }

    /**
     * Maps a dimension to its own chunk: 0 maps to 0 and d maps to 2d-1. A dimension at or past
     * MAX_DEGREES throws.
     */
    private int nbIdxToBclIdx(int nbIdx) {
        verifyNbIdx(nbIdx);
        return nbIdx == 0 ? 0 : 2 * nbIdx - 1;
    }
    /**
     * Maps a dimension to its product chunk for dimensions 0..d. This is only used for d of at
     * least 1.
     */
    private int nbIdxToBclMultIdx(int nbIdx) {
        return 2 * nbIdx;
    }

    /**
     * Returns the widest count that any alternative allows for dimension k, taken as the largest
     * upper bound across alternatives.
     */
    public BankCount max(int k) {
        final int j = nbIdxToBclIdx(k);

        Integer max = null;
        for(List<Integer> upper : uppers) {
            int m = _get(upper, j);
            if(max == null || max < m) {
                max = m;
            }
        }
        if(max == null) { throw new RuntimeException("Unable to find max for "+summary()); }
        return BankCount.of(max);
    }

    private boolean accepts(int b, int k, List<Integer> lower, List<Integer> upper) {
        return _get(lower, k) <= b && b <= _get(upper, k);
    }

    /**
     * Checks dimension 0 alone, then checks each later dimension against both its own bound and
     * the running product of the counts so far. For '2-32:12', banks (4, 6) fail because 6 lies
     * outside 12-12.
     */
    public boolean accepts(NumBanks numBanks, int i) {
        final List<Integer> lower = lowers.get(i);
        final List<Integer> upper = uppers.get(i);
        int b0 = numBanks.at(0).intValue();
        if(!accepts(b0, nbIdxToBclIdx(0), lower, upper)) { return false; }
        for(int d = 1, bmult = b0; d<numBanks.dimensions(); ++d) {
            int b = numBanks.at(d).intValue();
            bmult *= b;
            if(!accepts(b, nbIdxToBclIdx(d), lower, upper) ||
                    !accepts(bmult, nbIdxToBclMultIdx(d), lower, upper)
                    ) { return false; }
        }
        return true;
    }
    /**
     * Returns true as soon as any alternative accepts.
     */
    public boolean accepts(NumBanks numBanks) {
        int numArrs = lowers.size();
        for(int i = 0; i<numArrs; ++i) {
            if(accepts(numBanks, i)) { return true; }
        }
        return false;
    }

    /**
     * Fixes the first n dimensions at numBanks' counts, with product nb, so old dimension n
     * becomes the new dimension 0. Only alternatives that accept numBanks are kept. In each one,
     * the new dimension 0 is bounded both by its own chunk (start) and by the old product chunk
     * (start+1) divided by nb with Utils.ceil and Utils.floor, because the remaining counts
     * multiply to the full product over nb. Later per-dimension chunks are copied as they are, and
     * later product chunks are divided the same way.
     */
    public BankCountLimits dropDimensions(NumBanks numBanks) {
        if(numBanks.dimensions() == 0) { return this; }
        // At least one dimension has to remain after the drop.
        if(MAX_DEGREES <= numBanks.dimensions()) { throw new RuntimeException("Cannot drop "+numBanks.dimensions()+" degress of "+MAX_DEGREES); }

        final int NEW_MAX_DEGREES = MAX_DEGREES - numBanks.dimensions();
        final int start = numBanks.dimensions() * 2 - 1;
        final int end = MAX_DEGREES * 2 - 1;

        int nb = 1;
        for(int i = 0; i<numBanks.dimensions(); ++i) {
            nb *= numBanks.at(i).intValue();
        }

        StringBuilder new_stringified = new StringBuilder();
        List<List<Integer>> new_lowers = Utils.newArrList(lowers.size());
        List<List<Integer>> new_uppers = Utils.newArrList(uppers.size());
        for(int i = 0; i<lowers.size(); ++i) {
            if(accepts(numBanks, i)) {
                if(new_stringified.length() != 0) { new_stringified.append(","); }
                List<Integer> lower = lowers.get(i);
                List<Integer> upper = uppers.get(i);
                List<Integer> new_lower = Utils.newArrList(NEW_MAX_DEGREES*2-1);
                List<Integer> new_upper = Utils.newArrList(NEW_MAX_DEGREES*2-1);
                new_lowers.add(new_lower);
                new_uppers.add(new_upper);
                {
                    int nl = Math.max(lower.get(start), Utils.ceil(lower.get(start+1), nb));
                    int nu = Math.min(upper.get(start), Utils.floor(upper.get(start+1), nb));

                    new_lower.add(nl);
                    new_upper.add(nu);
                    // The new text is rebuilt from the computed bounds, so every chunk in it is
                    // spelled out in full as l-u.
                    new_stringified.append(nl + "-" + nu);
                }
                for(int k = start+2; k<end; ++k) {
                    int nl = lower.get(k);
                    int nu = upper.get(k);
                    if(k%2 == 0) {
                        nl = Utils.ceil(nl, nb);
                        nu = Utils.floor(nu, nb);
                    }
                    new_lower.add(nl);
                    new_upper.add(nu);
                    new_stringified.append(":" + nl + "-" + nu);
                }
            }
        }

        // No alternative accepted numBanks, so there is nothing left to narrow.
        if(new_lowers.size() == 0) { throw new RuntimeException("Cannot drop "+numBanks.summary()+" from "+summary()); }
        return new BankCountLimits(new_stringified.toString(), NEW_MAX_DEGREES, new_lowers, new_uppers);
    }

    @Override
    @JsonProperty
    public String summary() { return stringified; }

    /**
     * Returns one (lower, upper) pair per alternative, in the same order, for dimension dim's own
     * chunk.
     */
    public List<Utils.Pair<Integer, Integer>> getBankCountLimits(int dim) {
        List<Utils.Pair<Integer, Integer>> ret = new LinkedList<>();
        for(int i = 0; i<lowers.size(); ++i) {
            ret.add(new Utils.Pair<>(_get(lowers.get(i), nbIdxToBclIdx(dim)), _get(uppers.get(i), nbIdxToBclIdx(dim))));
        }
        return ret;
    }

    /**
     * A hand-run demo that replaces its arguments with a fixed limit string.
     */
    public static void main(String[] args) {
        args = new String[]{"2-32:12"};
        BankCountLimits bcl = new BankCountLimits(args[0]);
        System.out.println(bcl);
        int[] nb = new int[args.length-1];
        for(int i = 1; i<args.length; ++i) {
            nb[i-1] = Integer.parseInt(args[i]);
        }
        System.out.println(bcl.accepts(new NumBanks(nb)));
        System.out.println(bcl.dropDimensions(new NumBanks(23)));
        System.out.println(bcl.dropDimensions(new NumBanks(23)).accepts(new NumBanks(34)));
    }
}

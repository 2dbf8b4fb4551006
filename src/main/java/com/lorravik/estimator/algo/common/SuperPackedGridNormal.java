/*
 * Builds, for each latency, a precomputed lookup grid that maps a quantized (bits, words) request
 * to the index of a cell. It answers a request by reading that grid and working out how many
 * copies of the cell are needed in each dimension. The constructor builds two such maps, one from
 * cellsPerLat and one from bwcellsPerLat, and getSPC picks one by its ns flag. Each per-latency
 * SuperPackedGridNormal1 first sizes its grid from the cells' gcds and the memory budget, then
 * fills it through SuperPackedGrid on a short-lived thread pool. Lookups only read the grids, and
 * their diagnostics are merged onto the diag taken from cellsPerLat.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.common.util.AlgoCommon;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.AlgoRunner;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.CostFunction;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.GeneralSuperPackedCell;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.common.SuperPackedCell;
import com.lorravik.estimator.common.WSPType;
import com.lorravik.estimator.common.Words;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SuperPackedGridNormal {
    private static final Logger L = LoggerFactory.getLogger(SuperPackedGridNormal.class);

    private static final int numThreads = Utils.scaleSysProcs(0.75);

    /**
     * When true, lists of 1 to 65536 cells get a short grid at 2 bytes per entry instead of 4;
     * larger lists use the int grid.
     */
    public static final boolean TRY_LOW_MEM = true;

    /**
     * Grid for one latency's cell list: rows are bits buckets, columns are words buckets, and each
     * entry is an index into cells; exactly one of grid and grid1 is non-null.
     */
    static class SuperPackedGridNormal1 {

        private final ArrayList<Cell> cells;
        private final WSPType wspt;

        private final int[][] grid;

        // optimization : grid can be in 16 bits if no. of cells <= 65536
        private final short[][] grid1;
        /**
         * Chosen once in the constructor; cellIdx, gridx, gridy and gridMem all branch on it to
         * read the array that was actually built.
         */
        private final boolean isShort;

        /**
         * MIN_BITS and the two LOG shifts must equal those passed to the grid builder, because
         * getSPC recomputes bucket indices with them.
         */
        private final int MAX_WORDS;
        private final int MAX_BITS;
        private final int MIN_BITS;
        private final int LOG_WORDS_ROUND_UP;
        private final int LOG_BITS_ROUND_UP;

        /**
         * Takes the gcd of all cell word sizes and bit sizes and the smallest bit size, then picks
         * power-of-two MAX_WORDS and MAX_BITS whose exponent sum fits the budget; results are
         * returned positionally in field order.
         */
        private static Object[] getSuitableParams(SuperPackedGridParams params, ArrayList<Cell> cells) {
            if (cells.size() == 0) {
                // An empty list yields an array of nulls; getGridPerLat only builds grids for
                // non-empty lists.
                return new Object[8];
            }

            int gcdwords = cells.get(0).getWords().intValue();
            int gcdbits = cells.get(0).getBits().intValue();
            int minbits = cells.get(0).getBits().intValue();

            for (Cell cell : cells.subList(1, cells.size())) {
                gcdwords = Utils.gcd(gcdwords, cell.getWords().intValue());
                gcdbits = Utils.gcd(gcdbits, cell.getBits().intValue());
                minbits = Math.min(minbits, cell.getBits().intValue());
            }
            final int MIN_BITS = minbits;

            final int LOG_WORDS_ROUND_UP = Utils.lg(gcdwords);
            final int LOG_BITS_ROUND_UP = Utils.lg(gcdbits);

            final int M = Utils.lg(params.MAX_MEMORY_CONSUMPTION) - 1;
            // Larger gcds raise the allowed exponent sum, since getSPC shifts requests right by
            // their logs before indexing.
            final int rhs = M + LOG_WORDS_ROUND_UP + LOG_BITS_ROUND_UP;

            int x = Utils.lg(params.MAX_MAX_WORDS);
            int y = Utils.lg(params.MAX_MAX_BITS);
            int ymin = Utils.lg(params.MIN_MAX_BITS);

            // shrink bits down to the minimum first, then words, until the grid fits the memory budget
            while (x + y > rhs) {
                if (y > ymin) {
                    y--;
                } else {
                    x--;
                }
            }

            // Worked example, reading Utils.lg as a base-2 log: default params and gcds of 1 give
            // M=25, x=20, y=11, ymin=10; y drops to 10, then x to 15, so MAX_WORDS=32768 and
            // MAX_BITS=1024.
            final int MAX_WORDS = 1 << x;
            final int MAX_BITS = 1 << y;

            return new Object[] {MAX_WORDS, MAX_BITS, MIN_BITS, LOG_WORDS_ROUND_UP, LOG_BITS_ROUND_UP};
        }

        public String summary() {
            return Utils.summaries(cells.size(),
                                   MAX_WORDS,
                                   MAX_BITS,
                                   MIN_BITS,
                                   LOG_WORDS_ROUND_UP,
                                   LOG_BITS_ROUND_UP,
                                   isShort,
                                   gridx() + "x" + gridy(),
                                   gridMem())
                       .toString();
        }

        /**
         * Limits are derived before the grid is built because the builder needs them; the
         * short-or-int choice made here is fixed for the object's life.
         */
        public SuperPackedGridNormal1(SuperPackedGridParams params,
                                      CostFunction cf,
                                      ArrayList<Cell> cells,
                                      WSPType wspt) {
            Object[] myparams = getSuitableParams(params, cells);

            MAX_WORDS = (int) myparams[0];
            MAX_BITS = (int) myparams[1];
            MIN_BITS = (int) myparams[2];
            LOG_WORDS_ROUND_UP = (int) myparams[3];
            LOG_BITS_ROUND_UP = (int) myparams[4];

            this.cells = cells;
            this.wspt = wspt;

            int[][] grid = null;
            short[][] grid1 = null;

            // A pool per grid, shut down in finally so its threads end even when grid calculation
            // throws.
            final ExecutorService es = Executors.newFixedThreadPool(numThreads);
            try {
                if (TRY_LOW_MEM && cells.size() > 0 && cells.size() <= 65536) {
                    grid1 = SuperPackedGrid.calcGridLowMem(
                        es,
                        false,
                        cf,
                        1,
                        cells,
                        wspt,
                        MAX_BITS,
                        MIN_BITS,
                        LOG_BITS_ROUND_UP,
                        MAX_WORDS,
                        LOG_WORDS_ROUND_UP);
                    isShort = true;
                    this.grid = null;
                    this.grid1 = grid1;
                } else {
                    grid = SuperPackedGrid.calcGrid(
                        es,
                        false,
                        cf,
                        1,
                        cells,
                        wspt,
                        MAX_BITS,
                        MIN_BITS,
                        LOG_BITS_ROUND_UP,
                        MAX_WORDS,
                        LOG_WORDS_ROUND_UP);
                    isShort = false;
                    this.grid = grid;
                    this.grid1 = null;
                }
            } finally {
                es.shutdown();
            }
        }

        private int cellIdx(int i, int j) {
            if (isShort) {
                final short idx = grid1[i][j];
                // Short entries are read as unsigned, so -1 becomes 65535, letting indices 0 to
                // 65535 address up to 65536 cells.
                return (idx<0) ? 65536 + idx : idx;
            }
            return grid[i][j];
        }

        private int gridx() {
            return (isShort) ? grid1.length : grid.length;
        }

        private int gridy() {
            // Column count comes from row 0, so a grid with no rows cannot be measured here.
            return (isShort) ? grid1[0].length : grid[0].length;
        }

        /**
         * Shared instances: every hit carries the same emptyDiag, and every in-grid miss returns
         * the same emptySPList and diagWords.
         */
        private static final Diag emptyDiag = Diag.NEW_EMPTY();
        private static final Diag diagWords = Diag.of(Diag.Msg.WORDS_TOO_BIG);
        private static final List<GeneralSuperPackedCell> emptySPList = new ArrayList<>();

        /**
         * Returns the superpackedcell for required words x bits
         *
         * @param words word required (request)
         * @param bits bits required (request)
         * @return {@code (false, null)} if the request lies outside the grid, otherwise {@code (true, rv)}
         * where rv holds the found SuperPackedCell, or an empty list with a words-too-big diag
         */
        public Utils.Pair<Boolean, RV<List<GeneralSuperPackedCell>>> getSPC(int words,
                                                                            int bits,
                                                                            Integer flopmem,
                                                                            Integer flopcmd) {

            // With MIN_BITS=8 and LOG_BITS_ROUND_UP=3, bits 1..8 give bucket 0, 9..16 give 1, 17
            // gives 2; bits of 0 give (-9>>3)+1 = -1, hence the clamp.
            int i = (((bits - MIN_BITS - 1) >> LOG_BITS_ROUND_UP) + 1);
            if (i < 0) {
                // make sure that very small requests go to the first bucket for bits
                i = 0;
            }
            // With LOG_WORDS_ROUND_UP=2, words 1..4 give column 1 and 5..8 give 2; column 0 is
            // reached only for words of 0 or less.
            int j = (((words - 1) >> LOG_WORDS_ROUND_UP) + 1);
            if (j < 0) {
                j = 0;
            }

            // A request past the grid in either dimension returns false, which the outer getSPC
            // treats as failure for all latencies, unlike an in-grid miss.
            if (i < gridx() && j < gridy()) {
                final int idx = cellIdx(i, j);

                // An index outside the cell list marks a bucket with no usable cell.
                if (idx >= 0 && idx < cells.size()) {
                    final Cell cell = cells.get(idx);
                    final int cw = cell.getWords().intValue();
                    final int cb = cell.getBits().intValue();
                    // Ceiling divisions give the copy counts: words=1000 with cw=256 gives 4, and
                    // bits=72 with cb=32 gives 3.
                    int wspf = (((words - 1) / cw) + 1);
                    if (wspt == WSPType.POTWSP) {
                        // Under POTWSP the word factor is replaced by what
                        // AlgoCommon.potwspSuperPackingFactor returns for this cell width and
                        // factor.
                        wspf = AlgoCommon.potwspSuperPackingFactor(cw, wspf);
                    }
                    final int bspf = (((bits - 1) / cb) + 1);
                    final RV<List<GeneralSuperPackedCell>> rv = RV.of(
                        Arrays.<GeneralSuperPackedCell>asList(new SuperPackedCell(cell, wspf, bspf, flopmem, flopcmd)),
                        emptyDiag
                    );

                    return Utils.Pair.of(true, rv);
                } else {
                    // no cell found large enough
                    final RV<List<GeneralSuperPackedCell>> rv = RV.of(
                        emptySPList,
                        diagWords
                    );
                    return Utils.Pair.of(true, rv);
                }
            } else {
                return Utils.Pair.of(false, null);
            }
        }

        public String gridMem() {
            // Grid size in MiB at 2 bytes per short entry or 4 per int entry, rounded to two
            // places.
            return Utils.roundup(gridx() * gridy() * (isShort ? 2 : 4) / 1024.0 / 1024.0, 2) + "M";
        }
    }

    /**
     * Keyed by latency, with only latencies whose cell list was non-empty present; getSPC reads
     * gridsPerLat when ns is true and bwgridsPerLat otherwise.
     */
    private final HashMap<Latency, SuperPackedGridNormal1> gridsPerLat;
    private final HashMap<Latency, SuperPackedGridNormal1> bwgridsPerLat;

    /**
     * Taken from cellsPerLat only, it seeds the result diag for lookups in either map and is
     * cloned before any change.
     */
    private final Diag cellsPerLatDiag;

    public SuperPackedGridNormal(String keyStr,
                                 SuperPackedGridParams params,
                                 CostFunction cf,
                                 RV<HashMap<Latency, ArrayList<Cell>>> cellsPerLat,
                                 RV<HashMap<Latency, ArrayList<Cell>>> bwcellsPerLat,
                                 WSPType wspt) {

        this.gridsPerLat = getGridPerLat(keyStr, params, cf, cellsPerLat, wspt);
        this.bwgridsPerLat = getGridPerLat(keyStr, params, cf, bwcellsPerLat, wspt);
        this.cellsPerLatDiag = cellsPerLat.diag();
    }

    /**
     * Returns an empty map for a null RV; otherwise builds, times and logs one grid per latency
     * that has cells.
     */
    private HashMap<Latency, SuperPackedGridNormal1> getGridPerLat(String keyStr,
                                                                   SuperPackedGridParams params,
                                                                   CostFunction cf,
                                                                   RV<HashMap<Latency, ArrayList<Cell>>> cellsPerLat,
                                                                   WSPType wspt) {
        final HashMap<Latency, SuperPackedGridNormal1> tempGridsPerLat = Utils.newHashMap();

        if (cellsPerLat == null) {
            return tempGridsPerLat;
        }

        for (Map.Entry<Latency, ArrayList<Cell>> e : cellsPerLat.rv().entrySet()) {

            if (e.getValue().size() > 0) {
                long t1 = System.currentTimeMillis();
                final SuperPackedGridNormal1 grid = new SuperPackedGridNormal1(
                    params,
                    cf,
                    e.getValue(),
                    wspt
                );
                long t2 = System.currentTimeMillis();
                L.info("Constructed for key {} {} grid {} time taken={}",
                       keyStr,
                       e.getKey().summary(),
                       grid.summary(),
                       Utils.timeTo2DecimalPlaces(t1, t2));
                tempGridsPerLat.put(e.getKey(), grid);
            }
        }

        return tempGridsPerLat;
    }

    public Utils.Pair<Boolean, RV<HashMap<Latency, List<GeneralSuperPackedCell>>>> getSPC(
        Words w,
        Bits b,
        Integer flopmem,
        Integer flopcmd,
        boolean ns) {

        final int words = w.intValue();
        final int bits = b.intValue();

        final HashMap<Latency, List<GeneralSuperPackedCell>> ret = Utils.newHashMap();

        Diag diag = cellsPerLatDiag;
        boolean diagCopied = false;

        final HashMap<Latency, SuperPackedGridNormal1> gridtmp = (ns ? gridsPerLat : bwgridsPerLat);

        for (Map.Entry<Latency, SuperPackedGridNormal1> e : gridtmp.entrySet()) {
            final SuperPackedGridNormal1 grid = e.getValue();

            final Utils.Pair<Boolean, RV<List<GeneralSuperPackedCell>>> res = grid.getSPC(words, bits, flopmem, flopcmd);
            // One latency whose grid cannot place the request fails the whole lookup, and results
            // already gathered for other latencies are dropped.
            if (res.first() == Boolean.FALSE) {
                return Utils.Pair.of(false, null);
            } else {
                ret.put(e.getKey(), res.second().rv());

                final Diag thisDiag = res.second().diag();
                // Copy-on-write: the stored diag is cloned before the first merge, so one call's
                // diagnostics never reach cellsPerLatDiag or later calls, and calls without
                // diagnostics allocate nothing.
                if (!thisDiag.hasNothing()) {
                    if (!diagCopied) {
                        diag = Diag.clone(diag);
                        diagCopied = true;
                    }

                    diag._addAll(thisDiag);
                }
            }
        }

        // The merged per-latency lists and diag go through AlgoRunner.checkSuperPackedRet, and the
        // diag it returns is the one placed in the result.
        diag = AlgoRunner.checkSuperPackedRet(ret, diag, 1);
        final RV<HashMap<Latency, List<GeneralSuperPackedCell>>> rv = RV.of(ret, diag);

        return Utils.Pair.of(true, rv);
    }

}

/*
 * Builds, for each latency, a lookup grid that maps a request of (words, bits, bank count) to the
 * index of the cell to super pack for it, and answers queries from those grids. The outer class
 * keeps two separate sets of grids built from two cell maps. getSPC picks one set by its ns flag,
 * queries every latency's grid, and merges the per-latency answers and diagnostics. Each inner
 * SuperPackedGridPseudo1 sizes its grid from the cells' gcd step sizes and a memory budget, and
 * fills one slice per bank count in parallel at construction; after that it is only read.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.common.util.AlgoCommon;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.AlgoRunner;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.CostFunction;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.EstimatorRuntimeException;
import com.lorravik.estimator.common.GeneralSuperPackedCell;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.common.SuperPackedPseudoCell;
import com.lorravik.estimator.common.WSPType;
import com.lorravik.estimator.common.Words;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the various bank counts and gives back SuperPackedCell.
 *
 * Consider the grid for each bank count.
 * Each cell holds a (wordsGroup, bitsGroup) entry.
 * Typically, the memories in the same cell will be super packed.
 *
 * The grid dimensions for words and bits are chosen as powers of 2.
 *
 * In general, watch out for size explosion when bank count is high!
 */
public final class SuperPackedGridPseudo {

    private final static Logger logger = LoggerFactory.getLogger(SuperPackedGridPseudo.class);

    /**
     * Number of threads used to build the per-bank-count grids.
     */
    private static final int numThreads = Utils.scaleSysProcs(.75);

    /**
     * Note this class does not store (numReadPorts, numWritePorts).
     * Also does not hold pointer to Cell
     */
    private final HashMap<Latency /*special perfs*/, SuperPackedGridPseudo1> gridsPerLat;
    /**
     * Built the same way as gridsPerLat but from bwcellsPerLat, and read by getSPC when ns is
     * false. A null source map gives an empty map here, so getSPC then answers TRUE with no
     * latencies.
     */
    private final HashMap<Latency /*special perfs*/, SuperPackedGridPseudo1> bwgridsPerLat;
    /**
     * getSPC starts every result from this diag and clones it before adding anything, so this
     * shared value is not modified by queries.
     */
    private final Diag cellsPerLatDiag;

    public SuperPackedGridPseudo(String keyStr,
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
     * Builds one grid for each latency whose cell list is non-empty and logs its build time.
     * Latencies with no cells get no entry, so no grid is ever built from an empty list. A null
     * input returns an empty map.
     */
    private HashMap<Latency, SuperPackedGridPseudo1> getGridPerLat(final String keyStr, final SuperPackedGridParams params, final CostFunction cf, final RV<HashMap<Latency, ArrayList<Cell>>> cellsPerLat, final WSPType wspt) {
        final HashMap<Latency, SuperPackedGridPseudo1> tempGridsPerLat = Utils.newHashMap();
        if (cellsPerLat == null) {
            return tempGridsPerLat;
        }

        for (final Map.Entry<Latency, ArrayList<Cell>> e : cellsPerLat.rv().entrySet()) {
            if (e.getValue().size() > 0) {
                long t1 = System.currentTimeMillis();
                final SuperPackedGridPseudo1 grid = new SuperPackedGridPseudo1(params, cf, e.getValue(), wspt);
                long t2 = System.currentTimeMillis();
                logger.info("Constructed for key " + keyStr + " " + e.getKey().summary() + " grid " + grid.summary() + " time taken=" + Utils.timeTo2DecimalPlaces(t1, t2));
                 tempGridsPerLat.put(e.getKey(), grid);
            }
        }
        return tempGridsPerLat;
    }
    
    public Utils.Pair<Boolean, RV<HashMap<Latency, List<GeneralSuperPackedCell>>>> getSPC(Words words, Bits bits, BankCount nb, Integer flopmem, Integer flopcmd, boolean ns) {
        final int w = words.intValue();
        final int b = bits.intValue();
        final int n = nb.intValue();

        HashMap<Latency, List<GeneralSuperPackedCell>> ret = Utils.newHashMap();
        Diag diag = this.cellsPerLatDiag;
        boolean diagCopied = false;

        HashMap<Latency, SuperPackedGridPseudo1> gridtmp = ns ? this.gridsPerLat : this.bwgridsPerLat;

        for (Map.Entry<Latency, SuperPackedGridPseudo1> e : gridtmp.entrySet()) {
            SuperPackedGridPseudo1 grid = e.getValue();
            Utils.Pair<Boolean, RV<List<GeneralSuperPackedCell>>> res = grid.getSPC(w, b, n, flopmem, flopcmd);
            // If any one grid reports the request as outside its bounds, the whole lookup fails
            // and results already gathered for other latencies are dropped.
            if (res.first() == Boolean.FALSE) {
                return Utils.Pair.of(Boolean.FALSE, null);
            }
            ret.put(e.getKey(), res.second().rv());

            Diag thisDiag = res.second().diag();
            if (!thisDiag.hasNothing()) {
                // Copy-on-write: the diag is cloned only when the first non-empty per-grid diag
                // arrives, so queries whose grids add nothing allocate no new diag.
                if (!diagCopied) {
                    diag = Diag.clone(diag);
                    diagCopied = true;
                }
                diag._addAll(thisDiag);
            }
        }
        diag = AlgoRunner.checkSuperPackedRet(ret, diag, 1);
        RV<HashMap<Latency, List<GeneralSuperPackedCell>>> rv = RV.of(ret, diag);
        return Utils.Pair.of(Boolean.TRUE, rv);
    }

    /**
     * This class maintains one grid per bank count.
     * Note this class does not store (numReadPorts, numWritePorts).
     */
    static class SuperPackedGridPseudo1 {

        private final ArrayList<Cell> cells;

        private final WSPType wspt;

        /**
         * Uses a LOT less memory if I use 3D short grid as in grid[i][j][k] where
         * i = numBanks - numBanksStart
         * j = bits/bitsGroup
         * k = words/wordsGroup
         *
         * Requires cells.size() <= 65536
         */
        private final int[][][] gridInt;
        /**
         * isShort chooses which of gridInt and gridShort is set; the other stays null. cellIdx
         * reads short entries back as unsigned values.
         */
        private final short[][][] gridShort;
        private final boolean isShort;

        private final int MAX_WORDS;
        private final int MAX_BITS;

        private final int MIN_BITS;

        private final int MIN_BANK_COUNT;
        private final int MAX_BANK_COUNT;

        /**
         * Shift widths of one grid step along words and bits. A query's column and row come from
         * its words per bank and bits shifted right by these.
         */
        private final int LOG_WORDS_ROUND_UP;
        private final int LOG_BITS_ROUND_UP;

        /**
         * Derives the seven grid parameters in the order the constructor reads them. The steps are
         * the gcd of all cells' sub-cell words and bits. The memory budget limits the allowed
         * maxWordsLog + maxBitsLog. Bits are trimmed first, down to the MIN_MAX_BITS floor, then
         * words. Example: words log 20, bits log 10, floor 7, rhs 25. Bits drop to 7 (sum 27),
         * then words drop to 18, giving MAX_WORDS 1<<18 and MAX_BITS 128.
         */
        private static Object[] getSuitableParams(SuperPackedGridParams params, ArrayList<Cell> cells) {

            if (cells.size() == 0) {
                return new Object[10];
            }

            int gcdwords = cells.get(0).getSubCellWords().intValue();
            int gcdbits = cells.get(0).getBits().intValue();
                
            int minbits = cells.get(0).getBits().intValue();
            for (Cell cell : cells.subList(1, cells.size())) {
                gcdwords = Utils.gcd(gcdwords, cell.getSubCellWords().intValue());
                gcdbits = Utils.gcd(gcdbits, cell.getBits().intValue());
                minbits = Math.min(minbits, cell.getBits().intValue());
            }
            int MIN_BITS = minbits;

            int LOG_WORDS_ROUND_UP = Utils.lg(gcdwords);
            int LOG_BITS_ROUND_UP = Utils.lg(gcdbits);

            int mem = Utils.lg(params.MAX_MEMORY_CONSUMPTION) - 1;//divide by 2
            int rhs = mem + LOG_WORDS_ROUND_UP + LOG_BITS_ROUND_UP - Utils.lg(params.MAX_PBANK_COUNT);

            int maxWordsLog = Utils.lg(params.MAX_MAX_WORDS);
            int maxBitsLog = Utils.lg(params.MAX_MAX_BITS);
            int minBitsLog = Utils.lg(params.MIN_MAX_BITS);

            // Each pass lowers the sum by one, so the loop always ends.
            while (maxWordsLog + maxBitsLog > rhs) {
                if (maxBitsLog > minBitsLog) {
                    --maxBitsLog;
                } else {
                    --maxWordsLog;
                }
            }
            int MAX_WORDS = 1<<maxWordsLog;
            int MAX_BITS = 1<<maxBitsLog;

            return new Object[]{MAX_WORDS, MAX_BITS, MIN_BITS, params.MIN_PBANK_COUNT, params.MAX_PBANK_COUNT, LOG_WORDS_ROUND_UP, LOG_BITS_ROUND_UP};
        }

        public String summary() {
            return Utils.summaries(
                        cells.size(),
                        MAX_WORDS,
                        MAX_BITS,
                        MIN_BITS,
                        MIN_BANK_COUNT,
                        MAX_BANK_COUNT,
                        LOG_WORDS_ROUND_UP,
                        LOG_BITS_ROUND_UP,
                        isShort,
                        gridn() + "x" + gridx() + "x" + gridy(),
                        gridMem()).toString();
        }

        /**
         * Builds the grid for every bank count in parallel.
         */
        public SuperPackedGridPseudo1(final SuperPackedGridParams params, final CostFunction cf, final ArrayList<Cell> cells, final WSPType wspt) {

            final Object[] myparams = getSuitableParams(params, cells);

            MAX_WORDS = (Integer)myparams[0];
            MAX_BITS = (Integer)myparams[1];
            MIN_BITS = (Integer)myparams[2];
            MIN_BANK_COUNT = (Integer)myparams[3];
            MAX_BANK_COUNT = (Integer)myparams[4];
            LOG_WORDS_ROUND_UP = (Integer)myparams[5];
            LOG_BITS_ROUND_UP = (Integer)myparams[6];

            this.cells = cells;
            this.wspt = wspt;

            // Each task writes only its own slot k, so no two tasks write the same slot. Each task
            // runs its inner calculation on a same-thread executor, so the parallelism comes only
            // from spreading bank counts over this pool.
            ExecutorService es = Executors.newFixedThreadPool(SuperPackedGridPseudo.numThreads);
            try {
                // Indices 0..65535 fit in an unsigned 16-bit entry, so up to 65536 cells use the
                // half-size short grid from calcGridLowMem. Larger lists use int entries.
                if (cells.size() > 0 && cells.size() <= 65536) {
                    final short[][][] grid1 = new short[MAX_BANK_COUNT - MIN_BANK_COUNT + 1][][];

                    List<Future<Object>> futs = Utils.newArrList();

                    for (int n = MIN_BANK_COUNT; n <= MAX_BANK_COUNT; ++n) {
                        final int nb = n;
                        final int k = nb - MIN_BANK_COUNT;
                        futs.add(es.submit(new Callable<Object>() {
                            public Object call() throws Exception {
                                ExecutorService es = new Utils.RunInSameThreadExecutor();
                                grid1[k] = SuperPackedGrid.calcGridLowMem(es, true, cf, nb, cells, wspt, MAX_BITS, MIN_BITS, LOG_BITS_ROUND_UP, MAX_WORDS, LOG_WORDS_ROUND_UP);
                                es.shutdown();
                                return null;
                            }
                        }));
                    }

                    // Waits for every bank count before the grid is stored. A failing task aborts
                    // construction with its cause wrapped, and the finally block still shuts the
                    // pool down.
                    for (Future<Object> fut : futs) {
                        try {
                            fut.get();
                        } catch (Exception e) {
                            throw new EstimatorRuntimeException("Future.get threw exception", e);
                        }
                    }
                    isShort = true;
                    gridInt = null;
                    gridShort = grid1;
                } else {
                    final int[][][] grid = new int[MAX_BANK_COUNT - MIN_BANK_COUNT + 1][][];

                    List<Future<Object>> futs = Utils.newArrList();

                    for (int n = MIN_BANK_COUNT; n <= MAX_BANK_COUNT; ++n) {
                        final int nb = n;
                        final int k = nb - MIN_BANK_COUNT;
                        futs.add(es.submit(new Callable<Object>() {
                            public Object call() throws Exception {
                                ExecutorService es = new Utils.RunInSameThreadExecutor();
                                grid[k] = SuperPackedGrid.calcGrid(es, true, cf, nb, cells, wspt, MAX_BITS, MIN_BITS, LOG_BITS_ROUND_UP, MAX_WORDS, LOG_WORDS_ROUND_UP);
                                es.shutdown();
                                return null;
                            }
                        }));
                    }

                    for (Future<Object> fut : futs) {
                        try {
                            fut.get();
                        } catch (Exception e) {
                            throw new EstimatorRuntimeException("Future.get threw exception", e);
                        }
                    }
                    isShort = false;
                    gridInt = grid;
                    gridShort = null;
                }
            } finally {
                es.shutdown();
            }

        }

        /**
         * In the short grid, negative stored values map back to 32768..65535; for example, a
         * stored -1 reads as 65535.
         */
        private int cellIdx(int n, int i, int j) {
            if (isShort) {
                // short entries hold the index as an unsigned value
                short idx = gridShort[n][i][j];
                return (idx < 0 ? 0x10000 + idx : (int)idx);
            }
            else {
                return gridInt[n][i][j];
            }
        }

        private int gridn() {
            return isShort ? gridShort.length : gridInt.length;
        }

        private int gridx() {
            // gridx and gridy read the first slice, so they assume at least one bank count and
            // that every slice has the same size.
            return isShort ? gridShort[0].length : gridInt[0].length;
        }

        private int gridy() {
            return isShort ? gridShort[0][0].length : gridInt[0][0].length;
        }

        private final static Diag EMPTY_DIAG = Diag.NEW_EMPTY();

        /**
         * The miss branch of getSPC returns these same shared instances every time, so callers
         * must not modify them.
         */
        private static final Diag diagWords = Diag.of(Diag.Msg.WORDS_TOO_BIG);

        //hack to reduce object creation
        private static final List<GeneralSuperPackedCell> emptySPList = new ArrayList();

        /**
         * Returns a singleton list with the super packed cell for the given words, bits and bank count,
         * or an empty list with WORDS_TOO_BIG when the grid holds no valid cell index.
         *
         * Returns a FALSE pair when the request lies outside the grid.
         */
        public Utils.Pair<Boolean, RV<List<GeneralSuperPackedCell>>> getSPC(final int w /*(original) words*/, final int b /*bits*/, final int n /*numBanks*/, final Integer flopmem, final Integer flopcmd) {
            // Example: w = 1000 and n = 3 give 999 / 3 + 1 = 334.
            final int wb = (w - 1)  / n + 1;//words per bank, rounded up
            final int bankIdx = n - MIN_BANK_COUNT;
            // Row 0 holds requests up to MIN_BITS, and each later row covers one more step. With
            // MIN_BITS 8 and shift 3: b = 8 gives (-1 >> 3) + 1 = 0, b = 16 gives 1, and b = 17
            // gives 2. A smaller b gives a negative row, which is clamped to 0.
            int bitRow = ((b - MIN_BITS - 1)>> LOG_BITS_ROUND_UP) + 1;
            if (bitRow < 0) bitRow = 0;
            // Example: wb = 334 with shift 4 gives (333 >> 4) + 1 = 21.
            int wordCol = ((wb - 1) >> LOG_WORDS_ROUND_UP) + 1;
            if (wordCol < 0) wordCol = 0;

            // A request past any upper edge is reported as FALSE, which makes the outer getSPC
            // fail the whole lookup.
            if (bankIdx >= gridn() || bitRow >= gridx() || wordCol >= gridy()) {
                return Utils.Pair.of(Boolean.FALSE, null);
            }

            final int idx = cellIdx(bankIdx, bitRow, wordCol);

            // An index outside the cell list marks a position no cell can serve. Such a position
            // answers TRUE with an empty list and WORDS_TOO_BIG.
            if (idx >= 0 && idx < cells.size())  {
                final Cell cell = cells.get(idx);
                final int n1 = cell.getSubCellCount().intValue();
                final int wb1 = cell.getSubCellWords().intValue();
                final int b1 = cell.getBits().intValue();
                // Each factor is a ceiling of request over cell capacity. For example, n = 3 over
                // n1 = 2 gives 2, wb = 334 over wb1 = 128 gives 3, and b = 20 over b1 = 16 gives
                // 2. Under POTWSP the words factor is then adjusted by potwspSuperPackingFactor.
                final int mspf = (n - 1) / n1 + 1;

                int wspf = ((wb - 1) / wb1 + 1);
                if (this.wspt == WSPType.POTWSP) {
                    wspf = AlgoCommon.potwspSuperPackingFactor(wb1, wspf);
                }
                final int bspf = ((b - 1) / b1 + 1);

                RV<List<GeneralSuperPackedCell>> rv = RV.of(Arrays.<GeneralSuperPackedCell>asList(new SuperPackedPseudoCell(cell, mspf, wspf, bspf, flopmem, flopcmd)), EMPTY_DIAG);

                return Utils.Pair.of(Boolean.TRUE, rv);
            } else {
                RV<List<GeneralSuperPackedCell>> rv = RV.of(emptySPList, diagWords);

                return Utils.Pair.of(Boolean.TRUE, rv);
            }
        }

        public String gridMem() {
            // Entry count times 2 or 4 bytes, in MiB. For example, a 4x256x512 short grid has
            // 524288 entries and takes 1 MiB.
            return Utils.roundup(gridn() * gridx() * gridy() * (isShort ? 2 : 4) / 1024.0/1024.0, 2) + "M";
        }
    }
}

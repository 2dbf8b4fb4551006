package com.lorravik.estimator.algo.common;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.CostFunction;
import com.lorravik.estimator.common.EstimatorRuntimeException;
import com.lorravik.estimator.common.WSPType;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Builds a two-dimensional lookup of the cheapest cell for each rounded (bits, words) target, in
 * two passes: each bit row is filled in parallel, then walkGrid carries the cheapest choices down
 * and to the right.
 */
public class SuperPackedGrid {
	protected enum Cf {
		AREA, CELL_AREA, STATIC_POWER, POWER
	}

	/**
	 * Only these four cost functions have a grid; any other key makes costFunctionToCf throw.
	 */
	private static Map<CostFunction, Cf> cfCfMap =
	// @formatter:off 
			Utils.hashMap(CostFunction.AREA_ONLY, Cf.AREA, 
					CostFunction.CELL_AREA_ONLY, Cf.CELL_AREA,
					CostFunction.POWER_ONLY, Cf.POWER,
					CostFunction.STATIC_POWER_ONLY, Cf.STATIC_POWER);
	// @formatter:on

	protected static Cf costFunctionToCf(CostFunction costFunction) {
		Cf ret = cfCfMap.get(costFunction);
		if (ret != null)
			return ret;
		throw new EstimatorRuntimeException(
				"Grid not supported for this cost function " + costFunction);
	}

	/**
	 * Returns an empty array when trimCells is empty; otherwise every entry is an index into
	 * trimCells, or -1 only if no cell ever reached that position. Row i covers MIN_BITS + (i <<
	 * LOG_BITS_ROUND_UP) bits, column j covers j << LOG_WORDS_ROUND_UP words.
	 */
	public static int[][] calcGrid(ExecutorService es, final boolean pseudo,
			final CostFunction costFunction, final int nb,
			final List<Cell> trimCells, final WSPType wspt, final int MAX_BITS,
			final int MIN_BITS, final int LOG_BITS_ROUND_UP,
			final int MAX_WORDS, final int LOG_WORDS_ROUND_UP) {
		if (trimCells.size() == 0)
			return new int[0][0];
		final Cf cf = costFunctionToCf(costFunction);

		// allocate grid, and fill with -1
		final int[][] grid = new int[(MAX_BITS - MIN_BITS >> LOG_BITS_ROUND_UP) + 1][(MAX_WORDS >> LOG_WORDS_ROUND_UP) + 1];
		for (int i = 0; i < grid.length; i++)
			for (int j = 0; j < grid[i].length; j++)
				grid[i][j] = -1;

		// these will be array indices in the grid, not b/w/p.
		final int numCells = trimCells.size();
		// end indices for arrays
		final int gr = grid.length - 1;
		final int gc = grid[0].length - 1;

		// map key is b (from b*p), mapping to all cells case into this b
		// used for easier parallelism
		@SuppressWarnings("unchecked")
		final ArrayList<Integer>[] cellsByBitLine = (ArrayList<Integer>[]) Array.newInstance(ArrayList.class, gr + 1);
		for (int i = 0; i <= gr; i++)
			cellsByBitLine[i] = new ArrayList<Integer>();

		// fill in cellsByBitLine based on all cells and allowed b*pf
		for (int idx = 0; idx < numCells; idx++) {
			final Cell c = trimCells.get(idx);
			int b = c.getBits().intValue();
			// Ceiling of (MAX_BITS - 1) / b, so the largest stacking b * bspf reaches at least
			// MAX_BITS - 1; e.g. b = 16, MAX_BITS = 40 gives 3 (48 bits).
			int maxBspf = ((MAX_BITS - 1) / b) + 1;
			for (int bspf = 1; bspf <= maxBspf; bspf++) {
				int B = b * bspf;
				final int ki = (B - MIN_BITS) >> LOG_BITS_ROUND_UP;
				// Widths past the last row are clamped into it, so the last row also holds every
				// oversized stacking.
				final int i = ki > gr ? gr : ki;
				cellsByBitLine[i].add(idx);
			}
		}

		final double[][] vals = new double[gr + 1][gc + 1];
		List<Future<Object>> futs = Utils.newArrList();
		// Each task writes only its own row of grid and vals, so the rows need no locking;
		// trimCells is only read.
		for (int i = 0; i <= gr; i++) {
			// Bit width of this row's lower edge; e.g. MIN_BITS = 8, LOG_BITS_ROUND_UP = 2, i = 3
			// gives 20.
			final int tb = (i << LOG_BITS_ROUND_UP) + MIN_BITS;
			final double[] valsi = vals[i];
			final int[] gridi = grid[i];
			final List<Integer> cellIdxs = cellsByBitLine[i];
			futs.add(es.submit(new Callable<Object>() {
				public Object call() throws Exception {
					for (int k = 0; k < cellIdxs.size(); k++) {
						final int idx = cellIdxs.get(k);
						final Cell c = trimCells.get(idx);
						final int w, b, p;
						if (pseudo) {
							w = c.getSubCellWords().getValue();
							b = c.getBits().getValue();
							p = c.getSubCellCount().getValue();
						} else {
							w = c.getWords().getValue();
							b = c.getBits().getValue();
							p = 1;
						}
						// only configs with mspf == 1 are considered
						int mspf = ((nb - 1) / p) + 1;
						if (mspf <= 1) {
							// Copies needed to reach tb bits, rounded up: tb = 20, b = 8 gives 3.
							int bspf = ((tb - 1) / b) + 1;

							// upper bound on wspf
							int maxW;

							boolean wspfOnlyPot;
							// this is raw wspf, not multiplied by w yet
							switch (wspt) {
							case FREEFORM:
								maxW = ((MAX_WORDS - 1) / w) + 1;
								wspfOnlyPot = false;
								break;
							case NOWSP:
								maxW = 1;
								wspfOnlyPot = false;
								break;
							case POTWSP:
								// With a non-power-of-two word count, only power-of-two wspf
								// values are tried, up to the next power of two above the needed
								// count.
								if (Utils.isPowerOf2(w)) {
									maxW = ((MAX_WORDS - 1) / w) + 1;
									wspfOnlyPot = false;
								} else {
									maxW = Utils.nextPowerOf2(
											((MAX_WORDS - 1) / w) + 1);
									wspfOnlyPot = true;
								}
								break;
							default:
								// Reached only if WSPType gains a value this switch lacks.
								throw new RuntimeException();
							}

							double v;
							switch (cf) {
							case AREA:
							case CELL_AREA:
								// Area grows linearly with the number of copies, mspf * bspf *
								// wspf.
								v = mspf * bspf * c.getArea().getNormalizedValue();
								break;
							case POWER:
							case STATIC_POWER:
								v = mspf * bspf * c.getStaticPower().getNormalizedValue();
								break;
							default:
								v = -1;
							}
							double vp;
							switch (cf) {
							case POWER:
								// Dynamic power is added once, not scaled by wspf, while static
								// power scales with every copy.
								vp = c.getMaxDynamicPower()
										.getNormalizedValue();
								break;
							default:
								vp = 0;
							}

							for (int wspf = 1; wspf <= maxW;) {
								int W = w * wspf;
								double vbw = vp + v * wspf;
								final int kj = W >> LOG_WORDS_ROUND_UP;
								// Word counts past the last column are clamped into it, like the
								// bit rows.
								final int j = kj > gc ? gc : kj;
								// Keeps the lower cost; on a tie the cell with the smaller idx
								// stays, since cells are added in idx order.
								if (gridi[j] == -1 || vbw < valsi[j]) {
									gridi[j] = idx;
									valsi[j] = vbw;
								}
								if (wspfOnlyPot)
									wspf <<= 1;
								else
									wspf++;
							}
						}
					}
					return null;
				}
			}));
		}
		// Waits for every row before walkGrid, which reads neighbouring rows; a failure in any
		// task is rethrown wrapped.
		for (Future<Object> fut : futs) {
			try {
				fut.get();
			} catch (Exception e) {
				throw new EstimatorRuntimeException("Future.get threw exception", e);
			}
		}

		walkGrid(grid, vals);
		return grid;
	}

	/**
	 * 
	 * Walk down and to the right in the grid. Best choice: at the corner or the
	 * bottom dead or both, the current cell is the best choice Otherwise, move
	 * to the best of the bottom or right choices.
	 * 
	 * @param grid
	 * @param vals
	 */
	private static void walkGrid(int[][] grid, double[][] vals) {
		final int gr = grid.length - 1;
		final int gc = grid[0].length - 1;
		for (int i = gr; i >= 0; i--) {
			for (int j = gc; j >= 0; j--) {
				int idxHere = grid[i][j];
				// we can't leave -1 for the grid
				// and even in invalid grid regions we want the best cell as
				// a base
				int idxRight = -1;
				int idxDown = -1;
				if (j < gc)
					idxRight = grid[i][j + 1];
				if (i < gr)
					idxDown = grid[i + 1][j];
				// Nothing right or below: keep the own entry, even if it is -1.
				if (idxRight == -1 && idxDown == -1)
					continue;

				double minVal = Double.MAX_VALUE;
				int minidx = -1;
				if (idxRight != -1) {
					minVal = vals[i][j + 1];
					minidx = idxRight;
				}
				if (idxDown != -1) {
					double downVal = vals[i + 1][j];
					// On a tie the right neighbour wins over the lower one.
					if (downVal < minVal) {
						minVal = downVal;
						minidx = idxDown;
					}
				}

				/*
				 * this check isn't needed if we don't allow going back up an
				 * invalid branch (and cells with no parent) since parents dont
				 * have as good of a value as children (corrolary of
				 * quadrangle inequality) but keeping he check in just in case
				 */
				if (idxHere == -1 || minVal < vals[i][j]) {
					grid[i][j] = minidx;
					vals[i][j] = minVal;
				}
			}
		}
	}

	/**
	 * Same as calcGrid but stores indices as shorts and costs as floats to halve memory; indices
	 * above 32767 wrap to negative shorts and are read back as unsigned, so up to 65535 cells fit,
	 * since 65535 itself would read as -1.
	 */
	public static short[][] calcGridLowMem(ExecutorService es,
			final boolean pseudo, final CostFunction costFunction,
			final int nb, final List<Cell> trimCells, final WSPType wspt,
			final int MAX_BITS, final int MIN_BITS,
			final int LOG_BITS_ROUND_UP, final int MAX_WORDS,
			final int LOG_WORDS_ROUND_UP) {
		if (trimCells.size() == 0)
			return new short[0][0];
		final Cf cf = costFunctionToCf(costFunction);

		// allocate grid, and fill with -1
		final short[][] grid = new short[(MAX_BITS - MIN_BITS >> LOG_BITS_ROUND_UP) + 1][(MAX_WORDS >> LOG_WORDS_ROUND_UP) + 1];
		for (int i = 0; i < grid.length; i++)
			for (int j = 0; j < grid[i].length; j++)
				grid[i][j] = -1;

		// these will be array indices in the grid, not b/w/p.
		final int numCells = trimCells.size();
		// end indices for arrays
		final int gr = grid.length - 1;
		final int gc = grid[0].length - 1;

		// map key is b (from b*p), mapping to all cells case into this b
		// used for easier parallelism
		@SuppressWarnings("unchecked")
		final ArrayList<Integer>[] cellsByBitLine = (ArrayList<Integer>[]) Array.newInstance(ArrayList.class, gr + 1);
		for (int i = 0; i <= gr; i++)
			cellsByBitLine[i] = new ArrayList<Integer>();

		// fill in cellsByBitLine based on all cells and allowed b*pf
		for (int idx = 0; idx < numCells; idx++) {
			final Cell c = trimCells.get(idx);
			int b = c.getBits().intValue();
			int maxBspf = ((MAX_BITS - 1) / b) + 1;
			for (int bspf = 1; bspf <= maxBspf; bspf++) {
				int B = b * bspf;
				final int ki = (B - MIN_BITS) >> LOG_BITS_ROUND_UP;
				final int i = ki > gr ? gr : ki;
				cellsByBitLine[i].add(idx);
			}
		}

		final float[][] vals = new float[gr + 1][gc + 1];
		List<Future<Object>> futs = Utils.newArrList();
		for (int i = 0; i <= gr; i++) {
			final int tb = (i << LOG_BITS_ROUND_UP) + MIN_BITS;
			final float[] valsi = vals[i];
			final short[] gridi = grid[i];
			final List<Integer> cellIdxs = cellsByBitLine[i];
			futs.add(es.submit(new Callable<Object>() {
				public Object call() throws Exception {
					for (int k = 0; k < cellIdxs.size(); k++) {
						// Narrows to short, e.g. 40000 becomes -25536 and is restored by adding
						// 65536.
						final short idx = (short) cellIdxs.get(k).intValue();
						// indices are stored as unsigned shorts
						final Cell c = trimCells.get(idx < 0 ? idx + 65536
								: idx);
						final int w, b, p;
						if (pseudo) {
							w = c.getSubCellWords().getValue();
							b = c.getBits().getValue();
							p = c.getSubCellCount().getValue();
						} else {
							w = c.getWords().getValue();
							b = c.getBits().getValue();
							p = 1;
						}
						// only configs with mspf == 1 are considered
						int mspf = ((nb - 1) / p) + 1;
						if (mspf <= 1) {
							int bspf = ((tb - 1) / b) + 1;

							// upper bound on wspf
							int maxW;

							boolean wspfOnlyPot;
							// this is raw wspf, not multiplied by w yet
							switch (wspt) {
							case FREEFORM:
								maxW = ((MAX_WORDS - 1) / w) + 1;
								wspfOnlyPot = false;
								break;
							case NOWSP:
								maxW = 1;
								wspfOnlyPot = false;
								break;
							case POTWSP:
								if (Utils.isPowerOf2(w)) {
									maxW = ((MAX_WORDS - 1) / w) + 1;
									wspfOnlyPot = false;
								} else {
									maxW = Utils.nextPowerOf2(
											((MAX_WORDS - 1) / w) + 1);
									wspfOnlyPot = true;
								}
								break;
							default:
								throw new RuntimeException();
							}

							float v;
							switch (cf) {
							case AREA:
							case CELL_AREA:
								v = (float) (mspf * bspf * c.getArea().getNormalizedValue());
								break;
							case POWER:
							case STATIC_POWER:
								v = (float) (mspf * bspf * c.getStaticPower()
										.getNormalizedValue());
								break;
							default:
								v = -1;
							}
							float vp;
							switch (cf) {
							case POWER:
								vp = (float) c.getMaxDynamicPower()
										.getNormalizedValue();
								break;
							default:
								vp = 0;
							}

							for (int wspf = 1; wspf <= maxW;) {
								int W = w * wspf;
								float vbw = vp + v * wspf;
								final int kj = W >> LOG_WORDS_ROUND_UP;
								final int j = kj > gc ? gc : kj;
								// Float costs can tie or round differently from the double
								// version, so the chosen cells may differ from calcGrid.
								if (gridi[j] == -1 || vbw < valsi[j]) {
									gridi[j] = idx;
									valsi[j] = vbw;
								}
								if (wspfOnlyPot)
									wspf <<= 1;
								else
									wspf++;
							}
						}
					}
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

		walkGridLowMem(grid, vals);
		return grid;
	}

	/**
	 * 
	 * Walk down and to the right in the grid. Best choice: at the corner or the
	 * bottom dead or both, the current cell is the best choice Otherwise, move
	 * to the best of the bottom or right choices.
	 * 
	 * @param grid
	 * @param vals
	 */
	private static void walkGridLowMem(short[][] grid, float[][] vals) {
		final int gr = grid.length - 1;
		final int gc = grid[0].length - 1;
		for (int i = gr; i >= 0; i--) {
			for (int j = gc; j >= 0; j--) {
				short idxHere = grid[i][j];
				// we can't leave -1 for the grid
				// and even in invalid grid regions we want the best cell as
				// a base
				short idxRight = -1;
				short idxDown = -1;
				if (j < gc)
					idxRight = grid[i][j + 1];
				if (i < gr)
					idxDown = grid[i + 1][j];
				if (idxRight == -1 && idxDown == -1)
					continue;

				float minVal = Float.MAX_VALUE;
				short minidx = -1;
				if (idxRight != -1) {
					minVal = vals[i][j + 1];
					minidx = idxRight;
				}
				if (idxDown != -1) {
					float downVal = vals[i + 1][j];
					if (downVal < minVal) {
						minVal = downVal;
						minidx = idxDown;
					}
				}

				/*
				 * this check isn't needed if we don't allow going back up an
				 * invalid branch (and cells with no parent) since parents dont
				 * have as good of a value as children (corrolary of
				 * quadrangle inequality) but keeping he check in just in case
				 */
				if (idxHere == -1 || minVal < vals[i][j]) {
					grid[i][j] = minidx;
					vals[i][j] = minVal;
				}
			}
		}
	}
}

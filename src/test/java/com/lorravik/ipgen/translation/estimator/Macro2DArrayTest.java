package com.lorravik.ipgen.translation.estimator;

import static org.junit.Assert.assertEquals;

import com.lorravik.ipgen.ip.data.BankArrayCount;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.translation.estimator.EstimatorJsonTranslator.MacroRegistry;

import java.util.Arrays;

import org.junit.Test;

/**
 * Rows of a 2D macro array, which become the bank rows of TypeBank2DArray.
 */
public class Macro2DArrayTest {

	/**
	 * One tally is count copies of a single 32-bit macro that is words deep.
	 */
	private static MacroCount tally(int words, int count) {
		Macro m = new Macro();
		m.words = words;
		m.bits = 32;
		MacroCount mc = new MacroCount();
		mc.macro = m;
		mc.count = count;
		return mc;
	}

	/**
	 * rows times cols must equal the sum of the tally counts: 3 x 2 = 3 + 3 below.
	 */
	private static Macro2DArray array(int rows, int cols, MacroCount... tallies) {
		Macro2DArray a = new Macro2DArray();
		a.macroTallies = tallies;
		a.numRows = rows;
		a.numCols = cols;
		return a;
	}

	@Test
	public void cutsTalliesIntoRowsAndMergesEqualRows() {
		MacroRegistry reg = new MacroRegistry();
		// (A,3),(B,3) in rows of 2: [A x2], [A,B], [B x2].
		BankArrayCount[] rows = array(3, 2, tally(512, 3), tally(1024, 3)).getBank2DArray(reg);
		assertEquals(3, rows.length);
		assertEquals(Arrays.asList("bank0", "bank0"), rows[0].getBankList());
		assertEquals(Arrays.asList("bank0", "bank1"), rows[1].getBankList());
		assertEquals(Arrays.asList("bank1", "bank1"), rows[2].getBankList());
		// (A,4) in rows of 2: two equal rows make one entry with count 2.
		rows = array(2, 2, tally(512, 4)).getBank2DArray(reg);
		assertEquals(1, rows.length);
		assertEquals(2, rows[0].getCount().intValue());
		assertEquals(4, rows[0].getBankList().size());
	}

	@Test(expected = IpgenRuntimeException.class)
	public void rowCountMustMatch() {
		// Three rows of two need 6 macros, but only 4 are given.
		array(3, 2, tally(512, 4)).getBank2DArray(new MacroRegistry());
	}
}

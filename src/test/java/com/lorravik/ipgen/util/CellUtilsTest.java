/*
 * Checks getDWSNMap's width split: 70 gives 40+30, 526 sums to 526, and 590 throws.
 */
package com.lorravik.ipgen.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class CellUtilsTest {

	@Test
	public void dwsnMapRoundsUpToListedWidthAndCrops() {
		assertEquals(Arrays.asList(40, 30), CellUtils.getDWSNMap(70));
		assertEquals(Arrays.asList(72, 72, 64, 64, 64, 64, 64, 62), CellUtils.getDWSNMap(526));
	}

	@Test(expected = RuntimeException.class)
	public void widthsAbove576AreRefused() {
		CellUtils.getDWSNMap(590);
	}
}

/*
 * Overloads that forward to each strider's own getAllStrides, so the compile-time type of the
 * argument picks the list element type: BankCount, Bits, Words, WordsArray or Words2DArray. The
 * factory holds no state and adds no logic of its own.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.common.Words;

import java.util.List;

public final class StriderFactory {
	public RV<List<BankCount>> getAllStrides(BankCountStrider strider) {
		return strider.getAllStrides();
	}
	
	public RV<List<Bits>> getAllStrides(BitsStrider strider) {
		return strider.getAllStrides();
	}
	
	public RV<List<Words>> getAllStrides(WordsStrider strider) {
		return strider.getAllStrides();
	}

	public RV<List<WordsArray>> getAllStrides(WordsArrayStrider strider) {
		return strider.getAllStrides();
	}

	public RV<List<Words2DArray>> getAllStrides(Words2DArrayStrider strider) {
		return strider.getAllStrides();
	}
}

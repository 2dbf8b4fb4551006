/*
 * Describes a group whose layout is an array of BankArrayCount entries, repeated getCount() times.
 * It can give the full id list with repeats or only the distinct ids.
 */
package com.lorravik.ipgen.ip.data;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class TypeBank2DArray extends TypeGroup {

	private BankArrayCount[] bank2DArray;

	@SuppressWarnings("unused")
	private TypeBank2DArray() {
		super();
	}

	public TypeBank2DArray(String portCap, Integer words, Integer bits, Long freq, Integer count,
			BankArrayCount[] bank2DArray) {
		super(portCap, words, bits, freq, count);
		setBank2DArray(bank2DArray);
	}

	public BankArrayCount[] getBank2DArray() {
		return bank2DArray;
	}

	private void setBank2DArray(BankArrayCount[] bank2DArray) {
		this.bank2DArray = bank2DArray;
	}

	@Override
	public List<String> getAllBankIds() {
		List<String> ret = new LinkedList<>();
		for (int i = 0; i < getCount(); ++i) {
			// Each repetition appends every entry's bank list in array order. For example, a count
			// of 2 with entry lists [a, b] and [c] gives [a, b, c, a, b, c].
			for (int j = 0; j < bank2DArray.length; ++j) {
				ret.addAll(bank2DArray[j].getBankList());
			}
		}
		return ret;
	}

	@Override
	public HashSet<String> getUniqueBankIds() {
		HashSet<String> ids = new HashSet<>();
		for (int j = 0; j < bank2DArray.length; ++j) {
			// Each entry adds its ids into the shared set. The repetition count has no effect
			// here.
			bank2DArray[j].getUniqueBankIds(ids);
		}
		return ids;
	}

}

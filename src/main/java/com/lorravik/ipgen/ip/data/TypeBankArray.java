/*
 * Describes a group whose layout is an array of BankCount entries, repeated getCount() times. It
 * can give the full id list with repeats or only the distinct ids.
 */
package com.lorravik.ipgen.ip.data;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class TypeBankArray extends TypeGroup {

	private BankCount[] bankArray;

	@SuppressWarnings("unused")
	private TypeBankArray() {
		super();
	}

	public TypeBankArray(String portCap, Integer words, Integer bits, Long freq, Integer count, BankCount[] bankArray) {
		super(portCap, words, bits, freq, count);
		setBankArray(bankArray);
	}

	public BankCount[] getBankArray() {
		return bankArray;
	}

	private void setBankArray(BankCount[] bankArray) {
		this.bankArray = bankArray;
	}

	@Override
	@JsonIgnore
	public List<String> getAllBankIds() {
		List<String> ret = new LinkedList<>();
		for (int i = 0; i < getCount(); ++i) {
			for (int j = 0; j < bankArray.length; ++j) {
				// Each repetition appends every entry's bank list in array order, so the list size
				// is count times the sum of the entry list sizes.
				ret.addAll(bankArray[j].getBankList());
			}
		}
		return ret;
	}

	@Override
	@JsonIgnore
	public HashSet<String> getUniqueBankIds() {
		HashSet<String> ids = new HashSet<>();
		for (int j = 0; j < bankArray.length; ++j) {
			// Adds one id per entry, so entries that share an id collapse into a single element.
			ids.add(bankArray[j].getBankId());
		}
		return ids;
	}
}

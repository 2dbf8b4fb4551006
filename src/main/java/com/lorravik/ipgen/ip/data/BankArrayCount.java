/*
 * Holds a row of BankCount runs plus a repeat count, so a whole bank layout can be stored
 * compactly and expanded again. getBankList flattens the row count times, while getUniqueBankIds
 * gathers only the distinct ids and ignores both counts.
 */
package com.lorravik.ipgen.ip.data;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A row of banks repeated count times.
 */
public class BankArrayCount {

	private BankCount[] banks;
	private Integer count;

	/**
	 * No-argument constructor used for JSON deserialization; the fields are then filled through
	 * the private setters.
	 */
	@SuppressWarnings("unused")
	private BankArrayCount() {
	}

	public BankArrayCount(BankCount[] banks, Integer count) {
		setBanks(banks);
		setCount(count);
	}

	public BankCount[] getBanks() {
		return banks;
	}

	private void setBanks(BankCount[] banks) {
		this.banks = banks;
	}

	public Integer getCount() {
		return count;
	}

	private void setCount(Integer count) {
		this.count = count;
	}

	/**
	 * Raises the repeat by one. A null count fails when it is unboxed.
	 */
	public void incCount() {
		count++;
	}

	/**
	 * The ids of the row, in order, once per repeat.
	 */
	@JsonIgnore
	public List<String> getBankList() {
		// Example: runs [A×2, B×1] with count 2 give A A B A A B. A count of zero gives an empty
		// list.
		List<String> ret = new LinkedList<>();
		for (int i = 0; i < count; i++) {
			for (BankCount bc : banks) {
				ret.addAll(bc.getBankList());
			}
		}
		return ret;
	}

	/**
	 * Adds the ids to the set the caller passes in, so one set can collect ids across several
	 * rows. Repeated ids collapse in the set.
	 */
	public void getUniqueBankIds(HashSet<String> ids) {
		for (BankCount bc : banks) {
			ids.add(bc.getBankId());
		}
	}
}

/*
 * Records a run of identical bank ids as an id plus a count, for JSON storage. getBankList expands
 * the run again. Lombok equality compares both the id and the count.
 */
package com.lorravik.ipgen.ip.data;

import java.util.LinkedList;
import java.util.List;

import lombok.EqualsAndHashCode;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A run of count consecutive banks with the same bank id.
 */
@EqualsAndHashCode
public class BankCount {

	private String bankId;
	private Integer count;

	@SuppressWarnings("unused")
	private BankCount() {
	}

	public BankCount(String bankId, Integer count) {
		setBankId(bankId);
		setCount(count);
	}

	public String getBankId() {
		return bankId;
	}

	private void setBankId(String bankId) {
		this.bankId = bankId;
	}

	public Integer getCount() {
		return count;
	}

	private void setCount(Integer count) {
		this.count = count;
	}

	/**
	 * Extends the run by one bank. A null count fails when it is unboxed.
	 */
	public void incCount() {
		count++;
	}

	/**
	 * The bank id repeated count times.
	 */
	@JsonIgnore
	public List<String> getBankList() {
		// Example: id "A" with count 3 gives [A, A, A]. A count of zero gives an empty list.
		List<String> ret = new LinkedList<>();
		for (int i = 0; i < count; i++) {
			ret.add(bankId);
		}
		return ret;
	}
}

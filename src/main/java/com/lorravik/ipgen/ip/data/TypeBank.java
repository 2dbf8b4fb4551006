/*
 * Describes a group made of a single bank id repeated getCount() times.
 */
package com.lorravik.ipgen.ip.data;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class TypeBank extends TypeGroup {

	private String bankId;

	@SuppressWarnings("unused")
	private TypeBank() {
		super();
	}

	public TypeBank(String portCap, Integer words, Integer bits, Long freq, Integer count, String bankId) {
		super(portCap, words, bits, freq, count);
		setBankId(bankId);
	}

	public String getBankId() {
		return bankId;
	}

	private void setBankId(String bankId) {
		this.bankId = bankId;
	}

	@Override
	@JsonIgnore
	public List<String> getAllBankIds() {
		List<String> ret = new LinkedList<>();
		// The same id is added once per count. For example, a count of 3 gives [id, id, id], and
		// getNumMacros counts that as three macros.
		for (int i = 0; i < getCount(); i++) {
			ret.add(bankId);
		}
		return ret;
	}

	@Override
	@JsonIgnore
	public HashSet<String> getUniqueBankIds() {
		HashSet<String> ids = new HashSet<>();
		// The set always holds this one id, however large the count is.
		ids.add(bankId);
		return ids;
	}

}

/*
 * Holds a memory type's port capability, size, frequency and repeat count. JSON picks the subtype
 * from property "t" (bankId, bankArray or bank2DArray). Each subtype lists the bank ids it uses.
 * The aggregate queries look those ids up in the injected IpgenInput and take maxima over the
 * distinct banks, while getUniqueBank requires exactly one distinct bank. setMgi must therefore
 * run before any query that resolves a bank.
 */
package com.lorravik.ipgen.ip.data;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.translation.common.CustomTypeResolverBuilder;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.annotate.JsonTypeResolver;

/**
 * Each type stores a cell count and a bank parameterization
 */

@JsonTypeResolver(CustomTypeResolverBuilder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "t")
@JsonSubTypes({ @JsonSubTypes.Type(name = "bankId", value = TypeBank.class),
		@JsonSubTypes.Type(name = "bankArray", value = TypeBankArray.class),
		@JsonSubTypes.Type(name = "bank2DArray", value = TypeBank2DArray.class) })
public abstract class TypeGroup {
	private String portCap;
	private Integer words;
	private Integer bits;
	private Long freq;
	// Defaults to 1 only on the no-argument deserialization path; the public constructor
	// overwrites it with whatever it is given, including null.
	private Integer count = 1;
	// Not serialized. Every method that resolves bank ids through mgi.getBank depends on it having
	// been set.
	protected IpgenInput mgi; // injected

	@SuppressWarnings("unused")
	protected TypeGroup() {
	}

	public TypeGroup(String portCap, Integer words, Integer bits, Long freq, Integer count) {
		super();
		setPortCap(portCap);
		setWords(words);
		setBits(bits);
		setFreq(freq);
		setCount(count);
	}

	@JsonIgnore
	public PortCapability getPortCapability() {
		return PortCapability.portCap(getPortCap());
	}

	public String getPortCap() {
		return portCap;
	}

	public Integer getWords() {
		return words;
	}

	public Integer getBits() {
		return bits;
	}

	public Long getFreq(){
		return freq;
	}

	public Integer getCount() {
		return count;
	}

	private void setPortCap(String portCap) {
		this.portCap = portCap;
	}

	private void setWords(Integer words) {
		this.words = words;
	}

	private void setBits(Integer bits) {
		this.bits = bits;
	}

	private void setFreq(Long freq) {
		this.freq = freq;
	}

	private void setCount(Integer count) {
		this.count = count;
	}

	@JsonIgnore
	public abstract List<String> getAllBankIds();

	@JsonIgnore
	public abstract HashSet<String> getUniqueBankIds();

	@JsonIgnore
	public int getNumMacros() {
		// Counts repeated ids too, so this is the count times the number of ids in one layout.
		return this.getAllBankIds().size();
	}

	@JsonIgnore
	public int getMaxAddrWidth() {
		// Based on the largest word count among the distinct banks, not on the number of macros.
		return Utils.lg_nz(getMaxWordsPerBank());
	}

	@JsonIgnore
	public int getLatency() {
		// Takes the largest latency over the distinct banks only, since repeats cannot change a
		// maximum.
		int latency = Utils.maxFrom(new Utils.fn1<Integer,String>() {
			@Override
			public Integer invoke(String bankId) {
				return mgi.getBank(bankId).getLatency();
			} }, getUniqueBankIds()).intValue();
		return latency;
	}

	@JsonIgnore
	public int getMaxWordsPerBank() {
		return Utils.maxFrom(new Utils.fn1<Integer,String>() {
			@Override
			public Integer invoke(String bankId) {
				return mgi.getBank(bankId).getWords();
			} }, getUniqueBankIds()).intValue();
	}
	
	@JsonIgnore
	public int getMaxPhysicalWordsPerBank() {
		return Utils.maxFrom(new Utils.fn1<Integer,String>() {
			@Override
			public Integer invoke(String bankId) {
				return mgi.getBank(bankId).getPhysicalWords();
			} }, getUniqueBankIds()).intValue();
	}

	@JsonIgnore
	public int getMaxDataWidth() {
		return Utils.maxFrom(new Utils.fn1<Integer,String>() {
			@Override
			public Integer invoke(String bankId) {
				return mgi.getBank(bankId).getBits();
			} }, getUniqueBankIds()).intValue();
	}

	/**
	 * Port specification of the unique bank for the given emit type, with
	 * each port widened to the number of macros in this type.
	 */
	@JsonIgnore
	public List<PortSpec> getPortSpecification(EmitType emitType) {
		// getUniqueBank throws when the group mixes distinct banks. The EmitInput is built with a
		// null second argument.
		List<PortSpec> bankSpec = getUniqueBank().getMemLikeModule(new EmitInput(emitType, null)).ports
				.getPortSpecList();
		List<PortSpec> ret = new LinkedList<>();
		for (PortSpec ps : bankSpec) {
			ret.add(new PortSpec(ps, getNumMacros()));
		}
		return ret;
	}

	@JsonIgnore
	public void setMgi(IpgenInput mgi) {
		this.mgi = mgi;
	}

	@JsonIgnore
	public BankLike getUniqueBank() {
		HashSet<String> uniqueIds = getUniqueBankIds();
		// If there are no ids at all, the iterator's next() throws NoSuchElementException instead.
		if (uniqueIds.size() > 1) {
			throw new IpgenRuntimeException("A TYPE has two types of banks. Not supported yet.");
		}
		BankLike bank = mgi.getBank(uniqueIds.iterator().next());

		return bank;
	}

	@JsonIgnore
	public double getBlockingRefreshFreq() {
		return getUniqueBank().getRefreshFrequency();
	}

	@JsonIgnore
	public boolean hasSubpacking() {
		// hasBank passes this factor through from the inner bank, but SubPackedBank reports its
		// own.
		return getUniqueBank().getSubPackingFactor() > 1;
	}

	@JsonIgnore
	public boolean needsBankRefresh() {
		return getUniqueBank().hasBankRefresh();
	}

	@JsonIgnore
	public int getLogicalBanks() {
		// For example, 4 macros of a bank reporting 2 banks gives 8 logical banks.
		return getNumMacros() * getUniqueBank().getBanks();
	}
	
	public List<Cell> getCellsUsed() {
		List<Cell> ret = Utils.<Cell>newLinkedList();
		// Walks every id including repeats, so each macro's cells are counted once.
		for (String bankId : this.getAllBankIds()) {
			ret.addAll(mgi.getBank(bankId).getCellsUsed());
		}
		return ret;
	}
}

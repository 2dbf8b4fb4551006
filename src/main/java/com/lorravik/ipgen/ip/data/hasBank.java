/*
 * Base for banks that wrap one inner BankLike. Emit information and the IpgenInput are passed down
 * to the inner bank, with the level raised by one. Capability, refresh, latency and packing
 * queries are forwarded to the inner bank. Emit and MMEmit do nothing here, and subclasses supply
 * the module name and the instance multiplier.
 */
package com.lorravik.ipgen.ip.data;

import com.lorravik.estimator.common.RTLCapabilities;
import com.lorravik.ipgen.emit.session.SessionRunHolder;

import java.util.EnumSet;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public abstract class hasBank extends BankLike {

	private final BankLike bank;

	public hasBank(BankLike bank, String portCapability, int words, int banks, int bits, int latency, long frequency) {
		super(portCapability, words, banks, bits, latency,frequency);
		this.bank = bank;
	}

	@Override
	public void setEmitInfo(String path, String prefix, int level, SessionRunHolder.BankConfig bankConfig, AlgoParamSpec aps, RTLCapabilities.RTLCap rtlcap) {
		super.setEmitInfo(path, prefix, level, bankConfig, aps, rtlcap);
		// The inner bank gets level+1, so names built from the level differ between the wrapper
		// and its inner bank.
		bank.setEmitInfo(path, prefix, level+1, bankConfig, aps, rtlcap);
	}

	@Override
	public void Emit(EnumSet<EmitType> emitAs) {
	}

	@Override
	public void MMEmit(EnumSet<EmitType> emitAs) {
	}

	@JsonIgnore
	public abstract int getInstanceCountMultiplier();

	@JsonIgnore
	public abstract String getModuleName(EmitType emitType);

	@Override
	public PortSpec.GenPortSpec getGenPortSpec() {
		return bank.getGenPortSpec();
	}

	@Override
	@JsonIgnore
	public void setMgi(IpgenInput mgi) {
		super.setMgi(mgi);
		bank.setMgi(mgi);
	}

	@Override
	public boolean hasBitWritable() {
		return bank.hasBitWritable();
	}

	@Override
	public boolean hasBankRefresh() {
		return bank.hasBankRefresh();
	}

	@Override
	public boolean hasBlockingRefresh() {
		return bank.hasBlockingRefresh();
	}

	@Override
	public Number getNumRefreshBanks() {
		return bank.getNumRefreshBanks();
	}

	@Override
	public Number getPADRW() {
		return bank.getPADRW();
	}

	@Override
	public double getRefreshFrequency() {
		return bank.getRefreshFrequency();
	}

	@Override
	public int getSubPackingFactor() {
		return bank.getSubPackingFactor();
	}

	@Override
	public int getPhysicalWords() {
		return bank.getPhysicalWords();
	}

	@Override
	public Number getMMDWSNW() {
		return bank.getMMDWSNW();
	}

	@Override
	public List<Integer> getRawDWSNMap() {
		// Returns the inner bank's getDWSNMap result.
		return bank.getDWSNMap();
	}

	@Override
	public int getFlopmem() {
		return bank.getFlopmem();
	}

	@Override
	public int getFlopcmd() {
		return bank.getFlopcmd();
	}

	@Override
	public int getLatency() {
		// Subclasses' getExpectedLatency calls this, so it reports the inner bank's latency rather
		// than the latency passed to the constructor.
		return bank.getLatency();
	}

	@Override
	public int getWSPFactor() {
		return bank.getWSPFactor();
	}

	@Override
	public int getBSPFactor() {
		return bank.getBSPFactor();
	}

	@Override
	public boolean needsBlockingRefresh() {
		// Follows hasBankRefresh, which is itself forwarded, rather than the inner bank's
		// needsBlockingRefresh.
		return hasBankRefresh();
	}

	public BankLike getBank() {
		return bank;
	}

}

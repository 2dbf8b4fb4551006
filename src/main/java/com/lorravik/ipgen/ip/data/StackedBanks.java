/*
 * Presents a list of sub-banks as one BankLike whose words are split across them. CheckSanity
 * demands a non-empty list where each sub-bank has the same port capability, sub-bank count,
 * latency and bit-writable setting as the stack, at least its bits, and words that sum to the
 * stack's total. setMgi and setEmitInfo push their settings down to every sub-bank, the latter one
 * level deeper. Hardware comes from StackedBankModule and the MMBankWrapper; Emit and MMEmit do
 * nothing, and most sizing overrides return fixed neutral values such as no refresh and packing
 * factors of 1.
 */
package com.lorravik.ipgen.ip.data;

import com.lorravik.estimator.common.RTLCapabilities;
import com.lorravik.ipgen.emit.session.SessionRunHolder;
import com.lorravik.ipgen.ip.module.BankLikeModule;
import com.lorravik.ipgen.ip.module.BaseMemoryModule;
import com.lorravik.ipgen.ip.module.MMBankWrapper;
import com.lorravik.ipgen.ip.module.MemLikeModule;
import com.lorravik.ipgen.ip.module.StackedBankModule;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class StackedBanks extends BankLike {
	private final List<BankLike> bankList;
	public StackedBanks(String portCapability,int words,int banks,int bits,int latency,long frequency,List<BankLike> bankList) {
		super( portCapability, words, banks, bits,latency,frequency);
		this.bankList=bankList;
	}

	@Override
	public void CheckSanity(){
		// Checked first so the loop and hasBitWritable's get(0) never see an empty list.
		if(this.bankList.isEmpty()) throw new IpgenRuntimeException("List of banks is empty");

		int totalWords=0;
		
		for(BankLike b: bankList){
			if(!b.getPortCapability().equals(this.getPortCapability())) throw new IpgenRuntimeException("Port Cap mismatch.");
			if(b.getBanks() != this.getBanks()) throw new IpgenRuntimeException("Sub Bank Mismatch");
			// Wider sub-banks are accepted; e.g. a 40-bit sub-bank passes in a 32-bit stack, a
			// 16-bit one throws.
			if(b.getBits() < this.getBits()) throw new IpgenRuntimeException("Not enough bits");
			if(b.getLatency() != this.getLatency()) throw new IpgenRuntimeException("Latency Mismatch");
			if(b.hasBitWritable() != this.hasBitWritable()) throw new IpgenRuntimeException("BitWritable mismatch");
			totalWords+=b.getWords();
		}
		
		// e.g. a 1024-word stack passes with sub-banks of 512 and 512 but throws with 512 and 256.
		if(totalWords != this.getWords()){
			throw new IpgenRuntimeException("Word count mismatch");
		}
	}

	@Override
	public BaseMemoryModule getBankModuleNoWrap(EmitInput emitInput) {
		// The sub-bank list and mgi go straight to the module; the name adds "_sb" to the prefix.
		return new StackedBankModule(path, prefix+"_sb" , this, emitInput.getEmitType(), getBankList(),mgi);
	}
	
	@Override
	@JsonIgnore
	public void setMgi(IpgenInput mgi) {
		super.setMgi(mgi);
		for(BankLike bank: this.bankList ) {
			bank.setMgi(mgi);
		}
	}

	@Override
	public void setEmitInfo(String path, String prefix, int level, SessionRunHolder.BankConfig bankConfig,
			AlgoParamSpec aps, RTLCapabilities.RTLCap rtlcap) {
		super.setEmitInfo(path, prefix, level, bankConfig, aps, rtlcap);
		for(BankLike bank: this.bankList ) {
			// Children keep the same path and prefix and differ only by level.
			bank.setEmitInfo(path, prefix, level+1, bankConfig, aps,rtlcap);
		}
	}
	
	@Override
	public void Emit(EnumSet<EmitType> emitAs) {
	}

	@Override
	public void MMEmit(EnumSet<EmitType> emitAs) {}

	@Override
	public List<Cell> getCellsUsed() {
		// Concatenates each sub-bank's cells in list order, duplicates kept; PortSpec uses the
		// size as its cell count.
		List<Cell> ret = new LinkedList<>();
		for(BankLike b: bankList) {
			ret.addAll(b.getCellsUsed());
		}
		return ret;
	}

	@Override
	public int getFlopmem() {
		return 0;
	}

	@Override
	public Number getMMInstanceCount() {
		// Makes a PortSpec built with useMM count this stack as a single instance.
		return 1;
	}

	@Override
	public Number getMMAW() {
		return getAW();
	}

	@Override
	public Number getMMBits() {
		return getBits();
	}

	@Override
	public MemLikeModule getMemLikeModule(EmitInput emitInput) {
		// e.g. prefix "m" at level 2 gives the name "m_2_wrap".
		return new MMBankWrapper(super.path, super.prefix+"_"+super.level+"_wrap", emitInput, this);
	}

	@Override
	public int getExpectedWords() {
		return getWords();
	}

	@Override
	public int getExpectedBits() {
		return getBits();
	}

	@Override
	public int getExpectedLatency() {
		return getLatency();
	}

	@Override
	public PortSpec.GenPortSpec getGenPortSpec() {
		return new PortSpec.GenPortSpec(
				false,
				false,
				false, 
				false, 
				false, 
				false
				);
	}

	@Override
	public boolean hasBitWritable() {
		// The first sub-bank stands for all; CheckSanity rejects any sub-bank whose setting
		// differs from it.
		return this.bankList.get(0).hasBitWritable();
	}

	@Override
	public boolean hasBankRefresh() {
		return false;
	}

	@Override
	public boolean hasBlockingRefresh() {
		return false;
	}

	@Override
	public Number getNumRefreshBanks() {
		return 0;
	}

	@Override
	public Number getPADRW() {
		return 0;
	}

	@Override
	public double getRefreshFrequency() {
		return 0;
	}

	@Override
	public int getSubPackingFactor() {
		return 1;
	}
	@Override
	public int getWSPFactor() {
		return 1;
	}
	

	@Override
	public int getBSPFactor() {
		return 1;
	}

	@Override
	public int getPhysicalWords() {
		return getWords();
	}

	@Override
	public int getMMBankAW() {
		return getBankAW();
	}

	@Override
	public Number getMMDWSNW() {
		return 0;
	}

	@Override
	public List<Integer> getRawDWSNMap() {
		return new LinkedList<>();
	}

	@Override
	public boolean needsBlockingRefresh() {
		// Always false, since hasBankRefresh is fixed false here.
		return hasBankRefresh();
	}

	@Override
	public int getFlopcmd() {
		return 0;
	}

	@Override
	public BankLikeModule getCoreBankModule(EmitType emitType, PortSpec portSpec, PortCollection portCollection, int index) {
		// Throws for every call.
		throw new RuntimeException("Not supported");
	}
	public List<BankLike> getBankList() {
		return bankList;
	}

}

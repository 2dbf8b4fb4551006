/*
 * Presents an inner bank as a sub-packed bank. Most size and memory-map queries are passed through
 * to the wrapped bank, while the sub-packing factor is kept here. Memory-like modules and core
 * bank modules are built around this wrapper, and the core module also wraps the inner bank's own
 * core module. Asking for an unwrapped bank module always throws.
 */
package com.lorravik.ipgen.ip.data;

import com.lorravik.ipgen.ip.core.CoreSubPackedModule;
import com.lorravik.ipgen.ip.module.BankLikeModule;
import com.lorravik.ipgen.ip.module.BaseMemoryModule;
import com.lorravik.ipgen.ip.module.MemLikeModule;
import com.lorravik.ipgen.ip.module.SubPackedModule;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.List;

public class SubPackedBank extends hasBank {

	private final int subpf;
	public SubPackedBank(BankLike bank, int subpf,
			String portCapability, int words, int banks, int bits, int latency, long frequency) {
		super(bank,portCapability, words, banks, bits, latency, frequency);
		this.subpf = subpf;		
	}

	@Override
	public BaseMemoryModule getBankModuleNoWrap(EmitInput emitInput) {
		// Always throws, so this class can only be emitted through getMemLikeModule or
		// getCoreBankModule.
		throw new IpgenRuntimeException("No subpacking supported.");
	}

	@Override
	public int getInstanceCountMultiplier() {
		return 1;
	}

	@Override
	public String getModuleName(EmitType emitType) {
		return prefix + "_subp" + emitType.getSuffix();
	}

	@Override
	public List<Cell> getCellsUsed() {
		return getBank().getCellsUsed();
	}

	@Override
	public void CheckSanity() {
		// hasBitWritable is forwarded by hasBank, so this checks that the inner bank reports
		// bit-writable cells.
		if (!hasBitWritable())
			throw new IpgenRuntimeException("No bit-writable cell found. Cannot continue.");
	}

	@Override
	public Number getMMInstanceCount() {
		// The multiplier is fixed at 1, so this is the inner bank's instance count truncated to an
		// int.
		return getBank().getMMInstanceCount().intValue() * getInstanceCountMultiplier();
	}

	@Override
	public Number getMMAW() {
		return getBank().getMMAW();
	}

	@Override
	public Number getMMBits() {
		return getBank().getMMBits();
	}

	@Override
	public MemLikeModule getMemLikeModule(EmitInput emitInput) {		
		return new SubPackedModule(path, getModuleName(emitInput.getEmitType()), emitInput.getEmitType(),
				AbstractPortBus.PD.Mem, this);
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
	public int getSubPackingFactor() {
		// Returns this wrapper's own factor rather than forwarding it the way hasBank does, so
		// TypeGroup.hasSubpacking sees a value above 1 when subpf is greater than 1.
		return subpf;
	}

	@Override
	public int getMMBankAW() {
		return getBank().getMMBankAW();
	}

	@Override
	public BankLikeModule getCoreBankModule(EmitType emitType, PortSpec portSpec, PortCollection portCollection, int index) {		
		// The name uses the prefix and level given by setEmitInfo. The inner core module is built
		// with the same index, one per wrapper.
		return new CoreSubPackedModule(
				prefix + "_" + level + "_sub", 
				this, 
				emitType,
				getBank().getCoreBankModule(emitType,portSpec,portCollection,index)
				);
	}

	public int getSubpf() {
		return subpf;
	}

	
}

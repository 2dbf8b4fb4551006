/*
 * Presents an inner bank as word-side packed by a factor of wspf. In effect the bank is built from
 * wspf copies of the inner bank, which shows up in cell usage and in the core bank modules. When
 * the bank config is experimental, memory-map values come from the inner bank and instance counts
 * scale by wspf. Otherwise this bank's own width and address size are used, behind an
 * MMBankWrapper.
 */
package com.lorravik.ipgen.ip.data;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.core.CorePotWspModule;
import com.lorravik.ipgen.ip.module.BankLikeModule;
import com.lorravik.ipgen.ip.module.BankMMModule;
import com.lorravik.ipgen.ip.module.BaseMemoryModule;
import com.lorravik.ipgen.ip.module.MMBankWrapper;
import com.lorravik.ipgen.ip.module.MemLikeModule;
import com.lorravik.ipgen.ip.module.PotWSP;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.LinkedList;
import java.util.List;

public class WordSidePacked extends hasBank {

	private final int wspf;

	public WordSidePacked(BankLike bank, int wspf, String portCapability, int words, int banks, int bits, int latency, long frequency) {
		super(bank,portCapability, words, banks, bits, latency, frequency);
		this.wspf = wspf;		
	}

	@Override
	public String getModuleName(EmitType emitType) {
		return prefix + "_wsp" + emitType.getSuffix();
	}

	@Override
	public BaseMemoryModule getBankModuleNoWrap(EmitInput emitInput) {		 
		// Builds the unwrapped module with the "_wsp" suffix, passing both the inner bank and mgi
		// along.
		return new PotWSP(path, prefix + "_wsp", this, emitInput.getEmitType(), getBank(), mgi);
	}

	@Override
	public List<Cell> getCellsUsed() {
		List<Cell> ret = Utils.<Cell>newLinkedList();
		// The inner bank's cells are repeated wspf times. For example, a factor of 4 over an inner
		// bank using 2 cells gives 8 entries.
		for(int i = 0; i < wspf; ++i) {
			ret.addAll(getBank().getCellsUsed());
		}
		return ret;
	}

	@Override
	public void CheckSanity() {
		// Throws only when neither wspf nor the inner word count is a power of two. For example, a
		// factor of 3 over 1024 inner words passes.
		if (!Utils.isPowerOf2(wspf) && !Utils.isPowerOf2(getBank().getWords())) {
			throw new IpgenRuntimeException("Only POTWSP is supported.");
		}
	}

	@Override
	public int getInstanceCountMultiplier() {
		// In experimental mode one inner instance is counted per packed copy; otherwise the
		// multiplier is 1.
		if (getBankConfig().isExperimental()) {
			return wspf;
		}
		return 1;
	}

	@Override
	public Number getMMInstanceCount() {
		return getBank().getMMInstanceCount().intValue() * getInstanceCountMultiplier();
	}

	@Override
	public Number getMMAW() {
		// Experimental mode reports the inner bank's address width; otherwise it uses this bank's
		// getAW().
		if (getBankConfig().isExperimental()) {
			return getBank().getMMAW().intValue();
		}
		return getAW();
	}

	@Override
	public Number getMMBits() {
		if (getBankConfig().isExperimental()) {
			return getBank().getMMBits().intValue();
		}
		return getBits();
	}

	@Override
	public int getMMBankAW() {
		if (getBankConfig().isExperimental()) {
			return getBank().getMMBankAW();
		}
		return getBankAW();
	}

	@Override
	public MemLikeModule getMemLikeModule(EmitInput emitInput) {
		// Experimental mode builds a BankMMModule named by getModuleName. Otherwise it builds an
		// MMBankWrapper named prefix_level_wrap.
		if (getBankConfig().isExperimental()) {
			return new BankMMModule(
					path, getModuleName(emitInput.getEmitType()),
					emitInput.getEmitType(), AbstractPortBus.PD.Mem, this
					);
		}
		return new MMBankWrapper(path,prefix + "_" + level + "_wrap", emitInput, this);		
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
	public int getWSPFactor() {
		// Overrides hasBank's forwarding so that this wrapper's own factor is reported.
		return wspf;
	}

	@Override
	public BankLikeModule getCoreBankModule(EmitType emitType, PortSpec portSpec, PortCollection portCollection, int index) {		
		List<BankLikeModule> blm = new LinkedList<>();
		for (int i = 0; i < wspf; ++i) {
			// The inner modules get consecutive indices. For example, an outer index of 2 with a
			// factor of 4 gives 8, 9, 10 and 11, so sibling wrappers never reuse an index.
			blm.add(getBank().getCoreBankModule(emitType, portSpec, portCollection, index * wspf + i));
		}
		return new CorePotWspModule("cwsp", 
				this, 
				emitType,
				blm	);
	}

	public int getWspf() {
		return wspf;
	}	

}

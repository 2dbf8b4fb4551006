/*
 * Wraps another BankLike and records a multiplication factor for it. Memory-map queries (cells
 * used, instance count, address width, bits and bank address width) are forwarded to the wrapped
 * bank. Expected words, bits and latency come from this object's own constructor values. Its core
 * bank module is a PortFlipper, and its memory-like module is a BankMMModule on the memory port
 * direction.
 */
package com.lorravik.ipgen.ip.data;

import com.lorravik.ipgen.ip.core.PortFlipper;
import com.lorravik.ipgen.ip.module.BankLikeModule;
import com.lorravik.ipgen.ip.module.BankMMModule;
import com.lorravik.ipgen.ip.module.BaseMemoryModule;
import com.lorravik.ipgen.ip.module.MemLikeModule;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.List;

public class FMul extends hasBank {
    /**
     * Set once in the constructor and exposed through getFmulFactor; no other method shown here
     * reads it.
     */
    private final int fmulFactor;
    public FMul(BankLike bank, int fmulFactor, String portCapability, int words, int banks, int bits, int latency, long frequency) {
        super(bank, portCapability, words, banks, bits, latency, frequency);
        this.fmulFactor = fmulFactor;
    }

    @Override
    public BaseMemoryModule getBankModuleNoWrap(EmitInput emitInput) {
        return null;
    }

    @Override
    public List<Cell> getCellsUsed() {
        return getBank().getCellsUsed();
    }

    @Override
    public int getInstanceCountMultiplier() {
        return 1;
    }

    @Override
    public String getModuleName(EmitType emitType) {
        return null;
    }

    @Override
    public void CheckSanity() {
        throw new IpgenRuntimeException("Not Supported");
    }

    @Override
    public Number getMMInstanceCount() {
        // Converts the wrapped bank's Number to int, so a wider or fractional count is narrowed.
        return getBank().getMMInstanceCount().intValue();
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
        return new BankMMModule(path, getModuleName(emitInput.getEmitType()), emitInput.getEmitType(), AbstractPortBus.PD.Mem, this);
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
    public int getMMBankAW() {
        return getBank().getMMBankAW();
    }

    @Override
    public BankLikeModule getCoreBankModule(EmitType emitType, PortSpec ps, PortCollection port, int index) {
        // The instance name is built as prefix_level_fmul_flip; for example, prefix "m" at level 2
        // gives "m_2_fmul_flip". The PortSpec argument is not used.
        return new PortFlipper(prefix + "_" + level + "_fmul_flip", this, port, index, emitType);
    }

    public int getFmulFactor() {
        return fmulFactor;
    }
}

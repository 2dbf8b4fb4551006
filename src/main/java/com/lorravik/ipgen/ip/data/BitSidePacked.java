/*
 * A bank made of bspf copies of one inner bank, with its expected bit width given directly. Cell
 * lists and DWSN maps repeat the inner bank's once per copy, and each copy gets its own core
 * module. In experimental mode the memory-model figures pass through from the inner bank and the
 * instance count is multiplied by bspf. Otherwise this bank reports its own expected widths and
 * multiplies by 1.
 */
package com.lorravik.ipgen.ip.data;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.core.CoreBSPModule;
import com.lorravik.ipgen.ip.module.BankLikeModule;
import com.lorravik.ipgen.ip.module.BankMMModule;
import com.lorravik.ipgen.ip.module.BaseMemoryModule;
import com.lorravik.ipgen.ip.module.BitSuperPacked;
import com.lorravik.ipgen.ip.module.MMBankWrapper;
import com.lorravik.ipgen.ip.module.MemLikeModule;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.LinkedList;
import java.util.List;

public class BitSidePacked extends hasBank
{
    /**
     * Number of copies of the inner bank. It is used directly as a loop count, so zero gives empty
     * lists and no core submodules.
     */
    private final int bspf;
    /**
     * Stored separately rather than derived from bits, and returned by getExpectedBits for the
     * width check in getBankModule.
     */
    private final int expectedBits;
    public BitSidePacked(BankLike bank, int bspf, String portCapability, int words, int banks, int bits, int expectedBits, int latency, long frequency)
    {
        super(bank, portCapability, words, banks, bits, latency, frequency);
        this.bspf = bspf;
        this.expectedBits = expectedBits;
    }
    @Override
    public BaseMemoryModule getBankModuleNoWrap(EmitInput emitType)
    {
        return new BitSuperPacked(path, prefix + "_" + level + "_bsp", this, emitType.getEmitType(), getBank());
    }
    @Override
    public List<Cell> getCellsUsed()
    {
        List<Cell> ret = Utils.newLinkedList();
        // The result holds bspf times the inner bank's cells, with duplicates. Example: bspf 2
        // over one cell gives two entries.
        for (int i = 0; i < bspf; i++)
            ret.addAll(getBank().getCellsUsed());
        return ret;
    }
    @Override
    public String getModuleName(EmitType emitType)
    {
        return prefix + "_bsp" + emitType.getSuffix();
    }
    /**
     * No checks at this level, and the inner bank's CheckSanity is not called from here.
     */
    @Override
    public void CheckSanity()
    {
    }
    @Override
    public int getInstanceCountMultiplier()
    {
        // Non-experimental mode counts the copies as one instance, so getMMInstanceCount equals
        // the inner count.
        if (getBankConfig().isExperimental())
            return bspf;
        return 1;
    }
    @Override
    public Number getMMInstanceCount()
    {
        return getBank().getMMInstanceCount().intValue() * getInstanceCountMultiplier();
    }
    @Override
    public Number getMMAW()
    {
        // The same experimental switch governs width, bits, bank width and getMemLikeModule, so
        // they stay consistent with each other.
        if (getBankConfig().isExperimental())
            return getBank().getMMAW().intValue();
        return getExpectedAW();
    }
    @Override
    public Number getMMBits()
    {
        if (getBankConfig().isExperimental())
            return getBank().getMMBits().intValue();
        return getExpectedBits();
    }
    @Override
    public int getMMBankAW()
    {
        if (getBankConfig().isExperimental())
            return getBank().getMMBankAW();
        return getExpectedBankAW();
    }
    @Override
    public MemLikeModule getMemLikeModule(EmitInput emitType)
    {
        if (getBankConfig().isExperimental())
            return new BankMMModule(path, getModuleName(emitType.getEmitType()), emitType.getEmitType(), AbstractPortBus.PD.Mem, this);
        return new MMBankWrapper(path, prefix + "_" + level + "_wrap", emitType, this);
    }
    @Override
    public Number getMMDWSNW()
    {
        // DWSN width grows with the copies: bspf 2 over an inner width of 3 gives 6.
        return bspf * getBank().getMMDWSNW().intValue();
    }
    @Override
    public int getExpectedWords()
    {
        return getWords();
    }
    @Override
    public int getExpectedLatency()
    {
        return getLatency();
    }
    @Override
    public List<Integer> getRawDWSNMap()
    {
    	List<Integer> ret = new LinkedList<>();
        for (int i = 0; i < bspf; i++)
          ret.addAll(getBank().getDWSNMap());
        return ret;
    }
    @Override
    public BankLikeModule getCoreBankModule(EmitType emitType, PortSpec portSpec, PortCollection portCollection, int index)
    {
    	List<BankLikeModule> blm = new LinkedList<>();
    	// Copy i of outer index n uses inner index n·bspf+i. With bspf 4, index 1 maps to 4
    	// through 7, so copies never share an index.
    	for (int i = 0; i <bspf; i++)
    		blm.add(getBank().getCoreBankModule(emitType, portSpec, portCollection, index * bspf + i));
        return new CoreBSPModule("cbsp", this, emitType, blm);
    }
    @Override
    public int getBSPFactor()
    {
        return bspf;
    }
	public int getBspf()
	{
		return bspf;
	}
	@Override
	public int getExpectedBits()
	{
		return expectedBits;
	}
}

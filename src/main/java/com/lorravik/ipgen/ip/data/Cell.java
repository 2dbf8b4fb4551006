/*
 * A leaf bank backed by one library cell, looked up by name or passed in. It reports itself as the
 * only cell used, with an instance count and packing factors of 1. Refresh, bit-write, DWSN and
 * physical-word details come from the library cell through CellUtils and RefreshUtils. Its module
 * is a CellWrapper, wrapped again in CellDbgWrap when the input has a debug port.
 */
package com.lorravik.ipgen.ip.data;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.RefreshUtils;
import com.lorravik.ipgen.ip.core.PortFlipper;
import com.lorravik.ipgen.ip.module.BankLikeModule;
import com.lorravik.ipgen.ip.module.BaseMemoryModule;
import com.lorravik.ipgen.ip.module.CellDbgWrap;
import com.lorravik.ipgen.ip.module.CellWrapper;
import com.lorravik.ipgen.ip.module.MMBankWrapper;
import com.lorravik.ipgen.ip.module.MemLikeModule;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.util.CellUtils;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.EnumSet;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Cell extends BankLike
{
    private final String memoirName;
    /**
     * The library cell is not serialized; the first constructor looks it up again from memoirName.
     */
    @JsonIgnore private final com.lorravik.estimator.common.Cell cell;
    private final int flopmem;
    private final int flopcmd;
    public Cell(String memoirName, String portCapability, int words, int banks, int bits, int latency, long frequency, int flopmem, int flopcmd)
    {
        super(portCapability, words, banks, bits, latency, frequency);
        this.memoirName = memoirName;
        cell = LibraryManagerConnector.instance().retrieveCell(memoirName);
        this.flopmem = flopmem;
        this.flopcmd = flopcmd;
    }
    public Cell(String memoirName, String portCapability, int words, int banks, int bits, int latency, long frequency, int flopmem, int flopcmd, com.lorravik.estimator.common.Cell c)
    {
        super(portCapability, words, banks, bits, latency, frequency);
        this.memoirName = memoirName;
        this.cell = c;
        this.flopmem = flopmem;
        this.flopcmd = flopcmd;
    }
    @Override
    public BaseMemoryModule getBankModuleNoWrap(EmitInput emitType)
    {
        BaseMemoryModule ret = new CellWrapper(path, prefix + "_" + level + "_cell", this, emitType.getEmitType());
        // The debug wrapper encloses the cell wrapper, so getBankModule checks the outer module.
        if (hasDbgPort())
            ret = new CellDbgWrap(path, prefix + "_" + level + "_dbg", this, emitType, ret);
        return ret;
    }
    @Override
    public List<Cell> getCellsUsed()
    {
        return Utils.linkedList(this);
    }
    /**
     * Subtracts the flop stages unless the memory models handle flops. Example: latency 4 with
     * flopmem 1 and flopcmd 1 gives 2. Because getExpectedLatency calls this, mgi must be set
     * before any module check.
     */
    @Override
    public int getLatency()
    {
        if (getMgi().memoryModelsHandleFlops())
            return super.getLatency();
        return super.getLatency() - flopmem - flopcmd;
    }
    /**
     * Emit and MMEmit do nothing for a single cell.
     */
    @Override
    public void Emit(EnumSet<EmitType> emitAs)
    {
    }
    @Override
    public void MMEmit(EnumSet<EmitType> emitAs)
    {
    }
    @Override
    public Number getMMInstanceCount()
    {
        return 1;
    }
    @Override
    public Number getMMAW()
    {
        return getAW();
    }
    @Override
    public Number getMMBits()
    {
        return getBits();
    }
    @Override
    public MemLikeModule getMemLikeModule(EmitInput emitType)
    {
        return new MMBankWrapper(path, prefix + "_" + level + "_cell", emitType, this);
    }
    /**
     * The library cell must hold at least words × banks of this bank. For example, 256 words in 4
     * banks need at least 1024. The PC_1RW2p adjustment keeps this product when banks is even.
     */
    @Override
    public void CheckSanity()
    {
        if (cell.getWords().intValue() < (getWords() * getBanks()))
            throw new IpgenRuntimeException("Cell does not have required words. Might be cause of POTWSP.");
    }
    @Override
    public int getExpectedWords()
    {
        return getWords();
    }
    @Override
    public int getExpectedBits()
    {
        return getBits();
    }
    @Override
    public int getExpectedLatency()
    {
        return getLatency();
    }
    @Override
    public PortSpec.GenPortSpec getGenPortSpec()
    {
        return PortSpec.GenPortSpec.fromCell(getCell());
    }
    @Override
    public boolean hasBitWritable()
    {
        return CellUtils.hasBitWritable(cell);
    }
    @Override
    public boolean hasBankRefresh()
    {
        return CellUtils.hasBankRefresh(getCell());
    }
    /**
     * Always false, while needsBlockingRefresh below follows the cell's bank-refresh support.
     */
    @Override
    public boolean hasBlockingRefresh()
    {
        return false;
    }
    @Override
    public Number getNumRefreshBanks()
    {
        return RefreshUtils.getNumRefreshBanks(cell);
    }
    /**
     * A single cell has no PADRW width and reports a refresh frequency of zero.
     */
    @Override
    public Number getPADRW()
    {
        return 0;
    }
    @Override
    public double getRefreshFrequency()
    {
        return 0;
    }
    @Override
    public int getSubPackingFactor()
    {
        return 1;
    }
    @Override
    public int getPhysicalWords()
    {
        return CellUtils.getPhysicalWordsPerBank(cell);
    }
    @Override
    public int getMMBankAW()
    {
        return getBankAW();
    }
    @Override
    public Number getMMDWSNW()
    {
        return CellUtils.getDWSNWidth(cell);
    }
    @Override
    public List<Integer> getRawDWSNMap()
    {
        return CellUtils.getDWSNMap(getCell().getBits().intValue());
    }
    @Override
    public int getWSPFactor()
    {
        return 1;
    }
    @Override
    public int getBSPFactor()
    {
        return 1;
    }
    @Override
    public boolean needsBlockingRefresh()
    {
        return hasBankRefresh();
    }
	/**
	 * True when the library cell's name begins with the "Smurf_" prefix.
	 */
	public boolean isSmurf()
	{
		return cell.getName().startsWith("Smurf_");
	}
    @Override
    public BankLikeModule getCoreBankModule(EmitType emitType, PortSpec ps, PortCollection port, int index)
    {
        return new PortFlipper(prefix + "_" + level + "_cell_flip", this, port, index, emitType);
    }
	public String getMemoirName()
	{
		return memoirName;
	}
	public com.lorravik.estimator.common.Cell getCell()
	{
		return cell;
	}
	@Override
	public int getFlopmem()
	{
		return flopmem;
	}
	@Override
	public int getFlopcmd()
	{
		return flopcmd;
	}
}

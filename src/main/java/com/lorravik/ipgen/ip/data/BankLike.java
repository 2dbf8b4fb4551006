/*
 * Describes one memory bank: its geometry, latency and port capability, read from JSON where the
 * "t" property picks the concrete subclass. The constructor fixes the raw geometry; setMgi and
 * setEmitInfo supply the emit context later, and most emit and debug methods dereference it.
 * getBankModule asks the subclass for its module and checks it against what this bank expects. If
 * the module offers more, it is wrapped in a BankWrapper; if it offers less, an error is thrown.
 * EmitBankLike emits that module, and also a simulation module when the bank is at level 0.
 */
package com.lorravik.ipgen.ip.data;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.RTLCapabilities;
import com.lorravik.estimator.common.RefreshUtils;
import com.lorravik.ipgen.emit.session.SessionRunHolder;
import com.lorravik.ipgen.ip.module.BankLikeModule;
import com.lorravik.ipgen.ip.module.BankWrapper;
import com.lorravik.ipgen.ip.module.BaseMemoryModule;
import com.lorravik.ipgen.ip.module.MemLikeModule;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.translation.common.CustomTypeResolverBuilder;
import com.lorravik.ipgen.util.CellUtils;
import com.lorravik.ipgen.util.ModuleUtils;
import com.lorravik.ipgen.verilog.base.Module;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.annotate.JsonTypeResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The names in JsonSubTypes are the accepted values of "t". A subclass missing from this list
 * cannot be read from JSON through BankLike.
 */
@JsonTypeResolver(CustomTypeResolverBuilder.class)
@JsonTypeInfo(
		use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.PROPERTY,
		property = "t"
		)
@JsonSubTypes({
	@JsonSubTypes.Type(value = Cell.class, name = "memoirName"),
	@JsonSubTypes.Type(value = IP.class, name = "algo"),
	@JsonSubTypes.Type(value = WordSidePacked.class, name = "wspf"),
	@JsonSubTypes.Type(value = BitSidePacked.class, name = "bspf"),
    @JsonSubTypes.Type(value = HetroSuperPacked.class, name = "bank1"),
    @JsonSubTypes.Type(value = SubPackedBank.class, name = "subpf"),
    @JsonSubTypes.Type(value = FMul.class, name = "fmulFactor"),
})
public abstract class BankLike
{
    protected static final Logger L = LoggerFactory.getLogger(BankLike.class);
    // Kept as the raw string; getPortCap parses it each time it is needed.
    protected final String portCapability;
    // Raw values from the constructor. Read words and banks through getWords and getBanks, which
    // may adjust them.
    private final int words;
    private final int banks;
    private final int bits;
    private final int latency;
    private final long frequency;
    // path, prefix and level are set by setEmitInfo. Subclasses combine them into module names, so
    // they must be set before any module is built.
    protected String id;
    protected int level;
    protected String path;
    protected String prefix;
    // These fields are not serialized, so they are null after deserialization until setMgi or
    // setEmitInfo runs.
    @JsonIgnore protected IpgenInput mgi;
    @JsonIgnore protected SessionRunHolder.BankConfig bankConfig;
    @JsonIgnore protected AlgoParamSpec algoParams;
    @JsonIgnore protected RTLCapabilities.RTLCap rtlcap;
    public BankLike(String portCapability, int words, int banks, int bits, int latency, long frequency)
    {
        this.portCapability = portCapability;
        this.words = words;
        this.banks = banks;
        this.bits = bits;
        this.latency = latency;
        this.frequency = frequency;
    }
    // For PC_1RW2p whose first used cell allows two concurrent refreshes, words are doubled while
    // getBanks halves banks. Example: 512 words and 8 banks become 1024 words and 4 banks, so the
    // total stays the same when banks is even. This needs getCellsUsed to be non-empty.
    public int getWords()
    {
        if (getPortCap().equals(PortCapability.PC_1RW2p) &&
            getCellsUsed().get(0).getCell().getNumConcurrentRefresh().intValue() == 2)
            return words * 2;
        return words;
    }
    public int getBanks()
    {
        if (getPortCap().equals(PortCapability.PC_1RW2p) &&
            getCellsUsed().get(0).getCell().getNumConcurrentRefresh().intValue() == 2)
            return banks / 2;
        return banks;
    }
    // Address width comes from Utils.lg_nz applied to the adjusted word count, not the raw field.
    @JsonIgnore
    public int getAW()
    {
        return Utils.lg_nz(getWords());
    }
    @JsonIgnore
    public PortCapability getPortCap()
    {
        return PortCapability.portCap(getPortCapability());
    }
    @JsonIgnore
    public void setEmitInfo(String path, String prefix, int level, SessionRunHolder.BankConfig bankConfig, AlgoParamSpec aps, RTLCapabilities.RTLCap rtlcap)
    {
        this.bankConfig = bankConfig;
        this.path = path;
        this.prefix = prefix;
        this.level = level;
        this.algoParams = aps;
        this.rtlcap = rtlcap;
    }
    // The checks are joined by ||, so evaluation stops at the first field where the module is
    // larger. Fields after it are not checked and cannot throw. The latency arguments are
    // reversed: with expected 3 and module 2 the module is wrapped, and with module 4 an exception
    // is thrown.
    @JsonIgnore
    public final BaseMemoryModule getBankModule(EmitType emitType)
    {
        // The debug flag is passed as null; only the emit type matters here.
        BaseMemoryModule ret = getBankModuleNoWrap(new EmitInput(emitType, null));
        if (isMoreNoLess(ret.getAW(), getExpectedAW(), "Address Width")                                               ||
            isMoreNoLess(ret.getBits(), getExpectedBits(), "Bits")                                                    ||
            isMoreNoLess(ret.getBankAW(), getExpectedBankAW(), "Bank Addr")                                           ||
            isMoreNoLess(getExpectedLatency(), ret.getLatency(), "Latency")                                           ||
            isMoreNoLess(ret.ps.pc, getPortCap())                                                                     )
            return new BankWrapper(ret, emitType, this);
        return ret;
    }
    // Subclasses set the expected word count; the width is derived from it the same way getAW
    // derives its own.
    protected int getExpectedAW()
    {
        return Utils.lg_nz(getExpectedWords());
    }
    // Ordering comes from PortCapability.compareTo. If the module's capability is above the
    // required one it is wrapped, if equal it is used as is, and if below it cannot be adapted, so
    // this throws.
    private boolean isMoreNoLess(PortCapability more, PortCapability less)
    {
        int diff = more.compareTo(less); //can be > or =
        if (diff > 0)
            return true;
        else if(diff == 0)
            return false;
        throw new IpgenRuntimeException("PortCap cant be stitched. " + more.summary() + " as " + less.summary());
    }
    // With expected 9: 10 returns true (wrap), 9 returns false, and 8 throws and names the field.
    private boolean isMoreNoLess(int more, int less, String name)
    {
        if (more < less)
            throw new IpgenRuntimeException(name + " is less than expected. " + more + " " + less);
        else if (more > less)
            return true;
        return false;
    }
    @JsonIgnore
    abstract public BaseMemoryModule getBankModuleNoWrap(EmitInput emitType);
    abstract public void Emit(EnumSet<EmitType> emitAs);
    abstract public void MMEmit(EnumSet<EmitType> emitAs);
    // Builds a module for each emit type in turn and stops at the first that exists. An empty set
    // gives false. Building can throw the same mismatch errors as getBankModule.
    public boolean Exists(EnumSet<EmitType> emitAs)
    {
        for(EmitType et : emitAs)
        {
            BaseMemoryModule blm = getBankModule(et);
            if (blm.exists())
                return true;
        }
        return false;
    }
    // setEmitInfo must have run, because bankConfig is dereferenced. Submodules are expanded
    // unless the config says noFlat, then collapsed. The extra modules are added only after
    // collapsing, before Emit.
    public void EmitBankLike(EmitType emitType, Module... modules)
    {
        BaseMemoryModule blm = getBankModule(emitType);
        if (!bankConfig.isNoFlat())
            blm.ExpandAll();
        blm.Collapse();
        for (Module m : modules)
            blm.addModule(m);
        blm.Emit();
        if (isEmitSim())
            ModuleUtils.getSimModule(bankConfig.getTestDirPath(emitType, mgi), bankConfig.getJobName(), blm, this, emitType, mgi).Emit();
    }
    // Only the bank at level 0 gets a simulation module, so nested banks do not emit their own.
    protected boolean isEmitSim()
    {
        return level == 0;
    }
    @JsonIgnore
    abstract public List<Cell> getCellsUsed();
    @JsonIgnore
    abstract public int getFlopmem();
    @JsonIgnore
    abstract public int getFlopcmd();
    @JsonIgnore
    abstract public Number getMMInstanceCount();
    @JsonIgnore
    abstract public Number getMMAW();
    @JsonIgnore
    abstract public Number getMMBits();
    @JsonIgnore
    abstract public MemLikeModule getMemLikeModule(EmitInput emitType);
    abstract public void CheckSanity();
    @JsonIgnore
    abstract public int getExpectedWords();
    @JsonIgnore
    abstract public int getExpectedBits();
    @JsonIgnore
    abstract public int getExpectedLatency();
    @JsonIgnore
    public int getExpectedBanks() {return getBanks();};
    @JsonIgnore
    abstract public PortSpec.GenPortSpec getGenPortSpec();
    @JsonIgnore
    abstract public boolean hasBitWritable();
    @JsonIgnore
    abstract public boolean hasBankRefresh();
    @JsonIgnore
    abstract public boolean hasBlockingRefresh();
    // Refresh-bank address width, using the same Utils.lg_nz as the address widths.
    @JsonIgnore
    final public Number getBRW()
    {
        return Utils.lg_nz(getNumRefreshBanks().intValue());
    }
    @JsonIgnore
    abstract public Number getNumRefreshBanks();
    @JsonIgnore
    abstract public Number getPADRW();
    @JsonIgnore
    abstract public double getRefreshFrequency();
    @JsonIgnore
    abstract public int getSubPackingFactor();
    @JsonIgnore
    abstract public int getWSPFactor();
    @JsonIgnore
    abstract public int getBSPFactor();
    // Rows are Utils.ceil of the adjusted word count over the subclass's sub-packing factor.
    @JsonIgnore
    public int numSubPackedRows()
    {
        return Utils.ceil(getWords(), getSubPackingFactor());
    }
    @JsonIgnore
    public Number getContinuousRefreshCycles() {return 0;};
    @JsonIgnore
    public abstract int getPhysicalWords();
    // A single bank gets zero bank-address bits, whatever Utils.lg_nz would return for 1.
    @JsonIgnore
    public int getBankAW()
    {
        return (getBanks() > 1) ? Utils.lg_nz(getBanks()) : 0;
    }
    @JsonIgnore
    protected int getExpectedBankAW()
    {
        return (getExpectedBanks() > 1) ? Utils.lg_nz(getExpectedBanks()) : 0;
    }
    @JsonIgnore
    abstract public int getMMBankAW();
    abstract public Number getMMDWSNW();
    abstract public List<Integer> getRawDWSNMap();
    // The subclass's raw DWSN map is cropped by CellUtils to the width reported by getMMBits.
    public List<Integer> getDWSNMap()
    {
        return CellUtils.CropDwsnMap(getMMBits().intValue(), getRawDWSNMap());
    }
    public boolean hasDWSN()
    {
        return getMMDWSNW().intValue() > 0;
    }
    abstract public boolean needsBlockingRefresh();
    // The debug-port getters below depend on mgi. Width, data width and refresh width are each the
    // maximum over mgi's unique cells, so one debug port can reach the largest cell.
    public int getDbgAW()
    {
        return Utils.lg_nz(getDbgWords());
    }
    public int getDbgWords()
    {
        return Utils.maxFrom(new Utils.fn1<Integer, com.lorravik.estimator.common.Cell>() { @Override public Integer invoke(com.lorravik.estimator.common.Cell c) {return c.getWords().intValue();} }, mgi.getUniqueCells()).intValue();
    }
    public int getDbgDW()
    {
        return Utils.maxFrom(new Utils.fn1<Integer, com.lorravik.estimator.common.Cell>() { @Override public Integer invoke(com.lorravik.estimator.common.Cell c) {return c.getBits().intValue();} }, mgi.getUniqueCells()).intValue();
    }
    public int getDbgRW()
    {
        return Utils.maxFrom(new Utils.fn1<Integer, com.lorravik.estimator.common.Cell>() { @Override public Integer invoke(com.lorravik.estimator.common.Cell c) {return Utils.lg_nz(RefreshUtils.getNumRefreshBanks(c));} }, mgi.getUniqueCells()).intValue();
    }
    // Counts the cells in mgi's list, which is not this bank's getCellsUsed.
    public int getDbgBnks()
    {
        return mgi.getCellsUsed().size();
    }
    public int getDbgBW()
    {
        return Utils.lg_nz(getDbgBnks());
    }
    public boolean hasDbgPort()
    {
        return mgi.hasDbgPort();
    }
    public List<String> getDbgMemList()
    {
        return mgi.getDbgMemList();
    }
    public boolean hasSerr()
    {
        return mgi.hasSerrPort();
    }
    abstract public BankLikeModule getCoreBankModule(EmitType emitType, PortSpec ps, PortCollection port, int index);
    // The base version ignores nothing from the raw map and passes null as the second argument;
    // subclasses may override it.
    public AlgoParamSpec getAlgoParamSpec(HashMap<String, Object> rawAlgoParams)
    {
      return new AlgoParamSpec(rawAlgoParams, null);
    }
    public String getPortCapability()
	{
		return portCapability;
	}
	public int getBits()
	{
		return bits;
	}
	public int getLatency()
	{
		return latency;
	}
    public long getFrequency()
    {
    	return frequency;
    }
    public String getId()
	{
		return id;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public IpgenInput getMgi()
    {
        return mgi;
    }
    public void setMgi(IpgenInput mgi)
    {
        this.mgi = mgi;
    }
    public SessionRunHolder.BankConfig getBankConfig()
    {
        return bankConfig;
    }
    public AlgoParamSpec getAlgoParams()
    {
        return algoParams;
    }
    public RTLCapabilities.RTLCap getRtlcap()
    {
        return rtlcap;
    }
}

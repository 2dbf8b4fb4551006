/*
 * Models a memory built from an algorithm name and a map of TypeGroups keyed "type1", "type2" and
 * so on. The algorithm's capabilities, looked up in AlgoRegistry on every call, drive the sanity
 * checks, the port specification, refresh and parity. A group's unique bank may itself be an IP,
 * so the flattened-type queries recurse through nested IPs. setMgi pushes the input down to every
 * group, and getBankModuleNoWrap reads mgi, so the input must be set before modules are built.
 */
package com.lorravik.ipgen.ip.data;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.ClockGateStage;
import com.lorravik.estimator.common.ErrorCorrection;
import com.lorravik.estimator.common.FlopStage;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.ipgen.ip.module.BankLikeModule;
import com.lorravik.ipgen.ip.module.BaseMemoryModule;
import com.lorravik.ipgen.ip.module.MMIpFuncModule;
import com.lorravik.ipgen.ip.module.MMIpModule;
import com.lorravik.ipgen.ip.module.MMIpWrapper;
import com.lorravik.ipgen.ip.module.MMMemModule;
import com.lorravik.ipgen.ip.module.MemLikeModule;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class IP extends BankLike {
    /**
     * Key passed to AlgoRegistry by getAlgoSpec; every capability check in this class depends on
     * it.
     */
    private final String                algo;
    private final List<Integer>         numBanks;
    private final double refreshFrequency;
    /**
     * Lookups by id build the key "type" + id counting from 1, so a gap in the keys makes those
     * lookups fail. Iteration over values follows insertion order.
     */
    private final LinkedHashMap<String,TypeGroup> types;
    private final Integer               flopin, flopout, flopecc, flopcrc;
    private final Integer               cgflopi, cgflopo, cgflope, cgflopm,
            cgflopc;
    private final ErrorCorrection ecc;


    public IP(String algo, String portCapability, int words, int bits, int latency, long frequency, LinkedHashMap<String, TypeGroup> types, List<Integer> numBanks, double refreshFrequency, Integer flopin, Integer flopout, Integer flopecc, Integer flopcrc, Integer flopcmd, Integer cgflopi, Integer cgflopo, Integer cgflope, Integer cgflopm, Integer cgflopc, ErrorCorrection ecc) {
        // The superclass always receives one bank; the per-level bank counts are kept separately
        // in numBanks.
        super(portCapability, words, 1, bits, latency, frequency);
        this.algo = algo;
        this.numBanks = numBanks;
        this.types = types;
        this.refreshFrequency = refreshFrequency;
        this.flopin = flopin;
        this.flopout = flopout;
        this.flopecc = flopecc;
        this.flopcrc = flopcrc;
        this.cgflopi = cgflopi;
        this.cgflopo = cgflopo;
        this.cgflope = cgflope;
        this.cgflopm = cgflopm;
        this.cgflopc = cgflopc;
        this.ecc = ecc;

    }


    @Override
    public AlgoParamSpec getAlgoParamSpec(HashMap<String, Object> rawAlgoParams) {
        return getAlgoSpec().parseAlgoParams(rawAlgoParams);
    }

    @JsonIgnore
    public String getRtlAlgo() {
        return getAlgoSpec().getRtlAlgoName(this);
    }

    @JsonIgnore
    public boolean isTop() {
        // level is inherited; 0 marks the outermost memory.
        return level == 0;
    }

    //-------------------------------------------------------------------------
    //
    //                              Generator
    //
    //-------------------------------------------------------------------------

    @Override
    public BaseMemoryModule getBankModuleNoWrap(EmitInput emitInput) {
        BaseMemoryModule ret = null;
        // Wrap builds a real and a functional module and combines both in a wrapper. Func builds
        // only the functional module. Real, Beh and Unroll each get an MMIpModule tagged with that
        // emit type.
        if (emitInput.getEmitType() == EmitType.ExternWrap) {
            final MMIpModule realModule = new MMIpModule(path, prefix, this, mgi, EmitType.ExternReal ,mgi.getArgs());
            final MMIpFuncModule funcModule = new MMIpFuncModule(path, prefix, this, mgi, EmitType.ExternFunc ,mgi.getArgs());
            ret = new MMIpWrapper(path, prefix, this, mgi, emitInput.getEmitType(), mgi.getArgs(), realModule, funcModule);
        }else if(emitInput.getEmitType()==EmitType.ExternFunc) {
            ret = new MMIpFuncModule(path, prefix, this, mgi, emitInput.getEmitType(), mgi.getArgs());
        } else {
            ret = new MMIpModule(path, prefix, this, mgi, emitInput.getEmitType() ,mgi.getArgs());
        }

        if (bankConfig.isObfuscate()) {
            ret.ObfuscateParams();
        }
        return ret;
    }

    @Override
    public void Emit(EnumSet<EmitType> emitAs) {
        // EnumSet iterates in declaration order, so emission runs Real, Beh, Wrap, Func, Unroll,
        // restricted to the members present in the set.
        for (EmitType emitType: emitAs){
            EmitBankLike(emitType);
        }
    }

    @Override
    public void MMEmit(EnumSet<EmitType> emitAs) {

    }

    @Override
    public List<Cell> getCellsUsed() {
        // Concatenates the cells of every group in map order; cells shared by several groups
        // appear more than once.
        List<Cell> ret = Utils.newLinkedList();
        for (TypeGroup t: getTypes().values()) {
            ret.addAll(t.getCellsUsed());
        }
        return ret;
    }

    @Override
    protected boolean isEmitSim() {
        return true;
    }

    @Override
    public Number getMMInstanceCount() {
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
        return new MMMemModule(path, prefix, this, emitInput.getEmitType(), AbstractPortBus.PD.Mem, false);
    }

    @Override
    @JsonIgnore
    public void setMgi(IpgenInput mgi) {
        // The superclass stores the input first, then each group receives the same object,
        // including groups whose bank is a nested IP.
        super.setMgi(mgi);
        for (TypeGroup t: getTypes().values()) {
            t.setMgi(mgi);
        }
    }

    @JsonIgnore
    public TypeGroup getTypeOne(){
        return getTypeById(1);
    }

    @JsonIgnore
    public TypeGroup getTypeTwo(){
        return getTypeById(2);
    }

    @JsonIgnore
    public TypeGroup getTypeThree(){ return getTypeById(3); }

    @JsonIgnore
    public TypeGroup getTypeFour(){
        return getTypeById(4);
    }

    public TypeGroup getTypeById(final int typeId){
        final String key = "type" + typeId;
        // A missing key throws IpgenRuntimeException instead of returning null.
        if(getTypes().containsKey(key)) {
            return getTypes().get(key);
        } else{
            throw new IpgenRuntimeException("Type " + typeId + " does not exist.");
        }
    }

    /**
     * Returns flattened type by following SuperCell
     * recursive structure, starting from level 1
     */
    public TypeGroup getFlattenedTypeById(final int typeId) {
        // Walks the groups by id. A nested IP consumes as many ids as its direct type count
        // (getNumTypes), and a plain bank consumes one. For example, with type1 a nested IP of 2
        // types and type2 plain, id 3 skips the nested IP (3 − 2 = 1) and returns type2, while id
        // 2 recurses into the nested IP with id 2.
        int typeLeft = typeId;
        for (int i = 0; i < getNumTypes(); i++) {
            final TypeGroup t = getTypeById(i+1);
            final BankLike ub = t.getUniqueBank();
            if (ub instanceof IP) {
                final IP ip = (IP) ub;
                if(ip.getNumTypes() >= typeLeft){
                    return ip.getFlattenedTypeById(typeLeft);
                } else{
                    typeLeft -= ip.getNumTypes();
                }
            } else {
                if(typeLeft==1){
                    return t;
                } else{
                    typeLeft -= 1;
                }
            }
        }
        throw new IpgenRuntimeException("Flattened Type " + typeId + " does not exist.");
    }

    /**
     * Returns total number of instances of a flattened type by following SuperCell
     * recursive structure to flatten all nested types. Same indexing as
     * getFlattenedTypeById.
     */
    public int getNumTypeInstById(final int typeId) {
        // Follows the same walk as getFlattenedTypeById, multiplying by the group's macro count at
        // each nested level, and a plain leaf contributes 1. For example, if type1 holds 4 macros
        // of an IP whose type1 is plain, id 1 gives 4 × 1 = 4.
        int typeLeft = typeId;
        for (int i = 0; i < getNumTypes(); i++) {
            final TypeGroup t = getTypeById(i+1);
            final BankLike ub = t.getUniqueBank();
            if (ub instanceof IP) {
                final IP ip = (IP) ub;
                if(ip.getNumTypes() >= typeLeft){
                    return t.getNumMacros()*ip.getNumTypeInstById(typeLeft);
                } else{
                    typeLeft -= ip.getNumTypes();
                }
            } else {
                if(typeLeft==1){
                    return 1;
                } else{
                    typeLeft -= 1;
                }
            }
        }
        throw new IpgenRuntimeException("Flattened Type " + typeId + " does not exist.");
    }

    public int getNumTypes() {
        return types.size();
    }

    /**
     * Returns number of types of flattened SuperCell
     */
    public int getNumFlattenedTypes() {
        // Counts 1 for each plain group and adds the recursive flattened count of each nested IP.
        // An empty map gives 0.
        int ret = 0;
        for (final TypeGroup t: getTypes().values()) {
            final BankLike ub = t.getUniqueBank();
            if (ub instanceof IP) {
                ret += ((IP)ub).getNumFlattenedTypes();
            } else {
                ret += 1;
            }
        }
        return ret;
    }

    /**
     * Return flattened types starting from level 1
     */
    public List<TypeGroup> getFlattenedTypes() {
        // Produces a depth-first list in map order, with each nested IP's leaves inlined where
        // that IP sits.
        final List<TypeGroup> ret = new LinkedList<TypeGroup>();
        for (final TypeGroup t: getTypes().values()) {
            final BankLike ub = t.getUniqueBank();
            if (ub instanceof IP) {
                ret.addAll(((IP)ub).getFlattenedTypes());
            } else {
                ret.add(t);
            }
        }
        return ret;
    }

    @Override
    public void CheckSanity() {
        // Checks run in this order: the algorithm's own checks, the per-group checks,
        // error-correction kinds, flop stages, clock gates, then flop consistency. The first
        // failure throws.
        final AlgoSpec as = getAlgoSpec();
        as.CheckSanity(this);

        //check sub types
        for (final TypeGroup t: getTypes().values()) {
            // A group needing subpacking or bank refresh is rejected unless the algorithm's RTL
            // capability allows it.
            if (!getAlgoSpec().getRtlCap().isSubpacking() && t.hasSubpacking()) {
                throw new IpgenRuntimeException("Subpacking not supported for given algo -- " +  getAlgo());
            }
            if (!getAlgoSpec().getRtlCap().isRefresh() && t.needsBankRefresh()) {
                throw new IpgenRuntimeException("Refresh not supported for given algo -- " + getAlgo());
            }
        }

        if (getEcc().hasECC() && !as.getRtlCap().isEcc()) {
            throw new IpgenRuntimeException("ECC not supported for " + getAlgo());
        }
        if (getEcc().hasHEC() && !as.getRtlCap().isHec()) {
            throw new IpgenRuntimeException("HEC not supported for " + getAlgo());
        }
        if (getEcc().hasQEC() && !as.getRtlCap().isQec()) {
            throw new IpgenRuntimeException("QEC not supported for " + getAlgo());
        }
        if (getEcc().hasOEC() && !as.getRtlCap().isOec()) {
            throw new IpgenRuntimeException("OEC not supported for " + getAlgo());
        }

        if(getEcc().hasParity() && !as.getRtlCap().isParity()){
            throw new IpgenRuntimeException("Parity not supported for " + getAlgo());
        }

        // getFlopmem and getFlopcmd are the maximum over the groups, so one group with a non-zero
        // stage is enough to require support.
        if (getFlopmem() > 0 && !as.getRtlCap().supportFlop(FlopStage.FlopKey.flopmem)) {
            throw new IpgenRuntimeException("FlopMem Not supported for " + getAlgo());
        }

        if (getFlopcmd() > 0 && !as.getRtlCap().supportFlop(FlopStage.FlopKey.flopcmd)) {
            throw new IpgenRuntimeException("FlopCmd Not supported for " + getAlgo());
        }

        // These getters return Integer, so a null passed to the constructor throws a
        // NullPointerException when unboxed for the comparison.
        if (getFlopin() > 0 && !as.getRtlCap().supportFlop(FlopStage.FlopKey.flopin)) {
            throw new IpgenRuntimeException("FlopIn Not supported for " + getAlgo());
        }

        if (getFlopout() > 0 && !as.getRtlCap().supportFlop(FlopStage.FlopKey.flopout)) {
            throw new IpgenRuntimeException("FlopOut Not supported for " + getAlgo());
        }

        if (getFlopecc() > 0 && !as.getRtlCap().supportFlop(FlopStage.FlopKey.flopecc)) {
            throw new IpgenRuntimeException("FlopECC Not supported for " + getAlgo());
        }

        if (getFlopcrc() > 0 && !as.getRtlCap().supportFlop(FlopStage.FlopKey.flopcrc)) {
            throw new IpgenRuntimeException("FlopCRC Not supported for " + getAlgo());
        }

        if (getCgflopi() > 0 && !as.getRtlCap().supportClockGate(ClockGateStage.ClockGateKey.flopin)) {
            throw new IpgenRuntimeException("ClockGate Flopin Not supported for " + getAlgo());
        }

        if (getCgflopo() > 0 && !as.getRtlCap().supportClockGate(ClockGateStage.ClockGateKey.flopout)) {
            throw new IpgenRuntimeException("ClockGate Flopout Not supported for " + getAlgo());
        }

        if (getCgflope() > 0 && !as.getRtlCap().supportClockGate(ClockGateStage.ClockGateKey.flopecc)) {
            throw new IpgenRuntimeException("ClockGate FlopECC Not supported for " + getAlgo());
        }

        if (getCgflopc() > 0 && !as.getRtlCap().supportClockGate(ClockGateStage.ClockGateKey.flopcmd)) {
            throw new IpgenRuntimeException("ClockGate Flopcmd Not supported for " + getAlgo());
        }

        if (getCgflopm() > 0 && !as.getRtlCap().supportClockGate(ClockGateStage.ClockGateKey.flopmem)) {
            throw new IpgenRuntimeException("ClockGate Flopmem Not supported for " + getAlgo());
        }

        // The level value is the maximum over the groups, so requiring every group to equal it
        // means all groups must match whenever any is non-zero. For example, groups with 2 and 0
        // give a maximum of 2, and 0 ≠ 2 throws.
        int flopmem_type = this.getFlopmem();
        if (flopmem_type > 0) {
            for (final TypeGroup t: getTypes().values()) {
                if (t.getUniqueBank().getFlopmem() != flopmem_type) {
                    throw new IpgenRuntimeException(
                            "Flopmem is inconsistant across SpCells.");
                }
            }
        }

        int flopcmd_type = this.getFlopcmd();
        if (flopcmd_type > 0) {
            for (final TypeGroup t: getTypes().values()) {
                if (t.getUniqueBank().getFlopcmd() != flopcmd_type) {
                    throw new IpgenRuntimeException(
                            "Flopcmd is inconsistant across SpCells.");
                }
            }
        }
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

    //-------------------------------------------------------------------------
    //
    //                          Port Specification
    //
    //-------------------------------------------------------------------------


    @Override
    public PortSpec.GenPortSpec getGenPortSpec() {
        final AlgoSpec as = getAlgoSpec();
        // The first flag is the inverse of the ramwrap capability. The last flag is true only when
        // the algorithm supports refresh and some group needs it.
        return new PortSpec.GenPortSpec(!as.rtlCap.isRamwrap(), true, true, true, true, as.getRtlCap().isRefresh() && needsBlockingRefresh());
    }

    @Override
    public boolean needsBlockingRefresh() {
        //check if any of our type require refresh
        for (final TypeGroup t: getTypes().values()) {
            // Returns at the first group whose bank has bank refresh or itself needs blocking
            // refresh. A nested IP answers through this same method, so the check descends through
            // all levels.
            if (t.getUniqueBank().hasBankRefresh() || t.getUniqueBank().needsBlockingRefresh()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getFlopmem() {
        // Takes the highest flopmem among the groups' unique banks; nested IPs report their own
        // maximum in the same way.
        return Utils.maxFrom(new Utils.fn1<Integer, TypeGroup>() {
            @Override
            public Integer invoke(TypeGroup group) {
                return group.getUniqueBank().getFlopmem();
            }
        }, this.getTypes().values()).intValue();
    }

    @Override
    public int getFlopcmd() {
        return Utils.maxFrom(new Utils.fn1<Integer, TypeGroup>() {
            @Override
            public Integer invoke(TypeGroup group) {
                return group.getUniqueBank().getFlopcmd();
            }
        }, this.getTypes().values()).intValue();
    }

    @Override
    public boolean hasBitWritable() {
        return getAlgoSpec().rtlCap.isRamwrap();
    }

    @Override
    public boolean hasBankRefresh() {
        return false;
    }

    @Override
    public boolean hasBlockingRefresh() {
        // Depends only on the algorithm's capability, not on whether any group needs refresh.
        return getAlgoSpec().getRtlCap().isRefresh();
    }

    // No banks are refreshed continuously at this level
    @Override
    public Number getNumRefreshBanks() {
        return 0;
    }

    // PADR width comes from the algorithm spec
    @Override
    public Number getPADRW() {
        return getAlgoSpec().getPADRW(this);
    }

    @JsonIgnore
    public AlgoSpec getAlgoSpec() {
        // Looked up on every call, with no caching.
        return AlgoRegistry.get(this.getAlgo());
    }

    public boolean hasParity(){
        // Reports the algorithm's parity capability, not the error-correction setting of this
        // memory.
        return getAlgoSpec().getRtlCap().isParity();
    }

    @Override
    public int getSubPackingFactor() {
        return 1;
    }

    @Override
    public Number getContinuousRefreshCycles() {
        return getAlgoSpec().getContinuousRefreshCycles();
    }

    @Override
    public int getPhysicalWords() {
        return getWords();
    }

    @Override
    public int getMMBankAW() {
        return getExpectedBankAW();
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
    public int getWSPFactor() {
        return 1;
    }

    @Override
    public int getBSPFactor() {
        return 1;
    }

    public int getNumDebugBank(){
        int bankCount = 0;
        // Sums the logical banks of type1 through typeN; a missing key leaves a null group and the
        // call throws.
        for(int i = 0; i < getTypes().size(); i++){
            TypeGroup t = getTypes().get("type" + (i+1));
            bankCount += t.getLogicalBanks();
        }
        return bankCount;
    }

    public int getBitDebugBank(){
        // Adds one to Utils.lg_nz of the debug bank count from getNumDebugBank.
        return Utils.lg_nz(getNumDebugBank()) + 1;
    }
    
    public int getDebugPortAddrWidth(){
        // Returns the widest address among the groups, starting from 0, so an empty map gives 0.
        int resultAddrWidth = 0;
        for(int i = 0; i < getTypes().size(); i++){
            TypeGroup t = getTypes().get("type" + (i+1));
            int currentAddrWidth = t.getMaxAddrWidth();
            if(currentAddrWidth > resultAddrWidth)
                resultAddrWidth = currentAddrWidth;
        }
        return resultAddrWidth;
    }

    public int getDebugPortDataWidth(){
        int resultDataWidth = 0;
        // Returns the widest data width among the groups, with the same key lookup and zero start
        // as the address width.
        for(int i = 0; i < getTypes().size(); i++){
            TypeGroup t = getTypes().get("type" + (i+1));
            int currentDataWidth = t.getMaxDataWidth();
            if(currentDataWidth > resultDataWidth)
                resultDataWidth = currentDataWidth;
        }
        return resultDataWidth;
    }

    public int getReadPortCount(){
        PortCapability pc = getPortCap();
        return pc.numReadPorts();
    }

    public Boolean hasHalfRefresh(){
        // True when the frequency has a fractional part; for example, 2.5 gives 2.5 − 2 = 0.5 > 0
        // (true), and 3.0 gives 0 (false).
        return (getRefreshFrequency() - Math.floor(getRefreshFrequency()) > 0);
    }

    @Override
    public BankLikeModule getCoreBankModule(final EmitType emitType, final PortSpec portSpec, final PortCollection portCollection, final int index) {
        throw new RuntimeException("Not supported");
    }

    public String getAlgo() {
        return algo;
    }

    public List<Integer> getNumBanks() {
        return numBanks;
    }

    @Override
    public double getRefreshFrequency() {
        return refreshFrequency;
    }

    public LinkedHashMap<String, TypeGroup> getTypes() {
        return types;
    }

    public Integer getFlopin() {
        return flopin;
    }

    public Integer getFlopout() {
        return flopout;
    }

    public Integer getFlopecc() {
        return flopecc;
    }

    public Integer getFlopcrc() {
        return flopcrc;
    }

    public Integer getCgflopi() {
        return cgflopi;
    }

    public Integer getCgflopo() {
        return cgflopo;
    }

    public Integer getCgflope() {
        return cgflope;
    }

    public Integer getCgflopm() {
        return cgflopm;
    }

    public Integer getCgflopc() {
        return cgflopc;
    }

    public ErrorCorrection getEcc() {
        return ecc;
    }
}

/*
 * Holds everything needed to emit one generated memory IP: the emit configuration, the bank array,
 * optional estimator cut data, the generating command, the name and a debug-type selection. arr[0]
 * is cast to IP and supplies the type groups, algorithm names and the per-IP cell list, while the
 * whole array is scanned when unique cells are gathered. The constructor points every bank back at
 * this object and must store the banks before it parses the debug option, which reads arr[0].
 * Query methods then derive vendor/tech capabilities, a text data sheet, run-length debug records
 * per cell, and the nested instance tree and brace-delimited strings used for physical design.
 */
package com.lorravik.ipgen.ip.data;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Period;
import com.lorravik.estimator.common.RefreshUtils;
import com.lorravik.ipgen.emit.session.SessionRunHolder;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.translation.estimator.CutInfo;
import com.lorravik.ipgen.translation.estimator.CutResult;
import com.lorravik.ipgen.translation.estimator.EstimatorUtils;
import com.lorravik.ipgen.util.CellUtils;
import com.lorravik.ipgen.util.LibConfig;
import com.lorravik.ipgen.util.ModuleUtils;
import com.lorravik.ipgen.util.VT;
import com.lorravik.ipgen.verilog.cell.CellFamilyRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoArgsConstructor(access=AccessLevel.PRIVATE)
public class IpgenInput {
    
    public static final Logger L = LoggerFactory.getLogger(IpgenInput.class);
    
    /** generic configuration instance */
    @Getter
    private EmitConfig config;

    /** banks of memories in IP, as used in all Type groups */
    @Getter @Setter(AccessLevel.PRIVATE)
    private BankLike[] arr;
    
    @Getter @Setter(AccessLevel.PRIVATE)
    private CutInfo cutInfo;
    
    /** IP partition info */
    @Getter @Setter(AccessLevel.PRIVATE)
    private CutResult cutResult;
    
    /**
     * standard command used to create this IP
     */
    @Getter @Setter(AccessLevel.PRIVATE)
    private String args;

    /** name of IP */
    @Getter @Setter(AccessLevel.PRIVATE)
    private String name;
    /**
     * Raw debug option as passed in; null is kept so hasDbgPort can fall back to the cell family
     * registry.
     */
    private String dbg;
    /**
     * Memory type names picked for debug ports, filled by setDbg.
     */
    private List<String> dbgMemList;
    
    /**
     * Setter order matters: setArr must run before setDbg, because setDbg reads arr[0] as the IP
     * to count and check its types.
     */
    public IpgenInput(EmitConfig config, BankLike[] arr, CutInfo cutInfo,
            CutResult cutResult, String args, String name, String dbg) {
        this();
        this.setEmitConfig(config);
        this.setArr(arr);
        this.setCutInfo(cutInfo);
        this.setCutResult(cutResult);
        this.setArgs(args);
        this.setName(name);
        // Gives each bank a back-reference to this input so bank code can reach the shared config
        // and cut data.
        for(BankLike bank: arr) {
            bank.setMgi(this);
        }
        // debug info
        setDbg(dbg);
    }
    private void setEmitConfig(EmitConfig config) {
        this.config = config;
    }
    /**
     * Turns the dbg option into dbgMemList: null or "on" selects every flattened type, "off"
     * selects none, and any other value is read as a comma-separated list of type names.
     */
    private void setDbg(String dbg) {
        this.dbg = dbg;
        IP ip = (IP)arr[0];
        int numTypes = ip.getNumFlattenedTypes();
        dbgMemList = Utils.newLinkedList();
        // dbg option value can be: - null, "on", "off", "type1,type3,type4"
        if(dbg == null || dbg.equals("on")) {
            // Names run from 1, so an IP with three flattened types yields "type1", "type2",
            // "type3".
            for(int i=1; i<=numTypes; i++) {
                dbgMemList.add("type"+i);
            }
        } else if (dbg == null || dbg.equals("off")) {
            // add nothing
        } else {
            // Each token must be a key of the IP's type map, else the whole call fails;
            // "type1,type3" adds both in that order, and a token with spaces such as " type3"
            // matches only if the map holds that exact string.
            String[] toks = dbg.split(",");
            for (String s : toks) {
                if (ip.getTypes().containsKey(s)) {
                    dbgMemList.add(s);
                } else {
                    throw new RuntimeException("Unrecognized memory type specified for dbg : "+s);
                }
            }
        }
    }
    /**
     * @param bankId id of the BankLike to retrieve
     * @return the BankLike with the id specified
     */
    public @JsonIgnore BankLike getBank(String bankId) {
        // The search starts at index 1, so arr[0], the entry treated as the IP elsewhere, is never
        // returned here.
        for(int i=1; i<arr.length; i++) {
            if(bankId.equals(arr[i].getId())) {
                return arr[i];
            }
        }
        throw new IpgenRuntimeException("BankId could not be found::"+bankId);
    }
    /**
     * Determines if the supplied data is sufficient to emit a
     * real RTL and estimation sheet.
     * @return true if can emit RTL and estimation sheet.
     */
    public boolean CanEmitReal() {
        // Both the vendor/tech pair must have a registered cell family and the IP's algorithm must
        // be marked as having RTL.
        return CellFamilyRegistry.isSupported(config.getVendor(), config.getTech()) && 
            AlgoRegistry.get(getAlgoName()).isRTLPresent; 
    }
    /**
     * @return true if there is a dynamic cell gen facility for this technology
     */
    public boolean hasDynCellGen() {
        return(config.getVendor().equals("ibm") && config.getTech().equals("cu32hp") );
    }
    /**
     * @return true if there is pvtf information available.
     */
    private boolean hasPVTF() {
        // Always the exact negation of hasDynCellGen: only the one tech with dynamic cell
        // generation lacks PVTF data.
        return !(config.getVendor().equals("ibm") && config.getTech().equals("cu32hp"));
    }
    /**
     * @return true if this library has a debug port implementation
     */
    public boolean hasDbgPort() {
        // With no dbg option the registry decides; any explicit value decides by the selected
        // list, so "off" gives false and "on" gives true whenever the IP has at least one type.
        if(dbg == null) {
            return CellFamilyRegistry.isDbgEnabled(config.getVendor(), config.getTech());
        } else {
            return dbgMemList.size() > 0;
        }
    }
    public List<String> getDbgMemList() {
        return dbgMemList;
    }
    /**
     * @return true if this library has a serr implementation.
     */
    public boolean hasSerrPort() {
        return(config.getVendor().equals("marvell") && config.getTech().equals("tsmc28hpmdft"));
    }
    /**
     * @return the name of the rtl algo to use for the flattened type
     */
    public @JsonIgnore String getRTLAlgo() {
        return ((IP)arr[0]).getRtlAlgo();
    }
    
    /**
     * @return the name of the algo to use for the flattened type
     */
    public @JsonIgnore String getAlgoName() {
        return ((IP)arr[0]).getAlgo();
    }
    public @JsonIgnore String getDataSheet() {
        StringBuilder ret = new StringBuilder();
        List<String> header = ModuleUtils.getCopyrightComments();
        header.addAll(ModuleUtils.getIpHeaderComments(arr[0], this));
        ret.append(ModuleUtils.getHeader(header));
        // The estimator section needs both the cut request and its result; if either is null it is
        // left out.
        if(cutInfo != null && cutResult != null) {
            ret.append(EstimatorUtils.mkDataSheetFromEstimatorOutput(cutInfo, cutResult));
        }
        for(com.lorravik.estimator.common.Cell cell : getUniqueCells()) {
            ret.append("\n").append(cell.getWrapperTieoffName()).append("\n");
            if (cell.getLibraryProperties().getLibraryDescription() != null) {
                ret.append(cell.getLibraryProperties().getLibraryDescription())
                    .append((cell.getLatency() != null) ? (", L=" + cell.getLatency().intValue() + "\n") : "\n");
            }
            // Power needs both PVTF support for this tech and a power object on the cell;
            // otherwise a single "no data" line is written.
            if (hasPVTF() && cell.getPower() != null) {
                ret.append(cell.getPower().summary()).append("\n").
                append(cell.getPower().getPvtf().summary()).append("\n");
            } else {
                ret.append("Cell power: no data\n");
            }
            // Timing corners are suppressed if the tech lacks PVTF, if arr[0] uses flop-based
            // cells, or if the cell has no PVT.
            if (!hasPVTF() || hasSmurfCells() || cell.getPvt() == null) {
                ret.append("Timing PVT: no data\n");
            } else {
                ret.append("Timing Corner: "+cell.getPvt().getVoltage().summary()+", "+cell.getPvt().getTemperature().summary()+"\n");
            }
        }
        return ret.toString();
    }    
    /**
     * Collects the physical cell behind every ipgen cell of every bank; the LinkedHashSet drops
     * duplicates by equals and keeps first-seen order, which getCellIndexOf relies on.
     */
    public @JsonIgnore LinkedHashSet<com.lorravik.estimator.common.Cell> getUniqueCells() {
        LinkedHashSet<com.lorravik.estimator.common.Cell> ret = new LinkedHashSet<>();
        for(BankLike bank : arr) {
            for(Cell cell : bank.getCellsUsed()) {
                ret.add(cell.getCell());
            }
        }
        return ret;
    }
    /**
     * Scans the cells of all banks, unlike hasSmurfCells, which looks only at the cells of arr[0].
     */
    public @JsonIgnore boolean containsSmurfCells() {
        for(Cell cell : getUniqueIpgenCells()) {
            if(cell.isSmurf()) return true;
        }
        return false;
    }
    public @JsonIgnore LinkedHashSet<Cell> getUniqueIpgenCells() {
        LinkedHashSet<Cell> ret = new LinkedHashSet<>();
        for(BankLike bank : arr) {
            for(Cell cell : bank.getCellsUsed()) {
                ret.add(cell);
            }
        }
        return ret;
    }
    /**
     * Wrapper tie-off names in the same order as getUniqueCells.
     */
    public @JsonIgnore List<String> getUniqueCellNames() {
        List<String> ret = new LinkedList<>();
        for(com.lorravik.estimator.common.Cell cell : getUniqueCells()) {
            ret.add(cell.getWrapperTieoffName());
        }
        return ret;
    }
    /**
     * @return a list of ipgen cells that are in the banks
     */
    public List<Cell> getCellsUsed() {
        // Only arr[0]'s cell list is returned, not a merge over all banks.
        return arr[0].getCellsUsed();
    }
    /**
     * @return a list of physical cells that are in the banks
     */
    public List<com.lorravik.estimator.common.Cell> getCellsUsedPhysical() {
        List<com.lorravik.estimator.common.Cell> ret = new LinkedList<>();
        for(Cell cell : getCellsUsed()) {
            ret.add(cell.getCell());
        }
        return ret;
    }
    /**
     * Debug record for a run of equal physical cells: c is the cell, ci the run's 1-based index
     * and count how many consecutive entries it covers.
     */
    @AllArgsConstructor
    public static class CellDBGInfo {
        public com.lorravik.estimator.common.Cell c;
        public final int ci;        
        public int count;
        public CellDBGInfo(com.lorravik.estimator.common.Cell cell, int typeIndex) {
            this(cell, typeIndex, 1);
        }
        /**
         * Starts a new run with a fresh count of 1 under a new index, reusing only the cell of
         * cur.
         */
        public CellDBGInfo(CellDBGInfo cur, int typeIndex) {
            this(cur.c, typeIndex, 1);
        }
        public void incrementCount() {
            count++;
        }
        public int getWords() {
            return c.getWords().intValue();
        }
        public Number getBits() {
            return c.getBits().intValue();
        }
        public Number getLatency() {
            return c.getReadDelayCycles().intValue();
        }
        public Number getRefreshBanks() {
            // Banks without bank refresh report 0 instead of calling into the refresh utilities.
            return CellUtils.hasBankRefresh(c) ? RefreshUtils.getNumRefreshBanks(c) : 0;
        }
        public Number getRefreshRows() {
            return RefreshUtils.getRefreshRows(c);
        }
        /**
         * Hash and equality look only at the cell, so two records with different ci or count
         * compare equal.
         */
        @Override
        public int hashCode() {
            return c.hashCode();
        }
        @Override
        public boolean equals(Object obj) {
            if(this == obj) return true;
            if(obj == null) return false;
            if(getClass() != obj.getClass()) return false;
            CellDBGInfo other = (CellDBGInfo) obj;
            if (c == null) {
                if (other.c != null)
                    return false;
            } else if (!c.equals(other.c))
                return false;
            return true;
        }
    }
    /**
     * Run-length groups the physical cells of arr[0] in order: cells A, A, B give [A (index 1,
     * count 2), B (index 2, count 1)], while A, B, A gives three records, since only neighbours
     * are merged.
     */
    public List<CellDBGInfo> getCellDbgInfo() {
        List<CellDBGInfo> ret = new LinkedList<>();
        int ti = 1;
        CellDBGInfo old = null;
        for(com.lorravik.estimator.common.Cell cell : getCellsUsedPhysical()) {
            CellDBGInfo cur = new CellDBGInfo(cell, ti);
            if(old == null) {
                old = cur;
                continue;
            }
            if(cur.equals(old)) {
                old.incrementCount();
                continue;
            }
            ret.add(old);
            ti++;
            old = new CellDBGInfo(cur, ti);
        }
        // Adds the last open run; with no cells at all old stays null and the list holds a single
        // null.
        ret.add(old);
        return ret;
    }
    
    /**
     * Returns the 1-based position of the cell in getUniqueCells order, so the second unique cell
     * gives 2; a cell not present throws.
     */
    public int getCellIndexOf(com.lorravik.estimator.common.Cell cell) {
        int ret = 1;
        for(com.lorravik.estimator.common.Cell c : getUniqueCells()) {
            if(c.equals(cell)) {
                return ret;
            }
            ret++;
        }
        throw new IpgenRuntimeException("Cell not fount in unique cell map.");
    }
    public boolean memoryModelsHandleFlops() {
        // Compared as a VT value against one fixed vendor and tech pair.
        return getConfig().getVT().equals(VT.of("marvell","tsmc28hpmdft"));
    }
    public boolean hasBankRefresh() {
        for(com.lorravik.estimator.common.Cell cell : getUniqueCells()) {
            if(CellUtils.hasBankRefresh(cell)) return true;
        }
        return false;
    }
    public boolean hasSmurfCells() {
        for(Cell cell : getCellsUsed()) {
            if(cell.isSmurf()) return true;
        }
        return false;
    }
    public String getTestDriverName() {
        // Gives "test_driver", or "test_driver_" plus the lowercased RTL algo name when the
        // algorithm requests custom verification.
        return "test_driver"+ (specialTBExists() ? "_"+getRTLAlgo().toLowerCase() : "");
    }
    public boolean specialTBExists() {
        AlgoSpec as = AlgoRegistry.get(getAlgoName());
        // Parsed as (as != null && capability != null) ? flag : false, so a missing spec or
        // capability yields false.
        return as!= null && as.getRtlCap()!=null ? as.getRtlCap().isCustomverif() : false;
    }
    /**
     * Builds a tree type → bank → row → column → CellInfo from the cut result, the flattened types
     * of arr[0] and the run's per-instance names.
     */
    public @JsonIgnore Ct getCellInstInfo(SessionRunHolder runConfig) {
        IP ip = (IP) arr[0];
        Ct ct = new Ct();
        // Reads the cut result directly, so this method requires it to be set.
        ct.latency = cutResult.latency;
        ct.isFlop = containsSmurfCells();
        ct.libPath = LibConfig.getLibTopDirStr(config.getVendor(),config.getTech());
        ct.customParams.put("bit_writable", runConfig.getCustomParams().get("bit_writable"));
        ct.customParams.put("prefetch", runConfig.getCustomParams().get("prefetch"));
        ct.c = cutResult;
        // A single counter across all types indexes getCellInstNames, so that list must follow the
        // same type, bank, row, column order.
        int bankId = 0;
        for(int tid = 0; tid < ip.getFlattenedTypes().size(); tid++) {
            Ct.Type type = new Ct.Type();
            ct.add(type);
            TypeGroup t = ip.getFlattenedTypeById(tid+1);
            BankLike unique = t.getUniqueBank();
            // Whether a type is flop-based is decided by the first cell of its unique bank alone.
            boolean smurf = unique.getCellsUsed().get(0).isSmurf();
            com.lorravik.estimator.common.Cell ucell = unique.getCellsUsed().get(0).getCell();
            if(!unique.getCellsUsed().get(0).isSmurf()) {
                // Set for each non-flop type in turn, so the last such type's unit gate area is
                // what remains.
                ct.unitgateAreaInsqum = ucell.getLibraryProperties().getUnitArea().getGate().getArea().valueInSqum();
            }
            String cellType = ucell.getMemoirName();
            // Banks per type = instances × macros; 2 instances of 1 macro with WSP 2 and BSP 3
            // give 2 banks of 2 rows by 3 columns, 12 entries, and advance bankId by 12.
            for(int bnk = 0; bnk < ip.getNumTypeInstById(tid+1)*t.getNumMacros(); bnk++) {
                Ct.Type.Bank bank = new Ct.Type.Bank();
                type.add(bank);
                for(int w = 0; w < unique.getWSPFactor(); w++) {
                    Ct.Type.Bank.Row row = new Ct.Type.Bank.Row();
                    bank.add(row);
                    for(int b = 0; b < unique.getBSPFactor(); b++) {
                        Ct.Type.Bank.Row.Col col = new Ct.Type.Bank.Row.Col();
                        row.add(col);
                        if(!smurf) {
                            col.add(new CellInfo(
                                runConfig.getCellInstNames().get(bankId),
                                cellType,
                                ucell.getLibraryProperties().getCompilerName(),
                                ucell.getLibraryProperties().getCompilerVersion(),
                                ucell.getTco().summary()
                            ));
                        } else {
                            // Flop arrays have no compiled instance, so the memoir name stands in
                            // as instance name, with zero tco.
                            col.add(new CellInfo(
                                ucell.getMemoirName(),
                                cellType,
                                "Flop Array",
                                "0.0",
                                Period.ZERO.summary()
                            ));
                        }
                        // Advances for flop arrays too, so their slots in the name list are
                        // skipped.
                        bankId++;
                    }
                }
            }
        }
        return ct;
    }
    
    /**
     * Emits the same instance grid as brace-delimited text: one type, one bank, WSP 1, BSP 2 gives
     * {{{{{inst0 cellA} {inst1 cellA}}}}}.
     */
    public String getBankPDInfo(SessionRunHolder runConfig) {
        StringBuilder sb = new StringBuilder();
        try {
            IP ip = (IP) arr[0];
            int bankId = 0;
            sb.append("{");
            for(int tid = 0; tid < ip.getFlattenedTypes().size(); tid++) {
                sb.append((tid > 0 ? " " : "")+"{");
                TypeGroup t = ip.getFlattenedTypeById(tid+1);
                BankLike unique = t.getUniqueBank();
                // Flop-based types contribute empty braces and do not advance bankId, unlike
                // getCellInstInfo.
                if(!unique.getCellsUsed().get(0).isSmurf()) {
                    String cellType = unique.getCellsUsed().get(0).getCell().getMemoirName();
                    for(int bnk = 0; bnk < ip.getNumTypeInstById(tid+1)*t.getNumMacros(); bnk++) {
                        sb.append((bnk > 0 ? " " : "")+"{");
                        for(int w = 0; w < unique.getWSPFactor(); w++) {
                            sb.append((w > 0 ? " " : "")+"{");
                            for(int b = 0; b < unique.getBSPFactor(); b++) {
                                sb.append((b > 0 ? " " : "")+"{");
                                sb.append(runConfig.getCellInstNames().get(bankId));
                                sb.append(" ");
                                sb.append(cellType);
                                bankId++;
                                sb.append("}");
                            }
                            sb.append("}");
                        }
                        sb.append("}");
                    }
                }
                sb.append("}");
            }
            sb.append("}");
        } catch (Exception e) {
            L.warn("Unable to emit bank PD info : "+e.getMessage());
        }
        return sb.toString();
    }
    /**
     * One brace group per flattened type holding its 1-based id, cell type, bank count, WSP and
     * BSP factors, e.g. {{1 cellA 2 2 3}}.
     */
    public String getTypePDInfo(SessionRunHolder runConfig) {
        StringBuilder sb = new StringBuilder();
        IP ip = (IP) arr[0];
        sb.append("{");
        for(int tid = 0; tid < ip.getFlattenedTypes().size(); tid++) {
            sb.append((tid > 0 ? " " : "")+"{");
            TypeGroup t = ip.getFlattenedTypeById(tid+1);
            BankLike unique = t.getUniqueBank();
            String cellType = unique.getCellsUsed().get(0).getCell().getMemoirName();
            int numBanks = ip.getNumTypeInstById(tid+1)*t.getNumMacros();
            sb.append(""+(tid+1)).append(" ").
                append(cellType).append(" ").
                append(numBanks).append(" ").
                append(unique.getWSPFactor()).append(" ").
                append(unique.getBSPFactor());
            sb.append("}");
        }
        sb.append("}");
        return sb.toString();
    }
    /**
     * Public-field container returned by getCellInstInfo; the nested classes mirror the type,
     * bank, row and column nesting.
     */
    public static class Ct {
        public List<Type> types = new ArrayList<Type>();
        /**
         * Stays -1 until getCellInstInfo copies the cut result's latency.
         */
        public int latency = -1;
        public HashMap<String,Object> customParams = new HashMap<>();
        public CutResult c;
        public Double unitgateAreaInsqum;
        public Boolean isFlop;
        public String libPath;
        void add(Type type) {types.add(type);}
        static class Type {
            public List<Bank> banks = new ArrayList<Bank>();
            void add(Bank bank) {banks.add(bank);}
            static class Bank {
                public List<Row> rows = new ArrayList<Row>();
                void add(Row row) {rows.add(row);}
                static class Row {
                    public List<Col> cols = new ArrayList<Col>();
                    void add(Col col) {cols.add(col);}
                    static class Col {
                        public List<CellInfo> cells = new ArrayList<CellInfo>();
                        void add(CellInfo cinfo) {cells.add(cinfo);}
                    }
                }
            }
        }
    }
    
    /**
     * One leaf of the instance tree: instance name, memoir cell type, compiler name and version,
     * and the tco summary.
     */
    @AllArgsConstructor
    public static class CellInfo {
        public String instName;
        public String celltype;
        public String compilerName;
        public String compilerVersion;
        public String tco;
    }
    
}

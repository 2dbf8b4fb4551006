/*
 * Renders one memory cell instantiation from a StringTemplate resource whose attributes are
 * written as %name%. StitchCell fills the template with module widths, cell capability flags, one
 * boolean per library family, the caller's name-value pairs and parameter names from the config
 * generator. It also injects the generator's port configs into the module's ports and appends a
 * CellTemplateStitcher node to the module. That node keeps the partly filled template and finishes
 * it only when the module is printed. Expand sets an instance name prefix, and ToString then adds
 * the prefixed tie-off, clock-enable and argument bindings before rendering, so Expand must run
 * first for a prefix to take effect.
 */
package com.lorravik.ipgen.verilog.cell;

import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.Pin;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.ip.data.LibraryManagerConnector;
import com.lorravik.ipgen.ip.module.BaseMemoryModule;
import com.lorravik.ipgen.util.CellUtils;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.BaseVerilogNode;
import com.lorravik.ipgen.verilog.base.VLeafNode;
import com.lorravik.ipgen.verilog.port.GenericPorts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.stringtemplate.v4.AttributeRenderer;
import org.stringtemplate.v4.ST;

public class FileTemplateStitcher implements ICellStitcher {

    private final String template;
    private final IConfigGenerator configGenerator;
    /**
     * Fallback used when no generator is given: it yields no ports and no parameters, so
     * StitchCell injects nothing and adds no parameter-name attributes.
     */
    private final IConfigGenerator dummyConfigGenerator = new IConfigGenerator() {
        @Override
        public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
            return new LinkedList<>();
        }

        @Override
        public List<GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
            return new LinkedList<GenericParamConfig>();
        }
    };

    public FileTemplateStitcher(String fileName, IConfigGenerator configGenerator) {
        // The template text is read once, from a classpath resource resolved against this class;
        // every StitchCell call builds a fresh ST from that same text.
        this.template = FileUtils.ReadFromFile(getClass().getResourceAsStream(fileName));
        this.configGenerator = (configGenerator == null)
                ? dummyConfigGenerator : configGenerator;
    }

    public FileTemplateStitcher(String fileName) {
        this(fileName, null);
    }

    /**
     * Turns the decimal string n into the list 0..n-1, e.g. "4" gives [0, 1, 2, 3], so the
     * template can loop once per data bit; zero or a negative value gives an empty list and a
     * non-numeric string throws NumberFormatException.
     */
    private List<Integer> getWidthUnroll(String value) {
        List<Integer> list = new ArrayList<>();

        for (int i = 0; i < Integer.parseInt(value); i++) {
            list.add(i);
        }
        return list;
    }

    @Override
    public void StitchCell(com.lorravik.ipgen.ip.data.Cell c, BaseMemoryModule mm, HashMap<String,Object> nvMap, IpgenInput mgi) {
        ST st = new ST(template, '%', '%');
        Cell cell = c.getCell();
        // Registered for Object, so every attribute renders through BasicFormatRenderer, which
        // accepts only the "upper" and "lower" format options.
        st.groupThatCreatedThisInstance.registerRenderer(Object.class, new BasicFormatRenderer());

        String name = cell.getWrapperTieoffName();

        // A non-empty type configured on the module wins; otherwise a cell whose name ends in
        // "sfa" gets "ff_m_nrmbw_wrap" and any other cell gets "memoir_ff_mem_bw".
        String smurfType = (mm.ps.rtlcap.getSmurftype() != null && !mm.ps.rtlcap.getSmurftype().isEmpty())
            ? mm.ps.rtlcap.getSmurftype()
            : (cell.getName().endsWith("sfa")) ? "ff_m_nrmbw_wrap" : "memoir_ff_mem_bw";

        // Derived flags: PipelinedCell is true only for a read delay of exactly one cycle, LG_CMD
        // falls back to 0 when the column mux decode is not positive, the size flag is true when
        // bits times words exceeds 16384 (32 bits by 1024 words gives 32768, so true),
        // nameminuswrap keeps the text before the first underscore ("abc_wrap" gives "abc"), and
        // ECCW casts the DW value, so DW must hold an Integer.
        st.add("name", name)
                .add("AW", mm.AW.getValue())
                .add("BAW", mm.BAW.getValue())
                .add("DW", mm.DW.getValue())
                .add("LATENCY", mm.LATENCY.getValue())
                .add("WORDS", mm.WORDS.getValue())
                .add("SmurfType", smurfType)
                .add("BistPresent", cell.getBistPresent())
                .add("RegisteredReadData", cell.getRegisteredReadData())
                .add("RedundancyPresent", cell.getRedundancyPresent())
                .add("ColumnRedundancyPresent", cell.getColumnRedundancy())
                .add("RowRedundancyPresent", cell.getRowRedundancy())
                .add("PipelinedCell", (cell.getReadDelayCycles().intValue() == 1))
                .add("PowerGated", cell.getPowerGated())
                .add("AWTPresent", cell.getAsyncWriteThrough())
                .add("BitWritable", CellUtils.hasBitWritable(cell))
                .add("RefreshBankAddressNeeded", (cell.getSubCellCount().intValue() > cell.getNumConcurrentRefresh()))
                .add("Pseudo", cell.getPortCapability().pseudo())
                .add("DWSNW", CellUtils.getDWSNWidth(cell))
                .add("LG_CMD", (cell.getColumnMuxDecode() > 0) ? Utils.lg(cell.getColumnMuxDecode()) : 0)
                .add("Avago28nmSr2p22hSinW13", ((cell.getBits().intValue() * cell.getWords().intValue()) > (8 * 2048)))
                .add("FLOPCMD", c.getFlopcmd())
                .add("FLOPMEM", c.getFlopmem())
                .add("fastInit", c.getBankConfig().isFastInit())
                .add("pipeline", mgi.getCutResult().flopout > 0 ? 1 : 0 )
                .add("ramwrap", mm.ps.rtlcap.isRamwrap())
                .add("sepclock", mm.ps.rtlcap.isSepclock())
                .add("nameminuswrap", name.split("_")[0])
                .add("ECCW", Utils.EccBits((Integer)mm.DW.getValue()));

        st.add("dw_list", getWidthUnroll(mm.DW.getValue().toString()));
        // Width attributes are added only when the interface entry exists with a non-negative
        // size; otherwise they stay unset. mrfassist is true only for an assist entry of size
        // exactly 1, and when the interface map is null it is not set at all.
        if (cell.getHinterface() != null) {
            if (cell.getHinterface().containsKey("testSin") && (cell.getHinterface().get("testSin").getSize() >= 0)) {
                st.add("TestSinWidth", cell.getHinterface().get("testSin").getSize());
            }
            if (cell.getHinterface().containsKey("columnRedundancyAddressWidth") && (cell.getHinterface().get("columnRedundancyAddressWidth").getSize() >= 0)) {
                st.add("CRAW", cell.getHinterface().get("columnRedundancyAddressWidth").getSize());
            }
            if (cell.getHinterface().containsKey("fadio") && (cell.getHinterface().get("fadio").getSize() >= 0)) {
                st.add("FadioWidth", cell.getHinterface().get("fadio").getSize());
            }
            if (cell.getHinterface().containsKey("fuse") && (cell.getHinterface().get("fuse").getSize() >= 0)) {
                st.add("FuseWidth", cell.getHinterface().get("fuse").getSize());
            }
            if (cell.getHinterface().containsKey("assist") && (cell.getHinterface().get("assist").getSize() == 1)) {
                st.add("mrfassist", true);
            } else {
                st.add("mrfassist", false);
            }
        }

        AddLibBooleans(st, cell);
        // add custom parameters
        for (String paramName : nvMap.keySet()) {
            // Added after the built-in attributes; ST collects repeated adds of one name into a
            // multi-valued attribute, so a key that matches a built-in name ends up as a list
            // rather than an override.
            st.add(paramName, nvMap.get(paramName));
        }

        // inject cell ports first
        mm.ports.Inject(configGenerator.getPortConfigs(cell, nvMap));
        //get parameter config
        String cellId = "C"+mgi.getCellIndexOf(cell);
        // The cell's index becomes the id, e.g. index 3 gives "C3".
        st.add("CELLID",cellId);

        for (GenericParamConfig gpc : configGenerator.getParamConfigs(cell, nvMap)) {
            // Each parameter attribute is given an upper-cased, id-qualified name, e.g. id "C3"
            // and name "depth" give "C3_DEPTH".
            st.add(gpc.getAttrib(), (cellId + "_" + gpc.getName()).toUpperCase());
        }
        // The node holds the same ST instance, so the remaining attributes are added to it when
        // the module prints the node.
        mm.add(new CellTemplateStitcher(st, mm, c));
    }

    private void AddLibBooleans(ST st, Cell cell) {
        // Every library family gets an attribute: true for the family whose name matches the
        // cell's library ignoring case, false for the rest, so template conditionals on any family
        // resolve.
        for (String lib : LibraryManagerConnector.instance().getAllLibFamilies()) {
            if (cell.getLibraryProperties().getLibraryName().equalsIgnoreCase(lib)) {
                st.add(lib, true);
            } else {
                st.add(lib, false);
            }
        }
    }

    @Override
    public IConfigGenerator getConfigGenerator() {
        return configGenerator;
    }

    static public class BasicFormatRenderer implements AttributeRenderer {

        public String toString(Object o) {
            if (o == null) {
                return "null";
            }
            return o.toString();
        }

        /**
         * A null value prints the literal "null", a missing format prints toString(), and any
         * format other than "upper" or "lower" throws, which aborts the render.
         */
        @Override
        public String toString(Object o, String formatString, Locale locale) {
            if (o == null) {
                return "null";
            }
            if (formatString == null) {
                return o.toString();
            }
            if (formatString.equals("upper")) {
                return o.toString().toUpperCase();
            }
            if (formatString.equals("lower")) {
                return o.toString().toLowerCase();
            }
            throw new IllegalArgumentException("Unsupported format name");
        }
    }

    static public class CellTemplateStitcher extends VLeafNode {

        private final ST st;
        private static final String prefixStr = "prefix";
        /**
         * Empty until Expand receives a non-empty prefix; it is put in front of every
         * instance-local name through fixed().
         */
        private String prefixVal = "";
        private final BaseMemoryModule mm;
        private final com.lorravik.ipgen.ip.data.Cell cell;

        public CellTemplateStitcher(ST st, BaseMemoryModule mm, com.lorravik.ipgen.ip.data.Cell c) {
            super(BaseVerilogNode.VNType.CellStitch);
            this.st = st;
            this.mm = mm;
            this.cell = c;
        }

        public String fixed(String s) {
            return prefixVal + s;
        }

        @Override
        protected StringBuilder ToString() {
            st.add("prefix", prefixVal);
            st.add("tie_lo", fixed("tie_lo"))
                    .add("tie_hi", fixed("tie_hi"))
                    .add("nocon", fixed("nocon"))
                    .add("cell", getName());

            // Adds four pairs of clock-enable names, e.g. with prefix "b0_" the attribute cen_2
            // becomes "b0_cen_2".
            for (int i = 0; i < 4; i++) {
                st.add("cen_" + i, fixed("cen_" + i))
                        .add("ce_" + i, fixed("ce_" + i));
            }

            // Each module argument is bound under its binding name with the argument's own name as
            // the value, letting the template refer to module signals.
            for (Argument arg : mm.getArguments()) {
                st.add(arg.getBindingName(), arg.getName());
            }
            return new StringBuilder(st.render());
        }

        @Override
        public List<BaseVerilogNode> Expand(String prefix) {
            // A null or empty prefix keeps the current value; otherwise the prefix plus "_"
            // replaces it rather than nesting, e.g. "bank1" makes getName return "bank1_cell".
            prefixVal = (prefix == null || prefix.isEmpty())
                    ? this.prefixVal : prefix + "_";
            return Utils.asListNonNull(this);
        }

        public String getName() {
            return fixed("cell");
        }

        public com.lorravik.ipgen.ip.data.Cell getCell() {
            return cell;
        }
    }

}

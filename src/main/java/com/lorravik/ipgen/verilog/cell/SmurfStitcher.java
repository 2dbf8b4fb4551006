/*
 * Instantiates a cell as a flop-array module, binding the parent module's ports and the cell's
 * write and read port counts, width, depth and address width into a stitch node named "cell". When
 * the cell's bank configuration asks for fast init, a separate template resource is rendered into
 * its own node and added to the module before the cell node. The config generator supplies no
 * ports and no parameters.
 */
package com.lorravik.ipgen.verilog.cell;

import com.lorravik.common.util.FileUtils;
import com.lorravik.estimator.common.Cell;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.ip.module.BaseMemoryModule;
import com.lorravik.ipgen.ip.module.FlopArrayModule;
import com.lorravik.ipgen.verilog.base.STNode;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.port.GenericPorts;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.stringtemplate.v4.ST;

/**
 * SmurfStitcher technology independent smurf module instantiator
 *
 */
public class SmurfStitcher implements ICellStitcher {

    /**
     * Shared by every instance and returned by getConfigGenerator, so callers asking this stitcher
     * for ports or parameters always receive empty lists.
     */
    private static final IConfigGenerator dummyConfigGenerator = new IConfigGenerator() {
        @Override
        public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
            return new LinkedList<>();
        }

        @Override
        public List<GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
            return new LinkedList<GenericParamConfig>();
        }
    };

    @Override
    public void StitchCell(com.lorravik.ipgen.ip.data.Cell c, BaseMemoryModule mm, HashMap<String, Object> nvMap, IpgenInput mgi) {
        FlopArrayModule fam = new FlopArrayModule(c);
        // The flop array's ports are bound to the enclosing module's ports, and its sizes come
        // straight from the cell rather than from the module's parameters.
        StitchNode sn = new StitchNode(fam, "cell")
                .add(fam.ports, mm.ports)
                .add(fam.NUMWPRT, c.getPortCap().numWritePorts())
                .add(fam.NUMRPRT, c.getPortCap().numReadPorts())
                .add(fam.WIDTH, c.getBits())
                .add(fam.NUMADDR, c.getWords())
                .add(fam.BITADDR, c.getAW());
        if (c.getBankConfig().isFastInit()) {
            // The template is read from the classpath on each call that needs it; its "cell"
            // attribute is the literal "cell", the same instance name given to the stitch node.
            String template = FileUtils.ReadFromFile(getClass().getResourceAsStream("Smurf_fastinit.v"));
            ST st = new ST(template, '%', '%');
            st.add("fastInit", c.getBankConfig().isFastInit())
                    .add("AW", mm.AW.getValue())
                    .add("DW", mm.DW.getValue())
                    .add("cell", "cell");
            STNode fastinitnode = new STNode(st);
            // Added before the stitch node, so the fast-init logic comes ahead of the cell
            // instantiation in the module.
            mm.add(fastinitnode);
        }
        mm.add(sn);
    }

    @Override
    public IConfigGenerator getConfigGenerator() {
        return dummyConfigGenerator;
    }

}

package com.lorravik.ipgen.verilog.cell;

import com.lorravik.ipgen.ip.data.Cell;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.ip.module.BaseMemoryModule;
import com.lorravik.ipgen.verilog.port.GenericPorts;

import java.beans.ConstructorProperties;
import java.util.HashMap;
import java.util.List;

/**
 * ICellStitcher is responsible for instantiating a cell in a module
 *
 * It uses the parameters and arguments present within module to auto populate
 * the cell parameters.
 *
 */
public interface ICellStitcher {

    /**
     * Stitch is responsible for instantiating memories in the module.
     *
     * - Retrieves arguments and parameters from module and automatically injects
     * them into the cell instantiation.
     *
     * - Injects parameter and arguments
     *
     * - Creates a Node that can be added to a BaseMemoryModule
     */
    void StitchCell(Cell c,  BaseMemoryModule mm, HashMap<String,Object> nvMap, IpgenInput mgi);

    /**
     * May return a do-nothing generator instead of null.
     */
    IConfigGenerator getConfigGenerator();

    /**
     * Supplies the cell-specific ports and parameters a stitcher injects. Implementations return
     * lists, and empty lists mean nothing is injected.
     */
    interface IConfigGenerator {
        List<GenericPorts.GenericPortConfig> getPortConfigs(com.lorravik.estimator.common.Cell cell, HashMap<String, Object> nvmap);
        List<GenericParamConfig> getParamConfigs(com.lorravik.estimator.common.Cell cell, HashMap<String, Object> nvmap);
    };

    /**
     * Maps a template attribute to a parameter name. The stitcher prefixes that name with the cell
     * id and upper-cases it.
     */
    public class GenericParamConfig {
        public String getAttrib() {
            return attrib;
        }
        public String getName() {
            return name;
        }
        /**
         * This is the parameter's default integer value. Nothing in the stitching shown here reads
         * it.
         */
        public int getDefValue(){
            return defValue;
        }

        private final String attrib;
        private final String name;
        private final int defValue;

        @ConstructorProperties({ "attrib", "name", "defValue" })
        public GenericParamConfig(String attrib, String name, int defValue) {
            this.attrib = attrib;
            this.name = name;
            this.defValue =  defValue;
        }

    };

}

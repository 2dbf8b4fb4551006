/*
 * Builds the module for a single memory cell, filled either with a behavioural model or by the
 * cell family's stitcher. The name gets the emit type's suffix and the module is placed in that
 * type's subdirectory. It declares no parameters and may be expanded.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.ipgen.ip.data.Cell;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.cell.CellFamilyRegistry;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;

import java.util.LinkedList;
import java.util.List;

public class CellWrapper extends BaseMemoryModule {
    public CellWrapper(String path, String name, Cell cell, EmitType emitType) {
        super(
                emitType.getSubDirPath(path),
                name + emitType.getSuffix(),
                new PortSpec(cell, AbstractPortBus.PD.IpLike, false, false),
                cell.getCell().getWords().intValue(),
                cell.getCell().getReadDelayCycles().getValue());
        // The behavioural emit type instantiates BehMem as cell, connected to this module's common
        // and port buses.
        if (emitType == EmitType.ExternBeh) {
            add(new BehMem(cell, cell.getBankConfig()).Stitch("cell", ports.common, ports, null));
        } else {

            // Otherwise the registry picks a stitcher from the cell and getMgi. The third argument
            // is true when the requested port capability differs from the raw cell's own, and the
            // stitcher then adds its instances into this module.
            CellFamilyRegistry.getCellStitcher(
                            cell.getCell(),
                            cell.getMgi(),
                            !cell.getPortCap().equals(cell.getCell().getPortCapability()))
                    .StitchCell(cell, this, cell.getBankConfig().getCustomParams(), cell.getMgi());
        }
    }

    @Override
    public List<Parameter> getParameters() {
        return new LinkedList<>();
    }

    @Override
    public boolean canExpand() {
        return true;
    }
}

/*
 * Builds a memory module out of getInstanceCountMultiplier() copies of the bank's child module.
 * Each copy is instantiated as b0, b1 and so on, with its common port tied to this module's common
 * port and its port collection tied to slice i of this module's ports. When debug ports are in
 * use, each child's single debug port is collected and all of them are stitched together onto this
 * module after the loop.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.EmitInput;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.hasBank;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.DebugPort;

import java.util.LinkedList;
import java.util.List;

/**
 * MM implementation which internally stitches children bank modules.
 */
public class BankMMModule extends MemLikeModule {

    private final hasBank bank;

    public BankMMModule(String path, String name, EmitType emitType, AbstractPortBus.PD pd, hasBank bank) {
        super(emitType.getSubDirPath(path), name + emitType.getSuffix(), pd, bank);
        this.bank = bank;
        StitchChildBank(emitType);
    }

    private void StitchChildBank(EmitType emitType) {

        List<Utils.Pair<StitchNode, DebugPort>> dbgList = new LinkedList<>();
        // A multiplier of 4 gives instances b0 to b3, wired to port slices 0 to 3. A multiplier of
        // 0 adds no children.
        for (int i = 0; i < bank.getInstanceCountMultiplier(); i++) {
            MemLikeModule child = bank.getBank().getMemLikeModule(new EmitInput(emitType, null));
            StitchNode sn = new StitchNode(child, "b" + i)
                    .add(child.common, common)
                    .add(child.ports, ports, i, 0);
            // A child may carry at most one debug port; the pair below always takes index 0.
            if (child.ports.dbgports.size() > 1) {
                throw new RuntimeException("Something wrong .. too many dbg ports");
            }
            // When this module has a debug port, every child is assumed to expose one at index 0.
            if (hasDbgPort()) {
                dbgList.add(Utils.Pair.of(sn, child.ports.dbgports.get(0)));
            }

            add(sn);
        }
        // StitchMultiple takes a list of groups, so the single group of child debug ports is
        // wrapped in an outer list.
        List<List<Utils.Pair<StitchNode, DebugPort>>> tmp = new LinkedList<>();
        tmp.add(dbgList);
        if (hasDbgPort()) {
            ports.StitchMultiple(tmp, this);
        }
    }

    @Override
    public List<Parameter> getParameters() {
        return new LinkedList<>();
    }
    
    @Override
    public boolean canExpand() {
        // Only a bank that is not a hi bank may be expanded.
        return !bank.getBankConfig().isHiBank();
    }

    @Override
    public List<Parameter> getAllParameters() {
        return getParameters();
    }
}
